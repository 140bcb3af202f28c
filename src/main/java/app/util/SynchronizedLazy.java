package app.util;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/**
 * A lazy value that is computed once, synchronized on [lock].
 *
 * By default [lock] is `this` of the [SynchronizedLazy] instance.
 */
public final class SynchronizedLazy implements Lazy, Serializable {

    /**
     * Volatile so the unsynchronized fast path sees a fully published value.
     */
    public volatile Object value;
    public Function0 initializer;
    public final Object lock;

    /**
     * Creates a lazy value computed by [initializer]. All accesses are synchronized on [lock],
     * or on this instance when [lock] is `null`.
     */
    public SynchronizedLazy(Function0 initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        this.lock = lock == null ? this : lock;
    }

    // when bit 2 of mask is set, the lock argument is ignored and treated as null
    public SynchronizedLazy(Function0 initializer, Object lock, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public Object getValue() {
        var value = this.value;
        if (value != UNINITIALIZED_VALUE.INSTANCE) {
            return value;
        } else {
            // Double-checked: the value is re-read under the lock because another thread may have
            // finished initialization meanwhile.
            synchronized (lock) {
                value = this.value;
                if (value == UNINITIALIZED_VALUE.INSTANCE) {

                    Intrinsics.checkNotNull(initializer);
                    // If the initializer throws, the value stays uninitialized and the next call
                    // runs it again.
                    value = this.initializer.invoke();
                    this.value = value;
                    // The initializer is dropped only after the value is stored, so objects it
                    // captured can be collected.
                    this.initializer = null;
                }

                return value;
            }
        }
    }

    @Override
    public String toString() {
        // Does not trigger initialization.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
