/*
 * Static helpers for MediaStore audio playlists on the external volume: finding a playlist by
 * name, creating or clearing one, renaming, adding and removing members, querying members, and a
 * rename dialog. getPlaylist is the name lookup used by creation, renaming and the dialog, with -1
 * meaning no match. Members are always addressed through Members.getContentUri("external",
 * playlistId). Member queries are wrapped in QueryTaskutils so they can be run at once or handed
 * to callers.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public class PlaylistUtil {

    // Renames the playlist, first deleting any other playlist that already has the new name
    static void renamePlaylistTo(ContentResolver resolver, long playlistId,
                                 String name) {
        // If the name already belongs to this playlist nothing happens; otherwise the update
        // targets the row by _ID.
        long id = getPlaylist(resolver, name);
        if (id != playlistId) {
            if (id != -1) {
                resolver.delete(ContentUris.withAppendedId(
                        MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id),
                        null, null);
            }
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, name);
            resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    values, MediaStore.Audio.Playlists._ID + "=" + playlistId,
                    null);
        }
    }

    /**
     * Appends every row of the query's cursor, whose first column must be an audio id. Numbering
     * continues after the last row's PLAY_ORDER: if that is 4, new rows get 5, 6 and so on.
     * Returns the number sent, or 0 for id -1, a null cursor or any exception.
     */
    public static int addToPlaylist(ContentResolver resolver,
                                    long playlistId, QueryTaskutils query) {
        int size = 0;
        if (playlistId == -1)
            return size;
        try {
        final Uri uri = MediaStore.Audio.Playlists.Members
                .getContentUri("external", playlistId);
        final Cursor cursor = resolver.query(uri, new String[]{
                        MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, null);
        int base = 0;
        // An empty playlist starts numbering at 0.
        if (cursor.moveToLast()) {
            base = cursor.getInt(0) + 1;
        }
        cursor.close();
        final Cursor c = query.runQuery(resolver);
        if (c == null)
            return size;
        size = c.getCount();
        if (size > 0) {
            ContentValues[] values = new ContentValues[size];
            for (int i = 0; i != size; ++i) {
                c.moveToPosition(i);
                ContentValues ret = new ContentValues(2);
                ret.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
                ret.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, c.getLong(0));
                values[i] = ret;
            }
            // One bulkInsert call sends all rows together rather than one insert per song.
            resolver.bulkInsert(uri, values);
        }
        c.close();
        }
        catch(Exception e){
            e.printStackTrace();
            size = 0;
        }
        return size;
    }

    /**
     * Inserts ids one at a time, skipping any already on the playlist. The play order is the
     * current member count plus the index in ids, so 3 members and two ids give 3 and 4. A toast
     * reports the number added.
     */
    public static void addToPlaylist(Context context, long[] ids, Long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        String[] cols = new String[]{
                "count(*)"
        };
        final Uri uri = MediaStore.Audio.Playlists.Members
                .getContentUri("external", playlistId);
        Cursor cur = resolver.query(uri, cols, null, null, null);
        cur.moveToFirst();
        final int base = cur.getInt(0);
        cur.close();
        int numinserted = 0;
        for (int i = 0; i < ids.length; i++) {
            if (!checkSongOnPlaylist(context, ids[i], playlistId)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                        base + i);
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
                resolver.insert(uri, values);
                numinserted++;
            } else if (i == 0) {
                Toast.makeText(
                        context,
                        context.getResources().getString(
                                R.string.already_avail), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        if (numinserted != 0)
            Toast.makeText(
                    context,
                    String.format(
                            Locale.getDefault(),
                            context.getResources().getString(
                                    R.string.songs_add_playlist),
                            numinserted), Toast.LENGTH_SHORT).show();
    }

    public static Cursor buildPlaylistQuery(ContentResolver resolver,
                                            Long playlistId, String filter) {
        final Uri uri = MediaStore.Audio.Playlists.Members
                .getContentUri("external", playlistId);
        return new QueryTaskutils(
                uri,
                new String[]{
                        MediaStore.Audio.Playlists.Members._ID,
                        MediaStore.Audio.Playlists.Members.TITLE,
                        MediaStore.Audio.Playlists.Members.ARTIST,
                        MediaStore.Audio.Playlists.Members.AUDIO_ID,
                        MediaStore.Audio.Playlists.Members.PLAY_ORDER,},
                filter, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)
                .runQuery(resolver);
    }

    /**
     * Builds but does not run the query; the caller runs it later through runQuery.
     */
    public static QueryTaskutils buildPlaylistQuery(long id, String[] proj,
                                                    String filter) {

        final Uri uri = MediaStore.Audio.Playlists.Members
                .getContentUri("external", id);
        QueryTaskutils myTask = new QueryTaskutils(uri, proj,
                filter, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        myTask.type = 3;
        return myTask;
    }

    /**
     * Returns false when no matching row exists or when any exception occurs, including a null
     * cursor.
     */
    public static boolean checkSongOnPlaylist(Context context, long id,
                                              Long playlistId) {
        boolean found = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
                    "external", playlistId);
            Cursor c = resolver
                    .query(uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                            MediaStore.Audio.Playlists.Members.AUDIO_ID + "=" + id, null,
                            null);
            found = c.moveToFirst();
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Creates a playlist with the given name, or empties the existing one.
     *
     * @param resolver
     * @param name     The name of the new playlist
     * @return The ID of the newly created playlist.
     */
    public static long createPlaylist(ContentResolver resolver, String name) {
        // An existing playlist keeps its id but loses all its members; a new one takes its id from
        // the last path segment of the inserted Uri, and stays -1 if the insert fails.
        long id = getPlaylist(resolver, name);
        if (id == -1) {
            try {
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Audio.Playlists.NAME, name);
                id = Long
                        .parseLong(resolver
                                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                        values).getLastPathSegment());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            final Uri uri = MediaStore.Audio.Playlists.Members
                    .getContentUri("external", id);
            resolver.delete(uri, null, null);
        }
        return id;
    }

    public static long getPlaylist(ContentResolver resolver, String name) {
        // The name is passed as a selection argument, not spliced into the SQL; the first matching
        // row wins.
        final Cursor cursor = resolver.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + "=?", new String[]{name},
                null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Returns playlists sorted by name; the caller must close the cursor.
     */
    public static Cursor queryPlaylists(ContentResolver resolver) {
        return resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID,
                        MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME);
    }

    public static void removeFromPlaylist(ContentResolver resolver, int id,
                                          long playlistId) {

        String selectId = MediaStore.Audio.Playlists.Members.AUDIO_ID + " = "
                + id;
        String[] cols = new String[]{
                "count(*)"
        };
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlistId);
        Cursor c = resolver.query(uri, cols, null, null, null);
        c.moveToFirst();
        final int base = c.getInt(0);
        c.close();

        StringBuilder where = new StringBuilder();
        where.append(selectId);

        // Removes every member row with this AUDIO_ID, so all copies of the song leave the
        // playlist.
        resolver.delete(uri, where.toString(), null);
    }

    /**
     * Opens a dialog prefilled with the old name. Save renames through renamePlaylistTo, and both
     * buttons dismiss the dialog and call the listener.
     */
    public static void renamePlaylist(final Context context,
                                      final long playlistId, String oldname,
                                      final OnPlaylistEventListener listener) {


        final ContentResolver resolver = context.getContentResolver();
        final Dialog dialog = new Dialog(context, R.style.MyAlertDialogStyle);

        dialog.setTitle(R.string.rename);

        dialog.setContentView(R.layout.diag_nw_playlist);
        final EditText editText = (EditText) dialog.findViewById(R.id.playlist_name);
        editText.setText(oldname);
        Button savebutton = (Button) dialog.findViewById(R.id.btn_ok);

        savebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String newname = editText.getText().toString();
                if (oldname.equals(newname)) {
                    dialog.dismiss();
                }
                renamePlaylistTo(resolver, playlistId, newname);
                dialog.dismiss();
                if (listener != null) {
                    listener.onEvent();
                }

            }
        });
        Button button = (Button) dialog.findViewById(R.id.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onEvent();
                }
            }
        });

        // Save stays disabled until the text watcher sees a non-empty name.
        savebutton.setEnabled(false);
        savebutton.setText("");

        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // An empty name disables Save. Otherwise Save is enabled, and it is labelled "rename"
            // only when no playlist already has that name; a name in use leaves the label blank.
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                String newname = s.toString();
                if (newname.equals(null) || newname.equals("")) {
                    savebutton.setEnabled(false);
                } else {
                    try {
                        savebutton.setEnabled(true);
                        savebutton.setText(getPlaylist(resolver, newname) == -1 ? context
                                .getResources().getString(R.string.rename) : "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        dialog.show();

    }

    /**
     * Called after either dialog button is pressed so the caller can refresh.
     */
    public interface OnPlaylistEventListener {
        void onEvent();
    }
}
