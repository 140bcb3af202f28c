/*
 * Immutable pair of name and value strings with value-based equality, hashing and text form;
 * either field may be null.
 */
package app.support;

import kotlin.jvm.internal.Intrinsics;

public final class CpArgument {
    public final String name;
    public final String value;

    public CpArgument(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * Copies both references; other must not be null, or this throws NullPointerException.
     */
    public CpArgument(CpArgument other) {
        this(other.name, other.value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CpArgument)) return false;
        CpArgument other = (CpArgument) obj;
        if (!Intrinsics.areEqual(name, other.name)) return false;
        if (!Intrinsics.areEqual(value, other.value)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        String n = name;
        int result = (n != null ? n.hashCode() : 0);
        result = result * 31;
        String v = value;
        int vh = v != null ? v.hashCode() : 0;
        return result + vh;
    }

    @Override
    public String toString() {
        return "CPArgument(name=" + name + ", value=" + value + ")";
    }
}
