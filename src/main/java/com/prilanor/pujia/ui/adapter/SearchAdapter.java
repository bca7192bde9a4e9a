/*
 * Binds search results (Game3) to list rows that show an icon, title, size, a language tag, up to
 * four clickable type tags, a per-game view count and a download button whose label follows the
 * stored GameDownload record. Clicks on the button start, pause, install or open through
 * DownloadService; a package with no record first has its detail fetched, saved with finish state
 * 2 and then started. Packages being downloaded are collected in `set`, and `mapTask` links each
 * package to the Holder last bound for it. While startTime's Timer runs, it posts a message each
 * second so updateHandler can read each package's progress from the service and update its row;
 * endTime stops the polling.
 */
package com.prilanor.pujia.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.prilanor.pujia.activity.SearchActivity;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 搜索
 */
public class SearchAdapter extends BaseAdapter {
    /**
     * Rows read this list by position; setData replaces the reference without calling
     * notifyDataSetChanged.
     */
    List<Game3> data;
    private LayoutInflater mLayoutInflater;
    private Context context;
    private ListView mListView;
    private Timer timer;
    private SwipeRefreshLayout mSwipeLayout;
    Handler updateHandler;
    /**
     * View counts by game id, filled by GameViewsListener and read by getView so a row bound after
     * a response shows the cached count instead of issuing a new request.
     */
    Map<Integer, Integer> map = new HashMap<>();
    /**
     * Counts rows whose view count a GameViewsListener response has updated.
     */
    private int updateCount;
    MyTimerTask mTask;
    /**
     * Package name to the Holder last bound for it in getView; a recycled Holder can stay under an
     * old package, which is why updateHandler compares the button tag before touching it.
     */
    Map<String, Holder> mapTask = new HashMap<>();
    /**
     * Packages updateHandler polls each tick: added when a row is bound with finish state 2 or a
     * click starts a download, removed when a click pauses it.
     */
    Set<String> set = new HashSet<>();
    /**
     * The constructor casts the context to Activity and to SearchActivity, so any other context
     * throws ClassCastException.
     */
    private SearchActivity searchActivity;

