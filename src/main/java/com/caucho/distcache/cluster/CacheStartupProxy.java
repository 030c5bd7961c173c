/*
 * Remote calls for the startup exchange: a request for recent updates, answered through the
 * callback, and delivery of one cache entry per call.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.query.QueryCallback;
import com.caucho.server.distcache.MnodeValue;

public interface CacheStartupProxy
{
  void requestStartupUpdates(String address,
                             long delta,
                             QueryCallback cb);

  void startupCachePut(byte []keyHash,
                      byte []cacheKeyHash,
                      MnodeValue value,
                      long accessTime);
}
