/*
 * Answers data requests on a triad server. A DataGet is answered from the local data manager, and
 * the put variants store the incoming stream under its value hash. Queries are acknowledged with a
 * DataAck, while dataPutMessage stores without replying. A DataPutTriad is also forwarded, after
 * the ack, to the other triad servers as a plain DataPut. A failed DataPutTriad delivery is
 * retried once to all of them.
 */
package com.caucho.server.distcache;

import com.caucho.bam.BamError;
import com.caucho.bam.Message;
import com.caucho.bam.MessageError;
import com.caucho.bam.Query;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server-side handling of the data messages for the cache data store.
 */
public class CacheDataTriadActor extends CacheDataActor
{
  private final static Logger log
    = Logger.getLogger(CacheDataTriadActor.class.getName());

  private CacheDataManager _dataManager;
  
  CacheDataTriadActor(CloudServer selfServer,
								      CacheDataManager service)
  {
    super(selfServer, service);
    
    _dataManager = service;
  }

  @Query
  public void dataGet(long id, String to, String from, 
                      DataGet msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " @Query " + msg + " from=" + from);

    HashKey valueHash = new HashKey(msg.getValue());

    DataStreamSource dataSource = _dataManager.createDataSource(valueHash);

    // With no local copy the reply payload is null, which the requesting CacheDataActor treats as
    // nothing to save.
    if (dataSource == null) {
      getBroker().queryResult(id, from, getAddress(), null);
      return;
    }

    StreamSource source = new StreamSource(dataSource);

    DataPut dataPut = new DataPut(valueHash.getHash(), source);

    getBroker().queryResult(id, from, getAddress(), dataPut);
  }
  
  @Query
  public void dataPut(long id, String to, String from, 
                      DataPut msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " @Query " + msg + " from=" + from);
    
    HashKey valueHash = new HashKey(msg.getValue());
    
    _dataManager.saveData(valueHash, msg.getStreamSource());
    
    getBroker().queryResult(id, from, to, new DataAck(msg.getValue()));
  }
  
  @Message
  public void dataPutMessage(String to, String from, DataPut msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " @Message " + msg + " from=" + from);
    
    HashKey valueHash = new HashKey(msg.getValue());
    
    _dataManager.saveData(valueHash, msg.getStreamSource());
  }
  
  @Query
  public void dataPutTriad(long id, String to, String from, 
                           DataPutTriad msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " @Query " + msg + " from=" + from);
    
    HashKey valueHash = new HashKey(msg.getValue());
    
    _dataManager.saveData(valueHash, msg.getStreamSource());
    
    // The sender is acknowledged first, so its reply does not depend on the backup messages sent
    // below.
    getBroker().queryResult(id, from, to, new DataAck(msg.getValue()));
    
    backupDataTriad(valueHash);
  }
  
  private void backupDataTriad(HashKey valueHash)
  {
    // Rereads the just-saved data from the local store, so the backup streams what this server now
    // holds.
    DataStreamSource dataSource = _dataManager.createDataSource(valueHash);

    StreamSource source = new StreamSource(dataSource);

    DataPut dataPut = new DataPut(valueHash.getHash(), source);
    
    getBamSender().messageAllTriadRemote(dataPut);
  }
  
  @MessageError
  public void dataError(String to, String from, DataPut msg, BamError error)
  {
  }
  
  @MessageError
  public void dataError(String to, String from, DataPutTriad msg, BamError error)
  {
    // The resend flag ends the retries: a resend that fails again is dropped, so each DataPutTriad
    // is retried at most once.
    if (msg.isResend())
      return;

    DataPutTriad msgResend = new DataPutTriad(msg, true);
    
    getBamSender().messageAllTriadRemote(msgResend);
    
  }
}
