// Stand-in for the host: the persistent side of a server's cache store.
package com.caucho.env.distcache;

import com.caucho.server.distcache.CacheData;

import java.util.ArrayList;

public interface CacheDataBacking
{
  public long getStartupLastUpdateTime();

  /**
   * One page of the entries accessed at or after accessTime, from offset; null past the end.
   */
  public ArrayList<CacheData> getUpdates(long accessTime, int offset);
}
