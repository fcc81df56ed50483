/*
 * Shows an exit confirmation dialog over MainActivity and keeps the most recently shown one in a
 * static field. showDialog builds, shows and stores a new dialog. dismissDialog dismisses the
 * stored one, and onDismiss clears the field however the dialog closes. The content view comes
 * from LinearExit; the constructor fills in its title, message and two buttons, and makes one of
 * its containers open a Play Store page when tapped.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

public class DialogExit extends Dialog implements DialogInterface.OnDismissListener {

	/**
	 * Cleared by both dismissDialog and onDismiss, so it is null once the last shown dialog has
	 * closed.
	 */
	private static DialogExit instance;
	MainActivity browserActivity;
	
	public DialogExit(final MainActivity context) {
		super(context, R.style.adv_custom_dialog);
		this.browserActivity = context;
		final LinearExit ll_root = new LinearExit(context);
		// Must come before the findViewById call below, because a dialog finds views only inside
		// its content view.
		setContentView(ll_root);
		findViewById(R.id.adv_container_layout_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.galrovia.imusic.ios11.iphonex.iphone8.free");
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    browserActivity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No store app available: open the web store link instead
                    browserActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.galrovia.imusic.ios11.iphonex.iphone8.free")));
                }

            }
        });

		ll_root.setMessage(R.string.adv_exit_message);
        ll_root.setTitle(R.string.adv_exit_title);
        // The positive button carries the cancel label and the negative one carries the confirm
        // label; each listener receives this dialog.
        ll_root.setPositiveButton(R.string.adv_exit_cancel,
                new ExitCancelListener(this));
        ll_root.setNegativeButton(R.string.adv_exit_confirm, 
                new ExitConfirmListener(this, context));
        
        // Taps outside the dialog do not close it.
        this.setCanceledOnTouchOutside(false);
        this.setOnDismissListener(this);
	}

	public static void dismissDialog() {
		try {
			if (instance != null)
				instance.dismiss();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// Runs even when dismiss throws, so a failed dismiss still drops the reference.
		instance = null;
	}
	
	public static void showDialog(final MainActivity context) {
		// Returns without showing anything when there is no activity or it is already finishing.
		if (context == null || context.isFinishing())
			return;
		instance = new DialogExit(context);
		instance.show();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		instance = null;
	}

}
