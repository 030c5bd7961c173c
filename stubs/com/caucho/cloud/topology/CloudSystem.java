// Stand-in for the host: the root of one server's view of the cloud topology.
package com.caucho.cloud.topology;

import java.util.ArrayList;

public class CloudSystem
{
  private final ArrayList<CloudCluster> _clusterList = new ArrayList<CloudCluster>();

  public CloudCluster addCluster(String id)
  {
    CloudCluster cluster = new CloudCluster(this, id);

    _clusterList.add(cluster);

    return cluster;
  }

  public CloudCluster []getClusterList()
  {
    return _clusterList.toArray(new CloudCluster[0]);
  }

  public CloudPod findPod(String id)
  {
    for (CloudCluster cluster : _clusterList) {
      for (CloudPod pod : cluster.getPodList()) {
        if (pod.getId().equals(id))
          return pod;
      }
    }

    return null;
  }

  public CloudServer findServer(String id)
  {
    for (CloudCluster cluster : _clusterList) {
      for (CloudPod pod : cluster.getPodList()) {
        CloudServer server = pod.findServer(id);

        if (server != null)
          return server;
      }
    }

    return null;
  }
}
