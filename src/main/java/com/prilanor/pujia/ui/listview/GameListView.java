/*
 * Only forwards both constructors to PagedListView, whose footer and end-of-list paging it
 * inherits without change.
 */
package com.prilanor.pujia.ui.listview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The paged list of games.
 */
public class GameListView extends PagedListView {

    public GameListView(Context context) {
        super(context);
    }

    public GameListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
