/*
 * Module context that swaps in the Pro variants: each static module function becomes a
 * ProStaticFunction, and the marshal and expression factories are ProMarshalFactory and
 * ExprFactoryPro. Both factories are built once per context after the parent constructor runs, and
 * every later call returns them.
 */
package com.caucho.quercus.module;

import com.caucho.quercus.expr.ExprFactory;
import com.caucho.quercus.expr.ExprFactoryPro;
import com.caucho.quercus.marshal.MarshalFactory;
import com.caucho.quercus.marshal.ProMarshalFactory;
import com.caucho.quercus.program.ProStaticFunction;

import java.lang.reflect.Method;

public class ProResinModuleContext extends ResinModuleContext
{
  private ExprFactory _exprFactory;
  private MarshalFactory _marshalFactory;
  
  public ProResinModuleContext(ModuleContext parent, ClassLoader loader)
  {
    super(parent, loader);
    
    // The marshal factory receives this context as its owner.
    _marshalFactory = new ProMarshalFactory(this);
    _exprFactory = new ExprFactoryPro();
  }
  
  @Override
  public StaticFunction createStaticFunction(QuercusModule module, 
                                             Method method)
  {
    return new ProStaticFunction(this, module, method);
  }

  @Override
  public MarshalFactory getMarshalFactory()
  {
    return _marshalFactory;
  }
  
  @Override
  public ExprFactory getExprFactory()
  {
    return _exprFactory;
  }

}
