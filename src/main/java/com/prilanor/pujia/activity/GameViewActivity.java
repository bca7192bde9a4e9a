/*
 * Shows one game's detail page for the id, name and package passed in the starting Intent, and
 * lets the user favorite the game and drive its download. onCreate either reuses a locally stored
 * GameDetail or requests it from the server by package, and both paths end by posting a message to
 * handler, which builds the tab pager, fills the header views and picks the download button label
 * from the stored download record. While the activity is resumed it binds DownloadService, and a
 * Timer task posts to updateHandler once a second to refresh the progress bar; onPause unbinds and
 * stops that task. The button label is written by the click listener, by updateHandler and by
 * handlerButton, all keyed by the game's package.
 */
package com.prilanor.pujia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.astuetz.PagerSlidingTabStrip;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.GameDetailDataHelper;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.mobel.GameComment;
import com.prilanor.pujia.mobel.GameDetail;
import com.prilanor.pujia.mobel.GameDownload;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.fragment.GameCommentViewFragment;
import com.prilanor.pujia.ui.fragment.GameDetailFragment;
import com.prilanor.pujia.ui.fragment.GameGospelFragment;
import com.prilanor.pujia.ui.fragment.GameReviewFragment;
import com.prilanor.pujia.ui.layout.PujiaRefreshLayout;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.FileUtils;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GameViewActivity extends BaseActivity{

	/**
	 * Keys for the starting Intent's extras; onCreate reads the id, name and package ones.
	 */
	public static final String GAME_ID = "game_id";
	public static final String GAME_NAME = "game_name";
	public static final String GAME_IMAGE = "game_image";
	public static final String GAME_PACK = "game_pack";
	private int gameId;
	private String gameName;	
	/**
	 * The package name keys the detail URL, the stored download record, every DownloadService
	 * query and the analytics page name.
	 */
	private String gamePack;
	/**
	 * Stays null until loaded from the local store or the network; handler dereferences it without
	 * a check, so it must be set before the message is sent.
	 */
	private GameDetail gameDetail = null;
	/**
	 * Kept so that liking the game can store the comments together with the detail.
	 */
	private List<GameComment> gameComment = null;
	

	private LinearLayout disshow;
	
	private ImageView imageGame;
	private TextView caption;
	private TextView size;
	/**
	 * Slot 0 shows the language and slots 1 to 4 show up to four type tags.
	 */
	private TextView[] type = new TextView[5];
	private TextView numViews;
	private Button downloadButton;
	/**
	 * Created once in onCreate and cancelled in onDestroy; startTime and endTime schedule and
	 * cancel tasks on it.
	 */
	private Timer timer;
	private NumberProgressBar numberProgressBar;
	
	private PujiaRefreshLayout scrollView;
	
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabs;
	
	/**
	 * True while the detail is held in the local store; onPrepareOptionsMenu picks the like icon
	 * from it.
	 */
	private boolean mIsLike;
	private LoadingFooter mLoadingFooter;
	/**
	 * Returns null until the detail has been loaded.
	 */
	public GameDetail getGameDetail() {
		return gameDetail;
	}

	
	private GameDownloadDataHelper mGameDownloadHelper;
	private GameDetailDataHelper mGameDetailHelper;
	
	public PujiaRefreshLayout getPujiaRefreshLayout(){
		return scrollView;
	}	
	public void onCreate(Bundle savedInstanceState){
		CLog.i("onCreate");
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_game_view);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		gameName = getIntent().getStringExtra(GAME_NAME);
		gameId = getIntent().getIntExtra(GAME_ID, -1);
		gamePack = getIntent().getStringExtra(GAME_PACK);
		CLog.i("oncitenclick "+gameId);
		// A missing id reads as -1, so it and any non-positive id close the page; the return keeps
		// the rest of setup from running.
		if (gameId <= 0){
			finish();
			return;
		}
		
		scrollView = (PujiaRefreshLayout)findViewById(R.id.gameview_all_line);
		numberProgressBar = (NumberProgressBar)findViewById(R.id.game_view_item_numberprogressbar);
		
		disshow = (LinearLayout)findViewById(R.id.topdisgameview);
		
		caption = (TextView)findViewById(R.id.game_view_item_name);
		imageGame = (ImageView)findViewById(R.id.game_view_item_image);
		size = (TextView)findViewById(R.id.game_view_item_size);
		type[0] = (TextView)findViewById(R.id.game_view_item_type1);
		type[1] = (TextView)findViewById(R.id.game_view_item_type2);
		type[2] = (TextView)findViewById(R.id.game_view_item_type3);
		type[3] = (TextView)findViewById(R.id.game_view_item_type4);
		type[4] = (TextView)findViewById(R.id.game_view_item_type5);
		numViews = (TextView)findViewById(R.id.game_view_item_num_views);
		downloadButton = (Button)findViewById(R.id.download_game_view_item_download_button);
		downloadButton.setOnClickListener(clickListen);
		viewPager = (ViewPager)findViewById(R.id.game_view_viewpager);		
		tabs = (PagerSlidingTabStrip)findViewById(R.id.game_view_pagerSlidingTabStrip);
		
		mGameDownloadHelper = new GameDownloadDataHelper(App.getContext());
		mGameDetailHelper = new GameDetailDataHelper(App.getContext());
		
		// A non-null result is a locally stored detail, which this activity writes only when the
		// user likes the game, so the network request is skipped and the game counts as liked.
		gameDetail = mGameDetailHelper.haveAndGet(gameId);
		mIsLike = false;
		
		// The content stays hidden behind a loading footer until handler has filled it in.
		mLoadingFooter = new LoadingFooter(this);
		mLoadingFooter.setState(LoadingFooter.State.Loading);
		scrollView.setVisibility(View.GONE);
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.game_view_total_rl);
		rl.addView(mLoadingFooter.getView());
		if (gameDetail == null){
			executeRequest(new GsonRequest<GameDetail.GameDetailRequestData>(
							getGameDetailUrl(),
							GameDetail.GameDetailRequestData.class,
							responseListener(),
							errorListener()
					));
		} else {
			mIsLike = true;
			gameComment = gameDetail.getComment_list();
			// An empty message is enough: handler ignores its contents and only needs to run on
			// the main thread.
			final Message msg = new Message();
			handler.sendMessage(msg);
		}
		
		timer = new Timer();
		
		setTitle(gameName);
	}
	
	/**
	 * The URL is a fixed prefix followed directly by the package name, with no separator added
	 * here.
	 */
	private String getGameDetailUrl(){
		return DataConest.URLGAMEJSON+gamePack;		
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Results go to the comment fragment first, so this needs handler to have run already.
		commentViewFragment.onResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The response is copied into the fields inside an AsyncTask, and pujia(gamePack) is applied
	 * to the detail; the handler message then moves all view work onto the main thread, because
	 * handler was created there.
	 */
	private Response.Listener<GameDetail.GameDetailRequestData> responseListener() {
		return new Response.Listener<GameDetail.GameDetailRequestData>() {
			@Override
			public void onResponse(final GameDetail.GameDetailRequestData response) {
				TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params){
						gameDetail = response.game;
						gameComment = response.comments_list;
						gameDetail.pujia(gamePack);
						final Message msg = new Message();
						handler.sendMessage(msg);
						return null;
					}
					
					@Override
					protected void onPostExecute(Object object){
						super.onPostExecute(object);
					}
				});				
			}
		};
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gameview, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public void tag(int tag){
		commentViewFragment.tag(tag);
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Filled heart when liked, outline heart otherwise.
		MenuItem item = menu.findItem(R.id.action_like);
		if (mIsLike) {
			item.setIcon(R.drawable.ic_favorite_white);
		} else {
			item.setIcon(R.drawable.ic_favorite_outline);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id){
			case R.id.action_like:
				// Liking attaches the current comments and inserts the detail, so the next open
				// reads it from the store; unliking deletes it by id. Both paths call
				// invalidateOptionsMenu so the icon is redrawn, and with no detail loaded the tap
				// does nothing.
				if (!mIsLike && (gameDetail != null)){
					gameDetail.setComment_list(gameComment);
					mGameDetailHelper.insert(gameDetail);
					mIsLike = true;
					Toast.makeText(this, "收藏成功~~~~", Toast.LENGTH_SHORT).show();
					invalidateOptionsMenu();
				} else if (mIsLike && (gameDetail != null)){
					mGameDetailHelper.delete(gameDetail.getId());
					mIsLike = false;
					Toast.makeText(this, "取消成功~~~~", Toast.LENGTH_SHORT).show();
					invalidateOptionsMenu();
				}
			break;
			// The up arrow just closes the page.
			case android.R.id.home:{
				finish();
			return true;}
			default:{
			return super.onOptionsItemSelected(item);}
		}
		
		
		return true;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cancelling the timer drops any progress task still scheduled.
		timer.cancel();
	}
	
	/**
	 * Filled in parallel by handler, so index i of the titles labels index i of the fragments.
	 */
	List<Fragment> fragmentList = new ArrayList<Fragment>();
	List<String> titleList = new ArrayList<String>();
	GameCommentViewFragment commentViewFragment;
	/**
	 * Builds the whole page from gameDetail; it appends to the lists, so each path through
	 * onCreate sends exactly one message.
	 */
	Handler handler = new Handler(){
		@Override 
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			invalidateOptionsMenu();

			//刷新页面
			fragmentList.add(GameDetailFragment.newInstance(-8));
			// commentViewFragment stays null until this message is handled, and onActivityResult and
			// tag() both call it.
			commentViewFragment = GameCommentViewFragment.newInstance(-9);
			fragmentList.add(commentViewFragment);
			//根据GameDetail.isReview和GameDetail.isGospel来判断是否有评测和攻略
			if (gameDetail.isReview()){
				fragmentList.add(GameReviewFragment.newInstance(-10));
			}
			if (gameDetail.isGospel()){
				fragmentList.add(GameGospelFragment.newInstance(-11));
			}
			titleList.add("详情");
			titleList.add("言弹");
			if (gameDetail.isReview()){
				titleList.add("评测");
			}
			if (gameDetail.isGospel()){
				titleList.add("攻略");				
			}
			viewPager.setAdapter(new myPagerAdapter(getSupportFragmentManager(), fragmentList, titleList));			
			viewPager.setCurrentItem(0);
			tabs.setViewPager(viewPager);
			// 16 dp is converted to pixels before being handed to the tab strip.
			tabs.setTextSize(ViewUtils.dipTopx(App.getContext(), 16));
			
			GameDownloadDataHelper downloadDataHelper = new GameDownloadDataHelper(App.getContext());
			// No record means the game was never queued; stored states 1 to 4 map to continue,
			// pause, install and open, and any other value keeps the layout's default label.
			GameDownload gameDownload = downloadDataHelper.query(gamePack);
			
			if (gameDownload == null){
				downloadButton.setText("下载");
			}else{
				switch (gameDownload.getFinish()){
					case (1):
						downloadButton.setText("继续");
					break;
					case (2):
						downloadButton.setText("暂停");
					break;
					case (3):
						downloadButton.setText("安装");
					break;
					case (4):
						downloadButton.setText("打开");
					break;					
				}
			}
			
			// Content is shown and the footer set idle only after every view below has its data
			// source ready.
			scrollView.setVisibility(View.VISIBLE);
			mLoadingFooter.setState(LoadingFooter.State.Idle);
			// The icon path is relative, so it is joined to HOST; the gray placeholder serves both
			// while loading and on error.
			ImageCacheManager.loadImage(DataConest.HOST + gameDetail.getIcon(), 
					ImageCacheManager.getImageListener(imageGame, mDefaultImageDrawable, 
							mDefaultImageDrawable, (3)));
			
			caption.setText(gameDetail.getTitle_cn());
			
			size.setText(gameDetail.getSize());
			
			numViews.setText(String.valueOf(gameDetail.getNum_views()));
			
			//更新类型
			final String[] typeString = gameDetail.getType().split(" ");
			type[0].setText(StringUtils.isEmpty(gameDetail.getLanguage())?"中文":gameDetail.getLanguage());
			type[0].setVisibility(View.VISIBLE);
			for (int i=0;i<4;i++){
				if (i < typeString.length){
					type[i+1].setText(typeString[i]);
					type[i+1].setVisibility(View.VISIBLE);
					// The index is copied to a final local so the listener can read its tag; a
					// click opens GameTagActivity with that tag and closes this page once the
					// transition ends.
					final int finalI = i;
					type[i+1].setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GameViewActivity.this);
							
							Intent intent = new Intent(GameViewActivity.this, GameTagActivity.class);
							intent.putExtra("game_tag", typeString[finalI]);
							ActivityCompat.startActivity(GameViewActivity.this, intent, options.toBundle());
							ActivityCompat.finishAfterTransition(GameViewActivity.this);
						}
					});
				}else{
					type[i+1].setVisibility(View.GONE);
				}
			}
			
			
			
		}
	};
	
	
	
	//定时刷新下载进度
	Handler updateHandler = new Handler(){
		@Override 
		public void handleMessage(Message msg){
			// percent stays 0 while the service is unbound, so the bar is shown at 0. -1 leaves the
			// views untouched, 101 means the download is done, and anything else is taken as a
			// progress value.
			int percent = 0;
			if (downloadService != null)
				percent = downloadService.getPackCent(gamePack);
			
			if (percent != -1) {
				
				if (percent == 101){
					downloadButton.setText("安装");	
					numberProgressBar.setVisibility(View.GONE);
				}
				else{
					numberProgressBar.setVisibility(View.VISIBLE);
					numberProgressBar.setProgress(percent);
				}
			}
			
		}
	};
	
	/**
	 * Null until the connection delivers the service; the click listener and updateHandler check
	 * for that before using it.
	 */
	private DownloadService downloadService;
	ServiceConnection conn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's own binder type; the service's other handler is
			// cleared and handlerButton is registered so finished downloads can update this page.
			downloadService = ((DownloadService.MsgBinder)service).getService();
			downloadService.setmHandler(null);
			downloadService.setHandlerButton(handlerButton);
		}
	};
	/**
	 * Registered on connect and cleared in onPause, so it runs only while this page is resumed.
	 */
	Handler handlerButton = new Handler(){
		@Override 
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// The service calls this for every finished download; 101 is this page's game.
			if (downloadService.getPackCent(gamePack) == 101)
				downloadButton.setText("安装");
		}
	};
	/**
	 * At most one task is scheduled at a time; startTime cancels any previous one first.
	 */
	MyTimerTask mTask;
	/**
	 * run executes on the Timer's background thread and only posts a message, so the view updates
	 * happen in updateHandler on the main thread.
	 */
	class MyTimerTask extends TimerTask{
		
		Handler handler;
		public MyTimerTask(Handler handler){
			this.handler=handler;
		}
		
		@Override
		public void run(){
			handler.sendMessage(handler.obtainMessage());
		}
	}
	
	public void startTime(){
		if (mTask != null)
			{mTask.cancel();mTask = null;}
		mTask = new MyTimerTask(updateHandler);
		// No delay and a 1000 ms period: progress refreshes at once, then every second.
		timer.schedule(mTask, 0, 1000);
	}
	
	public void endTime(){
		if (mTask != null)
		{mTask.cancel();mTask=null;}
	}
	
	@Override
	protected void onPause(){
		// Unbinds even when the connection has not delivered the service yet; onResume binds again.
		if (downloadService != null){
			downloadService.setHandlerButton(null);
		}
		// Must match the bindService call in onResume, or the connection leaks.
		unbindService(conn);
		super.onPause();
		// Stops the progress ticks while the page is not visible.
		endTime();
		MobclickAgent.onPageEnd("GameView "+gamePack);
		MobclickAgent.onPause(this);
	}
	
	@Override 
	protected void onResume(){
		// Binding here and unbinding in onPause keeps the service connection tied to the resumed
		// state.
		Intent intent = new Intent(this, DownloadService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		super.onResume();
		startTime();
		// The page name includes the package, so each game is counted separately.
		MobclickAgent.onPageStart("GameView "+gamePack);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}

	/**
	 * A first click stores a new record in state 2 and starts the download. After that, state 1
	 * restarts the download, state 2 pauses it, state 3 installs the saved apk and state 4 opens
	 * the package. The label changes even when the service is not bound yet.
	 */
	View.OnClickListener clickListen = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
				case (R.id.download_game_view_item_download_button):{
					String pack_name = gamePack;
					GameDownloadDataHelper downloadDataHelper = new GameDownloadDataHelper(App.getContext());
					GameDownload gameDownload = downloadDataHelper.query(pack_name);
					if (gameDownload == null){
						GameDownload newGameDownload = GameDownload.fromGameDetail(gameDetail, 2);
						mGameDownloadHelper.insert(newGameDownload);
						if (downloadService != null)
							downloadService.startDownLoad(gamePack);
						((Button)v).setText("暂停");
					} else {
						switch (gameDownload.getFinish()){
							case (1):
								if(downloadService != null)
									downloadService.startDownLoad(pack_name);
								((Button)v).setText("暂停");
							break;
							case(2):
								if (downloadService != null)
									downloadService.pauseDownload(pack_name);
								((Button)v).setText("继续");
							break;
							case(3):
								FileUtils.install(gameDownload.getApk_path());
							break;
							case(4):
								FileUtils.open(pack_name);
							break;
						}
					}
				}
			}
		}
	};
	/**
	 * Holds the same list instances handler filled, not copies.
	 */
	class myPagerAdapter extends FragmentPagerAdapter{
		private List<Fragment> fragmentList;
		private List<String> titleList;
		
		public myPagerAdapter(FragmentManager fm, List<Fragment> fragmentList, List<String> titleList){
			super(fm);
			this.fragmentList = fragmentList;
			this.titleList = titleList;
		}
		@Override
		public Fragment getItem(int position) {
			// An empty list yields null rather than an index error.
			if((fragmentList == null || fragmentList.size() == 0)){
				return null;
			}
			else{
				return fragmentList.get(position);
			}
		}
		@Override
		public String getPageTitle(int position){
			// Positions past the title list get an empty title.
			return titleList.size() > position ? titleList.get(position) : "";
		}
		@Override
		public int getCount() {
			return fragmentList == null ? 0 : fragmentList.size();
		}
	}
	
	/**
	 * Opaque light gray placeholder for the icon.
	 */
	private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
}
