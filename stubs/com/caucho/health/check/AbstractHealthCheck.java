// Stand-in for the host: a health check that the health system calls periodically.
package com.caucho.health.check;

import com.caucho.config.types.Period;
import com.caucho.env.health.HealthCheckResult;

public abstract class AbstractHealthCheck
{
  private long _logPeriod;

  public void setLogPeriod(Period period)
  {
    _logPeriod = period.getPeriod();
  }

  public abstract HealthCheckResult checkHealth();
}
