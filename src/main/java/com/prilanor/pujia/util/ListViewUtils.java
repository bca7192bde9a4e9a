/*
 * Scrolls the given ListView smoothly back to its first position.
 */
package com.prilanor.pujia.util;

import android.widget.ListView;

public class ListViewUtils {

    public static void smoothScrollListViewToTop(ListView listView) {
        listView.smoothScrollToPosition(0);
    }
}
