/*
 * Drives the playlist, queue and cutter screens through MainActivity's side menu, then checks the
 * results in the playback service, the media store and the texts on screen. Helpers open a screen
 * or fill in a dialog, then wait with settle so the app's posted work finishes before anything is
 * asserted. Robolectric records started activities without launching them, so tests read the next
 * started intent from the main activity's shadow and build the target activity from it by hand.
 * The playlist tests must call openPlaylists first, since it creates "Mix" and stores its id in
 * mix.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.AppTestBase;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.PlaylistUtil;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.TuchInterceptr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Playlists, the queue editor and the cutter, through the sliding menu's screens. */
public class PlaylistsTest extends AppTestBase {

    /**
     * Id of the "Mix" playlist; it holds a value only after openPlaylists has run.
     */
    private long mix;

    private void openPlaylists() throws Exception {
        mix = PlaylistUtil.createPlaylist(main.getContentResolver(), "Mix");
        // Mix holds Night Ride then Blue Corner in that order, and the ordering and queue
        // assertions below depend on it.
        PlaylistUtil.addToPlaylist(main, new long[]{songId("Night Ride"), songId("Blue Corner")}, mix);
        main.findViewById(R.id.menu_playlist).performClick();
        // The long wait lets the playlist page load its list before rows are looked up by their
        // text.
        settle(1500);
    }

    /**
     * Creates a playlist through the toolbar's name dialog, so the playlists page must already be
     * showing.
     */
    private void newPlaylist(String name) {
        toolbarAction(R.id.action_new_playlist);
        // The name dialog is the newest dialog, so it is taken from ShadowDialog rather than
        // looked up in the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
        settle(1000);
    }

