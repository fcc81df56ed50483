/*
 * Lists tracks from a cursor that it reads by column index: column 1 is the title, 2 the subtitle
 * and 3 the album id whose art ImageLoader loads into the thumbnail. The section name for a
 * position is the first character of the title. The menu icon fires the row's long click, so any
 * menu comes from whatever long-click handling the row has. On each bind the thumbnail background
 * takes the current folder color.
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

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.secindx.fastRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class adapter_mp3cutter_recyclerview extends CursorRecyclerViewAdapter<adapter_mp3cutter_recyclerview.ViewHolder> implements fastRecyclerView.SectionedAdapter {
    /**
     * Painted behind the thumbnail on every bind.
     */
    private int folderColor = 0xFFEA2700;

    public adapter_mp3cutter_recyclerview(Context context, Cursor cursor) {
        super(cursor);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        Cursor cursor = getCursor();
        String result = null;
        if (cursor != null) {
            try {
                // The section letter is the first character of column 1 of the row at position.
                // A null or empty title gives null.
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
            // Passes the tap to the row's long-click handling instead of to a listener of this
            // adapter.
            viewHolder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.itemView.performLongClick();
                }
            });
            // Columns 1 and 2 are shown as they are, with no truncation; null shows as empty text.
            viewHolder.titleText.setText(cursor.getString(1));
            viewHolder.subtitleText.setText(cursor.getString(2));
            viewHolder.thumbBackground.setBackgroundColor(folderColor);
            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + cursor.getString(3), viewHolder.thumbImage);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_cutter, parent, false));
    }


    /**
     * Changes only the stored value. Rows on screen keep the old color until they are bound again.
     */
    public void setFolderColor(int color) {
        if (folderColor != color)
            folderColor = color;
    }

    /**
     * Looks up each child view once per inflated row. The ids must exist in row_item_cutter, or
     * the fields are null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final TextView subtitleText;
        private final View thumbBackground;
        private final ImageView thumbImage;
        private final ImageView menuImage;

        public ViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.txt_title);
            subtitleText = (TextView) v.findViewById(R.id.txt_subtitle);
            thumbImage = (ImageView) v.findViewById(R.id.img_thumb);
            menuImage = (ImageView) v.findViewById(R.id.img_menu);
            thumbBackground = v.findViewById(R.id.img_thumb_background);
        }
    }
}
