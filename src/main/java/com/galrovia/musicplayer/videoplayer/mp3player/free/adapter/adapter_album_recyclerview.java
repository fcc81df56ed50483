/*
 * Binds a cursor of albums to card rows in a RecyclerView, one row per cursor row, and gives each
 * position a one-letter section name taken from the album title. On each bind, the album and
 * artist columns fill the two texts. The _ID column builds an album-art content URI that
 * ImageLoader loads into the cover. A check box shows when the album's name is in the caller's
 * selection list. Taps on a row's menu icon go, with the position the row was bound at, to the
 * listener set through setMmenuClick. After changing the selection, the caller calls refreshPos so
 * that row is bound again.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.secindx.fastRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class adapter_album_recyclerview extends
        CursorRecyclerViewAdapter<adapter_album_recyclerview.ViewHolder> implements
        fastRecyclerView.SectionedAdapter {
    /**
     * The caller's list, kept by reference, so the caller's later changes show on the next bind.
     * Albums are matched by name with equals, so two albums with the same title share one
     * selection state. When it is null, no row shows as selected.
     */
    private ArrayList<String> selectedAlbums;
    /**
     * Stays null until setMmenuClick is called, and menu taps are ignored until then.
     */
    private menuClick menuClickListener;

    public adapter_album_recyclerview(Context context, Cursor cursor, ArrayList<String> selectedAlbums) {
        super(cursor);
        this.selectedAlbums = selectedAlbums;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // Reads the row at position.
        Cursor cursor = getCursor();
        String result = null;
        if (cursor != null) {
            try {
                // This moves the adapter's cursor, so code that reads it afterwards sees this row.
                // For a position out of range, getString throws and the catch leaves the section
                // null, as a null or empty album name does.
                cursor.moveToPosition(position);
                String name = cursor.getString(cursor.getColumnIndex(MediaStore
                        .Audio.Media.ALBUM));
                if (name != null && name.length() > 0) {
                    // Only the first char is used and its case is kept, so "Abbey Road" gives "A"
                    // while "abbey" gives a separate "a" section.
                    result = String.valueOf(name.charAt(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor, final int position) {
        final String albumName;
        final String artist;
        if (null != cursor) {
            albumName = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
            artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio
                    .AlbumColumns.ARTIST));
            // A fresh listener is set on every bind because holders are recycled. It reports the
            // position passed to this bind, not a position looked up at tap time.
            viewHolder.menuImage.setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuClickListener != null) {
                        menuClickListener.menuClicked(viewHolder.itemView, position);
                    }
                }
            });
            // Both branches set visibility, so a recycled row never keeps the check box of the
            // album it showed before.
            if (null != selectedAlbums && selectedAlbums.contains(albumName)) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            }

            viewHolder.artistText.setText(artist);
            viewHolder.albumText.setText(albumName);

            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" +
                            cursor.getString
                                    (cursor.getColumnIndex(MediaStore.Audio.Albums._ID)),
                    viewHolder.coverImage);
        }
    }

    @Override
    public adapter_album_recyclerview.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attachToRoot because RecyclerView attaches the row view itself.
        return new adapter_album_recyclerview.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_album_cardview, parent, false));
    }

    /**
     * Makes RecyclerView bind that position again, which re-runs the selection check against the
     * current list.
     */
    public void refreshPos(int pos) {
        notifyItemChanged(pos);
    }

    public void setMmenuClick(menuClick menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    public interface menuClick {
        void menuClicked(View view, int position);
    }

    /**
     * Looks up the child views once per inflated row, so binds do not search the hierarchy again.
     * Each id must exist in row_album_cardview, or the matching field is null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final ImageView menuImage;
        final TextView artistText;
        final TextView albumText;
        final ImageView coverImage;
        final CheckBox checkBox;

        public ViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.cv);
            albumText = (TextView) v.findViewById(R.id.txt_album);
            artistText = (TextView) v.findViewById(R.id.txt_artist);
            coverImage = (ImageView) v.findViewById(R.id.img_cover);
            menuImage = (ImageView) v.findViewById(R.id.img_menu);
            checkBox = (CheckBox) v.findViewById(R.id.check_box);
        }
    }
}
