package app.util;

/**
 * Returns a pair of the two given values.
 */
public abstract class Pairs {

    /**
     * Plain factory. No null checks and no copying.
     */
    public static final ValuePair of(Object first, Object second) {
        return new ValuePair(first, second);
    }

}
