/*
 * Shows a grid of pictures read from a local database through a cursor loader, and keeps that
 * database filled from a JSON feed fetched with Volley. Each response is written into the current
 * data helper on a background task. The newest and oldest gallery ids seen are kept in mMaxId and
 * mSinceId, which build the max_id and since_id query strings for pull-to-refresh and for loading
 * the next page. Floating buttons switch among four feeds by swapping the data helper, url and
 * type, then restarting the loader. The adapter and listeners are set up in lazyLoad, once per
 * created view and only when the fragment is visible.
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
import com.prilanor.pujia.data.BellePictureDataHelper;
import com.prilanor.pujia.data.CartoonPictureDataHelper;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.IkonPictureDataHelper;
import com.prilanor.pujia.data.PictureDataHelper;
import com.prilanor.pujia.mobel.BellePicture;
import com.prilanor.pujia.mobel.BellePicture.BellePictureRequestData;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.PictureAdapter;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.ui.view.PictureGridView;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.melnykov.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;

import java.util.ArrayList;

public class PictureFragment extends LazyFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private PictureAdapter mAdapter;
    private PictureDataHelper mDataHelper;
    /**
     * Largest gallery id known for the current feed. Its start value of -1, also set after a
     * category switch, makes refreshes use the bare url, since only positive values add max_id.
     */
    private int mMaxId = -1;
    /**
     * Smallest gallery id known for the current feed. Only positive values add since_id to
     * next-page requests, and 0 counts as unset when a response is merged.
     */
    private int mSinceId = 0;
    private int headposition=0;
    /**
     * Category code passed to the image viewer as image_type: 0 for the general gallery, and 1, 2
     * or 3 as set by the belle, cartoon and ikon buttons.
     */
    int type = 0;
    private String url = DataConest.URLGALLERYJSON;
    /**
     * Set by onCreateView and cleared at the end of lazyLoad, so each created view is set up once.
     */
    private boolean once;
    /**
     * True once the views have been found; lazyLoad does nothing before that.
     */
    private boolean isPrepared=false;
    PictureGridView mListView;
    SwipeRefreshLayout mSwipeLayout;

    /*标题按钮设置*/
    FloatingActionButton pictureFab;
    FloatingActionButton bellePictureFab;
    FloatingActionButton ikonPictureFab;
    FloatingActionButton cartoonPictureFab;


    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static PictureFragment newInstance(int sectionNumber) {
        // The section number is stored in the arguments because onAttach reads it from there.
        PictureFragment fragment = new PictureFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public PictureFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_picture, container, false);
        mListView = (PictureGridView) rootView.findViewById(R.id.picture_gridview);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.game_swipe_container);
        isPrepared=true;
        //初始化数据库
        mDataHelper = new PictureDataHelper(App.getContext());
        // A new view starts on the general gallery, as its buttons show, whatever category the
        // last view had.
        url = DataConest.URLGALLERYJSON;
        type = 0;
        once = true;

        //设置浮动按钮选择
        pictureFab=(FloatingActionButton) rootView.findViewById(R.id.picture_fab);
        bellePictureFab=(FloatingActionButton) rootView.findViewById(R.id.bellepicture_fab);
        ikonPictureFab=(FloatingActionButton) rootView.findViewById(R.id.ikonpicture_fab);
        cartoonPictureFab=(FloatingActionButton) rootView.findViewById(R.id.cartoonpicture_fab);
        // The three category buttons start hidden, with both hide() and GONE applied; the toggle
        // below always changes both together.
        bellePictureFab.hide();
        ikonPictureFab.hide();
        cartoonPictureFab.hide();
        bellePictureFab.setVisibility(View.GONE);
        ikonPictureFab.setVisibility(View.GONE);
        cartoonPictureFab.setVisibility(View.GONE);
        pictureFab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The belle button's visibility stands for all three, so this one check decides
                // whether to collapse or expand them.
                if(bellePictureFab.isVisible()){
                    bellePictureFab.hide();
                    ikonPictureFab.hide();
                    cartoonPictureFab.hide();
                    bellePictureFab.setVisibility(View.GONE);
                    ikonPictureFab.setVisibility(View.GONE);
                    cartoonPictureFab.setVisibility(View.GONE);
                }else{
                    bellePictureFab.show();
                    ikonPictureFab.show();
                    cartoonPictureFab.show();
                    bellePictureFab.setVisibility(View.VISIBLE);
                    ikonPictureFab.setVisibility(View.VISIBLE);
                    cartoonPictureFab.setVisibility(View.VISIBLE);
                }
            }
        });

        //图片点击事件
        ikonPictureFab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The helper must be replaced before restartLoader, because onCreateLoader asks
                // mDataHelper for its cursor loader. Resetting both ids to -1 makes the first
                // request for the new feed use the bare url.
                mDataHelper = new IkonPictureDataHelper(App.getContext());
                mMaxId = -1;
                mSinceId = -1;
                url = DataConest.URLIKONGALLERYJSON;
                getLoaderManager().restartLoader(1, null, PictureFragment.this);
                type=3;

            }
        });
        bellePictureFab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same steps as the ikon button, for the belle feed with type 1.
                mDataHelper = new BellePictureDataHelper(App.getContext());
                mMaxId = -1;
                mSinceId = -1;
                url = DataConest.URLBELLEGALLERYJSON;
                getLoaderManager().restartLoader(1, null, PictureFragment.this);
                type=1;
            }
        });

        cartoonPictureFab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same steps again, for the cartoon feed with type 2.
                mDataHelper = new CartoonPictureDataHelper(App.getContext());
                mMaxId = -1;
                mSinceId = -1;
                url = DataConest.URLCARTOONGALLERYJSON;
                getLoaderManager().restartLoader(1, null, PictureFragment.this);
                type=2;
            }
        });
        lazyLoad();

        return rootView;
    }

    /**
     * Example: with url U and mMaxId 120 this returns U?max_id=120; with mMaxId -1 it returns U
     * unchanged.
     */
    private String getRefreshUrl() {
        String refreshUrl = url;
        if (mMaxId > 0) {
            refreshUrl = url + "?max_id=" + mMaxId;
        }
        return refreshUrl;
    }

    /**
     * Example: mSinceId 80 gives U?since_id=80, while 0 or -1 gives U.
     */
    private String getNextUrl() {
        String nextUrl = url;
        if (mSinceId > 0) {
            nextUrl = url + "?since_id=" + mSinceId;
        }
        return nextUrl;
    }

    private void loadNextData() {
        CLog.d("NExt"+getNextUrl());
        // The listener is given the url as it is when the request goes out, so a response that
        // arrives after a category switch is dropped.
        executeRequest(new GsonRequest<>(getNextUrl(),
                    BellePictureRequestData.class,
                    responseListener(url), errorListener()));
    }

    /**
     * flag == 1 means the spinner is not switched on. Any other value shows it unless it is
     * already showing.
     */
    private void refreshData(int flag) {
        if(!mSwipeLayout.isRefreshing())
            if(flag!=1)
                mSwipeLayout.setRefreshing(true);
        CLog.d("Refresh"+getRefreshUrl() + " "+ mMaxId + " " + mSinceId);
        // Whether or not rows come back, the response listener clears the spinner afterwards.
        executeRequest(new GsonRequest<>(getRefreshUrl(),
                BellePictureRequestData.class, responseListener(url),
                errorListener()));
    }

    /**
     * Builds the success callback for one request. The rows are written and the ids merged off the
     * main thread, and the views are reset once that is done.
     */
    private Response.Listener<BellePictureRequestData> responseListener(final String requestUrl) {
        return new Response.Listener<BellePictureRequestData>() {
            @Override
            public void onResponse(final BellePictureRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // The url differs when a category button was pressed after the request
                        // went out, so the old feed's rows are not written into the new helper.
                        if (!requestUrl.equals(url)) {
                            return null;
                        }
                        ArrayList<BellePicture> feeds = response.data;
                        // An empty or missing list writes nothing and leaves the ids alone, but
                        // onPostExecute still stops the spinner.
                        if (feeds == null || feeds.size() <= 0) {
                            return null;
                        }
                        mDataHelper.bulkInsert(feeds);
                        // Only the first and last items, the two ends of the page, are read, and
                        // both orders are handled. Example: ids 50 down to 41, with mMaxId -1 and
                        // mSinceId 0, set mMaxId to 50 and then mSinceId to 50 because it was
                        // unset. The last item then lowers mSinceId to 41, and mMaxId stays 50.
                        int maxId = feeds.get(0).getGallery_id();
                        int sinceId = feeds.get(feeds.size() - 1).getGallery_id();

                        if (maxId > mMaxId) {
                            mMaxId = maxId;
                        }
                        if (mSinceId == 0 || maxId < mSinceId) {
                            mSinceId = maxId;
                        }

                        if (sinceId > mMaxId) {
                            mMaxId = sinceId;
                        }
                        if (mSinceId == 0 || sinceId < mSinceId) {
                            mSinceId = sinceId;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Runs on the main thread, so the views can be touched here.
                        mSwipeLayout.setRefreshing(false);
                        mListView.setState(LoadingFooter.State.Idle, 3000);
                    }
                });
            }
        };
    }

    @Override
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                CLog.e("bbsf " + error.toString());
                Toast.makeText(App.getContext(), R.string.loading_failed, Toast.LENGTH_SHORT).show();
                mSwipeLayout.setRefreshing(false);
                mListView.setState(LoadingFooter.State.Idle, 3000);
            }
        };
    }

    @Override
    public void scrollTopAndRefresh() {
        // Guards against a call before onCreateView has found the views. It shows the spinner and
        // requests the refresh url, but does not scroll.
        if (mListView != null) {
            refreshData(0);
        }
    }

    @Override
    public void onRefresh() {
        refreshData(0);
    }

    // Loader
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CLog.d("create it");
        // Both loader ids, 0 from lazyLoad and 1 from the category buttons, get the loader of
        // whichever helper is current.
        return mDataHelper.getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
        // A non-null empty cursor means the current table has no rows yet, so the first page is
        // fetched without showing the spinner.
        if (data != null && data.getCount() == 0) {
            refreshData(1);

        } else {
            // Takes the ids of the last and first rows and stores the larger in mMaxId and the
            // smaller in mSinceId, whatever the sort order. Example: a first row of 120 and a last
            // row of 80 give max 80 and since 120, so the else branch sets mMaxId to 120 and
            // mSinceId to 80.
            int max=mAdapter.getItem(mAdapter.getCount() - 1).getGallery_id();
            int since=mAdapter.getItem(0).getGallery_id();

            if(max>since){
                mMaxId=max;
                mSinceId=since;
            }else {
                mMaxId=since;
                mSinceId=max;
            }
            CLog.d(max+""+since);

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity and the fragment must carry the arguments set in
        // newInstance, or the cast or the argument lookup fails.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    protected void lazyLoad() {
        // Called at the end of onCreateView and possibly again later; these guards let the setup
        // run only once the views exist, the fragment is visible and this view has not been set up
        // yet.
        if (!isPrepared || !isVisible || !once) {
            return;
        }
        // The grid is given the animation wrapper, while mAdapter is still used directly for
        // cursors and item lookups.
        mAdapter = new PictureAdapter(getActivity(), mListView);
        View header = new View(getActivity());
        // An empty header view sits in front of the items, which is why the click handler looks
        // items up by view rather than by position.
        mListView.addHeaderView(header);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        // Loader id 0 reads the helper created in onCreateView, and its cursor arrives in
        // onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);

        // Reaching the end of the grid asks for the page after mSinceId.
        mListView.setLoadNextListener(new PictureGridView.OnLoadNextListener() {
            @Override
            public void onLoadNext() {
                loadNextData();
            }
        });

        //来个监听
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // 需要启动的Activity
                CLog.d("click "+position+" "+headposition+" "+view);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                Intent intent = new Intent(getActivity(),ImageViewActivity.class);
                // Returns null when the view has no item, and then nothing is started.
                BellePicture feed = mAdapter.getItemFromView(view);
                if(feed != null){
                    ArrayList<String> urls = new ArrayList<>();
                    for(int i = 0;i<feed.getImgs().size();i++)
                    {
                        String path = feed.getImgs().get(i);
                        // Each image path loses its last 21 characters and gets HOST put in front.
                        // A 30-character path keeps its first 9, and one shorter than 21 makes
                        // substring throw.
                        urls.add(DataConest.HOST+path.substring(0,path.length()-21));
                    }
                    intent.putExtra("image_name",feed.getTitle());
                    intent.putStringArrayListExtra("image_url",urls);
                    intent.putExtra("image_id",feed.getGallery_id());
                    // The viewer gets the title, the url list, the gallery id and the category
                    // code.
                    intent.putExtra("image_type",type);
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            }
        });

        mSwipeLayout.setOnRefreshListener(this);

        mSwipeLayout.setColorSchemeColors(ViewUtils.m700,
                ViewUtils.m500);

        // Cleared last, so any later lazyLoad call for this view returns at once; onCreateView
        // sets it again for a new view.
        once = false;
    }

}
