/*
 * Reads the first id of the "items" extra, loads that song's title, artist, album and _data path
 * from the external audio table, and fills the three fields. Save passes the trimmed fields and
 * the path to abyutils.updateMusicMetadata. Only if that call throws nothing are the same fields
 * written to the song's row, the playback service asked to refresh its details and the screen
 * closed. A thrown exception shows a toast and keeps the screen open, so the user can try again or
 * cancel.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.MusicMetaData;

/**
 * Edits a song's title, artist and album (extra "items" = the song's id): Save writes them into
 * the file and the media store, then closes.
 */
public class Activity_EditTag extends AppCompatActivity {
    /**
     * Taken from items[0]; when several ids are passed, only the first one is edited.
     */
    private long songId;
    private String path;
    private EditText title;
    private EditText artist;
    private EditText album;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tag);
        // With a missing or empty id array there is nothing to edit, so the screen closes before
        // any query runs.
        long[] items = getIntent().getLongArrayExtra("items");
        if (items == null || items.length == 0) {
            finish();
            return;
        }
        songId = items[0];
        title = (EditText) findViewById(R.id.edt_title);
        artist = (EditText) findViewById(R.id.edt_artist);
        album = (EditText) findViewById(R.id.edt_album);
        Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "artist", "album", "_data"}, "_id=?", new String[]{String.valueOf(songId)}, null);
        // A null cursor or no row for the id also closes the screen; an existing cursor is closed
        // first.
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            finish();
            return;
        }
        title.setText(tagText(c, 0));
        artist.setText(tagText(c, 1));
        album.setText(tagText(c, 2));
        // Indexes follow the projection order above: 0 title, 1 artist, 2 album, 3 _data.
        path = c.getString(3);
        c.close();
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** The store's value, or "" for its placeholder of a missing tag: that field starts empty. */
    private static String tagText(Cursor c, int column) {
        String value = c.getString(column);
        return MediaStore.UNKNOWN_STRING.equals(value) ? "" : value;
    }

    /** The field's text, or null when it is empty: an empty field is not written. */
    private static String text(EditText field) {
        String text = field.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    private void save() {
        String t = text(title);
        String ar = text(artist);
        String al = text(album);
        // The file is written before the store, so a throwing write leaves the store row
        // untouched.
        try {
            abyutils.updateMusicMetadata(this, new MusicMetaData(t, ar, al, null, path, -1, 0, 0));
        } catch (Exception e) {
            Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only non-null fields are put. For example, a cleared artist field leaves the store's
        // artist as it was instead of blanking it. With all three fields empty, no update runs.
        ContentValues values = new ContentValues();
        if (t != null) {
            values.put(MediaStore.Audio.Media.TITLE, t);
        }
        if (ar != null) {
            values.put(MediaStore.Audio.Media.ARTIST, ar);
        }
        if (al != null) {
            values.put(MediaStore.Audio.Media.ALBUM, al);
        }
        if (values.size() > 0) {
            getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_id=?",
                    new String[]{String.valueOf(songId)});
        }
        try {
            // This call is guarded on its own, so a failure is only logged and the screen still
            // closes.
            if (MainActivity.mService != null) {
                MainActivity.mService.refreshSongDetail();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
