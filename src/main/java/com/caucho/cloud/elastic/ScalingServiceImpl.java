/*
 * Configuration entry point that forwards the server timeout to the current ElasticCloudSystem and
 * asks it to create its actors after construction. Construction fails inside a non-watchdog Resin
 * that has no such system. Outside Resin, or in the watchdog, the system may be null, and in that
 * case every method does nothing.
 */
package com.caucho.cloud.elastic;

import com.caucho.config.ConfigException;
import com.caucho.config.types.Period;
import com.caucho.server.resin.Resin;
import com.caucho.util.L10N;

import javax.annotation.PostConstruct;

public class ScalingServiceImpl
{
  private static final L10N L = new L10N(ScalingServiceImpl.class);

  private ElasticCloudSystem _system;

  public ScalingServiceImpl()
  {
    Resin resin = Resin.getCurrent();

    ElasticCloudSystem system = ElasticCloudSystem.getCurrent();

    if (system == null && resin != null && ! resin.isWatchdog()) {
      throw new ConfigException(L.l("{0} requires an active {1}. {1} is only available in Resin Pro with a valid license.", getClass().getSimpleName(), ElasticCloudSystem.class.getSimpleName()));
    }

    _system = system;
  }

  public void setServerTimeout(Period timeout)
  {
    if (_system != null)
      _system.setServerTimeout(timeout);
  }

  @PostConstruct
  public void init()
  {
    if (_system != null)
      _system.createActor();
  }
}
