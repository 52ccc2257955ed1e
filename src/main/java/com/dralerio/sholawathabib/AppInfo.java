/*
 * Looks up the application label, as a resource when there is one and as loaded text otherwise.
 */
package com.dralerio.sholawathabib;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the application label, or 0 when the label is not a resource. */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameId) {
        // A labelRes of 0 means the label is not a resource, so the text comes from loadLabel
        // instead.
        return appNameId != 0 ? context.getString(appNameId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
