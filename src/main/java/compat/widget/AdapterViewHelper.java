/*
 * Reads AdapterView's mSelectedPosition field by reflection, returning -1 when the field is not
 * found or its value is not an Integer.
 */
package compat.widget;

import android.widget.AdapterView;

import java.lang.reflect.Field;

import reflection.ReflectionHelper;

public abstract class AdapterViewHelper {
    public static final Class adapterViewClass = AdapterView.class;

    public static int getSelectedPosition(AdapterView av) {
        Field f = ReflectionHelper.findField(adapterViewClass, "mSelectedPosition");
        Object pos = f != null ? ReflectionHelper.getFieldValue(av, f) : null;
        return pos instanceof Integer ? (Integer) pos : -1;
    }
}
