/*
 * Holds layout01 and layout02 as reassignable static ints sharing the upper half 0x7F03.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class LayoutIds {
  
  public static int layout01 = 0x7F030000;
  public static int layout02 = 0x7F030002;
}
