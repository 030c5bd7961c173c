// Stand-in for the host: the status of a health check.
package com.caucho.env.health;

/**
 * Resin's enum also has CRITICAL and FATAL.
 */
public enum HealthStatus
{
  OK,
  WARNING,
  UNKNOWN;
}
