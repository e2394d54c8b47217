/*
 * Fills the owner's track-info fields from fetched info and shows the track-info dialog in place
 * of the progress dialog.
 */
package com.ixlerel.dev21732.app674041;

final class Audioplayer_1586871628_cfc20466dc_TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audioplayer_1586871628_cfc20466dc owner;
	final AudioItem audioItem;

	Audioplayer_1586871628_cfc20466dc_TrackInfoLoadedCallback(Audioplayer_1586871628_cfc20466dc owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Clearing the pending task and item marks the request as finished before the dialogs
		// swap.
		owner.pendingTask = null;
		owner.pendingAudioItem = null;
		owner.removeDialog(Audioplayer_1586871628_cfc20466dc.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with only the title and description filled and the
		// other fields left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
			owner.trackInfoShoutcast = "";
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
		}
		owner.trackInfoDescription = audioItem.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
		owner.showDialog(Audioplayer_1586871628_cfc20466dc.DIALOG_TRACK_INFO);
	}

}
