/*
 * Runs at most one NamedTimerTask at a time. Each schedule call cancels the current task and its
 * Timer, then creates a fresh Timer for the new task, run once or repeated with a fixed delay. A
 * cancelled java.util.Timer cannot be reused, which is why a new one is built on every schedule
 * call. cancel clears both references, so calling it again is harmless.
 */
package app.support;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Timer;

public final class TaskTimer {
    public static final Logger LOG = Logger.Companion.create("AllshareTimer", "UTILS");
    public Timer timer;
    public NamedTimerTask currentTask;

    public static final Companion Companion = new Companion(null);

    /**
     * The first schedule call cancels this Timer before anything runs on it.
     */
    public TaskTimer() {
        timer = new Timer();
    }

    public final void cancel() {
        LOG.info("cancel", "[taskName]" + currentTask);
        if (currentTask != null) {
            currentTask.cancel();
        }
        currentTask = null;

        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * A zero period makes this a one-shot run.
     */
    public final void schedule(NamedTimerTask task, long delayInMillis) {
        Intrinsics.checkNotNullParameter(task, "task");
        scheduleWithPeriod(task, delayInMillis, 0L);
    }

    /**
     * A TimerTask instance can be scheduled only once, so passing a task that was already
     * scheduled or cancelled makes Timer throw IllegalStateException.
     */
    public final void scheduleWithPeriod(NamedTimerTask task,
            long delayInMillis,
            long periodInMillis) {
        Intrinsics.checkNotNullParameter(task, "task");
        cancel();

        LOG.info("start",
                "[taskName]" + task + " [delay]" + delayInMillis + " [period]" + periodInMillis);

        timer = new Timer();
        currentTask = task;

        // A period of zero or less runs the task once; a positive period repeats it with a fixed
        // delay between the end of one run and the start of the next.
        if (periodInMillis > 0L) {
            timer.schedule(task, delayInMillis, periodInMillis);
        } else {
            timer.schedule(task, delayInMillis);
        }
    }

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
