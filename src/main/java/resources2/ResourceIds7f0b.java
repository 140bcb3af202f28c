/*
 * Holds integer identifiers as public static non-final fields, so their values can be reassigned
 * at run time; nothing in this class reads or writes them after initialization.
 */
package resources2;

public abstract class ResourceIds7f0b {
   public static int id_7f0b001c = 2131427356;
   public static int id_7f0b0032 = 2131427378;
   public static int id_7f0b0034 = 2131427380;
   public static int id_7f0b0035 = 2131427381;
   public static int id_7f0b0036 = 2131427382;
   public static int id_7f0b0039 = 2131427385;
   public static int id_7f0b003a = 2131427386;
   public static int id_7f0b0041 = 2131427393;
   public static int id_7f0b0043 = 2131427395;
   public static int id_7f0b0045 = 2131427397;
   public static int id_7f0b0048 = 2131427400;
   public static int id_7f0b0049 = 2131427401;
   public static int id_7f0b0073 = 2131427443;
   public static int id_7f0b0074 = 2131427444;
}
