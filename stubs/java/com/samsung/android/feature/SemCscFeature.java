/*
 * Stand-in for the vendor's platform API com.samsung.android.feature.SemCscFeature (the carrier and
 * country settings), which android-all lacks. It answers as a device without them: every key is
 * unset, so getString gives "".
 */
package com.samsung.android.feature;

public class SemCscFeature {
    private static final SemCscFeature INSTANCE = new SemCscFeature();

    public static SemCscFeature getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return "";
    }
}
