/*
 * Click handler that only dismisses the DialogExit it was given; the activity and playback are
 * left as they are.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.view.View;

/**
 * The exit dialog's cancel button: closes the dialog and stays.
 */
public class ExitCancelListener implements View.OnClickListener {
    private final DialogExit dialog;

    public ExitCancelListener(DialogExit dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
