/*
 * Maps a media-key intent to one of MediaPlaybackService's command names, then starts the service
 * with the SERVICECMD action and that name. The return value says whether the key was consumed.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns a media key into the playback service's command.
 */
public class MediaButtonHandler {

    public static boolean handleMediaButton(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the first key-down counts; key-ups and auto-repeats of a held key return false, so
        // one press sends one command.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return false;
        }
        String command;
        switch (event.getKeyCode()) {
            // The headset hook button acts as play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = MediaPlaybackService.CMDTOGGLEPAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = MediaPlaybackService.CMDPLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = MediaPlaybackService.CMDPAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = MediaPlaybackService.CMDNEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = MediaPlaybackService.CMDPREVIOUS;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = MediaPlaybackService.CMDSTOP;
                break;
            // Other key codes return false without starting the service.
            default:
                return false;
        }
        Intent service = new Intent(context, MediaPlaybackService.class);
        service.setAction(MediaPlaybackService.SERVICECMD);
        service.putExtra(MediaPlaybackService.CMDNAME, command);
        // startService starts the service if it is not running, so the command arrives in either
        // case.
        context.startService(service);
        return true;
    }
}
