/*
 * Backs a RecyclerView list of videos, showing each video's title and duration, a thumbnail loaded
 * from its content URI, and a new badge based on its date taken. Positions in tickedPositions are
 * drawn as selected, with a tick image on the folder color instead of the thumbnail. Callers
 * replace the data with setData, or call refreshPos to redraw one row after changing the
 * selection. Menu taps go to the listener set by setVidmenuClick, which receives the row view and
 * its bound position.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class Videolstadapter extends RecyclerView.Adapter<Videolstadapter.ViewHolder> {
    private Context context;

    /**
     * Background color behind the tick on selected rows. setFolderColor does not redraw, so rows
     * pick up a new color only on their next bind.
     */
    private int folderColor = Color.parseColor("#ffd387");
    private int placeholderResId = R.drawable.video_sml;
    private vidmenuClick menuClickListener;
    private ArrayList<VideoItem> items;
    /**
     * Adapter positions shown as selected. The list is held by reference, so the caller can edit
     * it and then call refreshPos or setData.
     */
    private ArrayList<Integer> tickedPositions;
    private int tickResId = R.drawable.ic_tick;
    private LayoutInflater inflater;

    public interface vidmenuClick {
        void vidmenuClicked(View view, int position);
    }

    public Videolstadapter(final Context context,
                           final ArrayList<VideoItem> items,
                           final ArrayList<Integer> selpositions) {

        super();
        this.context = context;
        this.items = items;
        this.tickedPositions = selpositions;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<VideoItem> getAllItems() {
        return this.items;
    }

    /**
     * Returns null when the list is null or the index is out of range, and prints the exception in
     * the second case.
     */
    public VideoItem getItem(int i) {
        VideoItem item = null;
        if (this.items == null) {
            return null;
        }
        try {
            item = this.items.get(i);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return item;
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {

        if (items != null && items.size() > 0) {
            try {
                VideoItem it = items.get(i);
                String fileName = it.getTitle();
                String duration = it.getDuration();
                // The content URI, not the file path, is the thumbnail source passed to
                // ImageLoader.
                String path = it.getvideoUri();
                try {
                    // dateTaken is compared with now in seconds, so it must hold seconds since the
                    // epoch. For example, with newTagDays 7 the cutoff is now minus 604800
                    // seconds. A null or non-numeric value throws, the exception is caught, and
                    // the badge is hidden.
                    long dateTakenSeconds = Long.parseLong(it.getDateTaken());
                    if (dateTakenSeconds > ((System.currentTimeMillis() / 1000) - (sakalam_vi.newTagDays * (24 * 3600)))) {
                        viewHolder.newBadge.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.newBadge.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    viewHolder.newBadge.setVisibility(View.INVISIBLE);
                }
                viewHolder.title.setText(fileName);
                viewHolder.duration.setText(duration);

                // contains boxes i to an Integer and matches by value. For example, with [2, 5]
                // rows 2 and 5 show the tick.
                if (tickedPositions != null && tickedPositions.contains(i)) {
                    viewHolder.cover.setImageResource(this.tickResId);
                    viewHolder.cover.setBackgroundColor(this.folderColor);
                } else {
                    // Unselected rows load the thumbnail asynchronously with the shared cached
                    // display options and set the placeholder drawable as the background behind
                    // it.
                    ImageLoader.getInstance().displayImage(path, viewHolder.cover, abyutils.optionsquickloadwithcache);
                    viewHolder.cover.setBackgroundResource(this.placeholderResId);
                }

                // Captures the position bound here, and a null listener ignores the tap.
                viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (menuClickListener != null)
                            menuClickListener.vidmenuClicked(viewHolder.itemView, i);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates against the parent without attaching to it, so the row's layout params come
        // from the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_row, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title, duration;
        private ImageView cover, menuButton, newBadge;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.file_name);
            duration = (TextView) view.findViewById(R.id.duration);
            cover = (ImageView) view.findViewById(R.id.img_cover);
            menuButton = (ImageView) itemView.findViewById(R.id.img_menu);
            newBadge = (ImageView) itemView.findViewById(R.id.img_new);
        }
    }

    /**
     * Redraws only the given row, for example after that position is added to or removed from
     * tickedPositions.
     */
    public void refreshPos(int position) {
        notifyItemChanged(position);
    }

    /**
     * Swaps both lists by reference and redraws every row.
     */
    public void setData(ArrayList<VideoItem> items, ArrayList<Integer> selpositions) {

        try {
            this.items = items;
            this.tickedPositions = selpositions;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setVidmenuClick(vidmenuClick clickListener) {
        this.menuClickListener = clickListener;
    }

    public void setFolderColor(final int color) {
        if (folderColor != color) {
            this.folderColor = color;
        }
    }

}
