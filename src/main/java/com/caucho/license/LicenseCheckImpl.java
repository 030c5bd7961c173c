package com.caucho.license;

import com.caucho.config.ConfigException;
import com.caucho.loader.EnvironmentLocal;
import com.caucho.vfs.Path;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Checks for an xml license file.
 *
 * <pre>
 * &lt;caucho-license>
 *   &lt;type>Professional Server</type>
 *   &lt;server-count>1</server-count>
 *   &lt;max-core-count>4</max-core-count>
 * &lt;/caucho-license></pre>
 */
public class LicenseCheckImpl
  implements LicenseCheck
{
  /**
   * One store per class-loader environment, so every LicenseCheckImpl created in the same
   * environment shares its loaded licenses.
   */
  private static final EnvironmentLocal<ProLicenseStore> _licenseStoreLocal
    = new EnvironmentLocal<ProLicenseStore>();

  private final ProLicenseStore _licenseStore;

  /**
   * _licenseStore is still null while this runs, so getLicenseStore falls through to the
   * environment-local store and creates it on first use.
   */
  public LicenseCheckImpl()
  {
    _licenseStore = getLicenseStore();
  }

  /**
   * Initializes the shared environment store with this directory, so other checks in the same
   * environment see the loaded licenses too.
   */
  public LicenseCheckImpl(File licenseDirectory)
    throws ConfigException, IOException
  {
    this();

    _licenseStore.init(new File[] { licenseDirectory });
  }

  public LicenseCheckImpl(File []searchPath)
    throws ConfigException, IOException
  {
    this();

    _licenseStore.init(searchPath);
  }

  /**
   * Uses the given store directly and never touches the environment-local one.
   */
  public LicenseCheckImpl(ProLicenseStore licenseStore)
  {
    _licenseStore = licenseStore;
  }

  /**
   * Once a constructor has stored a non-null store, this always returns it; the environment lookup
   * only matters during the no-arg constructor.
   */
  public ProLicenseStore getLicenseStore()
  {
    if (_licenseStore != null)
      return _licenseStore;

    ProLicenseStore licenseStore = _licenseStoreLocal.get();

    if (licenseStore == null) {
      licenseStore = new ProLicenseStore();

      _licenseStoreLocal.set(licenseStore);
    }

    return licenseStore;
  }

  /**
   * Returns the number of professional servers.
   */
  public int getProfessionalCount()
    throws ConfigException, IOException
  {
    return getLicenseStore().getProfessionalCount();
  }

  /**
   * Returns the number of personal servers.
   */
  public int getPersonalCount()
    throws ConfigException, IOException
  {
    return getLicenseStore().getPersonalCount();
  }

  /**
   * Checks if the license is valid.
   */
  @Override
  public final void requireProfessional(int professionalCount)
    throws ConfigException, IOException
  {
    getLicenseStore().validate(professionalCount, 0);
  }

  /**
   * Checks if the license is valid.
   */
  @Override
  public final void requirePersonal(int personalCount)
    throws ConfigException, IOException
  {
    getLicenseStore().validate(0, personalCount);
  }

  /**
   * Logs any licensing information
   */
  @Override
  public String doLogging()
  {
    // Rewraps any failure as a ConfigException so the method needs no throws clause.
    try {
      return getLicenseStore().doLogging();
    }
    catch (Exception e) {
      throw ConfigException.create(e);
    }
  }

  /**
   * Returns system info
   */
  @Override
  public String getDescription()
    throws ConfigException, IOException
  {
    return getLicenseStore().getDescription();
  }

  /**
   * Returns any licenses
   */
  public Collection<LicenseWrapper> getLicenses()
  {
    return getLicenseStore().getLicenses();
  }

  /**
   * Returns the list of licenses
   */
  public Collection<License> getLicenseList()
  {
    return getLicenseStore().getLicenseList();
  }

  public String getLicenseDirectory()
    throws ConfigException, IOException
  {
    return getLicenseStore().getLicenseDirectory().getAbsolutePath();
  }

  /*
   * The license directory is where the resin license files are stored
   */
  public void addLicenseDirectory(File dir)
    throws ConfigException, IOException
  {
    getLicenseStore().addLicenseDirectory(dir);
  }

  /*
   * The license directory is where the resin license files are stored
   */
  public void setLicenseDirectory(Path dir)
  {
    // The store takes a java.io.File, so the vfs Path is converted through its native path.
    getLicenseStore().setLicenseDirectory(new File(dir.getNativePath()));
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[]";
  }
}
