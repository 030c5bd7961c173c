// Stand-in for the host's local cache store: a named cache of one server. Its entries live in
// the server's store, which sends puts to the cluster and loads newer values from it; listeners
// are told, in the updating thread, whenever the cache sees a new version of a key.
package com.caucho.server.distcache;

import com.caucho.cache.event.CacheEntryEvent;
import com.caucho.cache.event.CacheEntryListener;
import com.caucho.cache.event.CacheEntryUpdatedListener;
import com.caucho.distcache.ExtCacheEntry;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;
import com.caucho.vfs.WriteStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheImpl<K,V>
{
  private final CacheStoreManager _store;
  private final String _name;
  private final HashKey _cacheKey;
  private final ConcurrentHashMap<K,Long> _seenVersionMap = new ConcurrentHashMap<K,Long>();
  private final CopyOnWriteArrayList<CacheEntryListener<? super K,? super V>> _listeners
    = new CopyOnWriteArrayList<CacheEntryListener<? super K,? super V>>();

  CacheImpl(CacheStoreManager store, String name)
  {
    _store = store;
    _name = name;
    _cacheKey = new HashKey(digest(name));
  }

  public V get(K key)
  {
    byte []value = _store.get(hashKey(key), _cacheKey);

    checkUpdated(key);

    return value != null ? (V) deserialize(value) : null;
  }

  public void put(K key, V value)
  {
    _store.put(hashKey(key), _cacheKey, serialize(value));

    checkUpdated(key);
  }

  public synchronized boolean replace(K key, V oldValue, V newValue)
  {
    if (! Objects.equals(get(key), oldValue))
      return false;

    put(key, newValue);

    return true;
  }

  public synchronized boolean compareVersionAndPut(K key, long oldVersion, V value)
  {
    if (getExtCacheEntry(key).getVersion() != oldVersion)
      return false;

    put(key, value);

    return true;
  }

  /**
   * Stores the value under the update's version if it is newer than the entry.
   */
  public boolean putIfNew(K key, MnodeUpdate update, InputStream value)
    throws IOException
  {
    byte []data = value != null ? value.readAllBytes() : null;

    if (! _store.putIfNew(hashKey(key), _cacheKey, update, data))
      return false;

    checkUpdated(key);

    return true;
  }

  public ExtCacheEntry<K,V> getExtCacheEntry(K key)
  {
    DistCacheEntry entry = _store.getCacheEntry(hashKey(key), _cacheKey);

    return new ExtCacheEntry<K,V>() {
      public long getVersion() { return entry.getMnodeEntry().getVersion(); }
      public StreamSource getValueStream() { return entry.getValueStream(); }
      public MnodeUpdate getRemoteUpdate() { return entry.getMnodeEntry().getRemoteUpdate(); }
    };
  }

  public ExtCacheEntry<K,V> getLiveCacheEntry(K key)
  {
    ExtCacheEntry<K,V> entry = getExtCacheEntry(key);

    return entry.getValueStream() != null ? entry : null;
  }

  public void registerCacheEntryListener(CacheEntryListener<? super K,? super V> listener,
                                         boolean requireOldValue, Object filter,
                                         boolean isSynchronous)
  {
    _listeners.add(listener);
  }

  public boolean isDataAvailable(long valueDataId, long valueDataTime)
  {
    return _store.getLocalDataManager().load(valueDataId) != null;
  }

  /**
   * Writes the blob's bytes as ISO-8859-1 characters.
   */
  public boolean loadData(long valueDataId, long valueDataTime, WriteStream os)
    throws IOException
  {
    byte []data = _store.getLocalDataManager().load(valueDataId);

    if (data != null)
      os.print(new String(data, StandardCharsets.ISO_8859_1));

    return data != null;
  }

  public DataStore getDataStore()
  {
    return _store.getLocalDataManager();
  }

  /**
   * Tells the listeners when this cache sees another version of the key.
   */
  private void checkUpdated(K key)
  {
    long version = getExtCacheEntry(key).getVersion();
    Long seen = _seenVersionMap.put(key, version);

    if (seen != null ? seen != version : version != 0) {
      CacheEntryEvent<K,V> event = new CacheEntryEvent<K,V>(key);

      for (CacheEntryListener<? super K,? super V> listener : _listeners) {
        if (listener instanceof CacheEntryUpdatedListener)
          ((CacheEntryUpdatedListener<K,V>) listener).onUpdated(Collections.singletonList(event));
      }
    }
  }

  private HashKey hashKey(K key)
  {
    return new HashKey(digest(_name + ":" + key));
  }

  private static byte []digest(String text)
  {
    return CacheStoreManager.digest(text.getBytes(StandardCharsets.UTF_8));
  }

  private static byte []serialize(Object value)
  {
    if (value == null)
      return null;

    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
        out.writeObject(value);
      }

      return bos.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object deserialize(byte []data)
  {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return in.readObject();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _name + "]";
  }
}
