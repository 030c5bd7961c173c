/*
 * Echo statement that takes part in code generation through an inner generator. Analysis marks the
 * enclosing function as writing output and analyzes the echoed expression, and generation emits
 * that expression's print code as one statement. Only ExprPro expressions are accepted, and both
 * generator methods cast to that type.
 */
package com.caucho.quercus.statement;

import com.caucho.quercus.Location;
import com.caucho.quercus.expr.Expr;
import com.caucho.quercus.expr.ExprPro;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Represents a php echo statement.
 */
public class ProEchoStatement extends EchoStatement implements CompilingStatement
{
  /**
   * Create a new EchoStatement
   */
  public ProEchoStatement(Location location, Expr expr)
  {
    super(location, expr);

    // Rejecting other expressions here makes a bad tree fail when it is built rather than later,
    // when a cast is made.
    if (! (expr instanceof ExprPro))
      throw new IllegalArgumentException(expr + " (" + expr.getClass().getName() + ") needs to be a CompilingExpr");
  }

  @Override
  public StatementGenerator getGenerator()
  {
    return GENERATOR;
  }
  
  /**
   * Per-instance anonymous generator, so getLocation can reach this statement's location.
   */
  private StatementGenerator GENERATOR = new StatementGenerator() {
    protected Location getLocation() { return ProEchoStatement.this.getLocation(); }
    
    @Override
    public boolean analyze(AnalyzeInfo info)
    {
      info.getFunction().setOutUsed();
      
      ExprPro compilingExpr = (ExprPro) _expr;
      
      compilingExpr.getGenerator().analyze(info);
      
      return true;
    }
    
    @Override
    protected void generateImpl(PhpWriter out)
      throws IOException
    {
      ExprPro compilerExpr = (ExprPro) _expr;
      
      compilerExpr.getGenerator().generatePrint(out);

      out.println(";");
    }
  };
}
