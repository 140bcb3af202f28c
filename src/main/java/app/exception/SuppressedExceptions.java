/*
 * Attaches one Throwable to another as suppressed through reflection, so the code still runs where
 * Throwable has no addSuppressed. ThrowableMethods looks the methods up once, in its static
 * initializer, among Throwable's public methods. addSuppressed calls the method it found, or does
 * nothing when none was found.
 */
package app.exception;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SuppressedExceptions {
    /**
     * Both arguments are checked for null before the lookup is used; exception becomes suppressed
     * on cause, and a failing reflective call surfaces as one of the declared exceptions.
     */
    public void addSuppressed(Throwable cause, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Intrinsics.checkParameterIsNotNull(cause, "cause");
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        Method addSuppressedMethod = ThrowableMethods.addSuppressedMethod;
        if (addSuppressedMethod != null) {
            addSuppressedMethod.invoke(cause, exception);
        }
    }

    public static final class ThrowableMethods {
        public static final ThrowableMethods instance = new ThrowableMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkExpressionValueIsNotNull(throwableMethods, "throwableMethods");
            int length = throwableMethods.length;
            Method adder = null;
            int i = 0;
            // First public method addSuppressed(Throwable), if the runtime has one
            while (i < length) {
                Method method = throwableMethods[i];
                boolean matches;
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkExpressionValueIsNotNull(parameterTypes, "it.parameterTypes");
                    // singleOrNull is null unless there is exactly one parameter, so only the
                    // one-argument Throwable overload matches.
                    matches = Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class);
                } else {
                    matches = false;
                }
                if (matches) {
                    adder = method;
                    break;
                }
                i++;
            }
            addSuppressedMethod = adder;
            Method getter = null;
            // getSuppressed is matched by name alone and stays null when absent.
            for (Method method : throwableMethods) {
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    getter = method;
                    break;
                }
            }
            getSuppressedMethod = getter;
        }
    }
}
