/*
 * The distributed cache engine of one server, added to that server's systems. At construction it
 * picks a triad mnode actor or a plain one, depending on whether the server is in the triad. On
 * start it starts that actor, and then either starts the startup sync with the other triad servers
 * or marks the triad update complete at once. Stop clears that mark and closes the data manager,
 * so a restart waits for the sync again.
 */
package com.caucho.distcache.cluster;

import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.server.distcache.CacheBackupEngine;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeValue;

/**
 * The distributed cache engine of one server: its mnode actor, which the local store calls for
 * cluster reads and writes, and on a triad server the startup sync with the other triad servers.
 */
public class ClusterCacheEngine extends AbstractResinSubSystem
{
  /**
   * After the network system, before the systems that use the cache.
   */
  public static final int START_PRIORITY = 40;

  private final CloudServer _self;
  private final CacheStoreManager _cacheManager;
  private final CacheDataManager _dataManager;
  /**
   * Also returned by getLocalProxy, so the store's cluster calls go straight to this actor.
   */
  private final CacheMnodeActor _mnodeActor;

  /**
   * No backup store is configured, so a backup put does nothing.
   */
  private final CacheBackupEngine _backupEngine = (keyHash, cacheHash, update, source) -> {};

  /**
   * Volatile, because it is written by start, stop and the startup actor and read by other
   * threads.
   */
  private volatile boolean _isTriadUpdateComplete;

  ClusterCacheEngine(CloudServer self, CacheStoreManager cacheManager)
  {
    _self = self;
    _cacheManager = cacheManager;
    _dataManager = new CacheDataManager(cacheManager.getLocalDataManager());

    // Only a triad server's actor gets a reference back to this engine.
    if (self.isTriad())
      _mnodeActor = new CacheMnodeTriadActor(self, cacheManager, _dataManager, this);
    else
      _mnodeActor = new CacheMnodeActor(self, cacheManager, _dataManager);
  }

  /**
   * Creates the engine of the current server and adds it to the server's systems.
   */
  public static ClusterCacheEngine createAndAddService(CacheStoreManager cacheManager)
  {
    // Must run inside the server's system, as Start.startServer does, so the engine is added to
    // that server.
    ResinSystem system = preCreate(ClusterCacheEngine.class);

    // Takes the server from the current network system, which must already exist in this system.
    CloudServer self = NetworkClusterSystem.getCurrent().getSelfServer();
    ClusterCacheEngine engine = new ClusterCacheEngine(self, cacheManager);

    system.addService(ClusterCacheEngine.class, engine);

    return engine;
  }

  /**
   * The cluster operations the local store calls.
   */
  public CacheMnodeLocalProxy getLocalProxy()
  {
    return _mnodeActor;
  }

  public CacheBackupEngine getBackupEngine()
  {
    return _backupEngine;
  }

  void loadClusterDataBackground(DistCacheEntry entry, MnodeValue value)
  {
    // Loading is handed to the mnode actor's background get.
    _mnodeActor.getBackground(entry, value);
  }

  void setTriadUpdateComplete()
  {
    _isTriadUpdateComplete = true;
  }

  /**
   * True once a triad server has the updates of its triad peers, at once on other servers.
   */
  public boolean isTriadUpdateComplete()
  {
    return _isTriadUpdateComplete;
  }

  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }

  @Override
  public void start()
  {
    // Reopens the data manager that a previous stop closed.
    _dataManager.setClosed(false);

    _mnodeActor.start();

    // The startup actor gets this engine, through which it can mark the triad update complete.
    if (_self.isTriad())
      new CacheStartupActor(_self, _cacheManager, this).start();
    else
      setTriadUpdateComplete();
  }

  @Override
  public void stop()
  {
    // Reset first, so readers see the update as incomplete while the engine is stopped.
    _isTriadUpdateComplete = false;

    _dataManager.setClosed(true);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _self.getId() + "]";
  }
}
