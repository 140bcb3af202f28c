package providers;

import m2.e_2;

import w2.j_2;
import w2.k_2;

/**
 * Static fields initialize in source order. Each holder's b() returns one static instance from its
 * nested class, created on first use of that class, so every call yields the same object.
 */
public abstract class ServiceProviders {
    public static final e_2 singletonProvider = y2.a_2.g(new SingletonHolder());
    public static final e_2 lazyProvider = y2.a_2.d(new LazyHolder());
    public static final e_2 cachedProvider = y2.a_2.e(new CachedHolder());
    public static final e_2 defaultProvider = k_2.d();
    public static final e_2 factoryProvider = y2.a_2.f(new FactoryHolder());

    public abstract static class CacheHolder {
        public static final e_2 instance = new w2.c_2();
    }

    public abstract static class DefaultHolder {
        public static final e_2 instance = new w2.d_2();
    }

    public abstract static class LazyValueHolder {
        public static final e_2 instance = new w2.b_2();
    }

    public abstract static class SingletonValueHolder {
        public static final e_2 instance = new j_2();
    }

    /**
     * Calls y2.a_2.j on every use; the result is not kept here.
     */
    public static e_2 getLazyProvider() {
        return y2.a_2.j(lazyProvider);
    }

    public static e_2 getCachedProvider() {
        return y2.a_2.l(cachedProvider);
    }

    public static final class SingletonHolder implements p2.g_2 {
        @Override
        public e_2 b() {
            return SingletonValueHolder.instance;
        }
    }

    public static final class LazyHolder implements p2.g_2 {
        @Override
        public e_2 b() {
            return LazyValueHolder.instance;
        }
    }

    public static final class CachedHolder implements p2.g_2 {
        @Override
        public e_2 b() {
            return CacheHolder.instance;
        }
    }

    /**
     * Returns DefaultHolder.instance, the same object each call; defaultProvider comes from
     * k_2.d() instead.
     */
    public static final class FactoryHolder implements p2.g_2 {
        @Override
        public e_2 b() {
            return DefaultHolder.instance;
        }
    }
}
