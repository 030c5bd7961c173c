/*
 * Sends mnode operations from this server to the triad that owns the key hash. get asks the first
 * reachable triad server for the entry and applies any reply locally, falling back to the entry's
 * current value. put sends the new metadata as a TriadCachePut query, and updateTime pushes
 * access-time changes as a one-way message. The actor also listens for cluster server start and
 * stop, clearing leases when one of the first three servers changes, and drops a local lease when
 * NotifyLeaseOwner arrives.
 */
package com.caucho.server.distcache;

import com.caucho.bam.Message;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.ClusterServerListener;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.util.Alarm;
import com.caucho.util.HashKey;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server-side handling of the amp messages for the mnode data store.
 */
public class CacheMnodeActor extends AbstractCloudActor
  implements ClusterServerListener
{
  private final static Logger log
    = Logger.getLogger(CacheMnodeActor.class.getName());

  private CloudServer _self;
  private ClusterCacheManager _cacheManager;
  private CacheMnodeManager _mnodeManager;
  private CacheDataManager _dataManager;
  
  CacheMnodeActor(CloudServer selfServer,
		              ClusterCacheManager cacheManager,
		              CacheMnodeManager mnodeManager,
		              CacheDataManager dataManager)
  {
    super("cluster-cache-mnode", selfServer.getPod());
    
    _self = selfServer;
    
    _cacheManager = cacheManager;
    
    _mnodeManager = mnodeManager;
    _dataManager = dataManager;
  }
  
  protected CacheMnodeManager getMnodeManager()
  {
    return _mnodeManager;
  }
  
  @Override
  protected void start()
  {
    // Ephemeral entries are cleared before the listener is registered, so server start and stop
    // events only arrive after that reset.
    _cacheManager.clearEphemeralEntries();
    
    NetworkClusterSystem clusterService = NetworkClusterSystem.getCurrent();
    
    clusterService.addServerListener(this);
  }
  
  public void serverStart(ClusterServer server)
  {
    // Only servers at index 0, 1 or 2 trigger the reset; any other server joining or leaving keeps
    // existing leases.
    if (server.getIndex() < 3) {
      _cacheManager.clearLeases();
    }
  }
  
  public void serverStop(ClusterServer server)
  {
    if (server.getIndex() < 3) {
      _cacheManager.clearLeases();
    }
  }
  
  MnodeValue get(DistCacheEntry cacheEntry, CacheConfig config)
  {
    MnodeValue mnodeValue = cacheEntry.getMnodeValue();
    TriadOwner owner = cacheEntry.getOwner();
    HashKey key = cacheEntry.getKeyHash();
    
    // A requested version of 0 makes the triad attach the data stream whenever its stored version
    // is positive, e.g. stored 5 gives a reply at version 5 with data; the server index is what
    // updateLease uses to grant a lease.
    CacheGet getMsg = new CacheGet(key.getHash(), 0, _self.getIndex());
    
    CachePut cachePut = null;
    
    try {
      cachePut
        = (CachePut) getBamSender().queryTriadFirstRemote(owner, getMsg);
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }
    
    if (cachePut != null) {
      // The reply is applied through the mnode manager with the config's local read timeout, and
      // that result, not the old value, is returned.
      return _mnodeManager.localPut(cachePut,
                                    config.getLocalReadTimeout());
    }
    else {
      return mnodeValue;
    }
  }
  
  void put(HashKey key, HashKey value, HashKey cacheKey,
           int flags, long version,
           long expireTimeout, long idleTimeout, long leaseTimeout,
           long localReadTimeout,
           int server, DataStreamSource dataSource)
  {
    byte []keyHash = key.getHash();
    byte []valueHash = value != null ? value.getHash() : null;
    byte []cacheHash = cacheKey != null ? cacheKey.getHash() : null;
    
    TriadOwner keyOwner = TriadOwner.getHashOwner(keyHash);
    
    // Data is registered with the cluster store only when there is both a stream and a value hash;
    // a null value sends metadata alone.
    if (dataSource != null && valueHash != null) {
      _dataManager.saveClusterData(valueHash);
    }
    
    CachePut msg;
    msg = new TriadCachePut(keyHash, valueHash, cacheHash,
                            flags, version,
                            expireTimeout, idleTimeout, leaseTimeout,
                            localReadTimeout,
                            server,
                            null,
                            false);
    
    // With a null callback the triad's DataAck reply is not handled here; the receiving triad
    // server stores the put and forwards it to its other members.
    QueryCallback callback = null;
    getBamSender().queryTriadFirstRemote(keyOwner, msg, callback);
  }
  
  void updateTime(HashKey key, MnodeValue mnodeValue)
  {
    byte []keyHash = key.getHash();
    
    long now = Alarm.getCurrentTime();
    // The last-update time travels as an offset from the sender's clock, e.g. updated at 1000 with
    // now 1500 gives -500; the receiver adds its own current time, so the value is rebased onto
    // its clock rather than copied.
    long delta = mnodeValue.getLastUpdateTime() - now;
    
    TriadUpdateTime msg
      = new TriadUpdateTime(keyHash,
                            mnodeValue.getVersion(),
                            mnodeValue.getIdleTimeout(),
                            delta);
    
    
    TriadOwner owner = TriadOwner.getHashOwner(keyHash);
    
    getBamSender().messageTriadRemote(msg, owner);
  }
  
  /**
   * Does nothing here; the triad subclass overrides it to notify the lease holder.
   */
  protected void notifyLeaseChange(HashKey key,
                                   TriadOwner keyOwner,
                                   int leaseOwner)
  {
  }
  
  @Message
  public void notifyLeaseOwner(String to, String from,
                               NotifyLeaseOwner msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " notify-lease-owner " + msg);
    
    HashKey key = new HashKey(msg.getKeyHash());
    
    DistCacheEntry entryKey = _cacheManager.loadLocalEntry(key);
    
    // Resetting the owner to -1 with time 0 drops this server's lease on the key.
    MnodeValue valueEntryValue = entryKey.getMnodeValue();
    
    if (valueEntryValue != null)
      valueEntryValue.setLeaseOwner(-1, 0);
  }
}
