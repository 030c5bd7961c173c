/*
 * Connects local cache entries to the pod's triad servers through BAM proxies, and also serves the
 * requests those servers send back. The constructor builds three proxy handles. Loads (get,
 * getBackground) send localGet to a remote triad server, and a GetCallback writes the reply into
 * the local store through localPut. A put sends the entry's current value stream with triadPut,
 * and an UpdateCallback then records or clears this server's lease. compareAndPut, getAndPut and
 * updateTime go through a triad-first handle that may also pick this server. start() runs init(),
 * which registers this object as the actor named UID, so getAddress and toString need that to have
 * happened first.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.BamError;
import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.bam.proxy.ProxyActor;
import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.bam.proxy.ReplyFutureCallback;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.bam.BamTriadDispatcher;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.ClusterServerListener;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.cloud.topology.TriadShard;
import com.caucho.lifecycle.Lifecycle;
import com.caucho.server.distcache.CacheConfig;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.CacheUpdateWithSource;
import com.caucho.server.distcache.DataStore;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.LocalStoreManager;
import com.caucho.server.distcache.MnodeEntry;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;
import com.caucho.util.Hex;
import com.caucho.util.L10N;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cache handling for distributed caches
 */
public class CacheMnodeActor
  implements ClusterServerListener, CacheMnodeLocalProxy
{
  /**
   * Localizes the messages of the exceptions built in localPut and putToTriad.
   */
  private static final L10N L = new L10N(CacheMnodeActor.class);
  /**
   * The same name is used to register this actor and to address every proxy handle, so the proxies
   * reach the instances of this class on the other servers.
   */
  protected static String UID = "cluster-cache-mnode";
  private static final Logger log
    = Logger.getLogger(CacheMnodeActor.class.getName());
  
  /**
   * This server; its index is compared with lease owners and sent as the requested lease owner.
   */
  private CloudServer _self;

  /**
   * Assigned only by init(); it is null until then, and getAddress dereferences it.
   */
  private ProxyActor<CacheMnodeActor> _proxyActor;

  private CacheStoreManager _cacheManager;
  private CacheDataManager _dataManager;
  private LocalStoreManager _localCacheManager;
  
  /**
   * Dispatches with RemoteEnum.ANY, so the chosen triad server may be this one.
   */
  private TriadShard<CacheMnodeProxy> _triadFirst;
  /**
   * Dispatches with RemoteEnum.REMOTE, so requests on this handle go to another server.
   */
  private TriadShard<CacheMnodeProxy> _triadRemoteFirst;
  private CacheMnodeProxy _triadRemoteAll;
  
  /**
   * Guards init and start, so each runs its work only when its lifecycle transition succeeds.
   */
  private Lifecycle _lifecycle = new Lifecycle();

  private BamCloudManager _cloudManager;

  /**
   * Sets up only references and proxy handles; nothing is registered or listened to until
   * init/start.
   */
  CacheMnodeActor(CloudServer selfServer,
                  CacheStoreManager cacheManager,
                  CacheDataManager dataManager)
  {
    _self = selfServer;

    _cacheManager = cacheManager;
    _dataManager = dataManager;

    // The local store manager is taken once here and returned by getLocalCacheManager.
    _localCacheManager = cacheManager.getLocalStoreManager();
    
    _cloudManager = BamCloudManager.create();

    // 10 s, the reply timeout for both triad-first proxy arrays.
    long timeout = 10 * 1000L;
    
    // compareAndPut / getAndPut / updateTime
    _triadFirst = _cloudManager.createTriadFirstProxyArray(CacheMnodeProxy.class,
                                                           UID, 
                                                           selfServer.getPod(),
                                                           BamTriadDispatcher.RemoteEnum.ANY,
                                                           BamCloudManager.ResultEnum.ACTIVE,
                                                           timeout);
    
    // get / getBackground / put
    _triadRemoteFirst = _cloudManager.createTriadFirstProxyArray(CacheMnodeProxy.class,
                                                                 UID, 
                                                                 selfServer.getPod(),
                                                                 BamTriadDispatcher.RemoteEnum.REMOTE,
                                                                 BamCloudManager.ResultEnum.ACTIVE,
                                                                 timeout);

    // A proxy addressed to all remote triad servers under the same UID.
    _triadRemoteAll = _cloudManager.createTriadAllRemoteProxy(CacheMnodeProxy.class, UID);
  }

  /**
   * Registers this object as a bean actor only when _lifecycle.toInit() succeeds, so a repeated
   * call returns without registering again.
   */
  protected void init()
  {
    if (! _lifecycle.toInit())
      return;

    _proxyActor = _cloudManager.registerBeanActor(this, UID);
  }

  protected ProxyActor<CacheMnodeActor> getProxyActor()
  {
    return _proxyActor;
  }

  protected String getAddress()
  {
    return getProxyActor().getAddress();
  }

  protected LocalStoreManager getLocalCacheManager()
  {
    return _localCacheManager;
  }
  
  /**
   * Calls init first, so the actor is registered even if the caller skipped init. When the
   * starting transition fails, it returns before clearing ephemeral entries or adding the cluster
   * listener.
   */
  protected void start()
  {
    init();
    
    if (! _lifecycle.toStarting()) {
      return;
    }

    // Ephemeral entries are cleared before this object starts hearing server start/stop events.
    _cacheManager.clearEphemeralEntries();
    
    NetworkClusterSystem clusterService = NetworkClusterSystem.getCurrent();

    clusterService.addServerListener(this);
  }
  
  /**
   * Reacts only to servers with index 0, 1 or 2. For example, index 1 starting clears every lease
   * in the cache manager, while index 5 starting changes nothing.
   */
  @Override
  public void serverStart(ClusterServer server)
  {
    if (server.getIndex() < 3)
      _cacheManager.clearLeases();
  }

  /**
   * Same index test as serverStart, so a stop of server 0, 1 or 2 also clears all leases.
   */
  @Override
  public void serverStop(ClusterServer server)
  {
    if (server.getIndex() < 3)
      _cacheManager.clearLeases();
  }

  //
  // loading
  //
  
  @Override
  public CacheUpdateWithSource get(byte []key, byte []cacheKey,
                                   long version, int server,
                                   CacheConfig config)
  {
    if (log.isLoggable(Level.FINEST)) {
      log.finest(this + " get start " + HashKey.create(key) + " " + TriadOwner.getHashOwner(key));
    }
    
    // Without an mnodeValue; its onReply stores a usable reply locally before completing the
    // future this method waits on.
    GetCallback getCallback = new GetCallback(key, cacheKey);

    // The remote-first handle is selected by key hash. A send failure is only logged, and the
    // method still goes on to wait on the callback.
    try {
      _triadRemoteFirst.get(key)
      .localGet(key, cacheKey, version, server, getCallback);
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }

    // 30 s. Null is returned on timeout, connection failure or any other error, so
    // callers treat null as "no remote value".
    long timeout = 30 * 1000;
    
    try {
      CacheUpdateWithSource result = getCallback.get(timeout);
      
      if (log.isLoggable(Level.FINEST)) {
        log.finest(this + " get start " + HashKey.create(key) + " " + TriadOwner.getHashOwner(key));
      }
      
      return result;
    } catch (RemoteConnectionFailedException e) {
      log.log(Level.FINEST, e.toString(), e);
      
      return null;
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }
    
    return null;
  }

  /**
   * Fire-and-forget load: it does not wait. The GetCallback stores the reply locally when it
   * arrives. The proxy is chosen by the key's TriadOwner, not by the raw key.
   */
  @Override
  public void getBackground(DistCacheEntry entry, MnodeValue mnodeValue)
  {
    byte []key = entry.getKeyHash().getHash();
    byte []cacheHash = entry.getCacheKeyHash();

    TriadOwner owner = TriadOwner.getHashOwner(key);

    try {
      // The server argument is always 0 on this path.
      int server = 0;
      long version = entry.getMnodeEntry().getVersion();
      // When the entry holds no stored data, the request carries version 0 instead of the local
      // version, so the reply brings the data.
      if (entry.getMnodeEntry().getValueDataId() == 0) {
        version = 0;
      }
      
      GetCallback cb
        = new GetCallback(key, cacheHash, mnodeValue);
      
      _triadRemoteFirst.get(owner).localGet(key,
                                            cacheHash,
                                            version,
                                            server,
                                            cb);
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }
  }
  
  /**
   * Handler for localGet requests from other servers. It answers from this server's store with
   * isValueStream set to true.
   */
  public CacheUpdateWithSource localGet(byte []key, byte []cacheKey,
                                        long requestVersion,
                                        int requestLeaseOwner)
  {
    // XXX: load valueHash instead CacheSourceValue?
    
    CacheUpdateWithSource result
      = loadCacheSource(HashKey.create(key),
                        HashKey.create(cacheKey),
                        requestVersion,
                        requestLeaseOwner,
                        true);

    if (log.isLoggable(Level.FINER)) {
      log.finer("CacheLocalGet " + HashKey.create(key)
                + " request-lease=" + requestLeaseOwner
                + " -> " + result);
    }

    return result;
  }
  
  /**
   * Looks up or creates the entry, runs the lease hook, then loads the stream for the requested
   * version. The lease hook runs before the load.
   */
  private CacheUpdateWithSource loadCacheSource(HashKey key,
                                                HashKey cacheKey,
                                                long requestVersion,
                                                int requestLeaseOwner,
                                                boolean isValueStream)
  {
    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);
    
    // The lease hook decides whether the requested lease owner is recorded.
    updateLease(entry, entry.getMnodeEntry(), requestLeaseOwner);
    
    CacheUpdateWithSource result
      = entry.loadCacheStream(requestVersion, isValueStream);

    return result;
  }
  
  /**
   * Empty in this class, so a requested lease owner is recorded only by an overriding subclass.
   */
  protected void updateLease(DistCacheEntry entryKey,
                             MnodeEntry mnodeValue,
                             int leaseServer)
  {
  }
  
  //
  // storing
  //

  @Override
  public void put(byte []keyHash,
                  byte []cacheHash,
                  MnodeUpdate mnodeUpdate,
                  StreamSource dataSource)
  {
    // The dataSource is only checked by putToTriad; the stream sent is the entry's own.
    putToTriad(keyHash, cacheHash, mnodeUpdate, dataSource);
  }

  /**
   * Entry point for remote puts: wraps the raw hashes, applies the update through the private
   * localPut, and returns the entry's remote-update view after the change.
   */
  @Override
  public MnodeUpdate localPut(byte []keyHash,
                              byte []cacheHash,
                              MnodeUpdate update,
                              StreamSource source)
  {
    HashKey key = new HashKey(keyHash);
    HashKey cacheKey = new HashKey(cacheHash);
    
    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);

    localPut(entry, update, source);

    return entry.getMnodeEntry().getRemoteUpdate();
  }
  
  /**
   * Rules: value hash 0 means no data. An update older than the local version is dropped. The
   * source is closed when an older update is dropped and on every path that reaches the save
   * branch.
   */
  private void localPut(DistCacheEntry cacheEntry,
                        MnodeUpdate update,
                        StreamSource source)
  {
    // A closed data manager is only logged at FINE; the put still continues.
    if (_dataManager.isClosed()) {
      log.fine(L.l("Cache.localPut when data manager is closed {0}",
                   _dataManager));
    }
    
    long valueHash = update.getValueHash();

    MnodeEntry oldValue = cacheEntry.getMnodeEntry();
    long oldValueHash = oldValue.getValueHash();

    DataStore.DataItem valueDataItem = null;
    if (valueHash != 0) {
      // XXX: update seems to signal that if the version/itemData-time match,
      // just copy the old itemData id and finish.
      // XXX: maybe the logic would be simpler if the cacheEntry
      // checked that the version is newer than the old ... and if it's same data
      // it should still get the newer time-to-live
      
      if (update.getVersion() == oldValue.getVersion()
          && valueHash == oldValueHash) {
        // Same version and same value hash: the already stored data id and time are reused and the
        // source is never read. For example, old v7/hash H and update v7/hash H gives no save.
        valueDataItem = new DataStore.DataItem(oldValue.getValueDataId(),
                                               oldValue.getValueDataTime());
      }
      else if (oldValue.getVersion() > update.getVersion()) {
        // skip this update since the local version is newer
        if (source != null) {
          // For example, local version 9 and update version 8: the update is discarded after
          // closing its source.
          source.close();
        }
        return;
      }
      else {
        try {
          if (source != null) {
            // Writes the stream into the data store; the returned item supplies the data id
            // checked below.
            valueDataItem = _dataManager.saveData(source);
          }
          else if (oldValue.getValueHash() == update.getValueHash()) {
            // No stream but an unchanged hash, such as a newer version carrying the same value:
            // the old stored data is reused.
            valueDataItem
              = new DataStore.DataItem(oldValue.getValueDataId(),
                                       oldValue.getValueDataTime());
          }
          else {
            // No stream and a new hash leave nothing to store, so the update is logged at FINE and
            // dropped without changing the entry.
            IllegalStateException exn = new IllegalStateException(
                L.l("{0}: data update {1} with missing source {2}",
                    cacheEntry, update, source));

            exn.fillInStackTrace();

            log.log(Level.FINE, exn.toString(), exn);

            return;
          }
        } finally {
          // Runs whether saveData succeeded or threw, and also on the missing-source return above.
          if (source != null) {
            source.close();
          }
        }
      }
    }

    // store locally
    if (update.getLeaseOwner() == _self.getIndex()) {
      // The lease is recorded only when the update names this server as owner.
      cacheEntry.updateLease(update.getLeaseOwner());
    }

    // Stays 0 when the hash is 0, or when no data item was chosen.
    long valueDataId = 0;

    if (valueDataItem != null) {
      valueDataId = valueDataItem.getId();
    }
    
    // `==` binds tighter than `!=`, so this tests "hash is zero" against "data id is zero". For
    // example, hash nonzero with data id 0 logs a WARNING and stores nothing.
    if (update.getValueHash() == 0 != (valueDataId == 0)) {
      IllegalStateException exn = new IllegalStateException(
          L.l("{0}: data update {1} with mismatched source {2} dataId 0x{3}",
              cacheEntry, update, source, Long.toHexString(valueDataId)));

      exn.fillInStackTrace();

      log.log(Level.WARNING, exn.toString(), exn);
      
      return;
    }

    // Commits the update together with its data item; the third argument is null.
    cacheEntry.putLocalValue(update, valueDataItem, null);
  }

  //
  // distributed storing
  //

  private void putToTriad(byte []keyHash,
                          byte []cacheHash,
                          MnodeValue mnodeUpdate,
                          StreamSource source)
  {
    // Precondition: a nonzero value hash needs a caller-supplied source.
    if (source == null && mnodeUpdate.getValueHash() != 0) {
      throw new IllegalStateException(L.l("Mismatched values mnode={0} source={1}",
                                          mnodeUpdate,
                                          source));
    }
    
    // 5 s, passed to the UpdateCallback.
    long putTimeout = 5000L;
    
    HashKey key = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);
    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);

    // The caller's source is replaced by the entry's current value stream, so what is sent is the
    // stored data.
    source = entry.getValueStream();
    
    // A nonzero hash with no stored stream fails with NullPointerException.
    if (source == null && mnodeUpdate.getValueHash() != 0) {
      throw new NullPointerException();
    }
    if (source != null) {
      // The entry's stream is wrapped in a new StreamSource before it is sent.
      source = new StreamSource(source);
    }
      
    // This server asks for the lease; the sent MnodeUpdate carries its index and the current time.
    int requestLeaseOwner = _self.getIndex();
    long now = CurrentTime.getCurrentTime();

    // Asynchronous: the method returns at once, and the UpdateCallback adjusts the lease when the
    // reply arrives.
    _triadRemoteFirst.get(keyHash)
      .triadPut(keyHash,
                cacheHash,
                new MnodeUpdate(mnodeUpdate, requestLeaseOwner, now),
                requestLeaseOwner,
                source,
                new UpdateCallback(keyHash, putTimeout));

  }

  /**
   * Rebuilds a source from the stored data id and time, then sends the compare through the ANY
   * handle. The outcome reaches the caller's callback, not this method.
   */
  @Override
  public void compareAndPut(byte []keyHash,
                            byte []cacheHash,
                            long testValue,
                            MnodeUpdate mnodeUpdate,
                            long valueDataId,
                            long valueDataTime,
                            ReplyCallback<Boolean> cb)
  {
    StreamSource source = _dataManager.createDataSource(valueDataId, valueDataTime);
    
    if (source != null) {
      source = new StreamSource(source);
    }
  
    _triadFirst.get(keyHash)
      .triadCompareAndPut(keyHash, cacheHash,
                          testValue, mnodeUpdate, source,
                          cb);
  }
    
  /**
   * Sends the new value through the ANY handle and waits up to 5 s. It returns the stream from the
   * reply, or null when there is no reply, no stream, or an IOException.
   */
  @Override
  public InputStream getAndPut(DistCacheEntry entry,
                               MnodeUpdate mnodeUpdate,
                               long valueDataId,
                               long valueDataTime)
  {
    StreamSource source
      = _dataManager.createDataSource(valueDataId, valueDataTime);
    
    CacheUpdateWithSource result = null;

    byte []keyHash = entry.getKeyHash().getHash();
    byte []cacheHash = entry.getCacheKeyHash();
    
    long clusterReadTimeout = 5000L;
    
    GetAndPutCallback cb = new GetAndPutCallback();

    if (source != null) {
      source = new StreamSource(source);
    }

    
    _triadFirst.get(keyHash)
      .triadGetAndPut(keyHash, cacheHash, mnodeUpdate, source, cb);

    // Blocks until the reply arrives or the 5 s limit passes.
    result = cb.get(clusterReadTimeout);

    if (result != null) {
      StreamSource resultSource = result.getStreamSource();

      if (resultSource != null) {
        try {
          return resultSource.getInputStream();
        } catch (IOException e) {
          log.log(Level.FINE, e.toString(), e);

          return null;
        }
      }
    }

    return null;
  }
  
  /**
   * This class does not serve triadGetAndPut; it always throws.
   */
  protected CacheUpdateWithSource triadGetAndPut(byte []keyHash,
                                                 byte []cacheHash,
                                                 MnodeUpdate update,
                                                 StreamSource source)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }
  
  /**
   * This class does not serve triadCompareAndPut; it always throws.
   */
  protected boolean triadCompareAndPut(byte []keyHash,
                                       byte []cacheHash,
                                       long testHash,
                                       MnodeUpdate update,
                                       StreamSource source)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }
  
  /**
   * Sends the access data to the key's triad through the ANY handle without waiting for a reply.
   */
  @Override
  public void updateTime(HashKey key,
                         HashKey cacheKey,
                         MnodeEntry mnodeValue)
  {
    byte []keyHash = key.getHash();
    byte []cacheHash = cacheKey.getHash();

    long now = CurrentTime.getCurrentTime();
    // This is the last access minus now, so it is negative for a past access. For example, an
    // access 2000 ms ago gives delta -2000.
    long delta = mnodeValue.getLastAccessedTime() - now;
    
    _triadFirst.get(keyHash)
      .triadUpdateTime(keyHash, cacheHash,
                       mnodeValue.getVersion(),
                       mnodeValue.getAccessedExpireTimeout(),
                       delta);
  }

  /**
   * Empty in this class; lease changes trigger nothing unless a subclass overrides this.
   */
  protected void localNotifyLeaseChange(HashKey key, HashKey cacheKey,
                                        TriadOwner triadOwner,
                                        int leaseOwner)
  {
  }
  
  /**
   * A no-op in this class.
   */
  @Override
  public void notifyLease(byte []keyHash, byte []cacheHash,
                          int leaseOwner)
  {
  }
  
  /**
   * Handles a lease-owner notice by loading the local entry and clearing its lease.
   */
  public void notifyLeaseOwner(byte []keyHash,
                               byte []cacheHash)
  {
    HashKey key = new HashKey(keyHash);
    HashKey cacheKey = new HashKey(cacheHash);
    
    if (log.isLoggable(Level.FINER)) {
      log.finer(this + " notify-lease-owner " + key);
    }

    DistCacheEntry entry = _cacheManager.loadLocalEntry(key, cacheKey);
    
    entry.clearLease();
  }

  //
  // TriadCallback
  //
  
  class PutCallback
    extends ReplyFutureCallback<CacheUpdateWithSource>
  {
    private final byte []_keyHash;
    private final byte []_cacheHash;

    PutCallback(byte []keyHash, byte []cacheHash)
    {
      _keyHash = keyHash;
      _cacheHash = cacheHash;
    }

    /**
     * Stores a non-null reply locally, and completes the future in finally even if that store
     * throws.
     */
    @Override
    public void onReply(CacheUpdateWithSource reply)
    {
      try {
        if (reply != null)
          localPut(_keyHash, _cacheHash, reply, reply.getStreamSource());
      } finally {
        super.onReply(reply);
      }
    }
  }

  /**
   * Adds nothing to ReplyFutureCallback; getAndPut only waits on it for the reply.
   */
  private class GetAndPutCallback
    extends ReplyFutureCallback<CacheUpdateWithSource>
  {
  }
  
  /**
   * Handles triadPut replies by adjusting this server's lease on the key.
   */
  class UpdateCallback extends ReplyFutureCallback<MnodeUpdate>
  {
    private byte []_key;

    private long _localReadTimeout;
    
    UpdateCallback(byte []key, long localReadTimeout)
    {
      _key = key;
      _localReadTimeout = localReadTimeout;
    }

    /**
     * When the reply names this server as lease owner, the lease is recorded. Otherwise a
     * non-triad server clears its lease, while a triad server keeps its current state. The future
     * is completed in every case.
     */
    @Override
    public void onReply(MnodeUpdate reply)
    {
      try {
        DistCacheEntry entry = _cacheManager.getCacheEntry(HashKey.create(_key));
        
        if (entry != null) {
          if (_self.getIndex() == reply.getLeaseOwner()) {
            entry.updateLease(reply.getLeaseOwner());
          }
          else if (! _self.isTriad()) {
            entry.clearLease();
          }
        }
      } finally {
        super.onReply(reply);
      }
    }
  }
  
  /**
   * Receives localGet replies and stores them locally.
   */
  private class GetCallback
    extends ReplyFutureCallback<CacheUpdateWithSource>
  {
    private final byte []_key;
    private final byte []_cacheKey;
    private final MnodeValue _mnodeValue;

    GetCallback(byte []key, byte []cacheKey)
    {
      _key = key;
      _cacheKey = cacheKey;
      _mnodeValue = null;
    }

    GetCallback(byte []key, byte []cacheKey, MnodeValue mnodeValue)
    {
      _key = key;
      _cacheKey = cacheKey;
      _mnodeValue = mnodeValue;
    }

    @Override
    public void onError(BamError error)
    {
      // The error is logged at FINER only, then passed on so that a waiting get sees it.
      log.finer(this + " " + error);
      
      super.onError(error);
    }

    @Override
    public void onReply(CacheUpdateWithSource reply)
    {
      try {

      // A null reply is only logged, and nothing is stored.
      if (reply == null) {
        log.finer(this + " onReply(null)");
      }
      else if (reply.getValueHash() != 0 || reply.getVersion() != 0) {
        // Stored when either the hash or the version is nonzero. For example, hash 0 with version
        // 3 is still applied, as a version with no data.
        localPut(_key, _cacheKey, reply, reply.getStreamSource());
      }
      } finally {
        super.onReply(reply);
      }
    }
    
    @Override
    public String toString()
    {
      // Shows the first 4 bytes of the key in hex.
      return (getClass().getSimpleName()
              + "[" + Hex.toHex(_key, 0, 4)
              + "]");
    }
  }
  
  //
  // implementation
  //

  @Override
  public String toString()
  {
    // Reads the address of the registered actor, so it needs init to have run.
    return getClass().getSimpleName() + "[" + getAddress() + "]";
  }
}
