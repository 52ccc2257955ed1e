/*
 * Resolves single theme attributes through obtainStyledAttributes: each method reads index 0 of a
 * one-element TypedArray and recycles it before returning. wrapTheme gives a context whose lookups
 * see another theme, and the colour methods can then read from it.
 */
package com.dralerio.sholawathabib;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme, or of a theme such as the one R.attr.toolbar_theme names.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The resource id the attribute refers to, or 0 when the theme does not set it. */
    static int getResourceId(Context context, int attr) {
        // Recycled in finally so the TypedArray goes back to its pool even when the lookup throws.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getColor(Context context, int attr) {
        // Gives 0, which is fully transparent, when the theme does not set attr.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }

    static int getPrimaryTextColor(Context themed) {
        // Reads whichever theme themed carries, such as one from wrapTheme; with an unwrapped
        // context, the current theme's colour is returned.
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    static int getSecondaryTextColor(Context themed, int fallbackColor) {
        return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }
}
