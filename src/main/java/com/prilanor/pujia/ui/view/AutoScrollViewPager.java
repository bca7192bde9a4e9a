package com.prilanor.pujia.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that moves to the next page (wrapping to the first) at a fixed interval.
 */
public class AutoScrollViewPager extends ViewPager {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mInterval;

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
        mHandler.removeCallbacks(mScrollTask);
        mHandler.postDelayed(mScrollTask, intervalMs);
    }

    public void stopAutoScroll() {
        mHandler.removeCallbacks(mScrollTask);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() < 2) {
            return;
        }
        setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
    }
}
