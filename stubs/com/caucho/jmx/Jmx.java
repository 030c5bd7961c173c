// Stand-in for the host: the JVM-wide registry of managed objects by name.
package com.caucho.jmx;

import java.util.concurrent.ConcurrentHashMap;

public class Jmx
{
  private static final ConcurrentHashMap<String,Object> _objects
    = new ConcurrentHashMap<String,Object>();

  public static void register(Object object, String name)
  {
    _objects.put(name, object);
  }

  public static void unregister(String name)
  {
    _objects.remove(name);
  }

  public static Object findGlobal(String name)
  {
    return _objects.get(name);
  }
}
