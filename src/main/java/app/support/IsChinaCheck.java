package app.support;

import com.samsung.android.feature.SemCscFeature;

public final class IsChinaCheck extends kotlin.jvm.internal.Lambda<Boolean> implements kotlin.jvm.functions.Function0<Boolean> {
    public static final IsChinaCheck INSTANCE = new IsChinaCheck();

    public IsChinaCheck() {
        super(0);
    }

    @Override
    public final Boolean invoke() {
        // The result is the Intrinsics.areEqual comparison of "CN" with the CSC "CountryISO" string.
        return kotlin.jvm.internal.Intrinsics.areEqual("CN", SemCscFeature.getInstance().getString("CountryISO"));
    }
}
