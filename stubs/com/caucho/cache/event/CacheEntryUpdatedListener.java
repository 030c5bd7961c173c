// Stand-in for the host: told of updated cache entries.
package com.caucho.cache.event;

public interface CacheEntryUpdatedListener<K,V> extends CacheEntryListener<K,V>
{
  public void onUpdated(Iterable<CacheEntryEvent<? extends K, ? extends V>> events)
    throws CacheEntryListenerException;
}
