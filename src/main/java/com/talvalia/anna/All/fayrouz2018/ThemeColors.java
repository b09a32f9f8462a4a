/*
 * Finds the fallback display name in two steps: getDefault picks a string resource id, and getName
 * turns whatever id it is given into text through the context.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;

/**
 * The name that the screens' share and now-playing texts fall back on when no track gives one.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /**
     * The string resource of the default name: the app's.
     */
    public static int getDefault(Context context) {
        return R.string.app_name;
    }

    /**
     * The name that getDefault chose.
     */
    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
