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
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        main = StartApp.start(new File("sample-media"));
    }

    protected IMediaPlaybackService service() {
        return MainActivity.mService;
    }

    protected void settle(long millis) {
        StartApp.settle(millis);
    }

    protected long songId(String title) {
        Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "title=?", new String[]{title}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    protected List<String> screenTexts() {
        return StartApp.visibleTexts(main.getWindow().getDecorView());
    }

    /** Clicks the first visible view showing the text. */
    protected void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("No visible \"" + text + "\" in " + StartApp.visibleTexts(root));
        }
        v.performClick();
        settle(500);
    }

    protected static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
