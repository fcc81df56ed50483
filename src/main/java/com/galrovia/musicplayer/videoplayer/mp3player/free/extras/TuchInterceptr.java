/*
 * Turns a ListView into a drag-to-reorder list with optional removal. A press over a row whose x
 * is below 120 starts a drag: onInterceptTouchEvent snapshots the row into a bitmap shown in a
 * floating window over it. onTouchEvent then moves that window with the finger, resizes rows to
 * open a gap at the target slot and scrolls near the edges. On release or cancel it calls the
 * remove or drop listener and restores row heights. The two touch methods and the fling listener
 * share the drag fields, and deleteMode picks fling removal (0), release-to-the-right removal (1)
 * or sideways movement with trashcan feedback (2).
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

public class TuchInterceptr extends ListView {
    /**
     * Floating copy of the dragged row; non-null only while a drag is active, which both touch
     * paths and the fling listener test.
     */
    private ImageView dragView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Adapter position the row would land in now; it starts equal to sourcePosition and changes as
     * the finger crosses rows.
     */
    private int dragPosition;
    private int sourcePosition;
    /**
     * Touch point relative to the row's top-left corner, so the floating copy keeps the same grip
     * under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Screen coordinates minus view coordinates at the press, used to turn later view coordinates
     * into window coordinates.
     */
    private int rawOffsetX;
    private int rawOffsetY;
    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;
    /**
     * Y limits past which the list autoscrolls; they start near the touch and widen to the list's
     * thirds once the finger passes them.
     */
    private int upperBound;
    private int lowerBound;
    private int listHeight;
    private GestureDetector gestureDetector;
    private Bitmap dragBitmap;
    private Drawable trashcanDrawable;
    /**
     * Stays -1 when the "deletemode" preference is absent; setTrashcan overrides it with 2.
     */
    private int deleteMode = -1;
    /**
     * Reused scratch rectangle for hit tests and drawing bounds, shared with the fling listener.
     */
    private final Rect hitRect = new Rect();
    private final int touchSlop;
    private final int normalHeight;
    private final int halfNormalHeight;
    /**
     * Height given to the row that opens the gap at the drop target.
     */
    private final int expandedHeight;


    /**
     * Receives the source and target adapter positions on release, only when the target is inside
     * the adapter's range.
     */
    public interface DropListener
    {
        void drop(int from, int to);
    }

    /**
     * Receives the source position of a row flung away or released past the right-hand removal
     * line.
     */
    public interface RemoveListener
    {
        void remove(int which);
    }


    /**
     * Called each time the target slot changes, with the previous and new target positions.
     */
    public interface DragListener
    {
        void drag(int from, int to);
    }

    public TuchInterceptr(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        SharedPreferences settings = context.getSharedPreferences(
                "Music", Context.MODE_PRIVATE);
        deleteMode = settings.getInt("deletemode", -1);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Resources res = getResources();
        normalHeight = res.getDimensionPixelSize(R.dimen.normal_height);
        halfNormalHeight = normalHeight / 2;
        expandedHeight = res.getDimensionPixelSize(R.dimen.expanded_height);
    }

    public void setDragListener(DragListener l)
    {
        dragListener = l;
    }

    public void setDropListener(DropListener l)
    {
        dropListener = l;
    }

    /**
     * Tests visible children from last to first for the point and adds the first visible position.
     * For a negative y it retries one normal row lower and steps back one. With normalHeight 100
     * and y -30, the retry at y 70 hits position 5 and returns 4. If the retry gives 0 or nothing,
     * the direct hit test runs and returns INVALID_POSITION when no child contains the point.
     */
    private int findPosition(int x, int y)
    {
        if (y < 0) {
            int position = findPosition(x, y + normalHeight);
            if (position > 0) {
                return position - 1;
            }
        }

        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }

        return INVALID_POSITION;
    }

    /**
     * Tears down whatever drag state exists, so it can be called when no drag is active.
     */
    private void clearDragView()
    {
        if (dragView != null) {
            dragView.setVisibility(GONE);
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            // Detaches the snapshot before the bitmap is recycled below, so the view never holds a
            // recycled bitmap.
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        if (trashcanDrawable != null) {
            trashcanDrawable.setLevel(0);
        }
    }

    /**
     * Gives each child normal height and VISIBLE, undoing the gap and the hidden source row. When
     * the next child is missing, layoutChildren is asked to create it, and the loop ends once none
     * appears.
     */
    private void resetItemHeights(boolean doLayout)
    {
        for (int i = 0; ; i++) {
            View view = getChildAt(i);
            if (view == null) {
                if (doLayout) {
                    int position = getFirstVisiblePosition();
                    int y = getChildAt(0).getTop();

                    // Re-setting the adapter rebuilds every row to reflect a removal, but it loses
                    // the scroll position, so the position and offset are captured before and
                    // restored after.
                    setAdapter(getAdapter());
                    setSelectionFromTop(position, y);
                }

                try {
                    layoutChildren(); // force children to be recreated where needed
                    view = getChildAt(i);
                } catch (IllegalStateException ex) {
                    // layout already in progress
                }
                if (view == null) {
                    return;
                }
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = normalHeight;
            view.setLayoutParams(lp);
            view.setVisibility(VISIBLE);
        }
    }

    /**
     * Drag start returns false directly, skipping the superclass; other presses clear any leftover
     * floating view and fall through to normal interception.
     */
    @Override
    public boolean onInterceptTouchEvent ( MotionEvent ev )
    {
        if (removeListener != null && gestureDetector == null) {
            if (deleteMode == 0) { // Fling away
                // Built once, on the first touch after a remove listener is set, and only in fling
                // mode; onTouchEvent feeds it.
                gestureDetector = new GestureDetector(getContext(), new FlingRemoveListener(this));
            }
        }

        if (dragListener != null || dropListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    int itemNumber = pointToPosition(x, y);
                    if (itemNumber == AdapterView.INVALID_POSITION)
                        break;

                    // pointToPosition gives an adapter position; subtracting the first visible
                    // position turns it into a child index.
                    ViewGroup item = (ViewGroup) getChildAt(itemNumber
                            - getFirstVisiblePosition());

                    touchOffsetX = x - item.getLeft();
                    touchOffsetY = y - item.getTop();
                    // Example: a list at screen y 200 touched at view y 50 reports raw y 250, so
                    // rawOffsetY is 200.
                    rawOffsetX = (int) ev.getRawX() - x;
                    rawOffsetY = (int) ev.getRawY() - y;

                    if (x < 120) {
                        item.setDrawingCacheEnabled(true);
                        Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                        clearDragView();

                        layoutParams = new WindowManager.LayoutParams();
                        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        // Equals the row's left and top plus the raw offset, which places the copy
                        // exactly over the row in screen coordinates.
                        layoutParams.x = x - touchOffsetX + rawOffsetX;
                        layoutParams.y = y - touchOffsetY + rawOffsetY;
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        // Not focusable and not touchable, so every touch still reaches the list
                        // underneath while the copy follows it.
                        layoutParams.flags =    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                        layoutParams.format = PixelFormat.TRANSLUCENT;
                        layoutParams.windowAnimations = 0;

                        Context context = getContext();
                        ImageView iv = new ImageView(context);
                        iv.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        iv.setPadding(0, 0, 0, 0);
                        iv.setImageBitmap(bitmap);
                        dragBitmap = bitmap;

                        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        windowManager.addView(iv, layoutParams);

                        dragView = iv;
                        dragPosition = itemNumber;
                        sourcePosition = dragPosition;

                        listHeight = getHeight();
                        // Example: height 900, y 200, slop 16 gives upperBound min(184, 300) = 184
                        // and lowerBound max(216, 600) = 600.
                        upperBound = Math.min(y - touchSlop, listHeight / 3);
                        lowerBound = Math.max(y + touchSlop, listHeight * 2 / 3);
                        return false;
                    } else {
                        clearDragView();
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Removes the dragged row on a fast rightward fling that ends past two-thirds of the floating
     * row's width.
     */
    class FlingRemoveListener extends GestureDetector.SimpleOnGestureListener
    {
        final TuchInterceptr owner;

        FlingRemoveListener(TuchInterceptr owner)
        {
            super();
            this.owner = owner;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2,
                                     float vX, float vY)
        {
            if (owner.dragView == null)
                return false;

            // Velocity is in pixels per second, so only quick rightward flings count.
            if (vX > 1000.0) {
                Rect rect = owner.hitRect;
                owner.dragView.getDrawingRect(rect);
                // Example: a drawing rect with right 720 needs the fling to end beyond x 480.
                if (e2.getX() > rect.right * 2 / 3) {
                    owner.clearDragView();
                    owner.removeListener.remove(owner.sourcePosition);
                    owner.resetItemHeights(true);
                }
            }
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Runs before drag handling, so a fling that removes the row nulls dragView and the rest
        // of this event goes to plain ListView handling, skipping the drop.
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(ev);

        if ((dragListener == null && dropListener == null) || dragView == null) {
            return super.onTouchEvent(ev);
        }

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Rect r = hitRect;
                // Bounds are read before clearDragView discards the floating view.
                dragView.getDrawingRect(r);
                clearDragView();
                // Example: a floating row 800 wide removes the source row when released beyond x
                // 600.
                if (deleteMode == 1 && ev.getX() > 
                        r.right * 3 / 4) {
                    if (removeListener != null)
                        removeListener.remove(sourcePosition);
                    resetItemHeights(true);
                } else {
                    if (dropListener != null && dragPosition >= 0 && dragPosition < getCount()) {
                        dropListener.drop(sourcePosition, dragPosition);
                    }
                    resetItemHeights(false);
                }
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                
                // Fades from opaque at half the width toward zero at the right edge; with width
                // 800 and x 600, alpha is 200/400 = 0.5.
                if (deleteMode == 1) {
                    float alpha = 1.0f;
                    int width = dragView.getWidth();
                    if (x > width / 2) {
                        alpha = ((float) (width - x)) / ((float) (width / 2));
                    }
                    layoutParams.alpha = alpha;
                }
                // Only modes 0 and 2 let the copy follow the finger sideways; the others pin it to
                // x 0.
                if (deleteMode == 0 || deleteMode == 2) {
                    layoutParams.x = x - touchOffsetX + rawOffsetX;
                } else {
                    layoutParams.x = 0;
                }
                layoutParams.y = y - touchOffsetY + rawOffsetY;
                windowManager.updateViewLayout(dragView, layoutParams);

                // Level 2 when the finger is in the bottom quarter of the list, level 1 past a
                // quarter of the row width, else 0.
                if (trashcanDrawable != null) {
                    int width = dragView.getWidth();
                    if (y > getHeight() * 3 / 4) {
                        trashcanDrawable.setLevel(2);
                    } else if (width > 0 && x > width / 4) {
                        trashcanDrawable.setLevel(1);
                    } else {
                        trashcanDrawable.setLevel(0);
                    }
                }

                // Looks half a row above the floating row's top. With 100 px rows and source row 2
                // at top 200, an unmoved drag looks at y 150 and finds row 1, which is bumped to
                // 2, the source. Once the floating top reaches 250 the lookup hits row 2, bumped
                // to target 3.
                int itemY = y - touchOffsetY - halfNormalHeight;
                int position = findPosition(0, itemY);
                if (position >= 0) {
                    if (position <= sourcePosition) {
                        position++;
                    }
                } else if (itemY < 0) {
                    // Above every visible row means the very first slot.
                    position = 0; // Top
                }
                // A point below or beside all rows leaves the target unchanged and ignores this
                // move.
                if (position < 0)
                    break;

                // Same target as before, so only autoscroll applies. Once the finger crosses into
                // the middle third the bounds widen to the thirds, so a drag started near an edge
                // does not scroll until the finger leaves and returns.
                if (action != MotionEvent.ACTION_DOWN && position == dragPosition) {
                    if (y >= listHeight / 3) {
                        upperBound = listHeight / 3;
                    }
                    if (y <= listHeight * 2 / 3) {
                        lowerBound = listHeight * 2 / 3;
                    }
                    int adjust = 0;
                    // Below the lower bound: 50 px steps past midway to the bottom, else 4; just 1
                    // when the last row is already visible.
                    if (y > lowerBound) {
                        if (getLastVisiblePosition() < getCount() - 1)
                            adjust = (y > (lowerBound + listHeight) / 2) ? 50 : 4;
                        else
                            adjust = 1;
                    } else if (y < upperBound) {
                        // Above the upper bound: -50 in its upper half, else -4, cancelled when
                        // the first row is fully shown.
                        if (y < upperBound / 2) {
                            adjust = -50;
                        } else {
                            adjust = -4;
                        }
                        // At top, don't scroll
                        if (getFirstVisiblePosition() == 0 &&
                                getChildAt(0).getTop() >= getPaddingTop()) {
                            adjust = 0;
                        }
                    }
                    if (adjust != 0) {
                        smoothScrollBy(adjust, 10);
                    }
                    break;
                }

                // Notified before dragPosition changes, so it receives the old and the new target.
                if (dragListener != null)
                    dragListener.drag(dragPosition, position);

                dragPosition = position;

                position -= getFirstVisiblePosition();

                // When moving below the source, the gap goes one child further down, since the
                // source row shrinks above it.
                if (dragPosition > sourcePosition) {
                    // Moving down
                    position++;
                }

                int headers = getHeaderViewsCount();
                // Null when the source row is scrolled off, in which case no child matches it.
                View swap = getChildAt(sourcePosition - getFirstVisiblePosition());
                View view;
                for (int i = 0; (view = getChildAt(i)) != null; i++) {
                    int height;
                    int visibility;
                    // A target among the headers opens the gap at the first non-header row, unless
                    // that row is the source itself, which stays hidden.
                    if (dragPosition < headers && i == headers) {
                        // Dragged above the first item after the headers
                        if (view.equals(swap)) {
                            visibility = INVISIBLE;
                            height = normalHeight;
                        } else {
                            visibility = VISIBLE;
                            height = expandedHeight;
                        }
                    } else if (view.equals(swap)) {
                        // The source row stays a hidden full-height placeholder when unmoved or
                        // when it is the last row; otherwise it shrinks to 1 px while the gap
                        // opens elsewhere.
                        if (dragPosition == sourcePosition || getPositionForView(view) == getCount() - 1) {
                            visibility = INVISIBLE;
                            height = normalHeight;
                        } else {
                            visibility = VISIBLE;
                            height = 1;
                        }
                    } else if (i == position && dragPosition >= headers &&
                            dragPosition < getCount() - 1) {
                        visibility = VISIBLE;
                        height = expandedHeight;
                    } else {
                        visibility = VISIBLE;
                        height = normalHeight;
                    }

                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.height = height;
                    view.setLayoutParams(lp);
                    view.setVisibility(visibility);
                }

                break;
        }
        // Every event is consumed while a drag is active.
        return true;
    }

    public void setRemoveListener(RemoveListener l)
    {
        removeListener = l;
    }

    /**
     * Switches to mode 2, overriding the preference: the copy moves sideways and drives the
     * drawable's level, and release never removes.
     */
    public void setTrashcan(Drawable trash)
    {
        trashcanDrawable = trash;
        deleteMode = 2;
    }
}
