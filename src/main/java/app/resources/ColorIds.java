/*
 * Holds eight reassignable static int IDs, color01 to color08, whose values share the upper half
 * 0x7F06 and rise in declaration order.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class ColorIds {
  
  public static int color01 = 0x7F060000;
  public static int color02 = 0x7F060001;
  public static int color03 = 0x7F06000E;
  public static int color04 = 0x7F06003A;
  public static int color05 = 0x7F06003B;
  public static int color06 = 0x7F06006D;
  public static int color07 = 0x7F0600B7;
  public static int color08 = 0x7F0600CE;
}
