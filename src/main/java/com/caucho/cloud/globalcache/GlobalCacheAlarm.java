/*
 * Repeats the manager's push every 120 seconds. The constructor queues the first alarm, and each
 * handleAlarm pushes and then re-queues, until the manager reports closed or close dequeues the
 * alarm.
 */
package com.caucho.cloud.globalcache;

import com.caucho.util.Alarm;
import com.caucho.util.AlarmListener;

/**
 * GlobalCacheAlarm polls for changes.
 */
public class GlobalCacheAlarm implements AlarmListener
{
  private static final long PERIOD = 120000;
  
  private GlobalCacheManager _manager;
  private Alarm _alarm;
  
  GlobalCacheAlarm(GlobalCacheManager manager)
  {
    _manager = manager;
    
    _alarm = new Alarm(this);
    
    _alarm.queue(PERIOD);
  }
  
  public void close()
  {
    _alarm.dequeue();
  }
  
  @Override
  public void handleAlarm(Alarm alarm)
  {
    try {
      _manager.sendPush();
    } finally {
      if (! _manager.isClosed())
        alarm.queue(PERIOD);
    }
  }
}
