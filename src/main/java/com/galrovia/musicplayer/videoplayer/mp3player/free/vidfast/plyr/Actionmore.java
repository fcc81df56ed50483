/*
 * Callback for player events; it receives the event code, the video path, the screen value and any
 * extra objects.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.plyr;

/**
 * Receives the video player's events: 3 paused by the user, 4 resumed, 6 the video ended.
 */
public interface Actionmore {
    void onEvent(int type, String url, int screen, Object... objects);
}
