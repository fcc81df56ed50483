/*
 * Binds a list of playlistobj to row_playlist rows, showing the name, a cover filled with
 * folderColor and, for every row after the first, a song count. The count comes from a query on
 * that playlist id's members table in the media store and runs on every bind. The count text is
 * cleared before the query, so a recycled row never keeps another playlist's number.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.playlistobj;

import java.util.ArrayList;

/**
 * A row per playlist: its name and number of songs ("recently added", first, has no count).
 */
public class adapter_playlist_recyclerview extends RecyclerView.Adapter<adapter_playlist_recyclerview.ViewHolder> {
    private final Context context;
    private final ArrayList<playlistobj> playlists;
    /**
     * Default cover colour. setFolderColor does not notify the adapter, so rows already bound keep
     * the old colour until they are bound again.
     */
    private int folderColor = 0xffffd387;

    public adapter_playlist_recyclerview(Context context, ArrayList<playlistobj> playlists) {
        this.context = context;
        this.playlists = playlists;
    }

    public void setFolderColor(int color) {
        folderColor = color;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        playlistobj playlist = playlists.get(position);
        holder.name.setText(playlist.getName());
        holder.cover.setBackgroundColor(folderColor);
        holder.count.setText("");
        if (position > 0) {
            Cursor c = context.getContentResolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId()),
                    new String[]{"count(*)"}, null, null, null);
            // A null cursor or an empty result leaves the count blank.
            if (c != null) {
                if (c.moveToFirst()) {
                    holder.count.setText(c.getInt(0) + " " + context.getString(R.string.tracks));
                }
                c.close();
            }
        }
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView count;
        final ImageView cover;

        ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.txt_title);
            count = (TextView) v.findViewById(R.id.txt_subtitle);
            cover = (ImageView) v.findViewById(R.id.img_cover);
        }
    }
}
