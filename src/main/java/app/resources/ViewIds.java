/*
 * Holds view01 to view16 as reassignable static ints under the upper half 0x7F0A, rising in
 * declaration order.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class ViewIds {
  
  /**
   * Runs of consecutive values: view02 to view04 take 0x7F0A0005 to 0x7F0A0007, view05 to view08
   * take 0x7F0A0014 to 0x7F0A0017, and view11 to view13 take 0x7F0A0020 to 0x7F0A0022.
   */
  public static int view01 = 0x7F0A0000;
  public static int view02 = 0x7F0A0005;
  public static int view03 = 0x7F0A0006;
  public static int view04 = 0x7F0A0007;
  public static int view05 = 0x7F0A0014;
  public static int view06 = 0x7F0A0015;
  public static int view07 = 0x7F0A0016;
  public static int view08 = 0x7F0A0017;
  public static int view09 = 0x7F0A001C;
  public static int view10 = 0x7F0A001E;
  public static int view11 = 0x7F0A0020;
  public static int view12 = 0x7F0A0021;
  public static int view13 = 0x7F0A0022;
  public static int view14 = 0x7F0A0029;
  public static int view15 = 0x7F0A002A;
  public static int view16 = 0x7F0A0030;
}
