/*
 * Reads an accessory keyboard state by finding isAccessoryKeyboardState on InputMethodManager
 * through reflection and invoking it on the given manager; the result is 0 when the lookup yields
 * null or the call returns something other than an Integer.
 */
package ixvenix;

import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

import reflection.ReflectionHelper;

public abstract class KeyboardStateReader {

    public static final Class<?> inputMethodClass = InputMethodManager.class;

    public static int getAccessoryKeyboardState(InputMethodManager m) {
        int outKeyboardState = 0;
        Method readStateMethod = ReflectionHelper.findMethod(inputMethodClass, "isAccessoryKeyboardState");
        if (readStateMethod != null) {
            Object outState = ReflectionHelper.invoke(m, readStateMethod);
            if (outState instanceof Integer) {
                outKeyboardState = (Integer) outState;
            }
        }
        return outKeyboardState;
    }
}
