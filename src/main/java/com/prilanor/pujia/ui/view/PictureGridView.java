package com.prilanor.pujia.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.prilanor.pujia.ui.listview.PagedListView;

/**
 * The paged list of pictures (a ListView, one picture per row, so it can take a header).
 */
public class PictureGridView extends PagedListView {

    public PictureGridView(Context context) {
        super(context);
    }

    public PictureGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
