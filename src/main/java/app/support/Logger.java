/*
 * Per-class Android loggers. Factory.create stores a class name and a module name, and each call
 * sends Log a tag built by formatTag from the module and the shared appTag, with a message of the
 * form "Class.function - text" after PrivacyMasker.obscureMessage. The static watchLevel gates the
 * levels: error at 1 or more, warn at 2, info at 3, debug at 4, verbose at 5, and unmasked detail
 * at 6. infoAndStore is not gated. Error lines and infoAndStore lines are also appended to static
 * RingLog buffers. configure sets appTag and enabled; until it runs, tags end in "[]".
 */
package app.support;

import android.os.Build;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Logger {
    /**
     * Set by configure to true only when Build.TYPE is "user". Only logWithDetail reads it.
     */
    public static boolean enabled;
    public static final Factory factory = new Factory(null);
    /**
     * The same object as factory.
     */
    public static final Factory Companion = factory;
    /**
     * Capacities are passed to RingLog; errorBuffer and infoBuffer are the ones this class appends
     * to.
     */
    public static final RingLog lineBuffer = new RingLog(300);
    public static final RingLog errorBuffer = new RingLog(200);
    public static final RingLog infoBuffer = new RingLog(200);
    public static final RingLog warnBuffer = new RingLog(200);
    public static final RingLog traceBuffer = new RingLog(200);
    public static final RingLog eventBuffer = new RingLog(200);
    public static String appTag = "";
    /**
     * Boxed level shared by all loggers. Each method compares it with its own threshold, and 0
     * disables every gated method.
     */
    public static Integer watchLevel = Constants.DEFAULT_WATCH_LEVEL;
    public final String className;
    public final String moduleName;

    public static final class Factory {
        public Factory() {
        }

        public /* synthetic */ Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * On an "eng" or "userdebug" build enabled stays false, which lets logWithDetail print
         * unmasked detail.
         */
        public final void configure(String version) {
            Intrinsics.checkNotNullParameter(version, "version");
            Logger.setAppTag(version);
            Logger.setEnabled(Intrinsics.areEqual("user", Build.TYPE));
        }

        public final String formatTag(String moduleTag, String appTag) {
            // With module "ASF_JAVA_UTILS" and an empty appTag the result is "ASF_JAVA_UTILS[]". A
            // null module falls back to "ASF_JAVA" as the prefix.
            return moduleTag == null ? "ASF_JAVA[" + appTag + ']' : moduleTag + '[' + appTag + ']';
        }

        public static final /* synthetic */ String formatTagFor(Factory factory, String moduleTag, String appTag) {
            return factory.formatTag(moduleTag, appTag);
        }

        public final Logger create(String className, String moduleName) {
            Intrinsics.checkNotNullParameter(className, "className");
            Intrinsics.checkNotNullParameter(moduleName, "moduleName");
            // Because of the prefix, the module is never null here, so loggers made by create
            // never reach formatTag's null branch.
            return new Logger(className, "ASF_JAVA_" + moduleName, null);
        }
    }

    public Logger(String className, String moduleName) {
        this.className = className;
        this.moduleName = moduleName;
    }

    public /* synthetic */ Logger(String className, String moduleName, DefaultConstructorMarker marker) {
        this(className, moduleName);
    }

    public static final void setAppTag(String appTag) {
        Logger.appTag = appTag;
    }

    public static final void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    // Logs at info level whatever the watch level is and keeps the line in the info buffer.
    public final void infoAndStore(String functionName, String message) {
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(message, "message");
        Factory tagFactory = factory;
        // The buffer line also holds the tag and a dot, for example "ASF_JAVA_UTILS[].SdkApi.fn -
        // msg", so stored entries keep their source once logcat is gone.
        Log.i(tagFactory.formatTag(this.moduleName, appTag), this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message));
        infoBuffer.append(tagFactory.formatTag(this.moduleName, appTag) + '.' + this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message));
    }

    public final void debug(String functionName, String message) {
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(message, "message");
        Integer level = watchLevel;
        Intrinsics.checkNotNullExpressionValue(level, "watchLevel");
        // Debug output only at watchLevel 4 or higher.
        if (level.intValue() >= 4) {
            Log.d(factory.formatTag(this.moduleName, appTag), this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message));
        }
    }

    public final void errorAndStore(String functionName, String message) {
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(message, "message");
        Integer level = watchLevel;
        Intrinsics.checkNotNullExpressionValue(level, "watchLevel");
        // At watchLevel 0 the line is neither logged nor stored.
        if (level.intValue() >= 1) {
            Factory tagFactory = factory;
            Log.e(tagFactory.formatTag(this.moduleName, appTag), this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message));
            errorBuffer.append(tagFactory.formatTag(this.moduleName, appTag) + '.' + this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message));
        }
    }

    public final void errorWithThrowable(String functionName, String message, Throwable throwable) {
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        Integer level = watchLevel;
        Intrinsics.checkNotNullExpressionValue(level, "watchLevel");
        if (level.intValue() >= 1) {
            Factory tagFactory = factory;
            Log.e(tagFactory.formatTag(this.moduleName, appTag), this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message), throwable);
            // The buffer stores only throwable.toString(), while Log.e also receives the throwable
            // itself.
            errorBuffer.append(tagFactory.formatTag(this.moduleName, appTag) + '.' + this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message) + " [Throwable]" + throwable);
        }
    }

    public final void info(String functionName, String message) {
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(message, "message");
        Integer level = watchLevel;
        Intrinsics.checkNotNullExpressionValue(level, "watchLevel");
        // Info output only at watchLevel 3 or higher.
        if (level.intValue() >= 3) {
            Log.i(factory.formatTag(this.moduleName, appTag), this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message));
        }
    }

    public final void log(String functionName, String message) {
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(message, "message");
        // The caller's text travels as detail with an empty message. It is printed only on the
        // unmasked verbose path; the fallback path prints "Class.fn - " alone.
        logWithDetail(functionName, "", message);
    }

    // Outside user builds at the most verbose watch level the unmasked detail is printed too.
    public final void logWithDetail(String functionName, String message, String detail) {
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(message, "message");
        // This path is open only when enabled is false, that is, on non-user builds or before
        // configure.
        if (!enabled) {
            Integer level = watchLevel;
            Intrinsics.checkNotNullExpressionValue(level, "watchLevel");
            if (level.intValue() >= 6) {
                String tag = factory.formatTag(this.moduleName, appTag);
                // Neither message nor detail is masked here. With message "m" and detail "d" the
                // line is "Class.fn - m (d)"; a null detail leaves only the trailing space.
                StringBuilder line = new StringBuilder().append(this.className).append('.').append(functionName).append(" - ").append(message).append(' ');
                String suffix = "";
                if (detail != null) {
                    suffix = "(" + detail + ')';
                }
                Log.i(tag, line.append(suffix).toString());
                return;
            }
        }
        Integer currentLevel = watchLevel;
        // The fallback logs whenever watchLevel is null or nonzero, and it drops detail.
        if (currentLevel == null || currentLevel.intValue() != 0) {
            Log.i(factory.formatTag(this.moduleName, appTag), this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message));
        }
    }

    public final void verbose(String functionName, String message) {
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(message, "message");
        Integer level = watchLevel;
        Intrinsics.checkNotNullExpressionValue(level, "watchLevel");
        // Verbose output only at watchLevel 5 or higher.
        if (level.intValue() >= 5) {
            Log.v(factory.formatTag(this.moduleName, appTag), this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message));
        }
    }

    public final void warn(String functionName, String message) {
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(message, "message");
        Integer level = watchLevel;
        Intrinsics.checkNotNullExpressionValue(level, "watchLevel");
        // Warn output only at watchLevel 2 or higher.
        if (level.intValue() >= 2) {
            Log.w(factory.formatTag(this.moduleName, appTag), this.className + '.' + functionName + " - " + PrivacyMasker.obscureMessage(message));
        }
    }

    /**
     * Static entry point that forwards to the shared factory, so the app tag and enabled flag
     * change for every logger at once.
     */
    public static final void configure(String version) {
        factory.configure(version);
    }

    public static final Logger create(String className, String moduleName) {
        return factory.create(className, moduleName);
    }

    // Other names the callers use for create.
    public static Logger create2(String className, String moduleName) { return create(className, moduleName); }
    public static Logger getLogger(String className, String moduleName) { return create(className, moduleName); }
    public static Logger forModule(String className, String moduleName) { return create(className, moduleName); }
    public static Logger get(String className, String moduleName) { return create(className, moduleName); }

}
