/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ixlerel.dev21732.app674041;

import android.widget.Toast;

final class Audioplayer_1586871628_cfc20466dc_TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1586871628_cfc20466dc owner;

	Audioplayer_1586871628_cfc20466dc_TrackInfoErrorRunnable(Audioplayer_1586871628_cfc20466dc owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1586871628_cfc20466dc.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
