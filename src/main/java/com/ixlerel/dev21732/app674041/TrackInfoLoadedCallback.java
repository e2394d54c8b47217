/*
 * Handles fetched track info. It clears the player's pending metadata task and item, then fills
 * the track-info fields: title and description from the audio item, and artist, album and year
 * from the result. It then refreshes the views, marks the info as showing, shows the panel and
 * opens dialog 2.
 */
package com.ixlerel.dev21732.app674041;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1613007531_13961c0b5f player;
    final AudioItem item;

    TrackInfoLoadedCallback(Audioplayer_1613007531_13961c0b5f audioPlayer,
                            AudioItem audioItem) {
        this.player = audioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.metadataTask = null;
        this.player.pendingTrackItem = null;
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        // A null result still opens the display, showing only the item's own title and description
        // with the other fields blank.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.showTrackInfoPanel();
        this.player.showDialog(2);
    }
}
