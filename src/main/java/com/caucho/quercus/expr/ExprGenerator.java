package com.caucho.quercus.expr;

import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Generates the Java source of one expression.
 */
abstract public class ExprGenerator
{
  /**
   * Records what the expression uses in the function being analyzed.
   */
  public void analyze(AnalyzeInfo info)
  {
  }

  /**
   * Emits the code printing the value to env, without the statement's semicolon.
   */
  abstract public void generatePrint(PhpWriter out)
    throws IOException;

  /**
   * Emits a Java expression of type boolean.
   */
  abstract public void generateBoolean(PhpWriter out)
    throws IOException;

  /**
   * Emits a Java expression of type double.
   */
  abstract public void generateDouble(PhpWriter out)
    throws IOException;
}
