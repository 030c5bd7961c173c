/*
 * Operations the local cache layer calls on the distributed mnode actor: blocking and background
 * loads, puts, compare-and-put, get-and-put, access-time updates and lease notices. In
 * CacheMnodeActor, most of these are forwarded to triad servers through CacheMnodeProxy, and the
 * replies are applied to the local store.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.server.distcache.CacheConfig;
import com.caucho.server.distcache.CacheUpdateWithSource;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeEntry;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.io.InputStream;

public interface CacheMnodeLocalProxy
{
  /**
   * In CacheMnodeActor this blocks up to 30 s and returns null on a timeout or failure.
   */
  public CacheUpdateWithSource
    get(byte []key,
        byte []cacheKey,
        long version,
        int server,
        CacheConfig config);

  /**
   * Returns immediately; the reply is applied locally when it arrives.
   */
  public void getBackground(DistCacheEntry entry,
                            MnodeValue mnodeValue);
  
  public void put(byte []keyHash,
                  byte []cacheHash,
                  MnodeUpdate mnodeUpdate,
                  StreamSource dataSource);

  /**
   * Applies an update to this server's store and returns the entry's resulting remote update.
   */
  public MnodeUpdate localPut(byte []keyHash,
                              byte []cacheHash,
                              MnodeUpdate mnodeUpdate,
                              StreamSource source);
  
  /**
   * The result is delivered through the callback, not returned.
   */
  public void compareAndPut(byte []keyHash,
                            byte []cacheHash,
                            long testHash,
                            MnodeUpdate mnodeUpdate,
                            long valueDataId,
                            long valueDataTime,
                            ReplyCallback<Boolean> result);
  
  /**
   * Returns the previous value's stream, or null.
   */
  public InputStream getAndPut(DistCacheEntry entry,
                               MnodeUpdate mnodeUpdate,
                               long valueDataId,
                               long valueDataTime);

  public void updateTime(HashKey key,
                         HashKey cacheKey,
                         MnodeEntry mnodeValue);
  
  /**
   * Send the triad
   */
  public void notifyLease(byte []keyHash, byte []cacheHash,
                          int leaseOwner);

}
