/*
 * Serializable record of one server inside a ScalingPod snapshot: id, display id, pod index,
 * address, port and state. The fields are set only by the constructor. ScalingPod.update compares
 * the index against the array slot and copies the state into the live CloudServer.
 */
package com.caucho.cloud.elastic;

import com.caucho.cloud.topology.CloudServerState;

import java.io.Serializable;

public class ScalingServer
  implements Serializable
{
  private String id;
  private String displayId;
  
  private int index;
  
  private String address;
  private int port;
  
  private CloudServerState state;
  
  private ScalingServer()
  {
  }

  public ScalingServer(String id, String displayId,
		       int index,
		       String address, int port,
		       CloudServerState state)
  {
    this.id = id;
    this.displayId = displayId;
    
    this.index = index;
    
    this.address = address;
    this.port = port;
    
    this.state = state;
  }

  public String getId()
  {
    return id;
  }
  
  public String getDisplayId()
  {
    return displayId;
  }

  public int getIndex()
  {
    return index;
  }

  public String getAddress()
  {
    return address;
  }
  
  public int getPort()
  {
    return port;
  }

  public CloudServerState getState()
  {
    return state;
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName()
	    + "[" + getId()
	    + "," + getIndex()
	    + "," + getAddress() + ":" + getPort()
	    + "]");
  }
}
