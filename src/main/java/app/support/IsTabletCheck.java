package app.support;

import android.os.SemSystemProperties;

public final class IsTabletCheck extends h3.l_2 implements g3.a_2 {
    public static final IsTabletCheck INSTANCE = new IsTabletCheck();

    public IsTabletCheck() {
        super(0);
    }

    @Override
    public final Boolean a() {
        boolean isTablet;
        String str = SemSystemProperties.get("ro.build.characteristics");
        h3.k_2.d(str, "get(\"ro.build.characteristics\")");
        // ro.build.characteristics may hold several comma-separated values. It is tested against
        // "tablet" with l3.s_2.g, passing false as the third argument.
        isTablet = l3.s_2.g(str, "tablet", false, 2, null);
        return isTablet;
    }
}
