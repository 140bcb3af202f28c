/*
 * Stand-in for the vendor's platform API com.samsung.android.feature.SemFloatingFeature, which
 * android-all lacks. It answers as a device without the vendor's floating features: every key is
 * unset, so getString gives "".
 */
package com.samsung.android.feature;

public class SemFloatingFeature {
    private static final SemFloatingFeature INSTANCE = new SemFloatingFeature();

    public static SemFloatingFeature getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return "";
    }
}
