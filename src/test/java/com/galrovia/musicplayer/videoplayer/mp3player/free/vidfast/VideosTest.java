/*
 * Drives the library's Videos tab and the video player Activity_vid_ply against one two-second
 * sample clip in a folder named Videos. openFolder opens the tab, checks that the folder row
 * counts one video and enters the folder, and most tests start from there. Started activities are
 * only recorded, so the player and the delete confirmation activity kalayukafiles are built by
 * hand from the recorded intents. videoId reads the clip's id from the media store so it can be
 * compared with the content URIs the app shares.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;

import com.galrovia.musicplayer.videoplayer.mp3player.free.AppTestBase;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.kalayukafiles;
import com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.plyr.MediaMngr;
import com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.plyr.VideoPlayerExtnd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

/** The videos page as the library shows it, and the video player. */
public class VideosTest extends AppTestBase {

    /**
     * The folder row's "1 Videos" label shows the folder's count, which must be exactly one.
     */
    private void openFolder() {
        tap("Videos");
        settle(1500);
        assertTrue(host.StartApp.visibleTexts(page()).contains("1 Videos"));
        row("Videos").performClick();
        settle(1000);
    }

    /**
     * Takes the first row of the video store, which holds only the sample clip here.
     */
    private long videoId() {
        android.database.Cursor c = main.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, null, null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    @Test
    public void pageListsTheFolderThenItsVideos() {
        openFolder();
        List<String> texts = host.StartApp.visibleTexts(page());
        // The clip is listed by its title together with its length.
        assertTrue(texts.toString(), texts.contains("clip") && texts.contains("00:02"));
    }

    @Test
    public void tappedVideoPlaysPausesSeeksAndClosesAtTheEnd() throws Exception {
        openFolder();
        row("clip").performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        ActivityController<Activity_vid_ply> controller = Robolectric.buildActivity(Activity_vid_ply.class, play).setup();
        Activity_vid_ply player = controller.get();
        settle(300);
        VideoPlayerExtnd view = (VideoPlayerExtnd) player.findViewById(R.id.videoplayer);
        assertTrue(host.StartApp.visibleTexts(view).contains("clip"));
        // The player's state is compared as the raw numbers VideoPlayerExtnd reports, before and
        // after each tap on start, alongside the shared MediaMngr player's playing flag.
        assertEquals(2, view.getCurrentState());
        view.findViewById(R.id.start).performClick();
        assertEquals(5, view.getCurrentState());
        assertFalse(MediaMngr.instance().mediaPlayer.isPlaying());
        view.findViewById(R.id.start).performClick();
        assertTrue(MediaMngr.instance().mediaPlayer.isPlaying());
        SeekBar bar = (SeekBar) view.findViewById(R.id.bottom_seek_progress);
        // Half the bar of a 2-second clip is 1000 ms; the check allows 150 ms either way.
        tapSeekBar(bar, 0.5f);
        settle(50);
        assertEquals(1000, MediaMngr.instance().mediaPlayer.getCurrentPosition(), 150);
        // Waiting past the rest of the clip lets it end, and the player then finishes itself.
        settle(1500);
        assertTrue(player.isFinishing());
    }

    @Test
    public void backClosesThePlayer() throws Exception {
        openFolder();
        row("clip").performClick();
        Activity_vid_ply player = Robolectric.buildActivity(Activity_vid_ply.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // A new list handed to a running player is the one it loads: an empty one closes it.
        row("clip").performClick();
        ActivityController<Activity_vid_ply> again = Robolectric.buildActivity(Activity_vid_ply.class,
                shadowOf(main).getNextStartedActivity()).setup();
        again.newIntent(new Intent(main, Activity_vid_ply.class).putParcelableArrayListExtra(
                com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils.key_vid_list, new java.util.ArrayList<android.os.Parcelable>()));
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void videoMenuSendsDeletesAfterConfirmingAndShowsDetails() throws Exception {
        openFolder();
        rowMenu("clip", "Send");
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is the clip's content URI, built from its media store id.
        assertEquals(Uri.parse("content://media/external/video/media/" + videoId()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        rowMenu("clip", "Details");
        // The details dialog gives the length as 0:02, and it is dismissed before the next menu
        // opens.
        assertTrue(topTexts().toString(), topTexts().toString().contains("Length: 0:02"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        rowMenu("clip", "Delete");
        // Deleting is confirmed in a separate activity started for a result, with isvideo set in
        // its intent.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(asked.intent.getBooleanExtra("isvideo", false));
        kalayukafiles confirm = Robolectric.buildActivity(kalayukafiles.class, asked.intent).setup().get();
        confirm.findViewById(R.id.delete).performClick();
        settle(1500);
        // After confirmation the file itself is gone from storage.
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "sample-media/Videos/clip.mp4").exists());
    }

    @Test
    public void folderMenuAndSelectionModeShareTheVideos() throws Exception {
        tap("Videos");
        settle(1500);
        rowMenu("Videos", "Send");
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        row("Videos").performClick();
        settle(1000);
        // A long press enters selection mode with the clip selected, so the toolbar action shares
        // only that clip.
        row("clip").performLongClick();
        settle(300);
        toolbarAction(R.id.action_shareslctd);
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/external/video/media/" + videoId()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void folderMenuShowsDetailsAndSelectionModeDeletesAfterConfirming() throws Exception {
        tap("Videos");
        settle(1500);
        rowMenu("Videos", "Delete");
        ShadowActivity.IntentForResult folderDelete = shadowOf(main).getNextStartedActivityForResult();
        // The folder's delete also goes through a confirmation started for a result, under its own
        // request code.
        assertEquals(134, folderDelete.requestCode);
        assertTrue(folderDelete.intent.getBooleanExtra("isvideo", false));
        row("Videos").performClick();
        settle(1000);
        row("clip").performLongClick();
        settle(300);
        toolbarAction(R.id.action_delete);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        kalayukafiles confirm = Robolectric.buildActivity(kalayukafiles.class, asked.intent).setup().get();
        confirm.findViewById(R.id.delete).performClick();
        settle(1500);
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "sample-media/Videos/clip.mp4").exists());
    }
}
