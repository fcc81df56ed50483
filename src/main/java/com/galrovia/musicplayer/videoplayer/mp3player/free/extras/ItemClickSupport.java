/*
 * Sets one click listener and one long-click listener on each child view as it attaches to the
 * RecyclerView. A tapped child is turned into its adapter position before the registered callback
 * is called. addTo reuses the stored instance, so repeated calls share the same listeners, and the
 * setters return the instance for chaining.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

/**
 * Row clicks and long clicks for a RecyclerView; one instance per list, kept in its tag.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view that is not yet laid out or is being removed gives NO_POSITION, and such
            // clicks are dropped.
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // Without a listener or a position this returns false and the long press is not
            // consumed; otherwise the listener's result decides whether it is.
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The instance stores itself in the tag before anything else, so later addTo calls find it
        // instead of adding a second set of listeners.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set on every attach, so new rows and recycled rows both get the listeners;
                // nothing is removed on detach.
                view.setOnClickListener(clickListener);
                view.setOnLongClickListener(longClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
