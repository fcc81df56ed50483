/*
 * Opens EqualizerActivity the way MainActivity's menu does, with a song already playing, and
 * checks each control against the playback service: the on/off switch, the band sliders, the
 * presets, the bass and treble knobs and the system panel option. open() plays Night Ride,
 * captures the started intent and builds the activity by hand. It keeps the controller so tests
 * can pause, resume or destroy the activity. Levels and effects are read back through service(),
 * or by reflection on the service's fields where it has no getter. Switch and knob positions
 * persist in the default shared preferences under keys such as eqkey and bass_pref.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.galrovia.musicplayer.videoplayer.mp3player.free.AppTestBase;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MainActivity;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MediaPlaybackService;
import com.galrovia.musicplayer.videoplayer.mp3player.free.dialview.DialView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The equalizer as MainActivity opens it, with the service bound and playing. */
public class EqualizerTest extends AppTestBase {
    /**
     * Kept so tests can drive the activity's lifecycle; pausing it is when the knob values are
     * written to preferences.
     */
    private ActivityController<EqualizerActivity> controller;
    private EqualizerActivity eq;

    /**
     * Can be called again after the controller is destroyed, which reopens the screen as a fresh
     * activity.
     */
    private void open() throws Exception {
        MusicUtils.playAll(main, new long[]{songId("Night Ride")}, 0);
        settle(300);
        main.findViewById(R.id.menu_equalizer).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(EqualizerActivity.class, intent).setup();
        eq = controller.get();
        settle(1000);
    }

    /**
     * Returns the i-th seek bar under layout_seekbar, one bar per band in layout order.
     */
    private SeekBar band(int i) {
        return viewsOf(eq.findViewById(R.id.layout_seekbar), SeekBar.class).get(i);
    }

