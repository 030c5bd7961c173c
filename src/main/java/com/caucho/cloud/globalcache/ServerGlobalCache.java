/*
 * A global cache entry owned by this server. init also registers the name as a server key so the
 * manager pushes it, and set stores the value and schedules that push.
 */
package com.caucho.cloud.globalcache;

import javax.annotation.PostConstruct;
import javax.ejb.Startup;
import javax.inject.Singleton;

/**
 * Generic CDI bean for a cache shared with the triad.
 */
@Singleton
@Startup
public class ServerGlobalCache extends AbstractGlobalCache
{
  public ServerGlobalCache()
  {
  }
  
  public ServerGlobalCache(String name)
  {
    setName(name);
    init();
  }
  
  @Override
  @PostConstruct
  public void init()
  {
    super.init();
    
    getManager().addServerKey(getName());
  }
  
  @Override
  public Object set(Object value)
  {
    return getManager().put(getName(), value);
  }
}
