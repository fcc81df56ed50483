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
    private ActivityController<EqualizerActivity> controller;
    private EqualizerActivity eq;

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

    private SeekBar band(int i) {
        return viewsOf(eq.findViewById(R.id.layout_seekbar), SeekBar.class).get(i);
    }

    @Test
    public void switchTurnsTheEffectsOffAndOnAndIsRemembered() throws Exception {
        open();
        SwitchCompat toggle = (SwitchCompat) eq.findViewById(R.id.actionbar_service_toggle);
        assertTrue(toggle.isChecked());
        assertFalse(service().isEqnull());
        toggle.setChecked(false);
        settle(300);
        assertTrue(service().isequalizerHelpernull());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("eqkey", true));
        controller.pause().stop().destroy();
        open();
        assertFalse(((SwitchCompat) eq.findViewById(R.id.actionbar_service_toggle)).isChecked());
    }

    @Test
    public void bandSliderSetsThatBandsLevel() throws Exception {
        open();
        assertTrue(service().getNumberOfBands() > 0);
        int before = service().getBandLevel(1);
        band(1).setProgress(90);
        settle(200);
        assertNotEquals(before, service().getBandLevel(1));
        assertTrue(service().getBandLevel(1) > 0);
    }

    @Test
    public void presetsApplySaveChooseAndDelete() throws Exception {
        open();
        band(0).setProgress(100);
        settle(200);
        int saved = service().getBandLevel(0);
        eq.findViewById(R.id.add_prest).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.playlist_name)).setText("Loud");
        name.findViewById(R.id.btn_ok).performClick();
        settle(300);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("Loud", "").contains("\"values\""));
        eq.findViewById(R.id.txt_preset).performClick();
        settle(300);
        tap(service().getPresetName(0));
        assertNotEquals(saved, service().getBandLevel(0));
        eq.findViewById(R.id.txt_preset).performClick();
        settle(300);
        tap("Loud");
        assertEquals(saved, service().getBandLevel(0));
        eq.findViewById(R.id.txt_preset).performClick();
        settle(300);
        View loud = find(windows().get(windows().size() - 1), "Loud");
        ((android.view.ViewGroup) loud.getParent()).getChildAt(1).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getString("preset_names", "").contains("Loud"));
    }

    @Test
    public void bassAndTrebleKnobs() throws Exception {
        open();
        DialView bass = (DialView) eq.findViewById(R.id.bass_knob);
        bass.getModel().rotate(40);
        settle(300);
        // The service's bass boost, which the device lists among its effects.
        MediaPlaybackService playback = ((java.lang.ref.WeakReference<MediaPlaybackService>)
                ReflectionHelpers.getField(service(), "serviceRef")).get();
        BassBoost boost = ReflectionHelpers.getField(ReflectionHelpers.getField(playback, "equalizerHelper"), "mBassBoost");
        assertEquals(400, boost.getRoundedStrength());
        controller.pause();
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(main).getInt("bass_pref", 0));
        int top = service().getNumberOfBands() - 1;
        int before = service().getBandLevel(top);
        ((DialView) eq.findViewById(R.id.treble_knob)).getModel().rotate(80);
        settle(300);
        int treble = service().getBandLevel(top);
        assertNotEquals(before, treble);
        // The app stops and starts again: the treble knob's level comes back on the top band.
        controller.pause().stop().destroy();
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
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("key_systemeq", true).commit();
        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.musicfx";
        info.activityInfo.name = "ControlPanel";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(panel, info);
        main.findViewById(R.id.menu_equalizer).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
    }
}
