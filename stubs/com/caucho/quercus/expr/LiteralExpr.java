// Stand-in for the host's PHP interpreter core: a literal PHP expression.
package com.caucho.quercus.expr;

import com.caucho.quercus.env.StringValue;

public class LiteralExpr extends Expr
{
  private final StringValue _value;

  public LiteralExpr(StringValue value)
  {
    _value = value;
  }

  public StringValue getValue()
  {
    return _value;
  }

  @Override
  public String toString()
  {
    return "LiteralExpr[" + _value + "]";
  }
}
