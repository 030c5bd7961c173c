/*
 * Re-queues itself after each run of ScalingManager.updatePod until the manager reports that it is
 * closed.
 */
package com.caucho.cloud.elastic;

import com.caucho.util.Alarm;
import com.caucho.util.AlarmListener;

/**
 * The periodic triad check: applies the pods' snapshots, and on a static triad server removes
 * dead dynamic servers and saves the pod. Runs at most every minute, and at least twice per
 * server timeout.
 */
class ScalingAlarm implements AlarmListener
{
  private static final long PERIOD = 60000L;

  private final ScalingManager _manager;
  private final Alarm _alarm;
  private final long _period;

  ScalingAlarm(ScalingManager manager)
  {
    _manager = manager;
    // A 900000 ms timeout gives min(60000, 450000) = 60000. A 10000 ms timeout gives 5000.
    // Timeouts under 2 ms would give 0, so the floor of 1 ms applies.
    _period = Math.max(1, Math.min(PERIOD, manager.getServerTimeout() / 2));

    _alarm = new Alarm(this);
    _alarm.queue(_period);
  }

  void close()
  {
    _alarm.dequeue();
  }

  @Override
  public void handleAlarm(Alarm alarm)
  {
    try {
      _manager.updatePod();
    } finally {
      // Re-queued in finally, so an exception from updatePod does not end the periodic checks.
      // Only a closed manager does.
      if (! _manager.isClosed())
        alarm.queue(_period);
    }
  }
}
