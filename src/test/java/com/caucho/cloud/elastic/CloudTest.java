/*
 * Integration tests that boot small clusters of servers in one process and check the global cache
 * and elastic scaling services across them. Each test instance prefixes its server ids with a tag
 * from a static counter, so clusters from different tests never share ids. boot records the layout
 * that join reuses, so boot must run first in every test. Work that needs a server's environment
 * runs through in, cross-server effects are polled with await, and stopAll stops every server that
 * is still active after each test.
 */
package com.caucho.cloud.elastic;

import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.globalcache.ClientGlobalCache;
import com.caucho.cloud.globalcache.GlobalCache;
import com.caucho.cloud.globalcache.GlobalCacheProxy;
import com.caucho.cloud.globalcache.GlobalCacheSystem;
import com.caucho.cloud.globalcache.ServerGlobalCache;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudServerState;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.config.ConfigException;
import com.caucho.config.types.Period;
import com.caucho.example.Start;
import com.caucho.server.resin.Resin;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.*;

public class CloudTest
{
  /**
   * Counts test instances; JUnit creates a new instance for each test method, so each test gets a
   * fresh prefix such as s1, s2.
   */
  private static int _count;

  private final String p = "s" + (++_count);
  private final ArrayList<Resin> servers = new ArrayList<Resin>();
  /**
   * Set by boot; join needs it because every server of a test must share one layout.
   */
  private Consumer<CloudSystem> layout;

  @After
  public void stopAll()
  {
    for (Resin resin : servers) {
      if (resin.isActive())
        resin.stop();
    }
  }

  /**
   * Starts the static servers of the pods ("pod=X,Y,Z", ids prefixed for this test).
   */
  private Resin []boot(long timeout, String ...pods)
  {
    // Puts the prefix after each = and comma, so with prefix s3 "a=A,B,C" becomes "a=s3A,s3B,s3C"
    // and the pod name stays as written; the caller's array is rewritten in place.
    for (int i = 0; i < pods.length; i++)
      pods[i] = pods[i].replaceAll("([=,])", "$1" + p);

    layout = Start.layout(pods);

    // Servers start in pod order and then id order, so the returned array is indexed that way;
    // with "a=A,B,C" and "b=P,Q,R", index 3 is P.
    for (String pod : pods) {
      for (String id : pod.split("=")[1].split(","))
        servers.add(Start.startServer(new Resin(id, layout), new Period(timeout)));
    }

    return servers.toArray(new Resin[0]);
  }

  private Resin join(String id, String pod, int index, long timeout)
  {
    // Only the id gets the prefix; the pod name is passed as given, and the port argument is 7000
    // plus the index, so index 3 gives 7003.
    Resin resin = Start.startServer(new Resin(p + id, layout, pod, index, "127.0.0.1", 7000 + index),
                                    new Period(timeout));
    servers.add(resin);

    return resin;
  }

  private static <T> T in(Resin resin, Callable<T> task)
  {
    // Runs the task inside that server's system, so code that looks up the current system, such as
    // GlobalCacheSystem.getCurrent, finds this server's.
    return resin.getResinSystem().run(task);
  }

  private static void await(BooleanSupplier condition)
  {
    // Polls up to 200 times with 50 ms sleeps, about ten seconds in all, then asserts once more,
    // so a condition that never holds fails the test.
    for (int i = 0; i < 200 && ! condition.getAsBoolean(); i++) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }

