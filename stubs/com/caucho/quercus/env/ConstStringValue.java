// Stand-in for the host's PHP interpreter core: a constant PHP string.
package com.caucho.quercus.env;

public class ConstStringValue extends StringValue
{
  private final String _value;

  public ConstStringValue(String value)
  {
    _value = value;
  }

  @Override
  public String toString()
  {
    return _value;
  }
}
