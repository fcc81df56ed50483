/*
 * Opens the settings from MainActivity's menu and checks that each preference it touches is stored
 * in the default shared preferences and acted on: the shake switch and action, the short-track
 * threshold, the colour pickers, the tab order and the flash blink. Dialogs opened from the
 * settings are reached as the last entry of windows(), the topmost window. clickPreference scrolls
 * the list before tapping, because a ListView holds views only for its visible rows. Tests that
 * check a lasting effect either recreate MainActivity or move to another screen after the change.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.alrivel.colorpick.ColorPickerSwatch;
import com.galrovia.musicplayer.videoplayer.mp3player.free.AppTestBase;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.Ad_tab_ordr;

import org.junit.Test;

import java.util.List;

/** The settings as MainActivity shows them, the theme button, the tab order and the flash blink. */
public class SettingsTest extends AppTestBase {

    /**
     * Returns the fragment that the settings menu puts in container_body, so preferences can be
     * read back from it directly.
     */
    private PreferencesActivity.PrefsFragment openSettings() {
        main.findViewById(R.id.menu_settings).performClick();
        settle(1000);
        return (PreferencesActivity.PrefsFragment) main.getFragmentManager().findFragmentById(R.id.container_body);
    }

    /** Scrolls the settings list to the preference and taps it. */
    private void clickPreference(PreferencesActivity.PrefsFragment settings, String key) {
        android.widget.ListView list = (android.widget.ListView) settings.getView().findViewById(android.R.id.list);
        Object preference = settings.findPreference(key);
        // Matches by identity against the adapter's items, which are the Preference objects
        // themselves.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // Brings the row into view; otherwise getChildAt could find no view for a row
                // below the visible part.
                list.setSelection(i);
                settle(300);
                // Child views are numbered from the first visible row, so position i maps to child
                // i minus getFirstVisiblePosition; for example, i = 12 with row 9 first visible is
                // child 3.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                settle(500);
                return;
            }
        }
        // Reached only when no row holds the key, and the failure message names it.
        throw new AssertionError("No preference " + key);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    /**
     * The colour swatches of the picker in the topmost window, in the order the picker lays them
     * out.
     */
    private List<ColorPickerSwatch> swatches() {
        return viewsOf(windows().get(windows().size() - 1), ColorPickerSwatch.class);
    }

    @Test
    public void shakeSettingsAreStoredForTheService() throws Exception {
        PreferencesActivity.PrefsFragment settings = openSettings();
        tap("Shake to change songs");
        assertTrue(((SwitchPreference) settings.findPreference("key_shake_toggle")).isChecked());
        ListPreference action = (ListPreference) settings.findPreference("key_shake");
        tap("Shake action");
        tap("Next song");
        // The stored value is the list's entry value, which differs from the label the summary
        // shows.
        assertEquals("Ne", prefs().getString("key_shake", ""));
        assertEquals("Next song", action.getSummary().toString());
    }

    @Test
    public void shortTrackThresholdMovesSongsBetweenTheLists() throws Exception {
        clickPreference(openSettings(), "key_threshold");
        SeekBar bar = (SeekBar) windows().get(windows().size() - 1).findViewById(R.id.pref_seek);
        // Taps at 45/300 of the bar's width, and the check accepts any stored value from 41 to 49.
        tapSeekBar(bar, 45f / 300f);
        int threshold = prefs().getInt("key_threshold", 0);
        assertTrue(String.valueOf(threshold), threshold > 40 && threshold < 50);
        // With the threshold near 45, the sample songs split two and two between the full list and
        // the short-track list.
        assertEquals(2, MusicUtils.getAllSongCursor(main).getCount());
        assertEquals(2, MusicUtils.getAllminiSongCursor(main).getCount());
    }

    @Test
    public void colourSettingRepaintsTheBarsAtTheNextStart() throws Exception {
        clickPreference(openSettings(), "key_primarycolor");
        // Swatch 6 should carry the colour at index 6 of colorsarray, which is how the stored
        // value is checked.
        ColorPickerSwatch green = swatches().get(6);
        green.performClick();
        settle(300);
        int chosen = main.getResources().getIntArray(R.array.colorsarray)[6];
        assertEquals(chosen, prefs().getInt("key_primarycolor", 0));
        // The colour is applied at the next start, so the old main activity is torn down and a new
        // one built before the bar's colour is read.
        host.StartApp.mainController.pause().stop().destroy();
        main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1000);
        assertEquals(chosen, ((ColorDrawable) main.findViewById(R.id.nowplaying).getBackground()).getColor());
    }

    @Test
    public void themeButtonRecoloursTheApp() throws Exception {
        main.findViewById(R.id.menu_theme).performClick();
        settle(500);
        swatches().get(3).performClick();
        settle(300);
        int chosen = main.getResources().getIntArray(R.array.colorsarray)[3];
        // Unlike the setting, the theme button repaints the now-playing bar at once, and it also
        // stores the colour under the same key.
        assertEquals(chosen, ((ColorDrawable) main.findViewById(R.id.nowplaying).getBackground()).getColor());
        assertEquals(chosen, prefs().getInt("key_primarycolor", 0));
    }

    @Test
    public void tabOrderDialogReordersTheLibraryTabs() throws Exception {
        clickPreference(openSettings(), "key_taborder");
        View dialog = windows().get(windows().size() - 1);
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recycler_view_ordr);
        ((Ad_tab_ordr) list.getAdapter()).onItemMove(0, 7);
        dialog.findViewById(R.id.ok_button).performClick();
        settle(300);
        // Moving item 0 to position 7 of eight shifts the others up by one, so "0,1,2,3,4,5,6,7"
        // becomes "1,2,3,4,5,6,7,0".
        assertEquals("1,2,3,4,5,6,7,0", prefs().getString("key_dragordr", ""));
        main.findViewById(R.id.menu_library).performClick();
        settle(1500);
        List<String> texts = screenTexts();
        // After the move, Albums appears before Songs among the library's tabs.
        assertTrue(texts.toString(), texts.indexOf("Albums") < texts.indexOf("Songs"));
        // Opening the library replaced the settings, so no settings row is left in the window.
        assertFalse(find(main.getWindow().getDecorView(), "Shake action") != null);
    }

    @Test
    public void backLeavesTheSettings() throws Exception {
        openSettings();
        // Back is sent to MainActivity as a key event, and the test expects the settings fragment
        // to be removed and the library shown again.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        settle(1000);
        assertNull(main.getFragmentManager().findFragmentById(R.id.container_body));
        assertTrue(screenTexts().contains("Songs"));
    }

    @Test
    public void flashDialogBlinksTheTorchAndStopsWhenClosed() throws Exception {
        // Registers a fake camera "0" that reports a flash and one output stream size, so that the
        // app's camera code finds a torch it can use.
        android.hardware.camera2.CameraManager cameras = (android.hardware.camera2.CameraManager)
                main.getSystemService(android.content.Context.CAMERA_SERVICE);
        android.hardware.camera2.CameraCharacteristics characteristics =
                org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.shadows.ShadowCameraCharacteristics chars = org.robolectric.shadow.api.Shadow.extract(characteristics);
        chars.set(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        android.hardware.camera2.params.StreamConfiguration[] outputs = {
                new android.hardware.camera2.params.StreamConfiguration(34, 640, 480, false)};
        android.hardware.camera2.params.StreamConfigurationDuration[] durations = {
                new android.hardware.camera2.params.StreamConfigurationDuration(34, 640, 480, 33333333L)};
        android.hardware.camera2.params.StreamConfiguration[] none = {};
        android.hardware.camera2.params.StreamConfigurationDuration[] noDurations = {};
        chars.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                new android.hardware.camera2.params.StreamConfigurationMap(outputs, durations, noDurations, none, noDurations,
                        noDurations, none, noDurations, noDurations, none, noDurations, noDurations, none, noDurations,
                        noDurations, null, null, true));
        ((org.robolectric.shadows.ShadowCameraManager) org.robolectric.shadow.api.Shadow.extract(cameras)).addCamera("0", characteristics);
        // Grants the camera permission up front, so no permission request gets in the way of the
        // dialog.
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        clickPreference(openSettings(), "key_flash");
        View dialog = windows().get(windows().size() - 1);
        // Picks a blink setting in the flash dialog and starts the torch.
        dialog.findViewById(R.id.btn_3x).performClick();
        dialog.findViewById(R.id.toggleButton).performClick();
        settle(100);
        // The torch state is held in NoobCameraManager's private flash field, which is read by
        // reflection.
        Object flash = org.robolectric.util.ReflectionHelpers.getField(
                com.galrovia.musicplayer.videoplayer.mp3player.free.fla.NoobCameraManager.getInstance(), "flash");
        java.util.Set<Boolean> seen = new java.util.HashSet<>();
        // Samples the torch four times, 350 ms apart. Seeing both true and false shows that it
        // blinks rather than staying on or off.
        for (int i = 0; i < 4; i++) {
            seen.add(org.robolectric.util.ReflectionHelpers.<Boolean>callInstanceMethod(flash, "isFlashOn"));
            settle(350);
        }
        assertEquals(2, seen.size());
        ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("flash")).dismiss();
        settle(300);
        // Closing the dialog sets the field back to null, which is how the test sees the blinking
        // stop.
        assertNull(org.robolectric.util.ReflectionHelpers.getField(
                com.galrovia.musicplayer.videoplayer.mp3player.free.fla.NoobCameraManager.getInstance(), "flash"));
    }
}
