package com.prilanor.pujia.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.prilanor.pujia.ui.view.LoadingFooter;

/**
 * A ListView with a LoadingFooter that asks for the next page when the user reaches its end.
 */
public class PagedListView extends ListView {

    /** Named by the callers through each subclass, which inherits it. */
    public interface OnLoadNextListener {
        void onLoadNext();
    }

    private LoadingFooter mLoadingFooter;

    private OnLoadNextListener mLoadNext;

    /** A listener set by a caller; it is called from the list's own scroll listener. */
    private OnScrollListener mOnScrollListener;

    public PagedListView(Context context) {
        super(context);
        init();
    }

    public PagedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mLoadingFooter = new LoadingFooter(getContext());
        // Not selectable, so taps on the footer reach no item click listener.
        addFooterView(mLoadingFooter.getView(), null, false);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                onScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    /** Null stops paging. */
    public void setLoadNextListener(OnLoadNextListener listener) {
        mLoadNext = listener;
    }

    public void setState(LoadingFooter.State state) {
        mLoadingFooter.setState(state);
    }

    public void setState(LoadingFooter.State state, long delayMs) {
        mLoadingFooter.setState(state, delayMs);
    }

    /**
     * Asks for the next page once the last row is visible, unless a page is already loading, the
     * end was reached, or a header is still being bound. A list holding only headers and footers
     * does not ask: its first page comes from a refresh.
     */
    private void onScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        LoadingFooter.State state = mLoadingFooter.getState();
        if (mLoadNext == null || state == LoadingFooter.State.Loading
                || state == LoadingFooter.State.TheEnd || state == LoadingFooter.State.bind) {
            return;
        }
        if (totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoadingFooter.setState(LoadingFooter.State.Loading);
            mLoadNext.onLoadNext();
        }
    }
}
