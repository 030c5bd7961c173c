// Stand-in for the host's local cache store: an entry of the store as sent at startup.
package com.caucho.server.distcache;

import com.caucho.util.HashKey;

public class CacheData extends MnodeUpdate
{
  private final HashKey _key;
  private final HashKey _cacheKey;

  CacheData(HashKey key, HashKey cacheKey, MnodeEntry entry)
  {
    super(entry.getValueHash(), entry.getValueLength(), entry.getVersion(), entry);

    _key = key;
    _cacheKey = cacheKey;
  }

  public HashKey getKey()
  {
    return _key;
  }

  public HashKey getCacheKey()
  {
    return _cacheKey;
  }

  public long getAccessTime()
  {
    return getLastAccessedTime();
  }
}
