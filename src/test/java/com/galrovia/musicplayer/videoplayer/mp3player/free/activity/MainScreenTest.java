/*
 * Drives MainActivity with Robolectric from the started state that AppTestBase supplies (main,
 * settle, tap, touch, service() and the library songs). Each test acts on the live activity, waits
 * with settle, then checks one of these: the next started intent, the toolbar title, visible
 * texts, dialogs or the playback service. started() and back() are small helpers the tests share.
 * SilentMediaStore is a content provider the scanning test puts under the media authority to
 * withhold answers, and then replaces. The tests assume a library of four songs: Morning Drive,
 * Night Ride, Blue Corner and Soft Steps.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.galrovia.musicplayer.videoplayer.mp3player.free.AppTestBase;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.equalizer.EqualizerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

/** MainActivity as it starts: the menu, the now-playing bar, search, shuffle, share and Back. */
public class MainScreenTest extends AppTestBase {

    /**
     * Returns the class name of the next activity main started, or its action when that intent
     * names no component, or null when nothing was started. Each call takes one intent off the
     * started list, so consecutive calls see consecutive starts.
     */
    private String started() {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    /**
     * Sends only the key-down half of a Back press straight to onKeyDown, then waits 300 ms so any
     * fragment change or dialog it causes is in place before the next check.
     */
    private void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(300);
    }

