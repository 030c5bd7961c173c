// Stand-in for the host: the state of a server in its pod.
package com.caucho.cloud.topology;

public enum CloudServerState
{
  ACTIVE,
  DISABLED,
  DISABLED_SOFT;
}
