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
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the message as the player's last metadata HTML; other
        // codes are ignored.
        if (i == -3 || i == -1) {
            this.player.lastMetadataHtml = str;
        }
    }
}
