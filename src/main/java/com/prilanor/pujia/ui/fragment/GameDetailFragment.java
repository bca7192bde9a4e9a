/*
 * Shows a game's text description and a horizontal strip of its screenshots, filled from the
 * GameDetail held by the hosting GameViewActivity. onAttach stores that activity, onCreateView
 * builds the views and marks the fragment prepared, and lazyLoad fills them only once the fragment
 * is both prepared and visible. A loading footer shows until the content is filled in, then goes
 * idle. Scroll position is reported to the activity's refresh layout, so a pull gesture is only
 * allowed while the content sits at its top.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.GameViewActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.GameDetail;
import com.prilanor.pujia.ui.anim.ProgressWheel;
import com.prilanor.pujia.ui.dialog.PhotoDialog;
import com.prilanor.pujia.ui.layout.PujiaRefreshLayout;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.CLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class GameDetailFragment extends LazyFragment {

    /**
     * Set in onCreateView. lazyLoad does nothing until it is true, because the views it fills are
     * only found in that method.
     */
    private boolean isPrepared = false;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private TextView gameView;
    private LinearLayout pager;
    public PujiaRefreshLayout pujiaRefreshLayout;
    private ScrollView scrollView;
    private RelativeLayout viewPagerContainer;
    private LoadingFooter mLoadingFooter;
    /**
     * Assigned in onAttach, which runs before onCreateView, so the footer and listeners built
     * there can already use it.
     */
    GameViewActivity activity;
    /**
     * Each page inflated by lazyLoad is added here, and its progress wheel is added to the next
     * list.
     */
    private ArrayList<View> views;
    private ArrayList<ProgressWheel> progressWheels;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static GameDetailFragment newInstance(int sectionNumber) {
        GameDetailFragment fragment = new GameDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public GameDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_game_detail, container, false);
        views = new ArrayList<>();
        progressWheels = new ArrayList<>();
        isPrepared = true;

        scrollView = (ScrollView) rootView.findViewById(R.id.game_view_scroll);
        // On each move event, reports whether the scroll view is at its top, so the activity's
        // refresh layout only allows a pull there. Returning false lets the ScrollView still
        // handle the scroll itself.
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
        // Starts in the Loading state. lazyLoad switches it to Idle once the content has been set.
        mLoadingFooter = new LoadingFooter(activity);
        mLoadingFooter.setState(LoadingFooter.State.Loading);
        gameView = (TextView) rootView.findViewById(R.id.game_view_content);
        pager = (LinearLayout) rootView.findViewById(R.id.game_view_h_page);
        viewPagerContainer = (RelativeLayout) rootView.findViewById(R.id.pager_layout);
        // Touches on the surrounding container are forwarded to the image strip, so they reach it
        // even outside its own bounds.
        viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return pager.dispatchTouchEvent(event);
            }
        });
        LinearLayout rl = (LinearLayout) rootView.findViewById(R.id.game_view_total_rl);
        rl.addView(mLoadingFooter.getView());
        // Also called here because the fragment may already be visible by the time its views
        // exist.
        lazyLoad();
        return rootView;
    }

    @Override
    protected void lazyLoad() {
        CLog.e(isPrepared + " " + isVisible);
        // Both flags are needed: isVisible alone can be true before onCreateView has found the
        // views.
        if (isPrepared && isVisible) {
            CLog.d("start");
            final GameDetail gameDetail = activity.getGameDetail();
            gameView.setText(gameDetail.getContent());
            scrollView.setVisibility(View.VISIBLE);
            mLoadingFooter.setState(LoadingFooter.State.Idle);
            final List<String> urls = gameDetail.getImages_list();
            // Removes earlier pages, so a repeated lazyLoad does not show each image twice.
            pager.removeAllViews();
            for (int i = 0; i < urls.size(); i++) {
                View view = LayoutInflater.from(activity).inflate(R.layout.activity_imageview, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.photoView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every image opens the same dialog with the full url list, not just its
                        // own url.
                        Dialog dialog = new PhotoDialog(activity, R.style.MyDialog, urls);
                        dialog.show();
                    }
                });
                final ProgressWheel progress = (ProgressWheel) view.findViewById(R.id.progressWheel);
                progressWheels.add(progress);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisc(true)
                        .considerExifParams(true)
                        .build();
                // Image paths are relative and get DataConest.HOST prefixed. Images are cached on
                // disc and oriented by their EXIF data.
                ImageLoader.getInstance().displayImage(DataConest.HOST + urls.get(i), imageView, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progress.setVisibility(View.GONE);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Maps bytes received onto 0 to 360 for the wheel. The 360L makes the
                        // product a long, so large images do not overflow int. For example, 512 of
                        // 1024 gives 180.
                        progress.setProgress((int) (360L * current / total));
                    }
                });
                pager.addView(view);
                views.add(view);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a GameViewActivity; any other host makes attaching
        // throw ClassCastException.
        this.activity = (GameViewActivity) activity;
    }
}
