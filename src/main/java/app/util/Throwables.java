package app.util;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.InvocationTargetException;

/**
 * Adds {@code exception} to the exceptions suppressed by the given throwable,
 * unless both are the same instance.
 */
public abstract class Throwables {

    /**
     * Self-suppression is skipped because Throwable.addSuppressed throws IllegalArgumentException
     * when given itself. Null arguments are rejected by the checks.
     */
    public static final void addSuppressedException(
            Throwable throwable,
            Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");

        if (throwable != exception) {
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(throwable, exception);
        }
    }

}
