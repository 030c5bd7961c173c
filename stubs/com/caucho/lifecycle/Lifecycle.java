// Stand-in for the host: the lifecycle state of a component; each step is taken once.
package com.caucho.lifecycle;

public class Lifecycle
{
  private boolean _isInit;
  private boolean _isStarting;

  public synchronized boolean toInit()
  {
    boolean isFirst = ! _isInit;

    _isInit = true;

    return isFirst;
  }

  public synchronized boolean toStarting()
  {
    boolean isFirst = ! _isStarting;

    _isStarting = true;

    return isFirst;
  }
}
