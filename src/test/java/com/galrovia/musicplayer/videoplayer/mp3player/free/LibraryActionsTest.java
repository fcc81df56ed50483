/*
 * Drives the per-song actions of the songs page through each row's popup menu, the long-press
 * selection mode and the toolbar sort entries. It then checks the results in the playback service
 * queue, MediaStore playlists, the intents main started, the ringtone setting and the file system.
 * Each test starts from the state the shared base class builds, with the sample songs listed and
 * main as the activity. Deleting takes two steps: the popup starts a confirmation activity for a
 * result, and the test builds that activity from the recorded intent and hands its result back to
 * main itself.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.kalayukafiles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The actions on songs (MusicUtils) through the songs page's popup and selection menu. */
public class LibraryActionsTest extends AppTestBase {

    /**
     * The sort test gets three titles back from these four, so the fourth title is expected not to
     * be on the page.
     */
    private String[] songsOnPage() {
        return inScreenOrder("Morning Drive", "Night Ride", "Blue Corner", "Soft Steps");
    }

    @Test
    public void popupPlaysThatSong() throws Exception {
        rowMenu("Night Ride", "Play");
        assertArrayEquals(new long[]{songId("Night Ride")}, service().getQueue());
        assertTrue(service().isPlaying());
    }

    @Test
    public void popupPlayNextAndAddToQueue() throws Exception {
        // Starts a queue so the popup entries have a current song to work relative to: [Morning,
        // Night] at index 0, Play next puts Blue Corner after the current one, giving [Morning,
        // Blue, Night], and Add to queue appends Morning Drive again, because duplicates are kept.
        MusicUtils.playAll(main, new long[]{songId("Morning Drive"), songId("Night Ride")}, 0);
        rowMenu("Blue Corner", "Play next");
        rowMenu("Morning Drive", "Add to queue");
        assertArrayEquals(new long[]{songId("Morning Drive"), songId("Blue Corner"), songId("Night Ride"),
                songId("Morning Drive")}, service().getQueue());
        // Adding the whole page appends its three songs, so the queue grows from 4 to 7.
        rowMenu("Night Ride", "Add all to queue");
        assertEquals(7, service().getQueueSize());
    }

    @Test
    public void popupAddsToANewPlaylist() throws Exception {
        rowMenu("Blue Corner", "Add to playlist");
        tap("New playlist");
        // The name prompt is the most recent dialog, and its field and OK button are found by id.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.playlist_name)).setText("Evening");
        dialog.findViewById(R.id.btn_ok).performClick();
        // Looks the new playlist up by its name so its members can be read back.
        long playlist = PlaylistUtil.getPlaylist(main.getContentResolver(), "Evening");
        assertArrayEquals(new long[]{songId("Blue Corner")}, MusicUtils.getSongListForPlaylist(main, playlist));
    }

    @Test
    public void popupSendsTheSongsFile() {
        rowMenu("Night Ride", "Send");
        // Send goes through a chooser, so the real SEND intent is nested as its EXTRA_INTENT and
        // streams the song's media content URI built from its id.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://media/external/audio/media/" + songId("Night Ride")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void popupDeleteAsksThenDeletesTheFileAndRefreshesTheList() throws Exception {
        long id = songId("Night Ride");
        String path = path(id);
        rowMenu("Night Ride", "Delete");
        // Delete starts the confirmation for a result rather than deleting at once, and the test
        // expects request code 134.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(134, asked.requestCode);
        // Robolectric records started activities but does not launch them, so the confirmation is
        // built here from the recorded intent.
        Activity confirm = Robolectric.buildActivity(kalayukafiles.class, asked.intent).setup().get();
        assertTrue(host.StartApp.visibleTexts(confirm.getWindow().getDecorView()).contains("Delete 1 songs from the device?"));
        confirm.findViewById(R.id.delete).performClick();
        // Gives the deletion time to finish before the file is checked.
        settle(1500);
        assertFalse(new File(path).exists());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // Returns the confirmation's result to main, and main is then expected to reload the list
        // without the deleted row.
        shadowOf(main).receiveResult(asked.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        settle(1500);
        assertFalse(screenTexts().contains("Night Ride"));
    }

    @Test
    public void deleteConfirmationCancelKeepsTheFile() throws Exception {
        // The path is read before the delete is offered, so the file can still be checked after
        // Cancel.
        String path = path(songId("Blue Corner"));
        rowMenu("Blue Corner", "Delete");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        Activity confirm = Robolectric.buildActivity(kalayukafiles.class, asked.intent).setup().get();
        confirm.findViewById(R.id.cancel).performClick();
        // Cancel only finishes the confirmation, so the file stays on disk.
        assertTrue(confirm.isFinishing());
        assertTrue(new File(path).exists());
    }

    @Test
    public void popupSetsTheRingtone() {
        rowMenu("Morning Drive", "Set as ringtone");
        // The ringtone becomes the song's media content URI, built the same way as in the send
        // test.
        assertEquals(Uri.parse("content://media/external/audio/media/" + songId("Morning Drive")),
                RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void popupShowsTheDetails() {
        rowMenu("Blue Corner", "Details");
        // The joined text list is passed as the assertion message, so a failure shows what the
        // details view contained.
        java.util.List<String> texts = topTexts();
        assertTrue(texts.toString(), texts.toString().contains("Artist: Nina Keys"));
        assertTrue(texts.toString(), texts.toString().contains("Length: 1:00"));
    }

    @Test
    public void popupSearchesForTheSong() {
        rowMenu("Blue Corner", "Search");
        // Search is also wrapped in a chooser, and the nested media-search intent carries the
        // song's artist.
        Intent search = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, search.getAction());
        assertEquals("Nina Keys", search.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST));
    }

    @Test
    public void selectionModeQueuesTheSelectedSongs() throws Exception {
        // Starts with a single song queued so the selection's songs go after it.
        MusicUtils.playAll(main, new long[]{songId("Morning Drive")}, 0);
        // A long press enters selection mode with this row selected, and the plain click
        // afterwards adds Night Ride, so both are queued after the existing entry.
        row("Blue Corner").performLongClick();
        settle(300);
        row("Night Ride").performClick();
        settle(300);
        toolbarAction(R.id.action_addtoqueue);
        assertArrayEquals(new long[]{songId("Morning Drive"), songId("Blue Corner"), songId("Night Ride")},
                service().getQueue());
    }

    @Test
    public void sortEntriesOrderTheSongList() {
        // The default order is by title, and the duration entry moves Morning Drive after Night
        // Ride.
        assertArrayEquals(new String[]{"Blue Corner", "Morning Drive", "Night Ride"}, songsOnPage());
        toolbarAction(R.id.action_duration);
        assertArrayEquals(new String[]{"Blue Corner", "Night Ride", "Morning Drive"}, songsOnPage());
    }

    /**
     * Reads the song's _data column by id, and the song must exist because the result of
     * moveToFirst is not checked.
     */
    private String path(long id) {
        Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "_id=?", new String[]{String.valueOf(id)}, null);
        c.moveToFirst();
        String path = c.getString(0);
        c.close();
        return path;
    }
}
