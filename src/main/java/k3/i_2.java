/*
 * Helpers over d_2 values: an Iterable view, mapping through j_2, concatenation by flattening, and
 * draining into collections.
 */
package k3;

import util.function.l_2;

import h3.k_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class i_2 extends h_2 {
    public static final Iterable f(d_2 sequence) {
        k_2.e(sequence, "<this>");
        return new Iterable() {
            @Override
            public Iterator iterator() {
                // Each Iterable.iterator call asks the sequence for a new iterator; nothing is
                // copied.
                return sequence.iterator();
            }
        };
    }

    public static final d_2 g(d_2 sequence, l_2 transform) {
        k_2.e(sequence, "<this>");
        k_2.e(transform, "transform");
        return new j_2(sequence, transform);
    }

    public static final d_2 h(d_2 sequence, d_2 elements) {
        k_2.e(sequence, "<this>");
        k_2.e(elements, "elements");
        // The two inputs are wrapped in a two-element d_2 and flattened, so every element of
        // sequence comes before those of elements, and nothing is read until iteration.
        return g_2.b(g_2.e(new d_2[]{sequence, elements}));
    }

    public static final Collection i(d_2 sequence, Collection destination) {
        k_2.e(sequence, "<this>");
        k_2.e(destination, "destination");
        // Elements go to destination in iteration order. Duplicates are kept or dropped by
        // destination's own add, and the same destination object is returned.
        for (Iterator iterator = sequence.iterator(); iterator.hasNext();) {
            Object element = iterator.next();
            destination.add(element);
        }
        return destination;
    }

    public static final List j(d_2 sequence) {
        k_2.e(sequence, "<this>");
        return b3.i_2.e(k(sequence));
    }

    public static final List k(d_2 sequence) {
        k_2.e(sequence, "<this>");
        // Builds an ArrayList, so the returned list keeps order and duplicates.
        return (List) i(sequence, new ArrayList<>());
    }
}
