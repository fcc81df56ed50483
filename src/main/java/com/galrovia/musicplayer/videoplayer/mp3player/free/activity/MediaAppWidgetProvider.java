/*
 * Draws a widget through RemoteViews along two paths. onUpdate, called for the host's widget ids,
 * broadcasts a SERVICECMD with this class's command name and those ids, and meanwhile shows the
 * app name with the buttons wired. updateWidgets takes a MediaPlaybackService and shows its track,
 * artist and play/pause state. Subclasses override the layout id, the command name, fill for extra
 * content and linkButtons for extra buttons, and each keeps one static instance reached through
 * getInstance.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

/**
 * The home-screen widget: the playing track and artist, play/pause and next. The other widget
 * providers extend it with what their names say.
 */
public class MediaAppWidgetProvider extends AppWidgetProvider {
    /**
     * The class keeps no instance fields, so this shared instance draws the same as any instance
     * the system creates.
     */
    private static final MediaAppWidgetProvider instance = new MediaAppWidgetProvider();

    public static MediaAppWidgetProvider getInstance() {
        return instance;
    }

    protected int layout() {
        return R.layout.widget_basic;
    }

    /**
     * Each subclass returns a distinct name, which goes into the broadcast as the CMDNAME extra.
     */
    protected String updateCommand() {
        return "appwidgetupdate";
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        Intent update = new Intent(MediaPlaybackService.SERVICECMD);
        update.putExtra(MediaPlaybackService.CMDNAME, updateCommand());
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // setPackage limits delivery of the broadcast to receivers in this app's package.
        update.setPackage(context.getPackageName());
        context.sendBroadcast(update);
        RemoteViews views = new RemoteViews(context.getPackageName(), layout());
        // Until updateWidgets draws real content, the title shows the app name.
        views.setTextViewText(R.id.title, context.getString(R.string.app_name));
        linkButtons(context, views);
        manager.updateAppWidget(appWidgetIds, views);
    }

    /** Shows the service's track on the given widgets, or on all of this provider's widgets. */
    public void updateWidgets(MediaPlaybackService service, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(service.getPackageName(), layout());
        String title = service.getTrackName();
        // A null track name falls back to the app name.
        views.setTextViewText(R.id.title, title == null ? service.getString(R.string.app_name) : title);
        views.setTextViewText(R.id.artist, service.getArtistName());
        views.setImageViewResource(R.id.control_play,
                service.isPlaying() ? R.drawable.widget_music_pause : R.drawable.widget_music_play);
        fill(service, views);
        linkButtons(service, views);
        AppWidgetManager manager = AppWidgetManager.getInstance(service);
        // Null means every widget of the runtime class, because getClass() names the subclass. For
        // example, MediaAppWidgetProviderLeftImg.getInstance().updateWidgets(s, null) redraws only
        // the left-image widgets.
        if (appWidgetIds == null) {
            appWidgetIds = manager.getAppWidgetIds(new ComponentName(service, getClass()));
        }
        manager.updateAppWidget(appWidgetIds, views);
    }

    /** What a widget shows beside the track, artist and play state. */
    protected void fill(MediaPlaybackService service, RemoteViews views) {
    }

    protected void linkButtons(Context context, RemoteViews views) {
        // The buttons' PendingIntents target MediaPlaybackService directly, and a tap on the title
        // opens MainActivity.
        views.setOnClickPendingIntent(R.id.control_play, command(context, MediaPlaybackService.TOGGLEPAUSE_ACTION));
        views.setOnClickPendingIntent(R.id.control_next, command(context, MediaPlaybackService.NEXT_ACTION));
        views.setOnClickPendingIntent(R.id.title, PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0));
    }

    /**
     * Request code 0 with no flags. Intents that differ by action are distinct PendingIntents, so
     * the play, next, prev and shuffle links do not replace one another.
     */
    protected static PendingIntent command(Context context, String action) {
        Intent intent = new Intent(action).setComponent(new ComponentName(context, MediaPlaybackService.class));
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * Artwork for the service's current audio and album ids, used by subclasses' fill; the
     * left-image widget checks the result for null.
     */
    protected static Bitmap art(MediaPlaybackService service) {
        return MusicUtils.getArtwork(service, service.getAudioId(), service.getAlbumId());
    }
}
