/*
 * Base view for the video player: it holds the state and event codes, the one static listener
 * every player instance reports to, and static helpers that act on the player kept in MediaMngr.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.plyr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The base of the video player view: the event listener and the shared player.
 */
public abstract class VideoPlayer extends FrameLayout {
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSE = 5;
    public static final int EVENT_PAUSE = 3;
    public static final int EVENT_RESUME = 4;
    public static final int EVENT_COMPLETE = 6;

    /**
     * Static, so one listener serves every player view; setJcUserAction replaces it.
     */
    static Actionmore userAction;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setJcUserAction(Actionmore action) {
        userAction = action;
    }

    /** Stops the video on Back; the screen closes as usual. */
    public static boolean backPress() {
        MediaMngr mngr = MediaMngr.instance();
        // Only a player that exists and is playing is paused; the method returns true in every
        // case.
        if (mngr.mediaPlayer != null && mngr.mediaPlayer.isPlaying()) {
            mngr.mediaPlayer.pause();
        }
        return true;
    }

    public static void releaseAllVideos() {
        MediaMngr.instance().release();
    }
}
