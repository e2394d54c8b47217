package com.ixlerel.dev21732.app674041;

/**
 * Passes metadata results for one audio item back to the player.
 */
final class MetadataLoadCallback implements LoadTask.LoadListener {
    final Audioplayer_1613007531_13961c0b5f player;
    final AudioItem item;

    MetadataLoadCallback(Audioplayer_1613007531_13961c0b5f audioPlayer,
                         AudioItem audioItem) {
        this.player = audioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ItemResult itemResult) {
        this.player.loadTrackMetadata(this.item, itemResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a page that is no status page or cannot be read keeps the stream URL as the
        // player's last bad status URL; other codes are ignored.
        if (code == RemoteTrackTask.ERROR_NOT_STATUS_PAGE
                || code == RemoteTrackTask.ERROR_NO_CONNECTION) {
            this.player.lastBadStatusUrl = url;
        }
    }
}
