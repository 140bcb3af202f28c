package app.theme;

import android.content.Context;
import android.util.TypedValue;

import app.resources.DrawableIds;

public abstract class ThemeUtils
{
    /**
     * Check if theme flag is set.
     *
     * @param context the context
     * @return true, if theme flag is set
     */
    public static boolean isThemeFlagSet (Context context)
    {
        final TypedValue galaxyThemeFlag = new TypedValue();
        android.content.res.Resources.Theme theme =context.getTheme();
        // Passing true follows attribute references to the final value; any nonzero data, such as
        // a true boolean, counts as set.
        theme.resolveAttribute(DrawableIds.themeFlag, galaxyThemeFlag, true);
        if (galaxyThemeFlag.data != 0)
        {
            return true;
        }
        return false;
    }
}
