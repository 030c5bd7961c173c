// Stand-in for the host: a bean registered as an actor at an address.
package com.caucho.bam.proxy;

import com.caucho.bam.broker.Broker;

public class ProxyActor<T>
{
  private final String _address;

  public ProxyActor(String address)
  {
    _address = address;
  }

  public String getAddress()
  {
    return _address;
  }

  public Broker getBroker()
  {
    return Broker.getBroker();
  }
}
