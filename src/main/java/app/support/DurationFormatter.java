package app.support;

import java.util.Locale;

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
        long seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Returns seconds of "H:MM:SS" or "MM:SS", anything after '.' dropped, so "1:02:03.5" gives
     * 3723. Null, empty, single-field, negative or unparsable input (such as "NOT_IMPLEMENTED")
     * gives -1.
     */
    public static long parseDuration(String time) {
        if (time == null || time.isEmpty()) {
            return -1;
        }
        int dot = time.indexOf('.');
        String[] fields = (dot == -1 ? time : time.substring(0, dot)).split(":");
        if (fields.length < 2 || fields.length > 3) {
            return -1;
        }
        long seconds = 0;
        try {
            for (String field : fields) {
                long value = Long.parseLong(field.trim());
                if (value < 0) {
                    return -1;
                }
                seconds = seconds * 60 + value;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return seconds;
    }

    /**
     * Milliseconds of a duration string, or -1 when parseDuration refuses it.
     */
    public static long toMillis(String time) {
        long seconds = parseDuration(time);
        return seconds < 0 ? -1 : seconds * 1000;
    }
}
