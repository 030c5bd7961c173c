/*
 * Function info whose copies stay ProFunctionInfo and whose variables are tracked as InfoVarPro
 * entries.
 */
package com.caucho.quercus.program;

import com.caucho.quercus.QuercusContext;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.expr.InfoVarPro;
import com.caucho.quercus.expr.VarInfo;

public class ProFunctionInfo extends FunctionInfo
{
  public ProFunctionInfo(QuercusContext quercus, ClassDef classDef, String name)
  {
    super(quercus, classDef, name);
  }

  @Override
  protected FunctionInfo createCopy()
  {
    // The copy is rebuilt from the context, declaring class and name only.
    return new ProFunctionInfo(getQuercus(), getDeclaringClass(), getName());
  }

  @Override
  protected VarInfo createVarInfo(StringValue name)
  {
    return new InfoVarPro(name, this);
  }
}
