package com.prilanor.pujia.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.prilanor.pujia.R;

/**
 * A loading indicator view: a spinner while loading, "已经到底了" at the end of a list, nothing otherwise.
 */
public class LoadingFooter {

    /**
     * Loading shows the spinner, TheEnd the end text; Idle, bind and activity show nothing.
     * bind means a header is still being bound (the lists do not page then), activity means it is
     * bound, which pages like Idle.
     */
    public enum State {
        Idle, TheEnd, Loading, bind, activity
    }

    protected View mLoadingFooter;

    private View mContent;

    private View mProgress;

    private TextView mText;

    private State mState = State.Idle;

    /** Runs the delayed state changes; a View's own queue would stall while it is detached. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LoadingFooter(Context context) {
        mLoadingFooter = LayoutInflater.from(context).inflate(R.layout.loading_footer, null);
        // Inflated without a parent, so the root's size is set here; it is a ListView footer.
        mLoadingFooter.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContent = mLoadingFooter.findViewById(R.id.loading_footer_content);
        mProgress = mLoadingFooter.findViewById(R.id.loading_footer_progress);
        mText = (TextView) mLoadingFooter.findViewById(R.id.loading_footer_text);
        show(mState);
    }

    public View getView() {
        return mLoadingFooter;
    }

    public State getState() {
        return mState;
    }

    /** Applies the state now; a pending delayed change is dropped, so the last call wins. */
    public void setState(State state) {
        mHandler.removeCallbacksAndMessages(null);
        mState = state;
        show(state);
    }

    /** Applies the state after delayMs milliseconds. */
    public void setState(final State state, long delayMs) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setState(state);
            }
        }, delayMs);
    }

    private void show(State state) {
        switch (state) {
            case Loading:
                mContent.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.VISIBLE);
                mText.setText("加载中…");
                break;
            case TheEnd:
                mContent.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                mText.setText("已经到底了");
                break;
            default:
                // The root stays visible with no height, because a GONE footer still takes its
                // row in a ListView.
                mContent.setVisibility(View.GONE);
                break;
        }
    }
}
