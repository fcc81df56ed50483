/*
 * A dialog-styled activity that asks the user to confirm deleting a set of media items and then
 * deletes them. onCreate reads a prompt text, a video flag and an array of item ids from the
 * launching intent, and wires the Delete and Cancel buttons. Below API 21 the delete click removes
 * the items on the UI thread and finishes with a result after a short delay. From API 21 it runs a
 * background task that deletes through a shared FilePermissonUtil, shows a progress bar meanwhile,
 * and finishes only when the deletion reports success. onActivityResult feeds a returned access
 * grant into that same helper.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aby.fileaccesstone.FilePermissonUtil;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;

public class kalayukafiles extends Activity {
    /**
     * Static and created anew on each delete click on API 21+, so it belongs to the dialog that
     * shows. The background task and onActivityResult use this same instance.
     */
    private static FilePermissonUtil permissionUtil;
    /**
     * Built when the activity is constructed; it holds this activity so the nested classes can
     * reach its fields.
     */
    private final View.OnClickListener deleteClickListener = new DeleteClickListener(this);
    private Button deleteButton;
    private boolean isVideo;
    /**
     * Ids of the items to delete, taken from the launching intent; its length is the count shown
     * in the success toast.
     */
    private long[] itemIds;
    private ProgressBar progressBar;

    class DeleteClickListener implements View.OnClickListener {
        final kalayukafiles activity;

        DeleteClickListener(kalayukafiles activity) {
            this.activity = activity;
        }

        /**
         * Picks the delete path by API level. Both paths end by setting RESULT_OK with a MESSAGE
         * extra of DELETE and finishing, unless the activity is already finishing.
         */
        public final void onClick(View view) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                MusicUtils.deleteTracks(activity, activity.itemIds, activity.isVideo);
                // The result is set and the activity finished 100 ms after the synchronous delete
                // returns, whatever that delete did.
                new Handler().postDelayed(new ResultRunnable(this), 100);
                return;
            }
            // A fresh helper replaces the static one before the task starts, so doInBackground and
            // onActivityResult see the instance for this click.
            permissionUtil = new FilePermissonUtil(activity);
            new DeleteTask(this).execute(new Object[0]);
        }

        class DeleteTask extends AsyncTask {
            boolean success = true;
            final DeleteClickListener outer;

            DeleteTask(DeleteClickListener deleteClickListener) {
                outer = deleteClickListener;
            }

            /**
             * Runs off the UI thread and keeps only the boolean outcome, in success, for
             * onPostExecute to read on the UI thread.
             */
            protected final Object doInBackground(Object[] params) {
                success = MusicUtils.deleteTracksapi21(outer.activity, kalayukafiles.permissionUtil, outer.activity.itemIds, outer.activity.isVideo);
                return null;
            }

            protected final void onPostExecute(Object result) {
                super.onPostExecute(result);
                // If the activity is already finishing, the views are left alone and no result is
                // posted.
                boolean isFinishing = outer.activity.isFinishing();
                try {
                    String format;
                    if (!isFinishing) {
                        outer.activity.deleteButton.setEnabled(true);
                        outer.activity.progressBar.setVisibility(View.INVISIBLE);
                        // On failure the button is enabled again and the dialog stays open with no
                        // message, so the user can retry or cancel.
                        if (success) {
                            if (outer.activity.isVideo) {
                                // With three ids, for example, the count 3 is formatted into the
                                // video or song string, depending on isVideo.
                                format = String.format(outer.activity.getResources().getString(R.string.vids_delete), outer.activity.itemIds.length);
                            } else {
                                format = String.format(outer.activity.getResources().getString(R.string.songs_to_delete), outer.activity.itemIds.length);
                            }
                            Toast.makeText(outer.activity, format, Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new TaskResultRunnable(this), 100);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            protected final void onPreExecute() {
                super.onPreExecute();
                // Shows the spinner and disables Delete before the work starts, so a second tap
                // cannot launch another task while one runs.
                outer.activity.progressBar.setVisibility(View.VISIBLE);
                outer.activity.deleteButton.setEnabled(false);
            }

            class TaskResultRunnable implements Runnable {
                final DeleteTask task;

                TaskResultRunnable(DeleteTask deleteTask) {
                    task = deleteTask;
                }

                public final void run() {
                    // Re-checks isFinishing, since the activity may have closed during the 100 ms
                    // delay.
                    if (!task.outer.activity.isFinishing()) {
                        Intent intent = new Intent();
                        intent.putExtra("MESSAGE", "DELETE");
                        task.outer.activity.setResult(RESULT_OK, intent);
                        task.outer.activity.finish();
                    }
                }
            }
        }

        class ResultRunnable implements Runnable {
            final DeleteClickListener outer;

            ResultRunnable(DeleteClickListener deleteClickListener) {
                outer = deleteClickListener;
            }

            public final void run() {
                if (!outer.activity.isFinishing()) {
                    Intent intent = new Intent();
                    intent.putExtra("MESSAGE", "DELETE");
                    outer.activity.setResult(RESULT_OK, intent);
                    outer.activity.finish();
                }
            }
        }
    }

    class CancelClickListener implements View.OnClickListener {
        final kalayukafiles activity;

        CancelClickListener(kalayukafiles activity) {
            this.activity = activity;
        }

        /**
         * Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
         */
        public final void onClick(View view) {
            activity.finish();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only an OK result that carries an intent for request code 818 on API 21+ is handled;
        // those are the same API levels on which a delete click assigns permissionUtil.
        if (resultCode == RESULT_OK && intent != null && requestCode == 818 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri data = intent.getData();
            // Hands the whole result intent to the helper before taking a persistable grant on the
            // intent's data URI.
            permissionUtil.SaveResult(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Read and write, so the grant persists across restarts.
                getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onCreate(Bundle bundle) {
        // Touches outside the dialog must not close it. Below API 11 FLAG_WATCH_OUTSIDE_TOUCH is
        // cleared instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        super.onCreate(bundle);
        // It has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_delete);
        // Stretches the dialog window to the full screen width while its height wraps the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        TextView promptView = (TextView) findViewById(R.id.prompt);
        deleteButton = (Button) findViewById(R.id.delete);
        deleteButton.setOnClickListener(deleteClickListener);
        findViewById(R.id.cancel).setOnClickListener(new CancelClickListener(this));
        // The intent must carry extras, or getExtras returns null and the next line throws; a
        // missing id array leaves itemIds null.
        Bundle extras = getIntent().getExtras();
        String description = extras.getString(abyutils.desc);
        isVideo = extras.getBoolean(abyutils.isvideo);
        itemIds = extras.getLongArray(abyutils.items);
        promptView.setText(description);
    }
}
