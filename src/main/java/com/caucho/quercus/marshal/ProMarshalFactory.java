/*
 * Changes marshal selection so that boolean, double and float types, primitive or boxed, get
 * shared source-generating marshals. Every other type falls back to the parent factory unchanged.
 */
package com.caucho.quercus.marshal;

import com.caucho.quercus.module.ModuleContext;

/**
 * Hands out the marshals that generate Java source where there is one.
 */
public class ProMarshalFactory extends MarshalFactory
{
  public ProMarshalFactory(ModuleContext context)
  {
    super(context);
  }

  @Override
  public Marshal create(Class<?> type)
  {
    if (type == boolean.class || type == Boolean.class)
      return ProBooleanMarshal.MARSHAL;
    else if (type == double.class || type == Double.class)
      return ProDoubleMarshal.MARSHAL;
    else if (type == float.class || type == Float.class)
      return ProFloatMarshal.MARSHAL;
    else
      return super.create(type);
  }
}
