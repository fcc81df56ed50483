/*
 * Runs audio playback as a long-lived Android service that keeps a queue of media-store track ids
 * and drives one MediaPlayer through the MultiPlayer wrapper. Clients control it through the
 * ServiceBinder stub, broadcast commands and start intents. Every state change goes through
 * notifyChange, which broadcasts it and updates the media session or remote control client, the
 * home-screen widgets and the saved queue. Two handlers serialize player events (track end, server
 * death, focus changes, volume fades, sleep timer) and the idle shutdown check. The queue,
 * position, shuffle history and modes are saved to shared preferences and restored at creation and
 * when storage is mounted.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.AudioEffect;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.equalizer.EqualizerHelperClass;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.SharedPreferencesCompat;

import info.androidhive.materialdesign.IMediaPlaybackService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Vector;

/**
 * Provides "background" audio playback capabilities, allowing the
 * user to switch between activities without stopping playback.
 */

public class MediaPlaybackService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    /**
     * Created in onCreate before restoreQueue needs it and set to null in onDestroy; every
     * playback method reaches the MediaPlayer through it.
     */
    private MultiPlayer player;
    /**
     * The path or content URI last handed to openPath; closeCurrentTrack clears it, and the
     * notification shows it when the track has no media-store id.
     */
    private String currentPath;
    /**
     * Holds the media-store row of the current track using the projection columns; the metadata
     * getters read from it and return null or -1 while it is null.
     */
    private Cursor trackCursor;
    /**
     * Not reference counted, so the single release from RELEASE_WAKELOCK cancels any number of
     * 30-second acquisitions made on track completion.
     */
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private SharedPreferences prefs;
    private SensorManager sensorManager;
    /**
     * Static, so its value is shared by every instance of the service rather than kept per
     * instance.
     */
    private static Boolean sensorRegistered = false;
    private boolean equalizerEffectsApplied = false;
    private boolean bassAdjusted = false;
    private boolean trebleAdjusted = false;
    /**
     * Starts near gravity so that the first accelerometer sample of a device at rest gives a delta
     * close to zero.
     */
    private double accelLast = 9.8f;
    /**
     * Low-pass accumulator of acceleration changes; each sample decays it by 0.9 before adding the
     * new delta.
     */
    private double accelFiltered = 0.0f;
    /**
     * The shake_force preference divided by ten, so a setting of 80 gives a threshold of 8.0 for
     * the filtered acceleration.
     */
    private double shakeThreshold;
    private RemoteControlClient remoteControlClient;
    /**
     * Read as minutes for the timed sleep timer, but as a number of tracks when timeoutBasedTrack
     * is set; zero means no timer.
     */
    private int sleepTimeoutMinutes;
    private boolean broadcastEnabled;
    private boolean scrobbleEnabled;
    private boolean systemEqEnabled;
    /**
     * Two-letter action code taken from preferences; onSensorChanged knows "Pa", "Ne" and "Pr",
     * while "No" keeps the accelerometer listener unregistered.
     */
    private String shakeAction;
    private EqualizerHelperClass equalizerHelper;
    /**
     * Identifier of the storage card, saved with the queue; restoreQueue only reloads a queue
     * saved with the same value.
     */
    private int cardId;
    private final MediaAppWidgetProviderLeftImg leftImgWidget = MediaAppWidgetProviderLeftImg.getInstance();
    private final MediaAppWidgetProviderImgPrev imgPrevWidget = MediaAppWidgetProviderImgPrev.getInstance();
    private final MediaAppWidgetProvidershuffle shuffleWidget = MediaAppWidgetProvidershuffle.getInstance();
    private final Handler playerHandler = new PlayerHandler(this);
    private int shuffleMode = SHUFFLE_NONE;
    private int repeatMode = REPEAT_NONE;
    /**
     * Incremented on each ACTION_MEDIA_MOUNTED broadcast and exposed to clients through the
     * binder.
     */
    private int mediaMountedCount = 0;
    /**
     * Ids of every row flagged as music, loaded by loadAllSongIds; auto shuffle picks random
     * indexes into this array.
     */
    private long[] allSongIds = null;
    /**
     * Backing array that may be larger than the queue; only the first playlistLength entries are
     * meaningful, and ensurePlayListCapacity grows it.
     */
    private long[] playlist = null;
    private int playlistLength = 0;
    /**
     * In normal shuffle it holds queue positions already played; in auto shuffle it holds indexes
     * into allSongIds. Both paths drop the oldest entry once it passes MAX_HISTORY_SIZE.
     */
    private final Vector<Integer> shuffleHistory = new Vector<Integer>(MAX_HISTORY_SIZE);
    /**
     * Index of the current track in playlist; -1 means no track is selected.
     */
    private int playPos = -1;
    private final NonRepeatRandom randomPicker = new NonRepeatRandom();
    /**
     * Counts consecutive failed opens so openPath stops skipping forward after ten; restoreQueue
     * sets it to 20 so a failing restored track is not skipped.
     */
    private int playFailCount = 0;
    /**
     * Column order is relied on positionally: index 0 is read as IDCOL, index 8 as the podcast
     * flag and index 9 as the bookmark.
     */
    private final String[] projection = new String[]{
            "audio._id AS _id", "artist", "album",
            "title", "_data", "mime_type", "album_id",
            "artist_id", "is_podcast", "bookmark"
    };
    private BroadcastReceiver mediaMountReceiver = null;
    /**
     * Passed to stopSelf so a stop request is ignored by the framework if a newer start command
     * has arrived since.
     */
    private int lastStartId = -1;
    /**
     * True while a client is bound; the shutdown handler will not stop the service while it is
     * set.
     */
    private boolean bound = false;
    /**
     * The service's own play flag; isPlaying returns it instead of asking the MediaPlayer, and
     * notifyChange reports it.
     */
    private boolean playing = false;
    /**
     * Only true during restoreQueue, so a failed open shows a toast there but stays silent during
     * normal skipping.
     */
    private boolean showPlayErrors = false;
    /**
     * Set false on media eject so saveQueue writes nothing until media is mounted again, keeping
     * the queue saved at eject intact.
     */
    private boolean mediaAvailable = true;
    /**
     * Set when playback paused for a transient focus loss, so regaining focus resumes it; it also
     * keeps the service from being shut down while idle.
     */
    private boolean pausedByFocusLoss = false;
    private final MediaAppWidgetProvider mainWidget = MediaAppWidgetProvider.getInstance();
    /**
     * Gates RemoteControlClient use, which the platform added in Ice Cream Sandwich.
     */
    private final boolean hasRemoteControlClient = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    private final boolean isOldSdk = Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
    /**
     * On Lollipop and later a MediaSession replaces the RemoteControlClient and the MediaStyle
     * notification replaces the custom layouts.
     */
    private final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean ismarshmallowLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    /**
     * When true the sleep timer counts finished tracks instead of minutes.
     */
    private boolean timeoutBasedTrack = false;
    /**
     * Incremented by playNext in track-based sleep mode; TRACK_ENDED compares it with
     * sleepTimeoutMinutes and resets it to 1 when the timer fires.
     */
    private int trackCounter = 1;

    private final BroadcastReceiver commandReceiver = new CommandReceiver(this);
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener(this);
    /**
     * Digit table for the hexadecimal queue and history encoding written by saveQueue and parsed
     * back by restoreQueue.
     */
    private final char[] hexDigits = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    /**
     * Any message reaching this handler triggers the idle-stop check; callers cancel and re-post
     * it to restart the six-minute countdown.
     */
    private final Handler shutdownHandler = new ShutdownHandler(this);
    private long lastShakeTime = 0;
    private MediaSession mediaSession;
    private MediaController mediaController;
    private PlaybackState.Builder playbackStateBuilder;
    /**
     * Returned from onBind and onRebind; its calls are forwarded to this service.
     */
    private final IBinder binder = new ServiceBinder(this);

    /**
     * Command to toggle between play and pause states
     */
    public static final String TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";

    /**
     * Command to cycle between shuffle modes
     */
    public static final String SHUFFLE_ACTION = "com.android.music.musicservicecommand.shuffleaction";

    /**
     * Command to cycle between repeat modes
     */
    public static final String REPEAT_ACTION = "com.android.music.musicservicecommand.repeataction";

    /**
     * Command to toggle between play and pause states
     */
    public static final String TOGGLEPAUSE_ACTION_FROM_NOTIFICATION = "com.android.music.musicservicecommand.togglepausefromnotification";

    /**
     * Command to go to the next track
     */
    public static final String NEXT_ACTION = "com.android.music.musicservicecommand.next";

    /**
     * Command to go to the previous track
     */
    public static final String PREVIOUS_ACTION = "com.android.music.musicservicecommand.previous";

    /**
     * Command to exit the music player
     */
    public static final String CLOSE_ACTION = "com.android.music.musicservicecommand.close";

    public static final String TAG = "music player";
    /**
     * Indicates that the play state has changed
     */
    public static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged_aby";

    /**
     * Indicates that the metadata has changed
     */
    public static final String META_CHANGED = "com.android.music.metachanged_aby";

    /**
     * Indicates that the queue has been updated
     */
    public static final String QUEUE_CHANGED = "com.android.music.queuechanged";

    /**
     * Action of the generic command broadcast; the actual command travels in the CMDNAME extra.
     */
    public static final String SERVICECMD = "com.android.music.musicservicecommand";
    public static final String CMDNAME = "command";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDSTOP = "stop";
    public static final String CMDPAUSE = "pause";
    public static final String CMDPLAY = "play";
    public static final String CMDPREVIOUS = "previous";
    public static final String CMDNEXT = "next";

    /**
     * Enqueue actions: NEXT inserts after the current track when one follows it; enqueueTracks
     * appends for every other value and starts playback of the added items when the value is 1.
     */
    public static final int NEXT = 2;
    public static final int LAST = 3;

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;

    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    public static final int SHUFFLE_AUTO = 2;

    /**
     * Random index source that never returns the same value twice in a row unless the range has
     * only one element; max must be positive because Random.nextInt rejects zero.
     */
    private static class NonRepeatRandom {
        private int lastIndex;
        private final Random random;

        private NonRepeatRandom() {
            random = new Random();
        }

        /**
         * Redraws until the value differs from the previous result; with max 1 the loop exits
         * after one draw and returns 0.
         */
        public final int nextRandomIndex(int max) {
            int next;

            do {
                next = random.nextInt(max);
            } while (next == lastIndex && max > 1);

            lastIndex = next;

            return lastIndex;
        }
    }

    /**
     * AIDL stub that holds the service only weakly, so a client's binder reference does not keep a
     * destroyed service in memory; each method forwards to the matching service method or static
     * helper.
     */
    static class ServiceBinder extends IMediaPlaybackService.Stub {
        final WeakReference<MediaPlaybackService> serviceRef;

        ServiceBinder(MediaPlaybackService service) {
            serviceRef = new WeakReference<MediaPlaybackService>(service);
        }

        @Override
        public final void openFile(String path) {
            serviceRef.get().openPath(path);
        }

        @Override
        public final void open(long[] list, int position) {
            // Replaces or reuses the queue and selects the track, but does not start playback; the
            // client must call play afterwards.
            openQueue(serviceRef.get(), list, position);
        }

        @Override
        public final void stop() {
            // Passing true resets the player, removes the foreground notification and clears the
            // play flag.
            serviceRef.get().closeCurrentTrack(true);
        }

        @Override
        public final void pause() {
            serviceRef.get().pausePlayback();
        }

        @Override
        public final void play() {
            serviceRef.get().playTrack();
        }

        @Override
        public final void prev(boolean forcePrevious) {
            serviceRef.get().playPrevious(forcePrevious);
        }

        @Override
        public final void next(boolean forceNext) {
            // The true first argument lets the queue wrap past its end even when repeat is off.
            serviceRef.get().playNext(true, forceNext);
        }

        @Override
        public final String getTrackName() {
            return serviceRef.get().getTrackName();
        }

        @Override
        public final String getAlbumName() {
            return serviceRef.get().getAlbumName();
        }

        @Override
        public final long getAlbumId() {
            return serviceRef.get().getAlbumId();
        }

        @Override
        public final String getArtistName() {
            return serviceRef.get().getArtistName();
        }

        @Override
        public final long getArtistId() {
            return serviceRef.get().getArtistId();
        }

        @Override
        public final void enqueue(long[] list, int action) {
            enqueueTracks(serviceRef.get(), list, action);
        }

        @Override
        public final long[] getQueue() {
            // Returns a copy trimmed to the queue length, so clients cannot change the service's
            // array.
            return serviceRef.get().copyQueue();
        }

        @Override
        public final void moveQueueItem(int from, int to) {
            MediaPlaybackService.moveQueueItem(serviceRef.get(), from, to);
        }

        @Override
        public final void refreshSongDetail() {
            serviceRef.get().reloadCurrentTrack();
        }

        @Override
        public final String getPath() {
            return serviceRef.get().currentPath;
        }

        @Override
        public final long getAudioId() {
            return serviceRef.get().getAudioId();
        }

        @Override
        public final void setQueuePosition(int index) {
            // Closes the current track, loads the one at the given index and starts playing it.
            setPlayPosition(serviceRef.get(), index);
        }

        @Override
        public final int getQueuePosition() {
            return serviceRef.get().getQueuePosition();
        }

        @Override
        public final boolean isPlaying() {
            return serviceRef.get().isPlaying();
        }

        @Override
        public final void setShuffleMode(int shuffleMode) {
            serviceRef.get().applyShuffleMode(shuffleMode);
        }

        @Override
        public final int getShuffleMode() {
            return serviceRef.get().getShuffleMode();
        }

        @Override
        public final int removeTracks(int first, int last) {
            return serviceRef.get().removeTracks(first, last);
        }

        @Override
        public final int removeTrack(long id) {
            return serviceRef.get().removeTrack(id);
        }

        @Override
        public final void setRepeatMode(int repeatmode) {
            serviceRef.get().applyRepeatMode(repeatmode);
        }

        @Override
        public final int getRepeatMode() {
            return serviceRef.get().getRepeatMode();
        }

        @Override
        public final int getMediaMountedCount() {
            return serviceRef.get().mediaMountedCount;
        }

        @Override
        public final boolean getbassAdjusted() {
            return serviceRef.get().bassAdjusted;
        }

        @Override
        public final boolean getTrebleAdjusted() {
            return serviceRef.get().trebleAdjusted;
        }

        @Override
        public final void bassAdjusted(boolean adjusted) {
            serviceRef.get().bassAdjusted = adjusted;
        }

        @Override
        public final void trebleAdjusted(boolean adjusted) {

            serviceRef.get().trebleAdjusted = adjusted;
        }

        @Override
        public final int getAudioSessionId() {
            return serviceRef.get().getAudioSessionId();
        }

        @Override
        public final int getQueueSize() {
            return serviceRef.get().getQueueSize();
        }

        @Override
        public final void setEqualizerEffectsAlreadyApplied(boolean equalizerEffectsAlreadyApplied) {
            serviceRef.get().equalizerEffectsApplied = equalizerEffectsAlreadyApplied;
        }

        @Override
        public final boolean isEqualizerEffectsAlreadyApplied() {
            return serviceRef.get().equalizerEffectsApplied;
        }

        @Override
        public final void initEqualizerHelper() {
            serviceRef.get().initEqualizerHelper();
        }

        @Override
        public final boolean isequalizerHelpernull() {
            return serviceRef.get().isEqualizerHelperNull();
        }

        @Override
        public final int getNumberOfPresets() {
            return serviceRef.get().getPresetCount();
        }

        @Override
        public final String getPresetName(int presetnumber) {
            return serviceRef.get().getPresetName(presetnumber);
        }

        @Override
        public final int getNumberOfBands() {
            return serviceRef.get().getBandCount();
        }

        @Override
        public final int[] getBandLevelRange() {
            return serviceRef.get().getBandLevelRange();
        }

        @Override
        public final int getBandLevel(int band) {
            return serviceRef.get().getBandLevel(band);
        }

        @Override
        public final void setBandLevel(int band, int level) {
            MediaPlaybackService.setBandLevel(serviceRef.get(), band, level);
        }

        @Override
        public final void setBBStrength(int strength) {
            setBassBoostStrength(serviceRef.get(), strength);
        }

        @Override
        public final boolean isBassSupported() {
            return serviceRef.get().isBassBoostSupported();
        }

        @Override
        public final void setEnableAllEffects(boolean effectflag) {
            setAllEffectsEnabled(serviceRef.get(), effectflag);
        }

        @Override
        public final void usePreset(int presetnumber) {
            MediaPlaybackService.usePreset(serviceRef.get(), presetnumber);
        }

        @Override
        public final void setVirtualizerStrength(int strength) {
            MediaPlaybackService.setVirtualizerStrength(serviceRef.get(), strength);
        }

        @Override
        public final boolean isVirtualizernull() {
            return serviceRef.get().isVirtualizerAvailable();
        }

        @Override
        public final boolean getEqEnabled() {
            return serviceRef.get().isEqEnabled();
        }

        @Override
        public final boolean isEqnull() {
            return serviceRef.get().isEqualizerNull();
        }

        @Override
        public final void releaseequalizerHelper() {
            serviceRef.get().releaseEqualizerHelper();
        }

        @Override
        public final long seek(long pos) {
            // Returns the position actually used after clamping to the track length, or -1 when no
            // track is prepared.
            return serviceRef.get().seekTo(pos);
        }

        @Override
        public final long duration() {
            return serviceRef.get().getDuration();
        }

        @Override
        public final long position() {
            return serviceRef.get().getPosition();
        }
    }

    /**
     * Reports whether the equalizer helper has been created yet, or has been released since.
     */
    private boolean isEqualizerHelperNull() {
        synchronized (this) {
            if (equalizerHelper == null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns zero presets while no equalizer helper exists, so clients can treat a missing helper
     * as an empty list.
     */
    private int getPresetCount() {
        synchronized (this) {
            if (equalizerHelper == null) {
                return 0;
            } else {
                return equalizerHelper.getEqualizerBandProperties().getNo_presets();
            }

        }
    }

    /**
     * Yields an empty name while no equalizer helper exists.
     */
    private String getPresetName(int presetnumber) {
        synchronized (this) {
            if (equalizerHelper == null) {
                return "";
            } else {
                return equalizerHelper.getPresetName(presetnumber);
            }
        }

    }

    /**
     * Returns zero bands while no equalizer helper exists.
     */
    private int getBandCount() {
        synchronized (this) {
            if (equalizerHelper == null) {
                return 0;
            } else {
                return equalizerHelper.getEqualizerBandProperties().getNum_bands();
            }
        }
    }

    /**
     * Unlike its neighbours it reads equalizerHelper without a null check, so initEqualizerHelper
     * must have succeeded before clients call it.
     */
    private int[] getBandLevelRange() {
        synchronized (this) {
            return equalizerHelper.getEqualizerBandProperties().getBandlevelRange();
        }
    }

    /**
     * The band index is narrowed to short because the platform Equalizer API takes a short band
     * number.
     */
    private int getBandLevel(int band) {
        synchronized (this) {
            if (equalizerHelper == null) {
                return 0;
            } else {
                return equalizerHelper.getEq().getBandLevel((short) band);
            }
        }

    }

    /**
     * Called when we receive a ACTION_MEDIA_EJECT notification:
     * stops the current track and notifies listeners.
     */
    static void clearAndNotify(MediaPlaybackService service) {
        // Passing true also arms the idle shutdown, removes the foreground notification and clears
        // the play flag before listeners are told.
        service.closeCurrentTrack(true);
        service.notifyChange(QUEUE_CHANGED);
        service.notifyChange(META_CHANGED);
    }

    /**
     * Moves one queue entry from one index to another, shifting the entries between them and
     * keeping playPos on the same track. Example: queue [A,B,C,D] with playPos 2 (C) and a move
     * from 0 to 3 gives [B,C,D,A], and playPos drops to 1, still pointing at C.
     */
    static void moveQueueItem(MediaPlaybackService service, int from, int to) {
        synchronized (service) {
            // Indexes past the end are clamped to the last entry, so moving to a huge index moves
            // the item to the end.
            if (from >= service.playlistLength) {
                from = service.playlistLength - 1;
            }

            if (to >= service.playlistLength) {
                to = service.playlistLength - 1;
            }

            if (from < to) {
                long origin = service.playlist[from];

                for (int i = from; i < to; i++) {
                    service.playlist[i] = service.playlist[i + 1];
                }

                service.playlist[to] = origin;
                // The moved track itself follows the move; any track in the shifted span slides
                // one place toward the front.
                if (service.playPos == from) {
                    service.playPos = to;
                } else {
                    if (service.playPos >= from && service.playPos <= to) {
                        service.playPos = service.playPos - 1;
                    }
                }
            } else {
                if (to < from) {
                    long temp = service.playlist[from];

                    for (int i = from; i > to; i--) {
                        service.playlist[i] = service.playlist[i - 1];
                    }

                    service.playlist[to] = temp;
                    // Moving toward the front shifts the span between the two indexes one place
                    // back, so playPos inside it grows by one.
                    if (service.playPos == from) {
                        service.playPos = to;
                    } else {
                        if (service.playPos >= to && service.playPos <= from) {
                            service.playPos = service.playPos + 1;
                        }
                    }
                }
            }

            service.notifyChange(QUEUE_CHANGED);
        }
    }

    /**
     * Holds the service lock across close, reload and play so no other queue change can run
     * between them.
     */
    static void setPlayPosition(MediaPlaybackService service, int pos) {
        synchronized (service) {
            // False keeps the notification visible while the next track loads, avoiding a flicker.
            service.closeCurrentTrack(false);
            service.playPos = pos;
            service.reloadCurrentTrack();
            service.playTrack();
            service.notifyChange(META_CHANGED);
            // Auto shuffle keeps a short window of upcoming random tracks, so jumping ahead may
            // need new ones appended.
            if (service.shuffleMode == SHUFFLE_AUTO) {
                service.enqueueRandomTracks();
            }
        }
    }

    /**
     * Inserts tracks after the current one for NEXT, otherwise appends them. Example: with five
     * tracks and playPos 4, NEXT finds no following track and the list is appended at the end
     * instead.
     */
    static void enqueueTracks(MediaPlaybackService service, long[] list, int action) {
        synchronized (service) {
            if (action == NEXT && service.playPos + 1 < service.playlistLength) {
                service.insertTracks(list, service.playPos + 1);
                service.notifyChange(QUEUE_CHANGED);
                // If nothing was selected, the first track of the queue becomes current and starts
                // playing.
                if (service.playPos < 0) {
                    service.playPos = 0;
                    service.reloadCurrentTrack();
                    service.playTrack();
                    service.notifyChange(META_CHANGED);
                }

                return;
            }

            // Integer.MAX_VALUE makes insertTracks clamp the position to the queue length, which
            // appends.
            service.insertTracks(list, Integer.MAX_VALUE);
            service.notifyChange(QUEUE_CHANGED);
            if (action == 1) {
                // Points at the first of the appended tracks: with 8 tracks after appending 3,
                // playPos becomes 5.
                service.playPos = service.playlistLength - list.length;
                service.reloadCurrentTrack();
                service.playTrack();
                service.notifyChange(META_CHANGED);
            }

            if (service.playPos < 0) {
                service.playPos = 0;
                service.reloadCurrentTrack();
                service.playTrack();
                service.notifyChange(META_CHANGED);
            }
        }
    }

    /**
     * Loads a new queue and selects a track without starting playback. A queue identical to the
     * current one, element by element, is kept, so no QUEUE_CHANGED is sent for it.
     */
    static void openQueue(MediaPlaybackService service, long[] list, int position) {
        synchronized (service) {
            boolean newList = true;

            // A client-supplied list replaces the random window, so auto shuffle is downgraded to
            // normal shuffle.
            if (service.shuffleMode == SHUFFLE_AUTO) {
                service.shuffleMode = SHUFFLE_NORMAL;
            }

            long currentId = service.getAudioId();
            int n = list.length;

            if (service.playlistLength == n) {
                newList = false;
                for (int i = 0; i < n; i++) {
                    if (list[i] != service.playlist[i]) {
                        newList = true;
                        break;
                    }
                }
            }

            if (newList) {
                service.insertTracks(list, -1);
                service.notifyChange(QUEUE_CHANGED);
            }

            if (position >= 0) {
                service.playPos = position;
            } else {
                // A negative position asks for a random start track within the queue.
                service.playPos = service.randomPicker.nextRandomIndex(service.playlistLength);
            }

            // Old history refers to positions of the previous queue, so it is cleared for any
            // open.
            service.shuffleHistory.clear();
            // Saves the podcast bookmark of the outgoing track while its cursor is still loaded.
            service.saveBookmark();
            service.reloadCurrentTrack();
            // getAudioId is -1 until the player is prepared, so META_CHANGED is sent whenever the
            // open changes what is reported as current.
            if (currentId != service.getAudioId()) {
                service.notifyChange(META_CHANGED);
            }
        }
    }

    /**
     * Inserts the ids at a position, shifting later entries toward the end. A negative position
     * replaces the whole queue; a position past the end appends. Example: [A,B,C] with [X,Y]
     * inserted at 1 moves C to index 4 and B to 3, then writes X and Y, giving [A,X,Y,B,C].
     */
    private void insertTracks(long[] toInsert, int position) {
        int q = toInsert.length;

        if (position < 0) {
            position = playlistLength = 0;
        }

        ensurePlayListCapacity(playlistLength + q);
        if (position > playlistLength) {
            position = playlistLength;
        }

        int tail = playlistLength - position;

        // Copies the tail from its last element backwards so that overlapping source and
        // destination entries are not overwritten before they are moved.
        for (int i = tail - 1; i >= 0; i--) {
            playlist[position + q + i] = playlist[position + i];
        }

        for (int i = 0; i < q; i++) {
            playlist[position + i] = toInsert[i];
        }

        playlistLength = playlistLength + q;
        // Only reachable when an empty list replaced the queue; the stale track row is dropped and
        // listeners are told there is no current track.
        if (playlistLength == 0) {
            if (trackCursor != null) {
                trackCursor.close();
                trackCursor = null;
            }
            notifyChange(META_CHANGED);
        }

    }

    /**
     * Sends QUEUE_CHANGED only when something was actually removed.
     */
    private int removeTracks(int first, int last) {
        int numRemoved = removeTrackRange(first, last);

        if (numRemoved > 0) {
            notifyChange(QUEUE_CHANGED);
        }

        return numRemoved;
    }

    /**
     * Removes the inclusive range first..last, clamped to the queue, and returns how many entries
     * it counted; it returns 0 when last is before first. If the current track was removed, the
     * next surviving track is loaded and keeps playing when playback was active.
     */
    private int removeTrackRange(int first, int last) {
        synchronized (this) {
            boolean positionAffected = false;

            if (last >= first) {
                if (first < 0) {
                    first = 0;
                }

                if (last >= playlistLength) {
                    last = playlistLength - 1;
                }

                int numMoved;

                // Removing the current track leaves playPos at first, which after the shift holds
                // the first track after the removed range.
                if (first <= playPos && playPos <= last) {
                    playPos = first;
                    positionAffected = true;
                } else if (playPos > last) {
                    // Tracks after the range move back by its length. Example: six tracks, playPos
                    // 4, removing 1..2 leaves playPos at 2, still on the same track.
                    playPos = (playPos - (last - first + 1));
                }

                numMoved = playlistLength - last - 1;

                for (int i = 0; i < numMoved; i++) {
                    playlist[first + i] = playlist[last + 1 + i];
                }

                playlistLength = playlistLength - (last - first + 1);
                if (positionAffected) {
                    // An emptied queue stops playback completely and clears the selection.
                    if (playlistLength == 0) {
                        closeCurrentTrack(true);
                        playPos = -1;
                        if (trackCursor != null) {
                            trackCursor.close();
                            trackCursor = null;
                        }
                    } else {
                        // Removing the tail that held the current track wraps playback to the
                        // start of the queue.
                        if (playPos >= playlistLength) {
                            playPos = 0;
                        }

                        boolean wasPlaying = isPlaying();
                        closeCurrentTrack(false);
                        reloadCurrentTrack();
                        if (wasPlaying) {
                            playTrack();
                        }
                    }

                    notifyChange(META_CHANGED);
                }

                return last - first + 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Removes every occurrence of the id; the counter steps back after each removal because the
     * next entry has shifted into the same index.
     */
    private int removeTrack(long id) {
        int numRemoved = 0;
        synchronized (this) {
            for (int i = 0; i < playlistLength; i++) {
                if (playlist[i] == id) {
                    numRemoved += removeTrackRange(i, i);
                    i--;
                }
            }

        }

        if (numRemoved > 0) {
            notifyChange(QUEUE_CHANGED);
        }

        return numRemoved;
    }

    /**
     * Clamps the requested time to between zero and the track duration before seeking; the
     * MediaPlayer takes milliseconds as int.
     */
    private long seekTo(long pos) {
        long result;

        if (!player.initialized) {
            result = -1L;
        } else {
            if (pos < 0L) {
                pos = 0L;
            }

            if (pos > player.getDuration()) {
                pos = player.getDuration();
            }

            player.player.seekTo((int) pos);
            result = pos;
        }

        return result;
    }

    /**
     * Registers the accelerometer listener at normal rate whenever a shake action is configured
     * and removes it otherwise; any exception during this is printed and ignored.
     */
    private void updateShakeSensor() {
        try {

            if (!shakeAction.equals("No")) {

                if (sensorManager == null && !sensorRegistered) {
                    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                }

                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                sensorRegistered = true;
            } else {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(this);
                    sensorRegistered = false;
                }
            }
            System.out.println("initAccelarometer sensoractivated " + sensorRegistered);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Effect setters do nothing until initEqualizerHelper has created a helper.
     */
    static void setBandLevel(MediaPlaybackService service, int band, int level) {
        synchronized (service) {
            if (service.equalizerHelper != null)
                service.equalizerHelper.setBandLevel((short) band, (short) level);
        }
    }

    static void setBassBoostStrength(MediaPlaybackService service, int strength) {
        synchronized (service) {
            if (service.equalizerHelper != null)
                service.equalizerHelper.setBassBoostStrength(strength);
        }
    }

    static void setAllEffectsEnabled(MediaPlaybackService service, boolean enabled) {
        synchronized (service) {
            if (service.equalizerHelper != null)
                service.equalizerHelper.setEnableAllEffects(enabled);
        }
    }

    static void usePreset(MediaPlaybackService service, int preset) {
        synchronized (service) {
            if (service.equalizerHelper != null)
                service.equalizerHelper.usePreset(preset);
        }
    }

    static void setVirtualizerStrength(MediaPlaybackService service, int strength) {
        synchronized (service) {
            if (service.equalizerHelper != null)
                service.equalizerHelper.setVirtualizerStrength(strength);
        }
    }

    /**
     * True only when a helper exists but holds no equalizer; with no helper at all it returns
     * false.
     */
    private boolean isEqualizerNull() {
        synchronized (this) {
            return equalizerHelper != null && equalizerHelper.getEq() == null;
        }
    }

    private boolean isBassBoostSupported() {
        synchronized (this) {
            if (equalizerHelper == null) {
                return false;
            } else {
                return equalizerHelper.isBassBoostSupported();
            }
        }
    }

    private boolean isVirtualizerAvailable() {
        synchronized (this) {
            if (equalizerHelper == null) {
                return false;
            } else {
                return equalizerHelper.isVirtualizernull();
            }
        }
    }

    /**
     * Relies on the helper's equalizer being present whenever the helper itself is.
     */
    private boolean isEqEnabled() {
        synchronized (this) {
            if (equalizerHelper == null) {
                return false;
            } else {
                return equalizerHelper.getEq().getEnabled();
            }
        }
    }

    /**
     * Releases the audio effect resources and drops the helper so initEqualizerHelper can later
     * build a fresh one; a failure during release is printed and the helper is still dropped.
     */
    private void releaseEqualizerHelper() {
        synchronized (this) {
            if (equalizerHelper != null) {
                try {
                    equalizerHelper.releaseAudioFXResources();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                equalizerHelper = null;
            }
        }
    }

    /**
     * Reacts to storage being ejected or mounted, since queued tracks live on that storage.
     */
    class MediaMountReceiver extends BroadcastReceiver {
        final MediaPlaybackService service;

        MediaMountReceiver(MediaPlaybackService service) {
            this.service = service;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                // The full queue is saved before mediaAvailable turns false, because saveQueue
                // writes nothing afterwards.
                service.saveQueue(true);
                service.mediaAvailable = false;
                intent.getData().getPath();
                clearAndNotify(service);
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                service.mediaMountedCount = service.mediaMountedCount + 1;
                // A mounted card may differ from the previous one; restoreQueue only reloads a
                // queue saved under the current card id.
                service.cardId = MusicUtils.getCardId(service);
                service.restoreQueue();
                service.mediaAvailable = true;
                service.notifyChange(QUEUE_CHANGED);
                service.notifyChange(META_CHANGED);
            }
        }
    }

    /**
     * Wraps the MediaPlayer with an initialized flag that is true only after openPath prepared a
     * source successfully. Its handler is assigned after construction in onCreate, and its
     * listeners are attached by openPath after each prepare.
     */
    private class MultiPlayer {
        Handler handler;
        MediaPlayer player = new MediaPlayer();
        boolean initialized = false;
        final MediaPlayer.OnCompletionListener completionListener = new MultiPlayerCompletionListener(this);
        final MediaPlayer.OnErrorListener errorListener = new MultiPlayerErrorListener(this);
        final MediaPlaybackService service;

        public MultiPlayer(MediaPlaybackService service) {
            this.service = service;
            // Lets the MediaPlayer hold a partial wake lock while playing so the CPU keeps running
            // with the screen off.
            player.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        }

        /**
         * Returns the MediaPlayer to its idle state, which is required before a new data source
         * can be set.
         */
        public final void reset() {
            player.reset();
            initialized = false;
        }

        public final void setVolume(float vol) {
            player.setVolume(vol, vol);
        }

        public final long getDuration() {
            return player.getDuration();
        }

        public final long getPosition() {
            return player.getCurrentPosition();
        }

        class MultiPlayerCompletionListener implements MediaPlayer.OnCompletionListener {
            final MultiPlayer multiPlayer;

            MultiPlayerCompletionListener(MultiPlayer multiPlayer) {
                this.multiPlayer = multiPlayer;

            }

            @Override
            public final void onCompletion(MediaPlayer mediaplayer) {
                // Keeps the CPU awake for up to 30 seconds while the handler advances to the next
                // track; RELEASE_WAKELOCK is queued after TRACK_ENDED so the release happens only
                // once that has run.
                multiPlayer.service.wakeLock.acquire(30000L);
                multiPlayer.handler.sendEmptyMessage(TRACK_ENDED);
                multiPlayer.handler.sendEmptyMessage(RELEASE_WAKELOCK);

            }
        }

        class MultiPlayerErrorListener implements MediaPlayer.OnErrorListener {
            final MultiPlayer multiPlayer;

            MultiPlayerErrorListener(MultiPlayer multiPlayer) {
                this.multiPlayer = multiPlayer;
            }

            /**
             * Only a dead media server is handled here: the broken MediaPlayer is replaced and
             * SERVER_DIED is posted two seconds later. Returning false for other errors lets the
             * MediaPlayer call the completion listener, which advances the queue.
             */
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        multiPlayer.initialized = false;
                        multiPlayer.player.release();
                        multiPlayer.player = new MediaPlayer();
                        multiPlayer.player.setWakeMode(multiPlayer.service, PowerManager.PARTIAL_WAKE_LOCK);
                        multiPlayer.handler.sendMessageDelayed(multiPlayer.handler.obtainMessage(SERVER_DIED), 2000L);
                        return true;

                    default:
                        return false;
                }
            }
        }
    }

    /**
     * Processes player, focus, fade and sleep-timer messages on the service's looper so they run
     * one at a time. volumeLevel is the current fade level, fadeDelay the step interval and
     * timeoutFading blocks auto-advance during the sleep fade.
     */
    class PlayerHandler extends Handler {
        final MediaPlaybackService service;
        float volumeLevel = 1.0f;
        private int fadeDelay = 10;
        private boolean timeoutFading = false;

        PlayerHandler(MediaPlaybackService service) {
            this.service = service;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case TRACK_ENDED:
                    // In track-based sleep mode the timer fires after the configured number of
                    // tracks. Example: with 3, the counter is 1 after the first track, playNext
                    // raises it to 2 and then 3, and the third completion triggers TIMEOUT instead
                    // of advancing.
                    if (service.timeoutBasedTrack && service.sleepTimeoutMinutes > 0 && service.trackCounter >= service.sleepTimeoutMinutes) {
                        service.trackCounter = 1;
                        service.playerHandler.removeMessages(TIMEOUT);
                        if (service.sleepTimeoutMinutes != 0) {
                            service.playerHandler.sendEmptyMessageDelayed(TIMEOUT, 100L);
                        }
                        break;
                    }
                    // While the sleep fade is running, a finished track does not start another
                    // one.
                    if (!timeoutFading) {
                        if (service.repeatMode == REPEAT_CURRENT) {
                            service.seekTo(0L);
                            service.playTrack();
                        } else {
                            service.playNext(false, true);
                        }
                    }
                    break;

                case RELEASE_WAKELOCK:
                    service.wakeLock.release();
                    break;

                case SERVER_DIED:
                    // After a server death the replacement player is empty, so it is refilled by
                    // skipping ahead when playing or by reloading the current track when paused.
                    if (service.playing) {
                        service.playNext(true, true);
                    } else {
                        service.reloadCurrentTrack();
                    }
                    break;

                case FOCUSCHANGE:
                    switch (msg.arg1) {
                        // Ducking lowers the volume gradually to 0.2 instead of pausing.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            service.playerHandler.removeMessages(FADEUP);
                            service.playerHandler.sendEmptyMessage(FADEDOWN);
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (service.isPlaying()) {
                                // A transient loss pauses but keeps the notification and marks the
                                // pause so the later focus gain resumes playback.
                                service.pauseTemporarily();
                                service.pausedByFocusLoss = true;
                                service.updateNotification();
                            }

                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (service.isPlaying()) {
                                service.pauseTemporarily();
                                // A permanent loss pauses without marking, so regaining focus will
                                // not restart playback on its own.
                                service.pausedByFocusLoss = false;
                                service.updateNotification();
                            }

                            break;

                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (!service.isPlaying() && service.pausedByFocusLoss) {
                                service.pausedByFocusLoss = false;
                                // Resuming starts at volume zero; playTrack then posts FADEUP,
                                // which ramps the volume back to full.
                                volumeLevel = 0.0F;
                                service.player.setVolume(volumeLevel);
                                service.playTrack();
                            } else {
                                // Not resuming means focus came back after ducking, so the volume
                                // is raised back to full.
                                service.playerHandler.removeMessages(FADEDOWN);
                                service.playerHandler.sendEmptyMessage(FADEUP);
                            }

                            break;

                        default:
                            break;
                    }
                    break;

                case FADEDOWN:
                    // Steps down by 0.05 until the 0.2 floor: from 1.0 that takes sixteen steps,
                    // about 160 ms at the normal 10 ms delay or 1.6 s during the sleep fade.
                    volumeLevel = volumeLevel - .05f;
                    if (volumeLevel > .2f) {
                        service.playerHandler.sendEmptyMessageDelayed(FADEDOWN, fadeDelay);
                    } else {
                        volumeLevel = .2f;
                    }
                    service.player.setVolume(volumeLevel);
                    break;

                case FADEUP:
                    // Steps up by 0.01 every 10 ms, so a full ramp from zero takes about a second.
                    volumeLevel = volumeLevel + .01f;
                    if (volumeLevel < 1.0f) {
                        service.playerHandler.sendEmptyMessageDelayed(FADEUP, 10L);
                    } else {
                        volumeLevel = 1.0f;
                    }

                    service.player.setVolume(volumeLevel);
                    break;

                case TIMEOUT:
                    // Clearing timeout_enabled triggers onSharedPreferenceChanged, which cancels
                    // any pending TIMEOUT and turns off track-based mode.
                    service.prefs.edit().putBoolean("timeout_enabled", false).apply();
                    // The slower 100 ms step spreads the fade over about 1.6 s, finishing before
                    // the pause scheduled two seconds later.
                    fadeDelay = 100;
                    service.playerHandler.removeMessages(FADEUP);
                    service.playerHandler.sendEmptyMessage(FADEDOWN);
                    service.playerHandler.removeMessages(REFINEFADETIMEOUT);
                    service.playerHandler.sendEmptyMessageDelayed(REFINEFADETIMEOUT, 2000L);
                    timeoutFading = true;
                    break;

                case REFINEFADETIMEOUT:
                    // Restores normal fading; the volume stays at the 0.2 floor until playTrack
                    // posts FADEUP again.
                    timeoutFading = false;
                    fadeDelay = 10;
                    if (service.isPlaying()) {
                        service.pauseTemporarily();
                        service.updateNotification();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stops the service only when nothing is playing, no focus-loss pause is waiting, no client is
     * bound and no track end is still queued; the full queue is saved first so it can be restored.
     */
    class ShutdownHandler extends Handler {
        final MediaPlaybackService service;

        ShutdownHandler(MediaPlaybackService service) {
            this.service = service;
        }

        @Override
        public final void handleMessage(Message message) {
            if (!service.isPlaying() && !service.pausedByFocusLoss && !service.bound && !service.playerHandler.hasMessages(TRACK_ENDED)) {
                service.saveQueue(true);
                service.stopSelf(service.lastStartId);
            }
        }
    }

    /**
     * Handles command broadcasts identified either by action or by the CMDNAME extra; branches are
     * tested in order and only the first match runs.
     */
    class CommandReceiver extends BroadcastReceiver {
        final MediaPlaybackService service;

        CommandReceiver(MediaPlaybackService service) {
            this.service = service;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String command = intent.getAction();
            String what = intent.getStringExtra(CMDNAME);
            if (CMDNEXT.equals(what) || NEXT_ACTION.equals(command)) {
                service.playNext(true, true);
            } else if (CMDPREVIOUS.equals(what) || PREVIOUS_ACTION.equals(command)) {
                service.playPrevious(true);
            } else if (CMDTOGGLEPAUSE.equals(what) || TOGGLEPAUSE_ACTION.equals(command)) {
                if (service.isPlaying()) {
                    service.pausePlayback();
                    service.pausedByFocusLoss = false;
                } else {
                    service.playTrack();
                }
            } else if (CMDPAUSE.equals(what) || PAUSE_ACTION.equals(command)) {
                service.pausePlayback();
                service.pausedByFocusLoss = false;
            } else if (CMDPLAY.equals(what)) {
                service.playTrack();
            } else if (CMDSTOP.equals(what)) {
                // Stop is a pause that also rewinds to the start of the track.
                service.pausePlayback();
                service.pausedByFocusLoss = false;
                service.seekTo(0L);
            } else if ("appwidgetupdate".equals(what)) {
                // Widget update requests redraw only the widget ids supplied in the intent.
                service.mainWidget.updateWidgets(service, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
            } else if ("appwidgetupdateimgprev".equals(what)) {
                service.imgPrevWidget.updateWidgets(service, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
            } else if ("appwidgetupdateleftimg".equals(what)) {
                service.leftImgWidget.updateWidgets(service, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
            } else if ("appwidgetupdateimgshuffle".equals(what)) {
                service.shuffleWidget.updateWidgets(service, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
            }
        }
    }

    /**
     * Forwards focus changes to playerHandler, which handles them in order with the volume fades.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        final MediaPlaybackService service;

        AudioFocusListener(MediaPlaybackService service) {
            this.service = service;
        }

        @Override
        public final void onAudioFocusChange(int focusChange) {
            service.playerHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
        }
    }

    /**
     * Publishes a change of the given kind: broadcasts the current metadata, updates the media
     * session (Lollipop and later) or remote control client, saves the queue, refreshes every
     * placed widget type and sends the optional scrobble and standard-action broadcasts.
     */
    @SuppressLint("NewApi")
    private void notifyChange(String what) {
        Intent intent = new Intent(what);
        intent.putExtra("id", getAudioId());
        intent.putExtra("artist", getArtistName());
        intent.putExtra("album", getAlbumName());
        intent.putExtra("track", getTrackName());
        intent.putExtra("playing", isPlaying());
        sendBroadcast(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (what.equals(PLAYSTATE_CHANGED)) {
                if (isLollipopOrLater) {
                    final boolean isPlaying = isPlaying();
                    if (isLollipopOrLater) {
                        try {
                            if (playbackStateBuilder == null) {
                                playbackStateBuilder = new PlaybackState.Builder();
                            }
                            // -1 tells the session that no queue item is exposed as active.
                            playbackStateBuilder.setActiveQueueItemId(-1);
                            playbackStateBuilder.setActions(PlaybackState.ACTION_STOP |
                                    PlaybackState.ACTION_PLAY_PAUSE |
                                    PlaybackState.ACTION_SKIP_TO_NEXT |
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS);
                            // The reported position comes from getPosition and is -1 when no track
                            // is prepared; playback speed is reported as normal.
                            playbackStateBuilder.setState(
                                    isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                                    getPosition(),
                                    1.0f);
                            mediaSession.setPlaybackState(playbackStateBuilder.build());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    remoteControlClient.setPlaybackState(isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            } else if (what.equals(META_CHANGED)) {


                // Artwork is loaded once and used by whichever metadata path runs.
                Bitmap b = null;
                try {
                    b = MusicUtils.getArtwork(this, getAudioId(), getAlbumId(), false);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (!isLollipopOrLater) {
                    RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getTrackName());
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, getAlbumName());
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, getArtistName());
                    editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration());
                    if (b != null) {
                        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, b);
                    }
                    editor.apply();
                } else if (isLollipopOrLater) {
                    try {
                        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
                        metadataBuilder.putText(MediaMetadata.METADATA_KEY_TITLE, getTrackName());
                        metadataBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM, getAlbumName());
                        metadataBuilder.putText(MediaMetadata.METADATA_KEY_ARTIST, getArtistName());
                        if (b != null) {
                            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
                                    b);
                        }
                        mediaSession.setMetadata(metadataBuilder.build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Only a queue change rewrites the whole encoded queue; other changes save just the
        // position, seek time and modes.
        if (what.equals(QUEUE_CHANGED)) {
            saveQueue(true);
        } else {
            saveQueue(false);
        }
        // Share this notification directly with our widgets
        if (AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, mainWidget.getClass())).length > 0 && (META_CHANGED.equals(what) || PLAYSTATE_CHANGED.equals(what))) {
            mainWidget.updateWidgets(this, null);
        }


        if (AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, leftImgWidget.getClass())).length > 0 && (META_CHANGED.equals(what) || PLAYSTATE_CHANGED.equals(what))) {
            leftImgWidget.updateWidgets(this, null);
        }

        if (AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, imgPrevWidget.getClass())).length > 0 && (META_CHANGED.equals(what) || PLAYSTATE_CHANGED.equals(what))) {
            imgPrevWidget.updateWidgets(this, null);
        }

        boolean shuffleWithWidget = false;
        if (AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, shuffleWidget.getClass())).length > 0) {
            shuffleWithWidget = true;
        }

        if (shuffleWithWidget && (META_CHANGED.equals(what) || PLAYSTATE_CHANGED.equals(what))) {
            shuffleWidget.updateWidgets(this, null);
        }

        if (scrobbleEnabled) {
            try {
                // Sends playing state, artist, track, album and duration in seconds to an external
                // scrobbler app, only when the user enabled it.
                Intent scrobbler = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
                scrobbler.putExtra("playing", isPlaying());
                scrobbler.putExtra("artist", getArtistName());
                scrobbler.putExtra("track", getTrackName());
                scrobbler.putExtra("secs", getDurationSeconds());
                scrobbler.putExtra("album", getAlbumName());
                sendBroadcast(scrobbler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Mirrors the change on the standard music action names, which differ from this service's
        // own suffixed names.
        if (broadcastEnabled) {
            broadcastStateChange(what);
        }
    }

    /**
     * Rebroadcasts metadata and play-state changes under the standard music actions with the same
     * extras; other kinds return false, and the method returns true even when sending threw.
     */
    private boolean broadcastStateChange(String what) {

        try {
            Intent b;

            if (what.equals(META_CHANGED)) {
                b = new Intent("com.android.music.metachanged");
            } else if (what.equals(PLAYSTATE_CHANGED)) {
                b = new Intent("com.android.music.playstatechanged");
            } else {
                return false;
            }

            b.putExtra("id", getAudioId());
            b.putExtra("artist", getArtistName());
            b.putExtra("album", getAlbumName());
            b.putExtra("track", getTrackName());
            b.putExtra("playing", isPlaying());
            sendBroadcast(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Persists playback state to preferences unless media is unavailable. A full save also encodes
     * the queue and, when shuffling, the history as ';'-terminated hexadecimal with the lowest
     * digit first. Example: ids 300 and 0 become "c21;0;", since 300 is 0x12C.
     */
    private void saveQueue(boolean full) {
        if (mediaAvailable) {
            SharedPreferences.Editor editor = prefs.edit();
            if (full) {
                StringBuilder q = new StringBuilder();
                int currentPlaylistLength = playlistLength;
                for (int i = 0; i < currentPlaylistLength; i++) {
                    long n = playlist[i];
                    // Negative ids are left out of the saved queue.
                    if (n < 0) {
                        continue;
                    } else if (n == 0) {
                        q.append("0;");
                    } else {
                        while (n != 0) {
                            int digit = (int) (n & 0xF);
                            n >>>= 4;
                            q.append(hexDigits[digit]);
                        }
                        q.append(";");
                    }
                }
                editor.putString("queue", q.toString());
                editor.putInt("cardid", cardId);
                // History only matters for shuffle, so it is saved only when shuffle is on.
                if (shuffleMode != SHUFFLE_NONE) {
                    int curHistorySize = shuffleHistory.size();
                    q.setLength(0);
                    for (int i = 0; i < curHistorySize; i++) {
                        int n = shuffleHistory.get(i);
                        if (n == 0) {
                            q.append("0;");
                        } else {
                            while (n != 0) {
                                int digit = n & 0xF;
                                n >>>= 4;
                                q.append(hexDigits[digit]);
                            }
                            q.append(";");
                        }
                    }
                    editor.putString("history", q.toString());
                }
            }
            editor.putInt("curpos", playPos);
            // The seek position is stored only when a track is prepared; otherwise the previous
            // value stays in preferences.
            if (player.initialized) {
                editor.putLong("seekpos", player.getPosition());
            }
            editor.putInt("repeatmode", repeatMode);
            editor.putInt("shufflemode", shuffleMode);
            SharedPreferencesCompat.apply(editor);
        }
    }

    /**
     * Builds the Lollipop MediaStyle notification with close, previous, the given play/pause
     * action and next, and makes the service foreground with it. Swiping it away sends
     * PAUSE_ACTION to the service.
     */
    private void showPlayingNotification(Notification.Action action) {
        Intent actionIntent = new Intent(getApplicationContext(), MediaPlaybackService.class);
        actionIntent.setAction(PAUSE_ACTION);
        Notification.Builder builder = new Notification.Builder(this).
                setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setDeleteIntent(PendingIntent.getService(getApplicationContext(), 1,
                        actionIntent, 0))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 2, 3))
                .setColor(Color.parseColor("#263238"))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setLargeIcon(MusicUtils.getArtwork(this, getAudioId(), getAlbumId()))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class).
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0))
                .setContentText(getArtistName())
                .setContentInfo(getAlbumName())
                .setContentTitle(getTrackName())
                .setOngoing(true);
        builder.addAction(buildAction(android.R.drawable.ic_menu_close_clear_cancel, "close", "mp3player.mp3cutter.ringtonemaker.pausenotification"));
        builder.addAction(buildAction(android.R.drawable.ic_media_previous, "Previous", PREVIOUS_ACTION));
        // Actions are indexed in the order added, so the compact view indexes 0, 2 and 3 show
        // close, play/pause and next.
        builder.addAction(action);
        builder.addAction(buildAction(android.R.drawable.ic_media_next, "Next", NEXT_ACTION));
        // Both calls use id 1, so the foreground notification and the posted one are the same
        // entry.
        startForeground(1, builder.build());
        notificationManager.notify(1, builder.build());
    }

    /**
     * Wraps a service intent carrying the given action in a pending intent; all share request code
     * 1, and the differing actions keep them distinct.
     */
    private Notification.Action buildAction(int iconId, String title, String action) {
        Intent intent = new Intent(getApplicationContext(), MediaPlaybackService.class);
        intent.setAction(action);

        Notification.Action.Builder builder = new Notification.Action.Builder(iconId, title,
                PendingIntent.getService(getApplicationContext(), 1, intent,
                        0));
        return builder.build();
    }

    /**
     * Shows the playback notification: on Lollipop and later the MediaStyle one with a pause or
     * play button matching the play flag, otherwise custom RemoteViews layouts whose controls send
     * intents back to this service. Any exception while building the older layouts is printed and
     * no notification is posted.
     */
    private void updateNotification() {
        if (isLollipopOrLater) {
            if (isPlaying()) {
                System.out.println("playing");
                showPlayingNotification(
                        buildAction(android.R.drawable.ic_media_pause, "Pause",
                                "mp3player.mp3cutter.ringtonemaker.togglepausefromnotification"));
            } else {
                System.out.println("not playing");
                showPlayingNotification(
                        buildAction(android.R.drawable.ic_media_play, "Play",
                                "mp3player.mp3cutter.ringtonemaker.togglepausefromnotification"));
            }

        } else {
            try {
                RemoteViews views;
                RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.notification_big);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    views = new RemoteViews(getPackageName(), R.layout.notification_small);
                    // The background uses the user's primary colour preference, defaulting to the
                    // floating action colour.
                    int color = PreferenceManager.getDefaultSharedPreferences(this).getInt("key_primarycolor", getResources().getColor(R.color.floatingactioncolor));
                    try {
                        views.setInt(R.id.content, "setBackgroundColor", color);
                        bigViews.setInt(R.id.content, "setBackgroundColor", color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    views = new RemoteViews(getPackageName(), R.layout.notification_small_old);
                }

                CharSequence artisttext;
                CharSequence albumtext;
                Bitmap b = MusicUtils.getArtwork(this, getAudioId(), getAlbumId(), false);
                if (b == null) {
                    views.setImageViewResource(R.id.albumArt, R.drawable.music_default);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        bigViews.setImageViewResource(R.id.albumArt, R.drawable.music_default);
                    }
                } else {
                    views.setImageViewBitmap(R.id.albumArt, b);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        bigViews.setImageViewBitmap(R.id.albumArt, b);

                    }
                }

                // getAudioId is also -1 while no track is prepared, so that case shows the raw
                // path too.
                if (getAudioId() < 0) {
                    // streaming
                    views.setTextViewText(R.id.trackname, currentPath);
                    views.setTextViewText(R.id.artistalbum, null);
                } else {
                    String artist = getArtistName();
                    views.setTextViewText(R.id.trackname, getTrackName());
                    // Null or the media store's unknown marker are shown as the localized unknown
                    // text.
                    if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
                        artisttext = getString(R.string.unknown);
                    } else {
                        artisttext = artist;
                    }

                    CharSequence album = getAlbumName();
                    CharSequence displayname = album;
                    if (displayname == null || album.equals(MediaStore.UNKNOWN_STRING)) {
                        albumtext = getString(R.string.unknown);
                    } else {
                        // If we know the album name, use that in the
                        // notification
                        albumtext = displayname;
                        if (albumtext == null) {
                            albumtext = album;
                        }
                    }

                    views.setTextViewText(R.id.artistalbum, String.format(getString(R.string.notification_artist_album), artisttext, albumtext));
                    bigViews.setTextViewText(R.id.title, getTrackName());
                    bigViews.setTextViewText(R.id.album, albumtext);
                    bigViews.setTextViewText(R.id.artist, artisttext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        int playbuttonresource;
                        // The button shows play while paused and pause while playing.
                        if (!isPlaying()) {
                            playbuttonresource = R.drawable.widget_music_play;
                        } else {
                            playbuttonresource = R.drawable.widget_music_pause;
                        }
                        views.setImageViewResource(R.id.play_pause, playbuttonresource);
                        bigViews.setImageViewResource(R.id.play_pause, playbuttonresource);
                        // Each button targets this service explicitly, so the intents are
                        // delivered to onStartCommand.
                        ComponentName thisWidget = new ComponentName(this, MediaPlaybackService.class);

                        Intent pauseIntent = new Intent("mp3player.mp3cutter.ringtonemaker.togglepausefromnotification");
                        pauseIntent.setComponent(thisWidget);
                        views.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(this, 0, pauseIntent, 0));
                        bigViews.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(this, 0, pauseIntent, 0));

                        Intent preIntent = new Intent(PREVIOUS_ACTION);
                        preIntent.setComponent(thisWidget);
                        bigViews.setOnClickPendingIntent(R.id.previous, PendingIntent.getService(this, 0, preIntent, 0));
                        Intent nextIntent = new Intent(NEXT_ACTION);
                        nextIntent.setComponent(thisWidget);
                        views.setOnClickPendingIntent(R.id.next, PendingIntent.getService(this, 0, nextIntent, 0));
                        bigViews.setOnClickPendingIntent(R.id.next, PendingIntent.getService(this, 0, nextIntent, 0));
                        Intent exitIntent = new Intent("mp3player.mp3cutter.ringtonemaker.pausenotification");
                        exitIntent.setComponent(thisWidget);
                        views.setOnClickPendingIntent(R.id.close, PendingIntent.getService(this, 0, exitIntent, 0));
                        bigViews.setOnClickPendingIntent(R.id.close, PendingIntent.getService(this, 0, exitIntent, 0));
                    }
                }

                String artist = getArtistName();
                if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
                    artisttext = getString(R.string.unknown);
                } else {
                    artisttext = artist;
                }

                CharSequence album = getAlbumName();
                CharSequence displayname = album;
                if (displayname == null || album.equals(MediaStore.UNKNOWN_STRING)) {
                    albumtext = getString(R.string.unknown);
                } else {
                    // If we know the album name, use that in the
                    // notification
                    albumtext = displayname;
                    if (albumtext == null) {
                        albumtext = album;
                    }
                }

                // Ticker text combines artist and album; the small icon and ongoing flag are the
                // same on every version.
                NotificationCompat.Builder status = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.widget_music_play)
                        .setTicker(String.format(getString(R.string.notification_artist_album), artisttext, albumtext)).setAutoCancel(false).setOngoing(true);

                Intent statusintent = new Intent(this, MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, statusintent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification;
                // Before Jelly Bean the custom layouts are not used; the standard fields show
                // title, artist and album, with a bundled image when no artwork exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    if (b == null) {
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.def_img_sml);
                    }
                    status.setLargeIcon(b).setContentTitle(getTrackName()).setContentText(getArtistName()).setContentInfo(albumtext).setContentIntent(contentIntent);
                    notification = status.build();
                } else {
                    views.setOnClickPendingIntent(R.id.content, contentIntent);
                    bigViews.setOnClickPendingIntent(R.id.content, contentIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        status.setVisibility(Notification.VISIBILITY_PUBLIC);
                    }
                    notification = status.build();
                    // From Jelly Bean the custom small and expanded layouts replace the builder's
                    // default content.
                    notification.contentView = views;
                    notification.bigContentView = bigViews;
                }

                startForeground(1, notification);
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up media button handling, preferences, receivers, the player, the saved queue, the wake
     * lock and the first idle-shutdown countdown. The player must exist, with its handler
     * attached, before restoreQueue runs, because restoring opens the saved track.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Before Lollipop, media buttons are routed to the receiver component and lock-screen
        // controls go through a RemoteControlClient advertising previous, play, pause, stop and
        // next.
        if (!isLollipopOrLater && hasRemoteControlClient) {
            ComponentName rec = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
            audioManager.registerMediaButtonEventReceiver(rec);
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(rec);
            int flags = 0;

            PendingIntent pi = PendingIntent.getBroadcast(this,
                    0, mediaButtonIntent,
                    flags);
            remoteControlClient = new RemoteControlClient(pi);
            audioManager.registerRemoteControlClient(remoteControlClient);
            int flagsp = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
            remoteControlClient.setTransportControlFlags(flagsp);
        } else if (isLollipopOrLater) {
            if (isLollipopOrLater) {
                try {
                    // On Lollipop and later an active MediaSession receives media buttons and
                    // transport controls; the controller lets onStartCommand forward commands to
                    // the same session.
                    mediaSession = new MediaSession(getApplicationContext(), getPackageName());
                    mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                            | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                    mediaSession.setActive(true);
                    mediaController = new MediaController(
                            getApplicationContext(), mediaSession.getSessionToken());
                    mediaSession.setCallback(new SessionCallback(MediaPlaybackService.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // getPrefs also fills the prefs field, which restoreQueue and the other methods read.
        SharedPreferences prefs = getPrefs();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        cardId = MusicUtils.getCardId(this);
        if (mediaMountReceiver == null) {
            mediaMountReceiver = new MediaMountReceiver(this);
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Mount and eject broadcasts carry file URIs, so the filter matches only with the file
            // scheme added.
            iFilter.addDataScheme("file");
            registerReceiver(mediaMountReceiver, iFilter);
        }

        player = new MultiPlayer(this);
        player.handler = playerHandler;

        restoreQueue();

        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(SERVICECMD);
        commandFilter.addAction(TOGGLEPAUSE_ACTION);
        commandFilter.addAction(PAUSE_ACTION);
        commandFilter.addAction(NEXT_ACTION);
        commandFilter.addAction(PREVIOUS_ACTION);
        registerReceiver(commandReceiver, commandFilter);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference counted, so one release always frees the lock however often it was
        // acquired.
        wakeLock.setReferenceCounted(false);

        // Stop the service after a period of inactivity
        shutdownHandler.sendMessageDelayed(shutdownHandler.obtainMessage(), 6 * 60000L);

        // Written before the listener is registered, so no callback runs; the sleep timer
        // therefore never survives a restart, and the next line always reads a timeout of zero.
        prefs.edit().putBoolean("timeout_enabled", false).apply();
        prefs.registerOnSharedPreferenceChangeListener(this);
        sleepTimeoutMinutes = prefs.getBoolean("timeout_enabled", false) ? prefs.getInt("time_oute", 0) : 0;
        shakeAction = prefs.getBoolean("key_shake_toggle", false) ? MusicUtils.getshakeactionfrompref(prefs, "key_shake", "No") : "No";
        // A stored force of 80 gives a threshold of 8.0.
        shakeThreshold = (prefs.getInt("shake_force", 80) / 10f);
        broadcastEnabled = prefs.getBoolean("key_broadcast", true);
        scrobbleEnabled = prefs.getBoolean("key_scrobble", false);
        systemEqEnabled = prefs.getBoolean("key_systemeq", false);
        // The built-in bass boost is applied at startup only when the system equalizer is off,
        // both equalizer preferences are set and headphones are connected. Example: a bass
        // preference of 50 sets strength 500.
        if (!systemEqEnabled) {
            if (prefs != null && audioManager != null) {
                boolean wiredHeadsetIsOn = isHeadsetConnected();
                boolean bassPrefBooleanVal = prefs.getBoolean("BASS_ENABLE_SUCCESS", false);
                boolean eqPrefBooleanVal = prefs.getBoolean("eqkey", false);
                if (eqPrefBooleanVal && bassPrefBooleanVal && wiredHeadsetIsOn) {
                    if (equalizerHelper == null) {
                        initEqualizerHelper();
                    }
                    if (equalizerHelper != null) {
                        int bass = prefs.getInt("bass_pref", 0);
                        if (bass > 0) {
                            equalizerHelper.enableBassBoost(eqPrefBooleanVal);
                            equalizerHelper.setBassBoostStrength((bass * 10));
                        }

                    }
                }
            }
        }
    }

    /**
     * Creates the equalizer helper once, on the current audio session of the player; a failure is
     * printed and leaves the helper null, which the effect accessors treat as no equalizer.
     */
    public void initEqualizerHelper() {
        synchronized (this) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                try {
                    if (equalizerHelper == null) {
                        equalizerHelper = new EqualizerHelperClass(getAudioSessionId(), prefs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts both Bluetooth A2DP output and a wired headset as connected; any error reads as not
     * connected.
     */
    private boolean isHeadsetConnected() {
        try {
            if (audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Dispatches one command from the intent action or CMDNAME extra, mirroring it to the
     * session's transport controls on Lollipop and later, then restarts the six-minute idle
     * countdown. START_STICKY lets the system recreate the service after it is killed, with a null
     * intent that skips the dispatch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;

        // Cancels the pending idle stop before the command runs, so the service is not stopped
        // mid-command.
        shutdownHandler.removeCallbacksAndMessages(null);

        if (intent != null) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra(CMDNAME);
            System.out.println("onStartCommand " + action + " / " + cmd);

            if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
                playNext(true, true);
                if (isLollipopOrLater) {
                    mediaController.getTransportControls().skipToNext();
                }
            } else if (CMDPREVIOUS.equals(cmd) || PREVIOUS_ACTION.equals(action)) {
                // Pressing previous within the first two seconds goes to the previous track; later
                // it restarts the current one. Example: at 5000 ms it seeks to 0. With no prepared
                // track the position is -1, which goes to the previous track.
                if (getPosition() < 2000) {
                    playPrevious(true);
                    if (isLollipopOrLater) {
                        mediaController.getTransportControls().skipToPrevious();
                    }
                } else {
                    seekTo(0L);
                    playTrack();
                    if (isLollipopOrLater) {
                        mediaController.getTransportControls().play();
                    }
                }
            } else if (TOGGLEPAUSE_ACTION.equals(action)) {
                if (isPlaying()) {
                    pausePlayback();
                    pausedByFocusLoss = false;
                    if (isLollipopOrLater) {
                        mediaController.getTransportControls().pause();
                    }
                } else {
                    playTrack();
                    if (isLollipopOrLater) {
                        mediaController.getTransportControls().play();
                    }
                }
            } else if (CMDTOGGLEPAUSE.equals(cmd) || "mp3player.mp3cutter.ringtonemaker.togglepausefromnotification".equals(action)) {
                if (isPlaying()) {
                    // The notification stays up and is redrawn with a play button.
                    pauseTemporarily();
                    pausedByFocusLoss = false;
                    updateNotification();
                } else {
                    playTrack();
                }
            } else if (CMDPAUSE.equals(cmd)) {
                if (isPlaying()) {
                    pauseTemporarily();
                    pausedByFocusLoss = false;
                    updateNotification();
                }
                if (isLollipopOrLater) {
                    mediaController.getTransportControls().pause();
                }
            } else if (PAUSE_ACTION.equals(action)) {
                pausePlayback();
                pausedByFocusLoss = false;
                if (isLollipopOrLater) {
                    mediaController.getTransportControls().pause();
                }
            } else if (CMDSTOP.equals(cmd)) {
                pausePlayback();
                pausedByFocusLoss = false;
                seekTo(0L);
                if (isLollipopOrLater) {
                    mediaController.getTransportControls().pause();
                }
            } else if ("mp3player.mp3cutter.ringtonemaker.pausenotification".equals(action)) {
                synchronized (this) {
                    playerHandler.removeMessages(FADEUP);
                    if (isPlaying()) {
                        player.player.pause();
                        scheduleIdleStop(true);
                        playing = false;
                        notifyChange(PLAYSTATE_CHANGED);
                        saveBookmark();
                    } else {
                        try {
                            scheduleIdleStop(true);
                            playing = false;
                            notifyChange(PLAYSTATE_CHANGED);
                            saveBookmark();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorManager != null) {
                        sensorManager.unregisterListener(this);
                        sensorRegistered = false;
                    }
                }
                if (isLollipopOrLater) {
                    mediaController.getTransportControls().pause();
                }
            } else if (CMDPLAY.equals(cmd)) {
                playTrack();
                if (isLollipopOrLater) {
                    mediaController.getTransportControls().play();
                }
            } else if (SHUFFLE_ACTION.equals(cmd) || SHUFFLE_ACTION.equals(action)) {
                try {
                    final int shuffle = getShuffleMode();
                    if (shuffle == SHUFFLE_NONE) {
                        // Enabling shuffle changes repeat-current into repeat-all, since repeating
                        // one track would make shuffle meaningless.
                        applyShuffleMode(SHUFFLE_NORMAL);

                        if (getRepeatMode() == REPEAT_CURRENT) {
                            applyRepeatMode(REPEAT_ALL);
                        }

                    } else if (shuffle == SHUFFLE_NORMAL || shuffle == SHUFFLE_AUTO) {

                        // Any shuffle mode, auto included, toggles back to off.
                        applyShuffleMode(SHUFFLE_NONE);
                    }

                    notifyChange(PLAYSTATE_CHANGED);
                } catch (Exception ignored) {
                }
            } else if (REPEAT_ACTION.equals(cmd) || REPEAT_ACTION.equals(action)) {
                try {
                    int repeat = getRepeatMode();
                    if (repeat == REPEAT_NONE) {
                        // Repeat cycles off, all, current, off; entering repeat-current turns
                        // shuffle off.
                        applyRepeatMode(REPEAT_ALL);

                    } else if (repeat == REPEAT_ALL) {
                        applyRepeatMode(REPEAT_CURRENT);
                        if (getShuffleMode() != SHUFFLE_NONE) {
                            applyShuffleMode(SHUFFLE_NONE);
                        }
                    } else {
                        applyRepeatMode(REPEAT_NONE);
                    }

                    notifyChange(PLAYSTATE_CHANGED);
                } catch (Exception ignored) {
                }
            }
        }

        shutdownHandler.removeCallbacksAndMessages(null);
        // 360000 ms is the same six minutes used by the other shutdown countdowns.
        shutdownHandler.sendMessageDelayed(shutdownHandler.obtainMessage(), 360000L);

        return START_STICKY;
    }

    /**
     * A bound client keeps the service alive, so the pending shutdown is cancelled.
     */
    @Override
    public IBinder onBind(Intent intent) {
        shutdownHandler.removeCallbacksAndMessages(null);
        bound = true;
        return binder;
    }

    /**
     * On unbind the full queue is saved, then the service stays alive while playing or
     * focus-paused, counts down six minutes while a queue or pending track end exists, and stops
     * at once otherwise. Returning true makes the framework call onRebind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;

        saveQueue(true);

        // Nothing to do: playback or a focus-loss pause still needs the service.
        if (isPlaying() || pausedByFocusLoss) {
            // still in use, keep the service alive
        } else if (playlistLength > 0 || playerHandler.hasMessages(TRACK_ENDED)) {
            shutdownHandler.sendMessageDelayed(shutdownHandler.obtainMessage(), 360000L);

        } else {
            stopSelf(lastStartId);
        }

        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        shutdownHandler.removeCallbacksAndMessages(null);
        bound = true;
    }

    /**
     * Releases everything acquired during the service's life: the effect session, equalizer,
     * player, audio focus, remote control client, pending messages, cursor, receivers, wake lock,
     * sensor listener and media session.
     */
    @Override
    public void onDestroy() {
        isPlaying();
        sendCloseEffectSession();
        releaseEqualizerHelper();
        player.reset();
        player.player.release();
        player = null;
        audioManager.abandonAudioFocus(audioFocusListener);
        if (!isLollipopOrLater && hasRemoteControlClient) {
            audioManager.unregisterRemoteControlClient(remoteControlClient);
        }

        shutdownHandler.removeCallbacksAndMessages(null);
        playerHandler.removeCallbacksAndMessages(null);

        if (trackCursor != null) {
            trackCursor.close();
            trackCursor = null;
        }

        unregisterReceiver(commandReceiver);
        if (mediaMountReceiver != null) {
            unregisterReceiver(mediaMountReceiver);
            mediaMountReceiver = null;
        }

        wakeLock.release();

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorRegistered = false;
        }
        if (isLollipopOrLater && mediaSession != null) {
            mediaSession.release();
        }

        super.onDestroy();
    }

    /**
     * Tells the system audio effect panel that this session is closing, pairing with the open
     * broadcast sent by openPath when the system equalizer is enabled; failures are printed and
     * ignored.
     */
    private void sendCloseEffectSession() {
        try {
            Intent audioEffectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            audioEffectsIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
            audioEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            sendBroadcast(audioEffectsIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position of the id column in projection.
     */
    private static final int IDCOL = 0;

    /**
     * Message codes for playerHandler; each is handled by a case of PlayerHandler.handleMessage.
     */
    private static final int TRACK_ENDED = 1;
    private static final int RELEASE_WAKELOCK = 2;
    private static final int SERVER_DIED = 3;
    private static final int FOCUSCHANGE = 4;
    private static final int FADEDOWN = 5;
    private static final int FADEUP = 6;
    private static final int TIMEOUT = 7;
    private static final int REFINEFADETIMEOUT = 111;

    /**
     * Upper bound on shuffleHistory entries, applied by playNext and enqueueRandomTracks.
     */
    private static final int MAX_HISTORY_SIZE = 100;
    private static final String PAUSE_ACTION = "com.android.music.musicservicecommand.pause";

    /**
     * Opens a path or content URI in the player and prepares it synchronously. When no track row
     * is loaded it first looks the path up in the media store and, if found, makes that track a
     * one-item queue. A failed open is counted and the queue skips ahead; a null path does
     * nothing.
     */
    private void openPath(String path) {
        synchronized (this) {
            if (path == null) {
                return;
            }

            // reloadCurrentTrack loads the row before calling here, so this lookup only runs for
            // paths opened directly.
            if (trackCursor == null) {
                ContentResolver resolver = getContentResolver();

                Uri uri;
                String where;

                String[] selectionArgs;
                // Media content URIs are queried as they are; other paths are matched against the
                // stored file path column.
                if (path.startsWith("content://media/")) {
                    uri = Uri.parse(path);
                    where = null;
                    selectionArgs = null;
                } else {
                    uri = MediaStore.Audio.Media.getContentUriForPath(path);
                    where = MediaStore.Audio.Media.DATA + "=?";
                    selectionArgs = new String[]{path};
                }

                try {
                    trackCursor = resolver.query(uri, projection, where, selectionArgs, null);
                    if (trackCursor != null) {
                        // An unknown path leaves the queue as it was and still tries to play the
                        // file below.
                        if (trackCursor.getCount() == 0) {
                            trackCursor.close();
                            trackCursor = null;
                        } else {
                            trackCursor.moveToNext();
                            ensurePlayListCapacity(1);
                            // A found track replaces the whole queue with that single item at
                            // position 0.
                            playlistLength = 1;
                            playlist[0] = trackCursor.getLong(IDCOL);
                            playPos = 0;
                        }
                    }
                } catch (UnsupportedOperationException ignored) {
                }
            }

            currentPath = path;
            try {
                try {
                    // Reset puts the MediaPlayer back into the idle state, which setDataSource
                    // requires; clearing the prepared listener avoids callbacks meant for an
                    // earlier source.
                    player.player.reset();
                    player.player.setOnPreparedListener(null);
                    if (currentPath.startsWith("content://")) {
                        player.player.setDataSource(this, Uri.parse(currentPath));
                    } else {
                        player.player.setDataSource(currentPath);
                    }

                    player.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // prepare blocks until the source can play, so initialized is only set once it
                    // can.
                    player.player.prepare();
                    player.player.setOnCompletionListener(player.completionListener);
                    player.player.setOnErrorListener(player.errorListener);
                    // With the system equalizer chosen, the audio effect panel is told about the
                    // new session id.
                    if (systemEqEnabled) {
                        Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, player.player.getAudioSessionId());
                        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, this.getPackageName());
                        sendBroadcast(intent);
                    }

                    player.initialized = true;

                } catch (IOException e) {
                    // The failure is counted and skipped once, below.
                    player.initialized = false;
                } catch (IllegalArgumentException e) {
                    player.initialized = false;
                    if (player.initialized) {
                        closeCurrentTrack(true);
                        int i = playFailCount;
                        playFailCount = i + 1;
                        if ((i >= 10 || playlistLength <= 1) && !player.initialized && playFailCount != 0) {
                            playFailCount = 0;
                            if (showPlayErrors) {
                                Toast.makeText(this, R.string.play_failed, Toast.LENGTH_SHORT).show();
                            }
                        }

                        playNext(false, true);
                        if (!player.initialized && playFailCount != 0) {
                            playFailCount = 0;
                            if (showPlayErrors) {
                                Toast.makeText(this, R.string.play_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                // Shared outcome handling: success clears the failure count; a failure closes the
                // track and skips to the next one.
                if (player.initialized) {
                    playFailCount = 0;
                } else {
                    closeCurrentTrack(true);
                    int i = playFailCount;
                    playFailCount = i + 1;
                    // Skipping goes through playNext, reloadCurrentTrack and back into openPath,
                    // so a run of broken files keeps skipping until eleven consecutive failures or
                    // a one-track queue stop it. Example: with a count of 0 and five tracks the
                    // first failure skips ahead; with restoreQueue's 20 it goes straight to the
                    // error toast.
                    if (i < 10 && playlistLength > 1) {
                        playNext(false, true);
                        if (!player.initialized && playFailCount != 0) {
                            playFailCount = 0;
                            if (showPlayErrors) {
                                Toast.makeText(this, R.string.play_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (!player.initialized && playFailCount != 0) {
                        playFailCount = 0;
                        if (showPlayErrors) {
                            Toast.makeText(this, R.string.play_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure only closes the track, without counting or skipping.
                e.printStackTrace();
                closeCurrentTrack(true);
            }
        }
    }

    /**
     * Grows the queue array to twice the requested size and copies the old entries. Example: a
     * 10-slot array asked for 11 gets 22 slots, so appends one at a time rarely reallocate.
     */
    private void ensurePlayListCapacity(int size) {
        if (playlist == null || size > playlist.length) {
            long[] b = new long[size * 2];
            int n = playlist != null ? playlist.length : playlistLength;

            for (int j = 0; j < n; j++) {
                b[j] = playlist[j];
            }

            playlist = b;
        }
    }

    /**
     * Requests audio focus and starts the prepared track with a fade-in, announcing
     * PLAYSTATE_CHANGED only on a change from stopped to playing. With no prepared track and an
     * empty queue, it switches to auto shuffle, which fills the queue and starts playing.
     */
    private void playTrack() {
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (!isLollipopOrLater) {
            // Before Lollipop the media button receiver is registered again on every play, so this
            // app receives hardware buttons after another app took them.
            audioManager.registerMediaButtonEventReceiver(new ComponentName(this.getPackageName(),
                    MediaButtonIntentReceiver.class.getName()));
        }

        if (player.initialized) {
            long duration = player.getDuration();

            // Playing from the last two seconds of a track longer than two seconds advances first.
            // Example: at 179000 ms of a 180000 ms track the limit is 178000, so the next track
            // starts.
            if (repeatMode != REPEAT_CURRENT && duration > 2000
                    && player.getPosition() >= duration - 2000) {
                playNext(true, true);
            }

            player.player.start();
            playerHandler.removeMessages(FADEDOWN);
            // Cancels a pending fade-down and ramps the volume from its current level to full.
            playerHandler.sendEmptyMessage(FADEUP);
            updateShakeSensor();
            // playing is false after a stopping close or pause, so a plain resume notifies
            // listeners once.
            if (!playing) {
                playing = true;
                notifyChange(PLAYSTATE_CHANGED);
            }
            updateNotification();
            return;
        }

        if (playlistLength <= 0) {
            applyShuffleMode(SHUFFLE_AUTO);
        }
    }

    /**
     * Pauses while keeping the notification on screen, still arming the six-minute idle shutdown;
     * the shake listener is removed even if nothing was playing.
     */
    private void pauseTemporarily() {
        synchronized (this) {
            // A pending fade-up would otherwise keep raising the volume of a paused player.
            playerHandler.removeMessages(FADEUP);
            if (isPlaying()) {
                player.player.pause();
                scheduleIdleStop(false);
                playing = false;
                notifyChange(PLAYSTATE_CHANGED);
                saveBookmark();
            }

            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorRegistered = false;
            }

        }
    }

    /**
     * Restarts the six-minute idle countdown and, when asked, removes the foreground notification.
     */
    private void scheduleIdleStop(boolean removeNotification) {
        shutdownHandler.removeCallbacksAndMessages(null);
        shutdownHandler.sendMessageDelayed(shutdownHandler.obtainMessage(), 6 * 60000L);
        if (removeNotification) {
            stopForeground(true);
        }
    }

    /**
     * Pauses without arming the idle shutdown and redraws the notification so it shows the play
     * state.
     */
    public void pauseWithNotificationVisible() {
        synchronized (this) {
            playerHandler.removeMessages(FADEUP);
            if (isPlaying()) {
                player.player.pause();
                playing = false;
                notifyChange(PLAYSTATE_CHANGED);
                saveBookmark();
                updateNotification();
            }

            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorRegistered = false;
            }

        }
    }

    /**
     * Pauses, arms the idle shutdown and removes the foreground notification.
     */
    private void pausePlayback() {
        synchronized (this) {
            playerHandler.removeMessages(FADEUP);
            if (isPlaying()) {
                player.player.pause();
                enterIdleState();
                playing = false;
                notifyChange(PLAYSTATE_CHANGED);
                saveBookmark();
            }

            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorRegistered = false;
            }

        }
    }

    /**
     * Restarts the six-minute countdown and removes the notification; used when playback stops at
     * the queue end or by a pause.
     */
    private void enterIdleState() {
        shutdownHandler.removeCallbacksAndMessages(null);
        shutdownHandler.sendMessageDelayed(shutdownHandler.obtainMessage(), 6 * 60000L);
        stopForeground(true);
    }

    /**
     * For podcasts, stores the playback position as the track's bookmark in the media store. A
     * write is skipped when the position lies strictly within 10 seconds on either side of the
     * stored bookmark; positions in the first 15 seconds or the last 10 seconds are stored as 0.
     * SQLite errors are ignored.
     */
    private void saveBookmark() {
        try {
            if (isPodcast()) {
                long position = getPosition();

                long bookmark = getBookmark();

                long duration = getDuration();
                // Example: bookmark 60000 and position 65000 skip the write; position 120000 in an
                // hour-long episode stores 120000.
                if ((position < bookmark && position + 10000 > bookmark) || (position > bookmark && position - 10000 < bookmark)) {
                    // existing bookmark is close enough
                } else {
                    // we're sufficiently far away from the old bookmark location, so create a new one
                    if (position < 15000 || position + 10000 > duration) {
                        // but not at the beginning or end
                        position = 0;
                    }

                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put("bookmark", position);
                    ContentResolver resolver = getContentResolver();
                    // The row id comes from the loaded cursor, so this must run before
                    // closeCurrentTrack drops it.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackCursor.getLong(IDCOL));
                    resolver.update(uri, contentvalues, null, null);
                }
            }
        } catch (SQLiteException ignored) {
        }
    }

    /**
     * Resets the player if prepared and drops the path and track row. True also arms the idle
     * shutdown, removes the notification and clears the play flag; false only leaves the
     * foreground state and keeps the notification and play flag while another track is loaded.
     */
    private void closeCurrentTrack(boolean removeNotificationIfStopped) {
        if (player.initialized) {
            player.reset();
        }

        currentPath = null;
        if (trackCursor != null) {
            trackCursor.close();
            trackCursor = null;
        }

        if (removeNotificationIfStopped) {
            enterIdleState();
        } else {
            stopForeground(false);
        }

        if (removeNotificationIfStopped) {
            playing = false;
        }

    }

    /**
     * Loads the row for the id at playPos and opens it through its content URI, seeking podcasts
     * to 5 seconds before their bookmark. An empty queue only drops the cursor; any exception is
     * printed and leaves the track closed.
     */
    private void reloadCurrentTrack() {
        synchronized (this) {
            try {
                if (trackCursor != null) {
                    trackCursor.close();
                    trackCursor = null;
                }

                if (playlistLength != 0) {
                    // closeCurrentTrack clears the cursor, so the query must come after it;
                    // openPath then sees the new row and skips its own lookup.
                    closeCurrentTrack(false);

                    String trackIndex = String.valueOf(playlist[playPos]);
                    trackCursor = getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Audio.Media._ID + "=" + trackIndex,
                            null, null);

                    if (trackCursor != null) {
                        trackCursor.moveToFirst();
                        openPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + trackIndex);
                        if (isPodcast()) {
                            // Example: a bookmark of 60000 resumes at 55000; a bookmark of 0 gives
                            // -5000, which seekTo clamps to 0.
                            seekTo(getBookmark() - 5000);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Rebuilds the queue, position, shuffle history and modes from the saved preferences.
     */
    private void restoreQueue() {
        int id = cardId;
        if (prefs.contains("cardid")) {
            // The default ~cardId can never equal cardId, but it is only used when the key is
            // present.
            id = prefs.getInt("cardid", ~cardId);
        }

        String q = null;
        if (id == cardId) {
            q = prefs.getString("queue", "");
        }

        int qlen = q != null ? q.length() : 0;
        // Decodes the queue saved by saveQueue, lowest hexadecimal digit first. Example: "c21;0;"
        // gives 12, then 2 shifted by 4 and 1 shifted by 8, totalling 300, followed by 0.
        if (qlen > 1) {
            int plen = 0;
            int n = 0;
            int shift = 0;
            for (int i = 0; i < qlen; i++) {
                char c = q.charAt(i);
                if (c == ';') {
                    ensurePlayListCapacity(plen + 1);
                    playlist[plen] = n;
                    plen++;
                    n = 0;
                    shift = 0;
                } else {
                    if (c >= '0' && c <= '9') {
                        n += ((c - '0') << shift);
                    } else if (c >= 'a' && c <= 'f') {
                        n += ((10 + c - 'a') << shift);
                    } else {
                        // bogus queue data
                        plen = 0;
                        break;
                    }
                    shift += 4;
                }
            }

            playlistLength = plen;
            int pos = prefs.getInt("curpos", 0);
            // A saved position outside the decoded queue discards the queue.
            if (pos < 0 || pos >= playlistLength) {
                playlistLength = 0;
                return;
            }

            playPos = pos;
            Cursor cursor = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                    "_id=" + playlist[playPos], null, null);
            // When the saved track is not found yet, it waits three seconds and queries once more,
            // which blocks the calling thread; a missing storage permission shows a toast and
            // stops the restore.
            if (cursor == null || cursor.getCount() == 0) {
                SystemClock.sleep(3000L);
                try {
                    cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                            "_id=" + playlist[playPos], null, null);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.sd_permi), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            // A count of 20 makes a failed open stop immediately instead of skipping through the
            // restored queue, and showPlayErrors lets that failure show a toast.
            playFailCount = 20;
            showPlayErrors = true;
            reloadCurrentTrack();
            showPlayErrors = false;
            // An unplayable restored track discards the whole queue.
            if (!player.initialized) {
                playlistLength = 0;
                return;
            }

            long seekpos = prefs.getLong("seekpos", 0L);
            // The saved position is used only if it lies within the track; otherwise playback
            // starts at 0.
            seekTo(seekpos >= 0 && seekpos < getDuration() ? seekpos : 0L);

            int repmode = prefs.getInt("repeatmode", REPEAT_NONE);
            // Unknown stored repeat or shuffle values fall back to none.
            if (repmode != REPEAT_ALL && repmode != REPEAT_CURRENT) {
                repmode = REPEAT_NONE;
            }
            repeatMode = repmode;

            int shufmode = prefs.getInt("shufflemode", SHUFFLE_NONE);
            if (shufmode != SHUFFLE_AUTO && shufmode != SHUFFLE_NORMAL) {
                shufmode = SHUFFLE_NONE;
            }

            if (shufmode != SHUFFLE_NONE) {
                q = prefs.getString("history", "");
                qlen = q != null ? q.length() : 0;
                if (qlen > 1) {
                    shuffleHistory.clear();
                    n = 0;
                    shift = 0;
                    for (int i = 0; i < qlen; i++) {
                        char c = q.charAt(i);
                        if (c == ';') {
                            // A history entry that points past the queue discards the whole
                            // history.
                            if (n >= playlistLength) {
                                // bogus history data
                                shuffleHistory.clear();
                                break;
                            }
                            shuffleHistory.add(n);
                            n = 0;
                            shift = 0;
                        } else {
                            if (c >= '0' && c <= '9') {
                                n += ((c - '0') << shift);
                            } else if (c >= 'a' && c <= 'f') {
                                n += ((10 + c - 'a') << shift);
                            } else {
                                // bogus history data
                                shuffleHistory.clear();
                                break;
                            }
                            shift += 4;
                        }
                    }
                }
            }

            // Auto shuffle cannot continue without the list of music ids, so it falls back to no
            // shuffle.
            if (shufmode == SHUFFLE_AUTO && !loadAllSongIds()) {
                shufmode = SHUFFLE_NONE;
            }
            shuffleMode = shufmode;
        }
    }

    /**
     * Steps back one track: normal shuffle returns to the last position in the history, doing
     * nothing when the history is empty; other modes go to the previous index, wrapping from the
     * first track to the last. The track is loaded and only started when forcePrevious is set.
     */
    private void playPrevious(boolean forcePrevious) {
        synchronized (this) {
            if (shuffleMode == SHUFFLE_NORMAL) {
                final int shuffleSize = shuffleHistory.size();
                if (shuffleSize == 0) {
                    return;
                }

                playPos = shuffleHistory.remove(shuffleSize - 1);
            } else if (playPos > 0) {
                playPos--;
            } else {
                playPos = playlistLength - 1;
            }

            saveBookmark();
            closeCurrentTrack(false);
            reloadCurrentTrack();
            if (forcePrevious) {
                playTrack();
            }

            notifyChange(META_CHANGED);
        }
    }

    /**
     * Advances to the next track, choosing it by shuffle mode and repeat mode; force means the
     * user asked, so the queue restarts instead of stopping at its end. An empty queue does
     * nothing.
     */
    private void playNext(boolean force, boolean startPlayback) {
        synchronized (this) {
            if (playlistLength <= 0) {
                return;
            }

            if (shuffleMode == SHUFFLE_NORMAL) {

                // The track being left is recorded as played, and the history is trimmed back to
                // MAX_HISTORY_SIZE.
                if (playPos >= 0) {
                    shuffleHistory.add(playPos);
                }

                if (shuffleHistory.size() > MAX_HISTORY_SIZE) {
                    shuffleHistory.removeElementAt(0);
                }

                final int currentPlaylistLength = playlistLength;
                int[] unplayedIndices = new int[currentPlaylistLength];
                for (int i = 0; i < currentPlaylistLength; i++) {
                    unplayedIndices[i] = i;
                }

                final int shuffleHistorySize = shuffleHistory.size();
                int unplayedCount = currentPlaylistLength;
                for (int i = 0; i < shuffleHistorySize; i++) {
                    final int playedIdx = shuffleHistory.get(i);
                    if (playedIdx < currentPlaylistLength && unplayedIndices[playedIdx] >= 0) {
                        unplayedCount--;
                        unplayedIndices[playedIdx] = -1;
                    }
                }

                // When every track is in the history, playback restarts over the full queue only
                // with repeat-all or force; otherwise it stops and announces the stop.
                if (unplayedCount <= 0) {
                    if (repeatMode == REPEAT_ALL || force) {
                        for (int i = 0; i < currentPlaylistLength; i++) {
                            unplayedIndices[i] = i;
                        }

                        unplayedCount = currentPlaylistLength;
                    } else {
                        enterIdleState();
                        if (playing) {
                            playing = false;
                            notifyChange(PLAYSTATE_CHANGED);
                        }

                        return;
                    }
                }

                // Picks the k-th unplayed track by walking the array and counting only unmarked
                // entries. Example: five tracks, history [0,3], k=2 passes index 1 and 2 and stops
                // at 4.
                int randomSkip = randomPicker.nextRandomIndex(unplayedCount);
                int unplayedTrackIdx = -1;

                while (true) {
                    unplayedTrackIdx++;
                    if (unplayedIndices[unplayedTrackIdx] >= 0) {
                        randomSkip--;
                        if (randomSkip < 0) {
                            break;
                        }
                    }
                }

                playPos = unplayedTrackIdx;
            } else if (shuffleMode == SHUFFLE_AUTO) {

                // Auto shuffle tops up the random window, then moves one step forward in it.
                enqueueRandomTracks();
                playPos++;
            } else if (playPos >= playlistLength - 1) {
                // At the last track with repeat off and no force, playback stops; with
                // repeat-current and no force playPos stays put, so the same track is reloaded.
                if (repeatMode == REPEAT_NONE && !force) {
                    enterIdleState();
                    playing = false;
                    notifyChange(PLAYSTATE_CHANGED);
                    return;
                } else if (repeatMode == REPEAT_ALL || force) {
                    playPos = 0;
                }
            } else {
                playPos++;
            }

            // The outgoing podcast bookmark is saved while its row is still loaded.
            saveBookmark();
            closeCurrentTrack(false);
            reloadCurrentTrack();
            // Counts tracks for the track-based sleep timer.
            if (timeoutBasedTrack) {
                trackCounter++;
            }
            if (startPlayback) {
                playTrack();
            }
            notifyChange(META_CHANGED);
        }
    }

    /**
     * Keeps the auto-shuffle queue as a short window: trims old entries once the current track is
     * past index 10, then appends random music ids until six tracks follow the current one,
     * avoiding recently added ids where possible.
     */
    private void enqueueRandomTracks() {
        boolean notify = false;
        if (playPos > 10) {
            // Example: at playPos 12 entries 0 to 3 are removed and playPos becomes 8.
            removeTracks(0, playPos - 9);
            notify = true;
        }

        // Example: ten tracks with playPos 8 give 7 - 2 = 5 new tracks, so the current one is
        // followed by six.
        int toAdd = 7 - (playlistLength - (playPos < 0 ? -1 : playPos));
        for (int i = 0; i < toAdd; i++) {
            int lookback = shuffleHistory.size();
            while (true) {
                int idx = randomPicker.nextRandomIndex(allSongIds.length);
                boolean recentlyUsed = false;
                // Each collision halves how many recent history entries are checked, so the loop
                // ends once lookback reaches zero and any pick is accepted.
                if (lookback != 0) {
                    final int histsize = shuffleHistory.size();
                    final int maxlook = (lookback < histsize) ? lookback : histsize;
                    final int histstart = histsize - 1;
                    for (int j = 0; j < maxlook; j++) {
                        if (shuffleHistory.get(histstart - j) == idx) {
                            recentlyUsed = true;
                            break;
                        }
                    }
                }

                if (!recentlyUsed) {
                    shuffleHistory.add(idx);
                    if (shuffleHistory.size() > MAX_HISTORY_SIZE) {
                        shuffleHistory.remove(0);
                    }

                    ensurePlayListCapacity(playlistLength + 1);
                    // Requires loadAllSongIds to have filled allSongIds with at least one id,
                    // since the random index is drawn from its length.
                    playlist[playlistLength++] = allSongIds[idx];
                    notify = true;
                    break;
                }

                // try again, looking at fewer recent tracks
                lookback /= 2;
            }
        }

        if (notify) {
            notifyChange(QUEUE_CHANGED);
        }
    }

    /**
     * Loads the ids of all rows flagged as music; returns false when none exist or the query
     * fails, leaving any earlier array in place. The cursor is always closed.
     */
    private boolean loadAllSongIds() {
        ContentResolver resolver = getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
            if (c != null && c.getCount() != 0) {
                final int numResults = c.getCount();
                long[] allSongIds = new long[numResults];
                for (int i = 0; i < numResults; i++) {
                    c.moveToNext();
                    allSongIds[i] = c.getLong(0);
                }

                this.allSongIds = allSongIds;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } catch (Throwable e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }

        }

        return true;
    }

    /**
     * Sets the shuffle mode and saves it. Switching to auto shuffle throws away the queue, fills
     * it with random music and starts playing the first track; without any music it falls back to
     * no shuffle. Setting the current mode again does nothing unless the queue is empty.
     */
    private void applyShuffleMode(int shufflemode) {
        synchronized (this) {
            if (shuffleMode == shufflemode && playlistLength > 0) {
                return;
            }

            shuffleMode = shufflemode;
            if (shuffleMode == SHUFFLE_AUTO) {
                if (loadAllSongIds()) {
                    playlistLength = 0;
                    enqueueRandomTracks();
                    playPos = 0;
                    reloadCurrentTrack();
                    playTrack();
                    notifyChange(META_CHANGED);
                    return;
                } else {
                    shuffleMode = SHUFFLE_NONE;
                }
            }

            saveQueue(false);
        }
    }

    /**
     * Stores the mode as given, without checking the value, and saves it.
     */
    private void applyRepeatMode(int repeatmode) {
        synchronized (this) {
            repeatMode = repeatmode;
            saveQueue(false);
        }
    }

    private int getAudioSessionId() {
        synchronized (this) {
            return player.player.getAudioSessionId();
        }
    }

    private int getQueueSize() {
        synchronized (this) {
            return playlistLength;
        }
    }

    private int getQueuePosition() {
        synchronized (this) {
            return playPos;
        }
    }

    /**
     * Reflects the service's own flag, which can differ from the MediaPlayer's state during
     * transitions.
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * The platform only accepts a session id while the MediaPlayer is idle, before a data source
     * is set.
     */
    public void setAudioSessionId(int sessionId) {
        synchronized (this) {
            player.player.setAudioSessionId(sessionId);
        }
    }

    /**
     * Copies only the live part of the queue.
     */
    private long[] copyQueue() {
        synchronized (this) {
            final int len = playlistLength;
            long[] list = new long[len];
            for (int i = 0; i < len; i++) {
                list[i] = playlist[i];
            }

            return list;
        }
    }

    /**
     * Reads from the loaded track row; getColumnIndexOrThrow throws if the column is missing from
     * projection.
     */
    public String getArtistName() {
        synchronized (this) {
            return trackCursor == null ? null : trackCursor.getString(trackCursor
                    .getColumnIndexOrThrow("artist"));
        }
    }

    private long getArtistId() {
        synchronized (this) {
            return trackCursor == null ? -1 : trackCursor.getLong(trackCursor
                    .getColumnIndexOrThrow("artist_id"));
        }
    }

    public long getAlbumId() {
        synchronized (this) {
            return trackCursor == null ? -1 : trackCursor.getLong(trackCursor
                    .getColumnIndexOrThrow("album_id"));
        }
    }

    private String getAlbumName() {
        synchronized (this) {
            return trackCursor == null ? null : trackCursor
                    .getString(trackCursor
                            .getColumnIndexOrThrow("album"));
        }
    }

    /**
     * Reads the is_podcast column by its position in projection.
     */
    private boolean isPodcast() {
        synchronized (this) {
            return trackCursor != null && trackCursor.getInt(8) > 0;
        }
    }

    /**
     * Reads the bookmark column by position; it is in milliseconds and 0 when no row is loaded.
     */
    private long getBookmark() {
        synchronized (this) {
            if (trackCursor == null) {
                return 0;
            }

            return trackCursor.getLong(9);
        }
    }

    /**
     * Reports -1 while no position is selected or the player is not prepared, so an unopened track
     * counts as no track.
     */
    public long getAudioId() {
        synchronized (this) {
            return playPos < 0 || !player.initialized ? -1 : playlist[playPos];
        }
    }

    public String getTrackName() {
        synchronized (this) {
            return trackCursor == null ? null : trackCursor
                    .getString(trackCursor
                            .getColumnIndexOrThrow("title"));
        }
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    /**
     * Length in milliseconds, or -1 with no prepared track.
     */
    private long getDuration() {
        return player.initialized ? player.getDuration() : -1;
    }

    /**
     * Duration rounded down to whole seconds, for example 185999 ms gives 185; -1 when no track is
     * prepared or the player throws.
     */
    private long getDurationSeconds() {
        try {
            if (player.initialized) {
                return player.getDuration() / 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private long getPosition() {
        return player.initialized ? player.getPosition() : -1;
    }

    /**
     * Loads the default preferences the first time they are needed and reuses them afterwards.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

        }
        return prefs;
    }

    /**
     * Applies a changed preference at once: re-registers the shake sensor, switches between the
     * built-in and system equalizer, updates thresholds and broadcast flags, and arms or cancels
     * the sleep timer.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        System.out.println("load pref called with key " + key);
        getPrefs();
        if ("key_shake".equals(key) || "key_shake_toggle".equals(key)) {
            shakeAction = prefs.getBoolean("key_shake_toggle", false) ? MusicUtils.getshakeactionfrompref(prefs, "key_shake", "No") : "No";
            updateShakeSensor();
        } else if ("key_systemeq".equals(key)) {
            systemEqEnabled = prefs.getBoolean("key_systemeq", false);
            // Choosing the system equalizer releases the built-in effects; turning it off closes
            // the system effect session.
            if (systemEqEnabled) {
                releaseEqualizerHelper();
            } else {
                sendCloseEffectSession();
            }
        } else if ("shake_force".equals(key)) {
            // The same division by ten as in onCreate: 70 gives 7.0.
            shakeThreshold = (prefs.getInt("shake_force", 70) / 10f);
        } else if ("key_scrobble".equals(key)) {
            scrobbleEnabled = prefs.getBoolean("key_scrobble", false);
        } else if ("key_broadcast".equals(key)) {
            broadcastEnabled = prefs.getBoolean("key_broadcast", true);
        } else if ("timeout_enabled".equals(key) || "time_oute".equals(key) || "timeout_based_track".equals(key)) {
            boolean timeoutEnabled = prefs.getBoolean("timeout_enabled", false);
            if (timeoutEnabled) {
                System.out.println("OUR AREA REACHED " + key);
                sleepTimeoutMinutes = timeoutEnabled ? prefs.getInt("time_oute", 0) : 0;
                timeoutBasedTrack = prefs.getBoolean("timeout_based_track", false);
                // Track-based mode cancels any timed sleep message; TRACK_ENDED counts tracks
                // instead.
                if (timeoutBasedTrack) {
                    playerHandler.removeMessages(TIMEOUT);
                }

                if (sleepTimeoutMinutes != 0 && !timeoutBasedTrack) {
                    playerHandler.removeMessages(TIMEOUT);
                    // Minutes become milliseconds: 30 gives 1800000 ms.
                    playerHandler.sendEmptyMessageDelayed(TIMEOUT, sleepTimeoutMinutes * 1000 * 60);
                }
            } else {
                // Disabling the timer, including the TIMEOUT handler clearing the preference,
                // cancels any pending fade and leaves track-based mode.
                playerHandler.removeMessages(TIMEOUT);
                timeoutBasedTrack = false;
            }
        }
    }

    /**
     * Detects shakes from the change in acceleration magnitude, filtered so one noisy sample is
     * damped, and runs the configured action at most once per second. Example: a device at rest
     * reads about 9.8; a jump to 20 gives a delta near 10.2, above the default threshold of 8.0.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            double accel = Math.sqrt(x * x + y * y + z * z);
            double delta = accel - accelLast;
            accelLast = accel;
            // Each sample keeps 90% of the previous filtered value and adds the new change.
            accelFiltered = .9f * accelFiltered + delta;
            if (accelFiltered > shakeThreshold) {
                long now = SystemClock.elapsedRealtime();
                // Samples within a second of the last handled shake are ignored, so one shake
                // triggers one action.
                if (now - lastShakeTime > 1000) {
                    lastShakeTime = now;
                    if (shakeAction.equals("No")) {
                    } else if (shakeAction.equals("Pa")) {
                        // pause playback
                        pausePlayback();
                    } else if (shakeAction.equals("Ne")) {
                        // play next track
                        playNext(true, true);
                    } else if (shakeAction.equals("Pr")) {
                        // play prev track
                        playPrevious(true);
                    } else {
                        System.out.println("unknown action " + shakeAction);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Media session callback used on Lollipop and later; media button intents go to
     * MediaButtonHandler first, then the default callback processes the same intent.
     */
    class SessionCallback extends MediaSession.Callback {
        final MediaPlaybackService service;

        SessionCallback(MediaPlaybackService service) {
            this.service = service;
        }

        @Override
        public final boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            System.out.println("media button");
            MediaButtonHandler.handleMediaButton(service.getApplicationContext(),
                    mediaButtonIntent);
            return super.onMediaButtonEvent(mediaButtonIntent);
        }
    }


}
