/*
 * Adds no state or behavior to VarInfo; it only passes the name and owning function to it.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.program.FunctionInfo;

/**
 * What the compiler knows of one variable.
 */
public class InfoVarPro extends VarInfo
{
  public InfoVarPro(StringValue name, FunctionInfo function)
  {
    super(name, function);
  }
}
