/*
 * Holds the arguments of a ContentResolver query so it can be built once and run later; runQuery
 * passes them through unchanged. The public type field is set by callers, such as PlaylistUtil.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class QueryTaskutils {
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    public int type;

    public QueryTaskutils(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    /**
     * Each call runs a fresh query; the caller owns and closes the returned cursor, which may be
     * null.
     */
    public Cursor runQuery(ContentResolver cResolver) {
        return cResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
