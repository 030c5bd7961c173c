// Stand-in for the host: only its choice of targets is used.
package com.caucho.cloud.bam;

public class BamTriadDispatcher
{
  /**
   * ANY may pick this server itself; REMOTE picks only other servers.
   */
  public enum RemoteEnum
  {
    ANY,
    REMOTE;
  }
}