    @Test
    public void switchTurnsTheEffectsOffAndOnAndIsRemembered() throws Exception {
        open();
        SwitchCompat toggle = (SwitchCompat) eq.findViewById(R.id.actionbar_service_toggle);
        // The switch starts on, with an equalizer present in the service.
        assertTrue(toggle.isChecked());
        assertFalse(service().isEqnull());
        toggle.setChecked(false);
        settle(300);
        assertTrue(service().isequalizerHelpernull());
        // Turning the switch off drops the helper and saves eqkey as false, which the reopened
        // screen reads back.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("eqkey", true));
        controller.pause().stop().destroy();
        // Written while the screen is closed, so the reopened screen starts with the bass knob at
        // 30.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("bass_pref", 30).commit();
        open();
        toggle = (SwitchCompat) eq.findViewById(R.id.actionbar_service_toggle);
        assertFalse(toggle.isChecked());
        // Leaving the screen with the effects off keeps the knobs' saved positions.
        controller.pause();
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(main).getInt("bass_pref", 0));
        controller.resume();
        // On a device that has a virtualizer, turning the effects on makes one.
        org.robolectric.shadows.ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(
                AudioEffect.EFFECT_TYPE_VIRTUALIZER.toString(), "37cc2c00-dddd-11db-8577-0002a5d5c51b", "Auxiliary", "Virtualizer", "Host"));
        toggle.setChecked(true);
        settle(300);
        assertFalse(service().isVirtualizernull());
    }

    @Test
    public void bandSliderSetsThatBandsLevel() throws Exception {
        open();
        assertTrue(service().getNumberOfBands() > 0);
        int before = service().getBandLevel(1);
        // setProgress notifies the bar's listener, so the service's level for band 1 is expected
        // to move and end above zero.
        band(1).setProgress(90);
        settle(200);
        assertNotEquals(before, service().getBandLevel(1));
        assertTrue(service().getBandLevel(1) > 0);
        // A device with three bands draws its curve too.
        ((LineChartView) eq.findViewById(R.id.linechart)).setChartData(new float[]{0.2f, 0.8f, 0.5f});
    }

    @Test
    public void presetsApplySaveChooseAndDelete() throws Exception {
        open();
        band(0).setProgress(100);
        settle(200);
        // The level after pushing band 0 to the top; the saved preset must bring it back later.
        int saved = service().getBandLevel(0);
        eq.findViewById(R.id.add_prest).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.playlist_name)).setText("Loud");
        name.findViewById(R.id.btn_ok).performClick();
        settle(300);
        // The preset is stored under its own name as text containing a "values" field.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("Loud", "").contains("\"values\""));
        eq.findViewById(R.id.txt_preset).performClick();
        settle(300);
        // Choosing the device's first preset moves band 0 away from the saved level, so the next
        // step can show Loud restoring it.
        tap(service().getPresetName(0));
        assertNotEquals(saved, service().getBandLevel(0));
        eq.findViewById(R.id.txt_preset).performClick();
        settle(300);
        tap("Loud");
        assertEquals(saved, service().getBandLevel(0));
        eq.findViewById(R.id.txt_preset).performClick();
        settle(300);
        // The row holding the Loud label is found in the topmost window; its second child is the
        // delete control.
        View loud = find(windows().get(windows().size() - 1), "Loud");
        ((android.view.ViewGroup) loud.getParent()).getChildAt(1).performClick();
        // Deleting the preset removes its name from preset_names.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getString("preset_names", "").contains("Loud"));
    }

    @Test
    public void bassAndTrebleKnobs() throws Exception {
        open();
        DialView bass = (DialView) eq.findViewById(R.id.bass_knob);
        // Rotating the knob by 40 sets the bass: the boost reports 400, ten times the knob value,
        // and pausing stores 40 in bass_pref.
        bass.getModel().rotate(40);
        settle(300);
        // The service's bass boost, which the device lists among its effects.
        MediaPlaybackService playback = ((java.lang.ref.WeakReference<MediaPlaybackService>)
                ReflectionHelpers.getField(service(), "serviceRef")).get();
        // Reached through the service's weak reference to MediaPlaybackService and its
        // equalizerHelper field, since no getter exposes the boost.
        BassBoost boost = ReflectionHelpers.getField(ReflectionHelpers.getField(playback, "equalizerHelper"), "mBassBoost");
        assertEquals(400, boost.getRoundedStrength());
        controller.pause();
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(main).getInt("bass_pref", 0));
        // A drag of 35 degrees across the knob's top turns it back by the nine nicks it covers.
        int[] angles = {160, -165};
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE};
        for (int i = 0; i < 2; i++) {
            double a = Math.toRadians(angles[i]);
            touch(bass, actions[i], bass.getWidth() * (0.5f + 0.4f * (float) Math.sin(a)), bass.getHeight() * (0.5f + 0.4f * (float) Math.cos(a)));
        }
        settle(100);
        // 40 minus nine nicks leaves 31.
        assertEquals(31, bass.getModel().getCurrentNick());
        // The treble knob drives the last band.
        int top = service().getNumberOfBands() - 1;
        int before = service().getBandLevel(top);
        ((DialView) eq.findViewById(R.id.treble_knob)).getModel().rotate(80);
        settle(300);
        int treble = service().getBandLevel(top);
        assertNotEquals(before, treble);
        // The app stops and starts again: the treble knob's level comes back on the top band.
        controller.pause().stop().destroy();
        // Playback is paused, then the service is started again and a new MainActivity built, so
        // the treble level read next must have survived a full restart and not just a reopened
        // screen.
        service().pause();
        host.StartApp.mainController.pause().stop().destroy();
        host.Host.runService(main, MediaPlaybackService.class);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1000);
        open();
        assertEquals(treble, service().getBandLevel(top));
    }

    @Test
    public void systemEqualizerPanelOpensWhenChosen() throws Exception {
        // With key_systemeq on, the menu should hand off to the system effect panel instead of
        // opening EqualizerActivity.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("key_systemeq", true).commit();
        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.musicfx";
        info.activityInfo.name = "ControlPanel";
        // Registers a handler for the panel intent so that it resolves; the package and class
        // names only need to exist.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(panel, info);
        main.findViewById(R.id.menu_equalizer).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
    }
}
