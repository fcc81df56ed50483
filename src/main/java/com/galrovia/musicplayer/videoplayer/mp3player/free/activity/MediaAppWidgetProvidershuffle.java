/*
 * Variant of the basic widget with the widget_shuffle layout and its own update command name. It
 * adds a shuffle button that sends SHUFFLE_ACTION to the service, and its icon follows the
 * service's shuffle mode on each updateWidgets call.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.Context;
import android.widget.RemoteViews;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

/**
 * The widget with a shuffle button.
 */
public class MediaAppWidgetProvidershuffle extends MediaAppWidgetProvider {
    private static final MediaAppWidgetProvidershuffle instance = new MediaAppWidgetProvidershuffle();

    public static MediaAppWidgetProvidershuffle getInstance() {
        return instance;
    }

    @Override
    protected int layout() {
        return R.layout.widget_shuffle;
    }

    @Override
    protected String updateCommand() {
        return "appwidgetupdateimgshuffle";
    }

    @Override
    protected void fill(MediaPlaybackService service, RemoteViews views) {
        // Mode 0 shows the plain icon; any other value, for example 1 or 2, shows the "on" icon.
        views.setImageViewResource(R.id.control_shuffle,
                service.getShuffleMode() == 0 ? R.drawable.ic_shuffle : R.drawable.ic_shuffle_on);
    }

    @Override
    protected void linkButtons(Context context, RemoteViews views) {
        // super keeps play/pause, next and the title link wired.
        super.linkButtons(context, views);
        views.setOnClickPendingIntent(R.id.control_shuffle, command(context, MediaPlaybackService.SHUFFLE_ACTION));
    }
}
