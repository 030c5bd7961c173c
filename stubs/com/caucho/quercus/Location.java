// Stand-in for the host's PHP interpreter core: a position in a PHP source file.
package com.caucho.quercus;

public class Location
{
  private final String _fileName;
  private final int _line;

  public Location(String fileName, int line)
  {
    _fileName = fileName;
    _line = line;
  }

  @Override
  public String toString()
  {
    return _fileName + ":" + _line;
  }
}
