package com.prilanor.pujia.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds one child whose first view is a header: an upward drag scrolls the header away, a downward
 * pull brings it back, but only while the page below reports, through onPull, that it is at its top.
 */
public class PujiaRefreshLayout extends FrameLayout {

    private final int mTouchSlop;

    /** Whether the page under the header sits at its top, as last reported by onPull. */
    private boolean mCanPull;

    /** The header's height, which is also the furthest this layout scrolls. */
    private int mTopHeight;

    private boolean mDragging;

    private float mDownX;

    private float mDownY;

    private float mLastY;

    public PujiaRefreshLayout(Context context) {
        this(context, null);
    }

    public PujiaRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Called by the pages on every move: true when their content is at its top. */
    public void onPull(boolean canPull) {
        mCanPull = canPull;
    }

    /** The child is made taller by the header's height, so the page fills the screen once the header is scrolled away. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mTopHeight = 0;
        if (getChildCount() == 0) {
            return;
        }
        View content = getChildAt(0);
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
            mTopHeight = ((ViewGroup) content).getChildAt(0).getMeasuredHeight();
        }
        if (mTopHeight > 0) {
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() + mTopHeight;
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (getScrollY() > mTopHeight) {
            scrollTo(0, mTopHeight);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (!mDragging && Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                    boolean hide = dy < 0 && getScrollY() < mTopHeight;
                    boolean show = dy > 0 && mCanPull && getScrollY() > 0;
                    if (hide || show) {
                        mDragging = true;
                        mLastY = ev.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, as on the header's plain text.
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int delta = (int) (mLastY - ev.getY());
                mLastY -= delta;
                scrollBy(0, delta);
                if (mDragging && delta > 0 && getScrollY() >= mTopHeight) {
                    // The header is gone: the rest of the drag goes to the page, as a new touch.
                    mDragging = false;
                    MotionEvent down = MotionEvent.obtain(ev);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    dispatchTouchEvent(down);
                    down.recycle();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
        }
        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, mTopHeight)));
    }
}
