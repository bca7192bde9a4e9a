/*
 * Turns cursor rows of games into list rows showing an icon, title, size, view count, tag labels
 * and a download button whose label follows the stored download record for the row's package. A
 * tap on the button starts, pauses, resumes, installs or opens according to that record; a first
 * download fetches game details, then writes a record on a worker thread before asking the
 * download service to start. startTime schedules a timer that posts a message each second to
 * updateHandler, which polls progress for every package in set and draws it on the holder mapped
 * in mapTask; endTime stops it. View counts are fetched once per game id and kept in map for later
 * binds.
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
import com.prilanor.pujia.activity.MainActivity;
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

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GameAdapter extends CursorAdapter {

    private SwipeRefreshLayout mSwipeLayout;
    private LayoutInflater mLayoutInflater;
    private ListView mListView;
    /**
     * Opaque light grey, used as both the placeholder and the error image while icons load.
     */
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
    private MainActivity mainActivity;
    private GameDownloadDataHelper mGameDownloadDataHelper;
    /**
     * 2 makes getItem and bindView read each row as a GameDetail and convert it to Game3; any
     * other value reads Game3 directly.
     */
    private int state = 0;

    MyTimerTask mTask;
    /**
     * Created without a looper argument, so it handles messages on the thread that built the
     * adapter. On each tick it asks the service for every package in set; when the service is
     * absent, cent stays 0 and the bar shows 0.
     */
    Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            DownloadService downloadService = mainActivity.getDownloadService();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String pack = it.next();
                CLog.e(pack);
                int cent = 0;
                if (downloadService != null) {
                    cent = downloadService.getPackCent(pack);
                }
                // A package is skipped when no holder is mapped for it or the service reports -1.
                if (mapTask.containsKey(pack) && cent != -1)
                    if (mapTask.get(pack) != null) {
                        Holder holder = mapTask.get(pack);
                        Button button = holder.download;
                        // Views are recycled, so the holder stored for pack may now show another
                        // package. The button tag, rewritten on every bind, confirms it still
                        // belongs to pack.
                        if (button.getTag().toString().equals(pack)) {
                            // 101 marks a finished download; any other value is drawn as the
                            // percentage itself, e.g. 42 fills the bar to 42.
                            if (cent != 101) {
                                holder.numberProgressBar.setVisibility(View.VISIBLE);
                                holder.numberProgressBar.setProgress(cent);
                            } else {
                                button.setText("安装");
                                holder.numberProgressBar.setVisibility(View.GONE);
                                // pack stays in set, but with no mapping later ticks skip it until
                                // bindView maps it again.
                                mapTask.remove(pack);
                            }

                        }
                    }
            }

        }
    };
    /**
     * A cancelled Timer accepts no new tasks, so startTime builds a new one instead of reusing it.
     */
    private Timer timer;

    /**
     * Game id to view count, filled by NumViewsListener; once an id is here, bindView shows the
     * cached number and sends no request.
     */
    Map<Integer, Integer> map = new HashMap<>();
    private int loadedCount;

    /**
     * The context must be a MainActivity, since it is cast here; state stays 0, so rows are read
     * as Game3.
     */
    public GameAdapter(Context context, ListView listView) {
        super(context, null, false);
        mLayoutInflater = ((Activity) context).getLayoutInflater();
        this.mainActivity = (MainActivity) context;
        this.mListView = listView;
        mGameDownloadDataHelper = new GameDownloadDataHelper(App.getContext());
        timer = new Timer();
        loadedCount = 0;

    }

    /**
     * state selects how cursor rows are read; see the state field.
     */
    public GameAdapter(Context context, ListView listView,int state) {
        super(context, null, false);
        mLayoutInflater = ((Activity) context).getLayoutInflater();
        this.mainActivity = (MainActivity) context;
        this.mListView = listView;
        mGameDownloadDataHelper = new GameDownloadDataHelper(App.getContext());
        this.state = state;
        loadedCount = 0;
        timer = new Timer();

    }

    @Override
    public Game3 getItem(int position) {

        // Returns null when there is no cursor or position is at or past the row count, e.g.
        // position 5 with 5 rows.
        if ( mCursor != null && mCursor.getCount() > position) {

            if (state == 2){
                mCursor.moveToPosition(position);
                GameDetail gameDetail = GameDetail.fromCursor(mCursor);
                return gameDetail.toGame3();
            }
            mCursor.moveToPosition(position);
            return Game3.fromCursor(mCursor);
        } else {
            return null;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // The listener is attached once per created view, not on each bind; clickListen finds the
        // package from the button tag that bindView writes.
        View view = mLayoutInflater.inflate(R.layout.listitem_game, null);
        Holder holder = new Holder();
        holder.caption = (TextView) view.findViewById(R.id.game_item_name);
        holder.image = (ImageView) view.findViewById(R.id.game_item_image);
        holder.size = (TextView) view.findViewById(R.id.game_item_size);
        holder.type[0] = (TextView) view.findViewById(R.id.game_item_type1);
        holder.type[1] = (TextView) view.findViewById(R.id.game_item_type2);
        holder.type[2] = (TextView) view.findViewById(R.id.game_item_type3);
        holder.type[3] = (TextView) view.findViewById(R.id.game_item_type4);
        holder.type[4] = (TextView) view.findViewById(R.id.game_item_type5);
        holder.numViews = (TextView) view.findViewById(R.id.game_item_num_views);
        holder.download = (Button) view.findViewById(R.id.game_item_download_button);
        holder.numberProgressBar = (NumberProgressBar) view.findViewById(R.id.game_item_numberprogressbar);
        holder.download.setOnClickListener(clickListen);
        view.setTag(holder);
        return view;
    }

    /**
     * Calling this twice still leaves a single task, because the old task and timer are cancelled
     * first.
     */
    public void startTime() {
        if (mTask != null) {

            mTask.cancel();  //将原任务从队列中移除
            mTask = null;
        }

        mTask = new MyTimerTask(updateHandler);  //新建一个任务
        timer.cancel();  // the thread of the previous timer ends with it
        timer = new Timer();
        timer.schedule(mTask, 0, 1000);          //立即执行，之后每1000ms执行一次
    }

    /**
     * Stops the ticks; a later startTime resumes them with a fresh timer.
     */
    public void endTime() {
        if (mTask != null) {

            mTask.cancel();  //将原任务从队列中移除
            mTask = null;
        }
        timer.cancel();
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();

        // The view may be recycled, so the icon load still pending for its previous row is
        // cancelled before it can land on this one.
        if (holder.imageRequest != null) {
            holder.imageRequest.cancelRequest();
        }

        // Hidden on every bind; timer ticks show it again for packages in set.
        holder.numberProgressBar.setVisibility(View.GONE);

        // List positions count header views, so the header count is added to the cursor position
        // before the checked lookup.
        view.setEnabled(!mListView.isItemChecked(cursor.getPosition()
                + mListView.getHeaderViewsCount()));


        Game3 game3;
        if (state ==2){
            GameDetail gameDetail = GameDetail.fromCursor(cursor);
            game3 = gameDetail.toGame3();
        }else{
            game3 = Game3.fromCursor(cursor);
        }
        // A recycled holder stays mapped under its previous package as well; the button tag check
        // in updateHandler filters those entries out.
        mapTask.put(game3.getPack(), holder);
        // Icon paths are relative to DataConest.HOST; an empty path shows the placeholder and
        // starts no request.
        if (!game3.getIcon().isEmpty()) {

            holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + game3.getIcon(),
                    ImageCacheManager.getImageListener(
                            holder.image,
                            mDefaultImageDrawable,
                            mDefaultImageDrawable,
                            3));
        } else {
            holder.image.setImageDrawable(mDefaultImageDrawable);
        }
        holder.id = game3.getGame_id();
        // Blank on first sight of an id; NumViewsListener fills the row once the response arrives.
        if (!map.containsKey(game3.getGame_id())) {
            // The recycled row shows no other game's count while this one is fetched.
            holder.numViews.setText("");
            mainActivity.executeRequest(new GsonRequest<Game3.GameRequestTimeData>(DataConest.URLGAMETIMEJSONMAIN + game3.getGame_id(),
                    Game3.GameRequestTimeData.class, new NumViewsListener(game3.getGame_id()), errorListener()
            ));
        } else {
            holder.numViews.setText(String.valueOf(map.get(game3.getGame_id())));
        }
        holder.caption.setText(game3.getTitle_cn());
        holder.pack = game3.getPack();
        // Only a hot value of exactly "1" makes the title red.
        if (StringUtils.isNotEmpty(game3.getHot()) && game3.getHot().equals("1")) {
            holder.caption.setTextColor(Color.RED);
        } else
            holder.caption.setTextColor(ViewUtils.mblack);
        holder.size.setText(game3.getSize());
        // Both clickListen and updateHandler read the package from this tag.
        holder.download.setTag(game3.getPack());

        // The label comes from the record's finish code: no record gives "下载", 1 "继续", 2 "暂停" and
        // enrols the package in set for polling, 3 "安装", 4 "打开"; any other code leaves the label
        // set by the previous bind.
        GameDownload gameDownload = mGameDownloadDataHelper.query(game3.getPack());
        if (gameDownload == null) {
            holder.download.setText("下载");
        } else {

            switch (gameDownload.getFinish()) {
                case 1:
                    holder.download.setText("继续");
                    break;
                case 2:
                    holder.download.setText("暂停");
                    set.add(game3.getPack());
                    break;
                case 3:
                    holder.download.setText("安装");
                    break;
                case 4:
                    holder.download.setText("打开");
                    break;
            }

        }
        // Slot 0 shows the language, or "中文" when it is empty; the first four space-separated
        // types fill slots 1 to 4. For "动作 冒险", slots 1 and 2 show and slots 3 and 4 are hidden.
        // An empty type string splits into one empty element, so one blank slot is shown.
        final String[] type = game3.getType().split(" ");
        String language = game3.getLanguage();
        holder.type[0].setText(StringUtils.isEmpty(language) ? "中文" : language);
        holder.type[0].setVisibility(View.VISIBLE);
        for (int i = 0; i < 4; i++) {
            if (i < type.length) {
                holder.type[i + 1].setText(type[i]);
                holder.type[i + 1].setVisibility(View.VISIBLE);
                final int finalI = i;
                // Recreated on each bind so it captures this bind's types; a tap opens
                // GameTagActivity with that tag under a scene transition.
                holder.type[i + 1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(mainActivity);
                        Intent intent = new Intent(mainActivity, GameTagActivity.class);
                        intent.putExtra("game_tag", type[finalI]);
                        ActivityCompat.startActivity(mainActivity, intent, options.toBundle());

                    }
                });

            } else
                holder.type[i + 1].setVisibility(View.GONE);

        }


    }

    /**
     * Maps a package to the holder last bound to it; updateHandler uses it to reach the row's
     * button and bar.
     */
    Map<String, Holder> mapTask = new HashMap<>();
    /**
     * Packages the timer polls: added when a bind sees finish code 2 or a tap starts or resumes a
     * download, and removed on pause.
     */
    Set<String> set = new HashSet<>();

    /**
     * 添加任务
     */
    View.OnClickListener clickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.game_item_download_button:
                    DownloadService downloadService = mainActivity.getDownloadService();
                    String key = v.getTag().toString();
                    GameDownload gameDownload = mGameDownloadDataHelper.query(key);
                    // With no record yet, the label and set change at once, before the detail
                    // request returns.
                    if (gameDownload == null) {
                        mainActivity.executeRequest(new GsonRequest<GameDetail.GameDetailRequestData>(getGameDetailUrl(key),
                                GameDetail.GameDetailRequestData.class,
                                responseListener(key),
                                errorListener()
                        ));
                        ((Button) v).setText("暂停");
                        set.add(key);

                    } else {

                        // Codes match bindView: 1 resumes, 2 pauses and removes the package from
                        // set so ticks stop updating it, 3 installs the stored apk path, 4 opens
                        // by package.
                        switch (gameDownload.getFinish()) {
                            case 1:
                                if (downloadService != null) {
                                    downloadService.startDownLoad(key);
                                }

                                ((Button) v).setText("暂停");
                                set.add(key);
                                break;
                            case 2:
                                if (downloadService != null) {
                                    downloadService.pauseDownload(key);
                                }
                                if (set.contains(key))
                                    set.remove(key);
                                ((Button) v).setText("继续");
                                break;
                            case 3:
                                FileUtils.install(gameDownload.getApk_path());
                                break;
                            case 4:
                                FileUtils.open(key);
                                break;
                        }
                    }
                    break;

            }
        }
    };

    /*
       * 获取游戏详细信息后保存下载记录并开始下载
       */
    private Response.Listener<GameDetail.GameDetailRequestData> responseListener(final String pack) {


        // The record is inserted on a worker thread before startDownLoad is called; nothing is
        // started if the service is absent.
        return new Response.Listener<GameDetail.GameDetailRequestData>() {
            @Override
            public void onResponse(final GameDetail.GameDetailRequestData response) {


                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {

                        GameDetail gameDetail = response.game;
                        gameDetail.pujia(pack);
                        // Code 2 is the one bindView labels "暂停" and adds to set.
                        GameDownload gameDownload = GameDownload.fromGameDetail(gameDetail, 2);
                        GameDownloadDataHelper dataHelper = new GameDownloadDataHelper(App.getContext());
                        dataHelper.insert(gameDownload);
                        DownloadService downloadService = mainActivity.getDownloadService();
                        if (downloadService != null) {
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


    /**
     * The detail URL is URLGAMEJSON with the package name appended.
     */
    private String getGameDetailUrl(String gamePack) {
        return DataConest.URLGAMEJSON + gamePack;
    }

    /**
     * Each call returns a new listener; detail and view-count failures are logged and shown as a
     * short toast with the error text.
     */
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLog.e("gamead " + error.toString());
                Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Per-row view cache stored as the view's tag; pack and id record what the row last bound, and
     * NumViewsListener matches rows on id.
     */
    public static class Holder implements Serializable {
        public ImageLoader.ImageContainer imageRequest;
        public TextView numViews;
        public TextView caption;
        public Button download;
        public ImageView image;
        public TextView[] type = new TextView[5];
        public TextView size;
        public NumberProgressBar numberProgressBar;
        public String pack;
        public int id;
    }

    /**
     * run executes on the Timer's thread and only posts an empty message, so all view work happens
     * in updateHandler.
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

    /**
     * Keeps the requested id, since the row may be rebound to another game before the response
     * arrives.
     */
    class NumViewsListener implements Response.Listener<Game3.GameRequestTimeData> {
        int gameId;

        NumViewsListener(int gameId) {
            this.gameId = gameId;
        }

        @Override
        public void onResponse(final Game3.GameRequestTimeData response) {


            // The background step does nothing; the work sits in onPostExecute, which runs on the
            // UI thread.
            TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // Cached first, so rows bound after this show the number without a new
                    // request.
                    map.put(gameId, response.num_views);
                    // loadedCount counts this response's direct writes; past 10, the count shows
                    // when a row is rebound and reads map.
                    loadedCount = 0;
                    if (loadedCount < 10) {
                        for (int i = 0; i <= 10; i++) {
                            // Checks children 0 through 10; children past index 10 are not
                            // reached. Children with no Holder tag, such as the header, are
                            // skipped.
                            View view = mListView.getChildAt(i);
                            if (view == null) {
                                continue;
                            }
                            Holder holder = (Holder) view.getTag();
                            if (holder == null) {
                                continue;
                            }
                            // Matching on id writes the count only into rows still showing this
                            // game; a row rebound meanwhile holds a different id.
                            if (holder.id == gameId) {
                                holder.numViews.setText(String.valueOf(response.num_views));
                                loadedCount++;
                            }
                        }
                    }

                }
            });


        }
    }

}
