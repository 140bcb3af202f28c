package app.util;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Creates a new {@link SynchronizedLazy} computed by the given initializer.
 */
public abstract class Lazies {

    public static final Lazy lazy(Function0 initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        // Mask 2 makes the lock argument ignored, so the lazy synchronizes on itself.
        return new SynchronizedLazy(initializer, null, 2, null);
    }

}
