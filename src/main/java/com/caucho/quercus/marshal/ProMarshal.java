/*
 * Describes a marshal that emits code. generate writes one argument converted to argClass, and
 * generateResultStart and generateResultEnd are written before and after a call expression to wrap
 * its result. The remaining methods work on bytecode instead.
 */
package com.caucho.quercus.marshal;

import com.caucho.bytecode.CodeWriterAttribute;
import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * A marshal that generates Java source: argument conversion and result wrapping.
 */
public interface ProMarshal
{
  public void generate(PhpWriter out, ExprGenerator expr, Class argClass)
    throws IOException;

  public void generateResultStart(PhpWriter out)
    throws IOException;

  public void generateResultEnd(PhpWriter out)
    throws IOException;

  public boolean isByteCodeGenerator();

  public void generateMarshal(CodeWriterAttribute code, int argIndex);

  public void generateUnmarshal(CodeWriterAttribute code);
}
