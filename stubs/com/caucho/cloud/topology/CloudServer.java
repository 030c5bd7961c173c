// Stand-in for the host: one server of a pod, in one server's view of the topology.
package com.caucho.cloud.topology;

import com.caucho.cloud.network.ClusterServer;

public class CloudServer
{
  private final CloudPod _pod;
  private final String _id;
  private final String _displayId;
  private final String _address;
  private final int _port;
  private final int _index;
  private final boolean _isStatic;
  private final ClusterServer _clusterServer;
  private volatile CloudServerState _state = CloudServerState.ACTIVE;

  CloudServer(CloudPod pod, String id, String displayId, String address, int port,
              int index, boolean isStatic)
  {
    _pod = pod;
    _id = id;
    _displayId = displayId;
    _address = address;
    _port = port;
    _index = index;
    _isStatic = isStatic;
    _clusterServer = new ClusterServer(this);
  }

  public CloudSystem getSystem()
  {
    return _pod.getCluster().getSystem();
  }

  public CloudPod getPod()
  {
    return _pod;
  }

  public String getId()
  {
    return _id;
  }

  public String getDisplayId()
  {
    return _displayId;
  }

  public String getAddress()
  {
    return _address;
  }

  public int getPort()
  {
    return _port;
  }

  /**
   * True for a configured server, false for one that joined.
   */
  public boolean isStatic()
  {
    return _isStatic;
  }

  public CloudServerState getState()
  {
    return _state;
  }

  public void setState(CloudServerState state)
  {
    _state = state;
  }

  public void enable()
  {
    _state = CloudServerState.ACTIVE;
    _pod.updateServerState(this);
  }

  public void disable()
  {
    _state = CloudServerState.DISABLED;
    _pod.updateServerState(this);
  }

  public void disableSoft()
  {
    _state = CloudServerState.DISABLED_SOFT;
    _pod.updateServerState(this);
  }

  public int getIndex()
  {
    return _index;
  }

  public boolean isTriad()
  {
    return _index < 3;
  }

  /**
   * The owner whose primary is this triad server.
   */
  public TriadOwner getTriadOwner()
  {
    return TriadOwner.forPrimary(_index % 3);
  }

  public Object getData(Class<?> cl)
  {
    return cl == ClusterServer.class ? _clusterServer : null;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _id + "," + _index + "]";
  }
}
