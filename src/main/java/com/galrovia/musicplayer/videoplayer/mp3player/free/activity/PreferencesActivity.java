/*
 * Inflates R.xml.preferences in two hosts, this activity and the nested PrefsFragment. Only the
 * fragment wires click listeners. Clicking key_taborder shows sakalam_ord through the framework
 * fragment manager; clicking key_flash shows sakalam_flator through the hosting activity's support
 * fragment manager.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_flator;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_ord;

/**
 * The settings: shake control, broadcasts, the system equalizer, the colours, the short-track
 * threshold, the library's tab order and the flash blink. MainActivity shows PrefsFragment in its
 * content area; below API 11 this activity shows the same list.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the list is inflated here; no click listeners are set.
        addPreferencesFromResource(R.xml.preferences);
    }

    public static class PrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // findPreference returns null for a key absent from the XML, so both keys must stay in
            // R.xml.preferences.
            findPreference("key_taborder").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new sakalam_ord().show(getFragmentManager(), "taborder");
                    // Returning true marks the click as handled.
                    return true;
                }
            });
            findPreference("key_flash").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The cast requires the host to be a FragmentActivity, because sakalam_flator
                    // is shown through the support fragment manager.
                    new sakalam_flator().show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "flash");
                    return true;
                }
            });
        }
    }
}
