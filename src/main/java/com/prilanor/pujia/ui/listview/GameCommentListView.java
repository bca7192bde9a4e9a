/*
 * Adds nothing to PagedListView: both constructors pass straight to it, so footer paging and
 * scroll forwarding work unchanged.
 */
package com.prilanor.pujia.ui.listview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The paged list of a game's comments.
 */
public class GameCommentListView extends PagedListView {

    public GameCommentListView(Context context) {
        super(context);
    }

    public GameCommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
