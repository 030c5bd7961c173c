// Stand-in for the host: the network layer's data of one server, as one server sees it.
package com.caucho.cloud.network;

import com.caucho.cloud.topology.CloudServer;
import com.caucho.util.CurrentTime;

public class ClusterServer
{
  private final CloudServer _server;
  private volatile boolean _isHeartbeatActive;
  private volatile long _stateTimestamp = CurrentTime.getCurrentTime();

  public ClusterServer(CloudServer server)
  {
    _server = server;
  }

  public int getIndex()
  {
    return _server.getIndex();
  }

  public String getBamAdminName()
  {
    return _server.getId();
  }

  public boolean isHeartbeatActive()
  {
    return _isHeartbeatActive;
  }

  public long getStateTimestamp()
  {
    return _stateTimestamp;
  }

  void setHeartbeatActive(boolean isActive)
  {
    _isHeartbeatActive = isActive;
    _stateTimestamp = CurrentTime.getCurrentTime();
  }
}
