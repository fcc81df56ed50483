/*
 * Opens Audio_prev_flt with a VIEW intent for a song, as another app would, and checks the
 * floating player service fltser that takes over playback. open() grants the overlay permission,
 * expects the activity to finish at once, delivers started services through Host, then takes the
 * fltser instance from Host's static services map and reads its private popupView. The tests act
 * on popup views, service callbacks and private fields through reflection. They judge the result
 * by the private MediaPlayer's state and by whether the service stopped itself.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galrovia.musicplayer.videoplayer.mp3player.free.AppTestBase;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import host.Host;

/** Audio_prev_flt started with a VIEW intent as another app would, and its floating player. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingPreviewTest extends AppTestBase {
    /**
     * Assigned by open() and replaced on every call, so a test that opens twice works on the
     * newest service.
     */
    private fltser floating;
    private View popup;

    private Uri songUri() {
        return Uri.parse("content://media/external/audio/media/" + songId("Night Ride"));
    }

    private String songPath() {
        android.database.Cursor c = main.getContentResolver().query(songUri(), new String[]{"_data"}, null, null, null);
        c.moveToFirst();
        String path = c.getString(0);
        c.close();
        return path;
    }

    private void open(Uri data) throws Exception {
        // The overlay permission is granted before the activity is built, so the preview runs as
        // if the user had allowed drawing over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        Activity preview = Robolectric.buildActivity(Audio_prev_flt.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(data, "audio/*")).setup().get();
        settle(500);
        // The preview finishes right away, and only the service keeps playing.
        assertTrue(preview.isFinishing());
        // Started services are run only when Host delivers them, and the settle that follows lets
        // them prepare the player.
        Host.deliverStartedServices();
        settle(500);
        Map<?, ?> services = ReflectionHelpers.getStaticField(Host.class, "services");
        // If more than one fltser were in the map, the last one iterated would be used.
        for (Object s : services.values()) {
            if (s instanceof fltser) {
                floating = (fltser) s;
            }
        }
        popup = ReflectionHelpers.getField(floating, "popupView");
    }

    /**
     * A player that is still null counts as not playing.
     */
    private boolean playing() {
        android.media.MediaPlayer player = ReflectionHelpers.getField(floating, "player");
        return player != null && player.isPlaying();
    }

    @Test
    public void contentUriShowsTheFloatingPlayerWithTheCoverPlaying() throws Exception {
        // The art is set before opening so the popup has a cover to load.
        setAlbumArt("Night Ride", 0xFF4CAF50);
        open(songUri());
        assertTrue(playing());
        // Expects the text 0:50 among the popup's visible texts.
        assertTrue(host.StartApp.visibleTexts(popup).contains("0:50"));
        ImageView cover = (ImageView) popup.findViewById(R.id.img_cover);
        // The cover loads asynchronously, so this polls up to 40 rounds of settle plus a 50 ms
        // real sleep, at most about 2 s of sleeping, until the rounded drawable is in place.
        for (int i = 0; i < 40 && !(cover.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable); i++) {
            settle(100);
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(cover.getDrawable()), cover.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
    }

    @Test
    public void filePathPlaysAndItsControlsWork() throws Exception {
        // Same song, this time as a file URI built from its _data path.
        open(Uri.fromFile(new File(songPath())));
        assertTrue(playing());
        popup.findViewById(R.id.play_btn).performClick();
        assertFalse(playing());
        popup.findViewById(R.id.play_btn).performClick();
        assertTrue(playing());
        SeekBar bar = (SeekBar) popup.findViewById(R.id.progress);
        // onStartTrackingTouch is called by reflection, and the three callbacks run in the order a
        // real drag would.
        ReflectionHelpers.callInstanceMethod(floating, "onStartTrackingTouch", ReflectionHelpers.ClassParameter.from(SeekBar.class, bar));
        floating.onProgressChanged(bar, 500, true);
        floating.onStopTrackingTouch(bar);
        settle(100);
        android.media.MediaPlayer player = ReflectionHelpers.getField(floating, "player");
        // A progress of 500 must seek to about 25 s, with 1 s of tolerance.
        assertEquals(25, player.getCurrentPosition() / 1000, 1);
        // A second file asked for while the first still prepares plays in its place.
        Intent start = new Intent("com.galrovia.musicplayer.videoplayer.mp3player.free.ACTION_START").putExtra("uri", songUri().toString());
        // EMULATE makes the shadow player treat calls made in the wrong state as the real player
        // would, so the replacement path is checked under realistic errors.
        org.robolectric.shadows.ShadowMediaPlayer shadowPlayer = org.robolectric.shadow.api.Shadow.extract(player);
        shadowPlayer.setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Two starts in a row, with start ids 2 and 3, so the second arrives while the first is
        // still preparing; the service must keep running and end up playing.
        floating.onStartCommand(start, 0, 2);
        floating.onStartCommand(start, 0, 3);
        settle(500);
        assertFalse(shadowOf(floating).isStoppedBySelf());
        assertTrue(playing());
        View root = popup.findViewById(R.id.root_container);
        // A down and an up at the same point is a tap on the popup, and collapse_view is then
        // expected to be hidden.
        touch(root, MotionEvent.ACTION_DOWN, 10, 10);
        touch(root, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.GONE, popup.findViewById(R.id.collapse_view).getVisibility());
    }

    @Test
    public void closeAndOpenTheAppStopIt() throws Exception {
        open(songUri());
        // Opening the app starts MainActivity and stops the service.
        popup.findViewById(R.id.open_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(floating).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(floating).isStoppedBySelf());
        // A second open gets a new service and popup, so the close button is tested on fresh
        // state.
        open(songUri());
        popup.findViewById(R.id.close_button).performClick();
        assertTrue(shadowOf(floating).isStoppedBySelf());
    }

    @Test
    public void droppingOnTheTrashStopsIt() throws Exception {
        open(songUri());
        View root = popup.findViewById(R.id.root_container);
        View trash = ReflectionHelpers.getField(floating, "trashView");
        // Lets layout place the trash view before its screen position is read.
        settle(300);
        int[] at = new int[2];
        trash.getLocationOnScreen(at);
        // Presses well away from the trash, drags to the trash's horizontal centre 5 px below its
        // top, and releases there.
        touch(root, MotionEvent.ACTION_DOWN, at[0] + 200, at[1] + 300);
        touch(root, MotionEvent.ACTION_MOVE, at[0] + trash.getWidth() / 2f, at[1] + 5);
        touch(root, MotionEvent.ACTION_UP, at[0] + trash.getWidth() / 2f, at[1] + 5);
        assertTrue(shadowOf(floating).isStoppedBySelf());
    }

    @Test
    public void stopNotificationStopsIt() throws Exception {
        open(songUri());
        // Sends the foreground notification's content intent; the service start it causes must be
        // delivered through Host before the stop shows.
        Notification n = shadowOf(floating).getLastForegroundNotification();
        n.contentIntent.send();
        Host.deliverStartedServices();
        assertTrue(shadowOf(floating).isStoppedBySelf());
    }
}
