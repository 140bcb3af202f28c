/*
 * Holds menu01 and menu02, reassignable static ints sharing the upper half 0x7F0C.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class MenuIds {
  
  public static int menu01 = 0x7F0C0004;
  public static int menu02 = 0x7F0C0176;
}
