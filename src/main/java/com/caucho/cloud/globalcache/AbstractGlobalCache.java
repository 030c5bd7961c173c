/*
 * Binds one named entry of the shared global cache to an object whose reads, listener
 * registrations and conditional writes are forwarded to the GlobalCacheManager, with the
 * configured name as the key. init must run after setName and before any other call, because it
 * looks up the current GlobalCacheSystem and keeps its manager. Until then getManager returns
 * null, and get or addListener throw a NullPointerException. set always throws here; a subclass
 * that owns the key overrides it.
 */
package com.caucho.cloud.globalcache;

import com.caucho.config.ConfigException;
import com.caucho.distcache.ExtCacheEntry;
import com.caucho.util.L10N;

import javax.annotation.PostConstruct;

public class AbstractGlobalCache implements GlobalCache
{
  private static final L10N L = new L10N(AbstractGlobalCache.class);
  private String _name;
  
  private GlobalCacheManager _globalCacheManager;
  
  public void setName(String name)
  {
    _name = name;
  }
  
  public String getName()
  {
    return _name;
  }
  
  protected GlobalCacheManager getManager()
  {
    return _globalCacheManager;
  }

  @PostConstruct
  public void init()
  {
    // Every forwarded call uses the name as the cache key, so a missing name fails at
    // configuration time.
    if (getName() == null)
      throw new ConfigException(L.l("{0} requires a configured name", this));
    
    GlobalCacheSystem globalSystem = GlobalCacheSystem.getCurrent();
    
    if (globalSystem == null)
      throw new IllegalStateException(L.l("{0} requires an active {1}", 
                                          this, 
                                          GlobalCacheSystem.class.getSimpleName()));
    
    // GlobalCacheSystem.getManager throws until the system's start has built the manager, so init
    // only succeeds after that.
    _globalCacheManager = globalSystem.getManager();
  }

  @Override
  public Object get()
  {
    return getManager().get(getName());
  }
  
  @Override
  public Object set(Object value)
  {
    throw new UnsupportedOperationException(getClass().getSimpleName());
  }
  
  @Override
  public void addListener(GlobalCacheListener listener)
  {
    getManager().addListener(getName(), listener);
  }
  
  @Override
  public void removeListener(GlobalCacheListener listener)
  {
    getManager().removeListener(getName(), listener);
  }
  
  @Override
  public ExtCacheEntry getExtCacheEntry()
  {
    return getManager().getExtCacheEntry(getName());
  }
  
  @Override
  public boolean compareAndPut(long oldVersion, String hashValue)
  {
    return getManager().compareAndPut(getName(), oldVersion, hashValue);
  }

  @Override
  public boolean replace(Object prev, Object next)
  {
    return getManager().replace(getName(), prev, next);
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[]";
  }
}
