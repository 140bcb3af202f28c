package app.reactive;

import io.reactivex.rxjava3.operators.QueueDisposable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The queue state lives in the inherited int. Offering values through offer is never supported and
 * always throws.
 */
public abstract class AbstractFusedQueue extends AtomicInteger implements QueueDisposable {

    @Override
    public final boolean offer(final Object value) {
        throw new UnsupportedOperationException("Should not be called");
    }

    @Override
    public final boolean offer(final Object v1, final Object v2) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
