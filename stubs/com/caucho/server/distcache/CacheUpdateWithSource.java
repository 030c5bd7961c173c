// Stand-in for the host's local cache store: a value's metadata with its bytes attached.
package com.caucho.server.distcache;

import com.caucho.vfs.StreamSource;

public class CacheUpdateWithSource extends MnodeUpdate
{
  private final StreamSource _source;

  public CacheUpdateWithSource(MnodeUpdate update, StreamSource source, int leaseOwner)
  {
    super(update.getValueHash(), update.getValueLength(), update.getVersion(), update);

    _leaseOwner = leaseOwner;
    _source = source;
  }

  public StreamSource getStreamSource()
  {
    return _source;
  }
}
