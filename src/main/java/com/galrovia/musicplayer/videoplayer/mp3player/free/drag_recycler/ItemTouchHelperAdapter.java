/*
 * Contract for reordering and removing items in a drag-and-drop list.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.drag_recycler;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
