package com.prilanor.pujia.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that moves to the next page (wrapping to the first) at a fixed interval.
 */
public class AutoScrollViewPager extends ViewPager {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mInterval;

    private boolean mAutoScroll;

    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            mHandler.postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves a page every intervalMs; with no adapter yet, or one page, the ticks do nothing. */
    public void startAutoScroll(int intervalMs) {
        mInterval = intervalMs;
        mAutoScroll = true;
        mHandler.removeCallbacks(mScrollTask);
        mHandler.postDelayed(mScrollTask, intervalMs);
    }

    public void stopAutoScroll() {
        mAutoScroll = false;
        mHandler.removeCallbacks(mScrollTask);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() < 2) {
            return;
        }
        setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
    }

    /** A finger on the pager holds the scrolling; the interval restarts when it lifts. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mAutoScroll) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mHandler.removeCallbacks(mScrollTask);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mHandler.removeCallbacks(mScrollTask);
                mHandler.postDelayed(mScrollTask, mInterval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoScroll) {
            mHandler.removeCallbacks(mScrollTask);
            mHandler.postDelayed(mScrollTask, mInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mScrollTask);
        super.onDetachedFromWindow();
    }
}
