package com.ixlerel.dev21732.app674041;

/**
 * Receives the tags of a file or asset on the main thread; null when the file could not be read.
 */
public interface TrackInfoCallback {
    /**
     * Check for null before reading fields, because an unreadable file passes null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
