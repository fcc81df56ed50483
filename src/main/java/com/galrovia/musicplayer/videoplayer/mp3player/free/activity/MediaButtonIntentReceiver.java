/*
 * When a key was handled and the broadcast is ordered, it is aborted so receivers later in the
 * order don't act on the same press.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives MEDIA_BUTTON broadcasts and hands them to MediaButtonHandler.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // isOrderedBroadcast is checked because aborting applies only to ordered broadcasts.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())
                && MediaButtonHandler.handleMediaButton(context, intent) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
