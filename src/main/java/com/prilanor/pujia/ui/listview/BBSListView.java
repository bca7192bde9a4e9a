/*
 * A PagedListView that adds only a listener type of its own; footer paging is inherited unchanged.
 */
package com.prilanor.pujia.ui.listview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The paged list of forum topics.
 */
public class BBSListView extends PagedListView {

    /**
     * Declares no methods, so an implementation needs only onLoadNext.
     */
    public interface OnLoadNext2Listener extends OnLoadNextListener {
    }

    public BBSListView(Context context) {
        super(context);
    }

    public BBSListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadNext2Listener(OnLoadNext2Listener listener) {
        setLoadNextListener(listener);
    }
}
