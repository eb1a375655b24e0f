/*
 * Stand-in for the ad service, which this build cannot have: it loads no ad and shows nothing.
 */
package com.solnorel.kicau25.id;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    /**
     * The real service would load an ad into adLayout (which may be null); this loads none.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * The real service would drop its loaded ads when a screen restarts; there are none.
     */
    public static void reset() {
    }
}
