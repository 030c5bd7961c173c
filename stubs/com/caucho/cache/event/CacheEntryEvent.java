// Stand-in for the host: the event of one cache entry.
package com.caucho.cache.event;

public class CacheEntryEvent<K,V>
{
  private final K _key;

  public CacheEntryEvent(K key)
  {
    _key = key;
  }

  public K getKey()
  {
    return _key;
  }
}
