// Stand-in for the host: registers actors on the current server and makes proxies that send to
// the actors of the same name on other servers, chosen when the call is made. A proxy method
// whose last parameter is a callback gets the reply (or the error) there; a void method without
// one is a one-way call.
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.proxy.ProxyActor;
import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadDispatcher;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.cloud.topology.TriadShard;
import com.caucho.server.resin.Resin;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BamCloudManager
{
  private static final Logger log = Logger.getLogger(BamCloudManager.class.getName());

  public enum ResultEnum
  {
    ACTIVE;
  }

  private final Resin _resin;

  private BamCloudManager(Resin resin)
  {
    _resin = resin;
  }

  /**
   * The manager of the current server.
   */
  public static BamCloudManager create()
  {
    Resin resin = Resin.getCurrent();

    if (resin == null)
      throw new IllegalStateException("BamCloudManager needs a current server");

    return new BamCloudManager(resin);
  }

  public Object getBamManager()
  {
    return Broker.getBroker();
  }

  public <T> ProxyActor<T> registerBeanActor(T bean, String name)
  {
    String address = name + "@" + _resin.getSelfServer().getId();

    Broker.getBroker().register(address, bean, _resin);

    return new ProxyActor<T>(address);
  }

  /**
   * Per owner: the first reachable of its primary, secondary and tertiary.
   */
  public <T> TriadShard<T> createTriadFirstProxyArray(Class<T> api, String name, CloudPod pod,
                                                      BamTriadDispatcher.RemoteEnum remote,
                                                      ResultEnum result, long timeout)
  {
    boolean isRemote = remote == BamTriadDispatcher.RemoteEnum.REMOTE;

    return new TriadShard<T>(owner -> createProxy(api, true,
                                                  () -> addresses(name, isRemote, pod, owner)));
  }

  /**
   * Every other reachable triad server of this server's pod.
   */
  public <T> T createTriadAllRemoteProxy(Class<T> api, String name)
  {
    CloudPod pod = _resin.getSelfServer().getPod();

    return createProxy(api, false, () -> addresses(name, true, pod.getServer(0),
                                                   pod.getServer(1), pod.getServer(2)));
  }

  /**
   * The first reachable server of the global pod's triad, in the owner's order; the global pod
   * is the first pod of the first cluster.
   */
  public <T> T createGlobalTriadFirstProxy(Class<T> api, String name, TriadOwner owner)
  {
    CloudPod pod = _resin.getSelfServer().getSystem().getClusterList()[0].getPodList()[0];

    return createProxy(api, true, () -> addresses(name, false, pod, owner));
  }

  /**
   * Every other reachable server of this server's pod, as the pod lists them when called.
   */
  public <T> T createPodAllRemoteProxy(Class<T> api, String name)
  {
    CloudPod pod = _resin.getSelfServer().getPod();

    return createProxy(api, false, () -> addresses(name, true, pod.getServerList()));
  }

  public <T> TriadDispatcher<T> createTriadDispatcher(Class<T> api, String name, CloudPod pod)
  {
    return new TriadDispatcher<T>(index -> {
      CloudServer server = pod.getServer(index);

      return server != null ? createProxy(api, name + "@" + server.getId()) : null;
    });
  }

  public <T> T createProxy(Class<T> api, String address)
  {
    return createProxy(api, true, () -> Arrays.asList(address));
  }

  /**
   * The owner's primary, secondary and tertiary in the pod, in that order.
   */
  private List<String> addresses(String name, boolean isRemote, CloudPod pod, TriadOwner owner)
  {
    return addresses(name, isRemote, pod.getServer(owner.getPrimary()),
                     pod.getServer(owner.getSecondary()), pod.getServer(owner.getTertiary()));
  }

  private List<String> addresses(String name, boolean isRemote, CloudServer ...servers)
  {
    ArrayList<String> list = new ArrayList<String>();

    for (CloudServer server : servers) {
      if (server != null && ! (isRemote && server == _resin.getSelfServer()))
        list.add(name + "@" + server.getId());
    }

    return list;
  }

  /**
   * isFirst sends to the first reachable address only, else to every reachable one.
   */
  private <T> T createProxy(Class<T> api, boolean isFirst, Supplier<List<String>> addresses)
  {
    Object proxy = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api },
      (self, method, args) -> {
        if (method.getDeclaringClass() == Object.class)
          return method.getName().equals("toString") ? api.getSimpleName() + addresses.get()
            : method.invoke(this, args);

        args = args != null ? args : new Object[0];
        Object cb = args.length > 0 ? args[args.length - 1] : null;
        boolean isCallback = cb instanceof ReplyCallback || cb instanceof QueryCallback;
        Object []callArgs = isCallback ? Arrays.copyOf(args, args.length - 1) : args;

        ArrayList<String> targets = new ArrayList<String>();
        for (String address : addresses.get()) {
          if (Broker.getBroker().isReachable(address) && ! (isFirst && targets.size() > 0))
            targets.add(address);
        }

        if (targets.isEmpty() && isFirst) {
          RemoteConnectionFailedException e
            = new RemoteConnectionFailedException("no reachable " + addresses.get());

          if (! isCallback)
            throw e;

          error(cb, null, e);
        }

        for (String to : targets) {
          try {
            Object result = Broker.getBroker().invoke(to, method.getName(), callArgs);

            if (cb instanceof ReplyCallback)
              ((ReplyCallback<Object>) cb).onReply(result);
            else if (cb instanceof QueryCallback)
              ((QueryCallback) cb).onQueryResult(null, to, (Serializable) result);
          } catch (RuntimeException e) {
            if (isCallback)
              error(cb, to, e);
            else
              log.log(Level.FINE, to + ": " + e, e);
          }
        }

        return null;
      });

    return api.cast(proxy);
  }

  private static void error(Object cb, String from, RuntimeException e)
  {
    if (cb instanceof ReplyCallback)
      ((ReplyCallback<?>) cb).onError(new BamError(e));
    else
      ((QueryCallback) cb).onQueryError(null, from, null, new BamError(e));
  }
}
