/*
 * Removes the player's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ixlerel.dev21732.app674041;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1613007531_13961c0b5f player;

    TrackInfoErrorRunnable(Audioplayer_1613007531_13961c0b5f audioPlayer) {
        this.player = audioPlayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
