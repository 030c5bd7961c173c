/*
 * Supplies the double conversion used when generating Java source for calls. An argument is
 * written as the expression's double form, and a result is opened with DoubleValue.create( and
 * closed with a parenthesis, so the result code must be printed between generateResultStart and
 * generateResultEnd. Bytecode generation is off, and its two methods throw naming this class.
 */
package com.caucho.quercus.marshal;

import com.caucho.bytecode.CodeWriterAttribute;
import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Converts to a double.
 */
public class ProDoubleMarshal extends DoubleMarshal implements ProMarshal
{
  /**
   * Single shared instance of this marshal.
   */
  public static final Marshal MARSHAL = new ProDoubleMarshal();
  
  //
  // source code generation
  //

  @Override
  public void generate(PhpWriter out, ExprGenerator expr, Class argClass)
    throws IOException
  {
    expr.generateDouble(out);
  }

  @Override
  public void generateResultStart(PhpWriter out)
    throws IOException
  {
    out.print("DoubleValue.create(");
  }

  @Override
  public void generateResultEnd(PhpWriter out)
    throws IOException
  {
    out.print(")");
  }
  
  //
  // generation
  //

  @Override
  public boolean isByteCodeGenerator()
  {
    return false;
  }

  @Override
  public void generateMarshal(CodeWriterAttribute code, int argIndex)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }

  @Override
  public void generateUnmarshal(CodeWriterAttribute code)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }
}
