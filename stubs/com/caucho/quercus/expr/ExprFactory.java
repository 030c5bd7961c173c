// Stand-in for the host's PHP interpreter core: the factory the PHP parser creates its nodes with.
package com.caucho.quercus.expr;

import com.caucho.quercus.Location;
import com.caucho.quercus.QuercusContext;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.program.ClassDef;
import com.caucho.quercus.program.FunctionInfo;
import com.caucho.quercus.statement.EchoStatement;
import com.caucho.quercus.statement.Statement;
import com.caucho.quercus.statement.TextStatement;

public class ExprFactory
{
  public Expr createLiteral(StringValue value)
  {
    return new LiteralExpr(value);
  }

  public Statement createText(Location location, StringValue text)
  {
    return new TextStatement(location, text);
  }

  public Statement createEcho(Location location, Expr expr)
  {
    return new EchoStatement(location, expr);
  }

  public FunctionInfo createFunctionInfo(QuercusContext quercus, ClassDef classDef, String name)
  {
    return new FunctionInfo(quercus, classDef, name);
  }
}
