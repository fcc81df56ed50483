/*
 * Asks for one runtime permission, chosen by the int extra stored under "what_permission": write
 * settings, storage, or audio recording. onCreate shows a message and then either opens a dialog
 * leading to the system write-settings screen, or shows a rationale dialog whose OK button
 * requests the permission, or requests it directly. When the permission is already granted,
 * nothing is requested. onRequestPermissionsResult opens MainActivity on a grant, or shows a toast
 * on denial, and finishes in both cases. The three nested listeners keep a reference to the
 * activity so the dialog buttons can call back into it.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

public class Activity_permission extends AppCompatActivity {


    /**
     * These codes serve both as values of the permission_action extra and, for 2424 and 2425, as
     * request codes returned to onRequestPermissionsResult; 2423 only selects the write-settings
     * dialog.
     */
    public static final int MY_PERMISSIONS_WRITESETTINGS = 2423;
    public static final int MY_PERMISSIONS_REQUEST_READ_SD = 2424;

    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 2425;
    /**
     * Key of the int extra whose value must be one of the three codes above.
     */
    public static final String permission_action = "what_permission";
    private static String[] RECORD_AUDIO_PERMISSIONS = { Manifest.permission.RECORD_AUDIO
    };
    /**
     * The storage request also includes RECORD_AUDIO, but the result handler checks only the first
     * entry, READ_EXTERNAL_STORAGE.
     */
    private static String[] STORAGE_PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
    };

    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permition);
        messageView = (TextView) findViewById(R.id.textView);

        // The activity closes when MediaPlaybackService.ismarshmallowLater is false.
        if (!MediaPlaybackService.ismarshmallowLater) {
            finish();
        }
        Intent intent = getIntent();

        if(intent == null){
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();

        if(bundle == null) {
            finish();
            return;
        }

        // getInt returns 0 when the key is absent, which matches no case, so the screen stays open
        // with the layout's default text.
        switch (bundle.getInt( permission_action)){

            case MY_PERMISSIONS_WRITESETTINGS:
                messageView.setText(getString(R.string.grant_per_ring));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Non-cancelable, so only OK, handled by WriteSettingsListener, dismisses it.
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.grant_per_ring));
                builder.setPositiveButton(android.R.string.ok, new WriteSettingsListener(this));
                builder.create().show();
                break;


            case  MY_PERMISSIONS_REQUEST_READ_SD:
                messageView.setText(getString(R.string.sd_permi));
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // A rationale is shown first when the platform reports one should be, for
                    // example after an earlier denial; otherwise the request goes straight out.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        AlertDialog.Builder rationale = new AlertDialog.Builder(this);
                        rationale.setCancelable(false);
                        rationale.setMessage(getString(R.string.sd_permi));
                        rationale.setPositiveButton(android.R.string.ok, new StorageRationaleListener(this));
                        rationale.create().show();
                    } else {
                        ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS,
                                MY_PERMISSIONS_REQUEST_READ_SD);
                    }
                }

                break;
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                messageView.setText(getString(R.string.vislzr_disab));
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Same pattern as the storage case, using the audio rationale listener and the
                    // single-permission array.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)) {

                        AlertDialog.Builder rationale = new AlertDialog.Builder(this);
                        rationale.setCancelable(false);
                        rationale.setMessage(getString(R.string.vislzr)+" ( Record Audio permission required )");
                        rationale.setPositiveButton(android.R.string.ok, new RecordAudioRationaleListener(this));
                        rationale.create().show();
                    } else {
                        ActivityCompat.requestPermissions(this, RECORD_AUDIO_PERMISSIONS,
                                MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                    }
                }

                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_READ_SD: {
                // An empty grantResults array, as for an interrupted request, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // finish() after starting MainActivity, so back doesn't return to this screen.
                    startActivity(new Intent(Activity_permission.this,MainActivity.class));
                    finish();
                } else {
                    messageView.setText(getString(R.string.sd_permi));
                    Toast.makeText(Activity_permission.this,getString(R.string.sd_permi),Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                // A grant opens MainActivity; a denial only shows a toast and closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this,getString(R.string.vislzr_enabled), Toast.LENGTH_LONG).show();

                    startActivity(new Intent(this,MainActivity.class));
                    finish();
                }else
                {
                    Toast.makeText(this,getString(R.string.vislzr_disab), Toast.LENGTH_LONG).show();

                    finish();
                }

                break;
        }
    }

    /**
     * The OK button of the storage rationale dismisses the dialog and sends the request; its
     * outcome arrives in onRequestPermissionsResult.
     */
    class StorageRationaleListener implements DialogInterface.OnClickListener {

        final Activity_permission activity;


        StorageRationaleListener(final Activity_permission activity) {
            this.activity = activity;

        }

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int n) {
            dialogInterface.dismiss();
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS,
                    MY_PERMISSIONS_REQUEST_READ_SD);
        }
    }
    /**
     * The audio rationale's OK button works the same way, with the record-audio array and code.
     */
    class RecordAudioRationaleListener implements DialogInterface.OnClickListener {

        final Activity_permission activity;


        RecordAudioRationaleListener(final Activity_permission activity) {
            this.activity = activity;

        }

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int n) {
            dialogInterface.dismiss();
            ActivityCompat.requestPermissions(activity, RECORD_AUDIO_PERMISSIONS,
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    /**
     * Opens the system page for this app's modify-system-settings permission; the activity
     * finishes right away, so no result comes back here.
     */
    class WriteSettingsListener implements DialogInterface.OnClickListener {
        final Activity_permission activity;

        WriteSettingsListener(final Activity_permission activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int n) {
            dialogInterface.dismiss();

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));

            activity.startActivity(intent);
            activity.finish();
        }
    }
}
