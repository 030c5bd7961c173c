// Stand-in for the host's PHP interpreter core: the interpreter's marshal for boolean.
package com.caucho.quercus.marshal;

public class BooleanMarshal extends Marshal
{
}
