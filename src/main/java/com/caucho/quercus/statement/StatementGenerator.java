/*
 * Statement code generation runs in two steps: analyze reports through its result whether control
 * can fall through, and generate writes the Java source by delegating to generateImpl, which
 * subclasses implement.
 */
package com.caucho.quercus.statement;

import com.caucho.quercus.Location;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Generates the Java source of one statement.
 */
abstract public class StatementGenerator
{
  abstract protected Location getLocation();

  /**
   * Analyzes the statement; returns true if it can complete normally.
   */
  abstract public boolean analyze(AnalyzeInfo info);

  public void generate(PhpWriter out)
    throws IOException
  {
    generateImpl(out);
  }

  abstract protected void generateImpl(PhpWriter out)
    throws IOException;
}
