/*
 * Adds or removes a bracketed device-kind prefix on names: deviceTag picks the tablet or phone
 * label, and stripDeviceTag takes either one off the front.
 */
package app.support;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DeviceTag {
    public static final DeviceTag INSTANCE = new DeviceTag();

    public static final String deviceTag() {
        return DeviceUtils.isTablet() ? "[Tablet]" : "[Phone]";
    }

    public static final String stripDeviceTag(String nameWithType) {
        Intrinsics.checkNotNullParameter(nameWithType, "nameWithType");
        if (StringsKt.startsWith(nameWithType, "[Phone]", false)) {
            // Drops 8 characters, one more than the 7-character "[Phone]", so one separator is
            // expected after the tag, e.g. "[Phone] TV" gives "TV".
            String substring = nameWithType.substring(8);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String).substring(startIndex)");
            return substring;
        } else if (StringsKt.startsWith(nameWithType, "[Tablet]", false)) {
            // "[Tablet]" is 8 characters, so 9 also drops one following separator.
            String substring = nameWithType.substring(9);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String).substring(startIndex)");
            return substring;
        } else {
            return nameWithType;
        }
    }
}
