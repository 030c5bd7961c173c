// Stand-in for the host: picks the target at a triad position of an owner; null where the pod
// has no server there.
package com.caucho.cloud.topology;

import java.util.function.IntFunction;

public class TriadDispatcher<T>
{
  private final IntFunction<T> _byIndex;

  public TriadDispatcher(IntFunction<T> byIndex)
  {
    _byIndex = byIndex;
  }

  public T primary(TriadOwner owner)
  {
    return _byIndex.apply(owner.getPrimary());
  }

  public T secondary(TriadOwner owner)
  {
    return _byIndex.apply(owner.getSecondary());
  }

  public T tertiary(TriadOwner owner)
  {
    return _byIndex.apply(owner.getTertiary());
  }
}
