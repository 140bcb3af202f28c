package app.support;

public abstract class Constants {
    /**
     * A boxed Integer, so every use as an int unboxes it.
     */
    public static final Integer MAX_RETRIES = 5;
}
