/*
 * Handles one load request at a time on the IntentService worker thread. It turns the FILENAME
 * extra into a path in the app's files folder, reads that file into a fresh map sized by the
 * default capacity, and answers with a local broadcast whose action tells the outcome.
 */
package com.ixlerel.dev21732.app674041;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it
 * under that name (AudioCacheService.registerMap) before answering LOADED; FILE_NOT_FOUND or
 * ERROR otherwise. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.LOADED",
            BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            BROADCAST_ERROR = "com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev21732.app674041.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(fileName);
        String action;
        if (!file.exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            // The map has no delete listener, so if the file holds more entries than the capacity,
            // the oldest are evicted while reading and their cached files are deleted without any
            // report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            try {
                map.readFrom(file);
                // Registration happens before the broadcast, so a receiver of LOADED can look the
                // map up at once.
                AudioCacheService.registerMap(fileName, map);
                action = BROADCAST_LOADED;
            } catch (IOException | IllegalArgumentException e) {
                Log.w("AudioCacheLoader", "Cannot read " + fileName, e);
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        // Every answer of the cache workers carries CATEGORY_DEFAULT, like the player's
        // broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // A request without the flag is answered with false, so every answer carries it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
