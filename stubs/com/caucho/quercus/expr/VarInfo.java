// Stand-in for the host's PHP interpreter core: what the analysis knows of one variable.
package com.caucho.quercus.expr;

import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.program.FunctionInfo;

public class VarInfo
{
  private final StringValue _name;

  public VarInfo(StringValue name, FunctionInfo function)
  {
    _name = name;
  }

  public StringValue getName()
  {
    return _name;
  }
}
