/*
 * Overrides the factory methods used by Start.php so that literals, text and echo statements, and
 * function info come in the Pro variants. Start.php depends on this: it casts the literal and the
 * statements to ExprPro and CompilingStatement to reach their generators.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.Location;
import com.caucho.quercus.QuercusContext;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.program.ClassDef;
import com.caucho.quercus.program.FunctionInfo;
import com.caucho.quercus.program.ProFunctionInfo;
import com.caucho.quercus.statement.ProEchoStatement;
import com.caucho.quercus.statement.ProTextStatement;
import com.caucho.quercus.statement.Statement;

/**
 * Creates the nodes that can generate Java source.
 */
public class ExprFactoryPro extends ExprFactory
{
  @Override
  public Expr createLiteral(StringValue value)
  {
    // Start.php casts this result to ExprPro to get its generator.
    return new LiteralExprPro(value);
  }

  @Override
  public Statement createText(Location location, StringValue text)
  {
    // Start.php casts the statement to CompilingStatement to analyze and generate it.
    return new ProTextStatement(location, text);
  }

  @Override
  public Statement createEcho(Location location, Expr expr)
  {
    return new ProEchoStatement(location, expr);
  }

  @Override
  public FunctionInfo createFunctionInfo(QuercusContext quercus, ClassDef classDef, String name)
  {
    return new ProFunctionInfo(quercus, classDef, name);
  }
}
