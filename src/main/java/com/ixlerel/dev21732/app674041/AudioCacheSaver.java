package com.ixlerel.dev21732.app674041;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.lookupMap) to that file in the
 * app's files folder and answers SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.ixlerel.dev21732.app674041.AudioCacheSaver.broadcast.SAVED",
            BROADCAST_ERROR = "com.ixlerel.dev21732.app674041.AudioCacheSaver.broadcast.ERROR";

    /**
     * Differs from AudioCacheUpdater's id, so each worker has its own notification.
     */
    private static final int NOTIFICATION_ID = 0x0ac5a7e1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The workers are started with startForegroundService, so on Android O and later they must
     * go to the foreground at once. They use the service's "audio_cache" channel.
     */
    static void startForeground(Service service, int id) {
        // Before O no notification is posted, and the worker runs as a background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This only names the channel; it is not created here.
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOnlyAlertOnce(true)
                    .build();
            service.startForeground(id, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on each start, before the request is queued for onHandleIntent.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // This is null when nothing is registered under this name, which answers ERROR.
        AudioCacheMap map = AudioCacheService.lookupMap(fileName);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                // The write holds the map's lock, so updates from other threads wait until the
                // file is written.
                map.writeTo(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                Log.w("AudioCacheSaver", "Cannot save " + fileName, e);
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
