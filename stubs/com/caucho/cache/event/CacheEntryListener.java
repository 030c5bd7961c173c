// Stand-in for the host: a listener of cache entry events.
package com.caucho.cache.event;

public interface CacheEntryListener<K,V>
{
}
