package app.util;

/**
 * Type with a single value, {@link #INSTANCE}.
 */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    /**
     * The constructor is public, so instances other than INSTANCE can exist. Without an equals
     * override they compare unequal to it.
     */
    public UnitValue() {
    }

    /**
     * Returns the string `"kotlin.Unit"`.
     */
    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
