/*
 * Runs a floating overlay player for one audio URI as a started service. The start action loads
 * the URI into a ServicePlayer, goes foreground and loads album art. The player's async prepare
 * callback then starts playback, shows the duration and begins a self-rescheduling refresh loop
 * through RefreshHandler that moves the seek bar and time text. The overlay is a draggable popup
 * plus a trash target; dropping the popup in the trash, the close or open button, or the
 * notification all end in stopPlayback, after which onDestroy releases the player, abandons audio
 * focus and removes both windows. Seek-bar callbacks share seekPosition, userSeeking and
 * lastSeekTime with the refresh loop, and audio focus changes pause or resume playback.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class fltser extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Holds the "popupexpnd" flag, so the popup's expanded or collapsed state carries over to the
     * next service start.
     */
    SharedPreferences prefs;
    private View popupView, trashView;
    private WindowManager windowManager;

    private ServicePlayer player;
    private final Handler refreshHandler = new RefreshHandler(this);
    private ImageView playButton;

    /**
     * Set only when a transient focus loss paused a playing player; a later focus gain resumes
     * only while it is still true.
     */
    private boolean wasPlayingBeforeFocusLoss;
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener(this);
    /**
     * Elapsed-realtime stamp of the last applied seek, used by seekToPosition as a throttle; zero
     * lets the next seek through.
     */
    private long lastSeekTime;
    /**
     * Track length in milliseconds from the prepared player; until prepare it stays zero, and the
     * progress math then takes its placeholder paths.
     */
    private int duration;
    /**
     * True while a finger is on the seek bar; the refresh loop then leaves the bar alone and shows
     * the seek target.
     */
    private boolean userSeeking = false;
    /**
     * Pending seek target in milliseconds, or -1 for none, in which case the refresh loop reads
     * the player's own position.
     */
    private long seekPosition = -1;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView coverImage;
    private AudioManager audioManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // 1000 is the bar's max set in onCreate, so completion shows a full bar.
        progressBar.setProgress(1000);
        updatePlayIcon();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        popupView = LayoutInflater.from(this).inflate(R.layout.aud_prev_flt, null);

        trashView = LayoutInflater.from(this).inflate(R.layout.bubletrsh, null);
        // Neither overlay takes key focus from the app beneath.
        WindowManager.LayoutParams trashParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Placing the popup from the top-left corner makes params.x and params.y the offsets the
        // drag handler rewrites; it starts 100 pixels down.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(popupView, params);
        trashParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        windowManager.addView(trashView, trashParams);
        final View collapseView = popupView.findViewById(R.id.collapse_view);
        // Restores the last tap-toggled state, expanded by default.
        collapseView.setVisibility(prefs.getBoolean("popupexpnd", true) ? View.VISIBLE : View.GONE);
        progressBar = (SeekBar) popupView.findViewById(R.id.progress);
        // Progress is kept on a fixed 0 to 1000 scale whatever the track length; onProgressChanged
        // and refreshProgress convert to and from milliseconds.
        progressBar.setMax(1000);
        currentTimeView = (TextView) popupView.findViewById(R.id.currenttime);
        totalTimeView = (TextView) popupView.findViewById(R.id.totaltime);
        playButton = (ImageView) popupView.findViewById(R.id.play_btn);
        playButton.setOnClickListener(new PlayPauseClickListener(this));
        coverImage = (ImageView) popupView.findViewById(R.id.img_cover);
        ImageView closeButton = (ImageView) popupView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new CloseClickListener(this));
        ImageView openButton = (ImageView) popupView.findViewById(R.id.open_button);
        openButton.setOnClickListener(new OpenAppClickListener(this));

        final View root = popupView.findViewById(R.id.root_container);
        root.setOnTouchListener(new View.OnTouchListener() {
            // Drag state lives in the listener itself and is reset on every ACTION_DOWN.
            private int startLayoutX;
            private int moveDistanceX;
            private float downRawX, downRawY;
            private int startLayoutY;
            private int moveDistanceY;
            private boolean dragStarted = false;
            private boolean inTrash = false;
            private int screenHeight = 0;
            private int[] trashLocation = new int[2];
            private int trashWidth = 0;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records where the window and finger started, so moves apply a delta, and
                        // measures the trash target once per gesture for the hit test.
                        startLayoutX = params.x;
                        startLayoutY = params.y;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        trashView.setVisibility(View.GONE);
                        dragStarted = false;
                        inTrash = false;
                        trashView.getLocationOnScreen(trashLocation);
                        trashWidth = trashView.getWidth();
                        screenHeight = abyutils.getScreenHeight(windowManager);
                        return true;
                    case MotionEvent.ACTION_UP:
                        moveDistanceX = (int) Math.abs(event.getRawX() - downRawX);
                        moveDistanceY = (int) Math.abs(event.getRawY() - downRawY);
                        // Movement under 20 pixels on both axes counts as a tap, which flips the
                        // collapse view and saves the new state. For example, a release 12 px
                        // right and 5 px down toggles, while 30 px right neither toggles nor,
                        // being under the 50 px drag threshold, moves the window.
                        if (moveDistanceX < 20 && moveDistanceY < 20) {
                            if (isCollapsed(fltser.this)) {
                                prefs.edit().putBoolean("popupexpnd", true).apply();
                                collapseView.setVisibility(View.VISIBLE);
                            } else {
                                collapseView.setVisibility(View.GONE);
                                prefs.edit().putBoolean("popupexpnd", false).apply();
                            }
                        }
                        // Releasing inside the trash stops the service; otherwise the popup stays
                        // where it was dropped.
                        trashView.setVisibility(View.INVISIBLE);
                        dragStarted = false;
                        if (inTrash) {
                            stopPlayback();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        moveDistanceX = (int) Math.abs(event.getRawX() - downRawX);
                        moveDistanceY = (int) Math.abs(event.getRawY() - downRawY);
                        // A drag begins only past 50 pixels on either axis, so small jitter during
                        // a tap never moves the window.
                        if (moveDistanceX > 50 || moveDistanceY > 50) {
                            if (!dragStarted) {
                                trashView.setVisibility(View.VISIBLE);
                                dragStarted = true;
                            }
                            // The finger counts as in the trash when it is below the trash
                            // window's top edge and within its horizontal span; the background is
                            // swapped only when that state changes.
                            if (trashLocation[1] < event.getRawY() && event.getRawX() > trashLocation[0] && event.getRawX() < trashLocation[0] + trashWidth) {
                                if (!inTrash) {
                                    trashView.setBackgroundResource(R.drawable.flot_trash_bg_act);
                                }
                                inTrash = true;
                            } else {
                                if (inTrash) {
                                    trashView.setBackgroundResource(R.drawable.flot_trash_bg);
                                }
                                inTrash = false;
                            }
                            // Position follows the total finger offset from the gesture start, not
                            // the last move, so no drift builds up; a start x of 0 and a finger
                            // now 80 px right gives x 80.
                            params.x = startLayoutX + (int) (event.getRawX() - downRawX);
                            params.y = startLayoutY + (int) (event.getRawY() - downRawY);
                            windowManager.updateViewLayout(popupView, params);
                        }
                        return true;
                }
                return false;
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The player is its own prepared listener, which calls handlePrepared; errors and
        // completion go to this service.
        if (player == null) {
            player = new ServicePlayer();
            player.service = this;
            player.setOnPreparedListener(player);
            player.setOnErrorListener(player.service);
            player.setOnCompletionListener(player.service);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing message 1 ends the refresh loop before the views it updates are torn down.
        if (refreshHandler != null) refreshHandler.removeMessages(1);
        if (player != null) {
            player.release();
            player = null;
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        if (windowManager != null) {
            if (popupView != null) windowManager.removeView(popupView);
            if (trashView != null) windowManager.removeView(trashView);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer go on to call onCompletion, which fills the bar and
        // resets the play icon.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Converts the bar value to milliseconds; progress 250 on a 240000 ms track gives
            // 60000, shown as one minute. With duration still zero the result is zero and the time
            // text is left as it was.
            seekPosition = (long) progress * duration / 1000;
            if (seekPosition >= 0 && duration > 0) {
                currentTimeView.setText(MusicUtils.makeTimeString(this, seekPosition / 1000));
            }
            // A non-forced seek, throttled to one per 800 ms while the thumb moves.
            seekToPosition(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only the start and stop actions are handled; any other action falls through to the
            // return.
            switch (intent.getAction()) {
                case "com.galrovia.musicplayer.videoplayer.mp3player.free.ACTION_START":
                    String uri = intent.getStringExtra("uri");
                    // A missing id becomes "-1" in the album-art URI.
                    String albumId = String.valueOf(intent.getLongExtra("id", -1));
                    startingService(uri);

                    // Tapping the notification sends the stop action back to this same service,
                    // which routes it to stopPlayback.
                    ComponentName thisService = new ComponentName(this, fltser.class);
                    Intent intentToStop = new Intent("com.galrovia.musicplayer.videoplayer.mp3player.free.ACTION_STOP");
                    intentToStop.setComponent(thisService);

                    startForeground(9938, new Notification.Builder(fltser.this)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.touchstop))
                            .setSmallIcon(R.drawable.def_img_sml)
                            .setContentIntent(PendingIntent.getService(fltser.this, 0, intentToStop, 0))
                            .build());
                    try {
                        if (coverImage != null)
                            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, coverImage, abyutils.optionsroundimg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "com.galrovia.musicplayer.videoplayer.mp3player.free.ACTION_STOP":
                    stopPlayback();
                    break;
            }
        }
        // The system does not recreate the service after killing it; a new start action is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Clearing the throttle lets the first drag step seek right away.
        lastSeekTime = 0;
        userSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The throttle is cleared so the final seek always applies.
        lastSeekTime = 0;
        seekToPosition(true);
        // The target is cleared after the final seek so the refresh loop goes back to the player's
        // own position.
        seekPosition = -1;
        userSeeking = false;
    }

    /**
     * Keeps at most one refresh pending by removing any queued one before sending the new message,
     * so repeated calls restart the delay instead of running parallel loops.
     */
    public void queueNextRefresh(long delay) {
        if (refreshHandler != null) {
            Message message = refreshHandler.obtainMessage(1);
            refreshHandler.removeMessages(1);
            refreshHandler.sendMessageDelayed(message, delay);
        }
    }

    public void startingService(String uri) {
        try {
            // setDataSource needs an idle player, so a prepared one is stopped and any one reset
            // first.
            if (player.prepared) {
                player.stop();
            }
            player.reset();
            player.prepared = false;
            player.setDataSource(player.service, Uri.parse(uri));
            // Playback starts later, in onPrepared through handlePrepared; any failure in these
            // steps tears the service down.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlayback();
        }
    }

    private void stopPlayback() {
        // Stopping the service leads to onDestroy, which releases the player and removes both
        // overlay windows; stopForeground(true) also removes the notification.
        stopSelf();
        stopForeground(true);
    }

    static void handlePrepared(fltser service, MediaPlayer mp) {
        // A null player means onDestroy already ran, so a late prepare callback does nothing.
        if (service.player != null) {
            service.player = (ServicePlayer) mp;
            service.player.start();

            if (service.player != null) {
                service.duration = service.player.getDuration();
                // The bar is made visible only once a nonzero duration is known; a zero duration
                // also keeps refreshProgress on its placeholder path.
                if (service.duration != 0) {
                    service.progressBar.setVisibility(View.VISIBLE);
                    service.totalTimeView.setText(MusicUtils.makeTimeString(service, service.duration / 1000));
                }
                // Seek events are wired only after prepare, so the bar cannot seek an unprepared
                // player.
                service.progressBar.setOnSeekBarChangeListener(service);
                service.audioManager.requestAudioFocus(service.audioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // Starts the refresh loop after 200 ms.
                service.queueNextRefresh(200);
                service.updatePlayIcon();
            }
        }
    }

    private void seekToPosition(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // A forced seek needs 200 ms since the last applied one and a drag seek 800 ms; a call
        // inside the window is dropped, not deferred. With the last seek at 10000 ms, a drag step
        // at 10500 is skipped and one at 10900 seeks.
        if (now - lastSeekTime > (force ? 200 : 800)) {
            lastSeekTime = now;
            try {
                if (player != null) {
                    player.seekTo((int) seekPosition);
                    // When no drag is active the display refreshes at once and the target is
                    // dropped; during a drag seekPosition stays set so the refresh loop keeps
                    // showing it.
                    if (!userSeeking) {
                        refreshProgress();
                        seekPosition = -1;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    //Refresh according to player state, returns the delay until the next refresh
    @SuppressWarnings("ConstantConditions")
    private long refreshProgress() {
        long pos;
        long delay = 500;

        if (player == null) {
            return delay;
        }

        try {
            // A pending seek target takes priority over the player's reported position.
            if (seekPosition < 0) pos = player.getCurrentPosition();
            else pos = seekPosition;
            if (pos >= 0 && duration > 0) {
                currentTimeView.setText(MusicUtils.makeTimeString(this, pos / 1000));

                // Maps milliseconds to the 0 to 1000 bar; pos 60000 of 240000 gives 250.
                int progress = (int) (1000 * pos / duration);
                if (!userSeeking) progressBar.setProgress(progress);
                // While paused, each refresh flips the time text's visibility and the next one
                // comes in 500 ms, which makes it blink; during a drag it stays visible.
                if (!player.isPlaying()) {
                    // Blink the current time while paused
                    if (userSeeking) currentTimeView.setVisibility(View.VISIBLE);
                    else currentTimeView.setVisibility(
                            currentTimeView.getVisibility() != View.INVISIBLE ? View.INVISIBLE : View.VISIBLE);
                    return 500;
                } else {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a usable position or duration the text shows a placeholder and the bar
                // is filled.
                currentTimeView.setText("--:--");
                if (!userSeeking) progressBar.setProgress(1000);
            }
            // Waits until the next whole second of playback so the time text turns over on time;
            // pos 61300 gives 700.
            delay = 1000 - pos % 1000;
            int width = progressBar.getWidth();
            // An unmeasured bar falls back to 320 pixels so the division below is never by zero.
            if (width == 0) width = 320;
            // smoothTime is how long one pixel of bar width lasts; when it is no longer than the
            // wait, the loop runs at that pace instead, floored at 20 ms. With 320 px, a 240000 ms
            // track gives 750, so 700 stands, while a 120000 ms track gives 375, which replaces
            // it.
            long smoothTime = duration / width;
            if (smoothTime <= delay) {
                if (smoothTime < 20) delay = 20;
                else delay = smoothTime;
            }
        } catch (Exception ignored) {
            // Any failure while reading the player falls back to a half-second refresh.
            delay = 500;
        }

        return delay;
    }

    //Request audio focus and resume the player
    static void resumePlayback(fltser service) {

        // The refresh loop is queued again here because updatePlayIcon cancels it whenever
        // playback is not running.
        if (service.audioManager == null || service.player == null) {
            return;
        }

        try {
            service.audioManager.requestAudioFocus(service.audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            service.player.start();
            service.queueNextRefresh(200);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * MediaPlayer that carries its owning service and a prepared flag, so startingService knows
     * whether stop() may be called before reset.
     */
    private static class ServicePlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {
        fltser service;
        boolean prepared = false;

        @Override
        public final void onPrepared(MediaPlayer mp) {
            // The flag is set before handlePrepared so the next load stops this player first.
            prepared = true;
            fltser.handlePrepared(service, mp);
        }
    }

    static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        final fltser service;

        AudioFocusListener(fltser service) {
            this.service = service;
        }

        /**
         * Transient losses, duckable ones included, pause only a playing player and remember that;
         * a permanent loss pauses and forgets, so a later gain does not resume; a gain resumes
         * only what a transient loss paused. The play icon is updated after every change.
         */
        public final void onAudioFocusChange(int focusChange) {
            // With no player left, focus is handed back and nothing else is done.
            if (service.player == null) {
                service.audioManager.abandonAudioFocus(this);
                return;
            }
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (service.player.isPlaying()) {
                        service.wasPlayingBeforeFocusLoss = true;
                        service.player.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    service.wasPlayingBeforeFocusLoss = false;
                    service.player.pause();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (service.wasPlayingBeforeFocusLoss) {
                        service.wasPlayingBeforeFocusLoss = false;
                        resumePlayback(service);
                    }
                    break;
            }
            service.updatePlayIcon();
        }
    }

    class RefreshHandler extends Handler {
        final fltser service;

        RefreshHandler(fltser service) {
            this.service = service;
        }

        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // Each refresh schedules the next after the delay refreshProgress computes,
                    // forming a loop that runs until message 1 is removed.
                    service.queueNextRefresh(service.refreshProgress());
            }
        }
    }

    class PlayPauseClickListener implements View.OnClickListener {
        final fltser service;

        PlayPauseClickListener(fltser service) {
            this.service = service;
        }

        /**
         * Resuming goes through resumePlayback so focus is requested and the refresh loop
         * restarted; pausing only pauses, and updatePlayIcon then cancels the loop.
         */
        public final void onClick(View v) {
            if (service.player == null) {
                return;
            }
            if (!service.player.isPlaying()) {
                resumePlayback(service);
            } else {
                service.player.pause();
            }
            service.updatePlayIcon();
        }
    }

    class CloseClickListener implements View.OnClickListener {
        final fltser service;

        CloseClickListener(fltser service) {
            this.service = service;
        }

        @Override
        public void onClick(View v) {
            service.stopPlayback();
        }

    }

    class OpenAppClickListener implements View.OnClickListener {
        final fltser service;

        OpenAppClickListener(fltser service) {
            this.service = service;
        }

        @Override
        public void onClick(View v) {
            // A service has no activity task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK; the overlay is then stopped.
            Intent intent = new Intent(service, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopPlayback();
        }

    }

    /**
     * Shows pause while playing and play otherwise; when not playing it also cancels any pending
     * refresh, ending the loop until resumePlayback queues it again.
     */
    private void updatePlayIcon() {
        if (playButton != null) {
            if (player.isPlaying()) {
                playButton.setImageResource(R.drawable.widget_music_pause);
            } else {
                playButton.setImageResource(R.drawable.widget_music_play);
                refreshHandler.removeMessages(1);
            }
        }
    }

    /**
     * A missing popup counts as collapsed; otherwise a GONE collapse view means collapsed. The tap
     * handler uses this to pick which way to toggle.
     */
    static boolean isCollapsed(fltser service) {
        return service.popupView == null ||
                service.popupView.findViewById(R.id.collapse_view).getVisibility() == View.GONE;
    }
}
