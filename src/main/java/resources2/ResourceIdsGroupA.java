/*
 * Exposes the resource IDs of the byte, kilobyte, megabyte and gigabyte unit strings, read from
 * R.string at class load.
 */
package resources2;

import com.samsung.android.allshare.service.mediashare.R;

/**
 * The file size unit strings.
 */
public abstract class ResourceIdsGroupA {
   public static int unitByte = R.string.unit_byte;
   public static int unitKiloByte = R.string.unit_kilobyte;
   public static int unitMegaByte = R.string.unit_megabyte;
   public static int unitGigaByte = R.string.unit_gigabyte;
}
