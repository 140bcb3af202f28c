/*
 * Counts received bytes, sent bytes and requests under one lock and, after startLogging, logs them
 * with their rates every interval milliseconds (5000 by default) and zeroes them, so each log line
 * covers one period. stopLogging cancels the periodic task; the counters then keep growing until
 * the next start clears them.
 */
package streaming;

import app.support.Logger;
import app.support.NamedTimerTask;
import app.support.NetworkUtils;
import app.support.TaskTimer;

/*

내부에서 일어나는 이벤트들에 대한 통계적 수치에 대한 기록 및 계산
 */
public class TrafficStatsLogger implements StatsRecorder {

    public static final Logger logger = Logger.create2("StandardServerLogger", "UPNP");
    public final Object lock;
    public long received;
    public long requests;
    public long sent;
    public long interval;
    public String name;
    public final TaskTimer scheduler;

    public TrafficStatsLogger() {
        scheduler = new TaskTimer();
        setName("");
        lock = new Object();
        setInterval(5000);
    }

    private static Logger getLogger() {
        return logger;
    }

    @Override
    public void startLogging() {
        synchronized (lock) {
            clearCounters();
            // The first run comes one interval after the start and the period is fixed here; a
            // later setInterval changes only the rate computed in LoggingTask, not how often it
            // runs.
            scheduler.scheduleWithPeriod(new LoggingTask(), interval, interval);
        }
    }

    @Override
    public void stopLogging() {
        synchronized (lock) {
            scheduler.cancel();

        }
    }

    @Override
    public void countRequest() {
        synchronized (lock) {
            requests++;
        }
    }

    @Override
    public void addReceived(long bytesRead) {
        synchronized (lock) {
            received += bytesRead;
        }
    }


    @Override
    public void setName(String name) {
        if (name == null) {
            this.name = "";
        } else {
            this.name = name;
        }
    }

    @Override
    public void addSent(long bytesWritten) {
        synchronized (lock) {
            sent += bytesWritten;
        }
    }

    /**
     * Both callers hold lock when they call this.
     */
    public final void clearCounters() {
        received = 0;
        sent = 0;
        requests = 0;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public class LoggingTask extends NamedTimerTask {

        @Override
        public void run() {
            synchronized (lock) {
                // Rates divide by the configured interval rather than measured time, so they are
                // averages over the period.
                String recvSpeed = NetworkUtils.formatSpeed(received, interval);
                String sentSpeed = NetworkUtils.formatSpeed(sent, interval);
                getLogger().info("LoggingTask", name + " received " + received + " bytes [" + recvSpeed + "] sent " + sent + " bytes [" + sentSpeed + "] new requests [" + requests + "]");
                clearCounters();
            }
        }
    }
}
