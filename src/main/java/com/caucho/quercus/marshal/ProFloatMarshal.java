/*
 * Supplies the float conversion for generated Java source. Arguments come from the expression's
 * double form narrowed with a cast, and results reuse the DoubleValue.create(...) wrapper.
 * Bytecode generation is off, and its methods throw.
 */
package com.caucho.quercus.marshal;

import com.caucho.bytecode.CodeWriterAttribute;
import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Converts to a float.
 */
public class ProFloatMarshal extends FloatMarshal implements ProMarshal
{
  public static final Marshal MARSHAL = new ProFloatMarshal();
  
  //
  // source code generation
  //

  @Override
  public void generate(PhpWriter out, ExprGenerator expr, Class argClass)
    throws IOException
  {
    // The outer parentheses make the cast cover the whole expression: an expression printed as a +
    // b becomes (float) (a + b), whereas (float) a + b would cast only a.
    out.print("(float) (");
    expr.generateDouble(out);
    out.print(")");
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
