// Stand-in for the host's local cache store: the metadata of a cache value.
package com.caucho.server.distcache;

public interface MnodeValue
{
  public long getValueHash();

  public long getValueLength();

  public long getVersion();
}
