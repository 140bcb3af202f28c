/*
 * Shared singleton a_2.a; iterator returns the object r_2.a on every call.
 */
package k3;

import b3.r_2;

import java.util.Iterator;

// Sequence without elements.
public final class a_2 implements d_2 {
    public static final a_2 a = new a_2();

    @Override
    public Iterator iterator() {
        return r_2.a;
    }
}
