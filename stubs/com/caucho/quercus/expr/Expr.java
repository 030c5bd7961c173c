// Stand-in for the host's PHP interpreter core: a PHP expression node.
package com.caucho.quercus.expr;

public abstract class Expr
{
}
