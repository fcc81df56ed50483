/*
 * Custom LinearLayout that inflates show_exit into itself and offers builder-like setters. Each
 * setter fills in a title, message or button and makes it visible, so any part that is never set
 * keeps the visibility given by the layout.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

public class LinearExit extends LinearLayout {

	public LinearExit(Context context) {
		super(context);
		inflate(context, R.layout.show_exit, this);
	}
	public void setPositiveButton(int resId, View.OnClickListener l) {
		Button pos = (Button) findViewById(R.id.positiveButton);
		pos.setOnClickListener(l);
		pos.setText(resId);
		pos.setVisibility(View.VISIBLE);
	}
	public void setNegativeButton(int resId, View.OnClickListener l) {
		Button neg = (Button) findViewById(R.id.negativeButton);
		neg.setOnClickListener(l);
		neg.setText(resId);
		neg.setVisibility(View.VISIBLE);
	}
	/**
	 * Returns the adbanner_exit container so that callers can place views in it; setLinearExit
	 * then makes it visible.
	 */
	public LinearLayout getAdvParent(){

		return (LinearLayout) findViewById(R.id.adbanner_exit);

	}
	public void setLinearExit(){
        getAdvParent().setVisibility(View.VISIBLE);
	}
	public void setMessage(int resId) {
		TextView message = (TextView) findViewById(R.id.dialogmessage);
		message.setText(resId);
		message.setVisibility(View.VISIBLE);
	}
	public void setTitle(int resId) {
		TextView title = (TextView) findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);
		title.setText(resId);
	}
}
