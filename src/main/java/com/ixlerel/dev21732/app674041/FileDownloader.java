package com.ixlerel.dev21732.app674041;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into a temp file beside TO_PATH and moves it into place. Every broadcast
 * carries all extras of the request (AUDIO_CACHE_FILENAME and the autoplay ones among them), and
 * each download ends with exactly one of DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ixlerel.dev21732.app674041.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev21732.app674041.FileDownloader.broadcast.DOWNLOADING",
            BROADCAST_PROGRESS = "com.ixlerel.dev21732.app674041.FileDownloader.broadcast.PROGRESS",
            BROADCAST_DOWNLOADED = "com.ixlerel.dev21732.app674041.FileDownloader.broadcast.DOWNLOADED",
            BROADCAST_CANCELLED = "com.ixlerel.dev21732.app674041.FileDownloader.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.ixlerel.dev21732.app674041.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev21732.app674041.extra.TIMESTAMP",
            EXTRA_ACCEPT_HEADER = "com.ixlerel.dev21732.app674041.extra.ACCEPT_HEADER",
            EXTRA_OVERWRITE = "com.ixlerel.dev21732.app674041.extra.OVERWRITE",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev21732.app674041.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_PROGRESS_BYTES = "com.ixlerel.dev21732.app674041.extra.PROGRESS_BYTES",
            EXTRA_TOTAL_BYTES = "com.ixlerel.dev21732.app674041.extra.TOTAL_BYTES",
            EXTRA_ERROR_MESSAGE = "com.ixlerel.dev21732.app674041.extra.ERROR_MESSAGE";

    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Time of the last cancel per location. A download requested before it is cancelled.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads run one after another on the worker thread, so a cancel is noted here, where it
     * reaches the running download at once. It is queued as well, so the service stops only after
     * the last start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel must carry EXTRA_FROM_URI, since ConcurrentHashMap takes no null key.
            // Without a timestamp, every request of that location made up to now is cancelled.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel is also queued; onHandleIntent drops it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A request with no timestamp counts as made at 0, so any cancel of its location stops it.
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

        // An existing target counts as downloaded without a connection, unless OVERWRITE is set.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }
        // A request that was cancelled while it waited in the queue ends here, before any
        // connection.
        if (isCancelled(uri, requested)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }

        // The download goes to a file beside the target, so the target path never holds a partial
        // file.
        File temp = new File(AudioCacheMap.tempPathFor(target.getPath()));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // getResponseCode makes the request. The early returns still reach the finally block
            // and disconnect.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // A missing content type is accepted.
            if (type != null && isUnacceptable(type, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                error(intent, "Unacceptable content type " + type);
                return;
            }

            broadcast(BROADCAST_DOWNLOADING, intent);
            // -1 when the server sends no length; it goes out as TOTAL_BYTES as it is.
            long total = connection.getContentLength();
            // Starting the clock now puts the first PROGRESS broadcast PROGRESS_INTERVAL after the
            // download starts.
            long done = 0, reported = System.currentTimeMillis();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel takes effect within one read of up to
                    // 8192 bytes.
                    if (isCancelled(uri, requested)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most one PROGRESS every 500 ms; no PROGRESS is promised for the last
                    // bytes.
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL) {
                        reported = System.currentTimeMillis();
                        Intent progress = new Intent(BROADCAST_PROGRESS).putExtras(intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            }
            if (cancelled) {
                temp.delete();
                // Clearing the mark lets a later request of this location that has no timestamp
                // run.
                cancelTimes.remove(uri);
                broadcast(BROADCAST_CANCELLED, intent);
            } else if (temp.renameTo(target)) {
                broadcast(BROADCAST_DOWNLOADED, intent);
            } else {
                temp.delete();
                error(intent, "Cannot move the download to " + target.getPath());
            }
        } catch (IOException | RuntimeException e) {
            // When the failure comes before the temp file exists, the delete does nothing.
            temp.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        // A cancel at the same millisecond as the request counts as cancelling it.
        return cancelled != null && requested <= cancelled;
    }

    /**
     * Parameters such as "; charset=utf-8" do not count.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        // "audio/mpeg; charset=utf-8" becomes "audio/mpeg", which is then compared ignoring case.
        String type = contentType.split(";")[0].trim();
        if (unacceptable != null)
            for (String refused : unacceptable)
                if (refused.equalsIgnoreCase(type))
                    return true;
        return false;
    }

    private void error(Intent request, String message) {
        Intent intent = new Intent(BROADCAST_ERROR).putExtras(request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void broadcast(String action, Intent request) {
        send(new Intent(action).putExtras(request));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
