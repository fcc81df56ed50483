/*
 * Stand-in for the SlidingMenu library (not served): a side menu held beside the activity's
 * content. The menu lies under the content and shows when the content slides right; an animated
 * change takes effect when the slide ends, as in the library. A rightward drag that starts
 * within the margin (anywhere in full-screen mode) opens the menu; a leftward drag or a tap on the
 * content while it shows closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int behindOffset;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private float fadeDegree;
    private boolean showing;
    private final int margin;
    private final int touchSlop;
    private float downX;
    private boolean tracking;
    private final Runnable closeSlide = new Runnable() {
        @Override
        public void run() {
            setShowing(false);
        }
    };
    private final Runnable openSlide = new Runnable() {
        @Override
        public void run() {
            setShowing(true);
        }
    };

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        above = new FrameLayout(activity);
        margin = (int) (48 * activity.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        behind.setVisibility(GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The mode is ignored and the menu always lies on the left, while the library can also place
     * it on the right or on both sides.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setBehindOffsetRes(int res) {
        behindOffset = getResources().getDimensionPixelSize(res);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
    }

    /**
     * The degree is only stored, and no fade is drawn over the menu, unlike in the library.
     */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** Moves the activity's content into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        // Both slideStyle and actionbarOverlay are ignored, so only the content is moved; the
        // library moves the whole window decor instead when asked for window sliding.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layout) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layout, behind, true);
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void showContent(boolean animate) {
        slide(false, animate);
    }

    public void toggle() {
        slide(!showing, true);
    }

    /** Follows a gesture; returns true once it has opened or closed the menu. */
    private boolean drag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                tracking = showing ? downX >= above.getTranslationX()
                        : touchModeAbove == TOUCHMODE_FULLSCREEN || downX <= margin;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!tracking || Math.abs(dx) <= touchSlop || (dx > 0) == showing) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!tracking || !showing || Math.abs(dx) > touchSlop) {
                    return false;
                }
                break;
            default:
                return false;
        }
        tracking = false;
        slide(!showing, true);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return drag(ev) || tracking;
    }

    private void slide(boolean open, boolean animate) {
        removeCallbacks(closeSlide);
        removeCallbacks(openSlide);
        if (animate) {
            post(open ? openSlide : closeSlide);
        } else {
            setShowing(open);
        }
    }

    private void setShowing(boolean show) {
        showing = show;
        behind.setVisibility(show ? VISIBLE : GONE);
        above.setTranslationX(show ? Math.max(0, getWidth() - behindOffset) : 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (showing) {
            above.setTranslationX(Math.max(0, right - left - behindOffset));
        }
    }
}
