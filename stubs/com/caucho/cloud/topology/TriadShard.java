// Stand-in for the host: a target per triad owner.
package com.caucho.cloud.topology;

import java.util.function.Function;

public class TriadShard<T>
{
  private final Function<TriadOwner,T> _byOwner;

  public TriadShard(Function<TriadOwner,T> byOwner)
  {
    _byOwner = byOwner;
  }

  public T get(byte []keyHash)
  {
    return get(TriadOwner.getHashOwner(keyHash));
  }

  public T get(TriadOwner owner)
  {
    return _byOwner.apply(owner);
  }
}
