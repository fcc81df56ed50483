/*
 * Checks the expanded now-playing panel in MainActivity against the playback service.
 * playAndExpand queues three songs from Night Ride, taps the bar and draws frames until the
 * panel's slide ends; every test starts from there. Controls under player_holder are clicked or
 * touched, and the effect is read back from the service, the audio manager, shared preferences or
 * the media files themselves. sheet opens the panel's menu by entry text, and the editors it leads
 * to are built from the intent main started. Native graphics mode lets the window draw into real
 * bitmaps.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.galrovia.musicplayer.videoplayer.mp3player.free.AppTestBase;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ArtworkUtils;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The now-playing screen in MainActivity's panel, with the service playing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenTest extends AppTestBase {

    /**
     * Position 1 makes Night Ride the playing song. The 1 s wait lets playback start before the
     * bar is tapped.
     */
    private void playAndExpand() throws Exception {
        MusicUtils.playAll(main, new long[]{songId("Morning Drive"), songId("Night Ride"), songId("Blue Corner")}, 1);
        settle(1000);
        main.findViewById(R.id.nowplaying).performClick();
        drawFrames(main);
    }

    /** Draws the window frame by frame, as the screen would, so the panel's slide runs to its end. */
    public static void drawFrames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Width and height are at least 1, since createBitmap rejects a zero size and the decor
        // view may not have one yet.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Sixty frames 20 ms apart cover 1.2 s of animation. The final 500 ms lets work queued by
        // the last frame run.
        for (int i = 0; i < 60; i++) {
            host.StartApp.settle(20);
            root.draw(new android.graphics.Canvas(frame));
        }
        host.StartApp.settle(500);
    }

    private View player() {
        return main.findViewById(R.id.player_holder);
    }

    @Test
    public void expandedPanelShowsThePlayingSong() throws Exception {
        playAndExpand();
        // The visible texts must include the title, the artist The Amps, the position 2/3 (second
        // of three) and 0:50. Each failure message lists all texts found.
        java.util.List<String> texts = host.StartApp.visibleTexts(player());
        assertTrue(texts.toString(), texts.contains("Night Ride"));
        assertTrue(texts.toString(), texts.contains("The Amps"));
        assertTrue(texts.toString(), texts.contains("2/3"));
        assertTrue(texts.toString(), texts.contains("0:50"));
    }

    @Test
    public void playPauseNextAndPreviousButtons() throws Exception {
        playAndExpand();
        // pause toggles, so two clicks pause and then resume. next and prev then step from Night
        // Ride to Blue Corner and back.
        player().findViewById(R.id.pause).performClick();
        settle(300);
        assertFalse(service().isPlaying());
        player().findViewById(R.id.pause).performClick();
        settle(300);
        assertTrue(service().isPlaying());
        player().findViewById(R.id.next).performClick();
        settle(300);
        assertEquals("Blue Corner", service().getTrackName());
        player().findViewById(R.id.prev).performClick();
        settle(300);
        assertEquals("Night Ride", service().getTrackName());
    }

    @Test
    public void holdingNextSeeksForward() throws Exception {
        playAndExpand();
        View next = player().findViewById(R.id.next);
        // The long click starts a forward seek, held for 2 s and ended by ACTION_UP. The song must
        // not change, and the position must pass 10 s.
        next.performLongClick();
        settle(2000);
        touch(next, MotionEvent.ACTION_UP, 1, 1);
        settle(300);
        assertEquals("Night Ride", service().getTrackName());
        assertTrue(String.valueOf(service().position()), service().position() > 10000);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        playAndExpand();
        SeekBar bar = (SeekBar) player().findViewById(android.R.id.progress);
        // A tap halfway along the bar must land between 20 and 30 s. With the 0:50 the panel shows
        // for Night Ride, the middle is about 25 s.
        tapSeekBar(bar, 0.5f);
        settle(500);
        long position = service().position();
        assertTrue(String.valueOf(position), position > 20000 && position < 30000);
        // A drag released at once still seeks to where it ends.
        float y = bar.getHeight() / 2f;
        // The track width excludes both paddings, so an x of left padding plus track × f lands at
        // fraction f of the bar. The drag goes down at 0.2, moves to 0.5 and 0.8, and lifts at
        // 0.8, giving 0.8 × 50 s = 40 s, within 3 s.
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        for (float f : new float[]{0.2f, 0.5f, 0.8f}) {
            touch(bar, f == 0.2f ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, bar.getPaddingLeft() + track * f, y);
        }
        touch(bar, MotionEvent.ACTION_UP, bar.getPaddingLeft() + track * 0.8f, y);
        settle(300);
        assertEquals(40, service().position() / 1000, 3);
    }

    @Test
    public void shuffleRepeatAndVolumeButtons() throws Exception {
        playAndExpand();
        // One shuffle click sets mode 1 and one repeat click sets mode 2. A second repeat click
        // sets mode 1 and also returns shuffle to 0.
        player().findViewById(R.id.shuffle).performClick();
        assertEquals(1, service().getShuffleMode());
        player().findViewById(R.id.repeat).performClick();
        assertEquals(2, service().getRepeatMode());
        player().findViewById(R.id.repeat).performClick();
        assertEquals(0, service().getShuffleMode());
        assertEquals(1, service().getRepeatMode());
        // The speaker button shows the volume control. Touching it at its top edge sets the music
        // stream to its maximum, and 2.5 s later the control hides again.
        player().findViewById(R.id.btn_speaker).performClick();
        settle(100);
        View volume = player().findViewById(R.id.volumecontrol);
        assertTrue(volume.isShown());
        touch(volume, MotionEvent.ACTION_DOWN, 5, 0);
        touch(volume, MotionEvent.ACTION_UP, 5, 0);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        settle(2500);
        assertFalse(volume.isShown());
    }

    /**
     * Opens the panel's menu, waits for it to show, and taps the entry with the given text.
     */
    private void sheet(String entry) {
        player().findViewById(R.id.menu_player).performClick();
        settle(500);
        tap(entry);
    }

    @Test
    public void visualizerTurnsOffAndOnAndAsksForTheRecordPermission() throws Exception {
        playAndExpand();
        SharedPreferences prefs = main.getSharedPreferences("my_pref", 0);
        // is_visualzr in my_pref is read with the opposite default each time, so a missing key
        // fails the check. The first tap turns the visualizer off and hides it; the second turns
        // it on and shows it.
        sheet("Visualizer");
        assertFalse(prefs.getBoolean("is_visualzr", true));
        assertFalse(player().findViewById(R.id.visualizer).isShown());
        sheet("Visualizer");
        assertTrue(prefs.getBoolean("is_visualzr", false));
        assertTrue(player().findViewById(R.id.visualizer).isShown());
        // With RECORD_AUDIO denied, the tap starts an activity carrying what_permission 2425, and
        // the setting stays on.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        sheet("Visualizer");
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(2425, asked.getIntExtra("what_permission", 0));
        assertTrue(prefs.getBoolean("is_visualzr", false));
    }

    @Test
    public void sleepTimerDialogSetsMinutesOrTracks() throws Exception {
        playAndExpand();
        sheet("Sleep timer");
        // The dialog's switch is found by its Sleep timer text in the newest window and turned on
        // before tracks is picked.
        android.support.v7.widget.SwitchCompat on = (android.support.v7.widget.SwitchCompat) find(windows().get(windows().size() - 1), "Sleep timer");
        on.setChecked(true);
        tap("tracks");
        View dialog = windows().get(windows().size() - 1);
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.circularseek);
        // A tap at the centre of circularseek must save about 25 (within 2) as time_oute, with
        // timeout_based_track true.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f);
        tap("OK");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(prefs.getBoolean("timeout_enabled", false));
        assertTrue(prefs.getBoolean("timeout_based_track", false));
        assertEquals(25, prefs.getInt("time_oute", 0), 2);
        // Minutes picked and cancelled: the saved tracks keep their own scale.
        sheet("Sleep timer");
        tap("minutes");
        tap("Cancel");
        sheet("Sleep timer");
        // The bar reopens at 20 progress steps per saved track, within 1; for example, 25 tracks
        // give progress 500.
        bar = (SeekBar) windows().get(windows().size() - 1).findViewById(R.id.circularseek);
        assertEquals(prefs.getInt("time_oute", 0) * 20, bar.getProgress(), 1);
    }

    @Test
    public void tagEditorChangesTheSongsNames() throws Exception {
        playAndExpand();
        sheet("Edit tags");
        // The editor is built from the intent main started. Main's controller is paused while the
        // editor runs and resumed after the save, as when main is covered and returned to.
        Intent edit = shadowOf(main).getNextStartedActivity();
        host.StartApp.mainController.pause();
        Activity editor = Robolectric.buildActivity(Activity_EditTag.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edt_title)).setText("Night Drive");
        editor.findViewById(R.id.btn_save).performClick();
        host.StartApp.mainController.resume();
        settle(1000);
        assertTrue(editor.isFinishing());
        assertEquals("Night Drive", service().getTrackName());
        // The song's row is looked up by audio id and column 1 read as the file path. That checks
        // the new title in the file's own tag as well as in the service and the panel.
        android.database.Cursor c = MusicUtils.getSongDetailsCurFrmId(main, service().getAudioId());
        c.moveToFirst();
        assertEquals("Night Drive", AudioFileIO.read(new File(c.getString(1))).getTag().getFirst(FieldKey.TITLE));
        c.close();
        assertTrue(host.StartApp.visibleTexts(player()).contains("Night Drive"));
    }

    @Test
    public void tagEditorWritesNoPlaceholderIntoAnUntaggedFile() throws Exception {
        File wav = new File(android.os.Environment.getExternalStorageDirectory(), "sample-media/untagged.wav");
        // A 44-byte WAV header plus 16000 zero bytes: mono 16-bit PCM at 8000 Hz. That makes 16000
        // bytes per second, so one second of silence, and the RIFF size is 36 plus the data
        // length.
        java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(44 + 16000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        pcm.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(pcm.array());
        }
        // The scan broadcast adds the file to the media store, where songId finds it as untagged.
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(wav)));
        settle(300);
        Intent edit = new Intent(main, Activity_EditTag.class).putExtra("items", new long[]{songId("untagged")});
        Activity editor = Robolectric.buildActivity(Activity_EditTag.class, edit).setup().get();
        // An untagged file shows an empty artist. Saving only a title must leave artist and album
        // empty in the written tag; joining them checks both at once.
        assertEquals("", ((EditText) editor.findViewById(R.id.edt_artist)).getText().toString());
        ((EditText) editor.findViewById(R.id.edt_title)).setText("Rain");
        editor.findViewById(R.id.btn_save).performClick();
        org.jaudiotagger.tag.Tag tag = AudioFileIO.read(wav).getTag();
        assertEquals("Rain", tag.getFirst(FieldKey.TITLE));
        assertEquals("", tag.getFirst(FieldKey.ARTIST) + tag.getFirst(FieldKey.ALBUM));
    }

    @Test
    public void albumArtEditorSetsAPickedImageAndSavesTheArt() throws Exception {
        playAndExpand();
        // The album id is read before editing so the art can be checked for that album later. 112
        // is the request code the art editor must be started with.
        long albumId = service().getAlbumId();
        sheet("Album art");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(112, started.requestCode);
        Activity editor = Robolectric.buildActivity(Activity_edit_albumart.class, started.intent).setup().get();
        editor.findViewById(R.id.btn_editart).performClick();
        // The pick the editor starts is answered with a real one-colour PNG. The image is inserted
        // into the images table so the returned URI resolves to the file.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        File image = new File(android.os.Environment.getExternalStorageDirectory(), "cover.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3F51B5);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("_data", image.getAbsolutePath());
        Uri picked = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked image's art does not appear within a single settle. The check is retried up
        // to 40 rounds, each a 100 ms settle plus a 50 ms real sleep.
        for (int i = 0; i < 40 && !ArtworkUtils.isArtAvail(main, albumId); i++) {
            settle(100);
            Thread.sleep(50);
        }
        assertTrue(ArtworkUtils.isArtAvail(main, albumId));
        // Saving must write exactly one file into the artwork folder, with the same bounded wait.
        // A null list means the folder does not exist yet.
        editor.findViewById(R.id.btn_saveart).performClick();
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "artwork");
        for (int i = 0; i < 40 && (saved.list() == null || saved.list().length == 0); i++) {
            settle(100);
            Thread.sleep(50);
        }
        assertEquals(1, saved.list().length);
        // A picked file that is no image leaves the art as it was and says it failed.
        File notImage = new File(android.os.Environment.getExternalStorageDirectory(), "notes.png");
        try (FileOutputStream out = new FileOutputStream(notImage)) {
            out.write("no picture".getBytes());
        }
        values.put("_data", notImage.getAbsolutePath());
        picked = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        String failed = main.getString(R.string.failed);
        for (int i = 0; i < 40 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            settle(100);
            Thread.sleep(50);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // The album's art row, read by album id, must still name a file that exists.
        android.database.Cursor art = main.getContentResolver().query(Uri.parse("content://media/external/audio/albumart/" + albumId),
                new String[]{"_data"}, null, null, null);
        assertTrue(art.moveToFirst());
        assertTrue(new File(art.getString(0)).isFile());
        art.close();
    }
}
