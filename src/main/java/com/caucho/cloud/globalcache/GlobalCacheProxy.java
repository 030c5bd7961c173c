package com.caucho.cloud.globalcache;

import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.distcache.cluster.DataPut;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.vfs.StreamSource;

/**
 * Proxy for the GlobalCache  API.
 * 
 * <code>
 * GlobalCacheProxy proxy;
 * proxy.getData(...);
 * </code>
 */
public interface GlobalCacheProxy
{
  /**
   * Actor name shared by both sides: the manager creates its proxies and registers its actor
   * under it.
   */
  public static final String UID = "global-cache";
  
  /**
   * Stores a new data value.
   * 
   * @param key the data key
   * @param update item version/hash
   */
  public void pushData(String cluster, 
                       int podIndex,
                       String key,
                       MnodeUpdate update,
                       StreamSource source,
                       ReplyCallback<Boolean> callback);
  
  /**
   * Fetches a data value.
   * 
   * @param cluster the data cluster.
   * @param valueDataId the data id/hash
   */
  public void getData(String cluster,
                      long valueDataId,
                      ReplyCallback<DataPut> result);
  
  /**
   * Notifies the triad that the server is available.
   */
  public void ping();
  
  /**
   * Notifies the server that updates have occurred.
   */
  public void notifyUpdate(ReplyCallback<Boolean> callback);
}
