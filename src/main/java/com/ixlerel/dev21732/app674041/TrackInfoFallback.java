/*
 * Fills the player's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast text left blank, then refreshes the views, marks the info as showing and opens dialog
 * 2.
 */
package com.ixlerel.dev21732.app674041;

final class TrackInfoFallback implements Runnable {
    final Audioplayer_1613007531_13961c0b5f player;
    final AudioItem item;

    TrackInfoFallback(Audioplayer_1613007531_13961c0b5f audioPlayer,
                      AudioItem audioItem) {
        this.player = audioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Cleared first, so no field from an earlier track survives into this display.
        this.player.clearTrackInfo();
        this.player.showTrackInfoPanel();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
