/*
 * Lazily creates one shared instance under a class lock. The player views set and read its public
 * mediaPlayer field directly. release frees that player and clears the field, so later null checks
 * see no player.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.plyr;

import android.media.MediaPlayer;

/**
 * Holds the one MediaPlayer that plays videos.
 */
public class MediaMngr {
    private static MediaMngr instance;
    public MediaPlayer mediaPlayer;

    public static synchronized MediaMngr instance() {
        if (instance == null) {
            instance = new MediaMngr();
        }
        return instance;
    }

    void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
