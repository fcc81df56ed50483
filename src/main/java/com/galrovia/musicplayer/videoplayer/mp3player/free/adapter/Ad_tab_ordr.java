/*
 * A RecyclerView adapter that lets the user reorder a fixed set of eight library tabs by dragging.
 * The int array it is given holds tab indexes, one per row, and each row shows the title at that
 * index. Touching a row's handle image asks the drag listener to start a drag. onItemMove
 * rearranges the array in place as rows move, so getValues reports the new order.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.adapter;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.drag_recycler.ItemTouchHelperAdapter;
import com.galrovia.musicplayer.videoplayer.mp3player.free.drag_recycler.OnStartDragListener;

public class Ad_tab_ordr extends RecyclerView.Adapter<Ad_tab_ordr.ViewHolder> implements ItemTouchHelperAdapter {
    private final OnStartDragListener dragListener;
    /**
     * The caller's array itself, not a copy; each value must be in 0..7 to index titles.
     */
    private int[] order;
    final String[] titles;

    public static class ViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        public final ImageView img;
        public final TextView title;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            img = (ImageView) view.findViewById(R.id.img);
        }
    }

    public Ad_tab_ordr(Context context, int[] values, OnStartDragListener onStartDragListener) {
        order = values;
        dragListener = onStartDragListener;
        // Titles are in index order, so the value 0 in order means the songs tab and 7 the
        // directory tab.
        titles = new String[]{context.getResources().getString(R.string.songs), context.getResources().getString(R.string.album), context.getResources().getString(R.string.artist), context.getResources().getString(R.string.recently_added), context.getResources().getString(R.string.genres), context.getResources().getString(R.string.mini_tracks), context.getResources().getString(R.string.videos), context.getResources().getString(R.string.directory)};
    }

    public int getItemCount() {
        try {
            // A null order throws here and is reported as zero rows.
            return order.length;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int[] getValues() {
        return order;
    }

    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        viewHolder.title.setText(titles[order[i]]);
        viewHolder.img.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Action 0 is ACTION_DOWN, so the drag starts as soon as the handle is pressed;
                // returning false leaves the event to other handlers.
                if (MotionEventCompat.getActionMasked(motionEvent) == 0) {
                    dragListener.onStartDrag(viewHolder);
                }
                return false;
            }
        });
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_tab_ordr, null));
    }

    public void onItemDismiss(int i) {
    }

    /**
     * Moves one entry by a chain of adjacent swaps, shifting each entry between the two positions
     * by one place. For example, order {0,1,2,3} moved from 0 to 2 becomes {1,0,2,3} and then
     * {1,2,0,3}; moving from 2 back to 0 restores {0,1,2,3}.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        int previous;
        if (fromPosition < toPosition) {
            for (int index = fromPosition; index < toPosition; index++) {
                int next = index + 1;
                int temp = order[index];
                order[index] = order[next];
                order[next] = temp;
            }
        } else {
            for (int index = fromPosition; index > toPosition; index--) {
                previous = index - 1;
                int temp = order[index];
                order[index] = order[previous];
                order[previous] = temp;
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }
}
