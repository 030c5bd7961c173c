// Stand-in for the host: a list that can be iterated while it changes.
package com.caucho.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class ConcurrentArrayList<T> extends CopyOnWriteArrayList<T>
{
  public ConcurrentArrayList(Class<T> type)
  {
  }
}
