// Stand-in for the host's local cache store: the current metadata of a local entry; its lease and access time change in place.
package com.caucho.server.distcache;

public class MnodeEntry extends MnodeUpdate
{
  private static final long LEASE_TIMEOUT = 120000L;

  private final long _valueDataId;
  private final long _valueDataTime;
  private long _leaseTime;

  MnodeEntry(MnodeUpdate update, long valueDataId, long valueDataTime,
             int leaseOwner, long leaseTime, long now)
  {
    super(update.getValueHash(), update.getValueLength(), update.getVersion(), update);

    _valueDataId = valueDataId;
    _valueDataTime = valueDataTime;
    _leaseOwner = leaseOwner;
    _leaseTime = leaseTime;
    _accessTime = now;
  }

  public long getValueDataId()
  {
    return _valueDataId;
  }

  public long getValueDataTime()
  {
    return _valueDataTime;
  }

  long getLeaseTime()
  {
    return _leaseTime;
  }

  public MnodeUpdate getRemoteUpdate()
  {
    return new MnodeUpdate(getValueHash(), getValueLength(), getVersion(), this);
  }

  public boolean isLeaseExpired(long now)
  {
    return _leaseOwner < 0 || _leaseTime + LEASE_TIMEOUT < now;
  }

  public synchronized void setLeaseOwner(int owner, long now)
  {
    _leaseOwner = owner;
    _leaseTime = now;
  }
}
