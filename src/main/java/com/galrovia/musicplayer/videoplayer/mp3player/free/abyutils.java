/*
 * Static helpers shared by the app's screens, with no state between calls beyond three
 * image-option presets and one Random, all built once when the class loads. The permission checks
 * return false after starting Activity_permission with a request code. The caller must then stop
 * its own work, and the storage check also closes the caller. The metric helpers turn dp into
 * pixels and columns from the current display metrics. updateMusicMetadata reads a file with
 * jaudiotagger, changes only the fields the metadata carries, and writes it back in one commit.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.Activity_permission;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.MusicMetaData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.File;
import java.util.Random;

/**
 * Small helpers of the app: permissions, image options, tag writing, screen measures and the keys
 * of the extras passed between screens.
 */
public class abyutils {
    /**
     * Intent extra keys whose values equal their names, so a sender and a receiver must use the
     * same constant to match.
     */
    public static final String desc = "desc";
    public static final String isvideo = "isvideo";
    public static final String items = "items";
    public static final String key_vid_list = "key_vid_list";
    public static final String key_vid_pos = "key_vid_pos";

    /**
     * RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, halving cached bitmap memory but
     * dropping transparency; def_img_sml shows while loading, for an empty URI and on failure.
     */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.def_img_sml).showImageForEmptyUri(R.drawable.def_img_sml)
            .showImageOnFail(R.drawable.def_img_sml).cacheInMemory(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * Unlike options, no loading placeholder is set, so the view keeps its previous image until
     * the rounded one arrives.
     */
    public static DisplayImageOptions optionsroundimg = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.def_img_sml).showImageForEmptyUri(R.drawable.def_img_sml)
            .cacheInMemory(true).displayer(new RoundedBitmapDisplayer(1000)).build();
    /**
     * Also caches on disk, so repeated loads of the same image skip decoding the source again.
     */
    public static DisplayImageOptions optionsquickloadwithcache = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.video_sml).showImageOnFail(R.drawable.video_sml)
            .cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * One shared generator, instead of a new Random on every randInt call.
     */
    private static final Random random = new Random();

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Without the storage permission, asks for it (Activity_permission) and closes the caller. */
    public static boolean checkPermissionMarshmallow(Activity activity) {
        if (granted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        }
        // The request code travels in the permission_action extra so Activity_permission knows
        // which permission to ask for.
        activity.startActivity(new Intent(activity, Activity_permission.class)
                .putExtra(Activity_permission.permission_action, Activity_permission.MY_PERMISSIONS_REQUEST_READ_SD));
        // Closing the caller keeps it from going on to read storage without the permission; it is
        // reopened only by whatever Activity_permission does next.
        activity.finish();
        return false;
    }

    public static boolean isRecordPermissionAvailMarshmallow(Context context) {
        return granted(context, Manifest.permission.RECORD_AUDIO);
    }

    /** Without the record permission, asks for it (Activity_permission); the caller stays. */
    public static boolean checkRecordPermissionMarshmallow(Activity activity) {
        if (isRecordPermissionAvailMarshmallow(activity)) {
            return true;
        }
        // Unlike the storage check, the caller is not finished, so it must itself skip recording
        // when false comes back.
        activity.startActivity(new Intent(activity, Activity_permission.class)
                .putExtra(Activity_permission.permission_action, Activity_permission.MY_PERMISSIONS_REQUEST_RECORD_AUDIO));
        return false;
    }

    public static boolean checkCameraPermission(Context context) {
        return granted(context, Manifest.permission.CAMERA);
    }

    public static int randInt(int n) {
        // Random.nextInt throws for a bound of zero or less, so those return 0; otherwise the
        // result lies in 0 to n-1.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static int dptopx(Context context, int dp) {
        // For example, at density 2.0, 24 dp gives 48 px; at density 1.5, 15 dp gives 22.5, which
        // rounds to 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenHeight(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /** Album columns: one per 180 dp of screen width, at least two. */
    public static int getColumnCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width in dp divided by 180, truncated: 1080 px at density 3.0 is 360 dp, giving 2; 1600
        // px at 2.0 is 800 dp, giving 4; anything under 360 dp is raised to 2.
        return Math.max(2, (int) (metrics.widthPixels / metrics.density / 180));
    }

    public static String getRealPathFromURI(Context context, Uri uri) {
        // A file URI already holds the path; any other URI is looked up through its DATA column,
        // giving null when there is no cursor or no row.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // The finally block closes the cursor even when getString throws.
            if (c != null) {
                c.close();
            }
        }
    }

    public static boolean canWrite(String path) {
        // Returns false when the file is missing as well as when it is read-only.
        return new File(path).canWrite();
    }

    /** Writes the tag fields and the artwork that the metadata carries into its file. */
    public static void updateMusicMetadata(Context context, MusicMetaData data) throws Exception {
        // Throws for unreadable or unsupported files; the exception reaches the caller and nothing
        // is written.
        AudioFile file = AudioFileIO.read(new File(data.path));
        // A file with no tag gets a default one, so the setField calls below always have a target.
        Tag tag = file.getTagOrCreateAndSetDefault();
        // Null fields are left as they are, so a metadata object with only some fields set edits
        // only those.
        if (data.title != null) {
            tag.setField(FieldKey.TITLE, data.title);
        }
        if (data.artist != null) {
            tag.setField(FieldKey.ARTIST, data.artist);
        }
        if (data.album != null) {
            tag.setField(FieldKey.ALBUM, data.album);
        }
        if (data.artwork != null) {
            // Removing old artwork first makes the new image replace it rather than sit beside it.
            tag.deleteArtworkField();
            tag.setField(ArtworkFactory.createArtworkFromFile(data.artwork));
        }
        // Nothing reaches the file before this commit.
        file.commit();
    }
}
