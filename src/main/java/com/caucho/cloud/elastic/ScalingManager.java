/*
 * Keeps each pod's set of elastic servers in step across the cluster by storing a ScalingPod
 * snapshot in one global cache per pod. The local pod writes its cache through a server-side
 * cache, and every other pod is read through a client-side cache. Calls that change the local pod
 * (enable, disable, join, pingJoin) edit the CloudPod and then either publish a new snapshot with
 * savePod or re-apply all cached snapshots with updatePod. Every cache change, and every scaling
 * alarm routed here, ends in updatePod, which also lets a static triad server drop dynamic servers
 * that have stayed silent past the timeout. Server state changes only raise a flag, and the next
 * updateSelfPod turns that flag into a republish.
 */
package com.caucho.cloud.elastic;

import com.caucho.bam.mailbox.Mailbox;
import com.caucho.cloud.globalcache.AbstractGlobalCache;
import com.caucho.cloud.globalcache.ClientGlobalCache;
import com.caucho.cloud.globalcache.GlobalCacheListener;
import com.caucho.cloud.globalcache.ServerGlobalCache;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.AbstractCloudServerListener;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudServerState;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.config.ConfigException;
import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScalingManager {
  private static final L10N L = new L10N(ScalingManager.class);
  private static final Logger log
    = Logger.getLogger(ScalingManager.class.getName());
  
  private ElasticCloudSystem _scalingSystem;
  private NetworkClusterSystem _clusterSystem;
  
  /**
   * Default of 15 minutes (900000 ms); the constructor replaces it with the system's configured
   * timeout.
   */
  private long _serverTimeout = 15 * 60 * 1000L;
  
  /**
   * Entry for the pod this server belongs to; it is also one of the entries in _peerPodList.
   */
  private PeerPod _selfPod;
  private ArrayList<PeerPod> _peerPodList = new ArrayList<PeerPod>();
  
  /**
   * Starts true so the first updateSelfPod on a triad publishes a snapshot; ServerListener sets it
   * and updateSelfPod clears it.
   */
  private final AtomicBoolean _isUpdateRequired = new AtomicBoolean(true);

  private ScalingActor _scalingActor;
  private ScalingAlarm _scalingAlarm;
  private ScalingClusterActor _scalingClusterActor;

  /**
   * Start of the grace period: no dynamic server is pruned until a full server timeout has passed
   * after this moment.
   */
  private long _serverStart;
  
  public ScalingManager(ElasticCloudSystem scalingSystem)
  {
    _scalingSystem = scalingSystem;
    
    _clusterSystem = NetworkClusterSystem.getCurrent();

    if (_clusterSystem == null) {
      throw new ConfigException(L.l("resin:{0} requires an active {1}.\n  {2}",
                                    getClass().getSimpleName(), 
                                    NetworkClusterSystem.class.getSimpleName(),
                                    Thread.currentThread().getContextClassLoader()));
    }

    _serverTimeout = scalingSystem.getServerTimeout();
    
    _serverStart = CurrentTime.getCurrentTime();
    // Must run before the next statement, because initPods is what assigns _selfPod.
    initPods();

    _selfPod.getPod().addServerListener(new ServerListener());
    
    _scalingAlarm = new ScalingAlarm(this);
  }

  /**
   * Safe to call more than once: each actor is created only on the first call.
   */
  void createActor()
  {
    if (_scalingActor == null)
      _scalingActor = new ScalingActor(this);

    if (_scalingClusterActor == null)
      _scalingClusterActor = new ScalingClusterActor(this);
  }
  
  private void initPods()
  {
    CloudServer selfServer = _clusterSystem.getSelfServer();
    CloudSystem system = selfServer.getSystem();
    
    for (CloudCluster cluster : system.getClusterList()) {
      if (cluster == null)
	continue;

      for (CloudPod pod : cluster.getPodList()) {
	if (pod == null)
	  continue;

	// One cache name per pod, for example cluster "app" and pod "0" give "resin:scaling:app:0".
	String key = ("resin:scaling"
		      + ":" + pod.getCluster().getId()
		      + ":" + pod.getId());
	
	AbstractGlobalCache cache;
	
	// Only the local pod gets a server-side cache; the other pods are followed through client
	// caches under the same key.
	if (pod == selfServer.getPod()) {
	  ServerGlobalCache serverCache = new ServerGlobalCache();
	  serverCache.setName(key);
	  
	  serverCache.init();
	  
	  cache = serverCache;
	}
	else {
	  ClientGlobalCache clientCache = new ClientGlobalCache();
	  clientCache.setName(key);
	  
	  clientCache.init();

	  cache = clientCache;
	}
	
	PeerPod peerPod = new PeerPod(pod, cache);

	if (pod == selfServer.getPod())
	  _selfPod = peerPod;

	_peerPodList.add(peerPod);
	
	// Any change in any pod's cache re-runs updatePod for all pods.
	cache.addListener(new ScalingCacheListener());
      }
    }

    // Applies whatever snapshots the caches already hold when the manager starts.
    updatePod();
  }

  public long getServerTimeout()
  {
    return _serverTimeout;
  }
  
  public boolean isClosed()
  {
    return _scalingSystem.isClosed();
  }

  /**
   * Returns null when the id is not a server of the local pod; otherwise returns the server's
   * state after the change.
   */
  public CloudServerState enable(String serverId)
  {
    CloudPod selfPod = _selfPod.getPod();

    CloudServer server = selfPod.findServer(serverId);

    if (server == null)
      return null;
    else
      server.enable();

    // propagate the state change to the pods
    updatePod();

    return server.getState();
  }

  public CloudServerState disable(String serverId)
  {
    CloudPod selfPod = _selfPod.getPod();

    CloudServer server = selfPod.findServer(serverId);

    if (server == null)
      return null;

    server.disable();

    // propagate the state change to the pods
    updatePod();

    return server.getState();
  }

  public CloudServerState disableSoft(String serverId)
  {
    CloudPod selfPod = _selfPod.getPod();

    CloudServer server = selfPod.findServer(serverId);

    if (server == null)
      return null;

    server.disableSoft();

    // propagate the state change to the pods
    updatePod();

    return server.getState();
  }

  /**
   * Join a server to the cluster.
   * 
   * @return the joined server
   */
  public CloudServer join(String id, String displayId, 
			  String address, int port, int index)
  {
    boolean isSecure = false;
    
    CloudPod selfPod = _selfPod.getPod();
    
    CloudServer server = selfPod.findServer(address, port);

    if (server == null) {
      server = selfPod.createDynamicServer(id, displayId, address, port, index, isSecure);
    }
    else if (server.isStatic()) {
      throw new ConfigException(L.l("join: '{0}' is an existing static server.",
				    server));
    }
    else if (! server.getId().equals(id)) {
      String msg = L.l("{0}: join '{1}' with old id='{2}' does not match new id '{3}'",
		       this, server, server.getId(), id);

      log.warning(msg);

      server = selfPod.createDynamicServer(id, displayId, address, port, server.getIndex(), isSecure);
    }

    savePod();

    log.info(L.l("{0}: added elastic server {1}:{2} at index {3}",
		 this, server.getAddress(), server.getPort(), server.getIndex()));
    
    return server;
  }

  /**
   * The lookup is by pod index, not by address. An entry at that index with a different address or
   * port is accepted only when its id matches, and it is kept as it is. The snapshot is
   * republished in every case that does not throw.
   */
  CloudServer pingJoin(String id, String address, int port, int index)
  {
    boolean isSecure = false;
    
    CloudPod selfPod = _selfPod.getPod();
    
    CloudServer server = selfPod.getServer(index);

    if (server == null) {
      server = selfPod.createDynamicServer(id, id, address, port, index, isSecure);
    }
    else if (server.isStatic()) {
      throw new ConfigException(L.l("'{0}' is an existing static server.",
				    server));
    }
    else if (! server.getAddress().equals(address) || server.getPort() != port) {
      // a changed address must keep the same id
      if (! server.getId().equals(id)) {
	throw new ConfigException(L.l("{0}: pingJoin '{1}' with id='{2}' does not match new id '{3}'",
				      this, server, server.getId(), id));
      }
    }

    savePod();
    
    return server;
  }
  
  /**
   * Does nothing once the system is closed. Each pod is handled on its own, so an exception in one
   * pod is logged and the remaining pods are still updated.
   */
  void updatePod()
  {
    if (isClosed())
      return;
    
    for (PeerPod peerPod : _peerPodList) {
      try {
	ScalingPod scalingPod = peerPod.getScalingPod();

	if (scalingPod != null)
	  scalingPod.update(peerPod.getPod());
      } catch (Exception e) {
	log.log(Level.WARNING, e.toString(), e);
      }
    }

    updateSelfPod();
  }
  
  /**
   * Pruning runs only on a static triad server. A dynamic server is removed when it has no active
   * heartbeat, the grace period is over, and its state is at least one timeout old. For example,
   * with a timeout of 900000 and a state timestamp of 1000000, it becomes removable at now >=
   * 1900000.
   */
  private void updateSelfPod()
  {
    // only check on triad
    CloudServer selfServer = _clusterSystem.getSelfServer();

    if (! selfServer.isTriad() || ! selfServer.isStatic())
      return;

    // Reading the flag and clearing it in one step means each batch of state changes causes one
    // republish.
    boolean isUpdate = _isUpdateRequired.getAndSet(false);

    long now = CurrentTime.getCurrentTime();

    for (CloudServer cloudServer : selfServer.getPod().getServerList()) {
      if (cloudServer == null || selfServer == cloudServer)
        continue;

      if (cloudServer.isStatic())
        continue;

      ClusterServer clusterServer
        = (ClusterServer) cloudServer.getData(ClusterServer.class);

      if (clusterServer == null)
        continue;

      if (clusterServer.isHeartbeatActive())
        continue;

      // Inside the grace period after start, servers are not pruned because they may not have had
      // time to send a heartbeat.
      if (now <= _serverStart + getServerTimeout())
        continue;

      if (clusterServer.getStateTimestamp() + getServerTimeout() <= now) {
        try {
          isUpdate = true;
          removeServer(cloudServer);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // Publishes when a state change was flagged or at least one server was removed.
    if (isUpdate) {
      savePod();
    }
  }

  private void removeServer(CloudServer server)
  {
    log.info(this + "  removing dynamic server " + server);

    CloudServer selfServer = _clusterSystem.getSelfServer();

    // Checks again that only a static triad removes servers, because this method changes the pod's
    // membership directly.
    if (! selfServer.isTriad() || ! selfServer.isStatic()) {
      throw new IllegalStateException(L.l("{0}: this server may not remove a dynamic server",
                                          selfServer));
    }
    
    _selfPod.getPod().removeDynamicServer(server.getIndex());

    // Closes the mailbox attached to the removed server, if it has one.
    Mailbox mailbox = (Mailbox) server.getData(Mailbox.class);

    if (mailbox != null) {
      mailbox.close();
    }
  }

  /**
   * Version 0 when the pod has no snapshot yet. Otherwise the version is max(now, old + 1), so it
   * always goes up even if the clock has not moved, for example old 5000 and now 4990 give 5001.
   * The new snapshot is stored on the pod and in the local pod's cache.
   */
  private void savePod()
  {
    CloudPod cloudPod = _selfPod.getPod();
    
    ScalingPod currentPod = (ScalingPod) cloudPod.getData(ScalingPod.class);
    
    long version = 0;
    
    if (currentPod != null) {
      version = CurrentTime.getCurrentTime();
      version = Math.max(version, currentPod.getVersion() + 1);
    }
    
    ScalingPod scalingPod = createPod(cloudPod, version);
    
    cloudPod.putData(scalingPod);
    
    _selfPod.setScalingPod(scalingPod);
  }
  
  /**
   * Slot i of the 64-entry array holds server i of the pod's server list, and an empty slot stays
   * null, which is how ScalingPod.update decides between adding and removing.
   */
  private ScalingPod createPod(CloudPod pod, long version)
  {
    ScalingServer []scalingServers
      = new ScalingServer[64];

    CloudServer []cloudServers = pod.getServerList();

    for (int i = 0; i < cloudServers.length; i++) {
      CloudServer cloudServer = cloudServers[i];

      if (cloudServer != null) {
	ScalingServer scalingServer
	  = new ScalingServer(cloudServer.getId(),
			      cloudServer.getDisplayId(),
			      cloudServer.getIndex(),
			      cloudServer.getAddress(),
			      cloudServer.getPort(),
			      cloudServer.getState());

	scalingServers[i] = scalingServer;
      }
    }
    
    ScalingPod scalingPod
      = new ScalingPod(pod.getCluster().getId(), pod.getId(), version,
		       scalingServers);

    return scalingPod;
  }
  
  /**
   * Only stops the alarm; the caches and listeners stay registered.
   */
  public void close()
  {
    _scalingAlarm.close();
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + "]";
  }

  /**
   * Pairs a pod with the global cache that carries its snapshot.
   */
  static class PeerPod
  {
    private final CloudPod _pod;
    private final AbstractGlobalCache _cache;
    
    PeerPod(CloudPod pod, AbstractGlobalCache cache)
    {
      _pod = pod;
      _cache = cache;
    }
    
    CloudPod getPod()
    {
      return _pod;
    }
    
    /**
     * Returns null when the cache is empty or holds something other than a ScalingPod; the second
     * case is also logged.
     */
    ScalingPod getScalingPod()
    {
      Object pod = _cache.get();

      if (pod == null) {
      }
      else if (pod instanceof ScalingPod) {
        return (ScalingPod) pod;
      }
      else {
        log.warning("Invalid scaling peer: " + pod);

        return null;
      }

      return null;
    }

    void setScalingPod(ScalingPod pod)
    {
      _cache.set(pod);
    }
  }
    
  class ScalingCacheListener implements GlobalCacheListener {

    @Override
    public void onCacheChange()
    {
      updatePod();
    }
  }
  
  /**
   * Only raises the flag; the republish waits for the next updateSelfPod.
   */
  class ServerListener extends AbstractCloudServerListener {

    @Override
    public void onServerStateChange(CloudServer server)
    {
      _isUpdateRequired.set(true);
    }
  }
}
