/*
 * Checks for album art by opening the albumart URI with the album id appended, read-only. An open
 * descriptor is closed at once and counts as art; a null result or any exception counts as no art.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Album-art lookups in the media store.
 */
public class ArtworkUtils {
    public static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");

    public static boolean isArtAvail(Context context, long albumId) {
        try {
            ParcelFileDescriptor fd = context.getContentResolver()
                    .openFileDescriptor(ContentUris.withAppendedId(ARTWORK_URI, albumId), "r");
            if (fd == null) {
                return false;
            }
            fd.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
