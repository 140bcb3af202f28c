package scheduler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The process's one timer for delayed tasks: scans, time-outs, rescans and renewals.
 */
public class TaskScheduler {
    private static TaskScheduler instance;

    public final Timer timer = new Timer("TaskScheduler", true);

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    /**
     * Runs the task once after delayMs and returns it, so the caller can cancel it.
     */
    public TimerTask schedule(long delayMs, TimerTask task) {
        timer.schedule(task, Math.max(0, delayMs));
        return task;
    }

    /**
     * Cancels every pending task; the next getInstance() starts a new timer.
     */
    public static synchronized void shutdown() {
        if (instance != null) {
            instance.timer.cancel();
            instance = null;
        }
    }
}
