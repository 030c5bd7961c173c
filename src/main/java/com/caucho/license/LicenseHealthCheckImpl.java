/*
 * Runs as a health check that warns when the license's version expiry comes within the warning
 * period. It checks the valid license with the latest version expiry, fetched from the
 * LicenseStore management bean through JMX. After a warning it reports OK for the next day, and
 * once the expiry has passed it drops the log period from one day to zero. Any exception becomes
 * an UNKNOWN result that carries the exception.
 */
package com.caucho.license;

import com.caucho.config.types.Period;
import com.caucho.env.health.HealthCheckResult;
import com.caucho.env.health.HealthStatus;
import com.caucho.health.check.AbstractHealthCheck;
import com.caucho.jmx.Jmx;
import com.caucho.management.server.LicenseMXBean;
import com.caucho.management.server.LicenseStoreMXBean;
import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;

/**
 * Checks for invalid/expired licenses.
 */
public class LicenseHealthCheckImpl extends AbstractHealthCheck
{
  private static final L10N L = new L10N(LicenseHealthCheckImpl.class);

  private static final long DAY = 86400000L;

  private long _warningPeriod = 30 * DAY;
  private long _lastWarning;

  public LicenseHealthCheckImpl()
  {
    // log warning once a day
    setLogPeriod(new Period(DAY));
  }

  public void setWarningPeriod(long warningPeriod)
  {
    _warningPeriod = warningPeriod;
  }

  public long getWarningPeriod()
  {
    return _warningPeriod;
  }

  @Override
  public HealthCheckResult checkHealth()
  {
    try {
      long now = CurrentTime.getCurrentTime();

      // _lastWarning starts at 0, so the first check always proceeds. After a warning, checks
      // within 24 hours return OK without looking at the license.
      if (now < _lastWarning + DAY)
        return new HealthCheckResult(HealthStatus.OK);

      LicenseStoreMXBean licenseStore
        = (LicenseStoreMXBean) Jmx.findGlobal("resin:type=LicenseStore");

      LicenseMXBean license = licenseStore.getLongestLicense();

      if (license == null)
        return new HealthCheckResult(HealthStatus.OK);

      long timeRemaining = license.getVersionExpireDate().getTime() - now;

      if (timeRemaining < 0) {
        setLogPeriod(new Period(0));
      }

      // Example: with the default 30-day period, an expiry 10 days away gives WARNING, while one
      // 40 days away gives OK.
      if (timeRemaining <= _warningPeriod) {
        _lastWarning = now;

        return new HealthCheckResult(
            HealthStatus.WARNING,
            L.l("{0}, {1}\n"
                + " See http://www.vendor.example/resin/sales for purchasing information.",
            license.getDescription(),
            license.getExpireMessage()));
      }
      else {
        return new HealthCheckResult(HealthStatus.OK);
      }
    }
    catch (Exception e) {
      HealthCheckResult result
        = new HealthCheckResult(HealthStatus.UNKNOWN, e.toString());

      result.setException(e);

      return result;
    }
  }
}
