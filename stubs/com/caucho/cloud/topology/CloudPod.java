// Stand-in for the host: a pod of up to 64 servers; slots 0 to 2 are its triad.
package com.caucho.cloud.topology;

import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.server.resin.Resin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudPod
{
  private final CloudCluster _cluster;
  private final String _id;
  private final int _index;
  private final CloudServer []_servers = new CloudServer[64];
  private final CopyOnWriteArrayList<CloudServerListener> _listeners
    = new CopyOnWriteArrayList<CloudServerListener>();
  private final Map<Class<?>,Object> _dataMap = new ConcurrentHashMap<Class<?>,Object>();

  CloudPod(CloudCluster cluster, String id, int index)
  {
    _cluster = cluster;
    _id = id;
    _index = index;
  }

  public CloudCluster getCluster()
  {
    return _cluster;
  }

  public String getId()
  {
    return _id;
  }

  public int getIndex()
  {
    return _index;
  }

  /**
   * Adds a configured server in the next slot.
   */
  public synchronized CloudServer addStaticServer(String id, String address, int port)
  {
    int index = getServerLength();

    _servers[index] = new CloudServer(this, id, id, address, port, index, true);

    return _servers[index];
  }

  /**
   * Puts a server that joined in the slot, replacing a dynamic one there; its heartbeat is as
   * the network sees that server now.
   */
  public synchronized CloudServer createDynamicServer(String id, String displayId,
                                                      String address, int port,
                                                      int index, boolean isSecure)
  {
    if (_servers[index] != null && _servers[index].isStatic())
      throw new IllegalStateException(_servers[index] + " is a static server");

    _servers[index] = new CloudServer(this, id, displayId, address, port, index, false);

    Resin resin = Resin.find(id);
    if (resin != null && resin.isActive())
      NetworkClusterSystem.setHeartbeat(_servers[index], true);

    return _servers[index];
  }

  public CloudServer createDynamicServer(int index, String id, String displayId,
                                         String address, int port, boolean isSecure)
  {
    return createDynamicServer(id, displayId, address, port, index, isSecure);
  }

  public synchronized void removeDynamicServer(int index)
  {
    if (_servers[index] != null && ! _servers[index].isStatic())
      _servers[index] = null;
  }

  public synchronized CloudServer findServer(String address, int port)
  {
    for (CloudServer server : _servers) {
      if (server != null && server.getAddress().equals(address) && server.getPort() == port)
        return server;
    }

    return null;
  }

  /**
   * True in the current server's view of its own pod.
   */
  public boolean isSelf()
  {
    NetworkClusterSystem network = NetworkClusterSystem.getCurrent();

    return network != null && network.getSelfServer().getPod() == this;
  }

  public void addServerListener(CloudServerListener listener)
  {
    _listeners.add(listener);
  }

  public void updateServerState(CloudServer server)
  {
    for (CloudServerListener listener : _listeners)
      listener.onServerStateChange(server);
  }

  public void putData(Object value)
  {
    _dataMap.put(value.getClass(), value);
  }

  public Object getData(Class<?> cl)
  {
    return _dataMap.get(cl);
  }

  public synchronized CloudServer getServer(int index)
  {
    return index < _servers.length ? _servers[index] : null;
  }

  /**
   * A snapshot indexed by server index, with null holes, up to the last used slot.
   */
  public synchronized CloudServer []getServerList()
  {
    CloudServer []list = new CloudServer[getServerLength()];

    System.arraycopy(_servers, 0, list, 0, list.length);

    return list;
  }

  public synchronized int getServerLength()
  {
    int length = _servers.length;

    while (length > 0 && _servers[length - 1] == null)
      length--;

    return length;
  }

  public synchronized CloudServer findServer(String id)
  {
    for (CloudServer server : _servers) {
      if (server != null && server.getId().equals(id))
        return server;
    }

    return null;
  }

  public TriadDispatcher<CloudServer> getTriadServerDispatcher()
  {
    return new TriadDispatcher<CloudServer>(this::getServer);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _cluster.getId() + ":" + _id + "]";
  }
}
