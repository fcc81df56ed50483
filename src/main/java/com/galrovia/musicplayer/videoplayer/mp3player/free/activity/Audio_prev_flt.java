/*
 * Takes a media URI from the launching intent and passes it, with an album id when one can be
 * found, to the fltser service as an ACTION_START intent, then closes. onCreate first checks
 * abyutils.checkPermissionMarshmallow and then the overlay permission. Without the overlay
 * permission it opens the system settings screen, and onActivityResult resumes the flow under
 * request code 2084. With the permission, content and file URIs are looked up asynchronously, and
 * the service starts from onQueryComplete.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;

public class Audio_prev_flt extends Activity {


    /**
     * Stays -1 when no album id is found; it is sent unchanged as the "id" extra.
     */
    private long albumId = -1;
    private Uri mediaUri;

    /**
     * Below API 23 overlays need no runtime grant, so only newer versions consult Settings.
     */
    private boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    /**
     * finish runs even when starting the service throws, so the activity closes once this is
     * reached.
     */
    private void startFltAc() {
        try {
            Intent intent = new Intent(this, fltser.class);
            intent.setAction("com.galrovia.musicplayer.videoplayer.mp3player.free.ACTION_START");
            intent.putExtra("uri", mediaUri.toString());
            intent.putExtra("id", albumId);
            startService(intent);
        } catch (Exception e) { e.printStackTrace();}
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2084 matches the request code used for the overlay settings screen; the grant is checked
        // again rather than trusting resultCode.
        if (requestCode == 2084) {
            if (hasOverlayPermission()) startFltAc(); else finish();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (abyutils.checkPermissionMarshmallow(this)) {

            Intent intent = getIntent();
            if (intent == null) { finish(); return; }
            mediaUri = intent.getData();
            if (mediaUri == null) { finish(); return; }
            if (hasOverlayPermission()) {
                String scheme = mediaUri.getScheme();
                // A URI with no scheme skips the lookup, so the service receives albumId -1.
                if (scheme == null || scheme.isEmpty()) { startFltAc(); return; }
                // Looks up the album id of the media before starting the floating player
                AsyncQueryHandler mAsyncQueryHandler = new AsyncQueryHandler(getContentResolver()) {

                    @Override
                    protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
                        // Only the first row is read; an empty cursor or a missing album_id column
                        // leaves -1, but the service still starts.
                        if (cursor != null && cursor.moveToFirst()) {
                            int albumIdIndex = cursor.getColumnIndex("album_id");
                            if (albumIdIndex >= 0) albumId = cursor.getLong(albumIdIndex);
                        }
                        if (cursor != null) cursor.close();
                        startFltAc();
                    }
                };
                if (scheme.equals("content")) {
                    // MediaStore URIs get an explicit projection that includes ALBUM_ID; other
                    // providers are queried with a null projection, so album_id is found only if
                    // that provider returns it.
                    if (MediaStore.AUTHORITY.equals(mediaUri.getAuthority())) {
                        mAsyncQueryHandler.startQuery(0, null, mediaUri, new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID}, null, null, null);
                    } else {
                        mAsyncQueryHandler.startQuery(0, null, mediaUri, null, null, null, null);
                    }
                } else if (scheme.equals("file")) {
                    String path = mediaUri.getPath();
                    mAsyncQueryHandler.startQuery(0, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST}, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
                }
            } else {
                // The package: URI opens the overlay setting for this app directly.
                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(settingsIntent, 2084);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
