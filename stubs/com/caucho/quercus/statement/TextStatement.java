// Stand-in for the host's PHP interpreter core: the interpreted text block.
package com.caucho.quercus.statement;

import com.caucho.quercus.Location;
import com.caucho.quercus.env.StringValue;

public class TextStatement extends Statement
{
  private final StringValue _value;

  public TextStatement(Location location, StringValue value)
  {
    super(location);

    _value = value;
  }

  public StringValue getValue()
  {
    return _value;
  }
}
