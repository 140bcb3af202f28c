/*
 * Holds string01 to string16 as reassignable static ints under the upper half 0x7F05, rising in
 * declaration order from 0x7F050000.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class StringIds {
  
  /**
   * string09 to string11 take consecutive values 0x7F05009D to 0x7F05009F, and string13 and
   * string14 take 0x7F0500D4 and 0x7F0500D5; other neighbours leave gaps.
   */
  public static int string01 = 0x7F050000;
  public static int string02 = 0x7F050032;
  public static int string03 = 0x7F050033;
  public static int string04 = 0x7F050041;
  public static int string05 = 0x7F050042;
  public static int string06 = 0x7F050049;
  public static int string07 = 0x7F05008D;
  public static int string08 = 0x7F050090;
  public static int string09 = 0x7F05009D;
  public static int string10 = 0x7F05009E;
  public static int string11 = 0x7F05009F;
  public static int string12 = 0x7F0500B0;
  public static int string13 = 0x7F0500D4;
  public static int string14 = 0x7F0500D5;
  public static int string15 = 0x7F0500EB;
  public static int string16 = 0x7F050101;
}
