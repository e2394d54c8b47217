/*
 * Reads a track's metadata in the background from the first asset descriptor passed to the task,
 * through a MediaMetadataRetriever, and returns whatever readTags builds.
 */
package com.ixlerel.dev21732.app674041;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, from its file descriptor, and closes the descriptor.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {

    public AssetInfoTask(LoadListener listener) {
        super(listener);
    }

    public AssetInfoTask(TrackInfoCallback trackInfoCallback) {
        super(trackInfoCallback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
