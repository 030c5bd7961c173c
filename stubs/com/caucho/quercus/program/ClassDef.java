// Stand-in for the host's PHP interpreter core: a PHP class definition.
package com.caucho.quercus.program;

public abstract class ClassDef
{
}
