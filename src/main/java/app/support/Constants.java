/*
 * Declares one shared default, held as a boxed Integer.
 */
package app.support;

public abstract class Constants {
    public static final Integer DEFAULT_WATCH_LEVEL = 5;
}