    @Test
    public void newPlaylistFromTheMenuAndAnExistingNameOffersOverwrite() throws Exception {
        openPlaylists();
        newPlaylist("Road");
        assertTrue(host.StartApp.visibleTexts(page()).contains("Road"));
        toolbarAction(R.id.action_new_playlist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("Mix");
        // Typing a name that already exists relabels the OK button before it is pressed.
        assertEquals("Overwrite", ((android.widget.Button) dialog.findViewById(R.id.btn_ok)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        // Confirming the overwrite leaves Mix with none of its two songs.
        assertEquals(0, MusicUtils.getSongListForPlaylist(main, mix).length);
    }

    @Test
    public void tapOpensThePlaylistsSongsAndATapPlaysFromThere() throws Exception {
        openPlaylists();
        row("Mix").performClick();
        // The intent is only recorded; the activity it names is built from it on the next lines.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, open.getAction());
        ActivityTrack tracks = Robolectric.buildActivity(ActivityTrack.class, open).setup().get();
        settle(300);
        List<String> texts = host.StartApp.visibleTexts(tracks.getWindow().getDecorView());
        // Comparing indexes checks that the songs are shown in the order they were added.
        assertTrue(texts.toString(), texts.indexOf("Night Ride") < texts.indexOf("Blue Corner"));
        ListView list = (ListView) tracks.findViewById(R.id.list);
        // Position 1 is Blue Corner, and the whole playlist becomes the queue, so the queue size
        // is 2, not 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        settle(300);
        assertEquals("Blue Corner", service().getTrackName());
        assertEquals(2, service().getQueueSize());
    }

    /**
     * Opens a row's long-press menu and taps the entry with the given text.
     */
    private void longPressMenu(String playlist, String entry) {
        row(playlist).performLongClick();
        settle(300);
        tap(entry);
    }

    @Test
    public void longPressMenuPlaysQueuesAndSends() throws Exception {
        openPlaylists();
        longPressMenu("Mix", "Play");
        assertArrayEquals(new long[]{songId("Night Ride"), songId("Blue Corner")}, service().getQueue());
        longPressMenu("Mix", "Add to queue");
        // Add to queue appends both songs to the two already queued: 2 + 2 = 4.
        assertEquals(4, service().getQueueSize());
        longPressMenu("Mix", "Play next");
        long nightRide = songId("Night Ride");
        long blueCorner = songId("Blue Corner");
        // Play next inserts the two songs right after the current one at index 0, so [NR, BC, NR,
        // BC] becomes [NR, NR, BC, BC, NR, BC].
        assertArrayEquals(new long[]{nightRide, nightRide, blueCorner, blueCorner, nightRide, blueCorner},
                service().getQueue());
        longPressMenu("Mix", "Send");
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    }

    @Test
    public void longPressMenuRenamesEditsAndDeletesAfterConfirming() throws Exception {
        openPlaylists();
        longPressMenu("Mix", "Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.playlist_name)).setText("Evening");
        rename.findViewById(R.id.btn_ok).performClick();
        settle(1000);
        assertTrue(host.StartApp.visibleTexts(page()).contains("Evening"));
        // Edit is looked up under the new name, which shows that the rename reached the list.
        longPressMenu("Evening", "Edit");
        assertEquals(Intent.ACTION_EDIT, shadowOf(main).getNextStartedActivity().getAction());
        longPressMenu("Evening", "Delete");
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        // getPlaylist returns -1 for a name it cannot find, so the playlist is gone from the
        // store, not only from the page.
        assertEquals(-1, PlaylistUtil.getPlaylist(main.getContentResolver(), "Evening"));
        assertFalse(host.StartApp.visibleTexts(page()).contains("Evening"));
    }

    @Test
    public void recentlyAddedOpensTheRecentSongs() throws Exception {
        openPlaylists();
        row("Recently added").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Recently added opens with ACTION_VIEW, while user playlists open with ACTION_EDIT.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        ActivityTrack tracks = Robolectric.buildActivity(ActivityTrack.class, open).setup().get();
        settle(300);
        List<String> texts = host.StartApp.visibleTexts(tracks.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Soft Steps") && texts.contains("Night Ride"));
    }

    @Test
    public void queueEditorShowsPlaysReordersAndRemoves() throws Exception {
        // Playback starts at index 0, so Morning Drive is the current song when the editor opens.
        MusicUtils.playAll(main, new long[]{songId("Morning Drive"), songId("Night Ride"), songId("Blue Corner")}, 0);
        main.findViewById(R.id.menu_queue).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The queue editor is the same ActivityTrack the playlists use, picked out by this extra.
        assertEquals("nowplaying", open.getStringExtra("playlist"));
        ActivityTrack queue = Robolectric.buildActivity(ActivityTrack.class, open).setup().get();
        ListView list = (ListView) queue.findViewById(R.id.list);
        assertEquals(3, list.getCount());
        list.performItemClick(list.getChildAt(2), 2, 2);
        settle(300);
        assertEquals("Blue Corner", service().getTrackName());
        // The drag and swipe listeners are private fields of the list. They are read by reflection
        // so that a reorder and a removal can be triggered without simulating gestures.
        TuchInterceptr.DropListener drop = org.robolectric.util.ReflectionHelpers.getField(list, "dropListener");
        drop.drop(0, 2);
        // Dropping index 0 at index 2 moves Morning Drive from first to last: [MD, NR, BC] becomes
        // [NR, BC, MD].
        assertArrayEquals(new long[]{songId("Night Ride"), songId("Blue Corner"), songId("Morning Drive")}, service().getQueue());
        TuchInterceptr.RemoveListener remove = org.robolectric.util.ReflectionHelpers.getField(list, "removeListener");
        remove.remove(0);
        // Removing row 0 drops Night Ride from both the service's queue and the list, which
        // shrinks from 3 rows to 2.
        assertArrayEquals(new long[]{songId("Blue Corner"), songId("Morning Drive")}, service().getQueue());
        assertEquals(2, list.getCount());
    }

    /**
     * Cuts the titled song from its start to endSeconds, names the result "part", and returns the
     * new file as the media store records it.
     */
    private File cut(String title, int endSeconds) throws Exception {
        main.findViewById(R.id.menu_cut).performClick();
        settle(1500);
        row(title).performClick();
        settle(300);
        Dialog cutter = ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) cutter.findViewById(R.id.seek_end)).setProgress(endSeconds);
        ((EditText) cutter.findViewById(R.id.edt_name)).setText("part");
        // The end bar's progress is taken as whole seconds, as the duration check shows: an
        // endSeconds of 10 must give about 10000 ms.
        cutter.findViewById(R.id.btn_ok).performClick();
        settle(500);
        // The output is found by the display name "part" with any extension, so the lookup works
        // whichever format the cutter writes.
        android.database.Cursor c = main.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "duration"}, "_display_name LIKE ?", new String[]{"part.%"}, null);
        assertTrue(c.moveToFirst());
        File out = new File(c.getString(0));
        long duration = c.getLong(1);
        c.close();
        // Worked example: an endSeconds of 2 accepts any duration from 1700 to 2300 ms.
        assertEquals(endSeconds * 1000, duration, 300);
        return out;
    }

    @Test
    public void cutterWritesTheChosenPartOfAnMp3() throws Exception {
        File out = cut("Blue Corner", 10);
        assertTrue(out.getName().endsWith(".mp3"));
    }

    @Test
    public void cutterWritesTheChosenPartOfAWav() throws Exception {
        // Sets the short-track threshold to 0 before the cutter lists songs. SettingsTest shows
        // that this threshold decides which song list a track falls in.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("key_threshold", 0).commit();
        File out = cut("Soft Steps", 2);
        // The expected length is a 44-byte WAV header plus 2 seconds at 8000 × 2 bytes a second,
        // 32044 bytes in all, give or take 64.
        assertEquals(44 + 2 * 8000 * 2, out.length(), 64);
    }

    @Test
    public void cutterLongPressOpensTheSongInAnotherApp() throws Exception {
        main.findViewById(R.id.menu_cut).performClick();
        settle(1500);
        row("Night Ride").performLongClick();
        settle(300);
        Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A long press hands the song to another app through a chooser and starts no playback
        // here.
        assertFalse(service().isPlaying());
    }
}
