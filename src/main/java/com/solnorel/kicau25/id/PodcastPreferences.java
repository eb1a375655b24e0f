package com.solnorel.kicau25.id;

import android.content.Context;

/**
 * The player settings the screens read in onStart.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
