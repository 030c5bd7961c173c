// Stand-in for the host: a reply callback that ignores the reply.
package com.caucho.bam.proxy;

import com.caucho.bam.BamError;

public class AbstractReplyCallback<T> implements ReplyCallback<T>
{
  @Override
  public void onReply(T value)
  {
  }

  @Override
  public void onError(BamError error)
  {
  }
}
