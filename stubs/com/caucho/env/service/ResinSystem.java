// Stand-in for the host: the service registry of one server. Each simulated server has its own,
// keyed by a marker class loader that is the thread's context loader while the server's code runs.
package com.caucho.env.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class ResinSystem
{
  private static final Map<ClassLoader,ResinSystem> _systemMap
    = new ConcurrentHashMap<ClassLoader,ResinSystem>();

  private final String _id;
  private final ClassLoader _classLoader;
  private final LinkedHashMap<Class<?>,Object> _serviceMap = new LinkedHashMap<Class<?>,Object>();

  public ResinSystem(String id)
  {
    _id = id;
    _classLoader = new ClassLoader(ResinSystem.class.getClassLoader()) {};

    _systemMap.put(_classLoader, this);
  }

  public static ResinSystem getCurrent()
  {
    for (ClassLoader loader = Thread.currentThread().getContextClassLoader();
         loader != null;
         loader = loader.getParent()) {
      ResinSystem system = _systemMap.get(loader);

      if (system != null)
        return system;
    }

    return null;
  }

  public static <T> T getCurrentService(Class<T> cl)
  {
    ResinSystem system = getCurrent();

    return system != null ? system.getService(cl) : null;
  }

  public synchronized <T> void addService(Class<T> cl, T service)
  {
    _serviceMap.put(cl, service);
  }

  public synchronized <T> T getService(Class<T> cl)
  {
    return cl.cast(_serviceMap.get(cl));
  }

  private synchronized ArrayList<AbstractResinSubSystem> getSubSystems()
  {
    ArrayList<AbstractResinSubSystem> list = new ArrayList<AbstractResinSubSystem>();

    for (Object service : _serviceMap.values()) {
      if (service instanceof AbstractResinSubSystem)
        list.add((AbstractResinSubSystem) service);
    }

    list.sort(Comparator.comparingInt(AbstractResinSubSystem::getStartPriority));

    return list;
  }

  /**
   * Starts the subsystems by ascending priority, in this server's context.
   */
  public void start()
  {
    run(() -> {
      for (AbstractResinSubSystem subSystem : getSubSystems())
        subSystem.start();

      return null;
    });
  }

  /**
   * Stops the subsystems in the reverse order.
   */
  public void stop()
  {
    run(() -> {
      ArrayList<AbstractResinSubSystem> list = getSubSystems();

      for (int i = list.size() - 1; i >= 0; i--)
        list.get(i).stop();

      return null;
    });
  }

  /**
   * Runs the task with this server's context installed.
   */
  public <T> T run(Callable<T> task)
  {
    Thread thread = Thread.currentThread();
    ClassLoader oldLoader = thread.getContextClassLoader();

    try {
      thread.setContextClassLoader(_classLoader);

      return task.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      thread.setContextClassLoader(oldLoader);
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _id + "]";
  }
}
