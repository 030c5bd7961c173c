// Stand-in for the host's PHP interpreter core: hands out the marshal of a Java type (here only boolean, double and float).
package com.caucho.quercus.marshal;

import com.caucho.quercus.module.ModuleContext;

public class MarshalFactory
{
  public MarshalFactory(ModuleContext context)
  {
  }

  public Marshal create(Class<?> type)
  {
    if (type == boolean.class || type == Boolean.class)
      return new BooleanMarshal();
    else if (type == double.class || type == Double.class)
      return new DoubleMarshal();
    else if (type == float.class || type == Float.class)
      return new FloatMarshal();
    else
      throw new UnsupportedOperationException("no marshal for " + type.getName());
  }
}
