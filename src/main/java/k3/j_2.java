/*
 * Mapping is lazy: the transformer runs in next, once per element consumed, and never in hasNext.
 * Each iterator() call starts a fresh pass over the source. c lets g_2.c build a flattening b_2
 * from the same source and transformer plus an iterator function, instead of wrapping this j_2.
 */
package k3;

import util.function.l_2;

import h3.k_2;

import java.util.Iterator;

// Yields each element of the source sequence passed through the transformer.
public final class j_2 implements d_2 {
    public final d_2 a;
    public final l_2 b;

    public j_2(d_2 sequence, l_2 transformer) {
        k_2.e(sequence, "sequence");
        k_2.e(transformer, "transformer");
        a = sequence;
        b = transformer;
    }

    public static final d_2 a(j_2 transforming) {
        return transforming.a;
    }

    public static final l_2 b(j_2 transforming) {
        return transforming.b;
    }

    public final d_2 c(l_2 iterator) {
        k_2.e(iterator, "iterator");
        return new b_2(a, b, iterator);
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            public final Iterator a = j_2.a(j_2.this).iterator();

            @Override
            public boolean hasNext() {
                return a.hasNext();
            }

            @Override
            public Object next() {
                // The source element is taken and transformed in one step, so an element skipped
                // by not calling next is never transformed.
                return j_2.b(j_2.this).c(a.next());
            }

            @Override
            public void remove() {
                // Only reading is supported; removal always throws.
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }
}
