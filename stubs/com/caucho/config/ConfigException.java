// Stand-in for the host: the configuration error, unchecked.
package com.caucho.config;

public class ConfigException extends RuntimeException
{
  public ConfigException(String message)
  {
    super(message);
  }

  public ConfigException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public static RuntimeException create(Throwable e)
  {
    if (e instanceof RuntimeException)
      return (RuntimeException) e;
    else
      return new ConfigException(e.toString(), e);
  }
}
