// Stand-in for the host: a hash used as a key, compared by its bytes.
package com.caucho.util;

import java.io.Serializable;
import java.util.Arrays;

public class HashKey implements Serializable
{
  private final byte []_hash;

  public HashKey(byte []hash)
  {
    _hash = hash;
  }

  public static HashKey create(byte []hash)
  {
    return hash != null ? new HashKey(hash) : null;
  }

  public byte []getHash()
  {
    return _hash;
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(_hash);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof HashKey && Arrays.equals(_hash, ((HashKey) o)._hash);
  }

  @Override
  public String toString()
  {
    return "HashKey[" + Hex.toHex(_hash, 0, _hash.length) + "]";
  }
}
