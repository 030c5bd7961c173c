/*
 * Sends the join of a new server. Its constructor does all the work: a static triad server returns
 * at once, and any other server builds a proxy to the "scaling" actor of its pod's triad and calls
 * pingJoin with its id, address, port and index.
 */
package com.caucho.cloud.elastic;

import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.bam.BamTriadDispatcher;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The calling side of ScalingService: a server that is not a static triad server joins its pod
 * by sending pingJoin to the pod's triad when it is created.
 */
class ScalingClusterActor
{
  private static final Logger log
    = Logger.getLogger(ScalingClusterActor.class.getName());

  ScalingClusterActor(ScalingManager manager)
  {
    CloudServer self = NetworkClusterSystem.getCurrentSelfServer();

    // Static triad servers are part of the configured pod, so they never send a join.
    if (self.isTriad() && self.isStatic())
      return;

    // Calls first go to the triad owner A_B. The proxy wants an active result and allows 10000 ms.
    ScalingService triad
      = BamCloudManager.create().createTriadFirstProxyArray(ScalingService.class,
                                                            ScalingActor.UID,
                                                            self.getPod(),
                                                            BamTriadDispatcher.RemoteEnum.REMOTE,
                                                            BamCloudManager.ResultEnum.ACTIVE,
                                                            10000L).get(TriadOwner.A_B);

    try {
      triad.pingJoin(self.getId(), self.getAddress(), self.getPort(), self.getIndex());
    } catch (RemoteConnectionFailedException e) {
      log.log(Level.WARNING, self + " cannot join its pod: " + e, e);
    }
  }
}
