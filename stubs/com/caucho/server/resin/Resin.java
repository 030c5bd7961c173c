// Stand-in for the host: one simulated server in this JVM, with its own context (ResinSystem),
// its own view of the cloud topology, its network system and its local cache store. A stopped
// server is unreachable.
package com.caucho.server.resin;

import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.server.distcache.CacheStoreManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

public class Resin
{
  private static final ConcurrentHashMap<String,Resin> _network
    = new ConcurrentHashMap<String,Resin>();

  private final ResinSystem _system;
  private final CloudServer _selfServer;
  private final NetworkClusterSystem _clusterSystem;
  private final CacheStoreManager _store = new CacheStoreManager();
  private volatile boolean _isActive;

  /**
   * Builds the server's own topology with layout; the server named id must be in it.
   */
  public Resin(String id, Consumer<CloudSystem> layout)
  {
    this(id, layout, cloud -> cloud.findServer(id));
  }

  /**
   * A server that joins the pod podId at index; until the pod's triad adds it, only its own
   * view lists it.
   */
  public Resin(String id, Consumer<CloudSystem> layout, String podId, int index,
               String address, int port)
  {
    this(id, layout, cloud -> {
      return cloud.findPod(podId).createDynamicServer(id, id, address, port, index, false);
    });
  }

  private Resin(String id, Consumer<CloudSystem> layout, Function<CloudSystem,CloudServer> self)
  {
    _system = new ResinSystem(id);

    CloudSystem cloud = new CloudSystem();
    layout.accept(cloud);

    _selfServer = self.apply(cloud);

    if (_selfServer == null)
      throw new IllegalArgumentException(id + " is not in the topology");

    _clusterSystem = new NetworkClusterSystem(_selfServer);

    _system.addService(Resin.class, this);
    _system.addService(NetworkClusterSystem.class, _clusterSystem);

    _network.put(id, this);
  }

  public static Resin getCurrent()
  {
    return ResinSystem.getCurrentService(Resin.class);
  }

  public static Resin find(String id)
  {
    return _network.get(id);
  }

  /**
   * Always false in this stub, whereas Resin answers true in its watchdog process.
   */
  public boolean isWatchdog()
  {
    return false;
  }

  public ResinSystem getResinSystem()
  {
    return _system;
  }

  public CloudServer getSelfServer()
  {
    return _selfServer;
  }

  public CacheStoreManager getCacheStore()
  {
    return _store;
  }

  public boolean isActive()
  {
    return _isActive;
  }

  /**
   * Becomes reachable, tells the other servers, then starts its subsystems.
   */
  public void start()
  {
    _isActive = true;

    for (Resin peer : _network.values()) {
      if (peer != this && peer.isActive()) {
        heartbeat(this, peer, true);
        heartbeat(peer, this, true);
      }
    }

    _system.start();
  }

  /**
   * Stops its subsystems, becomes unreachable and tells the other servers.
   */
  public void stop()
  {
    _system.stop();

    _isActive = false;

    for (Resin peer : _network.values()) {
      if (peer != this && peer.isActive())
        heartbeat(peer, this, false);
    }
  }

  /**
   * Tells the viewer, in its own context, that the server's heartbeat started or stopped.
   */
  private static void heartbeat(Resin viewer, Resin server, boolean isActive)
  {
    viewer._system.run(() -> {
      viewer._clusterSystem.updateHeartbeat(server._selfServer.getId(), isActive);
      return null;
    });
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _selfServer.getId() + "]";
  }
}
