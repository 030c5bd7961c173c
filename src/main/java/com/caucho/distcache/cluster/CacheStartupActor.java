/*
 * Brings this server's cache metadata up to date at startup by asking its triad secondary and
 * tertiary peers for entries changed since its last recorded update. It also serves the same
 * request for peers by paging through its own stored updates and sending each one back. A separate
 * status is kept for each peer request, changed only by atomic transitions so that at most one
 * request per peer is in flight. Once both have finished, whether OK or in ERROR, the cluster
 * engine is told the triad update is complete.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.BamError;
import com.caucho.bam.proxy.ProxyActor;
import com.caucho.bam.query.AbstractQueryCallback;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadDispatcher;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.server.distcache.CacheData;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

class CacheStartupActor
{
  private static final Logger log
    = Logger.getLogger(CacheStartupActor.class.getName());
  
  /**
   * Address under which this actor registers and through which peers reach it.
   */
  private static final String UID = "cluster-cache-startup";
  
  private CloudServer _self;
  private CloudPod _pod;
  
  private AtomicReference<UpdateStatus> _isSecondaryUpdated
    = new AtomicReference<UpdateStatus>(UpdateStatus.UNKNOWN);
  private AtomicReference<UpdateStatus> _isTertiaryUpdated
    = new AtomicReference<UpdateStatus>(UpdateStatus.UNKNOWN);
  
  private CacheStoreManager _cacheManager;
  private ClusterCacheEngine _clusterEngine;
  
  /**
   * Set by start() and read when computing how far back peers must search. Start() must therefore
   * run before any startup request is sent.
   */
  private long _startupLastUpdateTime;
  
  private ProxyActor<CacheStartupActor> _proxyActor;
  
  private TriadDispatcher<CacheStartupProxy> _triad;
  
  CacheStartupActor(CloudServer self,
                    CacheStoreManager cacheManager,
                    ClusterCacheEngine clusterEngine)
  {
    _self = self;
    _cacheManager = cacheManager;
    _clusterEngine = clusterEngine;

    _pod = self.getPod();
    
    BamCloudManager manager = BamCloudManager.create();
    
    _triad = manager.createTriadDispatcher(CacheStartupProxy.class,
                                           UID,
                                           self.getPod());
    
    _proxyActor = manager.registerBeanActor(this, UID);
  }

  /**
   * Returns the actor address.
   */
  private String getAddress()
  {
    return _proxyActor.getAddress();
  }
  
  private CacheDataBacking getDataBacking()
  {
    return _cacheManager.getDataBacking();
  }
  
  void start()
  {
    _startupLastUpdateTime = getDataBacking().getStartupLastUpdateTime();
    
    requestStartupUpdates();
  }
  
  /**
   * A completion check follows each attempt, so a pod needing no peers is marked complete
   * immediately.
   */
  private void requestStartupUpdates()
  {
    requestStartupUpdatesImpl();

    updateTriadUpdateComplete();
  }
  
  private void updateTriadUpdateComplete()
  {
    if (_isSecondaryUpdated.get().isComplete()
        && _isTertiaryUpdated.get().isComplete()) {
      _clusterEngine.setTriadUpdateComplete();
    }
  }
  
  private void requestStartupUpdatesImpl()
  {
    // Nothing is resent once both peers have answered successfully. A peer in ERROR is retried on
    // the next call.
    if (_isSecondaryUpdated.get() == UpdateStatus.OK
        && _isTertiaryUpdated.get() == UpdateStatus.OK) {
      return;
    }
    
    int len = _pod.getServerLength();

    // Small pods have fewer peers to ask. With 0 or 1 servers there are none, and with 2 there is
    // no tertiary, so those statuses are marked OK directly.
    switch (len) {
    case 0:
    case 1:
      _isSecondaryUpdated.set(UpdateStatus.OK);
      _isTertiaryUpdated.set(UpdateStatus.OK);
      break;
      
    case 2:
      _isTertiaryUpdated.set(UpdateStatus.OK);
      startupSecondary();
      break;
      
    default:
      startupSecondary();
      startupTertiary();
      break;
    }
  }

  private void startupSecondary()
  {
    if (_isSecondaryUpdated.get() == UpdateStatus.OK)
      return;
    
    // Resetting ERROR to UNKNOWN allows a retry, and the UNKNOWN to IN_PROGRESS swap lets only one
    // caller send the request.
    _isSecondaryUpdated.compareAndSet(UpdateStatus.ERROR, 
                                      UpdateStatus.UNKNOWN);

    if (_isSecondaryUpdated.compareAndSet(UpdateStatus.UNKNOWN,
                                          UpdateStatus.IN_PROGRESS)) {

      // extra 30-minute margin
      long delta = _startupLastUpdateTime - CurrentTime.getCurrentTime() - 1800000;

      // Tag 1 makes the callback update the secondary status.
      StartupCompleteCallback cb = new StartupCompleteCallback(1);
      
      CacheStartupProxy proxy = _triad.secondary(_self.getTriadOwner());

      if (proxy != null)
        proxy.requestStartupUpdates(getAddress(), delta, cb);
    }
  }

  private void startupTertiary()
  {
    if (_isTertiaryUpdated.get() == UpdateStatus.OK)
      return;
    
    _isTertiaryUpdated.compareAndSet(UpdateStatus.ERROR, 
                                     UpdateStatus.UNKNOWN);

    if (_isTertiaryUpdated.compareAndSet(UpdateStatus.UNKNOWN,
                                         UpdateStatus.IN_PROGRESS)) {

      // extra 30-minute margin
      long delta = _startupLastUpdateTime - CurrentTime.getCurrentTime() - 1800000;

      // Tag 2 makes the callback update the tertiary status.
      StartupCompleteCallback cb = new StartupCompleteCallback(2);
      
      CacheStartupProxy proxy = _triad.tertiary(_self.getTriadOwner());

      if (proxy != null)
        proxy.requestStartupUpdates(getAddress(), delta, cb);
    }
  }

  /**
   * Served for a peer. It first retries this server's own startup requests, then sends the peer
   * every entry this server has updated since now plus delta, and returns a marker with this
   * actor's address once all have been sent.
   */
  public StartupUpdatesComplete requestStartupUpdates(String from, long delta)
  {
    if (log.isLoggable(Level.FINER))
      log.finer("CacheRequestUpdates " + from + " " + delta);

    requestStartupUpdates();

    BamCloudManager manager = BamCloudManager.create();

    manager.getBamManager();

    CacheStartupProxy proxy
      = manager.createProxy(CacheStartupProxy.class, from);

    ArrayList<CacheData> entryList = null;

    long accessTime = CurrentTime.getCurrentTime() + delta;

    int count = 0;

    // Pages through the backing store using the running count as offset until getUpdates returns
    // null. Every entry is pushed to the requester as a separate startupCachePut call.
    while ((entryList = getDataBacking().getUpdates(accessTime,
                                                    count)) != null) {
      count += entryList.size();

      for (CacheData entry : entryList) {
        sendStartupPut(proxy, entry);
      }
    }

    return new StartupUpdatesComplete(getAddress());
  }
  
  private void sendStartupPut(CacheStartupProxy proxy,
                              CacheData mnodeUpdate)
  {
    byte []keyHash = mnodeUpdate.getKey().getHash();
    byte []cacheHash = mnodeUpdate.getCacheKey().getHash();
    
    long now = CurrentTime.getCurrentTime();
    
    // The access time is sent relative to this server's clock, not as an absolute time.
    long accessTimeDelta = mnodeUpdate.getAccessTime() - now;
    
    proxy.startupCachePut(keyHash, cacheHash, mnodeUpdate, accessTimeDelta);
  }
  
  public void startupCachePut(byte []keyHash,
                              byte []cacheHash,
                              MnodeValue mnodeValue,
                              long accessTimeDelta)
  {
    HashKey key = new HashKey(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);
    
    if (log.isLoggable(Level.FINER))
      log.finer("CacheStartupPut " + key);
    
    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);
    
    // Entries the local cache does not report as modified by this value are skipped. Any other
    // entry is loaded from the cluster in the background rather than inline.
    if (! entry.isModified(mnodeValue))
      return;
    
    _clusterEngine.loadClusterDataBackground(entry, mnodeValue);
  }
  
  /**
   * Reports the outcome of one peer request. The server tag selects which status to change.
   */
  class StartupCompleteCallback extends AbstractQueryCallback
  {
    private int _server;
    
    StartupCompleteCallback(int server)
    {
      _server = server;
    }
    
    public void onQueryResult(String to, String from, Serializable result)
    {
      switch (_server) {
      case 1:
        _isSecondaryUpdated.set(UpdateStatus.OK);
        break;
        
      case 2:
        _isTertiaryUpdated.set(UpdateStatus.OK);
        break;
      }

      updateTriadUpdateComplete();
    }

    public void onQueryError(String to,
                             String from,
                             Serializable payload,
                             BamError error)
    {
      switch (_server) {
      case 1:
        // Only an IN_PROGRESS status moves to ERROR, so a status already set to OK is not
        // downgraded.
        _isSecondaryUpdated.compareAndSet(UpdateStatus.IN_PROGRESS,
                                          UpdateStatus.ERROR);
        break;
        
      case 2:
        _isTertiaryUpdated.compareAndSet(UpdateStatus.IN_PROGRESS,
                                          UpdateStatus.ERROR);
        break;
      }
      
      updateTriadUpdateComplete();
    }
  }
  
  public String toString()
  {
    return (getClass().getSimpleName() + "[" + _self.getId() + "]");
  }
  
  /**
   * OK and ERROR both count as complete, so a failed peer does not block triad completion. UNKNOWN
   * and IN_PROGRESS do not.
   */
  enum UpdateStatus {
    UNKNOWN,
    IN_PROGRESS,
    OK {
      @Override
      boolean isComplete() { return true; }
    },
    ERROR {
      @Override
      boolean isComplete() { return true; }
    };
    
    boolean isComplete()
    {
      return false;
    }
  }
}
