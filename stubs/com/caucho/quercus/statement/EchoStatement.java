// Stand-in for the host's PHP interpreter core: the interpreted echo statement.
package com.caucho.quercus.statement;

import com.caucho.quercus.Location;
import com.caucho.quercus.expr.Expr;

public class EchoStatement extends Statement
{
  protected final Expr _expr;

  public EchoStatement(Location location, Expr expr)
  {
    super(location);

    _expr = expr;
  }
}
