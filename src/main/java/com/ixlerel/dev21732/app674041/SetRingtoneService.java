/*
 * Sets a track as a system sound on the IntentService worker thread. onHandleIntent reads the
 * track, its asset folder and a RingtoneManager type from the extras, and setSound does the work.
 * setSound opens the source, builds the media-store row, writes the copy and then sets the
 * default. The copy goes through the media store from Android Q on, or as a plain file registered
 * by path on older versions. Any exception or failed insert ends as the ERROR broadcast; success
 * sends RINGTONE_SET.
 */
package com.ixlerel.dev21732.app674041;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset under the playlist folder, or a file) to the shared folder for its
 * sound type, registers it with the media store and makes it the default ringtone, notification
 * sound or alarm sound. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev21732.app674041.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev21732.app674041.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev21732.app674041.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes setSound throw a NullPointerException, which the catch below turns
        // into the ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean done = false;
        try {
            done = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot set the sound of type " + type, e);
        }

        Intent broadcast = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A local receiver's filter must list CATEGORY_DEFAULT too, since every category of a
        // broadcast has to be in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location);
        } else {
            in = new FileInputStream(item.location);
        }
        // The try starts only once the source is open, so the finally below closes exactly the
        // stream that exists.
        try {
            // Only the last path segment is kept; for example, "tones/bell.mp3" becomes
            // "bell.mp3", the name the copy gets.
            String name = new File(item.location).getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For the three known types exactly one flag is true; any other type sets all three
            // false, while directoryFor still files it under ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store, which makes the file.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                // A null row URI makes the method return false, which ends as the ERROR broadcast.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before Q the file is written first and only then registered by its absolute
                // path, so a failed insert leaves the copy in place.
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                dir.mkdirs();
                File target = new File(dir, name);
                // A file of the same name in that folder is overwritten.
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null) {
                    return false;
                }
            }
            // Runs only after the row exists, so the default always points at a registered URI.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            in.close();
        }
    }

    /**
     * Closes only the output stream, even on failure; the caller owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The subfolder of shared storage for each sound type; any type other than notification or
     * alarm goes to ringtones.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
