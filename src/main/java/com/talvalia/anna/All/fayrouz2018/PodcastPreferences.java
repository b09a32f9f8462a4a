/*
 * Reads the player type from a private preferences file, falling back to STREAM when none is
 * stored.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player type chosen for the app, kept in its own preferences file.
 */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a stored string that isn't a PlayerType
        // name.
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
