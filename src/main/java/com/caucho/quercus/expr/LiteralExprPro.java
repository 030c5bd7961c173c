/*
 * Makes a string literal emit Java source for its own value. Each generator method writes the
 * literal's value and then appends the call that converts it for the context: printing to env, a
 * boolean, or a double.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * A literal that generates its value as a constant of the generated source.
 */
public class LiteralExprPro extends LiteralExpr implements ExprPro
{
  public LiteralExprPro(StringValue value)
  {
    super(value);
  }

  @Override
  public ExprGenerator getGenerator()
  {
    return GENERATOR;
  }

  /**
   * An instance field rather than a shared static one, because its methods read this literal's
   * value through getValue().
   */
  private final ExprGenerator GENERATOR = new ExprGenerator() {
    @Override
    public void generatePrint(PhpWriter out)
      throws IOException
    {
      out.print(getValue());
      out.print(".print(env)");
    }

    @Override
    public void generateBoolean(PhpWriter out)
      throws IOException
    {
      out.print(getValue());
      out.print(".toBoolean()");
    }

    @Override
    public void generateDouble(PhpWriter out)
      throws IOException
    {
      out.print(getValue());
      out.print(".toDouble()");
    }
  };
}
