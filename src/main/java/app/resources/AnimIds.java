/*
 * Holds anim01 to anim03 as reassignable static ints; all share the upper half 0x7F04.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class AnimIds {
  
  public static int anim01 = 0x7F040000;
  public static int anim02 = 0x7F0400DA;
  public static int anim03 = 0x7F0400DB;
}
