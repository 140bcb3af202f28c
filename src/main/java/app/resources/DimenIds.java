/*
 * Holds 33 reassignable static int IDs under the shared upper half 0x7F07: seven dimenAlt fields
 * declared first, then dimen01 to dimen26.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class DimenIds {
  
  /**
   * Sorted by value, the dimenAlt fields run 03, 04, 05, 06, 07, 01, 02, so their numbers do not
   * give value order; dimenAlt03 = 0x7F0700A7 is the smallest of them.
   */
  public static int dimenAlt03 = 0x7F0700A7;
  public static int dimenAlt04 = 0x7F0700AE;
  public static int dimenAlt05 = 0x7F0700B3;
  public static int dimenAlt06 = 0x7F0700B8;
  public static int dimenAlt07 = 0x7F0700B9;
  public static int dimenAlt01 = 0x7F0700BA;
  public static int dimenAlt02 = 0x7F0700C9;
  /**
   * dimen01 to dimen26 rise in declaration order from 0x7F070027 to 0x7F0700A6, ending one below
   * dimenAlt03.
   */
  public static int dimen01 = 0x7F070027;
  public static int dimen02 = 0x7F070028;
  public static int dimen03 = 0x7F070029;
  public static int dimen04 = 0x7F07002C;
  public static int dimen05 = 0x7F07002D;
  public static int dimen06 = 0x7F07002F;
  public static int dimen07 = 0x7F07003E;
  public static int dimen08 = 0x7F070046;
  public static int dimen09 = 0x7F070047;
  public static int dimen10 = 0x7F070048;
  public static int dimen11 = 0x7F070050;
  public static int dimen12 = 0x7F070063;
  public static int dimen13 = 0x7F070079;
  public static int dimen14 = 0x7F070086;
  public static int dimen15 = 0x7F070098;
  public static int dimen16 = 0x7F07009B;
  public static int dimen17 = 0x7F07009C;
  public static int dimen18 = 0x7F07009D;
  public static int dimen19 = 0x7F07009E;
  public static int dimen20 = 0x7F07009F;
  public static int dimen21 = 0x7F0700A0;
  public static int dimen22 = 0x7F0700A1;
  public static int dimen23 = 0x7F0700A2;
  public static int dimen24 = 0x7F0700A3;
  public static int dimen25 = 0x7F0700A4;
  public static int dimen26 = 0x7F0700A6;
}
