/*
 * Serializable snapshot of one pod's membership: cluster and pod ids, a version, and an array of
 * servers where the position in the array is the server's index. update applies the snapshot to a
 * CloudPod slot by slot. It adds servers that are in the snapshot but missing from the pod,
 * removes dynamic servers that the snapshot lacks, and copies server states into pods other than
 * the local one. A snapshot older than the one the pod already holds makes no membership changes.
 */
package com.caucho.cloud.elastic;

import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;

import java.io.Serializable;

public class ScalingPod
  implements Serializable
{
  private String clusterId;
  private String podId;
  
  private long version;
  private ScalingServer []servers;
  
  private ScalingPod()
  {
  }

  public ScalingPod(String clusterId, String podId, long version,
		    ScalingServer []servers)
  {
    this.clusterId = clusterId;
    this.podId = podId;
    this.version = version;
    this.servers = servers;
  }

  public String getClusterId()
  {
    return clusterId;
  }
  
  public String getPodId()
  {
    return podId;
  }

  public long getVersion()
  {
    return version;
  }

  public ScalingServer []getServers()
  {
    return servers;
  }
  
  public synchronized void update(CloudPod cloudPod)
  {
    ScalingPod oldPod = (ScalingPod) cloudPod.getData(ScalingPod.class);
    
    cloudPod.putData(this);
    
    // Stale snapshots stop here. With stored version 2000, a snapshot of 1999 returns, and one of
    // 2000 goes on.
    if (oldPod != null && this.getVersion() < oldPod.getVersion())
      return;

    
    ScalingServer []scalingServers = this.getServers();
    CloudServer []cloudServers = cloudPod.getServerList();

    for (int i = 0; i < scalingServers.length; i++) {
      ScalingServer scalingServer = scalingServers[i];
      CloudServer cloudServer = null;
      
      // Snapshot slots past the end of the pod's server list are treated as empty.
      if (i < cloudServers.length)
	cloudServer = cloudServers[i];

      if (scalingServer == null && cloudServer == null) {
      }
      else if (scalingServer != null && cloudServer == null) {
	addServer(cloudPod, i, scalingServer);
      }
      else if (scalingServer == null && cloudServer != null) {
	// Static servers stay in the pod even when the snapshot does not list them.
	if (! cloudServer.isStatic())
	  removeServer(cloudPod, i);
      }

      // Fetched again because the add or remove above may have changed the slot.
      cloudServer = cloudPod.getServer(i);
      // The local pod keeps its own states, since it is the source of the snapshot.
      if (cloudServer != null && scalingServer != null && ! cloudPod.isSelf()) {
        if (cloudServer.getState() != scalingServer.getState()) {
          cloudServer.setState(scalingServer.getState());

          cloudPod.updateServerState(cloudServer);
        }
      }
    }
  }

  private void addServer(CloudPod pod, int index, ScalingServer scalingServer)
  {
    // The slot and the server's stored index must agree, or the snapshot is inconsistent.
    if (index != scalingServer.getIndex())
      throw new IllegalStateException();

    String id = scalingServer.getId();
    String displayId = scalingServer.getDisplayId();
    
    String address = scalingServer.getAddress();
    int port = scalingServer.getPort();

    boolean isSecure = false;
    
    // A server already at this address and port is left as it is, so applying the same snapshot
    // twice adds nothing.
    CloudServer server = pod.findServer(address, port);

    if (server == null) {
      server = pod.createDynamicServer(index, id, displayId, address, port, isSecure);
    }
  }

  private void removeServer(CloudPod pod, int index)
  {
    pod.removeDynamicServer(index);
  }
  
  @Override
  public String toString()
  {
    return (getClass().getSimpleName()
	    + "[" + getClusterId()
	    + "," + getPodId()
	    + "," + getVersion()
	    + "]");
  }
}
