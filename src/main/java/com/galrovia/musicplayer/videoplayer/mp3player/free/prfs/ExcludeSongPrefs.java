/*
 * A dialog preference that stores an integer threshold, edited with a seek bar from 0 to 300 and
 * displayed through MusicUtils.makeTimeString. onSetInitialValue loads the value, and every user
 * drag persists it at once. Because of that, closing the dialog with either button keeps the last
 * position, and onDialogClosed only triggers a summary refresh. The dialog view must be created
 * before seek events arrive, since the label is bound there.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.prfs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

public class ExcludeSongPrefs extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private TextView thresholdText;
    private int threshold;

    public ExcludeSongPrefs(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    @Override
    public CharSequence getSummary() {

        String summary;
        // A threshold of 45 gives "45" plus the seconds string, while 90 gives the formatted time
        // plus the minutes string.
        if (threshold <= 60) {
            summary = threshold + " "+getContext().getString(R.string.seconds);
        } else {
            summary = formatTime(threshold) + " "+getContext().getString(R.string.minutes);
        }

        return summary;

    }

    @Override
    protected View onCreateDialogView() {

        View dialogView = super.onCreateDialogView();

        // The label is bound here and written on each drag in onProgressChanged.
        thresholdText = (TextView) dialogView.findViewById(R.id.txt_threshold_val);
        thresholdText.setText(formatTime(threshold));


        SeekBar thresholdSeek = (SeekBar) dialogView.findViewById(R.id.pref_seek);

        thresholdSeek.setOnSeekBarChangeListener(this);
        // The max is raised before the progress is set; under the default max of 100, a stored 200
        // would be clamped.
        thresholdSeek.setMax(300);
        thresholdSeek.setProgress(threshold);


        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // Nothing is saved here because values were already persisted while dragging, so this only
        // redraws the summary.
        notifyChanged();

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Falls back to 100 when the XML default attribute has no integer value.
        return a.getInt(index,100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The programmatic setProgress in onCreateDialogView reports fromUser as false, so opening
        // the dialog neither re-persists nor touches the label.
        if (fromUser) {
            threshold = progress;
            persistInt(progress);
            thresholdText.setText(formatTime(progress));
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current field value, which is 0 on a fresh instance, is the fallback
        // if nothing is stored.
        threshold = restoreValue ? getPersistedInt(threshold) : (Integer) defaultValue;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private String formatTime(int progress) {
        String timestring ="";
        // If formatting throws, the empty string is shown instead.
        try {
            timestring = String.valueOf(MusicUtils.makeTimeString(getContext(), progress));
        } catch (Exception e) {
            e.printStackTrace();
        }


        return timestring;
    }
}
