// Stand-in for the host's PHP interpreter core: the interpreter context.
package com.caucho.quercus;

public class QuercusContext
{
}
