/*
 * Declares pingJoin with a server's id, address, port and pod index.
 */
package com.caucho.cloud.elastic;

public interface ScalingService {
  public void pingJoin(String id, String address, int port, int index);  
}
