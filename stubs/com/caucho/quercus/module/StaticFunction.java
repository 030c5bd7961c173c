// Stand-in for the host's PHP interpreter core: a PHP function backed by a module's Java method, with a marshal per parameter.
package com.caucho.quercus.module;

import com.caucho.quercus.marshal.Marshal;
import com.caucho.quercus.marshal.MarshalFactory;

import java.lang.reflect.Method;

public class StaticFunction
{
  private final Method _method;
  private final Marshal []_argMarshals;
  private final Marshal _returnMarshal;

  public StaticFunction(ModuleContext context, QuercusModule module, Method method)
  {
    _method = method;

    MarshalFactory factory = context.getMarshalFactory();
    Class<?> []params = method.getParameterTypes();

    _argMarshals = new Marshal[params.length];
    for (int i = 0; i < params.length; i++)
      _argMarshals[i] = factory.create(params[i]);

    _returnMarshal = factory.create(method.getReturnType());
  }

  public Method getMethod()
  {
    return _method;
  }

  public Marshal []getArgMarshals()
  {
    return _argMarshals;
  }

  public Marshal getReturnMarshal()
  {
    return _returnMarshal;
  }
}
