// Stand-in for the host's local cache store: the entries of one server, their blobs, and the host's local put and get, which go
// through the cluster engine when one is set.
package com.caucho.server.distcache;

import com.caucho.distcache.cluster.CacheMnodeLocalProxy;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public class CacheStoreManager implements CacheDataBacking
{
  private static final int PAGE_SIZE = 64;

  private final ConcurrentHashMap<HashKey,DistCacheEntry> _entryMap
    = new ConcurrentHashMap<HashKey,DistCacheEntry>();
  private final DataStore _dataStore = new DataStore();
  private final LocalStoreManager _localStoreManager = new LocalStoreManager();
  private final ConcurrentHashMap<String,CacheImpl<?,?>> _cacheMap
    = new ConcurrentHashMap<String,CacheImpl<?,?>>();

  private CacheMnodeLocalProxy _cluster;
  private int _selfIndex;

  /**
   * The cluster engine's local face, which puts and gets go through.
   */
  public void setCluster(CacheMnodeLocalProxy cluster, int selfIndex)
  {
    _cluster = cluster;
    _selfIndex = selfIndex;
  }

  public LocalStoreManager getLocalStoreManager()
  {
    return _localStoreManager;
  }

  public DataStore getLocalDataManager()
  {
    return _dataStore;
  }

  public CacheDataBacking getDataBacking()
  {
    return this;
  }

  public DistCacheEntry getCacheEntry(HashKey key, HashKey cacheKey)
  {
    return _entryMap.computeIfAbsent(key, k -> new DistCacheEntry(_dataStore, k, cacheKey));
  }

  public DistCacheEntry getCacheEntry(HashKey key)
  {
    return _entryMap.get(key);
  }

  public DistCacheEntry loadLocalEntry(HashKey key, HashKey cacheKey)
  {
    return getCacheEntry(key, cacheKey);
  }

  public void clearEphemeralEntries()
  {
  }

  public void clearLeases()
  {
    for (DistCacheEntry entry : _entryMap.values())
      entry.clearLease();
  }

  public void saveLocalUpdateTime(HashKey key, long version, long accessTimeout, long accessTime)
  {
    DistCacheEntry entry = getCacheEntry(key);

    if (entry != null && entry.getMnodeEntry().getVersion() == version)
      entry.getMnodeEntry().setAccess(accessTimeout, accessTime);
  }

  @Override
  public long getStartupLastUpdateTime()
  {
    long last = 0;

    for (DistCacheEntry entry : _entryMap.values())
      last = Math.max(last, entry.getMnodeEntry().getLastAccessedTime());

    return last;
  }

  @Override
  public ArrayList<CacheData> getUpdates(long accessTime, int offset)
  {
    ArrayList<CacheData> list = new ArrayList<CacheData>();

    for (DistCacheEntry entry : _entryMap.values()) {
      MnodeEntry mnodeEntry = entry.getMnodeEntry();

      if (mnodeEntry.getVersion() > 0 && accessTime <= mnodeEntry.getLastAccessedTime())
        list.add(new CacheData(entry.getKeyHash(), entry.getCacheKey(), mnodeEntry));
    }

    if (list.size() <= offset)
      return null;

    list.sort(Comparator.comparing(data -> data.getKey().toString()));

    return new ArrayList<CacheData>(list.subList(offset, Math.min(list.size(), offset + PAGE_SIZE)));
  }

  /**
   * The host's local put: a new version, stored here, then sent to the cluster.
   */
  public MnodeUpdate put(HashKey key, HashKey cacheKey, byte []value)
  {
    DistCacheEntry entry = getCacheEntry(key, cacheKey);
    MnodeUpdate update;

    synchronized (entry) {
      long version = Math.max(CurrentTime.getCurrentTime(), entry.getMnodeEntry().getVersion() + 1);

      update = new MnodeUpdate(hash(value), value != null ? value.length : 0, version);
      entry.putLocalValue(update, value != null ? _dataStore.save(value) : null, null);
    }

    putCluster(key, cacheKey, entry, update);

    return update;
  }

  /**
   * Stores a value of another server under its update, if that is newer than the entry.
   */
  public boolean putIfNew(HashKey key, HashKey cacheKey, MnodeUpdate update, byte []value)
  {
    DistCacheEntry entry = getCacheEntry(key, cacheKey);

    synchronized (entry) {
      if (update.getVersion() <= entry.getMnodeEntry().getVersion())
        return false;

      entry.putLocalValue(update, value != null ? _dataStore.save(value) : null, null);
    }

    putCluster(key, cacheKey, entry, update);

    return true;
  }

  private void putCluster(HashKey key, HashKey cacheKey, DistCacheEntry entry, MnodeUpdate update)
  {
    if (_cluster != null)
      _cluster.put(key.getHash(), cacheKey.getHash(), update, entry.getValueStream());
  }

  /**
   * The named cache of this server, created on first use.
   */
  public <K,V> CacheImpl<K,V> createCacheIfAbsent(String name)
  {
    return (CacheImpl<K,V>) _cacheMap.computeIfAbsent(name, n -> new CacheImpl<Object,Object>(this, n));
  }

  /**
   * The host's local get: a newer value of the cluster is stored here first.
   */
  public byte []get(HashKey key, HashKey cacheKey)
  {
    DistCacheEntry entry = getCacheEntry(key, cacheKey);

    if (_cluster != null)
      _cluster.get(key.getHash(), cacheKey.getHash(), entry.getMnodeEntry().getVersion(),
                   _selfIndex, null);

    StreamSource source = entry.getValueStream();

    return source != null ? readAll(source) : null;
  }

  /**
   * A non-zero hash of the bytes; 0 is no value.
   */
  public static long hash(byte []value)
  {
    if (value == null)
      return 0;

    byte []digest = digest(value);
    long hash = 0;

    for (int i = 0; i < 8; i++)
      hash = (hash << 8) | (digest[i] & 0xff);

    return hash != 0 ? hash : 1;
  }

  static byte []digest(byte []data)
  {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static byte []readAll(StreamSource source)
  {
    try (InputStream is = source.getInputStream()) {
      return is.readAllBytes();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
