// Stand-in for the host: the thread pool; a task runs in the context of the thread that
// scheduled it.
package com.caucho.env.thread;

import com.caucho.env.service.ResinSystem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadPool
{
  private static final Logger log = Logger.getLogger(ThreadPool.class.getName());

  private static final ThreadPool POOL = new ThreadPool();

  private final ExecutorService _executor = Executors.newCachedThreadPool(task -> {
    Thread thread = new Thread(task, "thread-pool");
    thread.setDaemon(true);
    return thread;
  });

  public static ThreadPool getCurrent()
  {
    return POOL;
  }

  public boolean schedule(Runnable task)
  {
    ResinSystem system = ResinSystem.getCurrent();

    _executor.execute(() -> {
      try {
        if (system != null)
          system.run(() -> { task.run(); return null; });
        else
          task.run();
      } catch (RuntimeException e) {
        log.log(Level.WARNING, e.toString(), e);
      }
    });

    return true;
  }
}
