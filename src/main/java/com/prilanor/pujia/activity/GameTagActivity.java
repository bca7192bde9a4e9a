/*
 * Shows a paged, pull-to-refresh list of games for one tag and optional language. The list is read
 * from a local table through a cursor loader and filled by network requests. onCreate picks a base
 * URL from the tag, clears the table and starts the loader. An empty load triggers a refresh,
 * while a non-empty one sets the paging bounds mMaxTime and mSinceTime from the cached rows. Each
 * response is written to the table on a background task, which widens those bounds and sets the
 * end flag that the footer reads on the UI thread. The menu switches language by relaunching this
 * activity and toggles whether the tag is saved as a favourite.
 */
package com.prilanor.pujia.activity;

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
import com.prilanor.pujia.data.TagDataHelper;
import com.prilanor.pujia.mobel.Game3;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.GameTagAdapter;
import com.prilanor.pujia.ui.listview.GameListView;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.ListViewUtils;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 显示tag的activity
 */
public class GameTagActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Intent extra key for the tag; a missing or empty value makes onCreate finish at once.
	 */
	public static final String GAME_TAG = "game_tag";

	/**
	 * Intent extra key for the language code, which chooses the title prefix and the language
	 * query parameter.
	 */
	public static final String GAME_LAN = "game_lan";

	private GameTag2DataHelper mDataHelper;

	private GameListView mListView;

	private GameTagAdapter mAdapter;

	private SwipeRefreshLayout mSwipeLayout;

	/**
	 * Newest publish time seen so far, sent as max_time on refresh; -1 means none yet.
	 */
	private int mMaxTime = -1;

	/**
	 * Oldest publish time seen so far, sent as since_time when loading the next page; 0 means none
	 * yet.
	 */
	private int mSinceTime = 0;

	private String gameTag;

	private String gameLan;

	private String url;

	private TagDataHelper mTagDataHelper;

	private boolean mIsLike;

	/**
	 * Written on the background thread: true after a response with games, false after an empty
	 * list, unchanged when the list is null. onPostExecute reads it to pick the footer state.
	 */
	boolean end = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CLog.i("onCreate");
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		gameTag = getIntent().getStringExtra(GAME_TAG);
		gameLan = getIntent().getStringExtra(GAME_LAN);
		// Without a tag the activity finishes, and none of the views, helpers or the loader below
		// are set up.
		if (StringUtils.isEmpty(gameTag)) {
			this.finish();
		} else {
			// Two fixed labels map to fixed URLs; any other tag is form-encoded and appended, so a
			// space in the tag becomes '+'.
			if (gameTag.equals("所有")) {
				url = DataConest.URLGAME3JSONMAIN;
			} else if (gameTag.equals("热门")) {
				url = DataConest.URLGAMENEWJSONMAIN;
			} else {
				url = DataConest.URLGAMETAGJSONMAIN + URLEncoder.encode(gameTag);
			}
			// A null language becomes "", so the URL builders send "language=" with no value and
			// the title is the bare tag. "jp" and any other unknown code get the Japanese prefix.
			if (gameLan == null) {
				gameLan = "";
				this.setTitle(gameTag);
			} else if (gameLan.equals("cn")) {
				this.setTitle("中文 " + gameTag);
			} else if (gameLan.equals("en")) {
				this.setTitle("英文 " + gameTag);
			} else {
				this.setTitle("日文 " + gameTag);
			}
			mDataHelper = new GameTag2DataHelper(App.getContext());
			// Runs before initLoader, so the loader reads the table only after this clear; an
			// empty result then makes onLoadFinished request the first page.
			mDataHelper.deleteAll();
			setContentView(R.layout.activity_game_tag);
			mListView = (GameListView) findViewById(R.id.game_listView);
			mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.game_swipe_container);
			mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
			getSupportLoaderManager().initLoader(0, null, this);
			mAdapter = new GameTagAdapter(this, mListView);
			// An empty header view shifts every list position by getHeaderViewsCount, which the
			// click handler subtracts.
			View headerView = new View(this);
			mListView.addHeaderView(headerView);
			AnimationAdapter animationAdapter = new CardsAnimationAdapter(
					mAdapter);
			animationAdapter.setAbsListView(mListView);
			mListView.setAdapter(animationAdapter);
			mListView.setLoadNextListener(new GameListView.OnLoadNextListener() {

				@Override
				public void onLoadNext() {
					loadNextData();
				}
			});
			// The tag counts as liked only when the tag helper returns a non-empty result for it;
			// this flag drives the favourite icon.
			mIsLike = true;
			mTagDataHelper = new TagDataHelper(App.getContext());
			if (StringUtils.isEmpty(mTagDataHelper.query(gameTag))) {
				mIsLike = false;
			}
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
										int position, long id) {
					// With one header, position 0 is the header and gives -1, which is ignored;
					// position 1 maps to adapter item 0.
					int realIndex = position - mListView.getHeaderViewsCount();
					CLog.i("oncitenclick " + position + " " + realIndex);
					if (realIndex >= 0) {
						final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GameTagActivity.this);
						Intent intent = new Intent(GameTagActivity.this, GameViewActivity.class);
						Game3 game3 = mAdapter.getItem(position - mListView.getHeaderViewsCount());
						// The extras carry the Chinese title, id, package and icon to the detail
						// screen; a null item opens nothing.
						if (game3 != null) {
							CLog.i("oncitenclick " + game3.getGame_id());
							intent.putExtra("game_name", game3.getTitle_cn());
							intent.putExtra("game_id", game3.getGame_id());
							intent.putExtra("game_pack", game3.getPack());
							intent.putExtra("game_image", game3.getIcon());
							ActivityCompat.startActivity(GameTagActivity.this, intent, options.toBundle());
						}
					}
				}
			});
			mSwipeLayout.setOnRefreshListener(this);
			mSwipeLayout.setColorSchemeColors(ViewUtils.m700, ViewUtils.m500);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called again after invalidateOptionsMenu, so the icon follows each toggle of mIsLike.
		MenuItem likeItem = menu.findItem(R.id.action_like);
		if (mIsLike) {
			likeItem.setIcon(R.drawable.ic_favorite_white);
		} else {
			likeItem.setIcon(R.drawable.ic_favorite_outline);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private String getRefreshUrl() {
		String refresh_url;
		// mMaxTime starts at -1, so max_time is added only once data has loaded, for example
		// "?max_time=900&language=cn".
		if (mMaxTime > 0) {
			refresh_url = url + "?max_time=" + mMaxTime + "&language=" + gameLan;
		} else {
			refresh_url = url + "?language=" + gameLan;
		}
		return refresh_url;
	}

	private String getNextUrl() {
		String next_url;
		// mSinceTime starts at 0, so since_time is sent only after a page or cached rows have set
		// it.
		if (mSinceTime > 0) {
			next_url = url + "?since_time=" + mSinceTime + "&language=" + gameLan;
		} else {
			next_url = url + "?language=" + gameLan;
		}
		return next_url;
	}

	private void loadNextData() {
		CLog.d("NExt" + getNextUrl());
		executeRequest(new GsonRequest<Game3.GameRequestData>(getNextUrl(),
				Game3.GameRequestData.class, responseListener(),
				errorListener()));
	}

	private void refreshData(int mode) {
		// mode 1 comes from the loader and keeps the spinner hidden. 0 comes from a pull or from
		// scrollTopAndRefresh, and turns the spinner on unless it is already spinning.
		if (!mSwipeLayout.isRefreshing() && mode != 1) {
			mSwipeLayout.setRefreshing(true);
		}
		CLog.d("Refresh" + getRefreshUrl());
		executeRequest(new GsonRequest<Game3.GameRequestData>(getRefreshUrl(),
				Game3.GameRequestData.class, responseListener(),
				errorListener()));
	}

	private Response.Listener<Game3.GameRequestData> responseListener() {
		return new Response.Listener<Game3.GameRequestData>() {
			@Override
			public void onResponse(final Game3.GameRequestData response) {
				// The database insert and the bounds update run off the UI thread. The spinner and
				// footer change only in onPostExecute, which runs on the UI thread after them.
				TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

					@Override
					protected Object doInBackground(Object... params) {
						ArrayList<Game3> game3s = response.games_list;
						if (game3s != null && game3s.size() > 0) {
							mDataHelper.bulkInsert(game3s);
							end = true;
							// Both ends of the page are compared because the list may be in either
							// order. Starting from mMaxTime -1 and mSinceTime 0, a page from 900 to
							// 700 gives max 900 and since 700. A next page from 650 to 500 lowers
							// since to 500 and leaves max at 900.
							int firstTime = game3s.get(0).getPub_mktime();
							int lastTime = game3s.get(game3s.size() - 1).getPub_mktime();
							if (firstTime > mMaxTime) {
								mMaxTime = firstTime;
							}
							// The zero test is needed because 0 marks "unset"; otherwise no
							// positive time would ever be below it and since_time would never be
							// set.
							if (mSinceTime == 0 || firstTime < mSinceTime) {
								mSinceTime = firstTime;
							}
							if (lastTime > mMaxTime) {
								mMaxTime = lastTime;
							}
							if (mSinceTime == 0 || lastTime < mSinceTime) {
								mSinceTime = lastTime;
							}
						} else if (game3s != null) {
							end = false;
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object o) {
						super.onPostExecute(o);
						mSwipeLayout.setRefreshing(false);
						// The footer shows TheEnd once a page comes back empty; otherwise it
						// returns to Idle, so scrolling can trigger onLoadNext again.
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
				Toast.makeText(App.getContext(), R.string.loading_failed,
						Toast.LENGTH_SHORT).show();
				mSwipeLayout.setRefreshing(false);
				mListView.setState(LoadingFooter.State.Idle, 3000);
			}
		};
	}

	/**
	 * Uses mode 0 so the spinner shows; it does nothing before onCreate has set the list.
	 */
	public void scrollTopAndRefresh() {
		if (mListView != null) {
			ListViewUtils.smoothScrollListViewToTop(mListView);
			refreshData(0);
		}
	}

	/**
	 * Handed to the download service while this screen is visible; its handleMessage only calls
	 * super, so messages posted to it are dropped.
	 */
	Handler handlerButton = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	DownloadService downloadService;

	/**
	 * Bound in onResume and unbound in onPause, so each resume opens a connection that the next
	 * pause closes.
	 */
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Assumes the service returns a DownloadService.MsgBinder from onBind; the activity
			// then registers its handler with it.
			downloadService = ((DownloadService.MsgBinder) service).getService();
			downloadService.setHandlerButton(handlerButton);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		// The handler is cleared before unbinding, so the service stops posting to this activity
		// while it is paused.
		if (downloadService != null) {
			downloadService.setHandlerButton(null);
		}
		unbindService(conn);
		super.onPause();
		// Pairs with startTime in onResume. The analytics page name "Tag " plus the tag must match
		// onPageStart for the two calls to pair up.
		mAdapter.endTime();
		MobclickAgent.onPageEnd("Tag " + gameTag);
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gametag, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			case R.id.action_sort:
				// The popup is placed at the top-right of the decor view, 10 px from the right
				// edge and 10 px below the status bar, whose height is the top of the visible
				// frame.
				final View contentView = getLayoutInflater().inflate(R.layout.popview_item, null, false);
				final PopupWindow popupwindow = new PopupWindow(contentView, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);

				View parentView = getWindow().getDecorView();
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int statusBarHeight = frame.top;
				int x = 10;
				int y = statusBarHeight + 10;
				popupwindow.setFocusable(true);
				popupwindow.setOutsideTouchable(true);
				popupwindow.update();
				// A background drawable is set so that touches outside the popup can dismiss it.
				popupwindow.setBackgroundDrawable(new BitmapDrawable());
				popupwindow.showAtLocation(parentView, Gravity.TOP | Gravity.RIGHT, x, y);
				TextView textView1 = (TextView) contentView.findViewById(R.id.popview_1);
				TextView textView2 = (TextView) contentView.findViewById(R.id.popview_2);
				TextView textView3 = (TextView) contentView.findViewById(R.id.popview_3);
				TextView textView4 = (TextView) contentView.findViewById(R.id.popview_4);
				// Each option relaunches this activity with the same tag: first with no language,
				// then "cn", "jp" and "en". The current instance finishes after the transition.
				// The action runs on the first touch event received, not on a completed click.
				textView1.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						popupwindow.dismiss();
						final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GameTagActivity.this);
						Intent intent = new Intent(GameTagActivity.this, GameTagActivity.class);
						intent.putExtra(GameTagActivity.GAME_TAG, gameTag);
						ActivityCompat.startActivity(GameTagActivity.this, intent, options.toBundle());
						ActivityCompat.finishAfterTransition(GameTagActivity.this);
						return false;
					}
				});
				textView2.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						popupwindow.dismiss();
						final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GameTagActivity.this);
						Intent intent = new Intent(GameTagActivity.this, GameTagActivity.class);
						intent.putExtra(GameTagActivity.GAME_TAG, gameTag);
						intent.putExtra(GameTagActivity.GAME_LAN, "cn");
						ActivityCompat.startActivity(GameTagActivity.this, intent, options.toBundle());
						ActivityCompat.finishAfterTransition(GameTagActivity.this);
						return false;
					}
				});
				textView3.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						popupwindow.dismiss();
						final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GameTagActivity.this);
						Intent intent = new Intent(GameTagActivity.this, GameTagActivity.class);
						intent.putExtra(GameTagActivity.GAME_TAG, gameTag);
						intent.putExtra(GameTagActivity.GAME_LAN, "jp");
						ActivityCompat.startActivity(GameTagActivity.this, intent, options.toBundle());
						ActivityCompat.finishAfterTransition(GameTagActivity.this);
						return false;
					}
				});
				textView4.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						popupwindow.dismiss();
						final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GameTagActivity.this);
						Intent intent = new Intent(GameTagActivity.this, GameTagActivity.class);
						intent.putExtra(GameTagActivity.GAME_TAG, gameTag);
						intent.putExtra(GameTagActivity.GAME_LAN, "en");
						ActivityCompat.startActivity(GameTagActivity.this, intent, options.toBundle());
						ActivityCompat.finishAfterTransition(GameTagActivity.this);
						return false;
					}
				});
				return true;
			case R.id.action_like:
				// Saving or removing the tag flips mIsLike and refreshes the menu icon; with an
				// empty tag nothing changes, but the item is still consumed.
				if (!mIsLike && !StringUtils.isEmpty(gameTag)) {
					mTagDataHelper.insert(gameTag);
					mIsLike = true;
					Toast.makeText(this, "收藏成功~~~~", Toast.LENGTH_SHORT).show();
					invalidateOptionsMenu();
				} else if (mIsLike && !StringUtils.isEmpty(gameTag)) {
					mTagDataHelper.delete(gameTag);
					mIsLike = false;
					Toast.makeText(this, "取消成功~~~~", Toast.LENGTH_SHORT).show();
					invalidateOptionsMenu();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		Intent intentService = new Intent(this, DownloadService.class);
		bindService(intentService, conn, Context.BIND_AUTO_CREATE);
		super.onResume();
		mAdapter.startTime();
		MobclickAgent.onPageStart("Tag " + gameTag);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onRefresh() {
		refreshData(0);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader reads this tag's rows from the same table that responses are inserted into,
		// so each insert feeds the adapter through the loader.
		return mDataHelper.getCursorLoaderTag(gameTag);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.changeCursor(data);
		// An empty cursor means nothing is cached, so the first page is fetched with mode 1, which
		// leaves the spinner hidden.
		if (data != null && data.getCount() == 0) {
			refreshData(1);
		} else {
			// Sets the paging bounds from the first and last cached rows whatever their sort
			// order. With a top of 1500 and a bottom of 1200, mMaxTime becomes 1500 and mSinceTime
			// becomes 1200.
			int bottomTime = mAdapter.getItem(mAdapter.getCount() - 1).getPub_mktime();
			int topTime = mAdapter.getItem(0).getPub_mktime();
			if (bottomTime > topTime) {
				mMaxTime = bottomTime;
				mSinceTime = topTime;
			} else {
				mMaxTime = topTime;
				mSinceTime = bottomTime;
			}
			CLog.d(bottomTime + "" + topTime);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, so the adapter no longer holds it.
		mAdapter.changeCursor(null);
	}

	/**
	 * Returns null until the service connection has been made.
	 */
	public DownloadService getDownloadService() {
		return downloadService;
	}

}
