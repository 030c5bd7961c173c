// Stand-in for the host's PHP interpreter core: the registry of modules and their functions.
package com.caucho.quercus.module;

import com.caucho.quercus.expr.ExprFactory;
import com.caucho.quercus.marshal.MarshalFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class ModuleContext
{
  private final ModuleContext _parent;
  private final HashMap<String,StaticFunction> _functionMap = new HashMap<String,StaticFunction>();

  private MarshalFactory _marshalFactory;
  private ExprFactory _exprFactory;

  public ModuleContext(ModuleContext parent, ClassLoader loader)
  {
    // The class loader is ignored in this stub, unlike Quercus, which keeps it.
    _parent = parent;
  }

  /**
   * Each public static method of the module becomes a PHP function of the same name.
   */
  public void addModule(QuercusModule module)
  {
    for (Method method : module.getClass().getMethods()) {
      if (Modifier.isStatic(method.getModifiers()))
        _functionMap.put(method.getName(), createStaticFunction(module, method));
    }
  }

  public StaticFunction findFunction(String name)
  {
    StaticFunction fun = _functionMap.get(name);

    return fun != null || _parent == null ? fun : _parent.findFunction(name);
  }

  public StaticFunction createStaticFunction(QuercusModule module, Method method)
  {
    return new StaticFunction(this, module, method);
  }

  public MarshalFactory getMarshalFactory()
  {
    if (_marshalFactory == null)
      _marshalFactory = new MarshalFactory(this);

    return _marshalFactory;
  }

  public ExprFactory getExprFactory()
  {
    if (_exprFactory == null)
      _exprFactory = new ExprFactory();

    return _exprFactory;
  }
}
