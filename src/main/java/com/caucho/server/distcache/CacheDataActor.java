/*
 * Fetches and pushes cache value data by value hash, addressing the triad that owns that hash.
 * loadTriadData waits for the first remote triad server's reply and stores any returned stream
 * through the data manager. loadTriadDataBackground sends the same DataGet and stores the reply
 * later through SaveCallback. saveTriadData streams the locally held data out as a DataPutTriad.
 */
package com.caucho.server.distcache;

import com.caucho.bam.query.AbstractQueryCallback;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.io.Serializable;

/**
 * Actor for loading and saving cache data through the triad.
 */
public class CacheDataActor extends AbstractCloudActor
{
  private CacheDataManager _dataManager;
  
  CacheDataActor(CloudServer selfServer,
                 CacheDataManager dataManager)
  {
    super("cluster-cache-data", selfServer.getPod());
    
    _dataManager = dataManager;
  }

  /**
   * Blocks until the query answers; a null reply stores nothing, and the method returns false in
   * both cases.
   */
  boolean loadTriadData(HashKey valueHash)
  {
    TriadOwner owner = TriadOwner.getHashOwner(valueHash.getHash());
    
    DataGet dataGet = new DataGet(getAddress(), valueHash.getHash());
    
    DataPut result
      = (DataPut) getBamSender().queryTriadFirstRemote(owner, dataGet);
    
    if (result != null) {
      _dataManager.saveData(valueHash, result.getStreamSource());
    }
    
    return false;
  }
  
  boolean loadTriadDataBackground(HashKey valueHash)
  {
    TriadOwner owner = TriadOwner.getHashOwner(valueHash.getHash());
    
    DataGet dataGet = new DataGet(getAddress(), valueHash.getHash());
    
    QueryCallback saveCallback = new SaveCallback();
    
    getBamSender().queryTriadFirstRemote(owner, dataGet, saveCallback);
    
    return false;
  }
  
  void saveTriadData(HashKey valueHash, int flags)
  {
    DataStreamSource dataSource = _dataManager.createDataSource(valueHash);
    
    StreamSource source = new StreamSource(dataSource);
    
    DataPut dataMsg = new DataPutTriad(valueHash.getHash(), source);
    
    // The no-op callback discards the acknowledgement; the receiving triad server saves the data
    // and then copies it to the rest of its triad.
    QueryCallback cb = new AbstractQueryCallback();
    
    TriadOwner owner = TriadOwner.getHashOwner(valueHash.getHash());
    
    getBamSender().queryTriadFirstRemote(owner, dataMsg, cb);
  }
  
  class SaveCallback extends AbstractQueryCallback
  {
    @Override
    public void onQueryResult(String to, String from,
                              Serializable payload)
    {
      // The key is rebuilt from the payload's own value hash rather than taken from the request; a
      // null payload means the owner had no data.
      DataPut put = (DataPut) payload;
      
      if (put != null) {
        _dataManager.saveData(new HashKey(put.getValue()), 
                              put.getStreamSource());
      }
    }
  }
}
