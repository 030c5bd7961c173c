/*
 * Raw text block that takes part in code generation. Analysis only marks the enclosing function as
 * writing output. Generation writes the stored text value followed by a print(env) call on it,
 * which ends the statement.
 */
package com.caucho.quercus.statement;

import com.caucho.quercus.Location;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Represents a raw Php text block.  When executed, writes the text block.
 */
public class ProTextStatement extends TextStatement implements CompilingStatement
{
  /**
   * Creates a new TextStatement
   */
  public ProTextStatement(Location location, StringValue value)
  {
    super(location, value);
  }

  @Override
  public StatementGenerator getGenerator()
  {
    return GENERATOR;
  }
  
  /**
   * Created per statement, so getLocation can return this statement's location.
   */
  private StatementGenerator GENERATOR = new StatementGenerator() {
    protected Location getLocation() { return ProTextStatement.this.getLocation(); }
    
    @Override
    public boolean analyze(AnalyzeInfo info)
    {
      info.getFunction().setOutUsed();
      
      return true;
    }
    
    @Override
    protected void generateImpl(PhpWriter out)
      throws IOException
    {
      out.print(getValue());
      out.println(".print(env);");      
    }
  };
}
