/*
 * Shows the results of a search for the term passed in the launching intent, and closes at once if
 * that term is empty. onCreate hides the list behind a loading footer and sends a GSON request
 * with the URL-encoded term. The response listener stores the returned game list and posts to
 * handler, which gives the list to the adapter, shows it and idles the footer. Tapping a row opens
 * GameViewActivity for that game. While resumed, the activity binds DownloadService, hands it
 * handlerButton and runs the adapter's timer and analytics page tracking keyed by the search term.
 */
package com.prilanor.pujia.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.Game3;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.SearchAdapter;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
	/**
	 * Intent extra key for the search term; a value StringUtils.isEmpty accepts makes onCreate
	 * finish without building any views.
	 */
	public static final String SEARCH_NAME = "search_name";
	
	ListView mListView;
	private SearchAdapter mAdapter;

	private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

	/**
	 * Starts as the empty list given to the adapter and is replaced by the response's games_list;
	 * row clicks check positions against its size.
	 */
	private List<Game3> data;
	String search;

	private LoadingFooter mLoadingFooter;
	
	/**
	 * Built during construction with the no-argument constructor, so it runs on the main thread;
	 * every message is treated alike, and its contents are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mAdapter.setData(data);
			mListView.setVisibility(View.VISIBLE);
			mLoadingFooter.setState(LoadingFooter.State.Idle);

		}
	};

	DownloadService downloadService;
	/**
	 * Once bound, keeps the service and gives it handlerButton; a disconnect leaves
	 * downloadService holding the old reference.
	 */
	ServiceConnection conn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {}
			public void onServiceConnected(ComponentName name, IBinder service) {
				downloadService = ((DownloadService.MsgBinder) service).getService();
				downloadService.setHandlerButton(handlerButton);
			}
		};

		/**
		 * Handed to the service on connect; it does nothing beyond the base Handler.
		 */
		Handler handlerButton = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};

		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CLog.i("onCreate");
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		}
		setContentView(R.layout.activity_search);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		search = getIntent().getStringExtra(SEARCH_NAME);
		// Finishing here skips the else branch, so mListView, mLoadingFooter and mAdapter stay
		// null.
		if (StringUtils.isEmpty(search)) finish();
		else {
			mListView = (ListView) findViewById(R.id.search_listView);

			mLoadingFooter = new LoadingFooter(SearchActivity.this);
			mLoadingFooter.setState(LoadingFooter.State.Loading);

			data = new ArrayList<Game3>();
			mAdapter = new SearchAdapter(SearchActivity.this,data,mListView);
			// The animation wrapper is what the ListView sees, while mAdapter stays the object
			// that receives new data from handler.
			AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
			animationAdapter.setAbsListView(mListView);
			mListView.setAdapter(animationAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						// Taps on a position with no matching entry in data are ignored.
						if (position < data.size()) {
							ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(SearchActivity.this);
							Intent intent = new Intent(SearchActivity.this,GameViewActivity.class);
							Game3 game = mAdapter.getItem(position);
							CLog.i("oncitenclick " + game.getGame_id());
							if (game != null) {
								intent.putExtra("game_name",game.getTitle_cn());
								intent.putExtra("game_id",game.getGame_id());
								intent.putExtra("game_pack",game.getPack());
								intent.putExtra("game_image",game.getIcon());
								ActivityCompat.startActivity(SearchActivity.this,intent,options.toBundle());
							}
						}
					}
				});
			// Hidden until handler runs; only the footer, added below, shows while loading.
			mListView.setVisibility(View.GONE);
			
			LinearLayout container = (LinearLayout) findViewById(R.id.search_swipe_container);
			container.addView(mLoadingFooter.getView());

			// Goes through BaseActivity's executeRequest; failures go to the inherited
			// errorListener, so the footer then stays in its loading state.
			executeRequest(new GsonRequest<Game3.GameRequestData>(getSearchUrl(),
					Game3.GameRequestData.class,responseListener(),errorListener()));
			setTitle("搜索结果");

		}
	}

	private String getSearchUrl(){
		// The one-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into "+", so "red car" gives a URL ending "?w=red+car".
		return DataConest.URLSEARCHJSON + "?w="+ URLEncoder.encode(search);
	}
	
	private Response.Listener<Game3.GameRequestData> responseListener() {
		return new Response.Listener<Game3.GameRequestData>() {

			@Override
			public void onResponse(final Game3.GameRequestData response) {

				// The background task only swaps the list and posts a message; the adapter and
				// views are changed in handler on the main thread.
				TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
						@Override
						protected Object doInBackground(Object... params) {
							data = response.games_list;
							Message msg = new Message();
							handler.sendMessage(msg);
							return null;
						}
						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
						}
					});

			}

		};
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.searchview, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		// The action bar's up arrow just finishes this activity.
		case android.R.id.home:
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override  
    protected void onPause() {  
        // downloadService is non-null only after onServiceConnected has run. The button handler is
        // cleared before unbinding, so the service stops holding this activity's handler once it
        // is paused. The binding from onResume is undone either way.
        if (downloadService != null ){
			downloadService.setHandlerButton(null);
        }
		unbindService(conn);
		super.onPause();
		mAdapter.endTime();
        MobclickAgent.onPageEnd("Search"+search);
        MobclickAgent.onPause(this);
    } 
    
	@Override
    protected void onResume() {
		// Bound on every resume with BIND_AUTO_CREATE, which starts the service if needed; onPause
		// undoes each binding.
		Intent intent = new Intent(this,DownloadService.class);  
        bindService(intent, conn, BIND_AUTO_CREATE);
		super.onResume();
		// startTime here and endTime in onPause are paired across each resume.
		mAdapter.startTime();
        // The page name must match the one in onPauseFor; for the term "abc" both use "Searchabc".
        MobclickAgent.onPageStart("Search"+search);
        MobclickAgent.onResume(this);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Returns null until onServiceConnected has run after a resume.
	 */
	public DownloadService getDownloadService(){
		return downloadService;
	}
	

}
