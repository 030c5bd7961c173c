/*
 * Resin subsystem that owns the GlobalCacheManager and its polling alarm. createAndAddService
 * registers an instance with the ResinSystem. start runs at priority 46, builds the manager from
 * the cluster's self server, and on triad servers also creates the alarm and sends a ping. stop
 * sets the closed flag that the alarm and the manager's data operations check, then dequeues the
 * alarm.
 */
package com.caucho.cloud.globalcache;

import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.config.ConfigException;
import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.util.L10N;

/**
 * Global cache service starts the global cache
 */
public class GlobalCacheSystem extends AbstractResinSubSystem
{
  private static final L10N L = new L10N(GlobalCacheSystem.class);
  
  public static final int START_PRIORITY = 46;
  
  private GlobalCacheManager _manager;
  private GlobalCacheAlarm _alarm;
  
  private boolean _isClosed;
  
  private GlobalCacheSystem()
  {
  }
  
  public static GlobalCacheSystem getCurrent()
  {
    return ResinSystem.getCurrentService(GlobalCacheSystem.class);
  }
  
  public static GlobalCacheSystem createAndAddService()
  {
    ResinSystem system = preCreate(GlobalCacheSystem.class);
    
    GlobalCacheSystem globalCacheSystem = new GlobalCacheSystem();
    system.addService(GlobalCacheSystem.class, globalCacheSystem);
    
    return globalCacheSystem;
  }
  
  public boolean isClosed()
  {
    return _isClosed;
  }
  
  public GlobalCacheManager getManager()
  {
    // Throwing instead of returning null makes AbstractGlobalCache.init fail at once when it is
    // used before start.
    if (_manager == null)
      throw new NullPointerException();
    
    return _manager;
  }
  
  /**
   * Returns the system's start priority.
   */
  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }

  /**
   * Starts the system.
   */
  @Override
  public void start()
  {
    NetworkClusterSystem clusterSystem = NetworkClusterSystem.getCurrent();
    
    // The manager needs the self server to decide triad membership and the pod, so start cannot go
    // on without a NetworkClusterSystem.
    if (clusterSystem == null) {
      throw new ConfigException(L.l("resin:{0} requires an active {1}.\n  {2}",
                                    getClass().getSimpleName(),
                                    NetworkClusterSystem.class.getSimpleName(),
                                    Thread.currentThread().getContextClassLoader()));
    }
    
    CloudServer selfServer = clusterSystem.getSelfServer();
    
    _manager = new GlobalCacheManager(this, selfServer);
    
    _manager.start();
    
    if (selfServer.isTriad()) {
      _alarm = new GlobalCacheAlarm(_manager);

      _manager.sendPing();
    }
  }

  @Override
  public void stop()
  {
    // The flag is set before the alarm is closed, so a handleAlarm already running sees it and
    // does not queue the alarm again.
    _isClosed = true;
    
    if (_alarm != null)
      _alarm.close();
    
    if (_manager != null)
      _manager.close();
  }
}
