package com.ixlerel.dev21732.app674041;

import android.util.Log;

/**
 * Stand-in for the analytics service: it writes each event to the log instead of sending it.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
