package com.ixlerel.dev21732.app674041;

/**
 * What a client of the audio cache service can listen for.
 */
public interface CacheServiceApi {

    /**
     * Called with the key and the state the entry has just moved to.
     */
    interface StatusListener {
        /**
         * @param key the key (track location) of the entry whose state changed
         */
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
