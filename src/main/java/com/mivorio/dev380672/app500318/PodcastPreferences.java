/*
 * Reads the player type stored under PLAYER_TYPE by its enum name; a stored name that PlayerType
 * lacks makes valueOf throw IllegalArgumentException, with no fallback for that case.
 */
package com.mivorio.dev380672.app500318;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public class PodcastPreferences {
    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
