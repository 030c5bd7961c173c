/*
 * Serializable value with no fields; toString prints only the class name.
 */
package com.caucho.cloud.elastic;

import java.io.Serializable;

public class ScalingStatus
  implements Serializable
{
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + "]";
  }
}
