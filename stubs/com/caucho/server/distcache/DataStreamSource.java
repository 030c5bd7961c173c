// Stand-in for the host's local cache store: a source over a stored blob.
package com.caucho.server.distcache;

import com.caucho.vfs.StreamSource;

public class DataStreamSource extends StreamSource
{
  public DataStreamSource(long valueDataId, long valueDataTime, DataStore dataStore)
  {
    super(dataStore.load(valueDataId));
  }
}
