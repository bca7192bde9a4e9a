/*
 * Lists forum topics from a local database and pulls new pages from the network. A cursor loader
 * feeds the adapter, while network responses are only bulk-inserted through BBSDataHelper, so rows
 * reach the list through the loader rather than directly. Two bounds, mMaxId and mSinceId, track
 * the highest and lowest topic ids seen. Pull-to-refresh sends max_id and reaching the list end
 * sends since_id. The cache is wiped each time the view is created, so the empty-cursor branch of
 * onLoadFinished makes the first fetch. The floating button opens the new-topic screen for
 * logged-in users, and tapping a row opens that topic.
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
import com.prilanor.pujia.activity.BBSTopicViewActivity;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.activity.SubjectActivity;
import com.prilanor.pujia.data.BBSDataHelper;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.BBS;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.BBSAdapter;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.listview.BBSListView;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.ListViewUtils;
import com.prilanor.pujia.util.LoginUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.melnykov.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;

import java.util.ArrayList;

public class BBSFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener{
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    // 分页
    private int mMaxId = -1;
    /**
     * mMaxId starts at -1 and mSinceId at 0, both meaning no topic has been seen yet. The URL
     * builders add a query parameter only when the value is positive, and the response handler
     * treats 0 as unset.
     */
    private int mSinceId = 0;
    private BBSDataHelper mDataHelper;
    private BBSAdapter mAdapter;
    BBSListView mListView;
    //生成一种对用户可见的进度条提示(下拉刷新)
    SwipeRefreshLayout mSwipeLayout;
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static BBSFragment newInstance(int sectionNumber) {
        // The section number goes into the fragment arguments so that onAttach can read it back,
        // including after the system recreates the fragment.
        BBSFragment fragment = new BBSFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    public BBSFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_bbs, container, false);
        mListView = (BBSListView)rootView.findViewById(R.id.bbs_listView);
        mSwipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.game_swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        mDataHelper = new BBSDataHelper(App.getContext());
        // Clearing the cached topics makes the first cursor empty, which leads onLoadFinished to
        // request the first page with refreshData(1).
        mDataHelper.deleteAll();
        getLoaderManager().initLoader(0, null, this);
        mAdapter = new BBSAdapter(getActivity(),mListView);

        // The blank header shifts every row position by one, which the item click listener undoes
        // by subtracting the header count.
        View header = new View(getActivity());
        mListView.addHeaderView(header);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);

        mListView.setAdapter(animationAdapter);
        mListView.setLoadNext2Listener(new BBSListView.OnLoadNext2Listener() {
            @Override
            public void onLoadNext() {
                loadNextData();
            }
        });
        FloatingActionButton floatingActionButton = (FloatingActionButton)rootView.findViewById(R.id.bbs_fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive userId is the logged-in check. The result for request code 5556 goes
                // to the hosting activity, because the activity, not this fragment, starts the
                // screen.
                if(LoginUtils.userId>0) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                    Intent intent = new Intent(getActivity(), SubjectActivity.class);
                    ActivityCompat.startActivityForResult(getActivity(), intent, 5556, options.toBundle());
                }else
                {
                    Toast.makeText(App.getContext(),"请先登录",Toast.LENGTH_SHORT).show();
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the header gives a negative index and is ignored.
                if(position - mListView.getHeaderViewsCount()>=0) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                    Intent intent = new Intent(getActivity(), BBSTopicViewActivity.class);
                    BBS bbs = mAdapter.getItem(position - mListView.getHeaderViewsCount());
                    if (bbs != null) {
                        CLog.i("oncitenclick " + bbs.getTopic_id() + "");
                        intent.putExtra("bbs_id", bbs.getTopic_id());
                        intent.putExtra("bbs_name", bbs.getSubject());
                        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                    }
                }
            }
        });
        initActionBar();
        mSwipeLayout.setOnRefreshListener(BBSFragment.this);
        mSwipeLayout.setColorSchemeColors(ViewUtils.m700,ViewUtils.m500);
        return rootView;
    }
    private void initActionBar() {
    }
    /**
     * 获取下拉列表刷新数据的网络请求Url
     */
    private String getRefreshUrl() {
        String url;
        // With mMaxId = 120 the request goes to the base URL plus "?max_id=120"; before any topic
        // is known it is the bare base URL.
        if (mMaxId > 0) {

            url = DataConest.URLBBSJSONMAIN + "?max_id=" + mMaxId;
        } else {

            url = DataConest.URLBBSJSONMAIN;
        }
        return url;
    }

    /**
     * 获取上拉列表加载更多的网络请求Url
     */
    private String getNextUrl() {
        String url;
        // With mSinceId = 41 the request becomes the base URL plus "?since_id=41", asking for the
        // page beyond the lowest id held.
        if (mSinceId > 0) {
            url = DataConest.URLBBSJSONMAIN + "?since_id=" + mSinceId;
        } else {
            url = DataConest.URLBBSJSONMAIN;
        }
        return url;
    }

    /**
     * 列表加载更多资料
     */
    private void loadNextData() {
        CLog.d("NExt" + getNextUrl());
        // Shares the listeners used by refresh, so both paths store results the same way and widen
        // the same id bounds.
        executeRequest(new GsonRequest<BBS.BBSRequestData>(getNextUrl(), BBS.BBSRequestData.class, responseListener(), errorListener()));

    }

    /**
     * 列表下拉刷新资料
     */
    private void refreshData(int type) {
        // Type 1 is the silent first load from an empty cache and does not show the spinner. Type
        // 0 comes from a swipe, scroll-to-top or addTag(0), and turns the spinner on unless it is
        // already showing.
        if (!mSwipeLayout.isRefreshing()&& type != 1) {
            mSwipeLayout.setRefreshing(true);
        }
        CLog.d("Refresh" + getRefreshUrl());
        executeRequest(new GsonRequest<BBS.BBSRequestData>(getRefreshUrl(), BBS.BBSRequestData.class, responseListener(), errorListener()));
    }

    private Response.Listener<BBS.BBSRequestData> responseListener() {
        return new Response.Listener<BBS.BBSRequestData>() {
            @Override
            public void onResponse(final BBS.BBSRequestData response) {
                // The database insert and the bound updates run off the main thread in
                // doInBackground, and the spinner and footer are reset on the main thread in
                // onPostExecute.
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                    @Override
                    protected Object doInBackground(Object... params) {
                        ArrayList<BBS> arrayList = response.topics_list;
                        // A null or empty topic list changes neither the database nor the bounds,
                        // but onPostExecute still stops the spinner.
                        if (arrayList != null && arrayList.size() > 0) {
                            mDataHelper.bulkInsert(arrayList);

                            // Both end ids are checked against both bounds, so batch order does
                            // not matter. With mMaxId = -1, mSinceId = 0 and ids 50 down to 41,
                            // the first id sets mMaxId = 50 and mSinceId = 50. Then 41 < 50 sets
                            // mSinceId = 41, giving the range 41 to 50.
                            int max_id = arrayList.get(0).getTopic_id();
                            int since_id = arrayList.get(arrayList.size()-1).getTopic_id();
                            if(max_id>mMaxId)
                            {
                                mMaxId = max_id;
                            }
                            if(mSinceId==0||max_id<mSinceId)
                            {
                                mSinceId = max_id;
                            }
                            if(since_id>mMaxId)
                            {
                                mMaxId = since_id;
                            }
                            if(mSinceId==0||since_id<mSinceId)
                            {
                                mSinceId = since_id;
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // The error listener does the same reset, so the spinner and footer return
                        // to idle however a request ends.
                        mSwipeLayout.setRefreshing(false);
                        mListView.setState(LoadingFooter.State.Idle, 3000);
                    }

                });

            }
        };
    }

    /**
     * Replaces the base listener, which shows the raw error, with the fixed loading_failed text.
     * It also clears the refresh spinner and footer, which the base version does not.
     */
    @Override
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLog.e("bbsf " + error.toString());
                Toast.makeText(App.getContext(), R.string
                        .loading_failed, Toast.LENGTH_SHORT).show();
                mSwipeLayout.setRefreshing(false);
                mListView.setState(LoadingFooter.State.Idle, 3000);
            }
        };
    }

    @Override
    public void scrollTopAndRefresh() {
        // mListView is null until onCreateView runs, and in that case nothing happens.
        if(mListView != null) {
            //滚动到顶部
            ListViewUtils.smoothScrollListViewToTop(mListView);
            //进行刷新数据
            refreshData(0);
        }
    }

    @Override
    public void onRefresh() {
        refreshData(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Depends on mDataHelper, which onCreateView assigns before calling initLoader.
        return mDataHelper.getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
        if(data != null && data.getCount()==0)
        {
            refreshData(1);
        }else
        {
            // Rebuilds both bounds from the first and last cached rows, whichever order they are
            // in, overwriting what the response handler set. With a first row of 50 and a last row
            // of 41, max_id = 41 is not greater than since_id = 50, so mMaxId = 50 and mSinceId =
            // 41.
            int max_id = mAdapter.getItem(mAdapter.getCount()-1).getTopic_id();
            int since_id = mAdapter.getItem(0).getTopic_id();
            if(max_id>since_id)
            {
                mMaxId = max_id;
                mSinceId = since_id;
            }else {
                mMaxId = since_id;
                mSinceId = max_id;
            }
            CLog.d(max_id+""+since_id);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Gives the adapter a null cursor so it stops using the loader's data.
        mAdapter.changeCursor(null);
    }
    @Override
    public void onAttach(Activity activity)
    {
        // Reports the section number from newInstance to the host, so the host must be a
        // MainActivity and the fragment must carry those arguments.
        super.onAttach(activity);
        ((MainActivity)activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }
    @Override
    public void addTag(int flag)
    {
        // Only flag 0 starts a refresh; any other value is ignored.
        if(flag==0)
        {
            refreshData(0);
        }
    }
}
