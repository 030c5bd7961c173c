/*
 * Extends the mnode sending actor with the handlers a triad server runs. cacheGet answers reads
 * from the local entry, attaching the data stream only when the caller's version is older, and
 * grants leases on the primary. triadCachePut stores a put, acknowledges it and forwards it to the
 * other triad servers, while cachePut and triadUpdateTime apply one-way updates. put is overridden
 * to message the other triad servers directly, notifyLeaseChange tells a lease holder about a
 * change, and orphaned values reported by the data manager are reloaded.
 */
package com.caucho.server.distcache;

import com.caucho.bam.Message;
import com.caucho.bam.Query;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.util.Alarm;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server-side handling of the amp messages for the mnode data store.
 */
public class CacheMnodeTriadActor extends CacheMnodeActor
{
  private final static Logger log
    = Logger.getLogger(CacheMnodeTriadActor.class.getName());

  private CloudServer _self;
  private CloudPod _pod;
  private ClusterCacheManager _cacheManager;
  private CacheDataManager _dataManager;
  
  CacheMnodeTriadActor(CloudServer selfServer,
		               ClusterCacheManager cacheManager,
		               CacheMnodeManager mnodeManager,
		               CacheDataManager dataManager)
  {
    super(selfServer, cacheManager, mnodeManager, dataManager);
    
    _self = selfServer;
    
    _cacheManager = cacheManager;
    _dataManager = dataManager;
    
    _pod = selfServer.getPod();
    
    _dataManager.addOrphanListener(new TriadMnodeOrphanListener());
  }
  
  @Override
  void put(HashKey key, HashKey value, HashKey cacheKey,
           int flags, long version,
           long expireTimeout, long idleTimeout, long leaseTimeout,
           long localReadTimeout,
           int server, DataStreamSource dataSource)
  {
    byte []keyHash = key.getHash();
    byte []valueHash = value != null ? value.getHash() : null;
    byte []cacheHash = cacheKey != null ? cacheKey.getHash() : null;
    
    if (dataSource != null && valueHash != null) {
      _dataManager.saveClusterData(valueHash);
    }
    
    CachePut msg;
    msg = new CachePut(keyHash, valueHash, cacheHash,
				               flags, version,
				               expireTimeout, idleTimeout, leaseTimeout,
				               localReadTimeout,
				               server,
				               null,
				               false);
    
    // Already on a triad server, the put goes straight to the other triad members as a one-way
    // message instead of a TriadCachePut query.
    getBamSender().messageAllTriadRemote(msg);
  }
  
  @Query
  public void cacheGet(long id, String to, String from,
                       CacheGet msg)
  {
    HashKey keyHash = new HashKey(msg.getKey());
    long version = msg.getVersion();
    
    DistCacheEntry entryKey = _cacheManager.loadLocalEntry(keyHash);
    
    MnodeValue mnodeValue = entryKey.getMnodeValue();
    
    CachePut result;

    // A missing value or an implicit null yields a null reply, which the requester's get treats as
    // nothing newer.
    if (mnodeValue != null && ! mnodeValue.isImplicitNull()) {
      HashKey valueHash = mnodeValue.getValueHashKey();
      
      StreamSource source = null;
      
      // The stream is attached only when the caller's version is older, and the reply then carries
      // the stored version; e.g. request 0 with stored 5 gives version 5 with data, while request
      // 7 with stored 5 keeps version 7 and sends no stream.
      if (version < mnodeValue.getVersion()) {
        version = mnodeValue.getVersion();
        
        if (valueHash != null) {
          DataStreamSource dataSource
            = _dataManager.createDataSource(valueHash);
          
          // A null data source leaves the reply without a stream, carrying metadata only.
          if (dataSource != null) {
            source = new StreamSource(dataSource);
          }
          
          // A local miss starts a load using the entry's flags; the reply is still built from
          // whatever source was found above.
          if (! _dataManager.isDataAvailable(valueHash)) {
            _dataManager.loadData(valueHash, mnodeValue.getFlags());
          }
        }
      }
      
      // The lease check runs for every non-null answer, whatever the versions.
      updateLease(entryKey, mnodeValue, msg.getServer());
      
      result = new CachePut(keyHash.getHash(),
                            valueHash != null ? valueHash.getHash() : null,
                            
                            mnodeValue.getCacheHash(),
                            
                            mnodeValue.getFlags(),
                            
                            version,

                            mnodeValue.getExpireTimeout(),
                            mnodeValue.getIdleTimeout(),
                            mnodeValue.getLeaseTimeout(),
                            mnodeValue.getLocalReadTimeout(), 
                            
                            mnodeValue.getLeaseOwner(),

                            source,
                            false);
    }
    else {
      result = null;
    }
    
    if (log.isLoggable(Level.FINER)) {
      log.finer(this + " query " + msg + " -> " + result
                + "\n  to=" + to + " from=" + from
                + "\n  to-server=" + msg.getServer()
                + "\n  " + mnodeValue
                + "\n  " + getBroker());
    }
    
    getBroker().queryResult(id, from, to, result);
  }
  
