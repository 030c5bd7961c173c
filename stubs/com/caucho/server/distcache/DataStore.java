// Stand-in for the host's local cache store: the blobs of the values, by id; a stored blob stays readable.
package com.caucho.server.distcache;

import com.caucho.util.CurrentTime;
import com.caucho.vfs.StreamSource;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DataStore
{
  private final ConcurrentHashMap<Long,byte[]> _blobMap = new ConcurrentHashMap<Long,byte[]>();
  private final AtomicLong _lastId = new AtomicLong();

  public DataItem save(byte []data)
  {
    long id = _lastId.incrementAndGet();

    _blobMap.put(id, data);

    return new DataItem(id, CurrentTime.getCurrentTime());
  }

  public byte []load(long id)
  {
    return _blobMap.get(id);
  }

  /**
   * A source over the blob, or null when there is none.
   */
  public StreamSource createDataSource(long id, long time)
  {
    byte []data = load(id);

    return data != null ? new StreamSource(data) : null;
  }

  public static class DataItem
  {
    private final long _id;
    private final long _time;

    public DataItem(long id, long time)
    {
      _id = id;
      _time = time;
    }

    public long getId()
    {
      return _id;
    }

    public long getTime()
    {
      return _time;
    }
  }
}
