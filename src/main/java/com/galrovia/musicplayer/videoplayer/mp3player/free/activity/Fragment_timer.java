/*
 * Dialog that edits a timeout stored in the default SharedPreferences, with an on/off switch, a
 * minutes-or-tracks mode and a SeekBar that picks the amount. The enabled flag is saved as soon as
 * the switch changes, while the mode and amount are saved only when OK is pressed with the timeout
 * enabled. The SeekBar runs from 0 to 1000 and is scaled through the static maxValue: 120 in
 * minutes mode and 50 in tracks mode. Both the radio listener and onCreateView set maxValue.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

public class Fragment_timer extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * True when the amount counts tracks and false for minutes. It chooses the label unit and,
     * together with maxValue, the scale.
     */
    private boolean basedOnTracks;
    /**
     * Static, so every instance shares it; onCreateView resets it from the saved mode.
     */
    private static float maxValue;
    /**
     * The amount that is shown and saved, counted in minutes or in tracks according to
     * basedOnTracks.
     */
    private int timeoutValue;
    private boolean timeoutEnabled;
    private Animation flashAnimation;
    private SeekBar seekBar;
    private TextView valueText;
    private Button okButton;
    private SharedPreferences prefs;

    class CancelClickListener implements View.OnClickListener {
        final Fragment_timer timer;
        CancelClickListener(Fragment_timer timerPreference) {
            timer = timerPreference;
        }
        public final void onClick(View view) {
            timer.dismiss();
        }
    }

    class TimeoutToggleListener implements CompoundButton.OnCheckedChangeListener {
        final Fragment_timer timer;
        TimeoutToggleListener(Fragment_timer timerPreference) {
            timer = timerPreference;
        }
        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Keeps the field, the SeekBar's enabled state, the saved flag and the OK button's
            // visibility in step with the switch. The flag is committed synchronously at once,
            // unlike the mode and amount.
            timer.timeoutEnabled = isChecked;
            timer.seekBar.setEnabled(timer.timeoutEnabled);
            timer.prefs.edit().putBoolean("timeout_enabled", timer.timeoutEnabled).commit();
            timer.okButton.setVisibility(timer.timeoutEnabled?View.VISIBLE:View.GONE);
        }
    }

    static {
        maxValue = 120.0F;
    }

    public Fragment_timer() {
        basedOnTracks = false;
        timeoutEnabled = false;
    }

    class RadioModeListener implements RadioGroup.OnCheckedChangeListener {
        final Fragment_timer timer;
        RadioModeListener(Fragment_timer timerPreference) {
            timer = timerPreference;
        }
        /**
         * Switching mode changes the unit and maxValue but not timeoutValue or the bar position,
         * so 30 minutes reads as 30 tracks until the bar is moved. The next drag then maps onto
         * the new scale.
         */
        public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.radioButton_tme:
                    timer.basedOnTracks = false;
                    Fragment_timer.maxValue = 120.0F;
                    break;
                case R.id.radioButton_track:
                    timer.basedOnTracks = true;
                    Fragment_timer.maxValue = 50.0F;
                    break;
            }
            timer.updateValueText();
        }
    }

    /**
     * Shows the amount followed by the localized unit, for example 25 then the tracks string in
     * tracks mode.
     */
    private void updateValueText() {
        TextView textView = this.valueText;
        int timeoutValue = this.timeoutValue;
        Resources resources = getActivity().getResources();
        if (basedOnTracks) {
            textView.setText(timeoutValue + " " + resources.getString(R.string.tracks));
        } else {
            textView.setText(timeoutValue + " " + resources.getString(R.string.minutes));
        }
    }

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.pref_timepick, viewGroup, false);
        if (this.prefs == null) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        // A missing value reads as 0, and nothing is written back until OK is pressed.
        this.timeoutValue = this.prefs.getInt("time_oute", 0);
        this.timeoutEnabled = this.prefs.getBoolean("timeout_enabled", false);
        this.flashAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_flash);
        ((Button) rootView.findViewById(R.id.cancel_button)).setOnClickListener(new CancelClickListener(this));
        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
        this.basedOnTracks = this.prefs.getBoolean("timeout_based_track", false);
        // The shared scale follows the saved mode, whatever an earlier dialog left in it.
        maxValue = this.basedOnTracks ? 50.0F : 120.0F;
        // The track radio is checked before the listener is attached, so restoring the saved mode
        // does not run RadioModeListener.
        if (this.basedOnTracks) {
            ((RadioButton) radioGroup.findViewById(R.id.radioButton_track)).setChecked(true);
        }
        radioGroup.setOnCheckedChangeListener(new RadioModeListener(this));
        final SwitchCompat switchCompat = (SwitchCompat) rootView.findViewById(R.id.switch_compat);
        okButton = (Button) rootView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Commits the mode and amount, confirms with a toast and closes. With the timeout
                // off, OK saves nothing.
                if (timeoutEnabled) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("timeout_based_track", basedOnTracks);
                    edit.putInt("time_oute", timeoutValue);
                    edit.commit();
                    Toast.makeText(getActivity(), getActivity().getString(R.string.timer) + " " + getActivity().getString(android.R.string.ok), Toast.LENGTH_LONG).show();
                    dismiss();
                    return;
                }
                // Flash the switch to hint that the timer must be enabled first
                switchCompat.startAnimation(flashAnimation);
            }
        });
        // Set before the listener is attached, so restoring the saved state does not rewrite the
        // preference.
        switchCompat.setChecked(this.timeoutEnabled);
        this.seekBar = (SeekBar) rootView.findViewById(R.id.circularseek);
        this.seekBar.setEnabled(this.timeoutEnabled);
        switchCompat.setOnCheckedChangeListener(new TimeoutToggleListener(this));
        this.valueText = (TextView) rootView.findViewById(R.id.mValueText);
        this.seekBar.setMax(1000);
        // Maps the saved amount onto 0..1000: 30 minutes gives 30/120*1000 = 250, and 25 tracks
        // gives 25/50*1000 = 500.
        this.seekBar.setProgress((int) ((((float) this.timeoutValue) / maxValue) * 1000.0f));
        this.seekBar.setOnSeekBarChangeListener(this);
        updateValueText();
        getDialog().setTitle(getString(R.string.timer));
        return rootView;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the value, so the setProgress call in onCreateView cannot replace
        // the saved amount with a rounded one.
        if (fromUser) {
            // The scaled value is truncated to an int. In minutes mode progress 500 gives 60, and
            // progress 0 to 8 give 0, which is raised to 1, so the smallest amount is 1.
            timeoutValue = (int) ((progress / 1000.0f) * maxValue);
            if (timeoutValue <= 0) {
                timeoutValue++;
            }
            updateValueText();
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
