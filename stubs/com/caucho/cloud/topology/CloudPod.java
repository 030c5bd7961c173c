// Stand-in for the host: a pod of up to 64 servers; slots 0 to 2 are its triad.
package com.caucho.cloud.topology;

public class CloudPod
{
  private final CloudCluster _cluster;
  private final String _id;
  private final int _index;
  private final CloudServer []_servers = new CloudServer[64];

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
