// Stand-in for the host: the error of a failed message.
package com.caucho.bam;

import java.io.Serializable;

public class BamError implements Serializable
{
  private final RuntimeException _exception;

  public BamError(RuntimeException exception)
  {
    _exception = exception;
  }

  public RuntimeException getException()
  {
    return _exception;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _exception + "]";
  }
}
