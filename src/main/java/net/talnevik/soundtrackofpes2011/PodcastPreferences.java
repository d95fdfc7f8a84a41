/*
 * Gives the player type stored under player_type in the default shared preferences, and falls back
 * to STREAM when nothing is stored.
 */
package net.talnevik.soundtrackofpes2011;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default shared preferences.
 */
final class PodcastPreferences {
    static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