    assertTrue(condition.getAsBoolean());
  }

  private static ScalingManager manager(Resin resin)
  {
    return resin.getResinSystem().getService(ElasticCloudSystem.class).getScalingManager();
  }

  private static CloudServer server(Resin viewer, String podId, String id)
  {
    return viewer.getSelfServer().getSystem().findPod(podId).findServer(id);
  }

  private static ScalingServer published(Resin resin, int index)
  {
    CloudPod pod = resin.getSelfServer().getPod();

    // Reads the ScalingServer published as pod data, which is where the admin operations record
    // their state changes.
    return ((ScalingPod) pod.getData(ScalingPod.class)).getServers()[index];
  }

  private GlobalCache[] serverCaches(Resin []pod, String name, AtomicInteger []changes)
  {
    GlobalCache []caches = new GlobalCache[pod.length];

    for (int i = 0; i < pod.length; i++) {
      // Each cache gets its own counter of listener calls, so a test can wait until one particular
      // server has seen a change.
      AtomicInteger count = changes[i] = new AtomicInteger();
      // Created inside each server so that each cache belongs to that server's system.
      caches[i] = in(pod[i], () -> new ServerGlobalCache(name));
      caches[i].addListener(count::incrementAndGet);
    }

    return caches;
  }

  @Test
  public void globalCacheStartsAndStops()
  {
    Resin []pod = boot(60000, "a=A,B,C");
    // Both objects are taken from B's environment, so stopping B must close them.
    GlobalCacheSystem system = in(pod[1], GlobalCacheSystem::getCurrent);
    GlobalCache cache = in(pod[1], () -> new ServerGlobalCache("k"));

    assertNotNull(system.getManager());
    assertFalse(system.isClosed());

    pod[1].stop();
    assertTrue(system.isClosed());
    // a closed system does nothing
    assertFalse(cache.replace(null, "x"));
    assertNull(cache.get());
  }

  @Test
  public void publishReachesEveryServerOfThePod()
  {
    Resin []pod = boot(60000, "a=A,B,C,D");
    AtomicInteger []changes = new AtomicInteger[4];
    GlobalCache []caches = serverCaches(pod, "news", changes);

    // The value is set on A only; the other servers are checked only after their listener counts
    // show a change.
    in(pod[0], () -> caches[0].set("v1"));

    for (int i = 1; i < 4; i++) {
      final int n = i;
      await(() -> changes[n].get() > 0);
      assertEquals("v1", caches[i].get());
    }
  }

  @Test
  public void replaceCompareAndPutAndReadOnlyClient()
  {
    Resin []pod = boot(60000, "a=A,B,C");
    GlobalCache cache = in(pod[0], () -> new ServerGlobalCache("conf"));
    in(pod[0], () -> cache.set("v1"));

    // replace succeeds only while the current value equals the first argument, so after v1 becomes
    // v2, a second attempt to replace v1 with v3 fails.
    assertTrue(in(pod[0], () -> cache.replace("v1", "v2")));
    assertFalse(in(pod[0], () -> cache.replace("v1", "v3")));
    assertEquals("v2", cache.get());

    long version = cache.getExtCacheEntry().getVersion();
    // compareAndPut compares the entry's version instead: a stale version is refused, and the
    // current one succeeds and raises the version.
    assertFalse(in(pod[0], () -> cache.compareAndPut(version - 1, "h1")));
    assertTrue(in(pod[0], () -> cache.compareAndPut(version, "h2")));
    assertEquals("h2", cache.get());
    assertTrue(cache.getExtCacheEntry().getVersion() > version);

    // A client cache of the same name on B refuses writes with UnsupportedOperationException.
    GlobalCache client = in(pod[1], () -> new ClientGlobalCache("conf"));
    try {
      client.set("no");
      fail();
    } catch (UnsupportedOperationException e) {
    }
  }

  @Test
  public void onlyTheOwningTriadServerPushes() throws Exception
  {
    Resin []pod = boot(60000, "a=A,B,C,D");
    AtomicInteger []changes = new AtomicInteger[4];
    GlobalCache []caches = serverCaches(pod, "own", changes);

    // A is up, so B is not the owner (after the pushes of the boot)
    Thread.sleep(1000);
    // The baseline is taken after the boot-time pushes have settled, so only a push caused by B's
    // set could raise D's count.
    int before = changes[3].get();
    in(pod[1], () -> caches[1].set("fromB"));
    Thread.sleep(300);
    assertEquals(before, changes[3].get());

    // a ping makes the owner A push
    in(pod[3], () -> {
      BamCloudManager.create().createGlobalTriadFirstProxy(GlobalCacheProxy.class, "global-cache",
                                                           TriadOwner.A_B).ping();
      return null;
    });
    await(() -> changes[3].get() > before);
    assertEquals("fromB", caches[3].get());

    // With A stopped, B's own set reaches D without any ping.
    pod[0].stop();
    int seen = changes[3].get();
    in(pod[1], () -> caches[1].set("again"));
    await(() -> changes[3].get() > seen);
    assertEquals("again", caches[3].get());
  }

  @Test
  public void scalingServiceTakesTheTimeoutOrRefusesWithoutTheSystem()
  {
    Resin []pod = boot(12345, "a=A,B,C");

    // The timeout given to boot, 12345, reappears as the manager's server timeout.
    assertEquals(12345, manager(pod[0]).getServerTimeout());

    // This server is created but never started through Start, and it lacks ElasticCloudSystem, so
    // building the scaling service must fail with a message naming it.
    Resin bare = new Resin(p + "X", Start.layout("x=" + p + "X"));
    try {
      in(bare, ScalingServiceImpl::new);
      fail();
    } catch (ConfigException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("ElasticCloudSystem"));
    }
  }

  @Test
  public void dynamicServerJoinsByItself()
  {
    Resin []pod = boot(60000, "a=A,B,C");
    // D joins pod a at index 3, right after the static servers A, B and C at indexes 0 to 2.
    Resin d = join("D", "a", 3, 60000);

    for (Resin resin : new Resin[] { pod[0], pod[1], pod[2], d }) {
      // Every server, D included, must eventually see D at index 3.
      await(() -> resin.getSelfServer().getPod().getServer(3) != null);
      assertEquals(p + "D", resin.getSelfServer().getPod().getServer(3).getId());
    }
  }

  @Test
  public void adminOperationsOnTheTriad()
  {
    Resin []pod = boot(60000, "a=A,B,C");
    ScalingManager manager = manager(pod[0]);

    // Joining with index 5 gives a dynamic, non-static server at index 5.
    CloudServer x = in(pod[0], () -> manager.join("X", "x", "127.0.0.1", 7100, 5));
    assertEquals(5, x.getIndex());
    assertFalse(x.isStatic());
    // Y asks for index 6 but also lands at 5, and index 5 then holds Y instead of X.
    CloudServer y = in(pod[0], () -> manager.join("Y", "y", "127.0.0.1", 7100, 6));
    assertEquals(5, y.getIndex());
    assertEquals("Y", pod[0].getSelfServer().getPod().getServer(5).getId());
    try {
      // Port 6800 is refused by join with a ConfigException.
      in(pod[0], () -> manager.join("Z", "z", "127.0.0.1", 6800, 7));
      fail();
    } catch (ConfigException e) {
    }
    try {
      // pingJoin is refused for index 1 and for index 5, both of which already hold a server in
      // this pod.
      in(pod[0], () -> manager.pingJoin("Z", "127.0.0.1", 7200, 1));
      fail();
    } catch (ConfigException e) {
    }
    try {
      in(pod[0], () -> manager.pingJoin("Z", "127.0.0.1", 7200, 5));
      fail();
    } catch (ConfigException e) {
    }

    // Each state change is returned by the call and also published into the pod data at index 5,
    // which is checked after every step.
    assertEquals(CloudServerState.DISABLED, in(pod[0], () -> manager.disable("Y")));
    assertEquals(CloudServerState.DISABLED, published(pod[0], 5).getState());
    assertEquals(CloudServerState.DISABLED_SOFT, in(pod[0], () -> manager.disableSoft("Y")));
    assertEquals(CloudServerState.DISABLED_SOFT, published(pod[0], 5).getState());
    assertEquals(CloudServerState.ACTIVE, in(pod[0], () -> manager.enable("Y")));
    assertEquals(CloudServerState.ACTIVE, published(pod[0], 5).getState());
    // An unknown id returns null rather than throwing.
    assertNull(in(pod[0], () -> manager.enable("nobody")));

    // once closed, the manager applies and publishes nothing
    ScalingServer before = published(pod[0], 5);
    pod[0].getResinSystem().getService(ElasticCloudSystem.class).stop();
    in(pod[0], () -> manager.disable("Y"));
    // assertSame shows that the published object was not even replaced.
    assertSame(before, published(pod[0], 5));
  }

  @Test
  public void deadDynamicServerIsRemoved()
  {
    // A 400 ms timeout lets the servers notice a stopped dynamic server well within await's ten
    // seconds.
    Resin []pod = boot(400, "a=A,B,C");
    Resin d = join("D", "a", 3, 400);
    await(() -> pod[2].getSelfServer().getPod().getServer(3) != null);

    d.stop();

    for (int i = 0; i < 3; i++) {
      final int n = i;
      await(() -> pod[n].getSelfServer().getPod().getServer(3) == null);
    }
  }

  @Test
  public void peerPodIsAppliedWithItsStates()
  {
    // servers[0..2] form pod a and servers[3..5] form pod b, so servers[3] is P.
    Resin []servers = boot(60000, "a=A,B,C", "b=P,Q,R");
    Resin s = join("S", "b", 3, 60000);
    Resin a = servers[0];

    // A in pod a must learn of S, which joined pod b at index 3.
    await(() -> server(a, "b", p + "S") != null);
    assertEquals(CloudServerState.ACTIVE, server(a, "b", p + "S").getState());

    // S is disabled through P's manager in pod b. A must see the new state, and S must never
    // appear under pod a.
    in(servers[3], () -> manager(servers[3]).disable(p + "S"));
    await(() -> server(a, "b", p + "S").getState() == CloudServerState.DISABLED);
    assertNull(server(a, "a", p + "S"));
  }
}
