/*
 * Backs a RecyclerView list of video folders, showing each folder's name, its video count, a
 * colored thumbnail and a badge when the folder is flagged new. Every item is cast to viddir_item
 * when a row is bound or its section letter is requested, so the list must hold only that type.
 * getSectionName supplies the fast-scroll index with the first letter of the folder name. Menu
 * taps go to the listener set by setDirmenuClick, and setData swaps the list and redraws every
 * row.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast;

import android.content.Context;
import android.graphics.Color;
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

public class Dirlstadapter extends RecyclerView.Adapter<Dirlstadapter.ViewHolder> implements fastRecyclerView.SectionedAdapter {

    private Context context;
    private dirmenuClick menuClickListener;
    private ArrayList<ListItem> items;
    private ArrayList<Integer> sectionIndexes;
    /**
     * Background color for folder thumbnails. setFolderColor changes it without a redraw, so only
     * rows bound afterwards use the new color.
     */
    private int folderColor = Color.parseColor("#ffd387");
    private LayoutInflater inflater;

    /**
     * Callback for a row's menu button, given the row view and the position that row was bound at.
     */
    public interface dirmenuClick {
        void dirmenuClicked(View view, int position);
    }

    public Dirlstadapter(final Context context,
                         final ArrayList<ListItem> items,
                         final ArrayList<Integer> sectionIndexes) {

        super();
        this.context = context;
        this.items = items;
        this.sectionIndexes = sectionIndexes;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public ListItem getItem(int i) {
        // Returns null when no list is set, and an out-of-range index throws.
        return this.items != null ? this.items.get(i) : null;
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int i) {
        return this.items.get(i).getType();
    }


    @NonNull
    @Override
    public String getSectionName(int pos) {
        // Returns the first character of the folder name, for example "C" for "Camera". Returns
        // null for an empty list or a null or empty name. The cast is not guarded here, so any
        // item type other than viddir_item throws.
        if (items != null && items.size() > 0) {
            String name = ((viddir_item) items.get(pos)).getBucketName();
            if (name != null && name.length() > 0)
                return String.valueOf(name.charAt(0));
        }

        return null;
    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {

        // Any failure while binding, including a failed cast, is printed and leaves the row's
        // views as they were.
        if (items != null && items.size() > 0) {
            try {
                ListItem it = this.items.get(i);

                viddir_item bucket = (viddir_item) it;

                viewHolder.title.setText(bucket.getBucketName());

                // The second line shows the folder's count string followed by the videos string
                // resource.
                viewHolder.resolution.setText(bucket.getTotalCountString() + " " + context.getString(R.string.videos));
                viewHolder.thumbnail.setBackgroundColor(folderColor);

                // INVISIBLE keeps the badge's space in the layout, so new and old rows line up.
                if (bucket.isNewtag()) {
                    viewHolder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.newBadge.setVisibility(View.INVISIBLE);
                }

                // The listener captures the position passed to this bind call, and a null listener
                // makes taps do nothing.
                viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (menuClickListener != null)
                            menuClickListener.dirmenuClicked(viewHolder.itemView, i);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_row_dir, null);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title, resolution;
        private ImageView thumbnail, menuButton, newBadge;

        public ViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.ml_item_title);
            resolution = (TextView) view.findViewById(R.id.ml_item_resolution);
            thumbnail = (ImageView) view.findViewById(R.id.ml_item_thumbnail);
            menuButton = (ImageView) itemView.findViewById(R.id.img_menu);
            newBadge = (ImageView) itemView.findViewById(R.id.img_new);
        }
    }

    /**
     * Replaces both lists by reference and redraws every row, printing any exception from the
     * notify call.
     */
    public void setData(ArrayList<ListItem> items, ArrayList<Integer> selpositions) {

        try {
            this.items = items;
            this.sectionIndexes = selpositions;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setDirmenuClick(dirmenuClick clickListener) {
        this.menuClickListener = clickListener;
    }

    public void setFolderColor(final int color) {
        if (folderColor != color) {
            this.folderColor = color;
        }
    }

}
