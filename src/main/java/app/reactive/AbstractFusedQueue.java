package app.reactive;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The queue state lives in the inherited int. Offering a value through i is never supported and
 * always throws.
 */
public abstract class AbstractFusedQueue extends AtomicInteger implements s2.a_2 {

    @Override
    public final boolean i(final Object value) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
