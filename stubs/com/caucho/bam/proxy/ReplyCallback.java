// Stand-in for the host: receives the reply of a proxy call.
package com.caucho.bam.proxy;

import com.caucho.bam.BamError;

public interface ReplyCallback<T>
{
  public void onReply(T value);

  public void onError(BamError error);
}
