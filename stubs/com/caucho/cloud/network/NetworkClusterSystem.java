// Stand-in for the host: a server's network subsystem; it knows the server itself and follows
// the heartbeats of the other servers of its pod.
package com.caucho.cloud.network;

import com.caucho.cloud.topology.CloudServer;
import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkClusterSystem extends AbstractResinSubSystem
{
  private final CloudServer _selfServer;
  private final CopyOnWriteArrayList<ClusterServerListener> _listeners
    = new CopyOnWriteArrayList<ClusterServerListener>();

  public NetworkClusterSystem(CloudServer selfServer)
  {
    _selfServer = selfServer;
  }

  public static NetworkClusterSystem getCurrent()
  {
    return ResinSystem.getCurrentService(NetworkClusterSystem.class);
  }

  public static CloudServer getCurrentSelfServer()
  {
    return getCurrent().getSelfServer();
  }

  public CloudServer getSelfServer()
  {
    return _selfServer;
  }

  @Override
  public int getStartPriority()
  {
    return 10;
  }

  public void addServerListener(ClusterServerListener listener)
  {
    _listeners.add(listener);
  }

  public static ClusterServer setHeartbeat(CloudServer server, boolean isActive)
  {
    ClusterServer clusterServer = (ClusterServer) server.getData(ClusterServer.class);
    clusterServer.setHeartbeatActive(isActive);

    return clusterServer;
  }

  /**
   * A server of this pod started or stopped.
   */
  public void updateHeartbeat(String serverId, boolean isActive)
  {
    CloudServer server = _selfServer.getPod().findServer(serverId);

    if (server == null)
      return;

    ClusterServer clusterServer = setHeartbeat(server, isActive);

    for (ClusterServerListener listener : _listeners) {
      if (isActive)
        listener.serverStart(clusterServer);
      else
        listener.serverStop(clusterServer);
    }
  }
}
