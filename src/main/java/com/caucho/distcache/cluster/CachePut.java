/*
 * Serializable cache metadata update that also carries the value data as an optional stream
 * source, so both can travel in one message. The annotation marks it as unshared for Hessian
 * serialization.
 */
package com.caucho.distcache.cluster;

import com.caucho.hessian.HessianUnshared;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

@HessianUnshared
public class CachePut extends MnodeUpdate implements Serializable
{
  private final StreamSource _source;
  
  /**
   * Builds an update with zero hash, length and version and no data.
   */
  protected CachePut()
  {
    super(0, 0, 0);
    
    _source = null;
  }
  
  /**
   * Copies hash, length and version from the given update, which is also passed to the superclass
   * for its remaining fields.
   */
  public CachePut(MnodeUpdate mnodeUpdate, StreamSource source)
  {
    super(mnodeUpdate.getValueHash(),
          mnodeUpdate.getValueLength(),
          mnodeUpdate.getVersion(),
          mnodeUpdate);
    
    _source = source;
  }

  public CachePut(MnodeValue mnodeValue, StreamSource source)
  {
    super(mnodeValue.getValueHash(),
          mnodeValue.getValueLength(),
          mnodeValue.getVersion(),
          mnodeValue);
    
    _source = source;
  }

  /**
   * Carries a value hash and version with zero length and no data.
   */
  public CachePut(long oldValueHash, long version)
  {
    super(oldValueHash, 0, version);
    
    _source = null;
  }
  
  public StreamSource getStreamSource()
  {
    return _source;
  }

  /**
   * Returns null when the put carries no data, rather than an empty stream.
   */
  public InputStream getInputStream()
    throws IOException
  {
    if (_source != null)
      return _source.getInputStream();
    else
      return null;
  }
  
  public String toString()
  {
    return (getClass().getSimpleName() 
        + "[," 
        + "value=" + Long.toHexString(getValueHash())
        + ",flags=" + Long.toHexString(getFlags())
        + ",version=" + getVersion()
        + ",source=" + _source
        + "]");
  }
}
