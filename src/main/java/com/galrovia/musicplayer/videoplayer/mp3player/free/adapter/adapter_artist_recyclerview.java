/*
 * Shows artist rows from a cursor in a RecyclerView, with a one-letter section name per position
 * taken from the artist column. Binding a row sets the artist name and a line with the track and
 * album counts. It also sets the cover icon: a tick when the artist name is in the caller's
 * selection list, the default image otherwise, on a background of the current folder color. Taps
 * on the menu icon go, with the bound position, to the listener from setMmenuClick. A change to
 * the selection or to the color shows only once the affected rows are bound again, for example
 * through refreshPos.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.secindx.fastRecyclerView;

import java.util.ArrayList;

public class adapter_artist_recyclerview extends CursorRecyclerViewAdapter<adapter_artist_recyclerview.ViewHolder> implements fastRecyclerView.SectionedAdapter {
    private final Context context;
    /**
     * Shared with the caller by reference and matched by artist name with equals. When it is null,
     * every row shows as unselected.
     */
    private ArrayList<String> selectedArtists;
    private int tickIcon = R.drawable.ic_tick;
    private int defaultIcon = R.drawable.def_img_sml;
    /**
     * Painted behind the cover icon on every bind.
     */
    private int folderColor = 0xFFEA2700;
    private menuClick menuClickListener;

    public adapter_artist_recyclerview(Context context, Cursor cursor, ArrayList<String> selectedArtists) {
        super(cursor);
        this.context = context;
        this.selectedArtists = selectedArtists;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        Cursor cursor = getCursor();
        String result = null;
        if (cursor != null) {
            try {
                // Reads the row at position. A missing ARTIST column makes getString throw,
                // and the section stays null.
                cursor.moveToPosition(position);
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
                if (name != null && name.length() > 0) {
                    result = String.valueOf(name.charAt(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, final int position) {
        final String artist;
        if (null != cursor) {
            artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
            // Both branches set an image, so a recycled row never keeps another artist's tick.
            if (null != selectedArtists && selectedArtists.contains(artist)) {
                viewHolder.coverImage.setImageResource(tickIcon);
            } else {
                viewHolder.coverImage.setImageResource(defaultIcon);
            }
            viewHolder.coverImage.setBackgroundColor(folderColor);
            // The listener reports the position from this bind, and it does nothing while no
            // listener has been set.
            viewHolder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuClickListener != null) {
                        menuClickListener.menuClicked(viewHolder.itemView, position);
                    }
                }
            });

            viewHolder.artistText.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
            // The count columns are read as strings. With 12 tracks and 3 albums this gives "12",
            // the tracks string, three spaces, then "3" and the album string.
            viewHolder.trackCountText.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)) + " " + context.getString(R.string.tracks) + "   " +
                    "" + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)) + " " + context.getString(R.string.album));
        }
    }

    @Override
    public adapter_artist_recyclerview.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new adapter_artist_recyclerview.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_artist, parent, false));
    }

    /**
     * Makes RecyclerView bind that position again, so a changed selection or color shows there.
     */
    public void refreshPos(int pos) {
        notifyItemChanged(pos);
    }


    /**
     * Changes only the stored value. Rows already on screen keep the old color until they are
     * bound again.
     */
    public void setFolderColor(int color) {
        if (folderColor != color)
            folderColor = color;
    }

    public void setMmenuClick(menuClick menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    public interface menuClick {
        void menuClicked(View view, int position);
    }

    /**
     * Looks up each child view once per inflated row. The ids must exist in row_artist, or the
     * fields are null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView artistText;
        final TextView trackCountText;
        final ImageView coverImage;
        final ImageView menuImage;

        public ViewHolder(View v) {
            super(v);
            artistText = (TextView) v.findViewById(R.id.txt_artist);
            trackCountText = (TextView) v.findViewById(R.id.txt_no_track);
            menuImage = (ImageView) v.findViewById(R.id.img_menu);
            coverImage = (ImageView) v.findViewById(R.id.img_cover);
        }
    }
}
