package app.reactive;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An observer that hands each signal to its own callback and keeps the
 * upstream disposable inside itself.
 */
public final class LambdaObserver extends AtomicReference implements Observer, Disposable {

    public final Consumer onNextAction;
    public final Consumer onErrorAction;

    public final Action onCompleteAction;

    public final Consumer onSubscribeAction;

    public LambdaObserver(final Consumer consumer, final Consumer onError, final Action onComplete, final Consumer onSubscribe) {
        onNextAction = consumer;
        onErrorAction = onError;
        onCompleteAction = onComplete;
        onSubscribeAction = onSubscribe;
    }

    @Override
    public void onComplete() {
        if (isDisposed()) {
            return;
        }
        // Marked disposed before the callback runs, so a later onComplete() or onError() call takes
        // the disposed path.
        lazySet(DisposableHelper.DISPOSED);
        try {
            onCompleteAction.run();
        } catch (final Throwable e) {
            Exceptions.throwIfFatal(e);
            RxJavaPlugins.onError(e);
        }
    }

    @Override
    public void onError(final Throwable throwable) {
        // A signal arriving after disposal is still passed to RxJavaPlugins.onError rather than
        // dropped.
        if (isDisposed()) {
            RxJavaPlugins.onError(throwable);
            return;
        }
        lazySet(DisposableHelper.DISPOSED);
        try {
            onErrorAction.accept(throwable);
        } catch (final Throwable e) {
            Exceptions.throwIfFatal(e);
            // Keeps both the original error and the callback's own failure.
            RxJavaPlugins.onError(new CompositeException(throwable, e));
        }
    }

    @Override
    public void onNext(final Object value) {
        if (!isDisposed()) {
            try {
                onNextAction.accept(value);
            } catch (final Throwable e) {
                // A failing onNext calls dispose() on the stored upstream, then reports the failure
                // through onError.
                Exceptions.throwIfFatal(e);
                ((Disposable) get()).dispose();
                onError(e);
            }
        }
    }

    @Override
    public void onSubscribe(final Disposable s) {
        // The subscribe callback runs only when DisposableHelper.setOnce accepts s into this
        // reference.
        if (DisposableHelper.setOnce(this, s)) {
            try {
                onSubscribeAction.accept(this);
            } catch (final Throwable e) {
                Exceptions.throwIfFatal(e);
                s.dispose();
                onError(e);
            }
        }
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    public boolean isDisposed() {
        return get() == DisposableHelper.DISPOSED;
    }
}
