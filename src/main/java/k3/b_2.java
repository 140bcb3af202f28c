/*
 * The work is lazy and happens only as hasNext or next is called. Each iterator() call starts a
 * fresh pass over the source, and inner iterators with no elements are skipped. The static
 * accessors a, b and c give the anonymous iterator the source, the iterator function and the
 * transformer.
 */
package k3;

import util.function.l_2;

import h3.k_2;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Yields the elements of the iterators built for each transformed element of the source sequence.
public final class b_2 implements d_2 {
    public final d_2 a;
    public final l_2 b;
    public final l_2 c;

    public b_2(d_2 sequence, l_2 transformer, l_2 iterator) {
        k_2.e(sequence, "sequence");
        k_2.e(transformer, "transformer");
        k_2.e(iterator, "iterator");
        a = sequence;
        b = transformer;
        c = iterator;
    }

    public static final l_2 a(b_2 flattening) {
        return flattening.c;
    }

    public static final d_2 b(b_2 flattening) {
        return flattening.a;
    }

    public static final l_2 c(b_2 flattening) {
        return flattening.b;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            // b is the current inner iterator, null when none has been chosen yet or the last one
            // ran out; a is the outer iterator over the source.
            public Iterator b;
            public final Iterator a = b_2.b(b_2.this).iterator();

            // Moves to the next inner iterator that still has elements.
            public final boolean a() {
                Iterator current = b;
                // Clears an exhausted inner iterator so the loop below fetches the next source
                // element.
                if (current != null && !current.hasNext()) {
                    b = null;
                }
                while (b == null) {
                    if (!a.hasNext()) {
                        return false;
                    }
                    Object element = a.next();
                    // The transformer (field b) is applied first, then the iterator function
                    // (field c). The cast fails with ClassCastException if the result is not an
                    // Iterator.
                    Iterator nextIterator = (Iterator) b_2.a(b_2.this).c(b_2.c(b_2.this).c(element));
                    // Empty inner iterators are passed over, so sources yielding [], then [1, 2],
                    // produce 1 then 2.
                    if (nextIterator.hasNext()) {
                        b = nextIterator;
                        break;
                    }
                }
                return true;
            }

            @Override
            public boolean hasNext() {
                // Calling hasNext again is harmless: a non-exhausted b is kept, so no source
                // element is consumed twice.
                return a();
            }

            @Override
            public Object next() {
                // next advances through a() itself, so it works without a preceding hasNext call.
                if (!a()) {
                    throw new NoSuchElementException();
                }
                Iterator current = b;
                k_2.b(current);
                return current.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }
}
