/*
 * Stand-in for the ad service: the app's ad network is not part of this build, so the banner
 * container stays empty and no ad is requested or shown.
 */
package com.dralerio.sholawathabib;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    /** Shows no banner: the container, where the layout has one, is hidden. */
    static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to reset, since no ad was loaded. */
    static void reset() {
    }
}
