// Stand-in for the host: called when an alarm goes off.
package com.caucho.util;

public interface AlarmListener
{
  public void handleAlarm(Alarm alarm);
}
