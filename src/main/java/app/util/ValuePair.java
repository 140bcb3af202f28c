package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/**
 * Immutable holder of two values. Either value may be null. Equality and hash use both components.
 */
public final class ValuePair implements Serializable {

    /**
     * The first component of this pair.
     */
    public final Object first;

    /**
     * The second component of this pair.
     */
    public final Object second;

    /**
     * Creates a new pair.
     */
    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    /**
     * Returns the first component of this pair.
     */
    public final Object component1() {
        return this.first;
    }

    /**
     * Returns the second component of this pair.
     */
    public final Object component2() {
        return this.second;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof ValuePair)) return false;

        ValuePair pair = (ValuePair) other;

        if (!Intrinsics.areEqual(this.first, pair.first)) return false;

        if (!Intrinsics.areEqual(this.second, pair.second)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        Object value = this.first;
        // hash = h(first) * 31 + h(second), with null as 0. For ("a", null) that is 97 * 31 + 0 =
        // 3007.
        int hash = ((value != null ? value.hashCode() : 0) * 31);
        value = this.second;
        return hash + (value != null ? value.hashCode() : 0);
    }

    /**
     * Returns the string representation of this pair including its first and second values.
     */
    @Override
    public String toString() {
        // For example, (1, null) prints as "(1, null)".
        return "(" + this.first + ", " + this.second + ")";
    }
}
