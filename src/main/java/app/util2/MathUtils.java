package app.util2;

public abstract class MathUtils {
    /**
     * Bound the given value to the max and min values provided.
     *
     * if duration < minBoundDuration returns minBoundDuration
     * if duration > maxBoundDuration returns maxBoundDuration
     * otherwise returns duration as is.
     *
     * @param duration         duration
     * @param minBoundDuration min bound duration
     * @param maxBoundDuration max bound duration
     *
     * @return the bounded value
     */
    public static int clamp(final int duration, final int minBoundDuration, final int maxBoundDuration) {
        // min is tested first. With min above max, clamp(5, 10, 3) returns 10 and clamp(12, 10, 3)
        // returns 3. In the usual case, clamp(150, 0, 100) returns 100.
        int result = duration;
        if (duration < minBoundDuration) {
            result = minBoundDuration;
        } else if (duration > maxBoundDuration) {
            result = maxBoundDuration;
        }
        return result;
    }
}
