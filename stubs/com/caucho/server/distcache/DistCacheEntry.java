// Stand-in for the host's local cache store: one local entry, keyed by its key hash.
package com.caucho.server.distcache;

import com.caucho.cloud.topology.TriadOwner;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

public class DistCacheEntry
{
  private final DataStore _dataStore;
  private final HashKey _key;
  private final HashKey _cacheKey;
  private volatile MnodeEntry _mnodeEntry;

  DistCacheEntry(DataStore dataStore, HashKey key, HashKey cacheKey)
  {
    _dataStore = dataStore;
    _key = key;
    _cacheKey = cacheKey;
    _mnodeEntry = new MnodeEntry(new MnodeUpdate(0, 0, 0), 0, 0, -1, 0, 0);
  }

  public HashKey getKeyHash()
  {
    return _key;
  }

  HashKey getCacheKey()
  {
    return _cacheKey;
  }

  public byte []getCacheKeyHash()
  {
    return _cacheKey != null ? _cacheKey.getHash() : null;
  }

  public MnodeEntry getMnodeEntry()
  {
    return _mnodeEntry;
  }

  public TriadOwner getOwner()
  {
    return TriadOwner.getHashOwner(_key.getHash());
  }

  public void updateLease(int leaseOwner)
  {
    _mnodeEntry.setLeaseOwner(leaseOwner, CurrentTime.getCurrentTime());
  }

  public void clearLease()
  {
    _mnodeEntry.setLeaseOwner(-1, 0);
  }

  public boolean isLeaseExpired()
  {
    return _mnodeEntry.isLeaseExpired(CurrentTime.getCurrentTime());
  }

  public StreamSource getValueStream()
  {
    return _dataStore.createDataSource(_mnodeEntry.getValueDataId(), _mnodeEntry.getValueDataTime());
  }

  /**
   * The entry with its lease owner; its bytes only when asked for and newer than requestVersion.
   */
  public CacheUpdateWithSource loadCacheStream(long requestVersion, boolean isValueStream)
  {
    MnodeEntry entry = _mnodeEntry;
    StreamSource source = null;

    if (isValueStream && entry.getVersion() > requestVersion)
      source = getValueStream();

    return new CacheUpdateWithSource(entry.getRemoteUpdate(), source, entry.getLeaseOwner());
  }

  /**
   * Applies an update that is not older than the entry; the lease stays as it is.
   */
  public synchronized Object putLocalValue(MnodeUpdate update, DataStore.DataItem item, Object value)
  {
    MnodeEntry old = _mnodeEntry;

    if (update.getVersion() < old.getVersion())
      return null;

    setEntry(update, item);

    return value;
  }

  /**
   * Replaces the value whatever its version; returns the previous blob, which stays readable.
   */
  public synchronized DataStore.DataItem getAndPutLocal(MnodeUpdate update, StreamSource source)
  {
    MnodeEntry old = _mnodeEntry;

    replace(update, source);

    return old.getValueDataId() != 0
      ? new DataStore.DataItem(old.getValueDataId(), old.getValueDataTime()) : null;
  }

  public synchronized boolean compareAndPutLocal(long testHash, MnodeUpdate update,
                                                 StreamSource source)
  {
    if (_mnodeEntry.getValueHash() != testHash)
      return false;

    replace(update, source);

    return true;
  }

  private void replace(MnodeUpdate update, StreamSource source)
  {
    DataStore.DataItem item = null;

    if (update.getValueHash() != 0 && source != null)
      item = _dataStore.save(CacheStoreManager.readAll(source));

    setEntry(update, item);
  }

  /**
   * The update with its stored blob becomes the entry; the lease stays as it is.
   */
  private void setEntry(MnodeUpdate update, DataStore.DataItem item)
  {
    _mnodeEntry = new MnodeEntry(update, item != null ? item.getId() : 0,
                                 item != null ? item.getTime() : 0,
                                 _mnodeEntry.getLeaseOwner(), _mnodeEntry.getLeaseTime(),
                                 CurrentTime.getCurrentTime());
  }

  /**
   * True if value is newer than the entry, or of the same version with another hash.
   */
  public boolean isModified(MnodeValue value)
  {
    MnodeEntry entry = _mnodeEntry;

    return (entry.getVersion() < value.getVersion()
            || entry.getVersion() == value.getVersion()
               && entry.getValueHash() != value.getValueHash());
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _key + "]";
  }
}
