// Stand-in for the host: a task that wake() runs on a pool thread, once more for wakes that
// arrive while it runs, in the context where the worker was created.
package com.caucho.env.thread;

import com.caucho.env.service.ResinSystem;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTaskWorker implements Runnable
{
  private final ResinSystem _system = ResinSystem.getCurrent();
  private final AtomicInteger _wakes = new AtomicInteger();

  protected AbstractTaskWorker()
  {
  }

  public abstract long runTask();

  public void wake()
  {
    if (_wakes.getAndIncrement() == 0) {
      ResinSystem system = _system;

      if (system != null)
        system.run(() -> ThreadPool.getCurrent().schedule(this));
      else
        ThreadPool.getCurrent().schedule(this);
    }
  }

  @Override
  public void run()
  {
    do {
      _wakes.set(1);
      runTask();
    } while (_wakes.getAndDecrement() > 1);
  }
}
