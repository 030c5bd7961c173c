// Stand-in for the host: the owner of a key, an ordered pair of the triad servers A, B and C
// (index 0, 1 and 2): the primary, then the secondary, then the remaining tertiary.
package com.caucho.cloud.topology;

import java.util.Arrays;

public enum TriadOwner
{
  A_B(0, 1),
  A_C(0, 2),
  B_A(1, 0),
  B_C(1, 2),
  C_A(2, 0),
  C_B(2, 1);

  private final int _primary;
  private final int _secondary;

  TriadOwner(int primary, int secondary)
  {
    _primary = primary;
    _secondary = secondary;
  }

  public static TriadOwner getHashOwner(byte []hash)
  {
    return values()[Math.floorMod(Arrays.hashCode(hash), 6)];
  }

  static TriadOwner forPrimary(int index)
  {
    return new TriadOwner[] { A_B, B_C, C_A }[index];
  }

  public int getPrimary()
  {
    return _primary;
  }

  public int getSecondary()
  {
    return _secondary;
  }

  public int getTertiary()
  {
    return 3 - _primary - _secondary;
  }
}
