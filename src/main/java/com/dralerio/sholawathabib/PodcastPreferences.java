/*
 * Reads the chosen player type from a private preferences file, stored under its enum name.
 */
package com.dralerio.sholawathabib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The audio settings the user keeps between runs.
 */
public class PodcastPreferences {

    private static final String PREFS_NAME = "com.example.sholawathabib.PodcastPreferences";

    private static final String PLAYER_TYPE_KEY = "com.example.sholawathabib.PLAYER_TYPE";

    /**
     * The saved player type, STREAM when none is saved.
     */
    static PlayerType getPlayerType(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default covers only a missing key: a stored name that matches no PlayerType constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
