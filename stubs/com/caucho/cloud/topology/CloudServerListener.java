// Stand-in for the host: told when a server of a pod changes state.
package com.caucho.cloud.topology;

public interface CloudServerListener
{
  public void onServerStateChange(CloudServer server);
}
