package com.renlavik.radiopetrecere2016;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute such as R.attr.toolbar_theme names, or 0. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return (context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
    }

    /** The context themed with the given style on top of the context's own theme. */
    public static Context getThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The theme's primary text colour. */
    public static int getControlColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's accent colour, or fallback when it has none. */
    public static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
