/*
 * Lets a statement hand out its StatementGenerator for code generation.
 */
package com.caucho.quercus.statement;

public interface CompilingStatement
{
  public StatementGenerator getGenerator();
}
