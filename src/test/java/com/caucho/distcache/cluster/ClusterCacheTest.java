/*
 * Integration tests for the clustered cache on a five-server pod, where indexes 0 to 2 form the
 * triad and 3 and 4 are plain members. Values are put through a server's cache store or sent
 * straight to the cluster engine's local proxy. Each test then reads entry metadata and stored
 * bytes on each server to check copies, versions, leases and access times. All puts use one fixed
 * cache key, and keyOwnedBy picks entry keys whose triad primary is a chosen server, so a test
 * knows which server a put reaches first.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.broker.Broker;
import com.caucho.bam.proxy.ReplyFutureCallback;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.example.Start;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.DataStore;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeEntry;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.server.resin.Resin;
import com.caucho.util.HashKey;

import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

public class ClusterCacheTest
{
  /**
   * Static, so each test's ids differ: p1A to p1E, then p2A to p2E, and so on.
   */
  private static int _podCount;

  private final HashKey cache = new HashKey(new byte[] { 9, 9, 9, 9 });
  /**
   * Set by boot and stopped after every test, so every test must call boot.
   */
  private Resin []pod;

  /**
   * A, B, C (the triad), D and E, with ids unique to this test.
   */
  private Resin []boot()
  {
    String p = "p" + (++_podCount);

    return pod = Start.bootPod(p + "A", p + "B", p + "C", p + "D", p + "E");
  }

  @After
  public void stopPod()
  {
    for (Resin resin : pod)
      resin.stop();
  }

  private static <T> T in(Resin resin, Callable<T> task)
  {
    return resin.getResinSystem().run(task);
  }

  private static MnodeEntry entry(Resin resin, HashKey key)
  {
    DistCacheEntry entry = resin.getCacheStore().getCacheEntry(key);

    // Null when the server has no entry for the key.
    return entry != null ? entry.getMnodeEntry() : null;
  }

  private static byte []bytes(Resin resin, HashKey key)
  {
    DistCacheEntry entry = resin.getCacheStore().getCacheEntry(key);

    // Null when the entry or its value stream is missing; tests use this to show that a server
    // never received the value.
    return entry != null && entry.getValueStream() != null
      ? CacheStoreManager.readAll(entry.getValueStream()) : null;
  }

  private static CacheMnodeLocalProxy proxy(Resin resin)
  {
    return resin.getResinSystem().getService(ClusterCacheEngine.class).getLocalProxy();
  }

  /**
   * A key whose primary triad server has the given index.
   */
  private static HashKey keyOwnedBy(int primary)
  {
    // Tries the hashes {0,1,2,3}, {1,1,2,3} and so on until TriadOwner maps one to the wanted
    // primary index.
    for (byte i = 0; ; i++) {
      byte []hash = new byte[] { i, 1, 2, 3 };

      if (TriadOwner.getHashOwner(hash).getPrimary() == primary)
        return new HashKey(hash);
    }
  }

  private MnodeUpdate put(Resin resin, HashKey key, String value)
  {
    // Puts through the server's own cache store inside its environment and returns the update,
    // with its version and value hash.
    return in(resin, () -> resin.getCacheStore().put(key, cache, value.getBytes()));
  }

  @Test
  public void engineStartRegistersActorsAndCompletesStartupSync()
  {
    boot();

    for (Resin resin : pod) {
      String id = resin.getSelfServer().getId();

      // Every server registers the mnode actor, but only triad servers also register the startup
      // actor.
      assertTrue(Broker.getBroker().isReachable("cluster-cache-mnode@" + id));
      assertEquals(resin.getSelfServer().isTriad(),
                   Broker.getBroker().isReachable("cluster-cache-startup@" + id));
      // The startup sync must already be complete when boot returns.
      assertTrue(resin.getResinSystem().getService(ClusterCacheEngine.class).isTriadUpdateComplete());
    }
  }

  @Test
  public void putFromNonTriadServerReachesTheTriadAndTakesTheLease()
  {
    boot();
    HashKey key = keyOwnedBy(1);
    // D, which is outside the triad, does the put; all three triad servers must then hold the same
    // version, hash and bytes.
    MnodeUpdate update = put(pod[3], key, "one");

    for (int i = 0; i < 3; i++) {
      assertEquals(update.getVersion(), entry(pod[i], key).getVersion());
      assertEquals(update.getValueHash(), entry(pod[i], key).getValueHash());
      assertArrayEquals("one".getBytes(), bytes(pod[i], key));
    }
    // D's index, 3, is recorded as lease owner both on the primary B and on D itself.
    assertEquals(3, entry(pod[1], key).getLeaseOwner());
    assertEquals(3, entry(pod[3], key).getLeaseOwner());

    // an unexpired lease stays with its holder: E does not get it
    put(pod[4], key, "two");
    assertEquals(3, entry(pod[1], key).getLeaseOwner());
    // -1 means E holds no lease.
    assertEquals(-1, entry(pod[4], key).getLeaseOwner());
    // The value still replicates to the triad; only the lease stays with D.
    assertArrayEquals("two".getBytes(), bytes(pod[2], key));

    // the holder's own put renews its lease (the stand-in's lease lasts 120 s)
    long granted = System.currentTimeMillis() - 1000;
    // Back-dates D's lease by one second; at 120001 ms past that grant, a lease that was not
    // renewed would be expired, so only renewal on D's put keeps it live.
    entry(pod[1], key).setLeaseOwner(3, granted);
    put(pod[3], key, "three");
    assertFalse(entry(pod[1], key).isLeaseExpired(granted + 120001));
  }

  @Test
  public void getLoadsANewerValueAndSkipsAnOlderOne()
  {
    boot();
    HashKey key = keyOwnedBy(1);
    MnodeUpdate update = put(pod[3], key, "fresh");

    // E has no copy yet, so the get loads the newer value from the triad.
    byte []value = in(pod[4], () -> pod[4].getCacheStore().get(key, cache));

    assertArrayEquals("fresh".getBytes(), value);
    assertEquals(update.getVersion(), entry(pod[4], key).getVersion());
    // a get never moves a live lease: D keeps it and E takes none
    assertEquals(3, entry(pod[1], key).getLeaseOwner());
    assertEquals(-1, entry(pod[4], key).getLeaseOwner());

    // an older version sent to a server is skipped
    in(pod[4], () -> proxy(pod[4]).localPut(key.getHash(), cache.getHash(),
        new MnodeUpdate(CacheStoreManager.hash("old".getBytes()), 3, update.getVersion() - 1),
        new com.caucho.vfs.StreamSource("old".getBytes())));
    // The version sent is one below the current one, so E keeps the bytes of fresh.
    assertArrayEquals("fresh".getBytes(), bytes(pod[4], key));
  }

  @Test
  public void compareAndPutAppliesOnlyOnAMatchingHash()
  {
    boot();
    HashKey key = keyOwnedBy(2);
    MnodeUpdate first = put(pod[3], key, "v1");
    CacheStoreManager store = pod[3].getCacheStore();
    // The new value is saved in D's local data store first, and its id and time are what
    // compareAndPut passes along.
    DataStore.DataItem item = store.getLocalDataManager().save("v2".getBytes());
    MnodeUpdate next = new MnodeUpdate(CacheStoreManager.hash("v2".getBytes()), 2, first.getVersion() + 1);

    ReplyFutureCallback<Boolean> miss = new ReplyFutureCallback<Boolean>();
    // 12345 is not the hash of v1, so the put is refused and A keeps v1.
    in(pod[3], () -> { proxy(pod[3]).compareAndPut(key.getHash(), cache.getHash(), 12345L, next,
                                                   item.getId(), item.getTime(), miss); return null; });
    // The callback receives the reply; get waits up to 1000 ms for it.
    assertEquals(Boolean.FALSE, miss.get(1000));
    assertArrayEquals("v1".getBytes(), bytes(pod[0], key));

    ReplyFutureCallback<Boolean> hit = new ReplyFutureCallback<Boolean>();
    // Passing v1's real hash matches, so v2 and the next version are installed on all three triad
    // servers.
    in(pod[3], () -> { proxy(pod[3]).compareAndPut(key.getHash(), cache.getHash(),
                                                   first.getValueHash(), next,
                                                   item.getId(), item.getTime(), hit); return null; });
    assertEquals(Boolean.TRUE, hit.get(1000));
    for (int i = 0; i < 3; i++) {
      assertArrayEquals("v2".getBytes(), bytes(pod[i], key));
      assertEquals(next.getVersion(), entry(pod[i], key).getVersion());
    }
  }

  @Test
  public void getAndPutReturnsThePreviousValue() throws Exception
  {
    boot();
    HashKey key = keyOwnedBy(0);
    MnodeUpdate first = put(pod[3], key, "before");
    DataStore.DataItem item = pod[3].getCacheStore().getLocalDataManager().save("after".getBytes());
    MnodeUpdate next = new MnodeUpdate(CacheStoreManager.hash("after".getBytes()), 5, first.getVersion() + 1);
    DistCacheEntry entry = pod[3].getCacheStore().getCacheEntry(key);

    // getAndPut installs the saved value "after" and returns a stream of the value it replaced.
    InputStream previous = in(pod[3], () -> proxy(pod[3]).getAndPut(entry, next, item.getId(), item.getTime()));

    assertArrayEquals("before".getBytes(), previous.readAllBytes());
    for (int i = 0; i < 3; i++)
      assertArrayEquals("after".getBytes(), bytes(pod[i], key));
  }

  @Test
  public void updateTimeReachesEveryTriadServer() throws Exception
  {
    boot();
    HashKey key = keyOwnedBy(1);
    MnodeUpdate update = put(pod[3], key, "t");
    // The access time is one minute in the past, so an update that set the current time instead
    // would fail the 20 ms window below.
    long accessed = System.currentTimeMillis() - 60000;
    MnodeEntry local = entry(pod[3], key);
    // Records that time locally before updateTime sends the entry out.
    pod[3].getCacheStore().saveLocalUpdateTime(key, update.getVersion(),
                                               local.getAccessedExpireTimeout(), accessed);

    in(pod[3], () -> { proxy(pod[3]).updateTime(key, cache, local); return null; });

    for (int i = 0; i < 3; i++) {
      long time = entry(pod[i], key).getLastAccessedTime();
      // Each triad server must hold the time that was sent: no earlier, and less than 20 ms later.
      assertTrue(time - accessed < 20 && time >= accessed);
    }
  }

  @Test
  public void leasesClearOnTriadStopAndOnNoticeFromThePrimary()
  {
    boot();
    HashKey key = keyOwnedBy(0);
    put(pod[3], key, "l");
    assertEquals(3, entry(pod[3], key).getLeaseOwner());

    // Stopping triad server C clears the lease both on its holder D and on A.
    pod[2].stop();
    assertEquals(-1, entry(pod[3], key).getLeaseOwner());
    assertEquals(-1, entry(pod[0], key).getLeaseOwner());

    // A new put gives D the lease again.
    put(pod[3], key, "m");
    assertEquals(3, entry(pod[3], key).getLeaseOwner());
    // only the key's primary tells the lease owner
    in(pod[1], () -> { proxy(pod[1]).notifyLease(key.getHash(), cache.getHash(), 3); return null; });
    // B is not the primary for a key owned by index 0, so D keeps the lease; A is, so D's lease is
    // cleared.
    assertEquals(3, entry(pod[3], key).getLeaseOwner());
    in(pod[0], () -> { proxy(pod[0]).notifyLease(key.getHash(), cache.getHash(), 3); return null; });
    assertEquals(-1, entry(pod[3], key).getLeaseOwner());
  }

  @Test
  public void restartedTriadServerReceivesWhatItMissed()
  {
    boot();
    HashKey key = keyOwnedBy(0);
    // C is down during the put, so it has no bytes until it restarts.
    pod[2].stop();

    put(pod[3], key, "missed");
    assertNull(bytes(pod[2], key));

    // The restart runs the startup sync, which copies the missed value and marks the triad update
    // complete.
    pod[2].start();
    assertArrayEquals("missed".getBytes(), bytes(pod[2], key));
    assertTrue(pod[2].getResinSystem().getService(ClusterCacheEngine.class).isTriadUpdateComplete());

    // the sync's loads ask for no lease, so no triad server becomes a lease owner
    put(pod[3], key, "after");
    // D's own later put still records D, index 3, as lease owner on the primary A.
    assertEquals(3, entry(pod[0], key).getLeaseOwner());
  }

  @Test
  public void stoppedServersAreSkippedOrFail()
  {
    boot();
    HashKey key = keyOwnedBy(0);
    HashKey other = keyOwnedBy(1);
    // other's primary is B; it is kept for the final check with the whole triad down.
    put(pod[3], other, "kept");
    pod[0].stop();

    // the primary is down: the secondary takes the put
    put(pod[3], key, "next");
    assertArrayEquals("next".getBytes(), bytes(pod[1], key));
    // A was stopped before the put, so it holds nothing for key.
    assertNull(bytes(pod[0], key));

    pod[1].stop();
    pod[2].stop();
    // With all three triad servers down, E neither holds other nor can load it, so get returns
    // null.
    assertNull(bytes(pod[4], other));
    assertNull(in(pod[4], () -> pod[4].getCacheStore().get(other, cache)));
  }
}
