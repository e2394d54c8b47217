package com.ixlerel.dev21732.app674041;

/**
 * One entry of an AudioCacheMap: the cache state of a track and its file in the cache folder.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * The one shared instance behind empty(): setting a field on it changes it for every caller.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public CacheState state = CacheState.NONE;
    /**
     * True while the file of the entry is in the cache folder.
     */
    public boolean cached;
    /**
     * Name of the cached file inside the cache folder.
     */
    public String fileName;
    String tempPath = "";
    /**
     * Playback progress.
     */
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Copies every field, so the copy can change without touching the other entry.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        cached = other.cached;
        fileName = other.fileName;
        tempPath = other.tempPath;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
