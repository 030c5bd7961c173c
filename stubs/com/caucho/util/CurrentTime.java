// Stand-in for the host: the server clock.
package com.caucho.util;

public class CurrentTime
{
  public static long getCurrentTime()
  {
    return System.currentTimeMillis();
  }
}
