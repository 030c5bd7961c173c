/*
 * Receives the join calls of new servers for this server's pod and passes each one to the
 * ScalingManager.
 */
package com.caucho.cloud.elastic;

import com.caucho.cloud.bam.BamCloudManager;

/**
 * The scaling service of this server, registered as the "scaling" actor: servers that join the
 * pod call it.
 */
class ScalingActor implements ScalingService
{
  static final String UID = "scaling";

  private final ScalingManager _manager;

  ScalingActor(ScalingManager manager)
  {
    _manager = manager;

    // Registered under "scaling", the UID that ScalingClusterActor addresses on the triad.
    BamCloudManager.create().registerBeanActor(this, UID);
  }

  @Override
  public void pingJoin(String id, String address, int port, int index)
  {
    _manager.pingJoin(id, address, port, index);
  }
}
