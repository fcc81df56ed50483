/*
 * Lists tracks from a cursor that it reads by column index, not by name: 1 is the title, 2 the
 * artist, 3 the album id used for the art, 4 the duration and 5 the album. Each bound row shows
 * the title, an "artist | album" subtitle and a formatted duration. The thumbnail is a tick when
 * the row's position is in the caller's selection list, and the album art loaded by ImageLoader
 * otherwise. The section name for a position is the title's first character. Menu taps go, with
 * the bound position, to the setMmenuClick listener, and refreshPos binds one row again after the
 * selection changes.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.secindx.fastRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class adapter_details_recyclerview extends CursorRecyclerViewAdapter<adapter_details_recyclerview.ViewHolder> implements fastRecyclerView.SectionedAdapter {
    private Context context;
    /**
     * Holds adapter positions, not track ids, so the selection refers to row order in the current
     * cursor. contains(position) boxes the int and compares by value.
     */
    private ArrayList<Integer> selectedPositions;
    private int tickIcon = R.drawable.ic_tick;
    private int defaultIcon = R.drawable.def_img_sml;
    private int folderColor = 0xEA2700;
    /**
     * The most characters kept from the artist and from the album in the subtitle before ".." is
     * added.
     */
    private int maxTextLength = 15;
    private menuClick menuClickListener;

    public adapter_details_recyclerview(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
        super(cursor);
        this.context = context;
        this.selectedPositions = selectedPositions;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        Cursor cursor = getCursor();
        String result = null;
        if (cursor != null) {
            try {
                // The section letter comes from column 1, the title, of the row at position.
                cursor.moveToPosition(position);
                String title = cursor.getString(1);
                if (title != null && title.length() > 0) {
                    result = String.valueOf(title.charAt(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor, final int position) {
        if (null != cursor) {
            // The listener reports the position from this bind, and it does nothing while no
            // listener is set.
            viewHolder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuClickListener != null) {
                        menuClickListener.menuClicked(viewHolder.itemView, position);
                    }
                }
            });
            // A selected row shows only the tick, and no art is requested for it.
            if (null != selectedPositions && selectedPositions.contains(position)) {
                viewHolder.thumbImage.setImageResource(tickIcon);
            } else {
                // The default icon is set first, so a recycled row shows it rather than a previous
                // tick or cover until the loader sets the art.
                viewHolder.thumbImage.setImageResource(defaultIcon);
                ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + cursor.getString(3), viewHolder.thumbImage);
            }
            viewHolder.thumbBackground.setBackgroundColor(folderColor);
            viewHolder.titleText.setText(cursor.getString(1));

            TextView tv = viewHolder.subtitleText;
            String artist = cursor.getString(2);
            String album = cursor.getString(5);
            // Both null gives "". Both non-empty gives the two parts joined by " | ", each cut to
            // 15 characters plus "..". For example, the artist "The Quick Brown Foxes" (21
            // characters) becomes "The Quick Brown..". Any other mix, such as a null artist with a
            // non-null album, gives null, and the TextView then shows empty text.
            String subTitle = null == artist && null == album ? "" : null != artist && null != album && artist.length() > 0 && album.length() > 0 ? (artist.length() > maxTextLength ? artist.substring(0, maxTextLength) + ".." : artist) + " | " + (album.length() > maxTextLength ? album.substring(0, maxTextLength) + ".." : album) : null;
            tv.setText(subTitle);
            // The long in column 4 is turned into display text by
            // MusicUtils.makeTimeStringMillSec.
            viewHolder.durationText.setText(MusicUtils.makeTimeStringMillSec(context, cursor.getLong(4)));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_track, parent, false));
    }

    public void refreshPos(int pos) {
        notifyItemChanged(pos);
    }


    /**
     * Changes only the stored value. Rows on screen keep the old color until they are bound again.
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
     * The fields are private, but the outer adapter can still read them because Java lets an
     * enclosing class use a nested class's private members.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final TextView subtitleText;
        private final TextView durationText;
        private final View thumbBackground;
        private final ImageView thumbImage;
        private final ImageView menuImage;

        public ViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.txt_title);
            subtitleText = (TextView) v.findViewById(R.id.txt_subtitle);
            durationText = (TextView) v.findViewById(R.id.txt_dur);
            thumbImage = (ImageView) v.findViewById(R.id.img_thumb);
            menuImage = (ImageView) v.findViewById(R.id.img_menu);
            thumbBackground = v.findViewById(R.id.img_thumb_background);
        }
    }
}
