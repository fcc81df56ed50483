/*
 * A list preference whose summary always shows the label of the selected entry instead of fixed
 * text.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class prefList extends ListPreference{

	public prefList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public CharSequence getSummary()
    {
        return getEntry();
    }
	
	@Override
	protected void onDialogClosed(boolean positiveResult){
		super.onDialogClosed(positiveResult);
		// Tells the screen the preference changed, so the summary is redrawn with the new entry.
		notifyChanged();
	}

}
