package com.mivorio.dev640283.app689867;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme lookups: an attribute to the style it names, that style as a theme, and its colours.
 */
public class ThemeUtils {

    /**
     * The resource the attribute points to in the context's theme, or 0 when it is not set.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A literal value, rather than a reference, also gives resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme themeFor(Context context, int themeRes) {
        // A new theme starts empty, so it holds only this style; force lets the style's values
        // override.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int colorFor(Resources.Theme theme) {
        return colorOf(theme, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's accent colour, or fallback when the theme gives none.
     */
    public static int accentColorFor(Resources.Theme theme, int fallback) {
        return colorOf(theme, android.R.attr.colorAccent, fallback);
    }

    public static int resolveColorAttr(Context context, int attr) {
        return colorOf(context.getTheme(), attr, 0);
    }

    private static int colorOf(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        // A colour state list, such as textColorPrimary, yields its default colour.
        int color = values.getColor(0, fallback);
        // The array must not be read after recycle.
        values.recycle();
        return color;
    }
}
