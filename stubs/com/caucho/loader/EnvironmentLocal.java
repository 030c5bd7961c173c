// Stand-in for the host: a variable per class-loader environment (the thread's context loader).
package com.caucho.loader;

import java.util.Map;
import java.util.WeakHashMap;

public class EnvironmentLocal<E>
{
  private final Map<ClassLoader,E> _values = new WeakHashMap<ClassLoader,E>();
  private E _global;

  public synchronized E get()
  {
    for (ClassLoader loader = Thread.currentThread().getContextClassLoader();
         loader != null;
         loader = loader.getParent()) {
      E value = _values.get(loader);

      if (value != null)
        return value;
    }

    return _global;
  }

  public synchronized E set(E value)
  {
    E old = get();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();

    if (loader != null)
      _values.put(loader, value);
    else
      _global = value;

    return old;
  }
}
