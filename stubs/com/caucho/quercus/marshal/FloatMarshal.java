// Stand-in for the host's PHP interpreter core: the interpreter's marshal for float.
package com.caucho.quercus.marshal;

public class FloatMarshal extends Marshal
{
}
