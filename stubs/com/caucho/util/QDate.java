// Stand-in for the host: strftime-style date formatting (%Y, %m, %d, %H, %M, %S).
package com.caucho.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public class QDate
{
  public static String formatGMT(long time, String format)
  {
    return format(time, format, ZoneOffset.UTC);
  }

  public static String formatLocal(long time, String format)
  {
    return format(time, format, ZoneId.systemDefault());
  }

  private static String format(long time, String format, ZoneId zone)
  {
    ZonedDateTime date = Instant.ofEpochMilli(time).atZone(zone);

    // Other % codes stay as written here; Resin's QDate also formats codes like %b and %y.
    return format.replace("%Y", String.format("%04d", date.getYear()))
      .replace("%m", String.format("%02d", date.getMonthValue()))
      .replace("%d", String.format("%02d", date.getDayOfMonth()))
      .replace("%H", String.format("%02d", date.getHour()))
      .replace("%M", String.format("%02d", date.getMinute()))
      .replace("%S", String.format("%02d", date.getSecond()));
  }
}
