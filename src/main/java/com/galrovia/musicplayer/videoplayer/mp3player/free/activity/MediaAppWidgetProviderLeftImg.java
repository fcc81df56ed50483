/*
 * Variant of the basic widget with the widget_leftimg layout and its own update command name; its
 * fill step puts the current track's album art in the albumart view.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

/**
 * The widget with the album art on its left.
 */
public class MediaAppWidgetProviderLeftImg extends MediaAppWidgetProvider {
    private static final MediaAppWidgetProviderLeftImg instance = new MediaAppWidgetProviderLeftImg();

    public static MediaAppWidgetProviderLeftImg getInstance() {
        return instance;
    }

    @Override
    protected int layout() {
        return R.layout.widget_leftimg;
    }

    @Override
    protected String updateCommand() {
        return "appwidgetupdateleftimg";
    }

    @Override
    protected void fill(MediaPlaybackService service, RemoteViews views) {
        Bitmap art = art(service);
        // Without art, the albumart view gets the music_default drawable rather than whatever the
        // layout set.
        if (art != null) {
            views.setImageViewBitmap(R.id.albumart, art);
        } else {
            views.setImageViewResource(R.id.albumart, R.drawable.music_default);
        }
    }
}
