/*
 * Exposes the licenses of a LicenseCheckImpl as management beans. The constructor snapshots the
 * license list once into LicenseAdmin wrappers, separates out the valid ones, picks the valid one
 * with the latest version expiry, then registers itself. The arrays are not refreshed afterwards.
 * LicenseAdmin is an inner managed object that passes each attribute through from its
 * LicenseWrapper, turning millisecond dates into java.sql.Date. Failures while reading licenses or
 * the directory are logged at FINER and turned into null results.
 */
package com.caucho.license;

import com.caucho.management.server.AbstractManagedObject;
import com.caucho.management.server.LicenseMXBean;
import com.caucho.management.server.LicenseStoreMXBean;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseStoreAdmin extends AbstractManagedObject
  implements LicenseStoreMXBean
{
  private static final Logger log
    = Logger.getLogger(LicenseStoreAdmin.class.getName());
  
  private LicenseCheckImpl _licenseCheck;
  private LicenseAdmin[] _allLicenses;
  private LicenseAdmin[] _validLicenses;

  private LicenseAdmin _longestLicense;

  public LicenseStoreAdmin(LicenseCheckImpl licenseCheck)
  {
    _licenseCheck = licenseCheck;

    try {
      // Errors are swallowed so the store still registers itself; the license arrays and the
      // longest license then stay null.
      registerLicenses();
    }
    catch (Exception e) {
      if (log.isLoggable(Level.FINER))
        log.log(Level.FINER, e.getMessage(), e);
    }

    registerSelf();
  }

  public LicenseMXBean []getAllLicenses()
  {
    return _allLicenses;
  }

  public LicenseMXBean []getValidLicenses()
  {
    return _validLicenses;
  }

  @Override
  public LicenseMXBean getLongestLicense()
  {
    return _longestLicense;
  }

  public String getLicenseMessage()
  {
    try {
      return _licenseCheck.getDescription();
    }
    catch (Exception e) {
      if (log.isLoggable(Level.FINER))
        log.log(Level.FINER, e.getMessage(), e);
    }

    return null;
  }

  private void registerLicenses()
    throws Exception
  {
    Collection<LicenseWrapper> licenses = _licenseCheck.getLicenses();

    LicenseAdmin[] allLicenses = new LicenseAdmin[licenses.size()];

    ArrayList<LicenseAdmin> validLicenseList = new ArrayList<LicenseAdmin>();

    LicenseAdmin longestLicense = null;
    // Starts at 0 with a strict comparison, so a valid license whose version expiry is 0 or
    // earlier is never picked, and on equal expiries the first in iteration order wins. Example:
    // valid expiries 100, 300, 300 select the second license.
    long longestLicenseTime = 0;

    int i = 0;
    for (LicenseWrapper license : licenses) {
      // Each LicenseAdmin registers itself in its constructor, so every license, valid or not,
      // gets its own bean.
      LicenseAdmin licenseAdmin = new LicenseAdmin(license);
      allLicenses[i++] = licenseAdmin;

      if (license.isValid()) {
        validLicenseList.add(licenseAdmin);

        if (longestLicenseTime < license.getVersionExpireDate()) {
          longestLicenseTime = license.getVersionExpireDate();

          longestLicense = licenseAdmin;
        }
      }
    }

    // Fields are assigned only after the loop finishes, so a failure partway through leaves the
    // previous values, null on first use, in place.
    _allLicenses = allLicenses;
    _validLicenses = new LicenseAdmin[validLicenseList.size()];
    validLicenseList.toArray(_validLicenses);

    _longestLicense = longestLicense;
  }

  public String getLicenseDirectory()
  {
    try {
      return _licenseCheck.getLicenseDirectory();
    }
    catch (Exception e) {
      if (log.isLoggable(Level.FINER))
        log.log(Level.FINER, e.getMessage(), e);
    }

    return null;
  }

  public String getType()
  {
    return "LicenseStore";
  }

  public String getName()
  {
    return null;
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[]";
  }

  public class LicenseAdmin
    extends AbstractManagedObject
    implements LicenseMXBean
  {
    private LicenseWrapper _license;

    public LicenseAdmin(LicenseWrapper license)
    {
      _license = license;

      registerSelf();
    }

    public String getPath()
    {
      return _license.getPath().getAbsolutePath();
    }

    /**
     * Each call builds a new Date from the wrapped millisecond value.
     */
    public Date getIssueDate()
    {
      return new Date(_license.getIssueDate());
    }

    public Date getExpireDate()
    {
      return new Date(_license.getExpireDate());
    }

    @Override
    public Date getVersionExpireDate()
    {
      return new Date(_license.getVersionExpireDate());
    }

    public long getServerTimeout()
    {
      return _license.getServerTimeout();
    }

    public String getErrorMessage()
    {
      return _license.getErrorMessage();
    }

    public boolean isValid()
    {
      return _license.isValid();
    }

    @Override
    public String getDescription()
    {
      return _license.getDescription();
    }

    @Override
    public String getExpireMessage()
    {
      return _license.getExpireMessage();
    }

    public boolean isVersionLicense()
    {
      return _license.isVersionLicense();
    }

    public String getType()
    {
      return "License";
    }

    public String getName()
    {
      return _license.getName();
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + "[]";
    }
  }
}
