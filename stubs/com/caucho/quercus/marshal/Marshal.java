// Stand-in for the host's PHP interpreter core: converts between PHP values and a Java type.
package com.caucho.quercus.marshal;

public abstract class Marshal
{
}
