/*
 * Lets a function hand out the FunctionGenerator used to compile it.
 */
package com.caucho.quercus.program;

public interface CompilingFunction
{
  public FunctionGenerator getGenerator();
}
