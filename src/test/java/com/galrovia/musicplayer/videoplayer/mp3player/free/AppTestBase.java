/*
 * Robolectric base class: before each test it boots MainActivity through StartApp, and it provides
 * helpers that find views by visible text, walk the open windows, and click or touch views.
 * startApp resets two static fields that would otherwise carry over between tests in the same JVM,
 * then starts the app. Most lookups search page(), which picks the details pane, the library's
 * current pager fragment, the fragment in the container, or the whole window. The action helpers
 * wait a fixed time after acting so later checks see the result.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import host.StartApp;
import info.androidhive.materialdesign.IMediaPlaybackService;

/** Starts the app on the sample media, as the start command does, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Replaced in startApp, so each test gets a freshly started activity.
     */
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        // A new process starts with the folder page's cache empty.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_fo.class, "distinctMediaDirs", null);
        // Cleared for the same reason: a flag set by an earlier test must not carry into this one.
        org.robolectric.util.ReflectionHelpers.setStaticField(MusicUtils.class, "scanningShown", false);
        main = StartApp.start(new File("sample-media"));
    }

    protected IMediaPlaybackService service() {
        // Returns MainActivity's static service field as it is at the moment of the call.
        return MainActivity.mService;
    }

    protected void settle(long millis) {
        StartApp.settle(millis);
    }

    protected long songId(String title) {
        // Matches the exact title and returns the id of the first row, so the song must exist;
        // with duplicate titles only the first is used.
        Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "title=?", new String[]{title}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** Writes a one-colour PNG and makes it the album art of the song's album. */
    protected void setAlbumArt(String title, int color) throws java.io.IOException {
        // The image always goes to art.png at the external storage root, so a second call
        // overwrites the first file.
        File art = new File(android.os.Environment.getExternalStorageDirectory(), "art.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(art)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Cursor c = MusicUtils.getSongDetailsCurFrmId(main, songId(title));
        c.moveToFirst();
        android.content.ContentValues values = new android.content.ContentValues();
        // Column 2 of the song-details cursor is taken as the album id.
        values.put("album_id", c.getLong(2));
        values.put("_data", art.getAbsolutePath());
        c.close();
        main.getContentResolver().insert(android.net.Uri.parse("content://media/external/audio/albumart"), values);
    }

    protected List<String> screenTexts() {
        return StartApp.visibleTexts(main.getWindow().getDecorView());
    }

    /** The windows on screen (activities, dialogs, popups), the newest last. */
    @SuppressWarnings("unchecked")
    protected static List<View> windows() {
        try {
            // Reads the root views of all windows from WindowManagerGlobal by reflection; the list
            // is copied so later window changes do not affect the caller.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            return new java.util.ArrayList<>((List<View>) views.get(global));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure turns into a test failure.
            throw new AssertionError(e);
        }
    }

    /** Clicks the view showing the text in the newest window that has one. */
    protected void tap(String text) {
        List<View> roots = windows();
        // Searches the newest window first, so a dialog or popup takes priority over the activity
        // beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), text);
            if (v != null) {
                // Climbs from the matching TextView to the first ancestor with a click listener or
                // a CompoundButton. The climb stops at a direct child of an AdapterView, which is
                // a list row.
                while (v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
                    if (v.hasOnClickListeners() || v instanceof android.widget.CompoundButton) {
                        break;
                    }
                    v = (View) v.getParent();
                }
                // List rows are clicked through performItemClick, so the list's item listener gets
                // the row's position and id; any other view gets performClick.
                if (v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
                settle(500);
                return;
            }
        }
        throw new AssertionError("No \"" + text + "\" on screen");
    }

    /** Those of the texts that the page shows, in the page's order. */
    protected String[] inScreenOrder(String... texts) {
        List<String> shown = StartApp.visibleTexts(page());
        // retainAll keeps the page's order and any repeats, and requested texts that are not shown
        // drop out.
        shown.retainAll(java.util.Arrays.asList(texts));
        return shown.toArray(new String[0]);
    }

    /** All the texts of the newest window. */
    protected List<String> topTexts() {
        List<View> roots = windows();
        // The last root is the newest window.
        return StartApp.visibleTexts(roots.get(roots.size() - 1));
    }

    /** The list row (the RecyclerView's child) that shows the text. */
    protected View row(String text) {
        View v = find(page(), text);
        if (v == null) {
            throw new AssertionError("No row \"" + text + "\" in " + screenTexts());
        }
        // Climbs until the parent is a RecyclerView, so the text must sit inside one.
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** What the screen shows now: the details pane, else the library's current page, else all. */
    protected View page() {
        View details = main.findViewById(R.id.details_body);
        // isShown matters because the details pane can exist in the layout while hidden.
        if (details != null && details.isShown()) {
            return details;
        }
        android.support.v4.app.Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // The library hosts a pager, so its currently selected page is used rather than the
        // library's whole view.
        if (shown instanceof com.galrovia.musicplayer.videoplayer.mp3player.free.activity.Fragment_library) {
            android.support.v4.app.Fragment current =
                    ((com.galrovia.musicplayer.videoplayer.mp3player.free.activity.Fragment_library) shown).getCurrentPagerFragment();
            if (current != null && current.getView() != null) {
                return current.getView();
            }
        } else if (shown != null && shown.getView() != null) {
            return shown.getView();
        }
        return main.getWindow().getDecorView();
    }

    /** Opens the row's popup menu and picks the entry. */
    protected void rowMenu(String rowText, String entry) {
        // The row's menu icon opens a popup window. After settling, tap searches the newest window
        // first, so it finds the entry in that popup.
        row(rowText).findViewById(R.id.img_menu).performClick();
        settle(300);
        tap(entry);
    }

    protected void toolbarAction(int id) {
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar);
        // Runs the toolbar item as if it were chosen from the menu, then waits a full second.
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle(1000);
    }

    /** One touch event on the view, at a point in its own coordinates. */
    protected static void touch(View v, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; x and y are in v's own
        // coordinates.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps a seek bar at a fraction (0..1) of its track. */
    protected static void tapSeekBar(android.widget.SeekBar bar, float fraction) {
        // Finds x inside the padding: a 300 px bar with 10 px padding on each side, at 0.5, gives
        // 10 + 280 * 0.5 = 150.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        touch(bar, android.view.MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, android.view.MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    /** The views of a type under the root, in order. */
    protected static <T extends View> List<T> viewsOf(View root, Class<T> type) {
        List<T> found = new java.util.ArrayList<>();
        // A matching view is added without searching its children, so views of the same type
        // nested inside it are not listed.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                found.addAll(viewsOf(((android.view.ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    protected static View find(View view, String text) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        // Needs an exact, case-sensitive match of the whole text; contentEquals compares against
        // any CharSequence, including styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Depth-first in child order; the first match found is returned.
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
