/*
 * Binds a cursor of games to list rows, each with an icon, a title, a size, a language, up to four
 * tags, a view count and a download button whose label follows the stored download state. Button
 * clicks start, pause, resume, install or open a game through the activity's download service and
 * the local download table. View counts are fetched once per game and cached in map by game id.
 * After startTime, a Timer ticks each second and posts to updateHandler, which polls progress for
 * each package in set and writes it into the Holder that bindView recorded for that package in
 * mapTask; endTime stops the polling.
 */
package com.prilanor.pujia.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.GameTagActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.mobel.Game3;
import com.prilanor.pujia.mobel.GameDetail;
import com.prilanor.pujia.mobel.GameDownload;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.FileUtils;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GameTagAdapter extends CursorAdapter {

	private LayoutInflater mLayoutInflater;
	private GameTagActivity gameTagActivity;
	private ListView mListView;
	/**
	 * Grey fallback used as the loading and error image, and when a game has no icon.
	 */
	private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

	private GameDownloadDataHelper mGameDownloadDataHelper;
	/**
	 * Replaced on every startTime, because a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer timer;
	MyTimerTask mTask;
	/**
	 * Built without a Looper argument, so it is bound to the thread that creates the adapter, and
	 * handleMessage runs there where views may be touched.
	 */
	Handler updateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			
			DownloadService downloadService = gameTagActivity.getDownloadService();
			Iterator<String> it = set.iterator();
			  while(it.hasNext()){
				  String pack = it.next();
				  CLog.e(pack);
				  // Stays 0 when no download service is bound, so the bar would show 0.
				  int cent = 0;
				  if (downloadService!=null) {
					cent = downloadService.getPackCent(pack);
				}
			 // A value of -1 from the service, or no holder recorded for the package, skips that
			 // package on this tick.
			 if(mapTask.containsKey(pack)&&cent!= -1&&mapTask.get(pack)!=null)
			 {
				  Holder holder = mapTask.get(pack);
				  Button button = holder.download;
					  // Rows are recycled, so a holder may now show another game whose package is
					  // the button's tag; mapTask can still list it under the old package, and
					  // this check keeps that row from getting the wrong progress.
					  if(button.getTag().toString().equals(pack)) {
						  // 101 marks a finished download
						  if(cent!=101)
						  {
							  holder.numberProgressBar.setVisibility(View.VISIBLE);
							  holder.numberProgressBar.setProgress(cent);
						  }
						  else
						  {
							  button.setText("安装");
							  holder.numberProgressBar.setVisibility(View.GONE);
							  // Removing the entry stops further updates to this holder; the
							  // package itself stays in set.
							  mapTask.remove(pack);
						  }
					  }
			 }
			 }
		}
	}; 
	  
	/**
	 * View counts by game id, written by GameNumViewsListener and read by bindView.
	 */
	Map<Integer,Integer> map = new HashMap<>();
	
	/**
	 * Last holder bound for each package; several packages can point to one recycled holder, hence
	 * the tag check in the handler.
	 */
	Map<String,Holder> mapTask = new HashMap<>();
	
	/**
	 * Packages whose progress the handler polls: added when a row binds or is clicked into the
	 * downloading state, removed on pause.
	 */
	Set<String> set = new HashSet<String>();
	
	private SwipeRefreshLayout mSwipeLayout;
	private int refreshCount;

	/**
	 * The context must be a GameTagActivity or the cast throws; the adapter starts with no cursor
	 * and with auto-requery off.
	 */
	public GameTagAdapter(Context context, ListView listView) {
		super(context, null, false);
		mLayoutInflater = ((Activity) context).getLayoutInflater();
		gameTagActivity = (GameTagActivity) context;
		mListView = listView;
		mGameDownloadDataHelper = new GameDownloadDataHelper(App.getContext());
		timer = new Timer();
		refreshCount = 0;
	}

	@Override
	public Game3 getItem(int position) {
		Game3 game = null;
		// Returns null with no cursor or a position past the end; note it moves the shared cursor.
		if (mCursor != null && mCursor.getCount() > position) {
			mCursor.moveToPosition(position);
			game = Game3.fromCursor(mCursor);
		}
		return game;
	}


	@Override
	public View newView(Context context, Cursor cursor,
			ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.listitem_game, null);
		// The holder caches the row's views so bindView needs no lookups.
		Holder holder = new Holder();
		holder.caption = ((TextView) view.findViewById(R.id.game_item_name));
		holder.image = ((ImageView) view.findViewById(R.id.game_item_image));
		holder.size = (TextView) view.findViewById(R.id.game_item_size);
		holder.type[0] = (TextView) view.findViewById(R.id.game_item_type1);
		holder.type[1] = (TextView) view.findViewById(R.id.game_item_type2);
		holder.type[2] = (TextView) view.findViewById(R.id.game_item_type3);
		holder.type[3] = (TextView) view.findViewById(R.id.game_item_type4);
		holder.type[4] = (TextView) view.findViewById(R.id.game_item_type5);
		holder.numViews = ((TextView) view.findViewById(R.id.game_item_num_views));
		holder.download = (Button) view.findViewById(R.id.game_item_download_button);
		holder.numberProgressBar = (NumberProgressBar) view.findViewById(R.id.game_item_numberprogressbar);
		// One shared listener for all rows; it reads the package from the tag that bindView sets.
		holder.download.setOnClickListener(clickListen);
		view.setTag(holder);
		return view;
	}
	
	public void startTime()
	{
		// Cancelling first keeps a single task posting ticks.
		if (mTask!=null) {
			mTask.cancel();
			mTask = null;
		}
		mTask = new MyTimerTask(updateHandler);
		timer.cancel();  // the thread of the previous timer ends with it
		timer = new Timer();
		// First tick at once, then every 1000 ms.
		timer.schedule(mTask, 0, 1000);
	}
	
	public void endTime()
	{
		if (mTask!=null) {
			mTask.cancel();
			mTask = null;
		}
		timer.cancel();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Holder holder = (Holder) view.getTag();
		if (holder.imageRequest != null) {
			holder.imageRequest.cancelRequest();
		}
		holder.numberProgressBar.setVisibility(View.GONE);
		view.setEnabled(!mListView.isItemChecked(cursor.getPosition()+mListView.getHeaderViewsCount()));
		Game3 game = Game3.fromCursor(cursor);
		// Records this holder as the current row for the package so the handler can find it.
		mapTask.put(game.getPack(), holder);
		if (!game.getIcon().isEmpty()) {
			holder.imageRequest = ImageCacheManager.loadImage(
					(DataConest.HOST + game.getIcon()),
					ImageCacheManager.getImageListener(holder.image,
							mDefaultImageDrawable, mDefaultImageDrawable, 3));
		} else {
			holder.image.setImageDrawable(mDefaultImageDrawable);
		}
		holder.id = game.getGame_id();
		// Only the first bind of a game id sends a request; later binds read the cached count.
		if (!map.containsKey(game.getGame_id())) {
			// The recycled row shows no other game's count while this one is fetched.
			holder.numViews.setText("");
			gameTagActivity
			.executeRequest(new GsonRequest<Game3.GameRequestTimeData>(DataConest.URLGAMETIMEJSONMAIN + game.getGame_id(),
					Game3.GameRequestTimeData.class, new GameNumViewsListener(game.getGame_id()),errorListener()));
		}
		else
		{
			holder.numViews.setText(String.valueOf(map.get(game.getGame_id())));
		}
		// Red only when hot is exactly "1"; an empty or any other value gives black.
		if (!StringUtils.isNotEmpty(game.getHot())||!game.getHot().equals("1")) {
			holder.caption.setTextColor(ViewUtils.mblack);
		}
		else
		{
			holder.caption.setTextColor(Color.RED);
		}
		holder.caption.setText(game.getTitle_cn());
		holder.size.setText(game.getSize());
		// The package in the tag is what the click listener and updateHandler match against.
		holder.download.setTag(game.getPack());
		GameDownload gameDownload = mGameDownloadDataHelper.query(game.getPack());
		if (gameDownload==null) {
			holder.download.setText("下载");
		}
		else
		{
			// A finish value outside 1 to 4 leaves whatever label the recycled row already had.
			switch (gameDownload.getFinish()) {
			case 1:
				holder.download.setText("继续");
				break;
			case 2:
				holder.download.setText("暂停");
				set.add(game.getPack());
				break;
			case 3:
				holder.download.setText("安装");
				break;
			case 4:
				holder.download.setText("打开");
				break;
			}
		}
		holder.type[0].setText(game.getLanguage());
		holder.type[0].setVisibility(View.VISIBLE);
		// For "RPG Action", slots 1 and 2 show those words and slots 3 and 4 are hidden; tags past
		// the fourth are dropped.
		final String[] type = game.getType().split(" ");
		for (int i = 0; i < 4; i++) {
			if (i<type.length) {
				holder.type[i+1].setText(type[i]);
				holder.type[i+1].setVisibility(View.VISIBLE);
				final int finalI = i;
				// Recreated on every bind so it captures this game's tag array, not one from an
				// earlier use of the row.
				holder.type[i+1].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(gameTagActivity);
						Intent intent = new Intent(gameTagActivity, GameTagActivity.class);
						intent.putExtra("game_tag", type[finalI]);
						ActivityCompat.startActivity(gameTagActivity, intent, options.toBundle());
						// Finishing after the transition leaves only the new tag screen on the
						// stack.
						ActivityCompat.finishAfterTransition(gameTagActivity);
					}
				});
			}
			else
			{
				holder.type[i+1].setVisibility(View.GONE);
			}
		}
	}
	
	
	
	
	public static class Holder {
		public int id;
		public Button download;
		public TextView[] type = new TextView[5];
		public NumberProgressBar numberProgressBar;
		public TextView numViews;
		public TextView size;
		public TextView caption;
		public ImageView image;
		public ImageLoader.ImageContainer imageRequest;
	}


	View.OnClickListener clickListen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.game_item_download_button:

				DownloadService downloadService = gameTagActivity
						.getDownloadService();
				// bindView set this tag to the package name.
				String pack = v.getTag().toString();
				GameDownload gameDownload = mGameDownloadDataHelper.query(pack);
				if (gameDownload == null) {
					// With no local record, the game detail is fetched first and the record is
					// created in responseListener.
					gameTagActivity.executeRequest(new GsonRequest<GameDetail.GameDetailRequestData>(getGameDetailUrl(pack), GameDetail.GameDetailRequestData.class, responseListener(pack), errorListener()));
					
					((Button) v).setText("暂停");
					set.add(pack);
				} else {
					switch (gameDownload.getFinish()) {
					case 1:
						if (downloadService != null) {
							downloadService.startDownLoad(pack);
						}
						((Button) v).setText("暂停");
						set.add(pack);
						break;
					case 2:
						if (downloadService != null) {
							downloadService.pauseDownload(pack);
						}
						((Button) v).setText("继续");
						if (set.contains(pack))
						{
							set.remove(pack);
						}
						break;
					case 3:
						// Finish state 3 installs the APK at the stored path; 4 opens the
						// installed package.
						FileUtils.install(gameDownload.getApk_path());
						break;
					case 4:
						FileUtils.open(pack);
						break;
					}
				}
				break;
			}
		}
	};
	
	private Response.Listener<GameDetail.GameDetailRequestData> responseListener(final String pack) {

		return new Response.Listener<GameDetail.GameDetailRequestData>() {
			@Override
			public void onResponse(final GameDetail.GameDetailRequestData response) {
				// The database insert and service call run off the main thread.
				TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

					protected Object doInBackground(Object... params) {
						GameDetail gameDetail = response.game;
						gameDetail.pujia(pack);
						// State 2 matches the downloading label the click already showed.
						GameDownload gameDownload = GameDownload.fromGameDetail(gameDetail, 2);
						GameDownloadDataHelper gameDownloadDataHelper= new GameDownloadDataHelper(App.getContext());
						gameDownloadDataHelper.insert(gameDownload);
						DownloadService downloadService = gameTagActivity.getDownloadService();
						// With no service bound the record is still saved as downloading, but no
						// download starts.
						if (downloadService!=null) {
							downloadService.startDownLoad(pack);
						}
						return null;
					}
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
					}}
				);
			}
		};
	}
	private String getGameDetailUrl(String pack)
	{
		return DataConest.URLGAMEJSON+pack;
	}


	/**
	 * Shared by both requests: logs the error and shows its text in a toast.
	 */
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CLog.e("gametgad "+error.toString());
				Toast.makeText(App.getContext(), error.toString(),
						Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	/**
	 * Keeps the game id because the row that asked may have been rebound by the time the response
	 * arrives.
	 */
	class GameNumViewsListener implements Response.Listener<Game3.GameRequestTimeData>
	{
		int gameId;
		
		GameNumViewsListener(int gameId) {
			super();
			this.gameId = gameId;
		}

		@Override
		public void onResponse(final Game3.GameRequestTimeData response) {
			TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

				// Nothing runs in the background; the task only moves the update to onPostExecute
				// on the main thread.
				protected Object doInBackground(Object... params) {
					return null;
				}
				protected void onPostExecute(Object result) {
					// Cached so rows bound later show the count without a new request.
					map.put(gameId, response.num_views);
					// Each response updates at most 10 visible rows directly
					refreshCount = 0;
					if (refreshCount < 10) {

					for (int i = 0; i <= 10; i++) {
						// Scans children 0 to 10; the header has no holder. Only rows whose
						// holder id matches this game are updated.
						View view = mListView.getChildAt(i);
						if (view!=null) {
						Holder holder = (Holder) view.getTag();
						if (holder!=null) {
							if (holder.id==gameId)
							{
								holder.numViews.setText(String.valueOf(response.num_views));
								refreshCount++;
							}
						}
					}
				}
			}
				}
			}
					);
			
		}
		
	}

	  /**
	   * Runs on the Timer's background thread, so it only posts a message and leaves view work to
	   * the handler.
	   */
	  class MyTimerTask extends TimerTask {  
		  Handler handler; 
		  Holder holder;
		  public  MyTimerTask(Handler handler) {  
		    this.handler = handler;  
		  }  
		  @Override  
		  public void run() {  
		    handler.sendMessage(handler.obtainMessage());  
		  }  
	  }   
}
