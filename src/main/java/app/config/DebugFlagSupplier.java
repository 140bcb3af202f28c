package app.config;

import h3.l_2;

public final class DebugFlagSupplier extends l_2 implements g3.a_2 {
    public static final DebugFlagSupplier INSTANCE;

    public DebugFlagSupplier() {
        super(0);
    }

    /**
     * Each call reads the properties file again through DebugConfig.
     */
    @Override
    public final Boolean a() {
        return DebugConfig.readDebugFlag(DebugConfig.INSTANCE);
    }

    static {
        DebugFlagSupplier supplier = new DebugFlagSupplier();
        INSTANCE = supplier;
    }
}
