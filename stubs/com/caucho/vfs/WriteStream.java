// Stand-in for the host: buffered text output over a java.io.Writer.
package com.caucho.vfs;

import java.io.IOException;
import java.io.Writer;

/**
 * Each print goes straight to the wrapped Writer with no buffer and no flush or close, unlike
 * Resin's buffered WriteStream.
 */
public class WriteStream
{
  private final Writer _out;

  public WriteStream(Writer out)
  {
    _out = out;
  }

  public void print(String s) throws IOException
  {
    _out.write(String.valueOf(s));
  }

  public void print(char ch) throws IOException
  {
    _out.write(ch);
  }

  public void println(String s) throws IOException
  {
    print(s);
    println();
  }

  public void println() throws IOException
  {
    _out.write('\n');
  }
}
