package com.mivorio.dev640283.app689867;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    /**
     * The player mode from the default shared preferences; STREAM when none is stored.
     */
    public static PlayerMode getPlayerMode(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerMode
        // constant.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name()));
    }
}
