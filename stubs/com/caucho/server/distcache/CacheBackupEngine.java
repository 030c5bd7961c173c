// Stand-in for the host's local cache store: where triad puts are also backed up.
package com.caucho.server.distcache;

import com.caucho.vfs.StreamSource;

public interface CacheBackupEngine
{
  public void put(byte []keyHash, byte []cacheHash, MnodeUpdate update, StreamSource source);
}
