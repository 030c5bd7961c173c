// Stand-in for the host: the bytecode writer of a method (no member is called).
package com.caucho.bytecode;

public class CodeWriterAttribute
{
}
