/*
 * Computes the debug flag on demand: each invoke reads the properties file afresh through
 * DebugConfig.readDebugFlag on the shared instance, and the lazy in DebugConfig keeps the first
 * result.
 */
package app.config;


public final class DebugFlagSupplier extends kotlin.jvm.internal.Lambda<Boolean> implements kotlin.jvm.functions.Function0<Boolean> {
    public static final DebugFlagSupplier INSTANCE;

    public DebugFlagSupplier() {
        super(0);
    }

    @Override
    public final Boolean invoke() {
        return DebugConfig.readDebugFlag(DebugConfig.INSTANCE);
    }

    static {
        INSTANCE = new DebugFlagSupplier();
    }
}
