package com.ixlerel.dev21732.app674041;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info tasks. The result is delivered in onPostExecute, on the main thread, and
 * not at all once the task is cancelled.
 */
public abstract class LoadTask<P> extends AsyncTask<P, Void, Object> {

    public interface LoadListener {
        void onResult(ItemResult result);

        /**
         * A no-op by default, so a listener need only implement onResult.
         */
        default void onError(String url, int code) {
        }
    }

    final LoadListener listener;
    final TrackInfoCallback trackInfoCallback;

    LoadTask(LoadListener listener) {
        this.listener = listener;
        this.trackInfoCallback = null;
    }

    LoadTask(TrackInfoCallback trackInfoCallback) {
        this.listener = null;
        this.trackInfoCallback = trackInfoCallback;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The constructors set exactly one of the two. Without a trackInfoCallback, listener must
        // be non-null.
        if (trackInfoCallback != null) {
            // The result must be a TrackInfo or null; any other type throws ClassCastException.
            trackInfoCallback.onTrackInfo((TrackInfo) result);
        } else {
            // A null or TrackInfo result becomes empty(), so the listener never gets null.
            listener.onResult(result instanceof ItemResult ? (ItemResult) result : ItemResult.empty());
        }
    }

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions are swallowed so the call can sit in a finally block without hiding the
            // result.
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
