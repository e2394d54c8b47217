package com.ixlerel.dev21732.app674041;

/**
 * A live stream's status, as its server's status page gives it. empty() is a singleton that stands
 * for "no stream status" and is compared by identity.
 */
public class ItemResult {

    /**
     * Shared by every empty() caller: a field set on it shows through all of them.
     */
    private static final ItemResult EMPTY = new ItemResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Never null unless it is set to null.
     */
    String songTitle = "";

    public static ItemResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
