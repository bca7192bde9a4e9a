package com.prilanor.pujia.ui.listview;

import android.content.Context;
import android.util.AttributeSet;

import com.prilanor.pujia.mobel.BBSLord;
import com.prilanor.pujia.ui.view.BBSTopicHeader;

/**
 * The paged replies of a forum topic, with the topic's first post as its first header.
 */
public class BBSTopicListView extends PagedListView {

    private BBSTopicHeader mHeader;

    public BBSTopicListView(Context context) {
        super(context);
        init();
    }

    public BBSTopicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Added here, before the activity sets the adapter; it shows its own loading footer until
        // setBBSLord fills it.
        mHeader = new BBSTopicHeader(getContext());
        addHeaderView(mHeader.getView(), null, false);
    }

    public void setBBSLord(BBSLord bbsLord, int size) {
        mHeader.setBBSLord(bbsLord, size);
    }
}
