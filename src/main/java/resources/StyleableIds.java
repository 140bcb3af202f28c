/*
 * Holds static, non-final int constants and int arrays of attribute ids, grouped by field name;
 * the arrays are shared, so changing one element changes it for every reader.
 */
package resources;

public abstract class StyleableIds {

    /**
     * The style constants repeat values: styleNone and styleThree are both 0, and styleOne and
     * styleFour are both 1, so a value alone cannot tell them apart.
     */
    public static int styleNone = 0;
    public static int styleOne = 1;
    public static int styleTwo = 2;
    public static int styleThree = 0;
    public static int styleFour = 1;

    /**
     * Array lengths differ per group, for example 3 here and 12 in viewAttrs, so a valid index
     * into colorStateAttrs runs only from 0 to 2.
     */
    public static int[] colorStateAttrs = new int[]{0x010101a5, 0x0101031f, 0x7f020027};
    public static int[] iconStateAttrs = new int[]{0x7f02007f, 0x7f020080, 0x7f020081, 0x7f020082, 0x7f020083, 0x7f020084};
    public static int[] itemStateAttrs = new int[]{0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f02007d, 0x7f020085, 0x7f020086, 0x7f020087, 0x7f020123};
    public static int[] groupAttrs = new int[]{0x01010003, 0x010100d0, 0x010100d1};
    public static int[] checkableAttrs = new int[]{0x01010003, 0x010100d1};
    public static int[] viewAttrs = new int[]{0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
    public static int[] gradientAttrs = new int[]{0x010101a5, 0x01010514};
}
