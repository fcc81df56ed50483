/*
 * Commits an editor's changes through apply, which writes them asynchronously and returns at once.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

import android.content.SharedPreferences;

/**
 * Saves preference changes in the background where the platform allows it.
 */
public class SharedPreferencesCompat {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
