package com.ixlerel.dev21732.app674041;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    private static final String PLAYER_TYPE = "podcast_player_type";

    /**
     * The player type saved in the default preferences, STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
