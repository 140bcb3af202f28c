/*
 * Looks up the settings key name for pen hovering through a hidden method found reflectively on
 * Settings.System.
 */
package settings.hidden;

import android.provider.Settings;

import reflection.ReflectionHelper;

import java.lang.reflect.Method;

public abstract class PenHoveringSettings {
    public static final Class SETTINGS_SYSTEM_CLASS = Settings.System.class;

    public static String getPenHoveringKey() {
        // Falls back to the public key when the hidden constant can't be resolved
        Method penHovering = ReflectionHelper.findMethod(SETTINGS_SYSTEM_CLASS, "hidden_SEM_PEN_HOVERING");
        Object val = null;
        if (penHovering != null) {
            // Invoked with a null receiver, as for a static method; a null result or any
            // non-String value falls through to the default key.
            val = ReflectionHelper.invoke(null, penHovering);
        }
        if (val instanceof String) {
            return (String) val;
        }
        return "pen_hovering";
    }
}