    @Test
    public void refusingTheStoragePermissionSaysWhyAndCloses() throws Exception {
        // The storage permission is denied before the activity is built, so MainActivity finishes
        // during setup and starts Activity_permission instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent ask = shadowOf(launcher).getNextStartedActivity();
        // The permission screen is built from the exact intent main launched and receives a denial
        // with request code 2424. The denial must both finish it and show the sd_permi toast.
        Activity asking = Robolectric.buildActivity(Activity_permission.class, ask).setup().get();
        asking.onRequestPermissionsResult(2424, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(asking.isFinishing());
        assertEquals(main.getString(R.string.sd_permi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slidingMenuButtonsOpenTheirParts() throws Exception {
        // Equalizer and queue open separate activities, checked by class name. The next four
        // buttons instead change what main shows, checked by the toolbar title after 500 ms.
        main.findViewById(R.id.menu_equalizer).performClick();
        assertEquals(EqualizerActivity.class.getName(), started());
        main.findViewById(R.id.menu_queue).performClick();
        assertEquals(ActivityTrack.class.getName(), started());
        main.findViewById(R.id.menu_playlist).performClick();
        settle(500);
        assertEquals("Playlists", main.getSupportActionBar().getTitle());
        main.findViewById(R.id.menu_cut).performClick();
        settle(500);
        assertEquals("MP3 cutter", main.getSupportActionBar().getTitle());
        main.findViewById(R.id.menu_settings).performClick();
        settle(500);
        assertEquals("Settings", main.getSupportActionBar().getTitle());
        main.findViewById(R.id.menu_library).performClick();
        settle(500);
        assertEquals("Library", main.getSupportActionBar().getTitle());
        main.findViewById(R.id.menu_timer).performClick();
        settle(500);
        // The sleep timer opens a window rather than an activity, so the newest window is searched
        // for its title text.
        assertNotNull(find(windows().get(windows().size() - 1), "Sleep timer"));
        // Whatever is already registered under some_tag is kept, so the check below can show that
        // the theme button adds a new, showing picker rather than reusing an old one.
        Object firstRunPicker = main.getSupportFragmentManager().findFragmentByTag("some_tag");
        main.findViewById(R.id.menu_theme).performClick();
        settle(500);
        android.support.v4.app.DialogFragment picker =
                (android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("some_tag");
        assertNotSame(firstRunPicker, picker);
        assertTrue(picker.getDialog().isShowing());
        main.findViewById(R.id.menu_rate).performClick();
        // Rating starts an intent whose data is the store address built from the package name.
        // Exit leaves main finishing.
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.menu_exit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void dragFromTheLeftEdgeOpensTheSideMenu() throws Exception {
        // The drag runs along half the decor view's height, starting 5 px from the left edge and
        // ending at 300 px, which must open the side menu.
        View screen = main.getWindow().getDecorView();
        float y = screen.getHeight() / 2f;
        touch(screen, MotionEvent.ACTION_DOWN, 5, y);
        touch(screen, MotionEvent.ACTION_MOVE, 150, y);
        touch(screen, MotionEvent.ACTION_UP, 300, y);
        settle(500);
        View playlists = main.findViewById(R.id.menu_playlist);
        assertTrue(playlists.isShown());
        // The playlist button's centre is taken in window coordinates and tapped through the decor
        // view, so the touch passes through the open menu as a real tap would. Afterwards the menu
        // closes and the button is no longer shown.
        int[] at = new int[2];
        playlists.getLocationInWindow(at);
        float x = at[0] + playlists.getWidth() / 2f;
        y = at[1] + playlists.getHeight() / 2f;
        touch(screen, MotionEvent.ACTION_DOWN, x, y);
        touch(screen, MotionEvent.ACTION_UP, x, y);
        settle(500);
        assertEquals("Playlists", main.getSupportActionBar().getTitle());
        assertFalse(playlists.isShown());
    }

    @Test
    public void nowPlayingBarShowsTheSongAndItsIconsWork() throws Exception {
        // Two songs are queued from position 0, so Blue Corner is the name the bar must show after
        // a second.
        MusicUtils.playAll(main, new long[]{songId("Blue Corner"), songId("Night Ride")}, 0);
        settle(1000);
        assertTrue(host.StartApp.visibleTexts(main.findViewById(R.id.nowplaying)).contains("Blue Corner"));
        main.findViewById(R.id.menu_playpause).performClick();
        settle(300);
        assertFalse(service().isPlaying());
        // Tapping the bar expands the player panel. drawFrames runs the slide to its end so the
        // panel's icons are shown before they are clicked.
        main.findViewById(R.id.nowplaying).performClick();
        PlayerScreenTest.drawFrames(main);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.player_holder));
        assertTrue(main.findViewById(R.id.img_queue).isShown());
        main.findViewById(R.id.img_queue).performClick();
        assertEquals(ActivityTrack.class.getName(), started());
        main.findViewById(R.id.img_eq).performClick();
        assertEquals(EqualizerActivity.class.getName(), started());
        main.findViewById(R.id.img_delete).performClick();
        // Delete is started for a result, and only its request code, 134, is checked.
        assertEquals(134, shadowOf(main).getNextStartedActivityForResult().requestCode);
        main.findViewById(R.id.img_addtoplaylist).performClick();
        settle(300);
        assertTrue(topTexts().contains("New playlist"));
        ShadowDialog.getLatestDialog().dismiss();
        // player_back collapses the panel, which makes the bar's title visible again.
        main.findViewById(R.id.player_back).performClick();
        PlayerScreenTest.drawFrames(main);
        assertTrue(main.findViewById(R.id.title).isShown());
    }

    @Test
    public void searchSuggestsSongsAndChoosingOnePlaysIt() throws Exception {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        settle(300);
        SearchView view = (SearchView) search.getActionView();
        // What typing "nig" asks of the suggestions, as the box's filter does on its own thread.
        android.support.v4.widget.CursorAdapter suggestions = view.getSuggestionsAdapter();
        android.app.SearchManager searchManager = (android.app.SearchManager) main.getSystemService(android.content.Context.SEARCH_SERVICE);
        // The suggestions for "nig" are fetched from SearchManager with main's searchable info and
        // put straight into the box's adapter, so the count can be checked at once. Only one song
        // matches.
        suggestions.changeCursor(searchManager.getSuggestions(searchManager.getSearchableInfo(main.getComponentName()), "nig"));
        assertEquals(1, view.getSuggestionsAdapter().getCursor().getCount());
        // The suggestion listener main set on the view is read by its field name and called for
        // row 0, as a tap on the first suggestion would be. The service must then play Night Ride.
        SearchView.OnSuggestionListener listener = ReflectionHelpers.getField(view, "mOnSuggestionListener");
        listener.onSuggestionClick(0);
        settle(300);
        assertEquals("Night Ride", service().getTrackName());
    }

    @Test
    public void shuffleAllPlaysEverySongAndShareSendsTheStoreLink() throws Exception {
        // Shuffle all must fill the queue with exactly the four songs. Comparing as sets ignores
        // the random order, and still fails if a duplicate pushes a song out.
        toolbarAction(R.id.action_shuffle);
        long[] queue = service().getQueue();
        assertEquals(4, queue.length);
        assertEquals(new HashSet<>(Arrays.asList(songId("Morning Drive"), songId("Night Ride"), songId("Blue Corner"),
                songId("Soft Steps"))), new HashSet<>(Arrays.asList(queue[0], queue[1], queue[2], queue[3])));
        assertTrue(service().isPlaying());
        toolbarAction(R.id.action_sendapp);
        // Share starts a chooser, so the real send intent is read from its EXTRA_INTENT extra. Its
        // text must carry the store address for this package.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backLeavesTheDetailsThenAsksToExit() throws Exception {
        // The first Back only closes the album details. The next two reach the exit dialog, and
        // its Cancel leaves main running.
        tap("Albums");
        settle(1000);
        row("Highway").performClick();
        settle(500);
        assertTrue(main.findViewById(R.id.details_body).isShown());
        back();
        assertFalse(main.findViewById(R.id.details_body).isShown());
        back();
        back();
        assertTrue(DialogExit.class.isInstance(ShadowDialog.getLatestDialog()));
        tap("Cancel");
        assertFalse(main.isFinishing());
        // After Cancel and a 2.5 s wait, three more Back presses bring the exit dialog up again,
        // and Exit finishes main.
        back();
        settle(2500);
        back();
        back();
        tap("Exit");
        assertTrue(main.isFinishing());
    }

    /** A media store that doesn't answer yet. */
    public static class SilentMediaStore extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with null rather than an empty cursor. While this provider holds the
         * media authority, the scanning screen below stays open.
         */
        @Override
        public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        /**
         * Changes nothing and reports zero rows, like update below.
         */
        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void scanningProgressShowsWhileTheMediaStoreDoesNotAnswer() throws Exception {
        // The silent provider takes the media authority first. Switching to playlists and back to
        // the library makes main load again and start ScanningProgress for a result.
        Robolectric.setupContentProvider(SilentMediaStore.class, "media");
        main.findViewById(R.id.menu_playlist).performClick();
        settle(500);
        main.findViewById(R.id.menu_library).performClick();
        settle(1500);
        org.robolectric.shadows.ShadowActivity.IntentForResult waiting = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanningProgress.class.getName(), waiting.intent.getComponent().getClassName());
        // ScanningProgress is built from the intent main sent and must still be open 2 s later,
        // while queries return null.
        Activity scanning = Robolectric.buildActivity(ScanningProgress.class, waiting.intent).setup().get();
        settle(2000);
        assertFalse(scanning.isFinishing());
        // Registering host.MediaStoreProvider under the same authority lets queries answer. Within
        // 4 s the screen must finish with RESULT_OK.
        Robolectric.setupContentProvider(host.MediaStoreProvider.class, "media");
        settle(4000);
        assertTrue(scanning.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanning).getResultCode());
    }
}
