/*
 * Stand-in for the client SDK's com.samsung.android.allshare.Item, which can't be had here: only its
 * media type and seek mode enums, sent by name.
 */
package com.samsung.android.allshare;

public abstract class Item {
    public enum MediaType {
        ITEM_AUDIO, ITEM_IMAGE, ITEM_VIDEO, ITEM_FOLDER, ITEM_UNKNOWN;

        public String enumToString() {
            return name();
        }

        /** ITEM_UNKNOWN for a name that is none of these. */
        public static MediaType stringToEnum(String name) {
            for (MediaType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return ITEM_UNKNOWN;
        }
    }

    public enum SeekMode {
        BYTE, TIME, ANY, NONE, UNKNOWN;

        public String enumToString() {
            return name();
        }
    }
}
