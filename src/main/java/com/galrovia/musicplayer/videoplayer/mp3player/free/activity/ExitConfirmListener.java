/*
 * Click handler holding the exit dialog and MainActivity; a click dismisses the dialog first and
 * then calls the activity's exit().
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.view.View;

/**
 * The exit dialog's exit button: closes the dialog and the app.
 */
public class ExitConfirmListener implements View.OnClickListener {
    private final DialogExit dialog;
    private final MainActivity activity;

    public ExitConfirmListener(DialogExit dialog, MainActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.exit();
    }
}
