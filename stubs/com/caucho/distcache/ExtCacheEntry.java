// Stand-in for the host: a cache entry with its cluster metadata.
package com.caucho.distcache;

import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.vfs.StreamSource;

public interface ExtCacheEntry<K,V>
{
  public long getVersion();

  public StreamSource getValueStream();

  public MnodeUpdate getRemoteUpdate();
}
