// Stand-in for the host: hexadecimal text of bytes.
package com.caucho.util;

public class Hex
{
  public static String toHex(byte []bytes, int offset, int length)
  {
    StringBuilder sb = new StringBuilder();

    for (int i = offset; i < offset + length && i < bytes.length; i++)
      sb.append(String.format("%02x", bytes[i] & 0xff));

    return sb.toString();
  }
}
