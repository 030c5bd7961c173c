/*
 * Tests license reading and checking against files in temporary folders. license builds a record
 * with fixed counts and a signature that cannot be verified, xml writes it, and LicenseCheckImpl
 * reads every .license file of a directory and reports each one with its reasons. Since no
 * signature here verifies, every license read is invalid, which lets the tests follow the
 * fail-closed counts, messages, management beans and health check. Before each test, a fresh
 * context class loader and an unregistered store bean give the test its own license store.
 */
package com.caucho.license;

import com.caucho.config.ConfigException;
import com.caucho.env.health.HealthCheckResult;
import com.caucho.env.health.HealthStatus;
import com.caucho.jmx.Jmx;
import com.caucho.management.server.AbstractManagedObject;
import com.caucho.management.server.LicenseMXBean;
import com.caucho.management.server.LicenseStoreMXBean;
import com.caucho.vfs.Path;
import com.caucho.vfs.WriteStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.Assert.*;

public class LicenseTest
{
  /**
   * One day in milliseconds.
   */
  private static final long DAY = 86400000L;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void newEnvironment()
  {
    // each test gets its own environment, so its own shared license store
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0]));
    Jmx.unregister("resin:type=LicenseStore");
  }

  private static LicenseData license(String id, long expire)
  {
    LicenseData data = new LicenseData();
    data.setId(id);
    data.setType("Professional Server");
    data.setCustomer("A&B <co>");
    data.setServerCount(4);
    data.setPersonalCount(2);
    data.setIssueDate(1700000000000L);
    data.setExpireDate(expire);
    data.setVersionExpireDate(expire);
    data.setQuercusCount(3);
    data.setAdminCount(5);
    data.setCacheCount(6);
    data.setMessageCount(7);
    data.setSignature31("c2lnbmF0dXJl");
    return data;
  }

  /**
   * With escape true the XML itself is written entity-escaped, as the checks below show.
   */
  private static String xml(LicenseData data, boolean escape) throws Exception
  {
    StringWriter out = new StringWriter();
    data.writeXML(new WriteStream(out), escape);
    return out.toString();
  }

  private File write(File dir, String name, String text) throws Exception
  {
    File file = new File(dir, name);
    Files.writeString(file.toPath(), text);
    return file;
  }

  @Test
  public void writeAndReadBackRecord() throws Exception
  {
    long future = System.currentTimeMillis() + 400 * DAY;
    LicenseData data = license("1234", future);
    String text = xml(data, false);

    // Elements are indented two spaces, and the customer's &, < and > are entity-escaped even in
    // the plain form.
    assertTrue(text, text.startsWith("<caucho-license>\n  <id>1234</id>\n"));
    assertTrue(text, text.contains("<customer>A&amp;B &lt;co&gt;</customer>"));
    assertTrue(text, text.contains("<quercus-count>3</quercus-count>"));
    String escaped = xml(data, true);
    assertTrue(escaped, escaped.startsWith("&lt;caucho-license&gt;"));
    // With escape true the already escaped text is escaped again, so &amp; becomes &amp;amp;.
    assertTrue(escaped, escaped.contains("A&amp;amp;B &amp;lt;co&amp;gt;"));

    File dir = tmp.newFolder();
    write(dir, "a.license", text);
    // Reading the folder back yields one license; its wrapper also carries the file name and a
    // professional count equal to the server count of 4.
    License read = new LicenseCheckImpl(dir).getLicenseList().iterator().next();
    LicenseWrapper wrapper = (LicenseWrapper) read;

    assertEquals("1234", read.getId());
    assertEquals("Professional Server", read.getType());
    assertEquals(2, read.getPersonalCount());
    assertEquals(3, read.getQuercusCount());
    assertEquals(1700000000000L, read.getIssueDate());
    assertEquals(future, read.getExpireDate());
    assertEquals(4, wrapper.getProfessionalCount());
    assertEquals("a.license", wrapper.getName());
    // a copy keeps every count, so its record is the same
    LicenseData copy = new LicenseData(data);
    assertEquals(text, xml(copy, false));
  }

  @Test
  public void everyLicenseFailsClosedWithItsReasons() throws Exception
  {
    long now = System.currentTimeMillis();
    File dir = tmp.newFolder();
    write(dir, "good.license", xml(license("1", now + 400 * DAY), false));
    write(dir, "old.license", xml(license("2", now - 2 * DAY), false));
    // Only type, server count and core count are given, so the record has no dates that could
    // produce an expiry message.
    write(dir, "minimal.license", "<caucho-license>\n  <type>Professional Server</type>\n"
          + "  <server-count>1</server-count>\n  <max-core-count>4</max-core-count>\n"
          + "</caucho-license>\n");
    // Unclosed, so it cannot be parsed.
    write(dir, "broken.license", "<caucho-license><id>3</id>");
    // Only .license files are read, hence four licenses below.
    write(dir, "ignored.txt", "not a license");

    LicenseCheckImpl check = new LicenseCheckImpl(dir);

    assertEquals(4, check.getLicenses().size());
    // Even the unparsable file's message mentions the signature.
    for (LicenseWrapper license : check.getLicenses()) {
      assertFalse(license.isValid());
      assertTrue(license.getErrorMessage(), license.getErrorMessage().contains("signature"));
    }
    // The indexes follow file-name order: 0 is broken, 1 good, 2 minimal and 3 old.
    LicenseWrapper[] all = check.getLicenses().toArray(new LicenseWrapper[0]);
    assertEquals("broken.license", all[0].getName());
    assertTrue(all[0].getErrorMessage(), all[0].getErrorMessage().startsWith("cannot read"));
    // minimal has server count 1, so its professional count is 1 even though it is invalid.
    assertEquals(1, all[2].getProfessionalCount());
    assertFalse(all[2].getErrorMessage(), all[2].getErrorMessage().contains("expired"));
    // old expired two days ago, so both its expire date and its version-expire date are reported.
    assertTrue(all[3].getErrorMessage(), all[3].getErrorMessage().contains("; expired on"));
    assertTrue(all[3].getErrorMessage().contains("version expired on"));
    assertFalse(all[1].getErrorMessage().contains("expired"));

    // Invalid licenses add nothing to the totals, so requiring zero passes and requiring one
    // fails.
    assertEquals(0, check.getProfessionalCount());
    assertEquals(0, check.getPersonalCount());
    check.requireProfessional(0);
    check.requirePersonal(0);
    try {
      check.requireProfessional(1);
      fail();
    } catch (ConfigException e) {
      // The message states the requirement, the covered counts of 0 and 0, and the files that
      // failed.
      assertTrue(e.getMessage(), e.getMessage().contains("1 professional"));
      assertTrue(e.getMessage(), e.getMessage().contains("cover 0 and 0"));
      assertTrue(e.getMessage(), e.getMessage().contains("old.license"));
    }
    try {
      check.requirePersonal(1);
      fail();
    } catch (ConfigException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("1 personal"));
    }
  }

  @Test
  public void reportsEachLicenseOrNone() throws Exception
  {
    File missing = new File(tmp.getRoot(), "missing");
    // A missing directory and a null entry are both accepted without error.
    LicenseCheckImpl check = new LicenseCheckImpl(new File[] { missing, null });

    assertTrue(check.doLogging(), check.doLogging().startsWith("no license found in"));
    assertTrue(check.getDescription().contains("missing"));
    assertTrue(check.getLicenses().isEmpty());

    File dir = tmp.newFolder();
    write(dir, "a.license", xml(license("7", System.currentTimeMillis() + DAY), false));
    // Adding a directory rescans, so the log and the description now show license 7 as invalid,
    // together with its file name.
    check.addLicenseDirectory(dir);

    assertTrue(check.doLogging(), check.doLogging().contains("invalid: Professional Server #7"));
    assertTrue(check.getDescription().contains("(a.license): signature cannot be verified"));
  }

  @Test
  public void directoriesAreSharedPerEnvironment() throws Exception
  {
    File first = tmp.newFolder();
    File second = tmp.newFolder();
    write(second, "b.license", xml(license("8", System.currentTimeMillis() + DAY), false));

    LicenseCheckImpl check = new LicenseCheckImpl(first);
    // The directory is reported as its canonical path.
    assertEquals(first.getCanonicalPath(), check.getLicenseDirectory());

    // Setting a new directory replaces the one licenses are read from.
    check.setLicenseDirectory(new Path(second.getPath()));
    assertEquals(second.getCanonicalPath(), check.getLicenseDirectory());

    // another check in the same environment sees the same store, without a reload twice
    new LicenseCheckImpl(second);
    // A check built without any directory still sees second's single license through the shared
    // store.
    assertEquals(1, new LicenseCheckImpl().getLicenses().size());
  }

  @Test
  public void managementViewAndHealthWithoutValidLicense() throws Exception
  {
    // With no store registered, the check reports UNKNOWN and keeps the NullPointerException it
    // met.
    HealthCheckResult unknown = new LicenseHealthCheckImpl().checkHealth();
    assertEquals(HealthStatus.UNKNOWN, unknown.getStatus());
    assertTrue(unknown.getException() instanceof NullPointerException);

    File dir = tmp.newFolder();
    write(dir, "a.license", xml(license("9", System.currentTimeMillis() + DAY), false));
    LicenseCheckImpl check = new LicenseCheckImpl(dir);
    // Constructing the admin registers it as the global store bean and registers each license
    // under its file name.
    LicenseStoreAdmin admin = new LicenseStoreAdmin(check);

    assertSame(admin, Jmx.findGlobal("resin:type=LicenseStore"));
    assertNotNull(Jmx.findGlobal("resin:type=License,name=a.license"));
    assertEquals(1, admin.getAllLicenses().length);
    // The one license is invalid, so there are no valid licenses and no longest license.
    assertEquals(0, admin.getValidLicenses().length);
    assertNull(admin.getLongestLicense());
    assertEquals(dir.getCanonicalPath(), admin.getLicenseDirectory());
    assertEquals(check.getDescription(), admin.getLicenseMessage());

    // Once a store is registered, the absence of a valid license still reports OK.
    assertEquals(HealthStatus.OK, new LicenseHealthCheckImpl().checkHealth().getStatus());
  }

  @Test
  public void healthWarnsWhenLongestLicenseNearsExpiry()
  {
    // Ten days and one minute ahead, so the ten-day message stays stable and the outcome depends
    // only on the warning period.
    final long expire = System.currentTimeMillis() + 10 * DAY + 60000;
    final LicenseMXBean license = new LicenseMXBean() {
      public Date getVersionExpireDate() { return new Date(expire); }
      public String getDescription() { return "Pro #1"; }
      public String getExpireMessage() { return "expires in 10 days"; }
    };
    // Registers a store bean that always returns this one license.
    Jmx.register((LicenseStoreMXBean) () -> license, "resin:type=LicenseStore");

    LicenseHealthCheckImpl health = new LicenseHealthCheckImpl();
    // Expiry is more than five days off, so there is no warning.
    health.setWarningPeriod(5 * DAY);
    assertEquals(HealthStatus.OK, health.checkHealth().getStatus());

    health.setWarningPeriod(30 * DAY);
    // Within thirty days the check warns with the description, the expire message and a reference
    // line.
    HealthCheckResult result = health.checkHealth();
    assertEquals(HealthStatus.WARNING, result.getStatus());
    assertTrue(result.getMessage(), result.getMessage().startsWith("Pro #1, expires in 10 days\n See"));
    // warned once a day
    assertEquals(HealthStatus.OK, health.checkHealth().getStatus());
  }
}
