/*
 * Callback for starting a drag on a given list row.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.drag_recycler;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {


    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
