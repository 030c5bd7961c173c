/*
 * Wraps a LicenseImpl as a License, passing through its counts, dates, validity checks and
 * description. It adds a display name and an expiry message built from the version expiry date.
 * Customer, server count, max core count and both signatures are not read from the wrapped
 * license; they return null or 0. The constructor is package-private, so instances are created
 * inside the package.
 */
package com.caucho.license;

import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;
import com.caucho.util.QDate;

import java.io.File;

public final class LicenseWrapper implements License
{
  private static final L10N L = new L10N(LicenseWrapper.class);

  /**
   * Long arithmetic keeps the product, 3,153,600,000,000 ms, from overflowing int.
   */
  private static final long ONE_HUNDRED_YEARS =
    100L * 365L * 24L * 3600L * 1000L;
  
  /**
   * 86,400,000 fits in an int, so the int product is exact before it is widened to long.
   */
  private static final long MS_IN_DAY = 24 * 3600 * 1000;

  private final LicenseImpl _license;

  LicenseWrapper(LicenseImpl license)
  {
    _license = license;
  }

  public File getPath()
  {
    return _license.getPath();
  }

  @Override
  public String getType()
  {
    return _license.getType();
  }

  public int getProfessionalCount()
  {
    return _license.getProfessionalCount();
  }

  @Override
  public int getPersonalCount()
  {
    return _license.getPersonalCount();
  }

  @Override
  public int getWebCount()
  {
    return _license.getWebCount();
  }

  @Override
  public int getClusterCount()
  {
    return _license.getClusterCount();
  }

  @Override
  public int getAdminCount()
  {
    return _license.getAdminCount();
  }

  @Override
  public int getCacheCount()
  {
    return _license.getCacheCount();
  }

  @Override
  public int getMessageCount()
  {
    return _license.getMessageCount();
  }

  @Override
  public int getQuercusCount()
  {
    return _license.getQuercusCount();
  }

  @Override
  public long getIssueDate()
  {
    return _license.getIssueDate();
  }

  @Override
  public long getExpireDate()
  {
    return _license.getExpireDate();
  }

  @Override
  public long getVersionExpireDate()
  {
    return _license.getVersionExpireDate();
  }

  @Override
  public long getServerTimeout()
  {
    return _license.getServerTimeout();
  }

  @Override
  public boolean isServerTimeout()
  {
    // Returns the wrapped license's timed-out state, the same value isServerTimedOut gives.
    return _license.isServerTimedOut();
  }

  public String getErrorMessage()
  {
    return _license.getErrorMessage();
  }

  public boolean isValid()
  {
    return _license.isValid();
  }

  public boolean isSignatureValid()
  {
    return _license.isSignatureValid();
  }
  
  public boolean isResinVersionExpired()
  {
    return _license.isResinVersionExpired();
  }

  public boolean isExpired()
  {
    return _license.isExpired();
  }

  public boolean isServerTimedOut()
  {
    return _license.isServerTimedOut();
  }

  public String getDescription()
  {
    return _license.getDescription();
  }

  @Override
  public String getId()
  {
    return _license.getId();
  }

  public String getName()
  {
    // Falls back to the id when there is no file; for example, id 42 gives #42.
    if (getPath() != null)
      return getPath().getName();
    else
      return "#" + getId();
  }

  public boolean isVersionLicense()
  {
    return CurrentTime.getCurrentTime() - getExpireDate() > ONE_HUNDRED_YEARS;
  }

  public String getExpireMessage()
  {
    if (isValid() && ! isVersionLicense()) {
      long now = CurrentTime.getCurrentTime();

      long versionRemaining = getVersionExpireDate() - now;
      // Integer division truncates, so 5.9 days remaining shows as 5 days, and anything under a
      // day shows as 0.
      long versionDaysRemaining = versionRemaining / MS_IN_DAY;

      if (versionRemaining < 0) {
        return L.l("expired on {0}",
                   QDate.formatLocal(getVersionExpireDate(), "%Y-%m-%d"));
      }
      else {
        return L.l("expires in {0} days on {1}",
                   versionDaysRemaining,
                   QDate.formatLocal(getVersionExpireDate(), "%Y-%m-%d"));
      }
    }
    else {
      // Invalid licenses and version licenses get the plain description instead of a date message.
      return getDescription();
    }
  }

  public String getCustomer()
  {
    return null;
  }

  public int getMaxCoreCount()
  {
    return 0;
  }

  public int getServerCount()
  {
    return 0;
  }

  public String getSignature()
  {
    return null;
  }

  public String getSignature31()
  {
    return null;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getName() + "]";
  }
}
