/*
 * The fields are static and not final, so any code can reassign them at runtime.
 */
package resources;

// Raw resource ids.
public abstract class ResourceIds {
    public static int appLabel = 0x7f0700d7;
    public static int appIcon = 0x7f070062;
}
