package app.support;

import com.samsung.android.allshare.service.mediashare.utility.TimeUtil;

/**
 * Converts between numbers and the "H:MM:SS[.F]" durations that UPnP carries (MediaDuration,
 * RelTime, the res duration attribute, seek targets).
 */
public final class DurationFormatter {

    /**
     * Formats milliseconds as HH:MM:SS without wrapping hours, so 3725000 gives "01:02:05". Zero
     * or negative input gives "00:00:00".
     */
    public static String formatDuration(long millis) {
        return TimeUtil.getTimeString(millis);
    }

    /**
     * Returns seconds of "H:MM:SS" or "MM:SS", anything after '.' dropped, so "1:02:03.5" gives
     * 3723. Null, empty, single-field, out-of-range or unparsable input (such as
     * "NOT_IMPLEMENTED") gives -1.
     */
    public static long parseDuration(String time) {
        return TimeUtil.getTimeLong(time);
    }

    /**
     * Milliseconds of a duration string, or -1 when parseDuration refuses it.
     */
    public static long toMillis(String time) {
        long seconds = parseDuration(time);
        return seconds < 0 ? -1 : seconds * 1000;
    }
}
