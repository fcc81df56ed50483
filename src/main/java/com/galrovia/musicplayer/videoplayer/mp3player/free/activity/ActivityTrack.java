/*
 * Shows the tracks of one source picked by the "playlist" extra and keeps two parallel lists that
 * the adapter draws, along with the index of the playing row. Every user action sends its change
 * to the playback service or to MediaStore, then calls load() to rebuild both lists from that
 * source. The view therefore never edits its lists in place, and its indexes always match the
 * freshly loaded order. Dragging and removal are wired up only when the intent's action is
 * ACTION_EDIT.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.PlaylistUtil;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.TuchInterceptr;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks: the play queue ("nowplaying"), a playlist (its id) or the recently added
 * songs ("rcntly_aded"). The queue and playlists can be reordered by dragging a row by its left
 * edge and rows removed by dropping them on the trash.
 */
public class ActivityTrack extends AppCompatActivity {
    private static final String NOW_PLAYING = "nowplaying";
    private static final String RECENT = "rcntly_aded";

    /**
     * Either one of the two markers above or a playlist id in text form, which Long.valueOf parses
     * wherever a playlist is queried or changed.
     */
    private String playlist;
    private TuchInterceptr list;
    /**
     * rows holds {audio id, playlist member row id}, with 0 as the member id for the queue and
     * recent songs; texts holds {title, artist} at the same index.
     */
    private final List<long[]> rows = new ArrayList<>();
    private final List<String[]> texts = new ArrayList<>();
    /**
     * -1 means no row is drawn in bold.
     */
    private int playing = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        playlist = getIntent().getStringExtra("playlist");
        list = (TuchInterceptr) findViewById(R.id.list);
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText(NOW_PLAYING.equals(playlist) ? R.string.queue
                : RECENT.equals(playlist) ? R.string.recently_added : R.string.playlist);
        // The adapter wraps texts itself, so load() only needs notifyDataSetChanged; the text is
        // set here because the adapter's default would show String[] toString output.
        list.setAdapter(new ArrayAdapter<String[]>(this, R.layout.row_track_edit, R.id.txt_title, texts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView name = (TextView) row.findViewById(R.id.txt_title);
                name.setText(texts.get(position)[0]);
                // Both weights are set because recycled rows may still carry the bold of an
                // earlier position.
                name.setTypeface(null, position == playing ? Typeface.BOLD : Typeface.NORMAL);
                ((TextView) row.findViewById(R.id.txt_subtitle)).setText(texts.get(position)[1]);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(position);
            }
        });
        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            list.setTrashcan(getResources().getDrawable(R.drawable.ic_delete));
            list.setDropListener(new TuchInterceptr.DropListener() {
                @Override
                public void drop(int from, int to) {
                    move(from, to);
                }
            });
            list.setRemoveListener(new TuchInterceptr.RemoveListener() {
                @Override
                public void remove(int which) {
                    removeRow(which);
                }
            });
        }
        load();
    }

    private void load() {
        // Everything is cleared before reloading, so a failed query leaves a shorter list rather
        // than stale rows.
        rows.clear();
        texts.clear();
        playing = -1;
        ContentResolver resolver = getContentResolver();
        try {
            if (NOW_PLAYING.equals(playlist)) {
                // Without the service the queue is treated as empty.
                long[] queue = MainActivity.mService == null ? new long[0] : MainActivity.mService.getQueue();
                for (long id : queue) {
                    // One lookup per queue id; ids with no MediaStore row are left out.
                    Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{"title", "artist"}, "_id=?", new String[]{String.valueOf(id)}, null);
                    if (c != null && c.moveToFirst()) {
                        add(id, 0, c.getString(0), c.getString(1));
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                if (MainActivity.mService != null) {
                    playing = MainActivity.mService.getQueuePosition();
                }
            } else {
                Cursor c = RECENT.equals(playlist) ? MusicUtils.getRecentSongCursor(this)
                        : PlaylistUtil.buildPlaylistQuery(resolver, Long.valueOf(playlist), null);
                // Playlist member rows carry the track in audio_id, and their column 0 is kept as
                // the member row id that removeRow deletes by; recent songs use _id directly.
                boolean members = !RECENT.equals(playlist);
                while (c != null && c.moveToNext()) {
                    long audio = c.getLong(c.getColumnIndexOrThrow(members ? "audio_id" : "_id"));
                    add(audio, members ? c.getLong(0) : 0, c.getString(c.getColumnIndexOrThrow("title")),
                            c.getString(c.getColumnIndexOrThrow("artist")));
                }
                if (c != null) {
                    c.close();
                }
            }
        } catch (RemoteException e) {
            // A RemoteException from the service stops loading, and the rows gathered so far are
            // still shown.
            e.printStackTrace();
        }
        ((ArrayAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    private void add(long audioId, long rowId, String title, String artist) {
        // Both lists grow together so that index i refers to the same track in each.
        rows.add(new long[]{audioId, rowId});
        texts.add(new String[]{title, artist});
    }

    private long[] ids() {
        // Audio ids in display order, for handing the whole list to playAll.
        long[] ids = new long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i)[0];
        }
        return ids;
    }

    private void play(int position) {
        try {
            if (NOW_PLAYING.equals(playlist)) {
                // The queue is already loaded, so it only jumps to the position; other sources
                // replace the playing list with this one starting at the tapped row.
                MainActivity.mService.setQueuePosition(position);
                MainActivity.mService.play();
            } else {
                MusicUtils.playAll(this, ids(), position);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reloading refreshes which row is drawn bold.
        load();
    }

    private void move(int from, int to) {
        try {
            if (NOW_PLAYING.equals(playlist)) {
                // Recent songs have no stored order, so a drop there changes nothing, and the
                // reload puts the row back.
                MainActivity.mService.moveQueueItem(from, to);
            } else if (!RECENT.equals(playlist)) {
                MediaStore.Audio.Playlists.Members.moveItem(getContentResolver(), Long.valueOf(playlist), from, to);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        load();
    }

    private void removeRow(int which) {
        try {
            if (NOW_PLAYING.equals(playlist)) {
                // The same index is passed as both bounds so that only the tapped row is dropped.
                MainActivity.mService.removeTracks(which, which);
            } else if (!RECENT.equals(playlist)) {
                // Deleting by member row id rather than audio id removes only this entry when a
                // track appears twice in the playlist.
                getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external",
                        Long.valueOf(playlist)), "_id=?", new String[]{String.valueOf(rows.get(which)[1])});
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        load();
    }
}
