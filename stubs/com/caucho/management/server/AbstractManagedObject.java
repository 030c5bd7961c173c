// Stand-in for the host: a managed object that registers as resin:type=<type>[,name=<name>].
package com.caucho.management.server;

import com.caucho.jmx.Jmx;

public abstract class AbstractManagedObject
{
  public abstract String getType();

  public abstract String getName();

  protected boolean registerSelf()
  {
    String name = "resin:type=" + getType();

    if (getName() != null)
      name += ",name=" + getName();

    Jmx.register(this, name);

    return true;
  }
}
