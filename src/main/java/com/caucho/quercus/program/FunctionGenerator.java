/*
 * Subclasses write one complete call expression, given one expression generator per argument in
 * parameter order.
 */
package com.caucho.quercus.program;

import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Generates the Java source of a call of a function.
 */
abstract public class FunctionGenerator
{
  abstract public void generateCall(PhpWriter out, ExprGenerator []args)
    throws IOException;
}
