/*
 * Appends any value to an Appendable. It appends the transform's result when a transform is given,
 * CharSequences and null directly (Appendable writes null as "null"), a Character as a single
 * char, and anything else through String.valueOf, so 42 becomes "42".
 */
package l3;

import java.io.IOException;

public abstract class j_2 {

    public static final void a(Appendable appendable, Object value, g3.l_2 transform) throws IOException {
        h3.k_2.e(appendable, "<this>");

        if(transform != null) {
            appendable.append((CharSequence) transform.c(value));
        } else if(value == null || value instanceof CharSequence) {
            appendable.append((CharSequence) value);
        } else if(value instanceof Character) {
            appendable.append(((Character) value).charValue());
        } else {
            appendable.append(String.valueOf(value));
        }
    }
}
