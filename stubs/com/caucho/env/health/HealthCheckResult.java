// Stand-in for the host: the result of one health check.
package com.caucho.env.health;

public class HealthCheckResult
{
  private final HealthStatus _status;
  private final String _message;
  private Throwable _exception;

  public HealthCheckResult(HealthStatus status)
  {
    this(status, null);
  }

  public HealthCheckResult(HealthStatus status, String message)
  {
    _status = status;
    _message = message;
  }

  public HealthStatus getStatus()
  {
    return _status;
  }

  public String getMessage()
  {
    return _message;
  }

  public void setException(Throwable exception)
  {
    _exception = exception;
  }

  public Throwable getException()
  {
    return _exception;
  }

  @Override
  public String toString()
  {
    return _status + (_message != null ? "[" + _message + "]" : "");
  }
}
