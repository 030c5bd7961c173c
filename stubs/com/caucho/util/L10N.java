// Stand-in for the host: message formatting with {0}, {1}... placeholders.
package com.caucho.util;

public class L10N
{
  public L10N(Class<?> cl)
  {
  }

  public String l(String msg, Object ...args)
  {
    for (int i = 0; i < args.length; i++)
      msg = msg.replace("{" + i + "}", String.valueOf(args[i]));

    return msg;
  }
}
