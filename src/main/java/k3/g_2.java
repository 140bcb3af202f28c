/*
 * Static factories returning d_2 values: the shared empty a_2.a, flattening through b_2, seeded
 * generation through c_2, and construction from varargs.
 */
package k3;

import util.function.l_2;

import h3.k_2;

public abstract class g_2 extends f_2 {
    public static final d_2 a() {
        return a_2.a;
    }

    public static final d_2 b(d_2 sequence) {
        k_2.e(sequence, "<this>");
        return c(sequence, g_2$a.c);
    }

    public static final d_2 c(d_2 sequence, l_2 iterator) {
        // For a j_2 input, its transformer is folded into a single b_2, so no identity layer is
        // wrapped around the j_2.
        if (sequence instanceof j_2) {
            return ((j_2) sequence).c(iterator);
        }
        return new b_2(sequence, g_2$b.c, iterator);
    }

    public static final d_2 d(g3.a_2 seedFunction, l_2 nextFunction) {
        k_2.e(seedFunction, "seedFunction");
        k_2.e(nextFunction, "nextFunction");
        return new c_2(seedFunction, nextFunction);
    }

    public static final d_2 e(Object... elements) {
        k_2.e(elements, "elements");
        // Zero arguments give the shared a_2.a; otherwise the array is handed to b3.f_2.b.
        return elements.length == 0 ? a() : b3.f_2.b(elements);
    }
}
