/*
 * Lists games in a swipe-to-refresh list backed by a local table. Network responses are inserted
 * through Game3DataHelper, and a cursor loader on that helper feeds GameAdapter. Refresh requests
 * carry max_time from mMaxTime and next-page requests carry since_time from mSinceTime; both
 * bounds are set from each loaded cursor and widened by each response. An empty loaded cursor
 * triggers a refresh without the spinner. Tapping a row opens GameViewActivity with the game's
 * name, id, package and icon, and a handler is registered with the host's DownloadService while
 * the fragment is resumed.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.prilanor.pujia.activity.GameViewActivity;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.Game3DataHelper;
import com.prilanor.pujia.mobel.Game3;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.GameAdapter;
import com.prilanor.pujia.ui.listview.GameListView;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.ListViewUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;

import java.util.ArrayList;

public class GameFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {
    /**
     * The fragment argument representing the section number for this
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    GameListView mListView;
    SwipeRefreshLayout mSwipeLayout;
    private GameAdapter mAdapter;
    private Game3DataHelper mDataHelper;
    /**
     * Both fields hold pub_mktime values, not ids: the newest and oldest publish times seen.
     * mMaxTime -1 and mSinceTime 0 mean "none yet", and the request URLs then carry no time
     * parameter.
     */
    private int mMaxTime = -1;
    private int mSinceTime = 0;
    /**
     * Taken from the host MainActivity in onAttach. It can be null, so every use checks it first.
     */
    DownloadService downloadService;
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static GameFragment newInstance(int sectionNumber) {
        GameFragment fragment = new GameFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered with the download service while the fragment is resumed. It adds nothing to the
     * default Handler message handling.
     */
    Handler handlerButton = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public GameFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_game, container, false);
        mListView = (GameListView) rootView.findViewById(R.id.game_listView);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.game_swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        mDataHelper = new Game3DataHelper(App.getContext());
        // deleteAll runs before the loader is started. If the first cursor delivered is empty,
        // onLoadFinished requests data with refreshData(1).
        mDataHelper.deleteAll();
        getLoaderManager().initLoader(0, null, this);
        mAdapter = new GameAdapter(getActivity(), mListView);
        // A blank header view shifts every list position by one, which the click handler undoes
        // with getHeaderViewsCount.
        View header = new View(getActivity());
        mListView.addHeaderView(header);
        // The list's adapter is the animation wrapper, while rows are read and cursors swapped
        // through mAdapter.
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        // Called by the list when it wants the next page, which uses since_time.
        mListView.setLoadNextListener(new GameListView.OnLoadNextListener() {
            @Override
            public void onLoadNext() {
                loadNextData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int actualPosition = position - mListView.getHeaderViewsCount();
                CLog.i("oncitenclick " + position + " " + actualPosition);
                // A tap on the header gives position 0 and an actualPosition of -1, and is
                // ignored.
                if (actualPosition < 0)
                    return;

                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                Intent intent = new Intent(getActivity(), GameViewActivity.class);
                final Game3 feed = mAdapter.getItem(position - mListView.getHeaderViewsCount());
                if (feed != null) {
                    CLog.i("oncitenclick " + feed.getGame_id());
                    intent.putExtra("game_name", feed.getTitle_cn());
                    intent.putExtra("game_id", feed.getGame_id());
                    intent.putExtra("game_pack", feed.getPack());
                    intent.putExtra("game_image", feed.getIcon());
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(ViewUtils.m700, ViewUtils.m500);
        return rootView;
    }

    /**
     * While mMaxTime is still -1 the plain URL is used. For example, mMaxTime 120 gives the URL
     * with ?max_time=120 appended.
     */
    private String getRefreshUrl() {
        if (mMaxTime > 0)
            return DataConest.URLGAME3JSONMAIN + "?max_time=" + mMaxTime;
        return DataConest.URLGAME3JSONMAIN;
    }

    /**
     * A mSinceTime of 0 means no bound yet. For example, 40 gives the URL with ?since_time=40
     * appended.
     */
    private String getNextUrl() {
        if (mSinceTime > 0)
            return DataConest.URLGAME3JSONMAIN + "?since_time=" + mSinceTime;
        return DataConest.URLGAME3JSONMAIN;
    }

    private void loadNextData() {
        CLog.d("NExt" + getNextUrl());
        executeRequest(new GsonRequest<>(getNextUrl(),
                Game3.GameRequestData.class, responseListener(),
                errorListener()));
    }

    /**
     * flag 1 skips turning on the spinner and is passed by onLoadFinished for an empty cursor.
     * flag 0, from a pull or scrollTopAndRefresh, shows the spinner if it is not already showing.
     */
    private void refreshData(int flag) {
        if (!mSwipeLayout.isRefreshing() && flag != 1)
            mSwipeLayout.setRefreshing(true);
        CLog.d("Refresh" + getRefreshUrl());
        executeRequest(new GsonRequest<>(getRefreshUrl(),
                Game3.GameRequestData.class, responseListener(),
                errorListener()));
    }

    /**
     * Refresh and next-page requests share this listener, so both update the same two bounds.
     */
    private Response.Listener<Game3.GameRequestData> responseListener() {
        return new Response.Listener<Game3.GameRequestData>() {
            @Override
            public void onResponse(final Game3.GameRequestData response) {
                // The insert and the bound updates run on a background thread. onPostExecute then
                // stops the spinner and resets the list footer on the main thread, and it does so
                // even when the response list is null or empty.
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        ArrayList<Game3> feeds = response.games_list;
                        if (feeds != null && feeds.size() > 0) {
                            mDataHelper.bulkInsert(feeds);
                            // The feed order is not assumed, so both the first and last items
                            // widen the bounds. For example, with max 100 and since 50, a response
                            // spanning 120 to 40 gives max 120 and since 40. A mSinceTime of 0
                            // counts as unset and is always replaced.
                            final int firstFeedTime = feeds.get(0).getPub_mktime();
                            final int lastFeedTime = feeds.get(feeds.size() - 1).getPub_mktime();
                            if (firstFeedTime > mMaxTime) {
                                mMaxTime = firstFeedTime;
                            }
                            if (mSinceTime == 0 || firstFeedTime < mSinceTime) {
                                mSinceTime = firstFeedTime;
                            }
                            if (lastFeedTime > mMaxTime) {
                                mMaxTime = lastFeedTime;
                            }
                            if (mSinceTime == 0 || lastFeedTime < mSinceTime) {
                                mSinceTime = lastFeedTime;
                            }

                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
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
                CLog.e("gamef " + error.toString());
                Toast.makeText(App.getContext(), R.string.loading_failed, Toast.LENGTH_SHORT).show();
                mSwipeLayout.setRefreshing(false);
                mListView.setState(LoadingFooter.State.Idle, 3000);
            }
        };
    }

    @Override
    public void scrollTopAndRefresh() {
        // Does nothing before the view exists. Otherwise it scrolls to the top and refreshes with
        // the spinner shown.
        if (mListView != null) {
            ListViewUtils.smoothScrollListViewToTop(mListView);
            refreshData(0);
        }
    }
    @Override
    public void onResume() {
        if(downloadService!=null) {
            downloadService.setHandlerButton(handlerButton);
        }
        super.onResume();
        mAdapter.startTime();
    }
    @Override
    public void onPause() {
        if(downloadService!=null) {
            downloadService.setHandlerButton(null);
        }
        super.onPause();
        mAdapter.endTime();
    }
    @Override
    public void onRefresh() {
        refreshData(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return mDataHelper.getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
        if (data != null && data.getCount() == 0)
            refreshData(1);
        else {
            final int backTime = mAdapter.getItem(mAdapter.getCount() - 1).getPub_mktime();
            final int frontTime = mAdapter.getItem(0).getPub_mktime();
            if (backTime > frontTime) {
                mMaxTime = backTime;
                mSinceTime = frontTime;
            } else {
                mMaxTime = frontTime;
                mSinceTime = backTime;
            }
            CLog.d(backTime + "" + frontTime);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor, so the adapter stops reading it once the loader resets.
        mAdapter.changeCursor(null);
    }

    public DownloadService getDownloadService(){
        return downloadService;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        downloadService=((MainActivity)activity).getDownloadService();
        if(downloadService!=null){
            downloadService.setHandlerButton(handlerButton);
        }
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

}
