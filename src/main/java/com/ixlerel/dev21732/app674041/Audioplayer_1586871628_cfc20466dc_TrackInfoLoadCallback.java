package com.ixlerel.dev21732.app674041;

/**
 * Relays track info results to the owner; on failure with codes -3 or -1 it remembers the URL in
 * lastBadStatusUrl.
 */
final class Audioplayer_1586871628_cfc20466dc_TrackInfoLoadCallback implements LoadTask.LoadListener {

	final Audioplayer_1586871628_cfc20466dc owner;
	final AudioItem audioItem;

	Audioplayer_1586871628_cfc20466dc_TrackInfoLoadCallback(Audioplayer_1586871628_cfc20466dc owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ItemResult result) {
		owner.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Other error codes leave lastBadStatusUrl unchanged.
		if (code == RemoteTrackTask.ERROR_NOT_STATUS_PAGE || code == RemoteTrackTask.ERROR_NO_CONNECTION) {
			owner.lastBadStatusUrl = url;
		}
	}

}