  private void updateLease(DistCacheEntry entryKey, MnodeValue mnodeValue,
                           int leaseServer)
  {
    TriadOwner keyOwner = entryKey.getOwner();
    
    // the primary gives the lease
    if (_pod.getTriadServerDispatcher().primary(keyOwner) != _self) {
      return;
    }
    
    long now = Alarm.getCurrentTime();
    
    // Synchronizing on the entry keeps two concurrent reads from both seeing an expired lease and
    // both taking it.
    synchronized (entryKey) {
      // Only servers with index above 2 can hold a lease, e.g. a read from server 4 on an expired
      // lease makes 4 the owner, while a read from server 1 changes nothing.
      if (mnodeValue.isLeaseExpired(now) && leaseServer > 2) {
        mnodeValue.setLeaseOwner(leaseServer, now);
      }
    }
  }

  @Message
  public boolean cachePut(String to, String from, CachePut msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " message " + msg + " from=" + from + " " + msg);
    
    long localTimeout = -1;
    
    getMnodeManager().localPut(msg, localTimeout);
    
    return true;
  }
  

  @Query
  public void triadCachePut(long id, String to, String from, 
                            TriadCachePut msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " query " + msg + " from=" + from);

    long localTimeout = -1;
    
    getMnodeManager().localPut(msg, localTimeout);
    
    // The sender is acknowledged before the copy to the other triad members goes out.
    getBroker().queryResult(id, from, to, new DataAck(msg.getKeyHash()));
    
    CachePut updatePut;
    // Rewrapped as a plain CachePut so receivers store it through cachePut without forwarding it
    // again.
    updatePut = new CachePut(msg, false);
    
    getBamSender().messageAllTriadRemote(updatePut);
  }

  @Message
  public boolean triadUpdateTime(String to, String from,
                                 TriadUpdateTime msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " message " + msg + " from=" + from);
    
    HashKey keyHash = new HashKey(msg.getKeyHash());
    long delta = msg.getUpdateDelta();
    
    long now = Alarm.getCurrentTime();

    // The sender's offset is added to this server's clock, e.g. delta -500 received at 1600 stores
    // 1100.
    _cacheManager.saveLocalUpdateTime(keyHash, msg.getVersion(), msg.getIdleTimeout(), delta + now);
    
    return true;
  }
  
  @Override
  protected void notifyLeaseChange(HashKey key,
                                   TriadOwner keyOwner,
                                   int leaseOwner)
  {
    // Only the key's primary triad server sends lease notices, the same server that grants leases
    // in updateLease.
    if (_pod.getTriadServerDispatcher().primary(keyOwner) != _self) {
      return;
    }
    
    NotifyLeaseOwner notifyMsg;
    notifyMsg = new NotifyLeaseOwner(key.getHash());
    
    CloudServer []serverList = _pod.getServerList();
    
    // An index outside the pod's server list, including -1, sends nothing; with five servers, for
    // example, 5 is dropped.
    if (leaseOwner < 0 || serverList.length <= leaseOwner)
      return;
    
    ClusterServer server
      = (ClusterServer) serverList[leaseOwner].getData(ClusterServer.class);

    // The notice goes to the mnode actor on the lease holder, whose notifyLeaseOwner clears its
    // local lease.
    String address = "cluster-cache-mnode@" + server.getBamAdminName();
    
    getBroker().message(address, getAddress(), notifyMsg);
  }
  
  class TriadMnodeOrphanListener implements MnodeOrphanListener 
  {
    @Override
    public void onOrphanValue(HashKey valueHash)
    {
      // Orphaned values are reloaded with this fixed flag value rather than an entry's own flags.
      int flags = 0x04;
      
      _dataManager.loadData(valueHash, flags);
    }
  }
}
