/*
 * Holds the local "resin:global-cache" cluster cache and spreads its values between servers. Keys
 * added with addServerKey are pushed by the owning triad server: sendPush schedules PushTask,
 * which sends each key's live entry through the global triad proxy and sends an update notice to
 * the servers of its own pod. Pushes from peers arrive through GlobalCacheActor as put. Listeners
 * registered per name in _listenerMap are called when putIfNew accepts such a push, and also on
 * local update events through ClusterCacheListener.
 */
package com.caucho.cloud.globalcache;

import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.bam.proxy.AbstractReplyCallback;
import com.caucho.cache.event.CacheEntryEvent;
import com.caucho.cache.event.CacheEntryListenerException;
import com.caucho.cache.event.CacheEntryUpdatedListener;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.distcache.ClusterCache;
import com.caucho.distcache.ExtCacheEntry;
import com.caucho.env.thread.ThreadPool;
import com.caucho.server.distcache.CacheImpl;
import com.caucho.server.distcache.DataStreamSource;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.util.ConcurrentArrayList;
import com.caucho.vfs.StreamSource;
import com.caucho.vfs.WriteStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class GlobalCacheManager
{
  private final static Logger log
    = Logger.getLogger(GlobalCacheManager.class.getName());
  
  private final GlobalCacheSystem _system;
  private final CloudServer _selfServer;
  
  private final CacheImpl<String,Object> _cache;
  
  private final GlobalCacheActor _actor;
  
  private final GlobalCacheProxy _globalPodCacheProxy;
  private final GlobalCacheProxy _selfPodCacheProxy;
    
  /**
   * These are the names owned by ServerGlobalCache instances. Only these keys are pushed, re-read
   * by notifyUpdate, and notified on every cache update event.
   */
  private ConcurrentArrayList<String> _serverKeys
    = new ConcurrentArrayList<String>(String.class);
  
  /**
   * Lists are created only under the map's lock. notifyListeners reads and iterates them without
   * that lock and relies on the concurrent list.
   */
  private final ConcurrentHashMap<String,ConcurrentArrayList<GlobalCacheListener>> _listenerMap
    = new ConcurrentHashMap<String, ConcurrentArrayList<GlobalCacheListener>>();
  
  /**
   * One task instance is shared. Each run pushes the current value of every server key rather than
   * one particular change.
   */
  private PushTask _pushTask = new PushTask();
  
  GlobalCacheManager(GlobalCacheSystem system,
                      CloudServer selfServer)
  {
    _system = system;
    _selfServer = selfServer;
    
    ClusterCache cache = new ClusterCache();
    cache.setName("resin:global-cache");
    
    // Half of Long.MAX_VALUE keeps entries from expiring in practice, and a current millisecond
    // time can be added to it without overflowing a long.
    cache.setModifiedExpireTimeoutMillis(Long.MAX_VALUE / 2);
    cache.setAccessedExpireTimeoutMillis(Long.MAX_VALUE / 2);
    
    _cache = cache.createIfAbsent();
    
    if (_cache == null) {
      Thread.dumpStack();
      throw new NullPointerException();
    }
        
    BamCloudManager cloudManager = BamCloudManager.create();
    
    GlobalCacheProxy globalPodCacheProxy = null;
    GlobalCacheProxy selfPodCacheProxy = null;
    
    _actor = new GlobalCacheActor(this);
    
    // Only triad servers get proxies. Elsewhere both fields stay null, which is why sendPing
    // checks for null and pushKey runs only after isOwningServer, which is false off the triad.
    if (_selfServer.isTriad()) {
      globalPodCacheProxy
        = cloudManager.createGlobalTriadFirstProxy(GlobalCacheProxy.class, 
                                                   GlobalCacheProxy.UID,
                                                   TriadOwner.A_B);
      selfPodCacheProxy
        = cloudManager.createPodAllRemoteProxy(GlobalCacheProxy.class,
                                               GlobalCacheProxy.UID);
    }
    
    _globalPodCacheProxy = globalPodCacheProxy;
    _selfPodCacheProxy = selfPodCacheProxy;
    
    // The actor is registered under the same UID that the proxies address, so peers' pushData,
    // ping and notifyUpdate reach put, sendPush and notifyUpdate here.
    cloudManager.registerBeanActor(_actor, GlobalCacheProxy.UID);
    
    _cache.registerCacheEntryListener(new ClusterCacheListener(),
                                      false, null, true);
  }
  
  public boolean isClosed()
  {
    return _system.isClosed();
  }
  
  void start()
  {
    if (_selfServer.isTriad()) {
      sendPing();
    }
  }
  
  void addListener(String name, GlobalCacheListener listener)
  {
    // Locking makes check-then-create atomic. Without it, two first registrations for the same
    // name could each install a list, and one listener would be lost.
    synchronized (_listenerMap) {
      ConcurrentArrayList<GlobalCacheListener> listenerList
        = _listenerMap.get(name);
      
      if (listenerList == null) {
        listenerList
          = new ConcurrentArrayList<GlobalCacheListener>(GlobalCacheListener.class);
        
        _listenerMap.put(name, listenerList);
      }
      
      listenerList.add(listener);
    }
  }
  
  void removeListener(String name, GlobalCacheListener listener)
  {
    synchronized (_listenerMap) {
      ConcurrentArrayList<GlobalCacheListener> listenerList
        = _listenerMap.get(name);

      if (listenerList != null) {
        listenerList.remove(listener);
      }
    }
  }
  
  public Object get(String name)
  {
    return _cache.get(name);
  }
  
  /**
   * Stores the value locally, then schedules a push. The null return is what ServerGlobalCache.set
   * hands back.
   */
  public Object put(String name, Object value)
  {
    _cache.put(name, value);
    sendPush();
    
    return null;
  }

  public ExtCacheEntry getExtCacheEntry(String name)
  {
    return _cache.getExtCacheEntry(name);
  }
  
  /**
   * Once closed, returns false without touching the cache. Otherwise a push is scheduled whether
   * or not the replace succeeded.
   */
  public boolean replace(String name, Object oldValue, Object newValue)
  {
    if (isClosed()) {
      return false;
    }
    
    boolean isReplace 
      = _cache.replace(name, 
                       oldValue,
                       newValue);
    
    sendPush();
    
    return isReplace;
  }

  public boolean compareAndPut(String name, long oldVersion, String hashValue)
  {
    if (isClosed()) {
      return false;
    }
    
    // Unlike replace, this does not schedule a push. Peers see the change on the next push from
    // put, replace, a ping or the alarm.
    boolean isCompareAndPut
      = _cache.compareVersionAndPut(name, oldVersion, hashValue);

    return isCompareAndPut;
  }

  void addServerKey(String key)
  {
    _serverKeys.add(key);
  }
  
  //
  // main cloud implementation
  //
  
  boolean isValueAvailable(long valueDataId, long valueDataTime)
  {
    return _cache.isDataAvailable(valueDataId, valueDataTime);
  }
  
  boolean loadData(long valueIndex,
                   long valueDataTime,
                   WriteStream os)
    throws IOException
  {
    if (isClosed()) {
      return false;
    }
    
    
    return _cache.loadData(valueIndex, valueDataTime, os);
  }
  
  /**
   * Called from GlobalCacheActor.pushData. The source may be null, and then putIfNew gets a null
   * stream. Listeners run only when putIfNew accepts the update. An IOException from opening the
   * stream escapes as a RuntimeException.
   */
  public boolean put(String cluster,
                     int podIndex,
                     String key,
                     MnodeUpdate update,
                     StreamSource source)
  {
    if (isClosed()) {
      return false;
    }
    
    try {
      InputStream is = null;
      
      if (source != null) {
        is = source.getInputStream();
      }
      
      if (! _cache.putIfNew(key,
                            update,
                            is)) {
        return false;
      }
      
      notifyListeners(key);
      
      return true;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  //
  // client-side notification
  //
  
  private void notifyListeners(String key)
  {
    if (isClosed()) {
      return;
    }
    
    _cache.get(key);
    
    ConcurrentArrayList<GlobalCacheListener> listenerList
      = _listenerMap.get(key);
    
    if (listenerList != null) {
      for (GlobalCacheListener listener : listenerList) {
        listener.onCacheChange();
      }
    }
  }
  
  /**
   * Creates a data source for the given key/value
   */
  public StreamSource createDataSource(long valueDataId, long valueDataTime)
  {
    return new DataStreamSource(valueDataId, valueDataTime, _cache.getDataStore());
  }
  
  //
  // Push updates
  //
  
  void notifyUpdate()
  {
    if (isClosed()) {
      return;
    }
    
    // Runs on the actor's worker thread after a peer's update notice. It reads each server key
    // through the cache and discards the values.
    for (String key : _serverKeys) {
      _cache.get(key);
    }
  }
   
  void sendPush()
  {
    // Running on a pool thread lets put, replace, the alarm and the actor's ping return without
    // waiting on remote calls.
    ThreadPool.getCurrent().schedule(_pushTask);
  }
  
  void sendPushImpl()
  {
    if (! isOwningServer()) {
      return;
    }
    
    for (String key : _serverKeys) {
      pushKey(key);
    }
  }
  
  private void pushKey(String key)
  {
    if (isClosed()) {
      return;
    }
    
    // Checked again for each key because ownership depends on the peers' heartbeats, which can
    // change during the loop.
    if (! isOwningServer()) {
      return;
    }
    
    ExtCacheEntry entry = _cache.getLiveCacheEntry(key);
    
    if (entry == null) {
      return;
    }
    
    CloudPod pod = _selfServer.getPod();
    
    StreamSource dataSource = entry.getValueStream();
    StreamSource source = null;
    
    // A key whose entry has no value stream is pushed with a null source.
    if (dataSource != null) {
      source = new StreamSource(dataSource);
    }
    
    // Replies go to plain AbstractReplyCallback instances, so nothing here waits for or checks the
    // outcome of either call.
    _globalPodCacheProxy.pushData(pod.getCluster().getId(),
                                  pod.getIndex(),
                                  key, 
                                  entry.getRemoteUpdate(),
                                  source,
                                  new AbstractReplyCallback<Boolean>());
    
    _selfPodCacheProxy.notifyUpdate(new AbstractReplyCallback<Boolean>());
  }
  
  void sendPing()
  {
    if (isClosed()) {
      return;
    }
    
    if (_globalPodCacheProxy != null) {
      // Ping failures are only logged at FINEST or FINER, so startup goes on when the other triad
      // servers are unreachable.
      try {
        _globalPodCacheProxy.ping();
      } catch (RemoteConnectionFailedException e) {
        log.log(Level.FINEST, e.toString(), e);
        
        log.finer(this + " " + e.toString());
        
      } catch (Exception e) {
        log.log(Level.FINER, e.toString(), e);
      }
    }
  }
  
  /**
   * The first triad server with no live predecessor in the pod owns the push.
   */
  private boolean isOwningServer()
  {
    // Example: with server A's heartbeat inactive and B's active, B (index 1) passes A's check and
    // returns true. C (index 2) returns false at B's check. Index 0 always returns true. Any index
    // above 2 returns false.
    CloudServer selfServer = NetworkClusterSystem.getCurrentSelfServer();
    CloudPod pod = selfServer.getPod();

    if (! selfServer.isTriad()) {
      return false;
    }
    
    if (selfServer.getIndex() == 0) {
      return true;
    }
    
    ClusterServer serverA
      = (ClusterServer) pod.getServerList()[0].getData(ClusterServer.class);
    
    if (serverA.isHeartbeatActive()) {
      return false;
    }
    
    if (selfServer.getIndex() == 1) {
      return true;
    }
    
    ClusterServer serverB
      = (ClusterServer) pod.getServerList()[1].getData(ClusterServer.class);
    
    if (serverB.isHeartbeatActive()) {
      return false;
    }
    
    if (selfServer.getIndex() == 2) {
      return true;
    }
    else
      return false;
  }

  public void close()
  {
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _system + "]";
  }
  
  class PushTask implements Runnable {
    @Override
    public void run()
    {
      sendPushImpl();
    }
  }
  
  class ClusterCacheListener
    implements CacheEntryUpdatedListener<String,Object>
  {
    @Override
    public void onUpdated(Iterable<CacheEntryEvent<? extends String,
                                                   ? extends Object>> events)
      throws CacheEntryListenerException
    {
      // Events with a null key are skipped. Every server key is then notified whichever keys
      // changed, so their listeners can run twice or without any change of their own.
      for (CacheEntryEvent<? extends String, ? extends Object> event : events) {
        if (event.getKey() != null)
          notifyListeners(event.getKey());
      }
      
      for (String serverKey : _serverKeys) {
        notifyListeners(serverKey);
      }
    }
    
  }
}
