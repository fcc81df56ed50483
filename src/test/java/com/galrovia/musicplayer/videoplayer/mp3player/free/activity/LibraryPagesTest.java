/*
 * Opens each library tab of MainActivity and checks what the page lists and what a tap queues in
 * the playback service. It also covers shuffle-button visibility, fast-scroll letters, sort
 * entries and their survival across a restart, row art that is kept on rebind, folder browsing,
 * pinning and exclusion, and how back and home end selection. Pages load asynchronously, so every
 * step is followed by a settle before the screen is read. Several checks cast adapters and
 * fragments to exact classes and depend on those types.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.galrovia.musicplayer.videoplayer.mp3player.free.AppTestBase;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

import org.junit.Test;

/** Each library page as MainActivity builds it: what it shows and what a tap plays. */
public class LibraryPagesTest extends AppTestBase {

    /**
     * Every tab switch waits 1500 so the page's asynchronous load has finished before it is read.
     */
    private void page(String tab) {
        tap(tab);
        settle(1500);
    }

    /**
     * Maps titles to song ids, keeping the order given.
     */
    private long[] ids(String... titles) {
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = songId(titles[i]);
        }
        return ids;
    }

    @Test
    public void shuffleButtonHidesOnTheRecentGenresMiniTracksAndFoldersPages() {
        // Parallel arrays: shown[i] is whether shuffle_all is visible on tabs[i], so Videos keeps
        // the button while Recent, Genres, Mini tracks and Folders hide it.
        String[] tabs = {"Albums", "Artists", "Recent", "Genres", "Mini tracks", "Videos", "Folders"};
        boolean[] shown = {true, true, false, false, false, true, false};
        for (int i = 0; i < tabs.length; i++) {
            page(tabs[i]);
            assertEquals(tabs[i], shown[i], main.findViewById(R.id.shuffle_all).isShown());
        }
    }

    /** The fast scroller's letter for each row is that row's own. */
    private void assertLettersFollowRows(String... names) {
        // Uses the page's first RecyclerView. Row i on screen must begin with the adapter's
        // section name at position i, and the length check means every listed name has to be on
        // screen.
        android.support.v7.widget.RecyclerView list = viewsOf(page(), android.support.v7.widget.RecyclerView.class).get(0);
        String[] shown = inScreenOrder(names);
        assertEquals(names.length, shown.length);
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i].substring(0, 1),
                    ((com.galrovia.musicplayer.videoplayer.mp3player.free.secindx.fastRecyclerView.SectionedAdapter) list.getAdapter()).getSectionName(i));
        }
    }

    @Test
    public void fastScrollLettersAreThoseOfTheRowsAtTheirPositions() {
        page("Albums");
        assertLettersFollowRows("Highway", "Late Hours");
        page("Artists");
        assertLettersFollowRows("Nina Keys", "The Amps");
        page("Genres");
        assertLettersFollowRows("Jazz", "Rock");
        // Opening the Rock genre lists its two songs, and menu_cut then shows a three-song list
        // whose letters are checked the same way.
        row("Rock").performClick();
        settle(1000);
        assertLettersFollowRows("Morning Drive", "Night Ride");
        main.findViewById(R.id.menu_cut).performClick();
        settle(1500);
        assertLettersFollowRows("Blue Corner", "Morning Drive", "Night Ride");
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void songRowsKeepArtThatIsAlreadyLoaded() throws Exception {
        // Rebinds the list twice, and each time the row's thumb must show the art colour, polling
        // up to 40 rounds as the image loads asynchronously.
        setAlbumArt("Night Ride", 0xFF4CAF50);
        android.support.v7.widget.RecyclerView list = viewsOf(page(), android.support.v7.widget.RecyclerView.class).get(0);
        for (int bind = 0; bind < 2; bind++) {
            list.getAdapter().notifyDataSetChanged();
            settle(300);
            for (int i = 0; i < 40 && thumbColor() != 0xFF4CAF50; i++) {
                settle(100);
                Thread.sleep(50);
            }
            assertEquals("bind " + bind, 0xFF4CAF50, thumbColor());
        }
    }

    /**
     * Draws the thumb's drawable into a 4×4 bitmap and reads pixel (2, 2), so the colour is
     * compared whatever the drawable's type.
     */
    private int thumbColor() {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) row("Night Ride").findViewById(R.id.img_thumb)).getDrawable();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 4, 4);
        d.draw(new android.graphics.Canvas(b));
        return b.getPixel(2, 2);
    }

    @Test
    public void songsTapPlaysTheListFromThatSong() throws Exception {
        // A tap queues the page's three songs in title order and starts at the tapped song.
        row("Morning Drive").performClick();
        settle(300);
        assertArrayEquals(ids("Blue Corner", "Morning Drive", "Night Ride"), service().getQueue());
        assertEquals("Morning Drive", service().getTrackName());
    }

    @Test
    public void albumsOpenTheirSongsInTheDetailsPane() throws Exception {
        page("Albums");
        // Opening an album puts its title in the action bar and shows the details pane with its
        // songs.
        row("Highway").performClick();
        settle(1000);
        assertEquals("Highway", main.getSupportActionBar().getTitle());
        assertTrue(main.findViewById(R.id.details_body).isShown());
        row("Night Ride").performClick();
        settle(300);
        // The queue holds only the album's two songs, and shuffling from the pane keeps it at two.
        assertArrayEquals(ids("Morning Drive", "Night Ride"), service().getQueue());
        assertEquals("Night Ride", service().getTrackName());
        main.findViewById(R.id.txt_shuffle_all).performClick();
        settle(300);
        assertEquals(2, service().getQueueSize());
    }

    @Test
    public void artistsOpenTheirSongs() throws Exception {
        page("Artists");
        assertTrue(screenTexts().toString(), screenTexts().contains("Nina Keys"));
        row("Nina Keys").performClick();
        settle(1000);
        assertEquals("Nina Keys", main.getSupportActionBar().getTitle());
        row("Blue Corner").performClick();
        settle(300);
        assertEquals("Blue Corner", service().getTrackName());
    }

    @Test
    public void albumAndArtistSortEntriesOrderTheirLists() {
        page("Albums");
        String[] byArtist = {"Late Hours", "Highway"};
        String[] byName = {"Highway", "Late Hours"};
        // Even indexes are the artist sort and expect byArtist; the album and default sorts at odd
        // indexes expect byName, so on i = 0 Late Hours comes first.
        int[] sorts = {R.id.action_artist, R.id.action_album, R.id.action_artist, R.id.action_defaulto};
        for (int i = 0; i < sorts.length; i++) {
            toolbarAction(sorts[i]);
            assertArrayEquals(i % 2 == 0 ? byArtist : byName, inScreenOrder("Highway", "Late Hours"));
        }
        toolbarAction(R.id.action_songsn);
        // Sorting by song count only has to keep both albums listed.
        assertEquals(2, inScreenOrder("Highway", "Late Hours").length);
        page("Artists");
        toolbarAction(R.id.action_artist);
        // The choice is kept: the next start lists the artists in that order.
        host.StartApp.mainController.pause().stop().destroy();
        main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1000);
        page("Artists");
        assertArrayEquals(new String[]{"Nina Keys", "The Amps"}, inScreenOrder("Nina Keys", "The Amps"));
    }

    @Test
    public void genresShowTheirCountsAndOpenTheirSongs() throws Exception {
        page("Genres");
        settle(1000);
        // A genre row is expected to show its song count as "2 tracks".
        assertTrue(screenTexts().toString(), screenTexts().contains("2 tracks"));
        row("Rock").performClick();
        settle(1000);
        row("Morning Drive").performClick();
        settle(300);
        assertEquals("Morning Drive", service().getTrackName());
        // Only the genre's two songs are queued.
        assertEquals(2, service().getQueueSize());
    }

    @Test
    public void recentlyAddedAndMiniTracksPlayTheTappedSong() throws Exception {
        page("Recent");
        row("Night Ride").performClick();
        settle(300);
        assertEquals("Night Ride", service().getTrackName());
        // Recent queues all four sample songs, including Soft Steps, which the Songs page does not
        // list.
        assertEquals(4, service().getQueueSize());
        page("Mini tracks");
        row("Soft Steps").performClick();
        settle(300);
        assertEquals("Soft Steps", service().getTrackName());
        // A reload closes the cursor of the list it replaces.
        android.database.Cursor before = ((com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.adapter_details_recyclerview)
                viewsOf(page(), android.support.v7.widget.RecyclerView.class).get(0).getAdapter()).getCursor();
        ((com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_min) ((Fragment_library)
                main.getSupportFragmentManager().findFragmentById(R.id.container_body)).getCurrentPagerFragment()).refreshAsynchTask();
        settle(1000);
        assertTrue(before.isClosed());
    }

    @Test
    public void foldersBrowsePlayAndGoUp() throws Exception {
        page("Folders");
        row("sample-media").performClick();
        settle(1000);
        // Inside sample-media no Videos entry is listed.
        assertFalse(host.StartApp.visibleTexts(page()).contains("Videos"));
        row("Rock").performClick();
        settle(1000);
        row("night_ride.mp3").performClick();
        settle(500);
        // Tapping a file queues only the songs in its folder and starts at the tapped one.
        assertArrayEquals(ids("Morning Drive", "Night Ride"), service().getQueue());
        assertEquals("Night Ride", service().getTrackName());
        // The "..." row goes up a level, so the sibling Jazz folder is listed again.
        row("...").performClick();
        settle(1000);
        assertTrue(screenTexts().contains("Jazz"));
    }

    @Test
    public void pinnedFolderIsWhereTheFolderPageStarts() throws Exception {
        page("Folders");
        row("sample-media").performClick();
        settle(1000);
        row("Jazz").performClick();
        settle(1000);
        // img_sticky on the "..." row pins the current folder, so after leaving the library and
        // coming back, Folders opens in Jazz and shows its file.
        row("...").findViewById(R.id.img_sticky).performClick();
        settle(300);
        main.findViewById(R.id.menu_playlist).performClick();
        settle(500);
        main.findViewById(R.id.menu_library).performClick();
        settle(1500);
        page("Folders");
        assertTrue(screenTexts().toString(), screenTexts().contains("blue_corner.mp3"));
    }

    @Test
    public void folderCanBeExcludedAndIncludedAgain() throws Exception {
        page("Folders");
        row("sample-media").performClick();
        settle(1000);
        rowMenu("Rock", "Exclude folder");
        // Excluding Rock leaves 1 of the 3 songs in the all-songs cursor, and including it again
        // brings the count back to 3.
        assertEquals(1, MusicUtils.getAllSongCursor(main).getCount());
        rowMenu("Rock", "Include folder");
        assertEquals(3, MusicUtils.getAllSongCursor(main).getCount());
    }

    /**
     * Selection mode is detected by the action_playsel item being in the toolbar menu.
     */
    private boolean selectionMenuShown() {
        return ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_playsel) != null;
    }

    @Test
    public void backLeavesTheSelectionThenTheFolder() throws Exception {
        page("Folders");
        row("sample-media").performClick();
        settle(1000);
        row("Rock").performLongClick();
        settle(300);
        assertTrue(selectionMenuShown());
        // The first back only ends selection mode, and the second leaves the folder, showing the
        // level that lists sample-media.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        settle(300);
        assertFalse(selectionMenuShown());
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        settle(1000);
        assertTrue(screenTexts().contains("sample-media"));
        // Home leaves the selection with the folder.
        row("sample-media").performClick();
        settle(1000);
        row("Rock").performLongClick();
        settle(300);
        // img_home leaves the folder and ends the selection in the same step.
        row("...").findViewById(R.id.img_home).performClick();
        settle(1000);
        assertFalse(selectionMenuShown());
    }
}
