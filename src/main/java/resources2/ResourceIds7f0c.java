/*
 * Holds a single integer identifier as a mutable public static field.
 */
package resources2;

public abstract class ResourceIds7f0c {
   public static int id_7f0c0168 = 2131493224;
}
