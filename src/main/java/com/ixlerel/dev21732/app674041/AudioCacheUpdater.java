package com.ixlerel.dev21732.app674041;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for another cache file: marks KEY downloaded in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the one in that file) and saves that file.
 * Answers SAVED or ERROR with all extras of the request (KEY, PATH and the autoplay ones).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_SAVED = "com.ixlerel.dev21732.app674041.AudioCacheUpdater.broadcast.SAVED",
            BROADCAST_ERROR = "com.ixlerel.dev21732.app674041.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x0ac5a7e2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.KEY");
        File file = getFileStreamPath(fileName);
        String action = BROADCAST_SAVED;
        try {
            // The registered map is preferred, so its users and status listener see the change.
            AudioCacheMap map = AudioCacheService.lookupMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // A missing file starts an empty map, and writeTo then creates the file.
                if (file.exists())
                    map.readFrom(file);
            }
            // The flag creates the entry silently, so setState then notifies only if the state
            // actually changes.
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException | IllegalArgumentException e) {
            Log.w("AudioCacheUpdater", "Cannot update " + fileName, e);
            action = BROADCAST_ERROR;
        }
        // putExtras copies every extra of the request, file name and key included, into the reply.
        Intent result = new Intent(action).putExtras(intent);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
