/*
 * Variant of the basic widget with the widget_imgprev layout and its own update command name. It
 * adds a previous button that sends PREVIOUS_ACTION, alongside the inherited play/pause, next and
 * title links.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.Context;
import android.widget.RemoteViews;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

/**
 * The widget with a previous button.
 */
public class MediaAppWidgetProviderImgPrev extends MediaAppWidgetProvider {
    private static final MediaAppWidgetProviderImgPrev instance = new MediaAppWidgetProviderImgPrev();

    public static MediaAppWidgetProviderImgPrev getInstance() {
        return instance;
    }

    @Override
    protected int layout() {
        return R.layout.widget_imgprev;
    }

    @Override
    protected String updateCommand() {
        return "appwidgetupdateimgprev";
    }

    @Override
    protected void linkButtons(Context context, RemoteViews views) {
        // Calling super first keeps play/pause, next and the title wired on the same views.
        super.linkButtons(context, views);
        views.setOnClickPendingIntent(R.id.control_prev, command(context, MediaPlaybackService.PREVIOUS_ACTION));
    }
}
