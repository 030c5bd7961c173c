package com.caucho.cloud.globalcache;

import com.caucho.env.thread.AbstractTaskWorker;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Actor to manage resin-system data storage. Receives pushes, pings and update notices from other
 * servers under the "global-cache" actor name.
 */
class GlobalCacheActor
{
  private final static Logger log
    = Logger.getLogger(GlobalCacheActor.class.getName());
  
  private GlobalCacheManager _manager;
  
  private final NotifyUpdateWorker _updateWorker
    = new NotifyUpdateWorker();
  
  /**
   * Creates the actor for the given cache manager.
   */
  GlobalCacheActor(GlobalCacheManager manager)
  {
    _manager = manager;
  }
  
  /**
   * Updates a data item from a peer server.
   */
  public boolean pushData(String cluster,
                          int podIndex,
                          String key,
                          MnodeUpdate update,
                          StreamSource source)
    throws IOException
  {
    if (log.isLoggable(Level.FINER)) {
      log.finer(this + " pushData"
                + " cluster=" + cluster
                + " pod=" + podIndex
                + " key=" + key
                + " value=" + Long.toHexString(update.getValueHash())
                + " version=" + update.getVersion()
                + " source=" + source);
    }
    
    // Returns false when the manager is closed or the cache already holds this update; listeners
    // fire only for new data.
    boolean isUpdate = _manager.put(cluster, podIndex, key, update, source);
    
    return isUpdate;
  }
  
  /**
   * Server startup message
   */
  public boolean ping()
  {
    // A server announcing startup triggers a push of the current server keys. The push runs later
    // on the thread pool.
    _manager.sendPush();
    
    return true;
  }
  
  /**
   * Notify that cache entries have been updated.
   */
  public boolean notifyUpdate()
  {
    // Hands the work to a worker thread, so the remote caller doesn't wait for the cache reads.
    _updateWorker.wake();
    
    return true;
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[]";
  }
  
  private class NotifyUpdateWorker extends AbstractTaskWorker
  {
    @Override
    public long runTask()
    {
      // Re-reads every server key, so this server's cache picks up the updated values.
      _manager.notifyUpdate();
      
      return 0;
    }
  }
}
