package streaming;

/*

들어오고 나가는 stream 흐름을 의미 enum

 */
public enum Direction {
    INCOMING,
    OUTGOING;

    /**
     * Builds a new array on each call, in the same order as values().
     */
    public static Direction[] getAll() {
        return new Direction[]
                {INCOMING, OUTGOING};
    }
}
