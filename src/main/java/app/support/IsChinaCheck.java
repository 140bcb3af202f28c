package app.support;

import com.samsung.android.feature.SemCscFeature;

public final class IsChinaCheck extends h3.l_2 implements g3.a_2 {
    public static final IsChinaCheck INSTANCE = new IsChinaCheck();

    public IsChinaCheck() {
        super(0);
    }

    @Override
    public final Boolean a() {
        // The result is the k_2.a comparison of "CN" with the CSC "CountryISO" string.
        return h3.k_2.a("CN", SemCscFeature.getInstance().getString("CountryISO"));
    }
}
