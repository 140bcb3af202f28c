/*
 * Stand-in for the vendor's platform API com.samsung.android.media.SemExtendedFormat (extra data
 * blocks the vendor's camera appends to a media file), which android-all lacks. It answers as a
 * device without that API: no file carries such blocks.
 */
package com.samsung.android.media;

import java.io.File;

public class SemExtendedFormat {
    public static class DataPosition {
        public long offset;
    }

    public static boolean isValidFile(File file) {
        return false;
    }

    public static String[] getKeyNameArray(File file) {
        return new String[0];
    }

    public static DataPosition getDataPosition(File file, String keyName) {
        return null;
    }
}
