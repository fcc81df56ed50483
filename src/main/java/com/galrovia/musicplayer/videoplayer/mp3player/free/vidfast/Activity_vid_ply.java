/*
 * Plays one video chosen from a list passed in the launching intent, and pauses it when a headset
 * is unplugged or the activity goes to the background. loadVideoFromIntent reads the list and
 * start index, wires the VideoPlayerExtnd view and starts playback, and onNewIntent repeats it for
 * a new intent. onPause pauses the shared MediaMngr player and, if it was in state 2, sets
 * resumeAfterPause so that onResume restarts it through PlayResumeTask. HeadsetReceiver is
 * registered in onResume and unregistered in onPause. It uses headsetConnected, seeded in
 * onCreate, to act only on a change from connected to disconnected.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.plyr.Actionmore;
import com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.plyr.MediaMngr;
import com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.plyr.VideoPlayer;
import com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.plyr.VideoPlayerExtnd;

import java.util.ArrayList;

public class Activity_vid_ply extends AppCompatActivity implements Actionmore {

    /**
     * Index into videoList of the video being played, taken from the intent extra and 0 when the
     * extra is absent.
     */
    private int currentPosition = 0;
    private HeadsetReceiver headsetReceiver;

    /**
     * headsetConnected holds the last known headset state. resumeAfterPause is set only by onPause
     * when playback was in state 2, and onResume clears it once it has acted on it.
     */
    private boolean headsetConnected = false, resumeAfterPause = false;
    /**
     * Created while the activity is built on the main thread, so PlayResumeTask posted here runs
     * on the main thread.
     */
    private Handler handler = new Handler();

    private SharedPreferences preferences;

    private ArrayList<VideoItem> videoList;
    private VideoPlayerExtnd videoPlayer;
    private int videoRatio;

    /**
     * Listens for wired headset plug broadcasts, whose "state" extra is 0 for unplugged and 1 for
     * plugged. Any other value, including the -1 default, is ignored.
     */
    private class HeadsetReceiver extends BroadcastReceiver{
        final Activity_vid_ply outerActivity;

        private HeadsetReceiver(Activity_vid_ply activity){
            this.outerActivity = activity;
        }

        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        // Acts only on a change from connected to disconnected, so a state-0
                        // broadcast that arrives while no headset was known, such as the sticky
                        // one delivered on registration, leaves playback alone.
                        if (this.outerActivity.headsetConnected) {
                            this.outerActivity.headsetConnected = false;
                            try {
                                // These are the same three steps as in onPause: send event 3,
                                // pause the MediaMngr player, then set UI state 5. If nothing is
                                // playing, only the flag changes.
                                if (MediaMngr.instance().mediaPlayer.isPlaying()) {
                                    this.outerActivity.videoPlayer.onEvent(3);
                                    MediaMngr.instance().mediaPlayer.pause();
                                    this.outerActivity.videoPlayer.setUiWitStateAndScreen(5);
                                    return;
                                }
                                return;
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                return;
                            }
                        }
                        return;
                    case 1:
                        this.outerActivity.headsetConnected = true;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Restarts playback after the delay posted in onResume by reversing the pause steps: send
     * event 4, call start, then set UI state 2. It does nothing once the activity is finishing.
     */
    class PlayResumeTask implements Runnable {
        final Activity_vid_ply outerActivity;

        PlayResumeTask(Activity_vid_ply activity) {
            this.outerActivity = activity;
        }

        public final void run() {
            if (!this.outerActivity.isFinishing()) {
                try {
                    this.outerActivity.videoPlayer.onEvent(4);
                    MediaMngr.instance().mediaPlayer.start();
                    this.outerActivity.videoPlayer.setUiWitStateAndScreen(2);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Finishes the activity when the list extra is missing or empty.
     */
    private void loadVideoFromIntent() {
        this.videoList = getIntent().getParcelableArrayListExtra(abyutils.key_vid_list);
        if (this.videoList == null) {
            finish();
        } else if (this.videoList.size() <= 0) {
            finish();
        } else {
            // A missing position extra gives 0. An index past the end, say 5 in a 3-item list,
            // throws inside the try below, so the error is printed and no video starts.
            this.currentPosition = getIntent().getExtras().getInt(abyutils.key_vid_pos);
            try {

                resumeAfterPause = false;
                String videoPath = this.videoList.get(this.currentPosition).getPath();
                Long videoId = this.videoList.get(currentPosition).getId();
                String title = this.videoList.get(currentPosition).getTitle();
                videoPlayer = (VideoPlayerExtnd) findViewById(R.id.videoplayer);
                // Registers this activity as the player's action listener so that player events
                // reach onEvent, where type 6 finishes the activity.
                VideoPlayer.setJcUserAction(this);
                videoPlayer.setUp(videoId, videoPath, 2, title);
                videoPlayer.startVideo();


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns true if Bluetooth A2DP or a wired headset is on, as reported by the player's
     * AudioManager. Returns false if the player or its AudioManager is null or any exception is
     * thrown.
     */
    private boolean isHeadsetConnected() {
        boolean connected = false;
        try {
            if (this.videoPlayer == null || this.videoPlayer.mAudioManager == null) {
                return false;
            }
            if (this.videoPlayer.mAudioManager.isBluetoothA2dpOn()) {
                connected = true;
            } else if (this.videoPlayer.mAudioManager.isWiredHeadsetOn()) {
                connected = true;
            }
            return connected;
        } catch (Exception exception) {
            exception.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 134 coming back with RESULT_OK closes the player, and every other
        // result is ignored.
        if (requestCode == 134) {
            if (resultCode == RESULT_OK){
                finish();
            }
        }
    }

    public void onBackPressed() {
        // backPress is called for its effect on the shared player, and super.onBackPressed runs
        // whatever it returns.
        if (VideoPlayer.backPress())
            super.onBackPressed();
        else
            super.onBackPressed();

    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vid_ply);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.videoRatio = this.preferences.getInt("video_ratio", 0);

        loadVideoFromIntent();
        this.headsetReceiver = new HeadsetReceiver(this);
        // isHeadsetConnected reads videoPlayer's AudioManager, so it must run after
        // loadVideoFromIntent has assigned the view. Otherwise it returns false and an unplug
        // would go unnoticed.
        this.headsetConnected = isHeadsetConnected();
    }

    protected void onDestroy() {
        super.onDestroy();
        try {
            VideoPlayer.releaseAllVideos();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void onEvent(int type, String url, int screen, Object... objects) {
        switch (type) {
            case 6:
                finish();
                return;
            default:
                return;
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes loadVideoFromIntent read the new list and position instead of those in
        // the launching intent.
        setIntent(intent);
        loadVideoFromIntent();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
        if (this.headsetReceiver != null) {
            // Pairs with registerReceiver in onResume, so headset broadcasts are handled only
            // while the activity is in the foreground.
            unregisterReceiver(this.headsetReceiver);
        }
        try {
            // Records whether playback was running, so onResume restarts only a video that this
            // method paused and not one that was in any other state.
            if (this.videoPlayer.getCurrentState() == 2) {
                this.resumeAfterPause = true;
                this.videoPlayer.onEvent(3);
                MediaMngr.instance().mediaPlayer.pause();
                this.videoPlayer.setUiWitStateAndScreen(5);
                return;
            }
            this.resumeAfterPause = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    protected void onResume() {
        super.onResume();
        registerReceiver(this.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        try {
            if (this.resumeAfterPause) {
                // MusicUtils.pause runs before the restart is posted 100 ms later. The flag is
                // then cleared so that a later onResume does not restart playback a second time.
                MusicUtils.pause();
                this.handler.postDelayed(new PlayResumeTask(this), 100);
                this.resumeAfterPause = false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
