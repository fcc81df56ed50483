/*
 * Lets the user replace or export the album art of one track. onCreate takes the first id from the
 * "items" long array, looks up the track's path and album id through MusicUtils, and shows the
 * current art from the media store's album art URI. The pick button opens an image picker, and
 * onActivityResult runs a background task. That task writes the picked image into the track
 * through abyutils, saves a 600x600 thumbnail and points the album's art row at it. It then
 * reloads the art with the image loader's memory cache cleared. The save button loads the current
 * art and writes it out as a PNG; filePath and albumId, filled in onCreate, are read by both
 * flows.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ArtworkUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.MusicMetaData;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.colorUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.mobHelper;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Activity_edit_albumart extends AppCompatActivity {
    /**
     * Media store table that maps an album_id to an image file path in its _data column;
     * changeTrackAlbumArt deletes and inserts rows here, and the album art is displayed by
     * appending albumId to the same path.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private ImageView albumArtView;
    /**
     * Both stay 0 until onCreate reads them; songId comes from the intent and albumId from the
     * song cursor.
     */
    private long albumId, songId;
    private AdView adView;
    private ImageLoader imageLoader;
    private SharedPreferences prefs;
    private SystemBarTintManager tintManager;
    /**
     * Exact path of the track, from MusicUtils.getExactPath in onCreate; it stays empty when the
     * song lookup finds no row.
     */
    private String filePath = "";

    // Writes a 600x600 PNG thumbnail of the given image and returns its path, or null on failure.
    private String saveThumbnail(final String imagePath) {
        // Stays null unless every step up to the media scan completes.
        String absolutePath = null;
        OutputStream outputStream = null;
        try {
            // A artDir BitmapFactory cannot decode gives a null bitmap, so extractThumbnail returns
            // null and the method returns null. Otherwise the image is center-cropped to 600x600.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath), 600, 600);
            if (thumbnail == null) {
                return absolutePath;
            }
            // A hidden folder on external storage, separate from the visible "artwork" folder the
            // save button writes to; if it can't be created, the FileOutputStream below throws and
            // the catch leaves the path null.
            File artDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.art_works");
            if (!artDir.exists()) {
                artDir.mkdirs();
            }
            // The name is a 14-digit timestamp with one-second resolution, so two saves within the
            // same second write to the same artDir.
            File artFile = new File(artDir, new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + ".png");
            outputStream = new FileOutputStream(artFile);
            // The quality value has no effect for PNG, which is lossless.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // Scanning the new artDir makes the media store list it.
            MusicUtils.scanMedia(this, artFile);
            // Set only after compress and scan return, so an exception in either still yields
            // null.
            absolutePath = artFile.getAbsolutePath();
        } catch (Throwable th) {
            // failures leave the returned path unset
            th.printStackTrace();
        } finally {
            // The stream is closed in finally whether or not compress succeeded.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return absolutePath;
    }

    /**
     * Points this album's art row at the given artDir path. The old row is removed first.
     */
    public void changeTrackAlbumArt(final String path) {
        final ContentValues contentValues = new ContentValues();
        final ContentResolver contentResolver = getContentResolver();
        // The delete is addressed by appending albumId to the table URI, so it targets only this
        // album's row before the new album_id/_data pair is inserted; neither call's result is
        // checked.
        contentResolver.delete(ContentUris.withAppendedId(Activity_edit_albumart.ALBUM_ART_URI, albumId), null, null);
        contentValues.put("album_id", albumId);
        contentValues.put("_data", path);
        contentResolver.insert(Activity_edit_albumart.ALBUM_ART_URI, contentValues);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        System.out.println("working activity result");
        // 19 is the request code sent by PickArtClickListener. Cancelled or unrelated results are
        // ignored.
        if (requestCode == 19 && resultCode == RESULT_OK && intent != null) {
            try {
                // A null path makes the File constructor throw NullPointerException, which the
                // catch below turns into the failed toast.
                final String realPathFromURI = abyutils.getRealPathFromURI(this, intent.getData());
                final File file = new File(realPathFromURI);
                if (file.exists()) {
                    // The metadata write and file work run in doInBackground off the UI thread,
                    // while the dialog and the refresh happen in onPreExecute and onPostExecute on
                    // the UI thread.
                    new AsyncTask<Object, Object, Object>() {
                        ProgressDialog progressDialog;

                        @Override
                        protected final Object doInBackground(Object... params) {
                            if (file != null) {
                                try {
                                    // Passes the picked image, filePath and albumId to abyutils in
                                    // a MusicMetaData; failures here are only logged, so the
                                    // thumbnail step still runs.
                                    abyutils.updateMusicMetadata(Activity_edit_albumart.this, new MusicMetaData(null, null, null, file, filePath, albumId, 0, 0));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }
                                try {
                                    // The thumbnail is built from the picked image's path, not
                                    // from the track. Without one the art row is left as it is.
                                    String thumbnail = saveThumbnail(realPathFromURI);
                                    if (thumbnail == null) {
                                        // False makes onPostExecute show the failed toast.
                                        return false;
                                    }
                                    changeTrackAlbumArt(thumbnail);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }
                            }
                            // True is also returned when the thumbnail step threw, because the
                            // catches fall through; in that case the failed toast depends only on
                            // ArtworkUtils.isArtAvail.
                            return true;
                        }

                        @Override
                        protected final void onPostExecute(Object result) {
                            progressDialog.cancel();
                            // The failed toast shows when no thumbnail was saved, or when no art
                            // exists for the album afterwards.
                            if (Boolean.FALSE.equals(result) || !ArtworkUtils.isArtAvail(Activity_edit_albumart.this, albumId)) {
                                Toast.makeText(Activity_edit_albumart.this, getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                            }
                            // The art URI string is unchanged while the image behind it changed,
                            // so clearing the memory cache makes the loader fetch it again instead
                            // of showing the old bitmap.
                            ImageLoader.getInstance().getMemoryCache().clear();
                            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, albumArtView);
                        }

                        @Override
                        protected final void onPreExecute() {
                            progressDialog = new ProgressDialog(Activity_edit_albumart.this);
                            progressDialog.setTitle(getResources().getString(R.string.loading));
                            progressDialog.setMessage(getResources().getString(R.string.loading));
                            progressDialog.show();
                        }
                    }.execute(new Object[0]);
                } else {
                    // The resolved path names no file on disk.
                    Toast.makeText(this, getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Reloads the banner through mobHelper after a configuration change.
        mobHelper.loadad(this, adView);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        imageLoader = ImageLoader.getInstance();
        setContentView(R.layout.activity_art_edit);
        setTitle(getString(R.string.editag));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Only the first id is used; missing extras or an empty array throw here and lead to
            // finish().
            final long[] longArray = getIntent().getExtras().getLongArray("items");
            songId = longArray[0];
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        albumArtView = (ImageView) findViewById(R.id.img_art);
        ((Button) findViewById(R.id.btn_editart)).setOnClickListener(new PickArtClickListener(this));
        ((Button) findViewById(R.id.btn_saveart)).setOnClickListener(new SaveArtClickListener(this));
        Cursor cursor = null;
        try {
            // Only the first row of the song-details cursor is read.
            cursor = MusicUtils.getSongDetailsCurFrmId(this, songId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final String path = cursor.getString(cursor.getColumnIndex("_data"));
                    try {
                        // From KitKat on, when abyutils.canWrite rejects the track's path, a
                        // warning naming the path is shown; the edit buttons remain usable either
                        // way.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !abyutils.canWrite(path)) {
                            final TextView textView = (TextView) findViewById(R.id.txt_warning);
                            textView.setText(getString(R.string.movefiletosd) + "  (" + path + ")");
                            textView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // filePath and albumId set here are what onActivityResult and
                    // SaveArtClickListener read later.
                    filePath = MusicUtils.getExactPath(this, path);
                    albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                    imageLoader.displayImage("content://media/external/audio/albumart/" + albumId, albumArtView);
                }
                // Closed here on the normal path; the catch closes it when an exception came
                // first.
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // The status bar turns translucent, so the content view is padded by the tint
                // manager's top, right and bottom insets to keep it clear of the system bars.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);
                this.findViewById(android.R.id.content).setPadding(0, tintManager.getConfig().getPixelInsetTop(false), tintManager.getConfig().getPixelInsetRight(), tintManager.getConfig().getPixelInsetBottom());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // Called after tintManager is created so the bars get the darkened tint; below KitKat
        // tintManager is null and only the action bar is colored.
        setColors();
        mobHelper.loadad(this, adView);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back and the home button both return RESULT_OK with the same "result" extra.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Intent intent = new Intent();
            intent.putExtra("result", "hihi");
            setResult(RESULT_OK, intent);
            finish();
        }
        // For back, super.onKeyDown still runs after the result is set and finish() is called.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                final Intent intent = new Intent();
                intent.putExtra("result", "hihi");
                setResult(RESULT_OK, intent);
                finish();
                handled = true;
                break;
            }
            default:
                // Items other than home fall through to the default handling, whose return value
                // is passed on.
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    public void setColors() {
        // Both colors default to colorPrimary when no preference is stored, and both are pushed
        // into MyApplication.
        final int primaryColor = prefs.getInt(getString(R.string.key_primarycolor), this.getResources().getColor(R.color.colorPrimary));
        final int secondaryColor = prefs.getInt(getString(R.string.key_secondarycolor), this.getResources().getColor(R.color.colorPrimary));
        MyApplication.setPrimColor(primaryColor);
        MyApplication.setSecColor(secondaryColor);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0.0f);
        }
        if (tintManager != null) {
            // The system bars get the primary color darkened by 0.2 through colorUtils.
            tintManager.setTintColor(colorUtils.darken(primaryColor, 0.2));
        }
    }

    /**
     * Starts the image picker with request code 19, which onActivityResult checks before handling
     * the result.
     */
    class PickArtClickListener implements View.OnClickListener {
        final Activity_edit_albumart activity;

        PickArtClickListener(final Activity_edit_albumart activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(final View view) {
            // ACTION_PICK over the media store's external images, with the type set to any image.
            final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            activity.startActivityForResult(intent, 19);
        }
    }

    /**
     * Exports the album's current art: the image loader fetches it and ArtLoadingListener writes
     * the bitmap to a file.
     */
    class SaveArtClickListener implements View.OnClickListener {
        final Activity_edit_albumart activity;

        /**
         * Called by the image loader once the art request finishes; a null bitmap means nothing
         * could be loaded and only the failed toast is shown.
         */
        class ArtLoadingListener extends SimpleImageLoadingListener {
            final SaveArtClickListener clickListener;

            ArtLoadingListener(final SaveArtClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public final void onLoadingComplete(final String imageUri, final View view, final Bitmap bitmap) {
                if (bitmap == null) {
                    Toast.makeText(clickListener.activity, R.string.failed, Toast.LENGTH_SHORT).show();
                } else {
                    OutputStream outputStream = null;
                    try {
                        // A visible "artwork" folder on external storage, created on demand.
                        final File artDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/artwork");
                        if (!artDir.exists()) {
                            artDir.mkdirs();
                        }
                        // A second-resolution timestamp name, so two exports in the same second
                        // use the same file name.
                        final String format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                        final File artFile = new File(artDir, format + ".png");
                        outputStream = new FileOutputStream(artFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        // Scanning makes the media store index the new PNG before the saved toast
                        // is shown.
                        MusicUtils.scanMedia(clickListener.activity, artFile);
                        Toast.makeText(clickListener.activity, R.string.saved_artwork, Toast.LENGTH_LONG).show();
                    } catch (final Exception e) {
                        Toast.makeText(clickListener.activity, R.string.failed, Toast.LENGTH_SHORT).show();
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        SaveArtClickListener(final Activity_edit_albumart activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(final View view) {
            // Loads with abyutils.options; the result reaches the listener asynchronously rather
            // than being returned here.
            activity.imageLoader.loadImage("content://media/external/audio/albumart/" + activity.albumId, abyutils.options, new ArtLoadingListener(this));
        }
    }
}
