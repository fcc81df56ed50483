/*
 * Owns one cursor. changeCursor swaps it, refreshes the list and closes the old one. Binding moves
 * the cursor to the row's position before calling the subclass's three-argument onBindViewHolder.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    public CursorRecyclerViewAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void changeCursor(Cursor newCursor) {
        // Passing the current cursor again returns early, so it is not closed while in use.
        if (newCursor == cursor) {
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        // The old cursor is closed only after the adapter points at the new one.
        if (old != null) {
            old.close();
        }
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as zero rows.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            onBindViewHolder(viewHolder, cursor, position);
        }
    }
}
