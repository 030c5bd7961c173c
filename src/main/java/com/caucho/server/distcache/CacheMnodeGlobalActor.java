/*
 * Spreads cache puts across pods: put sends a GlobalCachePut to one server in every other pod of
 * every cluster, and globalCachePut handles that message on the receiving pod. The receiver
 * forwards the put to its own triad as a plain CachePut, asks the sender for the value data if it
 * lacks it, and answers "ok". Failed deliveries are retried once by GlobalQueryCallback against up
 * to three servers of the target pod. The constructor picks the first pod of this server's cluster
 * as the global owner pod and builds a triad sender for it when that pod exists.
 */
package com.caucho.server.distcache;

import com.caucho.bam.BamError;
import com.caucho.bam.Query;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.bam.BamTriadSender;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.util.HashKey;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server-side handling of the amp messages for the mnode data store.
 */
public class CacheMnodeGlobalActor extends AbstractCloudActor
{
  private final static Logger log
    = Logger.getLogger(CacheMnodeGlobalActor.class.getName());

  private CloudServer _self;
  private CloudSystem _cloudSystem;
  private CloudPod _pod;
  
  private CloudPod _globalOwnerPod;
  
  private BamTriadSender _globalTriadSender;

  private ClusterCacheManager _cacheManager;
  private CacheDataManager _dataManager;
  
  CacheMnodeGlobalActor(CloudServer selfServer,
                        ClusterCacheManager cacheManager,
                        CacheDataManager dataManager,
                        CacheClusterBackingImpl cacheBacking)
  {
    super("cluster-cache", selfServer.getPod());
    
    _self = selfServer;
    
    _cacheManager = cacheManager;
    _dataManager = dataManager;
    
    _pod = selfServer.getPod();
    _cloudSystem = _pod.getSystem();
    
    CloudCluster ownerCluster = _self.getCluster();
    
    _globalOwnerPod = null;
    
    // A cluster without pods leaves both the owner pod and its triad sender null.
    if (ownerCluster.getPodList().length > 0) {
      _globalOwnerPod = ownerCluster.getPodList()[0];
    }
    
    if (_globalOwnerPod != null) {
      _globalTriadSender = new BamTriadSender(getSender(), 
                                              _globalOwnerPod, 
                                              "cluster-cache");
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
    
    if (dataSource != null && valueHash != null) {
      _dataManager.saveClusterData(valueHash);
    }
    
    CachePut msg = new GlobalCachePut(keyHash, valueHash, cacheHash, 
                                      flags, version,
                                      expireTimeout, idleTimeout, leaseTimeout,
                                      localReadTimeout,
                                      server,
                                      null,
                                      false);
    
    messageAllGlobal(msg);
  }

  
  @Query
  public void globalCachePut(long id, String to, String from, 
                             GlobalCachePut msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " global-put from=" + from + " " + msg);

    long localTimeout = -1;
    
    CachePut updatePut = new CachePut(msg, false);
    
    // The other triad servers of this pod receive the put as a one-way CachePut.
    getBamSender().messageAllTriadRemote(updatePut);
    
    if (msg.getValueHash() != null) {
      HashKey value = new HashKey(msg.getValueHash());
      
      CacheDataBacking backing = _cacheManager.getDataBacking();
      
      // Missing data is requested from the sending server; the DataGet carries this actor's
      // address so the data can come back here.
      if (! backing.isDataAvailable(value)) {
        DataGet requestMsg = new DataGet(getAddress(), value.getHash());
        getBroker().message(from, to, requestMsg);
      }
    }
    
    // The "ok" reply does not wait for any data requested above.
    getBroker().queryResult(id, from, to, "ok");
  }
  
  private void messageAllGlobal(Serializable msg)
  {
    for (CloudCluster cluster : _cloudSystem.getClusterList()) {
      for (CloudPod pod : cluster.getPodList()) {
        // This server's own pod is skipped, and so is any pod with no servers; only the first
        // server of each remaining pod is queried.
        if (pod == _pod)
          continue;
        
        CloudServer []serverList = pod.getServerList();
        
        if (pod.getServerLength() == 0)
          continue;

        ClusterServer server
          = (ClusterServer) serverList[0].getData(ClusterServer.class);

        // Addresses the cluster-cache actor on that server by its BAM admin name, the same name
        // this actor registers under.
        String address = "cluster-cache@" + server.getBamAdminName();

        // Each query gets its own callback, so the resend state is kept per pod.
        getSender().query(address, msg,
                          new GlobalQueryCallback(pod, msg));
      }
    }
  }
  
  class GlobalQueryCallback implements QueryCallback
  {
    private CloudPod _pod;
    private boolean _isResend;
    
    GlobalQueryCallback(CloudPod pod, Serializable msg)
    {
      _pod = pod;
    }
    
    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
    }
    
    @Override
    public void onQueryError(String to, String from, Serializable payload, BamError error)
    {
      // The flag allows one retry round per callback; because the retries reuse this callback,
      // their errors come back here and stop.
      if (_isResend)
        return;
      
      _isResend = true;
      
      CloudServer []cloudServers = _pod.getServerList();
      
      // A pod with two servers gets retries at indexes 0 and 1; one with five servers gets them at
      // 0, 1 and 2.
      int serverLength = _pod.getServerLength();
      
      // retry once against each of the pod's triad servers
      for (int i = 0; i < 3 && i < serverLength; i++) {
        CloudServer cloudServer = cloudServers[i];

        ClusterServer server
          = (ClusterServer) cloudServer.getData(ClusterServer.class);
        
        String address = "cluster-cache@" + server.getBamAdminName();
        
        getSender().query(address, payload, this);
      }
    }
  }
}
