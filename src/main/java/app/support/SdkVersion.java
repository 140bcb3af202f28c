package app.support;

import android.os.Build;

public final class SdkVersion {
    /**
     * A nonzero value replaces Build.VERSION.SDK_INT for every caller of getSdkInt.
     */
    public int overrideSdkInt;

    // An override of 0 means the device's own SDK level is used.
    public final int getSdkInt() {
        int override = this.overrideSdkInt;
        return override == 0 ? Build.VERSION.SDK_INT : override;
    }
}
