// Stand-in for the host: a source of a stored value's bytes, readable more than once; it carries
// its bytes when it is sent to another server.
package com.caucho.vfs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class StreamSource implements Serializable
{
  private final byte []_data;

  public StreamSource(byte []data)
  {
    _data = data;
  }

  /**
   * Another reference to the same bytes; a null source has no bytes.
   */
  public StreamSource(StreamSource source)
  {
    _data = source != null ? source.getData() : new byte[0];
  }

  protected byte []getData()
  {
    return _data;
  }

  public InputStream getInputStream()
    throws IOException
  {
    return new ByteArrayInputStream(getData());
  }

  public void close()
  {
  }
}
