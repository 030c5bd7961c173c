// Stand-in for the host's PHP interpreter core: a PHP string value; toString() is its text.
package com.caucho.quercus.env;

public abstract class StringValue
{
}
