/*
 * Adapts an in-memory list of strings to a RecyclerView. onCreateViewHolder inflates a
 * nav_drawer_row for each holder, and onBindViewHolder puts the string at that position into the
 * row's title. A tap on any row goes through its holder back to the adapter's current click
 * listener, together with the row's adapter position.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ItemHolder> {
    private final LayoutInflater inflater;

    private final List<String> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    //The interface that receives onClick messages.
    public interface OnItemClickListener {
        void onItemClick(ItemHolder item, int position);
    }

    //Initialize the inflater
    public RecyclerViewAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    //Allows click events to be caught
    public void setOnItemClickListener(RecyclerViewAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    //Add an item to the adapter.
    public void add(String item) {
        items.add(item);
    }

    //Insert an item to the adapter at given position
    public void add(int position, String item) {
        // position must lie in 0..size, or the List throws IndexOutOfBoundsException; the notify
        // call lets the view animate the new row into place.
        items.add(position, item);
        notifyItemInserted(position);
    }

    //Remove item at given position
    public void remove(int position) {
        // Positions at or past the end are ignored instead of throwing.
        if (position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.setItemName(items.get(position));
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        return new ItemHolder(view, this);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        private final RecyclerViewAdapter adapter;

        public ItemHolder(View itemView, RecyclerViewAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.adapter = adapter;

            titleView = (TextView) itemView.findViewById(R.id.title);
        }

        public CharSequence getItemName() {
            return titleView.getText();
        }

        @Override
        public void onClick(View v) {
            // The listener is read at click time, so one set after rows were created still
            // applies, and with none set clicks do nothing. getAdapterPosition gives the row's
            // current position, which can differ from the one it was bound at after inserts or
            // removals.
            OnItemClickListener itemClickListener = adapter.itemClickListener;
            if (itemClickListener != null) {
                itemClickListener.onItemClick(this, getAdapterPosition());
            }
        }

        public void setItemName(CharSequence name) {
            titleView.setText(name);
        }
    }
}
