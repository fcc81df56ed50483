/*
 * A horizontally scrolling row of tabs bound to a ViewPager. setViewPager inflates one tab per
 * page from the layout given to setCustomTabView, so that call must come first. It also registers
 * a page listener that stores the current position and scroll offset. The inner strip's
 * dispatchDraw draws an underline under the tab at that position, sliding and stretching it toward
 * the next tab as the offset grows. Selecting a page also scrolls the row to show its tab.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling strip of tabs for a ViewPager: a tap on a tab selects its page, and the indicator
 * under the tabs follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    private int tabLayout;
    private int tabTextId;
    /**
     * Colours are picked by tab position in a cycle; the default is a single white entry.
     */
    private int[] indicatorColors = {0xFFFFFFFF};
    private ViewPager viewPager;
    private int position;
    private float offset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // Drawing in the strip's dispatchDraw, after its children, puts the indicator over the
        // tabs and in the strip's own coordinates, so it scrolls with them.
        strip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                drawIndicator(this, canvas);
            }
        };
        strip.setWillNotDraw(false);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabLayout = layoutResId;
        tabTextId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        strip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Existing tabs are removed first, so each call rebuilds the strip from the adapter's
        // current pages.
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(tabLayout, strip, false);
            TextView text = (TextView) tab.findViewById(tabTextId);
            text.setText(adapter.getPageTitle(i));
            // Each listener keeps its own copy of the page index, because the loop variable cannot
            // be captured.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            strip.addView(tab);
        }
        // The indicator starts under the pager's current page rather than the first tab.
        position = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
                // Called continuously while swiping; pos is the left page of the two on screen and
                // the offset runs from 0 to 1 toward the next page.
                position = pos;
                offset = positionOffset;
                strip.invalidate();
            }

            @Override
            public void onPageSelected(int pos) {
                position = pos;
                offset = 0;
                View tab = strip.getChildAt(pos);
                if (tab != null) {
                    // Scrolls so the selected tab's left edge sits a third of the way across the
                    // row; HorizontalScrollView keeps the scroll within its ends.
                    smoothScrollTo(tab.getLeft() - getWidth() / 3, 0);
                }
                strip.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void drawIndicator(LinearLayout s, Canvas canvas) {
        View tab = s.getChildAt(position);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = s.getChildAt(position + 1);
        if (offset > 0 && next != null) {
            // Interpolates both edges toward the next tab. With the current tab at 0..100, the
            // next at 100..250 and offset 0.4, the indicator spans 40..160.
            left += (next.getLeft() - left) * offset;
            right += (next.getRight() - right) * offset;
        }
        // With three colours, tab 4 uses colours[1].
        indicatorPaint.setColor(indicatorColors[position % indicatorColors.length]);
        // The bar is 3dp tall and sits on the strip's bottom edge.
        float thickness = 3 * getResources().getDisplayMetrics().density;
        canvas.drawRect(left, s.getHeight() - thickness, right, s.getHeight(), indicatorPaint);
    }
}
