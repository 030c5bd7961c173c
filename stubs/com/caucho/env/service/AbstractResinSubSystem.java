// Stand-in for the host: a subsystem that its server's ResinSystem starts and stops.
package com.caucho.env.service;

public abstract class AbstractResinSubSystem
{
  protected static ResinSystem preCreate(Class<?> cl)
  {
    ResinSystem system = ResinSystem.getCurrent();

    if (system == null)
      throw new IllegalStateException(cl.getSimpleName() + " needs an active ResinSystem");
    if (system.getService(cl) != null)
      throw new IllegalStateException(cl.getSimpleName() + " is already registered in " + system);

    return system;
  }

  public int getStartPriority()
  {
    return 100;
  }

  public void start()
  {
  }

  public void stop()
  {
  }
}
