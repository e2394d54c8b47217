package com.ixlerel.dev21732.app674041;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner: it shows no ad and leaves the container empty.
 */
public class AdBannerHelper {

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
