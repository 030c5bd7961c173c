package com.caucho.cloud.globalcache;

import com.caucho.distcache.ExtCacheEntry;

/**
 * GlobalCache stores the value of a global variable.
 */
public interface GlobalCache
{
  /**
   * Returns the cached value.
   */
  public Object get();
  
  /**
   * Sets a value in a server-owned cache. Only supported for GlobalCache 
   * instances owned by a server.
   */
  public Object set(Object value);
  
  /**
   * Adds a listener for changes in the value.
   */
  public void addListener(GlobalCacheListener listener);
  
  /**
   * Remove a registered listener.
   */
  public void removeListener(GlobalCacheListener listener);
  
  /**
   * Returns the distributed-cache entry stored under this name.
   */
  public ExtCacheEntry<?,?> getExtCacheEntry();

  /**
   * Replaces the value by its hash key.
   */
  public boolean compareAndPut(long oldVersion, String hashKey);

  /**
   * Replaces the value only if it currently matches prev. The manager returns false once closed.
   */
  public boolean replace(Object prev, Object value);
  
}
