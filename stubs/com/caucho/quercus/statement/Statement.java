// Stand-in for the host's PHP interpreter core: a PHP statement node.
package com.caucho.quercus.statement;

import com.caucho.quercus.Location;

public abstract class Statement
{
  private final Location _location;

  protected Statement(Location location)
  {
    _location = location;
  }

  public Location getLocation()
  {
    return _location;
  }
}
