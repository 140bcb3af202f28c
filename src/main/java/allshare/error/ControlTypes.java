/*
 * Maps a control type code to a short label: 0x1 gives "CP", 0x2 gives "CD", and any other value
 * gives "NONE".
 */
package allshare.error;

public abstract class ControlTypes {

    public static String typeName(int type) {

        switch (type) {
            case 0x1:
                return "CP";
            case 0x2:
                return "CD";
        }
        return "NONE";
    }
}
