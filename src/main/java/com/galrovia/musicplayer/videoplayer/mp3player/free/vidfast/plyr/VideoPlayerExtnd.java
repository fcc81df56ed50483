/*
 * Inflates the controls layout and drives the MediaPlayer kept in MediaMngr. setUp stores the
 * path, screen and title. startVideo releases any earlier player, then creates, prepares
 * (synchronously) and starts a new one. currentState records playing or paused, and
 * setUiWitStateAndScreen updates the button icon and starts or stops a 500 ms loop that refreshes
 * the times and the seek bar. Pause, resume and completion go to the static listener through
 * onEvent, together with this view's path and screen.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.plyr;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.vidUtils;

/**
 * Plays one video file on its surface through MediaMngr, with its title, a play/pause button, a
 * seek bar and the times.
 */
public class VideoPlayerExtnd extends VideoPlayer implements SeekBar.OnSeekBarChangeListener {
    public AudioManager mAudioManager;
    private final SurfaceView surface;
    private final TextView titleView;
    private final TextView currentView;
    private final TextView totalView;
    private final ImageView playButton;
    private final SeekBar seekBar;
    private final Handler handler = new Handler();
    /**
     * Set by setUp and read by startVideo and onEvent, so setUp must be called before startVideo.
     */
    private String path;
    private int screen;
    private int currentState;

    /**
     * Re-posts itself every 500 ms while a player exists. setUiWitStateAndScreen removes it on
     * every state change, so at most one copy runs and it stops whenever the state is not playing.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            MediaPlayer mp = MediaMngr.instance().mediaPlayer;
            if (mp != null) {
                int pos = mp.getCurrentPosition();
                int total = mp.getDuration();
                currentView.setText(vidUtils.toFormattedTime(pos));
                totalView.setText(vidUtils.toFormattedTime(total));
                // Progress is in thousandths, computed in long: at 90000 ms of 360000 ms it is
                // 250. A duration of zero gives 0.
                seekBar.setProgress(total > 0 ? (int) (1000L * pos / total) : 0);
                handler.postDelayed(this, 500);
            }
        }
    };

    public VideoPlayerExtnd(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.video_player_controls, this, true);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        surface = (SurfaceView) findViewById(R.id.surface);
        titleView = (TextView) findViewById(R.id.title);
        currentView = (TextView) findViewById(R.id.current);
        totalView = (TextView) findViewById(R.id.total);
        playButton = (ImageView) findViewById(R.id.start);
        seekBar = (SeekBar) findViewById(R.id.bottom_seek_progress);
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayer mp = MediaMngr.instance().mediaPlayer;
                if (mp == null) {
                    return;
                }
                // The button acts on the stored state, not on the player's own isPlaying, and the
                // listener hears the event before the player changes.
                if (currentState == STATE_PLAYING) {
                    onEvent(EVENT_PAUSE);
                    mp.pause();
                    setUiWitStateAndScreen(STATE_PAUSE);
                } else {
                    onEvent(EVENT_RESUME);
                    mp.start();
                    setUiWitStateAndScreen(STATE_PLAYING);
                }
            }
        });
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                MediaPlayer mp = MediaMngr.instance().mediaPlayer;
                if (mp != null) {
                    mp.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    public void setUp(long id, String path, int screen, String title) {
        this.path = path;
        this.screen = screen;
        titleView.setText(title);
    }

    public void startVideo() {
        // Releasing the shared player first means a new start never leaves an earlier video
        // running.
        VideoPlayer.releaseAllVideos();
        // No focus listener is passed, so later focus changes are not reported to this view.
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        MediaPlayer mp = new MediaPlayer();
        MediaMngr.instance().mediaPlayer = mp;
        try {
            mp.setDataSource(path);
            // The player is given the display now only if the surface already exists and is valid;
            // otherwise surfaceCreated attaches it later.
            if (surface.getHolder().getSurface() != null && surface.getHolder().getSurface().isValid()) {
                mp.setDisplay(surface.getHolder());
            }
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // The UI shows paused first, which stops the progress loop, and then the
                    // listener hears EVENT_COMPLETE.
                    setUiWitStateAndScreen(STATE_PAUSE);
                    onEvent(EVENT_COMPLETE);
                }
            });
            // prepare blocks until the file is ready. If setDataSource or prepare throws, the
            // trace is printed, the new unstarted player stays in MediaMngr, and currentState
            // keeps its old value.
            mp.prepare();
            mp.start();
            setUiWitStateAndScreen(STATE_PLAYING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEvent(int type) {
        if (userAction != null) {
            // The listener's varargs receive no extra objects.
            userAction.onEvent(type, path, screen);
        }
    }

    public void setUiWitStateAndScreen(int state) {
        currentState = state;
        playButton.setImageResource(state == STATE_PLAYING ? R.drawable.widget_music_pause : R.drawable.widget_music_play);
        // Removing before posting keeps repeated calls from stacking several loops.
        handler.removeCallbacks(progress);
        if (state == STATE_PLAYING) {
            handler.post(progress);
        }
    }

    public int getCurrentState() {
        return currentState;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        MediaPlayer mp = MediaMngr.instance().mediaPlayer;
        if (fromUser && mp != null) {
            // Maps the 0..1000 scale back to milliseconds: progress 250 of a 360000 ms video seeks
            // to 90000. The fromUser check stops the loop's own setProgress calls from seeking.
            mp.seekTo((int) ((long) mp.getDuration() * progress / 1000));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
