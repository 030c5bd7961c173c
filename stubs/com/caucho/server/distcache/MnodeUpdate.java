// Stand-in for the host's local cache store: the metadata of a value as it is sent to other servers.
package com.caucho.server.distcache;

import java.io.Serializable;

public class MnodeUpdate implements MnodeValue, Serializable
{
  private final long _valueHash;
  private final long _valueLength;
  private final long _version;
  private long _flags;
  private long _accessedExpireTimeout = Long.MAX_VALUE / 2;
  protected int _leaseOwner = -1;
  protected long _accessTime;

  public MnodeUpdate(long valueHash, long valueLength, long version)
  {
    _valueHash = valueHash;
    _valueLength = valueLength;
    _version = version;
  }

  /**
   * Takes the flags, timeouts, lease owner and access time of src.
   */
  public MnodeUpdate(long valueHash, long valueLength, long version, MnodeValue src)
  {
    this(valueHash, valueLength, version);

    if (src instanceof MnodeUpdate) {
      MnodeUpdate update = (MnodeUpdate) src;

      _flags = update._flags;
      _accessedExpireTimeout = update._accessedExpireTimeout;
      _leaseOwner = update._leaseOwner;
      _accessTime = update._accessTime;
    }
  }

  public MnodeUpdate(MnodeValue src, int leaseOwner, long now)
  {
    this(src.getValueHash(), src.getValueLength(), src.getVersion(), src);

    _leaseOwner = leaseOwner;
    _accessTime = now;
  }

  public long getValueHash()
  {
    return _valueHash;
  }

  public long getValueLength()
  {
    return _valueLength;
  }

  public long getVersion()
  {
    return _version;
  }

  public long getFlags()
  {
    return _flags;
  }

  public int getLeaseOwner()
  {
    return _leaseOwner;
  }

  public long getAccessedExpireTimeout()
  {
    return _accessedExpireTimeout;
  }

  public long getLastAccessedTime()
  {
    return _accessTime;
  }

  void setAccess(long accessedExpireTimeout, long accessTime)
  {
    _accessedExpireTimeout = accessedExpireTimeout;
    _accessTime = accessTime;
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName() + "[hash=" + Long.toHexString(_valueHash)
            + ",version=" + _version + ",lease=" + _leaseOwner + "]");
  }
}
