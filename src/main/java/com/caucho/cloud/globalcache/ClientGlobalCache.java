package com.caucho.cloud.globalcache;

import javax.inject.Singleton;

/**
 * Generic CDI bean for a cache shared with the triad.
 */
@Singleton
public class ClientGlobalCache extends AbstractGlobalCache
{
  public ClientGlobalCache()
  {
  }
  
  /**
   * For use outside CDI: sets the name, then runs the startup checks itself.
   */
  public ClientGlobalCache(String name)
  {
    setName(name);
    init();
  }
}
