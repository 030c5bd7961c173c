// Stand-in for the host: the outgoing queue to a server.
package com.caucho.bam.mailbox;

public interface Mailbox
{
  public void close();
}
