package com.ixlerel.dev21732.app674041;

import java.util.Locale;

/**
 * Track times as shown by the players: m:ss, or h:mm:ss from one hour on.
 */
public class TimeFormat {

    public static String format(int millis) {
        // Remainders are dropped, not rounded: 3723999 ms shows 1:02:03, and 65000 ms shows 1:05.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
