/*
 * Holds one boolean that callers can read and change in place, either through the public field or
 * through the accessors.
 */
package allshare.error;

public class MutableFlag {

    public boolean value;

    public MutableFlag(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
