// Stand-in for the host: a file-system path of the virtual file system.
package com.caucho.vfs;

public class Path
{
  private final String _nativePath;

  public Path(String nativePath)
  {
    _nativePath = nativePath;
  }

  public String getNativePath()
  {
    return _nativePath;
  }
}
