package app.support;

import android.content.Intent;
import android.os.Debug;
import android.text.TextUtils;

import com.samsung.android.feature.SemFloatingFeature;

import h3.k_2;

/**
 * The region and tablet answers come from the values held in chinaRegionLazy and tabletLazy, built
 * from IsChinaCheck and IsTabletCheck.
 */
public final class DeviceUtils {
    public static final DeviceUtils INSTANCE = new DeviceUtils();
    public static final Logger sdkLogger = Logger.factory.create("SdkApi", "UTILS");
    public static final a3.b_2 chinaRegionLazy = a3.c_2.a(IsChinaCheck.INSTANCE);
    public static final a3.b_2 tabletLazy = a3.c_2.a(IsTabletCheck.INSTANCE);
    /**
     * Mutable so an SdkVersion with an override can be swapped in, which changes the branch taken
     * by version checks.
     */
    public static SdkVersion sdkVersion = new SdkVersion();

    public static final Object getParcelableExtraCompat(Intent intent, String name, Class clazz) {
        k_2.e(intent, "intent");
        k_2.e(name, "name");
        k_2.e(clazz, "clazz");
        // The typed getParcelableExtra(String, Class) exists only from API 33. Below that, clazz
        // is not used.
        if (sdkVersion.getSdkInt() >= 33) {
            return intent.getParcelableExtra(name, clazz);
        }
        return intent.getParcelableExtra(name);
    }

    public static final String getFloatingCategory() {
        String category;
        SemFloatingFeature instance = SemFloatingFeature.getInstance();
        if (instance != null) {
            category = instance.getString("SEC_FLOATING_FEATURE_ALLSHARE_DEVICE_CATEGORY");
            k_2.d(category, "floatingFeature.getStrin\u2026LLSHARE_DEVICE_CATEGORY\")");
        } else {
            category = "";
        }
        // Empty text, a missing SemFloatingFeature instance and the literal "NONE" all go to
        // DeviceCategory.fallback(). Otherwise the category is wrapped, e.g. "TV" gives "[TV]".
        if (!TextUtils.isEmpty(category) && !k_2.a(category, "NONE")) {
            return "[" + category + ']';
        }
        return DeviceCategory.fallback();
    }

    public final boolean isChinaRegion() {
        return ((Boolean) chinaRegionLazy.getValue()).booleanValue();
    }

    public final boolean isTabletDevice() {
        return ((Boolean) tabletLazy.getValue()).booleanValue();
    }

    public static final boolean isChina() {
        return INSTANCE.isChinaRegion();
    }

    public static final boolean isProductDev() {
        boolean semIsProductDev = Debug.semIsProductDev();
        return semIsProductDev;
    }

    public static final boolean isTablet() {
        return INSTANCE.isTabletDevice();
    }
}
