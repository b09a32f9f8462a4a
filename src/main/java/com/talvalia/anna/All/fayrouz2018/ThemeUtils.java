/*
 * Resolves single theme attributes into resource ids and colors, each by reading a one-element
 * styled-attribute array and recycling it, and derives text colors from the platform text
 * attributes. getSecondaryTextColor builds on resolveColor, and getThemedContext supplies a
 * context whose theme those lookups then read.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colors from a theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource (a style, for R.attr.toolbar_theme) that the theme attribute points to, or 0
     * when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        // A one-element array puts the attribute's value at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        // Recycled only after the value is read; the array must not be used afterwards.
        a.recycle();
        return resId;
    }

    /**
     * The color that the theme attribute gives, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text color of the context's theme.
     */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The given color dimmed as the context's theme dims its secondary text: its color with the
     * alpha of textColorSecondary.
     */
    public static int getSecondaryTextColor(Context context, int color) {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);
        // Keeps the top byte (alpha) of the theme color and the low three bytes (RGB) of the given
        // one: 0x8AFFFFFF with 0xFF2196F3 gives 0x8A2196F3.
        return (secondary & 0xff000000) | (color & 0x00ffffff);
    }
}
