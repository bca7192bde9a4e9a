/*
 * Shows a grid of gallery pictures that the adapter reads from a local database through a cursor
 * loader, and tops up from a JSON web service. Each network response is parsed by a GsonRequest,
 * and the list it holds is written to the database on a background task. The id bounds mMaxId and
 * mSinceId are shared by the loader callback, the response handler and the two URL builders. A
 * refresh therefore sends mMaxId as max_id, and reaching the end of the list sends mSinceId as
 * since_id. One-time setup happens in lazyLoad, which needs onCreateView to have run first so that
 * the views and mDataHelper exist.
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
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.IkonPictureDataHelper;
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

public class IkonPictureFragment extends LazyFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Key under which newInstance stores the section number; onAttach reads it back to tell
     * MainActivity which section attached.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private PictureAdapter mAdapter;    //显示数据用的适配器
    private IkonPictureDataHelper mDataHelper;
    SwipeRefreshLayout mSwipeLayout;    //下拉刷新的布局
    /**
     * Starts at -1 so that getRefreshUrl leaves out max_id until an id is known.
     */
    private int mMaxId = -1;    //现在传给服务器的最大id
    /**
     * Zero means unset: the response handler then accepts any id as the new lower bound, and
     * getNextUrl leaves out since_id.
     */
    private int mSinceId = 0;   //与mMaxId相反，从最大的图片id到最小的id，这样就可以一直刷新了。
    private int headposition = 0;

    /**
     * Set once the views exist; lazyLoad waits for it, and once keeps its setup to a single run.
     */
    private boolean isPrepared = false;
    private boolean once;
    PictureGridView mListView;

    public IkonPictureFragment() {
    }

    /**
     * Keeps the section number in the fragment arguments rather than a field, so it is there again
     * when the fragment is recreated.
     */
    public static IkonPictureFragment newInstance(int sectionNumber) {
        IkonPictureFragment fragment = new IkonPictureFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_picture,
                container, false);
        mListView = (PictureGridView) rootView.findViewById(R.id.picture_gridview);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.game_swipe_container);
        // mDataHelper is created here because the loader that lazyLoad starts calls
        // onCreateLoader, which uses it.
        isPrepared = true;
        mDataHelper = new IkonPictureDataHelper(App.getContext());
        once = true;
        return rootView;
    }

    /**
     * 设置加载数据的url，如果是下拉刷新，则将最大id赋值给max_id加载最新数据
     */
    private String getRefreshUrl() {
        // For example, mMaxId 250 gives the base URL plus "?max_id=250"; the initial -1 or 0 gives
        // the bare URL.
        if (mMaxId > 0) {
            return DataConest.URLIKONGALLERYJSON + "?max_id=" + mMaxId;
        }
        return DataConest.URLIKONGALLERYJSON;
    }

    /**
     * 设置加载数据的url，加载较久的数据时，将最小id赋值给since_id
     */
    private String getNextUrl() {
        // For example, mSinceId 120 gives "?since_id=120"; while it is still 0 the bare URL is
        // requested.
        if (mSinceId > 0) {
            return DataConest.URLIKONGALLERYJSON + "?since_id=" + (mSinceId);
        }
        return DataConest.URLIKONGALLERYJSON;
    }

    private void loadNextData() {
        CLog.d("NExt" + getNextUrl());
        executeRequest(
                new GsonRequest<BellePicture.BellePictureRequestData>(getNextUrl(),
                        BellePicture.BellePictureRequestData.class, responseListener(), errorListener()));
    }

    /**
     * A tag of 1 marks the silent first fetch from onLoadFinished and does not show the spinner;
     * pull and scroll-to-top pass 0 and show it.
     */
    private void refreshData(int tag) {
        if (!mSwipeLayout.isRefreshing() && tag != 1)
            mSwipeLayout.setRefreshing(true);
        CLog.d("Refresh" + getRefreshUrl());
        executeRequest(new GsonRequest<BellePicture.BellePictureRequestData>(getRefreshUrl(),
                BellePicture.BellePictureRequestData.class, responseListener(), errorListener()));

    }

    private Response.Listener<BellePicture.BellePictureRequestData> responseListener() {
        return new Response.Listener<BellePicture.BellePictureRequestData>() {
            @Override
            public void onResponse(final BellePicture.BellePictureRequestData response) {
                // The bulk insert runs off the main thread; onPostExecute then resets the spinner
                // and footer back on the main thread.
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        CLog.e(response.toString());
                        ArrayList<BellePicture> feeds = response.data;
                        if (feeds != null && feeds.size() > 0) {
                            mDataHelper.bulkInsert(feeds);
                            // Both ends of the list are checked, so either sort order widens both
                            // bounds. Example: with max 100 and since 50, ids 120…110 raise mMaxId
                            // to 120 and leave mSinceId at 50.
                            int first = feeds.get(0).getGallery_id();
                            int last = feeds.get(feeds.size() - 1).getGallery_id();
                            if (first > mMaxId) {
                                mMaxId = first;
                            }
                            if (mSinceId == 0 || first < mSinceId) {
                                mSinceId = first;
                            }
                            if (last > mMaxId) {
                                mMaxId = last;
                            }
                            if (mSinceId == 0 || last < mSinceId) {
                                mSinceId = last;
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Ends both the pull spinner and the footer's loading state, whichever
                        // request started it.
                        mSwipeLayout.setRefreshing(false);
                        mListView.setState(LoadingFooter.State.Idle, 3000L);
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
                // Resets the same indicators as the success path, so a failed request does not
                // leave the spinner or footer stuck.
                CLog.e("bbsf " + error.toString());
                Toast.makeText(App.getContext(), R.string.loading_failed,
                        Toast.LENGTH_SHORT).show();
                mSwipeLayout.setRefreshing(false);
                mListView.setState(LoadingFooter.State.Idle, 3000L);
            }
        };
    }

    @Override
    public void scrollTopAndRefresh() {
        // mListView and mSwipeLayout are both set in onCreateView, so this check keeps refreshData
        // from running before the views exist.
        if (mListView != null)
            refreshData(0);

    }

    @Override
    public void onRefresh() {
        refreshData(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return mDataHelper.getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);
        // An empty database starts a network load with tag 1; its insert then fills the table the
        // loader reads.
        if (cursor != null && cursor.getCount() == 0) {
            refreshData(1);//第一次数据库数据为空时，加载网络资源
        } else {
            // The first and last rows are ordered so that the larger id becomes mMaxId. Example:
            // first row 300 and last row 120 give mMaxId 300 and mSinceId 120, whatever order the
            // loader sorts in.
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
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's hold on the cursor the loader is releasing.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, and the arguments must have been set, as newInstance
        // does.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    protected void lazyLoad() {
        // Runs only when the views exist and the fragment is flagged visible. once limits the
        // setup to the first such call, so the header and loader are never added twice.
        if (isPrepared && isVisible) {
            if (once) {
                mAdapter = new PictureAdapter(getActivity(), mListView);
                View header = new View(getActivity());
                // The blank header shifts grid positions, which is why the click handler looks
                // items up by view and not by position.
                mListView.addHeaderView(header);
                AnimationAdapter animAdapter = new CardsAnimationAdapter(mAdapter);
                animAdapter.setAbsListView(mListView);
                mListView.setAdapter(animAdapter);
                // The loader starts only after mAdapter exists, because onLoadFinished writes its
                // cursor into it.
                getLoaderManager().initLoader(0, null, this);
                mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
                mListView.setLoadNextListener(new PictureGridView.OnLoadNextListener() {
                    @Override
                    public void onLoadNext() {
                        loadNextData();
                    }
                });
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        CLog.d("click " + position + " " + headposition + " " + view);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity());
                        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                        // Resolving the item from the clicked view avoids the position offset that
                        // the header adds.
                        BellePicture feed = mAdapter.getItemFromView(view);
                        if (feed != null) {
                            ArrayList<String> urls = new ArrayList<String>();
                            // Each stored image path is turned into an absolute URL by prefixing
                            // DataConest.HOST; for example, a 60-character path keeps its first 39
                            // characters.
                            for (int i = 0; i < feed.getImgs().size(); i++) {
                                String url = feed.getImgs().get(i);
                                // drop the last 21 characters of each image path
                                urls.add(DataConest.HOST + url.substring(0, url.length() - 21));
                            }
                            intent.putExtra("image_name", feed.getTitle());
                            intent.putStringArrayListExtra("image_url", urls);
                            intent.putExtra("image_id", feed.getGallery_id());
                            intent.putExtra("image_type", 3);
                            // The scene-transition options are passed so the viewer opens with an
                            // activity transition animation.
                            ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                        }

                    }
                });

                // Pull-to-refresh then calls onRefresh, which runs refreshData(0).
                mSwipeLayout.setOnRefreshListener(this);
                mSwipeLayout.setColorSchemeColors(ViewUtils.m700,
                        ViewUtils.m500);
                // Cleared only at the end, so later visibility changes skip everything above.
                once = false;
            }
        }
    }

}
