/*
 * Shows the game's gospel content, taken from the GameDetail held by the host GameViewActivity and
 * rendered into a vertical container by ViewUtils.setImageView. onCreateView finds the views and
 * marks the fragment prepared. lazyLoad fills them only when the fragment is both prepared and
 * visible.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.GameViewActivity;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.ViewUtils;

public class GameGospelFragment extends LazyFragment {

    private boolean isPrepared = false;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private LinearLayout linearLayout;
    private ScrollView scrollView;
    private String title;
    private String content;
    /**
     * Set in onAttach, which runs before onCreateView. The cast there requires a GameViewActivity
     * host.
     */
    GameViewActivity activity;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static GameGospelFragment newInstance(int sectionNumber) {
        GameGospelFragment fragment = new GameGospelFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public GameGospelFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blank, container, false);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.blank_content);
        scrollView = (ScrollView) rootView.findViewById(R.id.blank_scroll);
        isPrepared = true;
        // Also called here in case the fragment is already visible when its view is built.
        lazyLoad();
        return rootView;
    }

    @Override
    protected void lazyLoad() {
        CLog.e(isPrepared + " " + isVisible);
        // isVisible alone can be true before the views have been found, so both flags are checked.
        if (isPrepared && isVisible) {
            content = activity.getGameDetail().getGospel_content();
            // Attached only once content is loaded. On each move it tells the activity's refresh
            // layout whether the view is at its top, and returns false so normal scrolling
            // continues.
            scrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            int scrollY = v.getScrollY();
                            if (scrollY == 0) {
                                activity.getPujiaRefreshLayout().onPull(true);
                            } else {
                                activity.getPujiaRefreshLayout().onPull(false);
                            }
                            break;

                    }
                    return false;
                }
            });
            // Passes the raw content and the container to the same renderer that the review tab
            // uses.
            ViewUtils.setImageView(content, linearLayout, activity);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (GameViewActivity) activity;
    }
}
