// Stand-in for the host's PHP interpreter core: what the analysis knows of one function.
package com.caucho.quercus.program;

import com.caucho.quercus.QuercusContext;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.expr.VarInfo;

import java.util.LinkedHashMap;

public class FunctionInfo
{
  private final QuercusContext _quercus;
  private final ClassDef _classDef;
  private final String _name;

  private final LinkedHashMap<String,VarInfo> _varMap = new LinkedHashMap<String,VarInfo>();
  private boolean _isOutUsed;

  public FunctionInfo(QuercusContext quercus, ClassDef classDef, String name)
  {
    _quercus = quercus;
    _classDef = classDef;
    _name = name;
  }

  public QuercusContext getQuercus()
  {
    return _quercus;
  }

  public ClassDef getDeclaringClass()
  {
    return _classDef;
  }

  public String getName()
  {
    return _name;
  }

  public void setOutUsed()
  {
    _isOutUsed = true;
  }

  public boolean isOutUsed()
  {
    return _isOutUsed;
  }

  /**
   * Returns the variable's record, creating it on first sight.
   */
  public VarInfo createVar(StringValue name)
  {
    VarInfo var = _varMap.get(name.toString());

    if (var == null) {
      var = createVarInfo(name);
      _varMap.put(name.toString(), var);
    }

    return var;
  }

  public FunctionInfo copy()
  {
    FunctionInfo copy = createCopy();

    copy._isOutUsed = _isOutUsed;

    for (VarInfo var : _varMap.values())
      copy.createVar(var.getName());

    return copy;
  }

  protected FunctionInfo createCopy()
  {
    return new FunctionInfo(_quercus, _classDef, _name);
  }

  protected VarInfo createVarInfo(StringValue name)
  {
    return new VarInfo(name, this);
  }
}
