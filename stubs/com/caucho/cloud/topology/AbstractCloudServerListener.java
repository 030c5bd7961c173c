// Stand-in for the host: a server listener that ignores the changes.
package com.caucho.cloud.topology;

public abstract class AbstractCloudServerListener implements CloudServerListener
{
  @Override
  public void onServerStateChange(CloudServer server)
  {
  }
}
