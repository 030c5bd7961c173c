/*
 * Gives statement analysis the FunctionInfo of the function being compiled; the reference is set
 * once at construction and never changes.
 */
package com.caucho.quercus.gen;

import com.caucho.quercus.program.FunctionInfo;

/**
 * The analysis state of the function being compiled.
 */
public class AnalyzeInfo
{
  private final FunctionInfo _function;

  public AnalyzeInfo(FunctionInfo function)
  {
    _function = function;
  }

  public FunctionInfo getFunction()
  {
    return _function;
  }
}
