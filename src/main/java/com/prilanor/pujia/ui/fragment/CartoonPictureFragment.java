/*
 * Shows the cartoon picture section as a grid backed by a local cursor loader and refreshed from a
 * JSON feed over Volley, using the same picture model and paging scheme as the belle section.
 * lazyLoad does the one-time setup once the view exists and is visible. The loader feeds the
 * adapter, and an empty table starts a silent fetch. Responses are inserted on a background
 * thread. mMaxId and mSinceId are updated from both the cursor and the responses, and they decide
 * whether refresh and next-page URLs carry max_id or since_id.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.ImageViewActivity;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.CartoonPictureDataHelper;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.BellePicture;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.PictureAdapter;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.ui.view.PictureGridView;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;

import java.util.ArrayList;

public class CartoonPictureFragment extends LazyFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Key under which newInstance stores the section number that onAttach reports to the host
     * activity.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    PictureGridView mListView;

    SwipeRefreshLayout mSwipeLayout;

    /**
     * Null until lazyLoad creates it; onLoadFinished, onLoaderReset and item clicks all use it.
     */
    private PictureAdapter mAdapter;
    private CartoonPictureDataHelper mDataHelper;
    /**
     * Highest known gallery id; -1 keeps getRefreshUrl from appending max_id.
     */
    private int mMaxId = -1;
    /**
     * Lowest known gallery id; 0 marks it unset, both for URL building and in the response
     * handler.
     */
    private int mSinceId = 0;
    private int headposition = 0;

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static CartoonPictureFragment newInstance(int sectionNumber) {
        CartoonPictureFragment fragment = new CartoonPictureFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public CartoonPictureFragment() {
    }

    /**
     * Becomes true in onCreateView; lazyLoad checks it before touching the grid or the swipe
     * layout.
     */
    private boolean isPrepared = false;

    /**
     * Reset to true whenever a view is created and set to false after setup, so listeners and the
     * loader are installed once per view.
     */
    private boolean once;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_picture, container,
                false);
        mListView = (PictureGridView) rootView.findViewById(R.id.picture_gridview);
        mSwipeLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.game_swipe_container);
        isPrepared = true;
        // The data helper is built with the application context rather than the activity.
        mDataHelper = new CartoonPictureDataHelper(App.getContext());
        once = true;
        return rootView;
    }

    private String getRefreshUrl() {
        // Only a positive id adds "?max_id=", so the first refresh after creation requests the
        // plain cartoon feed URL.
        return mMaxId > 0 ? DataConest.URLCARTOONGALLERYJSON + "?max_id=" + mMaxId
                : DataConest.URLCARTOONGALLERYJSON;
    }

    private String getNextUrl() {
        // For example, mSinceId 41 gives the feed URL with "?since_id=41"; 0 gives the bare URL.
        return mSinceId > 0 ? DataConest.URLCARTOONGALLERYJSON + "?since_id=" + mSinceId
                : DataConest.URLCARTOONGALLERYJSON;
    }

    private void loadNextData() {
        CLog.d("NExt" + getNextUrl());
        executeRequest(new GsonRequest<>(getNextUrl(),
                BellePicture.BellePictureRequestData.class,
                responseListener(), errorListener()));
    }

    private void refreshData(int stage) {
        // The spinner is forced on only for user or scroll-top refreshes (stage 0); the automatic
        // fetch after an empty load passes 1.
        if (!mSwipeLayout.isRefreshing() && stage != 1) {
            mSwipeLayout.setRefreshing(true);
        }
        CLog.d("Refresh" + getRefreshUrl());
        executeRequest(new GsonRequest<>(getRefreshUrl(),
                BellePicture.BellePictureRequestData.class,
                responseListener(), errorListener()));
    }

    private Response.Listener<BellePicture.BellePictureRequestData> responseListener() {
        return new Response.Listener<BellePicture.BellePictureRequestData>() {
            @Override
            public void onResponse(
                    final BellePicture.BellePictureRequestData response) {
                // The database insert runs in doInBackground, and the views are touched only in
                // onPostExecute.
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // store data;
                        ArrayList<BellePicture> feeds = response.data;
                        int first = 0;
                        int last = 0;
                        // With no items the ids stay as they were, and the UI reset below still
                        // happens.
                        if (feeds != null && feeds.size() > 0) {
                            mDataHelper.bulkInsert(feeds);
                            first = feeds.get(0).getGallery_id();
                            last = feeds.get(feeds.size() - 1).getGallery_id();
                            // Keeps mMaxId as the largest and mSinceId as the smallest of the ids
                            // seen at either end. For example, ids 30 to 39 with max 25 and since
                            // 20 raise max to 39 and leave since at 20.
                            if (first > mMaxId)
                                mMaxId = first;
                            if (mSinceId == 0 || first < mSinceId)
                                mSinceId = first;
                            if (last > mMaxId)
                                mMaxId = last;
                            if (mSinceId == 0 || last < mSinceId)
                                mSinceId = last;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // The footer goes back to Idle with the same 3000 argument used on error.
                        mSwipeLayout.setRefreshing(false);
                        mListView.setState(LoadingFooter.State.Idle, 3000);
                    }
                });

            }
        };
    }

    @Override
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the error, shows a short failure toast, and releases the spinner and footer
                // so the grid can be refreshed again.
                CLog.e("bbsf " + error.toString());
                Toast.makeText(App.getContext(), R.string.loading_failed,
                        Toast.LENGTH_SHORT).show();
                mSwipeLayout.setRefreshing(false);
                mListView.setState(LoadingFooter.State.Idle, 3000);
            }
        };
    }

    @Override
    public void scrollTopAndRefresh() {
        // Does nothing until onCreateView has assigned the grid.
        if (mListView != null) {
            refreshData(0);
        }
    }

    @Override
    public void onRefresh() {
        refreshData(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        return mDataHelper.getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The new cursor replaces the adapter's data first; the paging ids are then recomputed
        // from it.
        mAdapter.changeCursor(cursor);

        // An empty table triggers refreshData(1), which fetches without showing the spinner.
        if (cursor != null && cursor.getCount() == 0) {
            // means empty, refresh
            refreshData(1);
            return;
        } else {
            // modify pageid
            int max = mAdapter.getItem(mAdapter.getCount() - 1).getGallery_id();
            int since = mAdapter.getItem(0).getGallery_id();
            if (max > since) {
                mMaxId = max;
                mSinceId = since;
            } else {
                mMaxId = since;
                mSinceId = max;
            }
            CLog.d(max + "" + since);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Clears the adapter's cursor when the loader is reset.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(
                ARG_SECTION_NUMBER));
    }

    @Override
    protected void lazyLoad() {
        // The three flags must all allow it: the view exists, the fragment is visible, and setup
        // is still pending.
        if (!isPrepared || !isVisible || !once) {
            return;
        }
        // Created before initLoader because the loader's callbacks use the adapter.
        mAdapter = new PictureAdapter(getActivity(), mListView);
        View header = new View(getActivity());
        mListView.addHeaderView(header);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        // Starts loader 0, which gets its cursor loader from CartoonPictureDataHelper.
        getLoaderManager().initLoader(0, null, this);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        // Reaching the bottom of the grid requests the next page through loadNextData.
        mListView.setLoadNextListener(new PictureGridView.OnLoadNextListener() {
            @Override
            public void onLoadNext() {
                loadNextData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View v,
                                    int position, long l) {
                CLog.d("click " + position + " " + headposition + " " + v);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                // A null result, such as for the blank header view, skips opening the viewer.
                BellePicture feed = mAdapter.getItemFromView(v);
                if (feed != null) {
                    ArrayList<String> urls = new ArrayList<String>();
                    for (int i = 0; i < feed.getImgs().size(); i++) {
                        String url = feed.getImgs().get(i);
                        // Removes the final 21 characters of each path and prepends the host; a
                        // path shorter than 21 characters makes substring throw.
                        urls.add(DataConest.HOST + url.substring(0, url.length() - 21));
                    }
                    intent.putExtra("image_name", feed.getTitle());
                    intent.putStringArrayListExtra("image_url", urls);
                    intent.putExtra("image_id", feed.getGallery_id());
                    // Type 2 marks this section to the viewer, where the belle fragment passes 1.
                    intent.putExtra("image_type", 2);
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(ViewUtils.m700, ViewUtils.m500);
        // Set only after every setup step completes, so repeat calls for the same view return
        // early.
        once = false;
    }

}
