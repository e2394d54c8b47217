/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty, and swaps the progress dialog for the track-info dialog.
 */
package com.ixlerel.dev21732.app674041;

final class Audioplayer_1586871628_cfc20466dc_ShowTrackInfoRunnable implements Runnable {

	final Audioplayer_1586871628_cfc20466dc owner;
	final AudioItem audioItem;

	Audioplayer_1586871628_cfc20466dc_ShowTrackInfoRunnable(Audioplayer_1586871628_cfc20466dc owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1586871628_cfc20466dc.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();

        owner.prepareTrackInfoDialog();

		// Title and description come from the item itself, since no fetched info is used here.
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1586871628_cfc20466dc.DIALOG_TRACK_INFO);
	}

}
