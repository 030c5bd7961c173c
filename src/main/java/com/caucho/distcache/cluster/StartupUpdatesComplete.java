/*
 * A serializable reply that carries one address string.
 */
package com.caucho.distcache.cluster;

import java.io.Serializable;

/**
 * Reply to a startup-updates request, sent after the last of its entries.
 */
public class StartupUpdatesComplete implements Serializable
{
  private final String _address;

  public StartupUpdatesComplete(String address)
  {
    _address = address;
  }

  public String getAddress()
  {
    return _address;
  }
}
