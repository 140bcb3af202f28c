/*
 * Holds a string and a companion value as an immutable pair whose toString, hashCode and equals
 * all depend on both fields.
 */
package l3;

/**
 * Represents a group inside a regex match.
 */
public final class d_2 {
    public final String a;
    public final i3.c_2 b;

    public d_2(String value, i3.c_2 range) {
        super();
        h3.k_2.e(value, "value");
        h3.k_2.e(range, "range");

        this.a = value;
        this.b = range;
    }

    @Override
    public String toString() {
        return "MatchGroup(value=" + this.a + ", range=" + this.b + ")";
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes with the usual multiplier of 31; a null field counts as 0.
        int result = (this.a != null) ? this.a.hashCode() : 0;
        result = result * 31 + ((this.b != null) ? this.b.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // The same reference is equal at once. Otherwise the other object must be a d_2 whose two
        // fields each pass h3.k_2.a against this one's fields.
        if (this != other) {
            if (other instanceof d_2) {
                d_2 group = (d_2) other;
                if (h3.k_2.a(this.a, group.a) && h3.k_2.a(this.b, group.b)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
