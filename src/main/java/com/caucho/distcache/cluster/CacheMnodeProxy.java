package com.caucho.distcache.cluster;

import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.server.distcache.CacheUpdateWithSource;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.vfs.StreamSource;

/**
 * Operations sent between servers to the actor registered under the shared name. The second byte
 * array is the cache key hash.
 */
public interface CacheMnodeProxy
{
  /**
   * Synchronous form of localGet; the overload below replies through a callback instead.
   */
  public CacheUpdateWithSource localGet(byte []keyHash,
                                        byte []cacheHash,
                                        long version,
                                        int server);
  
  public void localGet(byte []keyHash,
                       byte []cacheHash,
                       long version,
                       int server,
                       ReplyCallback<CacheUpdateWithSource> callback);

  /**
   * Stores an update that has already been routed, without forwarding it to other servers.
   */
  public void localPut(byte []keyHash,
                       byte []cacheHash,
                       MnodeUpdate mnodeUpdate,
                       StreamSource source);

  /**
   * Primary distributed put operation for a cache key broadcast
   *
   * @param keyHash (serialized key)
   * @param cacheHash (serialized cache key)
   * @param mnodeUpdate version, leaseOwner, and timestamp
   * @param leaseOwner elected owner of the primary key's lease
   * @param sourceBlob input stream of value
   * @param callback future for the callback result.  The actual stored data
   * is an input stream, but the serialized cookie must be send back
   * here
   */
  public void triadPut(byte []keyHash,
                       byte []cacheHash,
                       MnodeUpdate mnodeUpdate,
                       int leaseOwner,
                       StreamSource sourceBlob,
                       ReplyCallback<MnodeUpdate> callback);
  
  /**
   * The Boolean reply reports whether the put was applied after comparing against testValue.
   */
  public void triadCompareAndPut(byte []keyHash,
                                 byte []cacheHash,
                                 long testValue,
                            MnodeUpdate mnodeUpdate,
                            StreamSource source,
                            ReplyCallback<Boolean> result);


  /**
   * Distributed getAndPut operation for a cache key broadcast
   *
   * @param keyHash (serialized key)
   * @param cacheHash (serialized cache key)
   * @param mnodeUpdate version and timestamp for the value
   * @param source input stream of value
   * @param result future for the callback result.
   */
  public void triadGetAndPut(byte []keyHash,
                             byte []cacheHash,
                             MnodeUpdate mnodeUpdate,
                             StreamSource source,
                             ReplyCallback<CacheUpdateWithSource> result);



  /**
   * delta is last access time minus the sender's current time, so it is relative to the sender's
   * clock, not an absolute time.
   */
  public void triadUpdateTime(byte []keyHash,
                              byte []cacheHash,
                              long version,
                              long expireTimeout,
                              long delta);
  
  /**
   * Applies the same relative time change on the receiving server only.
   */
  public void localUpdateTime(byte []keyHash,
                              byte []cacheHash,
                              long version,
                              long expireTimeout,
                              long delta);
}
