// Stand-in for the host: calls its listener once after the queued delay, in the context where
// the alarm was created.
package com.caucho.util;

import com.caucho.env.service.ResinSystem;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Alarm
{
  private static final ScheduledExecutorService _timer
    = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "alarm");
        thread.setDaemon(true);
        return thread;
      });

  private final AlarmListener _listener;
  private final ResinSystem _system = ResinSystem.getCurrent();
  private ScheduledFuture<?> _future;

  public Alarm(AlarmListener listener)
  {
    _listener = listener;
  }

  public synchronized void queue(long delay)
  {
    dequeue();

    _future = _timer.schedule(() -> {
      if (_system != null)
        _system.run(() -> { _listener.handleAlarm(this); return null; });
      else
        _listener.handleAlarm(this);
    }, delay, TimeUnit.MILLISECONDS);
  }

  public synchronized void dequeue()
  {
    if (_future != null)
      _future.cancel(false);

    _future = null;
  }
}
