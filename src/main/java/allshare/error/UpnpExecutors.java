/*
 * Provides thread pools that share one thread factory, which names every thread UPnPExecutors and
 * routes uncaught exceptions to the class logger. FixedPool, BoundedPool and CachedPool only
 * choose the ThreadPoolExecutor sizes, keep-alive time and queue. ManagedExecutor, their common
 * base, adds a two-stage shutdown and logs failures of finished tasks, including failures held
 * inside a Future by submit().
 */
package allshare.error;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.support.Logger;

public abstract class UpnpExecutors {

    public static final Logger LOG = Logger.create2("UPnPExecutors", "UPNP");

    /**
     * Shared by all three pools; each new worker thread comes from createThread.
     */
    public static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {

            return createThread(r);
        }
    };

    public static Logger getLogger() {
        return LOG;
    }

    // return this executor's standard ThreadFactory implementation
    public static ThreadFactory getThreadFactory() {

        return THREAD_FACTORY;
    }

    /**
     * Only logs the throwable with its stack; the dying thread is not restarted here.
     */
    public static void uncaughtException(Thread t, Throwable e) {

        LOG.errorWithThrowable("newThread", "uncaughtException: ", e);
    }

    public static Thread createThread(Runnable r) {

        // Every thread gets the same name, so thread dumps tell them apart only by id.
        Thread t = new Thread(r, "UPnPExecutors");
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {

                UpnpExecutors.uncaughtException(t, e);
            }
        });

        return t;
    }

    public static class FixedPool extends ManagedExecutor {

        /**
         * Runs exactly maxSimultaneousTasks threads, and extra tasks wait in an unbounded queue.
         * The 0 keep-alive has no effect, because core threads do not time out by default.
         */
        public FixedPool(int maxSimultaneousTasks) {
            super(maxSimultaneousTasks, maxSimultaneousTasks,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue(),
                    UpnpExecutors.getThreadFactory());
        }
    }

    public static class BoundedPool extends ManagedExecutor {

        /** Up to maxSimultaneousTasks threads run at once; idle ones end after 60 seconds. */
        public BoundedPool(int maxSimultaneousTasks) {
            super(maxSimultaneousTasks, maxSimultaneousTasks,
                    60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue(),
                    UpnpExecutors.getThreadFactory());
            // Needed because core equals maximum; without it, idle core threads would never end.
            allowCoreThreadTimeOut(true);
        }
    }

    public static class CachedPool extends ManagedExecutor {

        public CachedPool() {
            // With no core threads and a hand-off queue, each task goes to an idle thread or to a
            // new one, so the thread count has no practical bound. Threads idle for 60 seconds
            // end.
            super(0, Integer.MAX_VALUE,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue(),
                    UpnpExecutors.getThreadFactory());
        }
    }

    public static abstract class ManagedExecutor
            extends ThreadPoolExecutor {

        public ManagedExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize,
                    keepAliveTime, unit, workQueue, threadFactory);
        }

        /**
         * Stops new tasks and waits up to timeout for running and queued ones, then interrupts the
         * rest and waits up to timeout again. It can therefore block for about twice the timeout,
         * and it logs if threads still remain after that.
         */
        public void shutdownAndAwait(long timeout, TimeUnit tunit) {

            shutdown();
            try {
                if (!awaitTermination(timeout, tunit)) {
                    shutdownNow();
                    if (!awaitTermination(timeout, tunit)) {
                        LOG.errorAndStore("shutdownAndAwaitTermination", "Pool did not terminate");
                    }
                }
            } catch (InterruptedException ie) {
                // If the caller is interrupted while waiting, the pool is stopped at once and the
                // caller's interrupt flag is restored.
                shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Runs on the worker thread after each task. Tasks from submit() are Futures that keep
         * their own exception, so t arrives null; reading the Future brings out the cause so it
         * can be logged.
         */
        @Override
        public void afterExecute(Runnable r, Throwable t) {

            super.afterExecute(r, t);
            if (t == null && r instanceof Future) {
                try {
                    Future f = (Future) r;
                    // The isDone check keeps get() from blocking, since a Future is normally done
                    // once run returns.
                    if (f.isDone()) f.get();
                } catch (CancellationException ce) {
                    LOG.info("afterExecute", "Executor's task cancelled");
                } catch (ExecutionException ee) {
                    t = ee.getCause();
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag, which throwing InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
            }
            if (t != null) {
                LOG.errorWithThrowable("afterExecute", "Fatal Exception during execution: ", t);
            }
        }
    }
}
