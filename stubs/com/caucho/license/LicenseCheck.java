// Stand-in for the host: the license-check seam the server calls.
package com.caucho.license;

import java.io.IOException;

public interface LicenseCheck
{
  public void requireProfessional(int professionalCount) throws IOException;

  public void requirePersonal(int personalCount) throws IOException;

  public String doLogging();

  public String getDescription() throws IOException;
}
