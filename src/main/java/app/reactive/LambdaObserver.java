package app.reactive;

import io.reactivex.rxjava3.exceptions.CompositeException;

import java.util.concurrent.atomic.AtomicReference;

import m2.d_2;

/**
 * An observer that hands each signal to its own callback and keeps the
 * upstream disposable inside itself.
 */
public final class LambdaObserver extends AtomicReference implements d_2, n2.b_2 {

    public final p2.c_2 onNextAction;
    public final p2.c_2 onErrorAction;

    public final p2.a_2 onCompleteAction;

    public final p2.c_2 onSubscribeAction;

    public LambdaObserver(final p2.c_2 consumer, final p2.c_2 onError, final p2.a_2 onComplete, final p2.c_2 onSubscribe) {
        onNextAction = consumer;
        onErrorAction = onError;
        onCompleteAction = onComplete;
        onSubscribeAction = onSubscribe;
    }

    @Override
    public void b() {
        if (isDisposed()) {
            return;
        }
        // Marked disposed before the callback runs, so a later b() or c() call takes the disposed
        // path.
        lazySet(q2.b_2.DISPOSED);
        try {
            onCompleteAction.run();
        } catch (final Throwable e) {
            o2.a_2.a(e);
            y2.a_2.k(e);
        }
    }

    @Override
    public void c(final Throwable throwable) {
        // A signal arriving after disposal is still passed to y2.a_2.k rather than dropped.
        if (isDisposed()) {
            y2.a_2.k(throwable);
            return;
        }
        lazySet(q2.b_2.DISPOSED);
        try {
            onErrorAction.accept(throwable);
        } catch (final Throwable e) {
            o2.a_2.a(e);
            // Keeps both the original error and the callback's own failure.
            y2.a_2.k(new CompositeException(throwable, e));
        }
    }

    @Override
    public void e(final Object value) {
        if (!isDisposed()) {
            try {
                onNextAction.accept(value);
            } catch (final Throwable e) {
                // A failing onNext calls f() on the stored upstream, then reports the failure
                // through c.
                o2.a_2.a(e);
                ((n2.b_2) get()).f();
                c(e);
            }
        }
    }

    @Override
    public void g(final n2.b_2 s) {
        // The subscribe callback runs only when q2.b_2.g accepts s into this reference.
        if (q2.b_2.g(this, s)) {
            try {
                onSubscribeAction.accept(this);
            } catch (final Throwable e) {
                o2.a_2.a(e);
                s.f();
                c(e);
            }
        }
    }

    @Override
    public void f() {
        q2.b_2.b(this);
    }

    public boolean isDisposed() {
        return get() == q2.b_2.DISPOSED;
    }
}
