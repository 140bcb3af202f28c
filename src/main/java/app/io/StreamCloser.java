package app.io;

import app.util.Throwables;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Static helper with no state; call it as StreamCloser.closeWithSuppression.
 */
public abstract class StreamCloser {
    /**
     * Closes the specified stream. If the stream is null nothing is attempted.
     * If the throwable is null, anything thrown by close() propagates;
     * otherwise whatever close() throws is added to the suppressed Throwables
     * of throwable.
     *
     * @param stream
     *            the stream to close
     * @param throwable
     *            the Throwable to add suppressed Throwables to
     */
    public static final void closeWithSuppression (final Closeable stream, final Throwable throwable)
            throws IOException, IllegalAccessException, InvocationTargetException
    {
        if (stream != null) {
            // With no primary failure, a close() failure is itself the error the caller gets.
            if (throwable == null) {
                stream.close();
            } else {
                // Catching Throwable records even an Error or RuntimeException from close() on
                // throwable, so the caller's original failure stays the one that propagates.
                try {
                    stream.close();
                } catch (final Throwable t) {
                    Throwables.addSuppressedException(throwable, t);
                }
            }
        }
    }
}
