/*
 * Draws a 48dp grey handle on the right edge whose height mirrors the scroll offset, and takes
 * over touches that start within 24dp of that edge. During such a drag, the finger's vertical
 * fraction picks an adapter position to jump to. Each redraw then shows a bubble with the section
 * name of the first laid-out row, taken from the adapter when it implements SectionedAdapter. The
 * dragging flag, set on the down event and cleared on up or cancel, links the touch handling to
 * the drawing.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.secindx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView with a fast-scroll handle on its right edge; while the handle is dragged, a
 * bubble shows the section name of the row at the handle.
 */
public class fastRecyclerView extends RecyclerView {

    public interface SectionedAdapter {
        @NonNull
        String getSectionName(int position);
    }

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean dragging;

    public fastRecyclerView(Context context) {
        this(context, null);
    }

    public fastRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        handlePaint.setColor(Color.GRAY);
        bubblePaint.setColor(0xFF37474F);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(22 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Maps the scroll offset onto the track left over after the handle. At density 1, with a 1000
     * px view, range 3000 and offset 1500, the top is (1000 - 48) * 1500 / 3000 = 476. With no
     * scroll range, the top is 0.
     */
    private float handleTop() {
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        float handle = 48 * density;
        return range <= 0 ? 0 : (getHeight() - handle) * computeVerticalScrollOffset() / range;
    }

    /**
     * The handle appears only when the content is taller than the view and an adapter is set.
     */
    private boolean scrollable() {
        return computeVerticalScrollRange() > getHeight() && getAdapter() != null;
    }

    @Override
    public void draw(Canvas c) {
        // Drawing after super puts the handle and the bubble on top of the rows.
        super.draw(c);
        if (!scrollable()) {
            return;
        }
        float top = handleTop();
        c.drawRect(getWidth() - 6 * density, top, getWidth(), top + 48 * density, handlePaint);
        if (dragging && getAdapter() instanceof SectionedAdapter && getChildCount() > 0) {
            // The section comes from the first attached child, the topmost row laid out; a child
            // with no adapter position shows no bubble.
            int position = getChildAdapterPosition(getChildAt(0));
            if (position != NO_POSITION) {
                String name = ((SectionedAdapter) getAdapter()).getSectionName(position);
                float cx = getWidth() - 48 * density;
                // The bubble's centre follows the handle top but never rises above 30dp, so the
                // 30dp circle is not cut off at the top edge.
                float cy = Math.max(30 * density, top);
                c.drawCircle(cx, cy, 30 * density, bubblePaint);
                c.drawText(name, cx, cy + textPaint.getTextSize() / 3, textPaint);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Only a down event within 24dp of the right edge starts a drag. Returning true sends the
        // rest of the gesture to this view's onTouchEvent instead of to the rows.
        if (e.getAction() == MotionEvent.ACTION_DOWN && scrollable() && e.getX() > getWidth() - 24 * density) {
            dragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        int count = getAdapter().getItemCount();
        // The finger's height is clamped to 0..1 of the view. With 200 items, a touch at 75% jumps
        // to item 150; at the very bottom, the min keeps the position at 199.
        float fraction = Math.max(0, Math.min(1, e.getY() / getHeight()));
        scrollToPosition(Math.min(count - 1, (int) (fraction * count)));
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        // The redraw moves the handle, and after up or cancel it removes the bubble because
        // dragging is now false.
        invalidate();
        return true;
    }
}
