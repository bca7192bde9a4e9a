/*
 * Shows a pull-to-refresh list of games that pages on through a local table. Responses are parsed
 * into GameRequestData and written in the background through GameTag2DataHelper. The adapter is
 * fed only from the cursor loader in onLoadFinished. The table is emptied on create, so the first
 * load is empty and triggers the first request. mMaxTime and mSinceTime track the newest and
 * oldest pub_mktime seen and choose the refresh and next-page URLs; DownloadService is bound while
 * the activity is resumed.
 */
package com.prilanor.pujia.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.GameTag2DataHelper;
import com.prilanor.pujia.mobel.Game3;
import com.prilanor.pujia.mobel.Game3.GameRequestData;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.GameNewAdapter;
import com.prilanor.pujia.ui.listview.GameListView;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.ListViewUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class GameNewActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private SwipeRefreshLayout mSwipeLayout;
    private GameListView mListView;
    private GameNewAdapter mAdapter;
    /**
     * Both bounds hold pub_mktime values. mMaxTime is the newest loaded and feeds max_time on
     * refresh; mSinceTime is the oldest and feeds since_time when paging. While they are not
     * positive, the bare URL with no query is requested.
     */
    private int mMaxTime = -1;
    private int mSinceTime = 0;
    private GameTag2DataHelper mDataHelper;
    /**
     * Set true after a page with rows and false after an empty list, and read in onPostExecute to
     * choose the footer state; a null games_list leaves it unchanged.
     */
    boolean end = true;
    DownloadService downloadService;
    /**
     * Bound in onResume and unbound in onPause; once connected, it stores the service and hands it
     * handlerButton.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = ((DownloadService.MsgBinder) service).getService();
            downloadService.setHandlerButton(handlerButton);
        }
    };

    /**
     * Handler given to DownloadService; its handleMessage only defers to the base Handler.
     */
    Handler handlerButton = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void onCreate(final Bundle savedInstanceState) {
        CLog.i("onCreate");
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("热门游戏");
        mDataHelper = new GameTag2DataHelper(App.getContext());
        // Emptying the table before initLoader means the first load finds no rows, which makes
        // onLoadFinished call refreshData(1) to fetch the first page.
        mDataHelper.deleteAll();
        setContentView(R.layout.activity_game_tag);
        mListView = (GameListView) findViewById(R.id.game_listView);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.game_swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        getSupportLoaderManager().initLoader(0, null, this);
        mAdapter = new GameNewAdapter(this, mListView);
        // An empty header view shifts every list position by one, which is why the click handler
        // subtracts getHeaderViewsCount().
        View headerView = new View(this);
        mListView.addHeaderView(headerView);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        // The list gets the animation wrapper, while item lookups in this class go to mAdapter
        // directly.
        mListView.setAdapter(animationAdapter);
        mListView.setLoadNextListener(new GameListView.OnLoadNextListener() {
            @Override
            public void onLoadNext() {
                loadNextData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, with the one header, position 0 is the header (realIndex -1,
                // ignored) and position 3 is adapter item 2.
                int realIndex = position - mListView.getHeaderViewsCount();
                CLog.i("oncitenclick " + position + " " + realIndex);
                if (realIndex >= 0) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            GameNewActivity.this);
                    Intent intent = new Intent(GameNewActivity.this, GameViewActivity.class);
                    Game3 feed = mAdapter.getItem(position - mListView.getHeaderViewsCount());
                    // The four extras carry the game's name, id, package and icon to
                    // GameViewActivity.
                    if (feed!=null) {
                        CLog.i("oncitenclick " + feed.getGame_id());
                        intent.putExtra("game_name", feed.getTitle_cn());
                        intent.putExtra("game_id", feed.getGame_id());
                        intent.putExtra("game_pack", feed.getPack());
                        intent.putExtra("game_image", feed.getIcon());
                        ActivityCompat.startActivity(GameNewActivity.this, intent,
                                options.toBundle());
                    }
                }
            }
        });

        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(ViewUtils.m700,ViewUtils.m500);
    }


    private String getRefreshUrl() {
        String url = "";
        // For example, mMaxTime 1500 gives "?max_time=1500".
        if (mMaxTime > 0) {
            url = DataConest.URLGAMENEWJSONMAIN + "?max_time=" + mMaxTime;
        } else {
            url = DataConest.URLGAMENEWJSONMAIN;
        }
        return url;
    }

    private String getNextUrl() {
        String url = "";
        // For example, mSinceTime 300 gives "?since_time=300". At 0, before any row is known, the
        // bare URL is requested.
        if (mSinceTime > 0) {
            url = DataConest.URLGAMENEWJSONMAIN+ "?since_time=" + mSinceTime;
        } else {
            url = DataConest.URLGAMENEWJSONMAIN;
        }
        return url;
    }


    /**
     * Paging leaves the swipe spinner alone; the footer is reset when the response or error
     * arrives.
     */
    private void loadNextData() {
        CLog.d("NExt" + getNextUrl());
        executeRequest(new GsonRequest<GameRequestData>(
                getNextUrl(), GameRequestData.class,
                responseListener(), errorListener()));
    }


    /**
     * from is 1 only when called from onLoadFinished on an empty table, so the first automatic
     * load does not turn the swipe spinner on. Pull-to-refresh and scrollTopAndRefresh pass 0 and
     * show it.
     */
    private void refreshData(int from) {
        if (!mSwipeLayout.isRefreshing()&&from!=1) {
            mSwipeLayout.setRefreshing(true);
        }
        CLog.d("Refresh" + getRefreshUrl());
        executeRequest(new GsonRequest<GameRequestData>(
                getRefreshUrl(), GameRequestData.class,
                responseListener(), errorListener()));
    }

    /**
     * Refresh and paging share this listener, so any response can widen the bounds in either
     * direction.
     */
    private Response.Listener<GameRequestData> responseListener() {
        return new Response.Listener<GameRequestData>() {
            @Override
            public void onResponse(final GameRequestData data) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // Runs off the main thread: it inserts the rows and updates end, mMaxTime
                        // and mSinceTime, which onPostExecute and onLoadFinished later read on the
                        // main thread.
                        ArrayList<Game3> games = data.games_list;
                        if (games != null && games.size() > 0) {
                            mDataHelper.bulkInsert(games);
                            end = true;
                            // Both ends are checked, so the list's order does not matter. Trace
                            // with bounds -1 and 0 and a page running from 500 to 300: firstTime
                            // sets both bounds to 500, then lastTime 300 lowers mSinceTime, giving
                            // mMaxTime 500 and mSinceTime 300.
                            int firstTime = games.get(0).getPub_mktime();
                            int lastTime = games.get(games.size() - 1).getPub_mktime();
                            if (firstTime > mMaxTime) {
                                mMaxTime = firstTime;
                            }
                            // mSinceTime 0 means no row is known yet, so the first time seen is
                            // taken whatever its value.
                            if (mSinceTime == 0 || firstTime < mSinceTime) {
                                mSinceTime = firstTime;
                            }
                            if (lastTime > mMaxTime) {
                                mMaxTime = lastTime;
                            }
                            if (mSinceTime == 0 || lastTime < mSinceTime) {
                                mSinceTime = lastTime;
                            }

                        } else if(games!=null){
                            end = false;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // The spinner is stopped for refresh and paging alike. The footer goes
                        // back to Idle after a page with rows and shows TheEnd after an empty
                        // list.
                        mSwipeLayout.setRefreshing(false);
                        if (end) {
                            mListView.setState(LoadingFooter.State.Idle, 3000);
                        } else {
                            mListView.setState(LoadingFooter.State.TheEnd);
                        }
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
                CLog.e("gametag " + error.toString());
                Toast.makeText(App.getContext(),R.string.loading_failed,Toast.LENGTH_SHORT).show();
                mSwipeLayout.setRefreshing(false);
                mListView.setState(LoadingFooter.State.Idle, 3000);
            }
        };
    }

    public void scrollTopAndRefresh() {
        // mListView is assigned only in onCreate, so a call before that does nothing.
        if (mListView != null) {
            // 滚动到顶端
            ListViewUtils.smoothScrollListViewToTop(mListView);
            // 刷新
            refreshData(0);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Unbinds even when the connection has not delivered the service yet; onResume binds again.
        if (downloadService != null) {
            downloadService.setHandlerButton(null);
        }
        unbindService(conn);
        // Paired with mAdapter.startTime() in onResume.
        super.onPause();
        mAdapter.endTime();
        MobclickAgent.onPageEnd("hotgame");
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gametag, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                handled = true;
                finish();
                break;
            case R.id.action_sort:
                View contentView = getLayoutInflater().inflate(R.layout.popview_item, null, false);
                final PopupWindow popupwindow = new PopupWindow(contentView,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                // The popup is anchored at the top right. yoff adds 10 to the status bar height,
                // so rect.top 48 gives yoff 58 and places the popup below the status bar; xoff 10
                // moves it in from the right edge.
                View view = getWindow().getDecorView();
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int statusBarHeight = rect.top;
                int yoff = statusBarHeight + 10;
                int xoff = 10;
                popupwindow.setFocusable(true);
                popupwindow.setOutsideTouchable(true);
                popupwindow.update();
                popupwindow.setBackgroundDrawable(new BitmapDrawable());
                popupwindow.showAtLocation(view, Gravity.RIGHT | Gravity.TOP, xoff, yoff);
                TextView tv1=(TextView) contentView.findViewById(R.id.popview_1);
                TextView tv2=(TextView) contentView.findViewById(R.id.popview_2);
                TextView tv3=(TextView) contentView.findViewById(R.id.popview_3);
                TextView tv4=(TextView) contentView.findViewById(R.id.popview_4);
                // Each of the four entries dismisses the popup and opens GameTagActivity with the
                // same game_tag. tv1 sends no game_lan, while tv2, tv3 and tv4 add "cn", "jp" and
                // "en". Returning false leaves the touch unconsumed.
                tv1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        popupwindow.dismiss();
                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        GameNewActivity.this);
                        Intent intent = new Intent(GameNewActivity.this, GameTagActivity.class);
                        intent.putExtra("game_tag", "热门");
                        ActivityCompat.startActivity(GameNewActivity.this, intent,
                                options.toBundle());
                        return false;
                    }
                });
                tv2.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        popupwindow.dismiss();
                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        GameNewActivity.this);
                        Intent intent = new Intent(GameNewActivity.this, GameTagActivity.class);
                        intent.putExtra("game_tag", "热门");
                        intent.putExtra("game_lan", "cn");
                        ActivityCompat.startActivity(GameNewActivity.this, intent,
                                options.toBundle());
                        return false;
                    }
                });
                tv3.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        popupwindow.dismiss();
                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        GameNewActivity.this);
                        Intent intent = new Intent(GameNewActivity.this, GameTagActivity.class);
                        intent.putExtra("game_tag", "热门");
                        intent.putExtra("game_lan", "jp");
                        ActivityCompat.startActivity(GameNewActivity.this, intent,
                                options.toBundle());
                        return false;
                    }
                });
                tv4.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        popupwindow.dismiss();
                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        GameNewActivity.this);
                        Intent intent = new Intent(GameNewActivity.this, GameTagActivity.class);
                        intent.putExtra("game_tag", "热门");
                        intent.putExtra("game_lan", "en");
                        ActivityCompat.startActivity(GameNewActivity.this, intent,
                                options.toBundle());
                        return false;
                    }
                });

                // The sort item counts as handled once the popup is shown; its entries act through
                // the touch listeners above.
                handled = true;
                break;
            default:
                handled=super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        // Binding here and unbinding in onPause limit the connection to the resumed state.
        // BIND_AUTO_CREATE creates the service if it does not exist.
        Intent intent = new Intent(this, DownloadService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
        super.onResume();
        mAdapter.startTime();
        MobclickAgent.onPageStart("hotgame");
        MobclickAgent.onResume(this);
    }


    @Override
    public void onRefresh() {
        refreshData(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Serves loader id 0, requested in onCreate; the cursor comes from the data helper.
        return mDataHelper.getCursorLoaderTag("");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // The cursor is handed over before the count check, so an empty table also empties the
        // list.
        mAdapter.changeCursor(data);
        if (data != null && data.getCount() == 0) {
            refreshData(1);
        } else {
            // The bounds are rebuilt from the first and last rows in either order: the larger
            // becomes mMaxTime. For example, first 300 and last 500 give mMaxTime 500 and mSinceTime
            // 300.
            int end = mAdapter.getItem(mAdapter.getCount() - 1).getPub_mktime();
            int start = mAdapter.getItem(0).getPub_mktime();
            if(end>start){
                mMaxTime=end;
                mSinceTime=start;
            }else{
                mMaxTime=start;
                mSinceTime=end;
            }
            CLog.d(end+""+start);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter from the cursor when the loader resets, so the list stops reading
        // it.
        mAdapter.changeCursor(null);
    }


    /**
     * Stays null until onServiceConnected first runs; onServiceDisconnected does not clear it.
     */
    public DownloadService getDownloadService() {
        return downloadService;
    }
}
