package com.ixlerel.dev21732.app674041;

/**
 * Tags read from an audio file; a tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    /**
     * The year stays text, exactly as read from the tag.
     */
    public String year;
}
