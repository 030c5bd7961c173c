// Stand-in for the host: told when a server of the own pod starts or stops.
package com.caucho.cloud.network;

public interface ClusterServerListener
{
  public void serverStart(ClusterServer server);

  public void serverStop(ClusterServer server);
}
