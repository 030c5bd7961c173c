// Stand-in for the host: the one message broker of this JVM. An actor is registered at an
// address on its server; a message runs the actor's public method of the same name, in that
// server's context, with its arguments and result copied by serialization as a wire would.
// A stopped server's actors are unreachable.
package com.caucho.bam.broker;

import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.bam.proxy.CallPayload;
import com.caucho.server.resin.Resin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Broker
{
  private static final Logger log = Logger.getLogger(Broker.class.getName());

  private static final Broker BROKER = new Broker();

  private final ConcurrentHashMap<String,Object[]> _actorMap
    = new ConcurrentHashMap<String,Object[]>();

  public static Broker getBroker()
  {
    return BROKER;
  }

  public void register(String address, Object bean, Resin server)
  {
    _actorMap.put(address, new Object[] { bean, server });
  }

  public boolean isReachable(String address)
  {
    Object []actor = _actorMap.get(address);

    return actor != null && ((Resin) actor[1]).isActive();
  }

  /**
   * A one-way call: a failure is only logged.
   */
  public void message(String to, String from, Serializable payload)
  {
    CallPayload call = (CallPayload) payload;

    try {
      invoke(to, call.getMethodName(), call.getArgs());
    } catch (Exception e) {
      log.log(Level.FINE, from + " -> " + to + ": " + e, e);
    }
  }

  /**
   * Calls the actor's method and returns a copy of its result.
   */
  public Object invoke(String to, String methodName, Object []args)
  {
    Object []actor = _actorMap.get(to);

    if (actor == null || ! ((Resin) actor[1]).isActive())
      throw new RemoteConnectionFailedException(to + " is not reachable");

    Object bean = actor[0];
    Method method = findMethod(bean.getClass(), methodName, args.length);
    Object []copy = (Object []) copy(args);

    Object result = ((Resin) actor[1]).getResinSystem().run(() -> {
      try {
        return method.invoke(bean, copy);
      } catch (InvocationTargetException e) {
        throw (Exception) e.getCause();
      }
    });

    return copy(result);
  }

  private static Method findMethod(Class<?> cl, String name, int length)
  {
    for (Method method : cl.getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == length) {
        method.setAccessible(true);

        return method;
      }
    }

    throw new UnsupportedOperationException(cl.getName() + " has no method " + name);
  }

  /**
   * A serialized copy, as if the value had crossed the wire.
   */
  public static Object copy(Object value)
  {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
        out.writeObject(value);
      }

      try (ObjectInputStream in
             = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
        return in.readObject();
      }
    } catch (Exception e) {
      throw new IllegalStateException("cannot copy " + value, e);
    }
  }
}
