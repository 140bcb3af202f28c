/*
 * Checks string regions and prefixes, optionally ignoring case. b chooses between the two
 * String.regionMatches overloads. c uses startsWith when case matters and otherwise compares
 * prefix.length() chars from offset 0, so c("Hello", "he", true) is true but c("Hello", "he",
 * false) is false. d applies a default to ignoreCase and then calls c.
 */
package l3;

public abstract class r_2 extends q_2 {
    public static final boolean b(String text, int thisOffset,
                                  String other, int otherOffset, int length, boolean ignoreCase)
    {
        h3.k_2.e(text, "<this>");
        h3.k_2.e(other, "other");

        if( !ignoreCase )
            return text.regionMatches(thisOffset, other, otherOffset, length);
        else
            return text.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    public static final boolean c(String text, String prefix,
                                  boolean ignoreCase)
    {
        h3.k_2.e(text, "<this>");
        h3.k_2.e(prefix, "prefix");

        if(!ignoreCase)
            return text.startsWith(prefix);
        else
            return r_2.b(text, 0, prefix,0, prefix.length(),ignoreCase);
    }

    // ignoreCase defaults to false when bit 2 of the mask is set
    public static boolean d(String text, String prefix,
                            boolean ignoreCase, int mask, Object marker)
    {
        if((mask & 2) != 0)
            ignoreCase = false;

        return r_2.c(text, prefix, ignoreCase);
    }
}
