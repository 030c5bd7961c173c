/*
 * Wraps the server's local DataStore: saveData reads a source fully into memory and stores the
 * bytes, and createDataSource opens stored bytes by id and time. The closed flag is set by the
 * engine's start and stop.
 */
package com.caucho.distcache.cluster;

import com.caucho.server.distcache.DataStore;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Saves and reads the values' bytes in the server's local data store.
 */
class CacheDataManager
{
  private static final Logger log
    = Logger.getLogger(CacheDataManager.class.getName());

  private final DataStore _dataStore;
  /**
   * Volatile, because start and stop set it while other threads may read it.
   */
  private volatile boolean _isClosed;

  CacheDataManager(DataStore dataStore)
  {
    _dataStore = dataStore;
  }

  boolean isClosed()
  {
    return _isClosed;
  }

  void setClosed(boolean isClosed)
  {
    _isClosed = isClosed;
  }

  /**
   * Stores the source's bytes, leaving the source open; null when they cannot be read.
   */
  DataStore.DataItem saveData(StreamSource source)
  {
    // try-with-resources closes only the stream taken from the source.
    try (InputStream is = source.getInputStream()) {
      // The whole value is held in memory at once.
      return _dataStore.save(is.readAllBytes());
    } catch (IOException e) {
      log.log(Level.WARNING, e.toString(), e);

      return null;
    }
  }

  /**
   * A source over the stored bytes, or null when there are none.
   */
  StreamSource createDataSource(long valueDataId, long valueDataTime)
  {
    return _dataStore.createDataSource(valueDataId, valueDataTime);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[closed=" + _isClosed + "]";
  }
}
