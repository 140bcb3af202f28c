/*
 * Tests two chars for equality. With ignoreCase they also match when their upper-case forms, or
 * the lower case of those forms, agree, so 'a' matches 'A'.
 */
package l3;

public abstract class b_2 extends a_2 {
    public static final boolean a(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        return (!ignoreCase) ? false : (Character.toUpperCase(first) == Character.toUpperCase(second) || Character.toLowerCase(Character.toUpperCase(first)) == Character.toLowerCase(Character.toUpperCase(second)));
    }
}
