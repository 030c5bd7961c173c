/*
 * Adds elastic scaling to a server's systems: it holds the server timeout and, on each start,
 * creates a ScalingManager. A call to createActor is remembered, so the scaling actors are created
 * whether it comes before or after start. Stop marks the system closed and closes the manager.
 */
package com.caucho.cloud.elastic;

import com.caucho.cloud.globalcache.GlobalCacheSystem;
import com.caucho.config.types.Period;
import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

/**
 * Elastic scaling of the server's pod. The ScalingManager is created at start, after the
 * configuration has set the server timeout, and needs a started GlobalCacheSystem.
 */
public class ElasticCloudSystem extends AbstractResinSubSystem
{
  /**
   * Starting one step after the global cache ensures that it is running when the manager is
   * created.
   */
  public static final int START_PRIORITY = GlobalCacheSystem.START_PRIORITY + 1;

  /**
   * Defaults to 900000 ms, 15 minutes, until setServerTimeout replaces it.
   */
  private long _serverTimeout = 15 * 60 * 1000L;

  private ScalingManager _manager;
  /**
   * Lets start create the actors when createActor was called before a manager existed.
   */
  private boolean _isActorRequested;
  /**
   * Volatile, because it is read by threads other than the one that calls start and stop.
   */
  private volatile boolean _isClosed;

  private ElasticCloudSystem()
  {
  }

  public static ElasticCloudSystem getCurrent()
  {
    return ResinSystem.getCurrentService(ElasticCloudSystem.class);
  }

  public static ElasticCloudSystem createAndAddService()
  {
    ResinSystem system = preCreate(ElasticCloudSystem.class);

    ElasticCloudSystem elasticSystem = new ElasticCloudSystem();
    system.addService(ElasticCloudSystem.class, elasticSystem);

    return elasticSystem;
  }

  public long getServerTimeout()
  {
    return _serverTimeout;
  }

  public void setServerTimeout(Period timeout)
  {
    _serverTimeout = timeout.getPeriod();
  }

  public boolean isClosed()
  {
    return _isClosed;
  }

  /**
   * The manager, for the host's administration; null before start.
   */
  public ScalingManager getScalingManager()
  {
    return _manager;
  }

  /**
   * Creates the scaling actors now, or when start creates the manager.
   */
  public void createActor()
  {
    _isActorRequested = true;

    if (_manager != null)
      _manager.createActor();
  }

  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }

  @Override
  public void start()
  {
    // Cleared so that a stopped system can be started again.
    _isClosed = false;

    _manager = new ScalingManager(this);

    if (_isActorRequested)
      _manager.createActor();
  }

  @Override
  public void stop()
  {
    _isClosed = true;

    if (_manager != null)
      _manager.close();
  }
}