    /**
     * Opaque light grey, used as both the loading and the error image for every row's icon.
     */
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));


    public SearchAdapter(Context context, List<Game3> data, ListView listView) {
        mLayoutInflater = ((Activity) context).getLayoutInflater();
        this.searchActivity = (SearchActivity) context;
        mListView = listView;
        this.data = data;
        this.context = context;
        this.timer = new Timer();
        updateCount = 0;

        // The no-argument Handler runs handleMessage on the Looper of the thread that built the
        // adapter, so MyTimerTask's ticks reach the row views there rather than on the Timer
        // thread.
        updateHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Read again on each tick; while the service is null, cent stays 0, so a polled
                // row shows its progress bar at 0.
                DownloadService downloadService = searchActivity.getDownloadService();
                for (String pack : set) {
                    CLog.e(pack);
                    int cent = 0;
                    if (downloadService != null)
                        cent = downloadService.getPackCent(pack);
                    // A cent of -1 skips the package; 101 switches the button to 安装, hides the bar
                    // and drops the package from mapTask so later ticks ignore it; any other value
                    // is shown as the bar's progress.
                    if (mapTask.containsKey(pack) && cent != -1) {
                        if (mapTask.get(pack) == null) {
                            continue;
                        }
                        Holder holder = mapTask.get(pack);
                        Button button = holder.download;
                        // The button tag is the package last bound to this row, so a recycled row
                        // now showing another game is left untouched.
                        if (button.getTag().toString().equals(pack)) {
                            if (cent != 101) {
                                holder.numberProgressBar.setVisibility(View.VISIBLE);
                                holder.numberProgressBar.setProgress(cent);

                            } else {
                                button.setText("安装");
                                holder.numberProgressBar.setVisibility(View.GONE);
                                mapTask.remove(pack);
                            }


                        }


                    }
                }

            }


        };
    }


    /**
     * Any earlier task and Timer are cancelled first, so repeated calls leave a single polling
     * task running.
     */
    public void startTime() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }

        mTask = new MyTimerTask(updateHandler);
        timer.cancel();  // the thread of the previous timer ends with it
        // A cancelled Timer throws IllegalStateException on schedule, so a fresh one is needed;
        // this also lets startTime work again after endTime.
        timer = new Timer();
        // First tick fires at once, then every 1000 ms.
        timer.schedule(mTask, 0, 1000);
    }

    /**
     * Stops both the task and the Timer's thread; call startTime again to resume polling.
     */
    public void endTime() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        timer.cancel();
    }

    /**
     * Keeps the game id of the request, since the response body is matched to rows only through
     * Holder.id.
     */
    class GameViewsListener implements Response.Listener<Game3.GameRequestTimeData> {
        int gameId;
        GameViewsListener(int gameId){
            this.gameId = gameId;
        }
        @Override
        public void onResponse(final Game3.GameRequestTimeData response) {
            // doInBackground does nothing; the work sits in onPostExecute, which AsyncTask runs on
            // the UI thread where the row views and the cache may be touched.
            TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // Cached before the visible rows are updated, so rows bound later read the
                    // count from map.
                    map.put(gameId, response.num_views);
                    // 只对可见行做有限次数的更新 (at most 10 rows for each response)
                    updateCount = 0;
                    if (updateCount < 10) {
                        // getChildAt indexes the ListView's visible children, not adapter
                        // positions, and returns null past the last one, so indices beyond the
                        // visible rows are skipped.
                        for (int i = 0; i < data.size(); i++) {
                            View child = mListView.getChildAt(i);
                            if (child != null) {
                                Holder holder = (Holder) child.getTag();
                                // More than one visible row can carry the same game id; each match
                                // gets the count.
                                if (holder != null && holder.id == gameId) {
                                    holder.numViews.setText(String.valueOf(response.num_views));
                                    updateCount++;
                                }
                            }
                        }
                    }
                }
            });

        }

    }

    /**
     * Runs on the Timer thread and only posts an empty message, leaving all view work to
     * updateHandler.
     */
    class MyTimerTask extends TimerTask {
        Handler handler;
        Holder holder;

        public MyTimerTask(Handler handler) {
            this.handler = handler;

        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }

    }

    public void setData( List<Game3> data){
        this.data = data;
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Game3 getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change if the list is reordered.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflated without a parent, so the item layout's root layout parameters are not
            // applied.
            view = mLayoutInflater.inflate(R.layout.listitem_game_search, null);
        }
        // A recycled row keeps its holder, so the image request it started is cancelled below.
        final Holder holder = view.getTag() == null ? new Holder() : (Holder) view.getTag();
        holder.caption = (TextView) view.findViewById(R.id.game_item_name);
        holder.image = (ImageView) view.findViewById(R.id.game_item_image);
        holder.size = (TextView) view.findViewById(R.id.game_item_size);
        holder.type[0] = (TextView) view.findViewById(R.id.game_item_type1);
        holder.type[1] = (TextView) view.findViewById(R.id.game_item_type2);
        holder.type[2] = (TextView) view.findViewById(R.id.game_item_type3);
        holder.type[3] = (TextView) view.findViewById(R.id.game_item_type4);
        holder.type[4] = (TextView) view.findViewById(R.id.game_item_type5);
        holder.numViews = (TextView) view.findViewById(R.id.game_item_num_views);

        holder.download = (Button) view.findViewById(R.id.download_game_item_download_button);
        // One listener is shared by every row; it finds the package through the button tag set
        // further down.
        holder.download.setOnClickListener(clickListen);//下载按钮
        holder.numberProgressBar = (NumberProgressBar) view.findViewById(R.id.game_item_numberprogressbar);
        // Hidden on every bind; for a polled package the next tick shows it again with the current
        // progress.
        holder.numberProgressBar.setVisibility(View.GONE);
        view.setTag(holder);

        if (holder.imageRequest != null) {
            holder.imageRequest.cancelRequest();
        }
        Game3 game = data.get(position);
        // Registers this row for the package so updateHandler finds it by package name.
        mapTask.put(game.getPack(), holder);
        // Empty icon path means no request and the grey placeholder; otherwise the path is
        // appended to DataConest.HOST.
        if (!game.getIcon().isEmpty()) {
            holder.imageRequest =
                    ImageCacheManager.loadImage(DataConest.HOST+game.getIcon(),
                            ImageCacheManager.getImageListener(holder.image,
                                    mDefaultImageDrawable, mDefaultImageDrawable, 3));
        } else {
            holder.image.setImageDrawable(mDefaultImageDrawable);
        }
        // Used by GameViewsListener to find the rows that belong to a response.
        holder.id = game.getGame_id();


        // Until a count is cached, every bind of this game sends a new request.
        if (!map.containsKey(game.getGame_id())) {
            // The recycled row shows no other game's count while this one is fetched.
            holder.numViews.setText("");

            searchActivity.executeRequest(new GsonRequest<Game3.GameRequestTimeData>(DataConest.URLGAMETIMEJSONMAIN + game.getGame_id(),
                    Game3.GameRequestTimeData.class, new SearchAdapter.GameViewsListener(game.getGame_id()), this.errorListener()
    ));
        } else {
            holder.numViews.setText(String.valueOf(map.get(game.getGame_id())));
        }
        holder.caption.setText(game.getTitle_cn());
        // Only a hot value of exactly "1" turns the title red; anything else, empty included, gets
        // ViewUtils.mblack.
        if (StringUtils.isNotEmpty(game.getHot()) && game.getHot().equals("1")) {
            holder.caption.setTextColor(Color.RED);
        } else {
            holder.caption.setTextColor(ViewUtils.mblack);
        }
        holder.size.setText(game.getSize());
        // The package name on the button is what both the click listener and updateHandler read
        // back.
        holder.download.setTag(game.getPack());

        GameDownloadDataHelper dataHelper = new GameDownloadDataHelper(App.getContext());
        // The stored download record decides the label: none gives 下载, and finish states 1 to 4
        // give 继续, 暂停, 安装 and 打开; any other value leaves the label from the previous bind.
        GameDownload gameDownload = dataHelper.query(game.getPack());
        if (gameDownload == null) {
            holder.download.setText("下载");

        } else {
            switch (gameDownload.getFinish()) {
                case 1:
                    holder.download.setText("继续");
                    break;
                case 2:
                    holder.download.setText("暂停");
                    // Only state 2 joins the polled set, so progress resumes after the list is
                    // rebuilt.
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

        // Split on single spaces, e.g. "RPG 动作" fills type[1] and type[2] and hides type[3] and
        // type[4]; tokens past the fourth are dropped, and an empty type yields one empty tag that
        // stays visible.
        final String[] type = game.getType().split(" ");
        // Slot 0 always holds the language; slots 1 to 4 hold the type tokens.
        holder.type[0].setText(game.getLanguage());
        holder.type[0].setVisibility(View.VISIBLE);
        for (int i = 0; i < 4; i++) {
            if (i < type.length) {
                // A final copy of the index for the listener, which looks up its own token when
                // clicked.
                final int finalI = i;
                holder.type[i + 1].setText(type[i]);
                holder.type[i + 1].setVisibility(View.VISIBLE);
                holder.type[i + 1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The context is cast to Activity for the transition, relying on the
                        // SearchActivity cast made in the constructor.
                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) SearchAdapter.this.context);
                        Intent gameTagIntent = new Intent(SearchAdapter.this.context, GameTagActivity.class);
                        gameTagIntent.putExtra("game_tag", type[finalI]);
                        ActivityCompat.startActivity((Activity) SearchAdapter.this.context, gameTagIntent, options.toBundle());
                    }
                });
            } else {
                holder.type[i + 1].setVisibility(View.GONE);
            }

        }
        return view;
    }

    /**
     * Each failed request shows the Volley error message in a long toast through the application
     * context.
     */
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(App.getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

    }

     View.OnClickListener clickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.download_game_item_download_button:
                    final DownloadService downloadService = searchActivity.getDownloadService();
                    // The tag was set in getView to the bound game's package.
                    String pack = v.getTag().toString();
                    GameDownloadDataHelper dataHelper = new GameDownloadDataHelper(App.getContext());
                    GameDownload gameDownload = dataHelper.query(pack);
                    // No stored record: the game detail is fetched and the label and polled set
                    // change at once, before the response arrives.
                    if (gameDownload == null) {
                        searchActivity.executeRequest(new GsonRequest<GameDetail.GameDetailRequestData>(getGameDetailUrl(pack), GameDetail.GameDetailRequestData.class, responseListener(pack), SearchAdapter.this.errorListener()
                        ));
                        ((Button) v).setText("暂停");
                        set.add(pack);
                    } else {
                        switch (gameDownload.getFinish()) {
                            case 1:
                                // With no service bound, the label and set still change though
                                // nothing is started.
                                if (downloadService != null)
                                    downloadService.startDownLoad(pack);
                                ((Button) v).setText("暂停");
                                set.add(pack);
                                break;
                            case 2:
                                if (downloadService != null)
                                    downloadService.pauseDownload(pack);
                                ((Button) v).setText("继续");
                                if (set.contains(pack))
                                    set.remove(pack);
                                break;
                            case 3:
                                // Installs from the APK path saved in the download record.
                                FileUtils.install(gameDownload.getApk_path());

                                break;
                            case 4:
                                // Opens the installed app by its package name.
                                FileUtils.open(pack);


                                break;
                        }
                    }
                    break;
            }

        }
    };

    /**
     * The record is written before the service is asked to start, so the button and getView read
     * state 2 from the database for this package.
     */
    private Response.Listener<GameDetail.GameDetailRequestData> responseListener(final String pack) {
        return new Response.Listener<GameDetail.GameDetailRequestData>() {
            @Override
            public void onResponse(final GameDetail.GameDetailRequestData response) {

                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        GameDetail detail = response.game;
                        // Called with the clicked package before the record is built.
                        detail.pujia(pack);
                        // Finish state 2 is the state shown as 暂停 and polled by updateHandler.
                        GameDownload download = GameDownload.fromGameDetail(detail, 2);
                        GameDownloadDataHelper dataHelper = new GameDownloadDataHelper(App.getContext());
                        dataHelper.insert(download);
                        DownloadService downloadService = searchActivity.getDownloadService();
                        if (downloadService != null) {
                            // Started from the AsyncTask's background thread; when no service is
                            // bound, the record stays at state 2 with no download running.
                            downloadService.startDownLoad(pack);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);

                    }
                });
            }
        };
    }

    private String getGameDetailUrl(String gamePack) {
        // The package name is appended directly to the base URL.
        return DataConest.URLGAMEJSON + gamePack;
    }

    /**
     * Stored as each row's tag and reused when the row is recycled; id ties the row to its game
     * and imageRequest lets a new bind cancel the previous icon load.
     */
    public static class Holder {
        public int id;
        public ImageLoader.ImageContainer imageRequest;
        public TextView caption;
        public ImageView image;
        public Button download;
        public TextView size;
        /**
         * Index 0 shows the language, indices 1 to 4 the type tokens.
         */
        public TextView[] type = new TextView[5];
        public TextView numViews;
        public NumberProgressBar numberProgressBar;
    }
}
