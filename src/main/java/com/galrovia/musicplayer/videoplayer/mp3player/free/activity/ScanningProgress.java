/*
 * Waits on screen until external storage is mounted and a query of the external audio playlists
 * returns a cursor, then finishes with RESULT_OK. onCreate queues the first check on
 * MountCheckHandler after one second. Each failed query re-queues the same message after three
 * seconds, while unmounted storage finishes at once with the initial result. onDestroy removes any
 * pending check so none runs after the activity is gone.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

public class ScanningProgress extends Activity {
    private final Handler handler = new MountCheckHandler(this);

    class MountCheckHandler extends Handler {
        final ScanningProgress activity;

        MountCheckHandler(ScanningProgress scanningprogress) {
            activity = scanningprogress;
        }

        public final void handleMessage(Message message) {
            if (message.what == 0) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Cursor cursor = MusicUtils.query(
                            activity,
                            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            null,
                            null,
                            null,
                            null);
                    // A non-null cursor is taken as the media store being ready; it is closed at
                    // once because only its existence matters.
                    if (cursor != null) {
                        cursor.close();
                        activity.setResult(RESULT_OK);
                        activity.finish();
                    } else {
                        // A null cursor means not ready yet, so the same check is retried in 3
                        // seconds.
                        Message retry = obtainMessage(0);
                        sendMessageDelayed(retry, 3000L);
                    }
                } else {
                    activity.finish();
                }
            }
        }
    }

    public ScanningProgress() {
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(1);
        // The layout shown depends on whether external storage is removable.
        if (Environment.isExternalStorageRemovable()) {
            setContentView(R.layout.scanning);
        } else {
            setContentView(R.layout.scanning_nosdcard);
        }
        getWindow().setLayout(-2, -2);
        setResult(0);
        Message message = handler.obtainMessage(0);
        handler.sendMessageDelayed(message, 1000L);
    }

    public void onDestroy() {
        handler.removeMessages(0);
        super.onDestroy();
    }
}
