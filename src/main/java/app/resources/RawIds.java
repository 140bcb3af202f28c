/*
 * Holds raw01 to raw17 as reassignable static ints under the upper half 0x7F0B, rising in
 * declaration order.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class RawIds {
  
  /**
   * raw01 to raw10 take consecutive values 0x7F0B0008 to 0x7F0B0011, so raw10 − raw01 = 9; raw11
   * to raw14 restart at 0x7F0B0053 and are consecutive too.
   */
  public static int raw01 = 0x7F0B0008;
  public static int raw02 = 0x7F0B0009;
  public static int raw03 = 0x7F0B000A;
  public static int raw04 = 0x7F0B000B;
  public static int raw05 = 0x7F0B000C;
  public static int raw06 = 0x7F0B000D;
  public static int raw07 = 0x7F0B000E;
  public static int raw08 = 0x7F0B000F;
  public static int raw09 = 0x7F0B0010;
  public static int raw10 = 0x7F0B0011;
  public static int raw11 = 0x7F0B0053;
  public static int raw12 = 0x7F0B0054;
  public static int raw13 = 0x7F0B0055;
  public static int raw14 = 0x7F0B0056;
  public static int raw15 = 0x7F0B005E;
  public static int raw16 = 0x7F0B006A;
  public static int raw17 = 0x7F0B006B;
}
