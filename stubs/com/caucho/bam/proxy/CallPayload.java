// Stand-in for the host: a message that calls a method of the receiving actor.
package com.caucho.bam.proxy;

import java.io.Serializable;

public class CallPayload implements Serializable
{
  private final String _methodName;
  private final Object []_args;

  public CallPayload(String methodName, Object []args)
  {
    _methodName = methodName;
    _args = args;
  }

  public String getMethodName()
  {
    return _methodName;
  }

  public Object []getArgs()
  {
    return _args;
  }
}
