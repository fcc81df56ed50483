/*
 * Tests MediaPlaybackService through MusicUtils.playAll and the service handle from AppTestBase.
 * It covers queue order, next, previous and seek, the repeat and shuffle modes, unreadable files,
 * and state restored on recreation. It also covers the outside controls: notification, media
 * button, widget, shake sensor, sleep timer and metadata broadcasts. Each test plays a queue from
 * songs(), waits with settle long enough for tracks to end, and reads the track name, queue
 * position or playing state. Intents sent from outside are followed by Host.deliverStartedServices
 * before the effect is checked.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.AppTestBase;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import host.Host;

public class PlaybackServiceTest extends AppTestBase {

    /**
     * The three song ids in fixed order, so queue positions 0, 1 and 2 are Morning Drive, Night
     * Ride and Blue Corner in every test.
     */
    private long[] songs() {
        return new long[]{songId("Morning Drive"), songId("Night Ride"), songId("Blue Corner")};
    }

    @Test
    public void queuePlaysThroughToItsEndAndStops() throws Exception {
        // Starting at position 1 plays Night Ride; 51 s later Blue Corner is playing. After 62 s
        // more the last song has ended with nothing after it, so playback stops and the position
        // stays at 2.
        MusicUtils.playAll(main, songs(), 1);
        settle(200);
        assertTrue(service().isPlaying());
        assertEquals("Night Ride", service().getTrackName());
        settle(51000);
        assertEquals("Blue Corner", service().getTrackName());
        settle(62000);
        assertFalse(service().isPlaying());
        assertEquals(2, service().getQueuePosition());
    }

    @Test
    public void nextPreviousAndSeekMoveThroughTheQueue() throws Exception {
        MusicUtils.playAll(main, songs(), 0);
        settle(200);
        service().next(true);
        settle(200);
        assertEquals("Night Ride", service().getTrackName());
        // Seeking to 20000 ms and reading the position a moment later gives 20 in whole seconds. A
        // prev right after that still moves to Morning Drive and keeps playing.
        service().seek(20000);
        settle(100);
        assertEquals(20, service().position() / 1000);
        service().prev(true);
        settle(200);
        assertEquals("Morning Drive", service().getTrackName());
        assertTrue(service().isPlaying());
    }

    @Test
    public void repeatCurrentReplaysAndRepeatAllWraps() throws Exception {
        // Starting on the last song, repeat mode 1 keeps Blue Corner playing after 61 s. Mode 2
        // then makes the end of that song wrap to the first entry, Morning Drive.
        MusicUtils.playAll(main, songs(), 2);
        service().setRepeatMode(1);
        settle(61000);
        assertEquals("Blue Corner", service().getTrackName());
        assertTrue(service().isPlaying());
        service().setRepeatMode(2);
        settle(61000);
        assertEquals("Morning Drive", service().getTrackName());
        assertTrue(service().isPlaying());
    }

    @Test
    public void unreadableQueueStopsAfterTenFailures() throws Exception {
        long[] songs = songs();
        for (int i = 0; i < songs.length; i++) {
            // Every song's content URI is made to fail on load: even positions with IOException,
            // odd ones with IllegalArgumentException, so both error types are met. With repeat
            // mode 2 the queue never runs out on its own, yet playback must have stopped 300 ms
            // after starting.
            org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + songs[i]);
            if (i % 2 == 0) {
                org.robolectric.shadows.ShadowMediaPlayer.addException(source, new java.io.IOException("unreadable"));
            } else {
                org.robolectric.shadows.ShadowMediaPlayer.addException(source, new IllegalArgumentException("unreadable"));
            }
        }
        service().setRepeatMode(2);
        MusicUtils.playAll(main, songs, 0);
        settle(300);
        assertFalse(service().isPlaying());
    }

    @Test
    public void shuffleVisitsEverySongOnce() throws Exception {
        MusicUtils.playAll(main, songs(), 0);
        // Shuffle is turned on after playback starts. The first song plus two next calls must give
        // three different names, so no song repeats within one pass of three.
        service().setShuffleMode(1);
        java.util.Set<String> heard = new java.util.HashSet<>();
        heard.add(service().getTrackName());
        for (int i = 0; i < 2; i++) {
            service().next(true);
            settle(100);
            heard.add(service().getTrackName());
        }
        assertEquals(3, heard.size());
    }

    @Test
    public void queueAndPositionComeBackAfterTheServiceIsRecreated() throws Exception {
        long[] songs = songs();
        MusicUtils.playAll(main, songs, 1);
        settle(200);
        // The queue is paused before a second service instance is created. The new instance gets 4
        // s and is then asked through its own binder, which must return the same three ids and
        // position 1.
        service().pause();
        settle(200);
        MediaPlaybackService again = Robolectric.buildService(MediaPlaybackService.class).create().get();
        settle(4000);
        info.androidhive.materialdesign.IMediaPlaybackService binder =
                info.androidhive.materialdesign.IMediaPlaybackService.Stub.asInterface(again.onBind(new Intent()));
        assertArrayEquals(songs, binder.getQueue());
        assertEquals(1, binder.getQueuePosition());
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsWork() throws Exception {
        MusicUtils.playAll(main, songs(), 0);
        settle(300);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the track title. Action 3 must move to the next song, and
        // action 2, read from the refreshed notification, must pause.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Morning Drive", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        n.actions[3].actionIntent.send();
        Host.deliverStartedServices();
        settle(300);
        assertEquals("Night Ride", service().getTrackName());
        shadowOf(nm).getNotification(1).actions[2].actionIntent.send();
        Host.deliverStartedServices();
        settle(300);
        assertFalse(service().isPlaying());
    }

    @Test
    public void mediaButtonTogglesPlay() throws Exception {
        MusicUtils.playAll(main, songs(), 0);
        settle(200);
        // The same play/pause key-down intent is delivered twice: the first pauses the playing
        // queue and the second resumes it.
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        new MediaButtonIntentReceiver().onReceive(main, key);
        Host.deliverStartedServices();
        settle(200);
        assertFalse(service().isPlaying());
        new MediaButtonIntentReceiver().onReceive(main, key);
        Host.deliverStartedServices();
        settle(200);
        assertTrue(service().isPlaying());
    }

    @Test
    public void widgetShowsTheTrackAndItsButtonsWork() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        // The widget is created before playback, so its title must be updated when Night Ride
        // starts. Its prev control must then move back to Morning Drive.
        int id = widgets.createWidget(MediaAppWidgetProviderImgPrev.class, R.layout.widget_imgprev);
        MusicUtils.playAll(main, songs(), 1);
        settle(300);
        android.view.View view = widgets.getViewFor(id);
        assertEquals("Night Ride", ((TextView) view.findViewById(R.id.title)).getText().toString());
        view.findViewById(R.id.control_prev).performClick();
        Host.deliverStartedServices();
        settle(300);
        assertEquals("Morning Drive", service().getTrackName());
    }

    @Test
    public void sleepTimerPausesAfterItsMinutesOrTracks() throws Exception {
        MusicUtils.playAll(main, songs(), 0);
        service().setRepeatMode(2);
        // One minute, counted in time, with repeat all so the queue cannot end by itself. Playback
        // is still on at 30 s and paused at 63 s.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("time_oute", 1)
                .putBoolean("timeout_based_track", false).putBoolean("timeout_enabled", true).commit();
        settle(30000);
        assertTrue(service().isPlaying());
        settle(33000);
        assertFalse(service().isPlaying());

        // The timer is switched off before the queue restarts, then set to two tracks. Playback is
        // still on at 41 s and paused by 94 s.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("timeout_enabled", false).commit();
        MusicUtils.playAll(main, songs(), 0);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("time_oute", 2)
                .putBoolean("timeout_based_track", true).putBoolean("timeout_enabled", true).commit();
        settle(41000);
        assertTrue(service().isPlaying());
        settle(53000);
        assertFalse(service().isPlaying());
    }

    @Test
    public void shakeDoesTheChosenAction() throws Exception {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = Shadow.extract(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        MusicUtils.playAll(main, songs(), 0);
        // With shake on and "Ne" chosen, a resting reading of 9.8 on z followed by one of 30 on x
        // must move to Night Ride. The readings are sent only after 1.5 s.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("key_shake_toggle", true)
                .putString("key_shake", "Ne").commit();
        settle(1500);
        shadowSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.8f}).build());
        shadowSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 9.8f}).build());
        settle(200);
        assertEquals("Night Ride", service().getTrackName());
    }

    @Test
    public void broadcastSettingTellsOtherAppsWhatPlays() throws Exception {
        MusicUtils.playAll(main, songs(), 0);
        settle(300);
        // A metadata broadcast is sent by default. Once key_broadcast is false and the recorded
        // broadcasts are cleared, a track change must send none.
        assertTrue(sent("com.android.music.metachanged"));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("key_broadcast", false).commit();
        org.robolectric.Shadows.shadowOf(main.getApplication()).clearBroadcastIntents();
        service().next(true);
        settle(300);
        assertFalse(sent("com.android.music.metachanged"));
    }

    /**
     * Scans every broadcast the application has recorded for one with the given action. Returns
     * false when none matches, which includes after the list was cleared.
     */
    private boolean sent(String action) {
        for (Intent i : org.robolectric.Shadows.shadowOf(main.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }
}
