// Stand-in for the host: the management interface of one license.
package com.caucho.management.server;

import java.util.Date;

public interface LicenseMXBean
{
  public Date getVersionExpireDate();

  public String getDescription();

  public String getExpireMessage();
}
