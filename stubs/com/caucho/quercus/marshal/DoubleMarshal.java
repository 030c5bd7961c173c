// Stand-in for the host's PHP interpreter core: the interpreter's marshal for double.
package com.caucho.quercus.marshal;

public class DoubleMarshal extends Marshal
{
}
