/*
 * Checks the RxJava error handler that the application installs when Robolectric starts it, by
 * sending errors straight to RxJavaPlugins.onError and recording what reaches the current thread's
 * uncaught-exception handler. I/O errors, interrupts and undeliverable wrappers around an I/O
 * error are dropped. State errors and argument errors are passed on, an argument error after being
 * taken out of its undeliverable wrapper. An unsupported-operation error is not passed on.
 */
package com.samsung.android.allshare.service.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application starts under Robolectric and installs the RxJava error rules. */
@RunWith(RobolectricTestRunner.class)
public class MsApplicationTest {
    /**
     * Errors passed on to the thread's handler, in arrival order; the assertions count them and
     * check each is the very instance sent.
     */
    private final List<Throwable> uncaught = new ArrayList<>();
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void catchUncaught() {
        previous = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
    }

    @After
    public void restore() {
        Thread.currentThread().setUncaughtExceptionHandler(previous);
        // Resetting clears the installed error handler so it does not carry over into later tests
        // in the same JVM.
        RxJavaPlugins.reset();
    }

    @Test
    public void dropsIoAndInterruptsAndRaisesStateErrors() {
        RxJavaPlugins.onError(new IOException("network gone"));
        RxJavaPlugins.onError(new InterruptedException());
        RxJavaPlugins.onError(new UndeliverableException(new IOException("late")));
        assertEquals(0, uncaught.size());

        IllegalStateException bug = new IllegalStateException("bug");
        RxJavaPlugins.onError(bug);
        assertEquals(1, uncaught.size());
        assertSame(bug, uncaught.get(0));

        IllegalArgumentException wrapped = new IllegalArgumentException("wrapped bug");
        RxJavaPlugins.onError(new UndeliverableException(wrapped));
        assertEquals(2, uncaught.size());
        assertSame(wrapped, uncaught.get(1));

        RxJavaPlugins.onError(new UnsupportedOperationException("only logged"));
        assertEquals(2, uncaught.size());
    }
}
