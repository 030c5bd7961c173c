/*
 * Coordinates cache metadata writes, lease ownership and access-time updates across one server
 * triad. Each write follows the same path: it is applied to this server's local entry through the
 * inherited operations, then the resulting metadata and a fresh wrapper around the entry's value
 * stream go to every triad server through one shared proxy. Full puts also go to the backup
 * engine. Leases are granted only by the triad primary for a key's hash, and only once the current
 * lease has expired or is being renewed by its holder. Lease notices are forwarded to the
 * lease-owning server as BAM messages.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.proxy.CallPayload;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.server.distcache.CacheBackupEngine;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.CacheUpdateWithSource;
import com.caucho.server.distcache.DataStore;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeEntry;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.util.logging.Logger;

public class CacheMnodeTriadActor extends CacheMnodeActor
{
  private static final Logger log
    = Logger.getLogger(CacheMnodeTriadActor.class.getName());
  
  /**
   * This server; its index is compared with a key's triad primary to decide who may grant leases.
   */
  private final CloudServer _self;
  
  /**
   * Pod of this server, used for the triad dispatcher and for mapping a lease-owner index to a
   * server.
   */
  private final CloudPod _pod;

  private final CacheStoreManager _cacheManager;

  private final ClusterCacheEngine _clusterEngine;
  
  // actor to all the servers in this triad
  private final CacheMnodeProxy _triadAll;
  
  /**
   * Requires a non-null cache manager and builds the triad-wide proxy once, addressed by the
   * inherited UID.
   */
  CacheMnodeTriadActor(CloudServer self,
                       CacheStoreManager cacheManager,
                       CacheDataManager dataManager,
                       ClusterCacheEngine clusterEngine)
  {
    super(self, cacheManager, dataManager);
    
    if (cacheManager == null)
      throw new NullPointerException();
    
    _self = self;
    _cacheManager = cacheManager;
    _pod = self.getPod();
    _clusterEngine = clusterEngine;
    
    BamCloudManager manager = BamCloudManager.create();
    
    _triadAll = manager.createTriadAllRemoteProxy(CacheMnodeProxy.class, UID);
  }
  
  private CacheStoreManager getCacheManager()
  {
    return _cacheManager;
  }
  
  private CacheBackupEngine getBackupEngine()
  {
    return _clusterEngine.getBackupEngine();
  }
  
  /**
   * Try to update the lease (lock) for this node.
   */
  @Override
  protected void updateLease(DistCacheEntry entryKey,
                             MnodeEntry mnodeValue,
                             int leaseServer)
  {
    // Lease owners of 2 or below are never recorded. Only the dispatcher's primary for the key's
    // owner may assign a lease, and the expiry check and the owner change run under the entry's
    // lock so concurrent callers cannot both take it.
    if (leaseServer <= 2)
      return;

    TriadOwner keyOwner = entryKey.getOwner();

    if (_pod.getTriadServerDispatcher().primary(keyOwner) == _self) {
      long now = CurrentTime.getCurrentTime();

      synchronized (entryKey) {
        if (mnodeValue.isLeaseExpired(now)) {
          mnodeValue.setLeaseOwner(leaseServer, now);
        }
      }
    }
  }
  
  //
  // CacheMnodeService api
  //
  
  /**
   * Distributed put
   */
  @Override
  public void put(byte []keyHash,
                  byte []cacheHash,
                  MnodeUpdate update,
                  StreamSource dataSource)
  {
    // Sends the entry's current stored value to the triad servers and to backup. The caller's
    // dataSource argument is not read.
    HashKey key = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);
    
    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);
    
    StreamSource source = entry.getValueStream();
    
    // The triad send gets a new wrapper around the stored stream. The backup engine receives that
    // same wrapper.
    if (source != null)
      source = new StreamSource(source);
    
    _triadAll.localPut(keyHash, cacheHash, update, source);

    getBackupEngine().put(keyHash, cacheHash, update, source);
  }

  /**
   * Applies a put locally, settles the lease if this server is the key's primary, then
   * rebroadcasts the entry's resulting metadata and value. The returned update is the entry's
   * state after these steps, not the caller's original update.
   */
  public MnodeUpdate triadPut(byte []keyHash,
                              byte []cacheHash,
                              MnodeUpdate update,
                              int requestLeaseOwner,
                              StreamSource source)
  {
    HashKey key = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);
    
    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);
    
    // Captured before localPut so that the lease check sees the owner from before this write.
    MnodeEntry prevEntry = entry.getMnodeEntry();
    
    localPut(keyHash, cacheHash, update, source);
    
    TriadOwner owner = TriadOwner.getHashOwner(keyHash);
    
    if (owner.getPrimary() == _self.getIndex()) {
      updateLease(entry,
                  prevEntry.getLeaseOwner(),
                  requestLeaseOwner);
    }
    
    // The update is rebuilt from the entry, so the lease owner just set travels with the
    // broadcast.
    update = entry.getMnodeEntry().getRemoteUpdate();
    
    StreamSource dataSource = entry.getValueStream();
    
    source = dataSource; 
    
    if (source != null)
      source = new StreamSource(source);
    
    // The triad copy gets a fresh wrapper, while the backup engine receives the unwrapped stream
    // from the entry.
    _triadAll.localPut(keyHash, cacheHash, update, source);
    
    getBackupEngine().put(keyHash, cacheHash, update, dataSource);
    
    return update;
  } 
  
  /**
   * Decides from the key hash's triad owner alone, independently of the dispatcher used by the
   * overriding variant. Example: lease held by 5 and unexpired; a request from 7 returns without
   * change, a request from 5 renews it with the current time.
   */
  private void updateLease(DistCacheEntry cacheEntry,
                           int prevLeaseOwner,
                           int requestLeaseOwner)
  {
    TriadOwner owner
      = TriadOwner.getHashOwner(cacheEntry.getKeyHash().getHash());
    
    if (owner.getPrimary() != _self.getIndex()) {
      return;
    }
    
    long now = CurrentTime.getCurrentTime();

    // An unexpired lease stays with its holder, whose own request renews it. Another request takes
    // it only after expiry.
    if (! cacheEntry.isLeaseExpired() && prevLeaseOwner != requestLeaseOwner) {
      return;
    }
    
    // Owner values of 2 or below are never stored, even when the lease is free.
    if (requestLeaseOwner > 2)
      cacheEntry.getMnodeEntry().setLeaseOwner(requestLeaseOwner, now);
  }
  
  /**
   * Distributed getAndPut
   */
  @Override
  public CacheUpdateWithSource triadGetAndPut(byte []keyHash,
                            byte []cacheHash,
                            MnodeUpdate update,
                            StreamSource source)
  {
    HashKey key = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);
    
    DistCacheEntry distEntry = getCacheManager().getCacheEntry(key, cacheKey);
    
    DataStore.DataItem prevData = distEntry.getAndPutLocal(update, source);
    
    // Zero id and time stand for "no previous value" when getAndPutLocal returns null. Both are
    // passed unchanged to createDataSource.
    long prevDataId = 0;
    long prevDataTime = 0;
    
    if (prevData != null) {
      prevDataId = prevData.getId();
      prevDataTime = prevData.getTime();
    }
    
    distributePut(distEntry);
    
    StreamSource resultSource = null;
    
    // The result never carries a lease owner; it is always -1.
    int leaseOwner = -1;
    
    resultSource
      = _cacheManager.getLocalDataManager().createDataSource(prevDataId,
                                                             prevDataTime);
                                                             
    if (resultSource != null)
      resultSource = new StreamSource(resultSource);
      
    CacheUpdateWithSource result
      = new CacheUpdateWithSource(update, resultSource, leaseOwner);
    
    return result;
  }

  @Override
  public boolean triadCompareAndPut(byte []keyHash,
                                    byte []cacheHash,
                                    long testHash,
                                    MnodeUpdate update,
                                    StreamSource source)
  {
    HashKey key = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);
    
    if (key == null)
      throw new NullPointerException();
    
    CacheStoreManager cacheManager = getCacheManager();

    DistCacheEntry distEntry = cacheManager.getCacheEntry(key, cacheKey);

    if (distEntry == null)
      throw new NullPointerException();
    
    if (distEntry.compareAndPutLocal(testHash, update, source)) {
      distributePut(distEntry);
      
      return true;
    }
    else
      return false;
  }
  
  /**
   * Records the access-time update on this server first, then on every triad server through the
   * shared proxy.
   */
  public void triadUpdateTime(byte []keyHash,
                              byte []cacheHash,
                              long version,
                              long accessTimeout,
                              long updateDelta)
  {
    localUpdateTime(keyHash, cacheHash, version, accessTimeout, updateDelta);
    
    _triadAll.localUpdateTime(keyHash, cacheHash, 
                              version, accessTimeout, updateDelta);
  }

  /**
   * Saves the local access time for an element.
   */
  public void localUpdateTime(byte []keyHash,
                              byte []cacheHash,
                              long version,
                              long accessTimeout,
                              long updateDelta)
  {
    // The stored expiry is absolute, derived from the caller's relative delta and this server's
    // clock. Example: updateDelta 5000 at time 1,000,000 is saved as 1,005,000.
    HashKey key = new HashKey(keyHash);
    
    long now = CurrentTime.getCurrentTime();
    
    _cacheManager.saveLocalUpdateTime(key, version, accessTimeout,
                                      updateDelta + now);
  }
  
  /**
   * Broadcasts the entry's current metadata as a remote update, paired with a new StreamSource
   * around its stored value, to all triad servers.
   */
  private void distributePut(DistCacheEntry entry)
  {
    MnodeEntry mnodeEntry = entry.getMnodeEntry();
    
    StreamSource source = entry.getValueStream();
    
    _triadAll.localPut(entry.getKeyHash().getHash(),
                       entry.getCacheKeyHash(),
                       mnodeEntry.getRemoteUpdate(),
                       new StreamSource(source));
  }

  @Override
  public void notifyLease(byte[] keyHash, byte[] cacheHash, int leaseOwner)
  {
    // leaseOwner is an index into the pod's server list. Example: with 3 servers, only 0, 1 and 2
    // pass the range check.
    CloudServer []serverList = _pod.getServerList();

    // if out of scope, then ignore the message
    if (leaseOwner < 0 || serverList.length <= leaseOwner)
      return;
      
    // Only the primary for the key hash relays the notice, so each notice is forwarded from one
    // place.
    TriadOwner keyOwner = TriadOwner.getHashOwner(keyHash);
      
    // if not the owner, then ignore this
    if (keyOwner.getPrimary() != _self.getIndex())
      return;

    ClusterServer server = (ClusterServer) serverList[leaseOwner].getData(ClusterServer.class);
   
    // The target address is this actor's UID at the lease owner's BAM admin name. The message asks
    // that server to run notifyLeaseOwner with the key and cache hashes.
    String address = UID + "@" + server.getBamAdminName();
    
    getProxyActor().getBroker().message(address, getAddress(),
        new CallPayload("notifyLeaseOwner", new Object[] {keyHash, cacheHash}));
  }
}
