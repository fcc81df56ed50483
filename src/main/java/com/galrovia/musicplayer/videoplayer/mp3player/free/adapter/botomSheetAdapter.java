/*
 * Binds a list of bottomSheetItem to bottom_sheet_item rows, tinting every icon with one colour
 * fixed at construction. A tap on a row hands that row's item to the ItemListener.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.botomenu.bottomSheetItem;

import java.util.List;

/**
 * The rows of the player's bottom sheet: an icon in the given colour and a title.
 */
public class botomSheetAdapter extends RecyclerView.Adapter<botomSheetAdapter.ViewHolder> {
    private final List<bottomSheetItem> items;
    /**
     * Applied with setColorFilter, so it tints each item's drawable rather than replacing it.
     */
    private final int color;
    private final ItemListener listener;

    public botomSheetAdapter(List<bottomSheetItem> items, int color, ItemListener listener) {
        this.items = items;
        this.color = color;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured by the anonymous listener below, so a tap reports the item bound at that
        // moment.
        final bottomSheetItem item = items.get(position);
        holder.icon.setImageResource(item.getDrawable());
        holder.icon.setColorFilter(color);
        holder.title.setText(item.getTitle());
        // A new listener is set on every bind, so a recycled row reports the item it now shows,
        // not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; taps then do nothing.
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.img_icon);
            title = (TextView) v.findViewById(R.id.txt_title);
        }
    }

    /**
     * Receives the item rather than its position, so callers can tell entries apart with getId.
     */
    public interface ItemListener {
        void onItemClick(bottomSheetItem item);
    }
}
