/*
 * Lets an expression hand out the generator that writes its Java source.
 */
package com.caucho.quercus.expr;

/**
 * An expression that supplies an ExprGenerator for source code generation.
 */
public interface ExprPro
{
  public ExprGenerator getGenerator();
}
