/*
 * Supplies the RxJava schedulers the program uses. Four are built through the RxJavaPlugins init
 * hooks, each from a Supplier holder, and the trampoline scheduler is taken as is. The getters
 * pass the stored scheduler through the matching RxJavaPlugins on-hook at each call, so an
 * installed handler can return a different scheduler.
 */
package providers;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.internal.schedulers.ComputationScheduler;
import io.reactivex.rxjava3.internal.schedulers.IoScheduler;
import io.reactivex.rxjava3.internal.schedulers.NewThreadScheduler;
import io.reactivex.rxjava3.internal.schedulers.SingleScheduler;
import io.reactivex.rxjava3.internal.schedulers.TrampolineScheduler;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/**
 * Static fields initialize in source order. Each holder's get() returns one static instance from its
 * nested class, created on first use of that class, so every call yields the same object.
 */
public abstract class ServiceProviders {
    /**
     * Each init call gets a Supplier rather than a scheduler, so RxJavaPlugins decides whether to
     * call it; a Supplier that is never called never loads its value holder.
     */
    public static final Scheduler singleScheduler = RxJavaPlugins.initSingleScheduler(new SingletonHolder());
    public static final Scheduler computationScheduler = RxJavaPlugins.initComputationScheduler(new LazyHolder());
    public static final Scheduler ioScheduler = RxJavaPlugins.initIoScheduler(new CachedHolder());
    /**
     * No plugin init hook is applied here; the shared TrampolineScheduler instance is stored
     * directly.
     */
    public static final Scheduler trampolineScheduler = TrampolineScheduler.instance();
    public static final Scheduler newThreadScheduler = RxJavaPlugins.initNewThreadScheduler(new FactoryHolder());

    public abstract static class CacheHolder {
        public static final Scheduler instance = new IoScheduler();
    }

    public abstract static class DefaultHolder {
        public static final Scheduler instance = new NewThreadScheduler();
    }

    public abstract static class LazyValueHolder {
        public static final Scheduler instance = new ComputationScheduler();
    }

    public abstract static class SingletonValueHolder {
        public static final Scheduler instance = new SingleScheduler();
    }

    /**
     * Calls RxJavaPlugins.onComputationScheduler on every use; the result is not kept here.
     */
    public static Scheduler getComputationScheduler() {
        return RxJavaPlugins.onComputationScheduler(computationScheduler);
    }

    /**
     * Works like getComputationScheduler: the io on-hook is applied to the stored ioScheduler at
     * each call, and nothing is cached.
     */
    public static Scheduler getIoScheduler() {
        return RxJavaPlugins.onIoScheduler(ioScheduler);
    }

    /**
     * Backs singleScheduler; calling get() is what loads SingletonValueHolder and constructs its
     * SingleScheduler.
     */
    public static final class SingletonHolder implements Supplier {
        @Override
        public Scheduler get() {
            return SingletonValueHolder.instance;
        }
    }

    /**
     * Backs computationScheduler through LazyValueHolder.
     */
    public static final class LazyHolder implements Supplier {
        @Override
        public Scheduler get() {
            return LazyValueHolder.instance;
        }
    }

    /**
     * Backs ioScheduler through CacheHolder.
     */
    public static final class CachedHolder implements Supplier {
        @Override
        public Scheduler get() {
            return CacheHolder.instance;
        }
    }

    /**
     * Returns DefaultHolder.instance, the same object each call; trampolineScheduler comes from
     * TrampolineScheduler.instance() instead.
     */
    public static final class FactoryHolder implements Supplier {
        @Override
        public Scheduler get() {
            return DefaultHolder.instance;
        }
    }
}
