/*
 * Reads every "*.license" file of each directory added to the search path into a LicenseImpl,
 * keyed by canonical file. The counts and validate sum only valid licenses. Parsing never throws:
 * a broken file becomes an invalid license that carries the reason. All methods that touch the
 * maps are synchronized, so reading and checking may run on different threads.
 */
package com.caucho.license;

import com.caucho.config.ConfigException;
import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.function.ToIntFunction;
import java.util.logging.Logger;

/**
 * The licenses of one environment: every "*.license" file in the directories of the search path.
 */
public final class ProLicenseStore
{
  private static final Logger log
    = Logger.getLogger(ProLicenseStore.class.getName());
  private static final L10N L = new L10N(ProLicenseStore.class);

  /**
   * Given to every license before parsing, so a file that lacks either expiry date does not
   * expire.
   */
  private static final long FOREVER = 4611686018427387000L;

  /**
   * Fixed when the store is built and shared by all its licenses for their server-timeout check.
   */
  private final long _startTime = CurrentTime.getCurrentTime();

  /**
   * Keeps directories in insertion order without duplicates. The first one added is the default
   * license directory.
   */
  private final LinkedHashSet<File> _searchPath = new LinkedHashSet<File>();
  /**
   * Sorted by path, so listings are stable. Re-reading a file replaces its entry.
   */
  private final TreeMap<File,LicenseImpl> _licenses = new TreeMap<File,LicenseImpl>();
  private File _licenseDirectory;

  public ProLicenseStore()
  {
  }

  public synchronized void init(File []searchPath)
    throws IOException
  {
    for (File dir : searchPath) {
      if (dir != null)
        addLicenseDirectory(dir);
    }
  }

  public synchronized void addLicenseDirectory(File dir)
    throws IOException
  {
    // Canonical paths make the same directory, reached through different names, one entry.
    dir = dir.getCanonicalFile();

    _searchPath.add(dir);

    File []files = dir.listFiles((d, name) -> name.endsWith(".license"));

    // listFiles returns null when the path is not a readable directory. The directory stays in the
    // search path but adds no licenses.
    if (files == null)
      return;

    for (File file : files) {
      File canonical = file.getCanonicalFile();

      // Adding a directory again re-reads its files, replacing the earlier entries.
      _licenses.put(canonical, readLicense(canonical));
    }
  }

  public synchronized void setLicenseDirectory(File dir)
  {
    try {
      addLicenseDirectory(dir);

      // Set only after the directory is read. An IOException leaves the old value and is rethrown
      // as a ConfigException.
      _licenseDirectory = dir.getCanonicalFile();
    } catch (IOException e) {
      throw ConfigException.create(e);
    }
  }

  public synchronized File getLicenseDirectory()
  {
    // An explicit directory wins, then the first searched directory. Null when neither exists.
    if (_licenseDirectory != null || _searchPath.isEmpty())
      return _licenseDirectory;
    else
      return _searchPath.iterator().next();
  }

  /**
   * Reads one license file; a file that cannot be parsed gives an invalid license with the reason.
   */
  private LicenseImpl readLicense(File file)
  {
    LicenseImpl license = new LicenseImpl(file, _startTime);

    // Defaults are set before parsing, so elements in the file override them.
    license.setExpireDate(FOREVER);
    license.setVersionExpireDate(FOREVER);

    try {
      Element root = DocumentBuilderFactory.newInstance()
        .newDocumentBuilder().parse(file).getDocumentElement();

      // A root other than caucho-license is reported as a parse error through the catch below.
      if (! "caucho-license".equals(root.getTagName()))
        throw new IOException(L.l("expected <caucho-license> at '{0}'", root.getTagName()));

      for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
        // Only element children count, so text and comments are ignored. Values are trimmed, and a
        // repeated element overwrites the earlier one.
        if (node instanceof Element)
          setField(license, node.getNodeName(), node.getTextContent().trim());
      }
    } catch (Exception e) {
      // Any failure, including a bad number from setField, records the reason. Fields set before
      // the failure stay on the license.
      license.setParseError(L.l("cannot read {0}: {1}", file.getName(), e.getMessage()));
    }

