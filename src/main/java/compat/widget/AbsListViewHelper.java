/*
 * Reads or replaces an AbsListView's top and bottom EdgeEffect through methods looked up by name
 * on AbsListView on every call. When the lookup returns null, the getter returns null and the
 * setters do nothing.
 */
package compat.widget;

import android.widget.AbsListView;
import android.widget.EdgeEffect;

import java.lang.reflect.Method;

import reflection.ReflectionHelper;

public abstract class AbsListViewHelper {
    public static final Class absListViewClass = AbsListView.class;

    public static EdgeEffect getEdgeGlowTop(AbsListView listView) {
        Method m = ReflectionHelper.findMethod(absListViewClass, "hidden_mEdgeGlowTop");
        // Only an EdgeEffect result is passed back; anything else, null included, becomes null.
        Object top = m != null ? ReflectionHelper.invokeMethod(listView, m) : null;
        return top instanceof EdgeEffect ? (EdgeEffect) top : null;
    }

    public static void setEdgeGlowBottom(AbsListView listView, EdgeEffect edge) {
        Method m = ReflectionHelper.findMethod(absListViewClass, "hidden_mEdgeGlowBottom", EdgeEffect.class);
        if (m != null) ReflectionHelper.invokeMethod(listView, m, edge);
    }

    public static void setEdgeGlowTop(AbsListView listView, EdgeEffect edge) {
        Method m = ReflectionHelper.findMethod(absListViewClass, "hidden_mEdgeGlowTop", EdgeEffect.class);
        if (m != null) ReflectionHelper.invokeMethod(listView, m, edge);
    }
}
