/*
 * Static helpers that look up declared members and use them; each lookup makes the member
 * accessible before returning it.
 */
package reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches hidden members by reflection. Each lookup or call that fails gives null instead of
 * throwing, so callers fall back to their defaults.
 */
public abstract class ReflectionHelper {

    public static Method findMethod(Class cls, String name, Class... parameterTypes) {
        try {
            // getDeclaredMethod sees only members declared on cls itself, not inherited ones.
            Method method = cls.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invoke(Object target, Method method, Object... args) {
        try {
            // A null result can mean a void method, a method that returned null, or a failure,
            // including a null method or an exception thrown by the invoked method.
            return method.invoke(target, args);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invokeMethod(Object target, Method method, Object... args) {
        return invoke(target, method, args);
    }

    public static Field findField(Class cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object getFieldValue(Object target, Field field) {
        try {
            // For a static field the target is ignored; an instance field needs a target of the
            // declaring type.
            return field.get(target);
        } catch (Throwable e) {
            return null;
        }
    }
}
