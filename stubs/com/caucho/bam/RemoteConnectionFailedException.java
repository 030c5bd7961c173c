// Stand-in for the host: no server could be reached for a message.
package com.caucho.bam;

public class RemoteConnectionFailedException extends RuntimeException
{
  public RemoteConnectionFailedException(String message)
  {
    super(message);
  }
}
