// Stand-in for the host's PHP interpreter core: marks a class whose public methods are PHP functions.
package com.caucho.quercus.module;

public interface QuercusModule
{
}
