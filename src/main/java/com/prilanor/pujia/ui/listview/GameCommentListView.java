package com.prilanor.pujia.ui.listview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The paged list of a game's comments.
 */
public class GameCommentListView extends PagedListView {

    public interface OnLoadNextListener {
        void onLoadNext();
    }

    public GameCommentListView(Context context) {
        super(context);
    }

    public GameCommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadNextListener(final OnLoadNextListener listener) {
        setLoadNext(listener == null ? null : new Runnable() {
            @Override
            public void run() {
                listener.onLoadNext();
            }
        });
    }
}
