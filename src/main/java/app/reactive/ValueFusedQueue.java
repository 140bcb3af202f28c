package app.reactive;

import io.reactivex.rxjava3.core.Observer;

/**
 * State values: 2 = value emitted directly, 4 = disposed, 8 = fusion requested,
 * 16 = value ready to be polled, 32 = value consumed or cleared.
 */
public class ValueFusedQueue extends AbstractFusedQueue {

    public final Observer downstream;

    /**
     * The value for the valued mode.
     */
    public Object value;

    public ValueFusedQueue(final Observer downstream) {
        this.downstream = downstream;
    }

    @Override
    public final void clear() {
        lazySet(32);
        value = null;
    }

    @Override
    public final boolean isEmpty() {
        // Only state 16 holds a value waiting to be polled; every other state reads as empty.
        return get() != 16;
    }

    @Override
    public final Object poll() {
        if (get() == 16) {
            Object v = value;
            value = null;
            lazySet(32);
            return v;
        }
        return null;
    }

    @Override
    public final int requestFusion(final int requestedMode) {
        // Mode bit 2 asks for fusion. Granting it sets state 8, so emit stores the value instead
        // of pushing it.
        if ((requestedMode & 2) != 0) {
            lazySet(8);
            return 2;
        }
        return 0;
    }

    public final void emit(final Object value) {
        int state = get();

        // 0x36 covers states 2, 4, 16 and 32, so only states 0 and 8 proceed. A second emit, or
        // one after disposal or clear, is dropped.
        if ((state & 0x36) != 0) {
            return;
        }

        Observer observer = downstream;

        if (state == 8) {
            this.value = value;
            lazySet(16); // make sure that the value is available
            observer.onNext(null); // indicate a value is available
        } else {
            lazySet(2);
            observer.onNext(value);
        }

        // Completion is skipped if dispose() ran during the value callback.
        if (get() != 4) {
            observer.onComplete();
        }
    }

    @Override
    public void dispose() {
        set(4);
        value = null;
    }

    public final boolean isDisposed() {
        return get() == 4;
    }

}
