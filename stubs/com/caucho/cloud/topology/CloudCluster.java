// Stand-in for the host: a cluster of pods.
package com.caucho.cloud.topology;

import java.util.ArrayList;

public class CloudCluster
{
  private final CloudSystem _system;
  private final String _id;
  private final ArrayList<CloudPod> _podList = new ArrayList<CloudPod>();

  CloudCluster(CloudSystem system, String id)
  {
    _system = system;
    _id = id;
  }

  public CloudSystem getSystem()
  {
    return _system;
  }

  public String getId()
  {
    return _id;
  }

  public CloudPod addPod(String id)
  {
    CloudPod pod = new CloudPod(this, id, _podList.size());

    _podList.add(pod);

    return pod;
  }

  public CloudPod []getPodList()
  {
    return _podList.toArray(new CloudPod[0]);
  }
}
