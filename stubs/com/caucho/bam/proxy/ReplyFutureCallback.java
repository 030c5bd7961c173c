// Stand-in for the host: a reply that a caller can wait for.
package com.caucho.bam.proxy;

import com.caucho.bam.BamError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ReplyFutureCallback<T> implements ReplyCallback<T>
{
  private final CountDownLatch _done = new CountDownLatch(1);
  private volatile T _value;
  private volatile BamError _error;

  @Override
  public void onReply(T value)
  {
    _value = value;
    _done.countDown();
  }

  @Override
  public void onError(BamError error)
  {
    _error = error;
    _done.countDown();
  }

  /**
   * Returns the reply, or null on timeout; throws the error of a failed call.
   */
  public T get(long timeout)
  {
    try {
      if (! _done.await(timeout, TimeUnit.MILLISECONDS))
        return null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }

    if (_error != null)
      throw _error.getException();

    return _value;
  }
}
