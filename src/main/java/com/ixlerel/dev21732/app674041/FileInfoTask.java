package com.ixlerel.dev21732.app674041;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file (a path on the device, or a remote URL).
 */
public class FileInfoTask extends LoadTask<String> {

    public FileInfoTask(LoadListener listener) {
        super(listener);
    }

    public FileInfoTask(TrackInfoCallback trackInfoCallback) {
        super(trackInfoCallback);
    }

    @Override
    protected Object doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A failing data source throws a RuntimeException, which gives a null result.
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A null result reaches onTrackInfo as null.
            return null;
        } finally {
            // Runs on every path, the failing ones included.
            release(retriever);
        }
    }
}
