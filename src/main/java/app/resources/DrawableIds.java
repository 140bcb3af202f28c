/*
 * Holds seventeen literal drawable IDs under the upper half 0x7F02, rising in declaration order,
 * plus one value copied from the imported R class.
 */
package app.resources;

import com.samsung.android.allshare.service.mediashare.R;

/**
 * Resource IDs.
 */
public abstract class DrawableIds {
  
  public static int drawable01 = 0x7F020002;
  public static int drawable02 = 0x7F020003;
  public static int drawable03 = 0x7F020005;
  public static int drawable04 = 0x7F02000B;
  public static int drawable05 = 0x7F02001B;
  public static int drawable06 = 0x7F02001D;
  public static int drawable07 = 0x7F02001E;
  public static int drawable08 = 0x7F02002B;
  public static int drawable09 = 0x7F020075;
  public static int drawable10 = 0x7F020099;
  public static int drawable11 = 0x7F0200A5;
  public static int drawable12 = 0x7F0200D8;
  public static int drawable13 = 0x7F0200F9;
  public static int drawable14 = 0x7F02011B;
  public static int drawable15 = 0x7F02011C;
  public static int drawable16 = 0x7F02012E;
  public static int drawable17 = 0x7F02012F;
  /**
   * The only field not set from a literal: it takes R.attr.themeFlag's value when DrawableIds is
   * initialized, and a later change there never reaches this copy.
   */
  public static int themeFlag = R.attr.themeFlag;
}
