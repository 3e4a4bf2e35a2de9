/*
 * Each lookup reads one theme attribute through a one-element TypedArray at index 0 with a
 * default, and recycles the array once the value has been read. loadTheme builds a separate Theme,
 * so applying a style to it leaves the context's own theme unchanged. getForegroundColor and
 * getInactiveColor take such a theme.
 */
package com.mivorio.dev380672.app500318;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and resource ids from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the context's theme gives attr, or 0 when the theme has none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource (for instance a style) the context's theme gives attr, or 0 when it has none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        // 0 is never a valid resource id, so callers can test for it.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context's theme with themeId applied over it, as a view themed with themeId sees it.
     */
    public static Resources.Theme loadTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // With force true, themeId's values replace values the context's theme already sets.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getForegroundColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // BLACK when the theme defines no primary text colour.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The theme's hint text colour, a dimmed foreground for indicators that are off, or fallback
     * when the theme has none.
     */
    public static int getInactiveColor(Resources.Theme theme, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorHint });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
