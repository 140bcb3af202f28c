/*
 * Decides whether debug mode is on by reading a "debug" key from a properties file at a fixed
 * path, and treats a failed read as off. The flag sits behind a kotlin.Lazy built from
 * DebugFlagSupplier, which calls back into readDebugFlag and then loadDebugFlag. The file is
 * therefore read on the first getDebugFlag call, and that first result is returned from then on.
 */
package app.config;

import app.io.StreamCloser;
import app.util.Lazies;

import app.support.Logger;

import kotlin.jvm.internal.Intrinsics;

import java.io.FileInputStream;
import java.util.Properties;

public final class DebugConfig {
    public static final DebugConfig INSTANCE;

    public static final kotlin.Lazy debugFlag;

    public static final String configPath;

    public static final Logger logger;
    public final boolean getDebugFlag() {
        return ((Boolean) debugFlag.getValue()).booleanValue();
    }

    /**
     * Any Exception from opening, loading or closing the file yields false. An Error thrown by
     * load is rethrown after the stream is closed, so it escapes this method.
     */
    public final boolean loadDebugFlag() {
        FileInputStream stream;
        String property;
        Boolean flag;
        Properties properties = new Properties();
        try {
            stream = new FileInputStream(configPath);

            try {
                properties.load(stream);
            } catch (Throwable e) {
                // close the stream, attaching any close failure to the load error
                StreamCloser.closeWithSuppression(stream, e);
                throw e;
            }
            StreamCloser.closeWithSuppression(stream, null);
        }
        catch (Exception e) {
            return false;
        }

        // A missing key falls back to "false". Boolean.valueOf yields true only for "true" in any
        // letter case, so values such as "yes" or "1" read as false.
        property = properties.getProperty("debug", "false");
        Intrinsics.checkNotNullExpressionValue(property, "properties.getProperty(\"debug\", \"false\")");
        flag = Boolean.valueOf(property);
        Intrinsics.checkNotNullExpressionValue(flag, "valueOf(flag)");

        return flag;
    }

    public static final boolean readDebugFlag(DebugConfig instance) {
        return instance.loadDebugFlag();
    }

    static {
        INSTANCE = new DebugConfig();
        debugFlag = Lazies.lazy(DebugFlagSupplier.INSTANCE);
        configPath = "/sdcard/config.properties";
        logger = Logger.factory.create("PerformanceLog", "UTILS");
    }
}
