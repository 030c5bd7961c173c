// Stand-in for the host: the management interface of the license store.
package com.caucho.management.server;

public interface LicenseStoreMXBean
{
  public LicenseMXBean getLongestLicense();
}
