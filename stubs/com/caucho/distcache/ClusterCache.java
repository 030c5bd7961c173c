// Stand-in for the host: the configuration of a named cache of the current server.
package com.caucho.distcache;

import com.caucho.server.distcache.CacheImpl;
import com.caucho.server.resin.Resin;

public class ClusterCache
{
  private String _name;

  public void setName(String name)
  {
    _name = name;
  }

  /**
   * Both timeout setters ignore their value in this stub; Resin stores them.
   */
  public void setModifiedExpireTimeoutMillis(long timeout)
  {
  }

  public void setAccessedExpireTimeoutMillis(long timeout)
  {
  }

  /**
   * The current server's cache of this name, created on first use.
   */
  public <K,V> CacheImpl<K,V> createIfAbsent()
  {
    return Resin.getCurrent().getCacheStore().createCacheIfAbsent(_name);
  }
}
