/*
 * Passes text to a Writer unchanged, except that a StringValue is turned into a Java string
 * literal wrapped in a ConstStringValue constructor.
 */
package com.caucho.quercus.gen;

import com.caucho.quercus.env.StringValue;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes generated Java source.
 */
public class PhpWriter
{
  private final Writer _out;

  public PhpWriter(Writer out)
  {
    _out = out;
  }

  public void print(String s)
    throws IOException
  {
    _out.write(s);
  }

  public void println(String s)
    throws IOException
  {
    _out.write(s);
    _out.write('\n');
  }

  /**
   * Writes a Java expression whose value is the string, never the raw text.
   */
  public void print(StringValue value)
    throws IOException
  {
    String text = value.toString();

    print("new ConstStringValue(\"");

    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);

      // Quote, backslash and the three common whitespace controls get their short escapes, so the
      // generated literal stays valid Java.
      switch (ch) {
      case '"': print("\\\""); break;
      case '\\': print("\\\\"); break;
      case '\n': print("\\n"); break;
      case '\r': print("\\r"); break;
      case '\t': print("\\t"); break;
      default:
        if (ch < 0x20 || ch > 0x7e)
          print(String.format("\\u%04x", (int) ch));
        else
          _out.write(ch);
      }
    }

    print("\")");
  }
}
