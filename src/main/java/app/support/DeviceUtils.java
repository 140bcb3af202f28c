/*
 * Static device queries: typed Parcelable reads from an Intent chosen by SDK level, a bracketed
 * device category from the vendor floating-feature store, and region and tablet flags. The flags
 * are computed once, on first read, through the Kotlin lazy holders wrapping IsChinaCheck and
 * IsTabletCheck. The static isChina and isTablet methods route through the INSTANCE singleton.
 * sdkVersion is a public mutable field, so replacing it, or setting its override, changes which
 * getParcelableExtra overload is taken.
 */
package app.support;

import android.content.Intent;
import android.text.TextUtils;

import com.samsung.android.feature.SemFloatingFeature;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceUtils {
    public static final DeviceUtils INSTANCE = new DeviceUtils();
    /**
     * Factory.create prefixes the module, so this logger's module tag is "ASF_JAVA_UTILS".
     */
    public static final Logger sdkLogger = Logger.factory.create("SdkApi", "UTILS");
    /**
     * Kotlin's lazy runs IsChinaCheck.invoke only on the first getValue and then returns the
     * cached Boolean; the default mode synchronizes that first call.
     */
    public static final kotlin.Lazy chinaRegionLazy = kotlin.LazyKt.lazy(IsChinaCheck.INSTANCE);
    public static final kotlin.Lazy tabletLazy = kotlin.LazyKt.lazy(IsTabletCheck.INSTANCE);
    public static SdkVersion sdkVersion = new SdkVersion();

    public static final <T> T getParcelableExtraCompat(Intent intent, String name, Class<T> clazz) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        // The typed getParcelableExtra(String, Class) overload exists only from API 33; below that
        // the untyped overload is used.
        if (sdkVersion.getSdkInt() >= 33) {
            return intent.getParcelableExtra(name, clazz);
        }
        // At this level clazz is not consulted, so the extra comes back without a check against
        // the requested type.
        return intent.getParcelableExtra(name);
    }

    public static final String getFloatingCategory() {
        String category;
        SemFloatingFeature instance = SemFloatingFeature.getInstance();
        if (instance != null) {
            category = instance.getString("SEC_FLOATING_FEATURE_ALLSHARE_DEVICE_CATEGORY");
            // checkNotNullExpressionValue throws a NullPointerException if getString returns null,
            // so a present store must always yield a string.
            Intrinsics.checkNotNullExpressionValue(category, "floatingFeature.getStrin\u2026LLSHARE_DEVICE_CATEGORY\")");
        } else {
            category = "";
        }
        // Empty text, a missing SemFloatingFeature instance and the literal "NONE" all go to
        // DeviceTag.deviceTag(). Otherwise the category is wrapped, e.g. "TV" gives "[TV]".
        if (!TextUtils.isEmpty(category) && !Intrinsics.areEqual(category, "NONE")) {
            return "[" + category + ']';
        }
        return DeviceTag.deviceTag();
    }

    public final boolean isChinaRegion() {
        // Unboxes the cached value; the CSC lookup in IsChinaCheck runs at most once per process.
        return ((Boolean) chinaRegionLazy.getValue()).booleanValue();
    }

    public final boolean isTabletDevice() {
        return ((Boolean) tabletLazy.getValue()).booleanValue();
    }

    public static final boolean isChina() {
        return INSTANCE.isChinaRegion();
    }

    public static final boolean isProductDev() {
        // Debug.semIsProductDev() is the vendor's alone: a device without it is no product-dev build.
        boolean semIsProductDev = false;
        return semIsProductDev;
    }

    public static final boolean isTablet() {
        return INSTANCE.isTabletDevice();
    }
}
