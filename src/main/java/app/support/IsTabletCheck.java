package app.support;

import android.os.SystemProperties;

public final class IsTabletCheck extends kotlin.jvm.internal.Lambda<Boolean> implements kotlin.jvm.functions.Function0<Boolean> {
    public static final IsTabletCheck INSTANCE = new IsTabletCheck();

    public IsTabletCheck() {
        super(0);
    }

    @Override
    public final Boolean invoke() {
        boolean isTablet;
        String str = SystemProperties.get("ro.build.characteristics");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(str, "get(\"ro.build.characteristics\")");
        // ro.build.characteristics may hold several comma-separated values. It is tested against
        // "tablet" with StringsKt.contains, passing false as the third argument.
        isTablet = kotlin.text.StringsKt.contains(str, "tablet", false);
        return isTablet;
    }
}