    return license;
  }

  private void setField(LicenseImpl license, String name, String value)
  {
    switch (name) {
    case "id": license.setId(value); break;
    case "type": license.setType(value); break;
    case "customer": license.setCustomer(value); break;
    // Integer.parseInt throws on text like "two", which readLicense turns into a parse error.
    case "server-count": license.setServerCount(Integer.parseInt(value)); break;
    case "personal-count": license.setPersonalCount(Integer.parseInt(value)); break;
    case "max-core-count": license.setMaxCoreCount(Integer.parseInt(value)); break;
    case "web-count": license.setWebCount(Integer.parseInt(value)); break;
    case "cluster-count": license.setClusterCount(Integer.parseInt(value)); break;
    case "admin-count": license.setAdminCount(Integer.parseInt(value)); break;
    case "cache-count": license.setCacheCount(Integer.parseInt(value)); break;
    case "message-count": license.setMessageCount(Integer.parseInt(value)); break;
    case "quercus-count": license.setQuercusCount(Integer.parseInt(value)); break;
    case "issue-date": license.setIssueDate(Long.parseLong(value)); break;
    case "expire-date": license.setExpireDate(Long.parseLong(value)); break;
    case "version-expire-date": license.setVersionExpireDate(Long.parseLong(value)); break;
    case "server-timeout": license.setServerTimeout(Long.parseLong(value)); break;
    case "signature": license.setSignature(value); break;
    case "signature31": license.setSignature31(value); break;
    default:
      // Unknown elements are logged at fine level and otherwise ignored.
      log.fine(L.l("unknown license element <{0}>", name));
    }
  }

  public int getProfessionalCount()
  {
    return sumValid(LicenseImpl::getProfessionalCount);
  }

  public int getPersonalCount()
  {
    return sumValid(LicenseImpl::getPersonalCount);
  }

  /**
   * Example: valid professional licenses for 4 and 2 servers plus an invalid one for 8 give 6.
   */
  private synchronized int sumValid(ToIntFunction<LicenseImpl> count)
  {
    int sum = 0;

    for (LicenseImpl license : _licenses.values()) {
      if (license.isValid())
        sum += count.applyAsInt(license);
    }

    return sum;
  }

  /**
   * Returns only when the valid licenses cover both counts.
   */
  public synchronized void validate(int professionalCount, int personalCount)
  {
    int professional = getProfessionalCount();
    int personal = getPersonalCount();

    // Both counts must be covered. Requiring 1 professional and 0 personal fails when no valid
    // professional license exists, even if personal licenses are valid.
    if (professionalCount <= professional && personalCount <= personal)
      return;

    throw new ConfigException(L.l("{0} professional and {1} personal licensed servers are required,"
                                  + " but the valid licenses cover {2} and {3}.\n{4}",
                                  professionalCount, personalCount,
                                  professional, personal, getDescription()));
  }

  public synchronized String doLogging()
  {
    for (LicenseImpl license : _licenses.values()) {
      if (license.isValid())
        log.info(L.l("valid license {0}", license.getDescription()));
      else
        log.warning(L.l("invalid license {0}", license.getDescription()));
    }

    String description = getDescription();

    // With no licenses, the "no license found" text is logged as a warning as well as returned.
    if (_licenses.isEmpty())
      log.warning(description);

    return description;
  }

  public synchronized String getDescription()
  {
    if (_licenses.isEmpty())
      return L.l("no license found in {0}", _searchPath);

    StringBuilder sb = new StringBuilder();

    for (LicenseImpl license : _licenses.values()) {
      sb.append(license.isValid() ? "valid: " : "invalid: ");
      sb.append(license.getDescription()).append("\n");
    }

    return sb.toString();
  }

  public synchronized Collection<LicenseWrapper> getLicenses()
  {
    ArrayList<LicenseWrapper> licenses = new ArrayList<LicenseWrapper>();

    // A new list on each call, so a caller that changes it leaves the store unchanged.
    for (LicenseImpl license : _licenses.values())
      licenses.add(new LicenseWrapper(license));

    return licenses;
  }

  public Collection<License> getLicenseList()
  {
    return new ArrayList<License>(getLicenses());
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + _searchPath;
  }
}
