/*
 * Holds the most recent lines in memory, each prefixed with a timestamp of the form MM-dd
 * HH:mm:ss.SSS. Once the capacity is exceeded, the oldest lines are dropped. append is
 * synchronized on the instance, so lines from concurrent callers are added one at a time.
 */
package app.support;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;

public final class RingLog {
    public final int capacity;
    public final LinkedList lines;

    public RingLog(int capacity) {
        this.capacity = capacity;
        this.lines = new LinkedList();
    }

    public final synchronized void append(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        // A capacity of zero or less stores nothing at all.
        if (this.capacity > 0) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            Object[] args = new Object[]{now, now, now, now, now, now};
            // The same Calendar is passed six times, once for each %t conversion.
            String stamp = String.format("%tm-%td %tH:%tM:%tS.%tL", Arrays.copyOf(args, args.length));
            Intrinsics.checkNotNullExpressionValue(stamp, "format(format, *args)");
            String line = stamp + " - " + msg;
            this.lines.add(line);

            // Drop the oldest lines beyond the capacity
            while(this.lines.size() > this.capacity) {
                this.lines.remove();
            }
        }
    }
}
