/*
 * Shows a list of games from a database cursor, with a download button on each row that starts,
 * pauses, resumes, installs or opens a game according to the finish state stored for its package.
 * bindView fills a recycled row from the cursor, asks the server for a game's view count only when
 * the game id is not yet in the cache, and puts packages that are downloading into a set of
 * packages to poll. startTime runs a one-second timer whose task only posts a message; the handler
 * then reads each polled package's percentage from the download service and updates the progress
 * bar of the row last bound to that package. Clicks and server responses change the same state, so
 * any package they start is picked up by the next poll.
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
import com.prilanor.pujia.activity.GameNewActivity;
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
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GameNewAdapter extends CursorAdapter {

    /**
     * Reset to zero at the start of each view-count response and counted up as that response
     * updates visible rows.
     */
    private int viewUpdateCount;
    private GameNewActivity       gameNewActivity;
    private GameDownloadDataHelper mGameDownloadDataHelper;
    /**
     * Row views cached in the view tag by newView so that bindView and the click and timer code do
     * not look them up again; id is the game id, which NumViewsListener matches against.
     */
    public static class Holder {
        public int id;
        public TextView caption;
        public ImageView image;
        public Button download;
        public TextView size;
        /**
         * Slot 0 holds the language and slots 1 to 4 hold up to four space-separated type tags.
         */
        public TextView[] type = new TextView[5];
        public ImageLoader.ImageContainer imageRequest;
        public NumberProgressBar numberProgressBar;
        public TextView numViews;
    }

    private LayoutInflater mLayoutInflater;
    /**
     * An opaque gray placeholder, shown while an icon loads, when the icon fails and when a game
     * has no icon.
     */
    private Drawable mDefaultImageDrawable;
    private ListView mListView;
    private Timer timer;
    private SwipeRefreshLayout mSwipeLayout;

    MyTimerTask mTask;
    /**
     * Created with no Looper argument, so it handles messages on the thread that builds the
     * adapter, which is where row views may be touched.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The service may be null; the percentage then stays 0 and the bar shows 0 without
            // asking anything.
            DownloadService downLoadService = gameNewActivity.getDownloadService();
            for (String pack : set) {
                CLog.e(pack);
                int cent = 0;
                if(downLoadService!=null){
                    cent = downLoadService.getPackCent(pack);
                }

                // A value of -1 skips the package, and so does a package with no bound row.
                if (mapTask.containsKey(pack) && cent != -1) {
                    if (mapTask.get(pack) == null)
                        continue;
                    Holder holder = mapTask.get(pack);
                    Button download = holder.download;
                    // Holders are recycled, so the button's tag is checked to make sure the row
                    // still shows this package before its bar is changed.
                    if (download.getTag().toString().equals(pack)) {
                        // 101 means the download has finished
                        if (cent != 101) {
                            holder.numberProgressBar.setVisibility(View.VISIBLE);
                            holder.numberProgressBar.setProgress(cent);
                        } else {
                            download.setText("安装");
                            holder.numberProgressBar.setVisibility(View.GONE);
                            mapTask.remove(pack);
                        }
                    }
                }
            }

        }
    };

    /**
     * Cache of view counts by game id, filled by NumViewsListener; once an id is here bindView
     * sends no further request for it.
     */
    Map<Integer,Integer> map = new HashMap<Integer,Integer>();

    /**
     * Package to the holder of the row most recently bound for it; a later bind of the same
     * package replaces the entry.
     */
    Map<String,Holder> mapTask = new HashMap<String,Holder>();
    /**
     * Packages the handler polls each tick; bindView adds those in state 2, a click adds them when
     * starting or resuming and removes them when pausing.
     */
    Set<String> set = new HashSet<String>();
    class MyTimerTask extends TimerTask {
        Handler handler;
        Holder holder;
        public MyTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Only posts a message, so all progress work runs on the handler's thread and not on
            // the timer thread.
            handler.sendMessage(handler.obtainMessage());
        }
    }

    public GameNewAdapter(Context context , ListView listView) {
        // Starts with no cursor, so getItem returns null until a cursor is supplied.
        super(context, null, false);
        mLayoutInflater = ((Activity)context).getLayoutInflater();
        mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
        // The context must be a GameNewActivity, or this cast throws ClassCastException; the
        // activity supplies the download service and sends the web requests.
        gameNewActivity = (GameNewActivity)context;
        mListView = listView;
        mGameDownloadDataHelper = new GameDownloadDataHelper(App.getContext());
        timer = new Timer();
        viewUpdateCount=0;
    }

    @Override
    public Game3 getItem(int position) {
        Game3 game = null;
        // Returns null when there is no cursor or the position is past the end; for example, with
        // 5 rows, position 5 gives null.
        if (mCursor != null && mCursor.getCount() > position) {
            mCursor.moveToPosition(position);
            game = Game3.fromCursor(mCursor);
        }
        return game;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with a null parent, so the row's root layout parameters are left to the
        // ListView.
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
        holder.numberProgressBar= (NumberProgressBar) view.findViewById(R.id.game_item_numberprogressbar);
        // Every row shares one listener, which finds its package from the button tag that bindView
        // sets.
        holder.download.setOnClickListener(clickListen);
        view.setTag(holder);
        return view;
    }

    /**
     * Safe to call again: it cancels any earlier task and timer first, then polls at once and
     * every 1000 ms.
     */
    public  void startTime(){
        if(mTask!=null)
        {
            mTask.cancel();
            mTask=null;
        }
        mTask = new MyTimerTask(updateHandler);
        timer.cancel();  // the thread of the previous timer ends with it
        // A new Timer is always made, because endTime may already have cancelled the old one and a
        // cancelled Timer throws IllegalStateException on schedule.
        timer = new Timer();
        timer.schedule(mTask,0,1000);
    }

    /**
     * Stops polling; a later startTime starts it again with a new timer.
     */
    public void endTime(){
        if(mTask!=null)
        {
            mTask.cancel();
            mTask=null;
        }
        timer.cancel();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();
        // The row is recycled, so a still-pending icon request for its earlier game is cancelled
        // to keep that icon from landing on this row.
        if (holder.imageRequest != null) {
            holder.imageRequest.cancelRequest();
        }
        // ListView checked positions count header views, so the header count is added to the
        // cursor position; a checked row is shown disabled.
        view.setEnabled(!mListView.isItemChecked(cursor.getPosition() + mListView.getHeaderViewsCount()));
        // Hidden on every bind; the next timer tick shows it again if this package is downloading.
        holder.numberProgressBar.setVisibility(View.GONE);

        Game3 game = Game3.fromCursor(cursor);
        // Registers this holder so the timer handler can reach the row for the package.
        mapTask.put(game.getPack(),holder);
        if (!game.getIcon().isEmpty()) {
            holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + game.getIcon(),ImageCacheManager.getImageListener(holder.image, mDefaultImageDrawable, mDefaultImageDrawable, 3));
        } else {
            holder.image.setImageDrawable(mDefaultImageDrawable);
        }
        holder.id = game.getGame_id();
         if (!map.containsKey(game.getGame_id())){
             // The recycled row shows no other game's count while this one is fetched.
             holder.numViews.setText("");
             gameNewActivity.executeRequest(new GsonRequest<Game3.GameRequestTimeData>(DataConest.URLGAMETIMEJSONMAIN + game.getGame_id(), Game3.GameRequestTimeData.class, new NumViewsListener(game.getGame_id()), errorListener()));
         } else {
             holder.numViews.setText(String.valueOf(map.get(game.getGame_id())));
         }
        // Checks for the exact value "1"; any other or empty value gives the normal black caption.
        if(StringUtils.isNotEmpty(game.getHot()) && game.getHot().equals("1"))
        {
            holder.caption.setTextColor(Color.RED);
        }else{
            holder.caption.setTextColor(ViewUtils.mblack);
        }
        holder.caption.setText(game.getTitle_cn());
        holder.size.setText(game.getSize());
        // The tag carries the package to the click listener and to the timer handler's check.
        holder.download.setTag(game.getPack());

        GameDownload gameDownload=  mGameDownloadDataHelper.query(game.getPack());
        if(gameDownload==null)
        {
            holder.download.setText("下载");
        }else{
           // A finish state outside 1 to 4 leaves whatever label the recycled button had.
           switch (gameDownload.getFinish()){
               case 1:
                   holder.download.setText("继续");
                   break;
               case 2:
                   holder.download.setText("暂停");
                   // State 2 puts the package in the polled set, so a download running when the
                   // list opens shows progress.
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
        // For example, "RPG Puzzle" gives two parts, which fill slots 1 and 2 and hide slots 3 and
        // 4; a fifth part or more is not shown.
        final String[] type = game.getType().split(" ");
        for (int i=0;i<4;i++){
            // Copied to a final variable so the anonymous listener can read the index.
            final int finalI = i;
            if(i < type.length) {
                holder.type[i + 1].setText(type[i]);
                holder.type[i + 1].setVisibility(View.VISIBLE);
                holder.type[i+1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(gameNewActivity);
                        Intent intent = new Intent(gameNewActivity, GameTagActivity.class);
                        // Opens the tag screen for the clicked tag text, with a scene transition
                        // animation.
                        intent.putExtra("game_tag", type[finalI]);
                        ActivityCompat.startActivity(gameNewActivity, intent, options.toBundle());
                    }
                });
            }
            else {
                holder.type[i+1].setVisibility(View.GONE);
            }
        }
    }

    private Response.Listener<GameDetail.GameDetailRequestData> responseListener(final String pack) {
        return new Response.Listener<GameDetail.GameDetailRequestData>() {
            @Override
            public void onResponse(final GameDetail.GameDetailRequestData response) {
                // Runs in the background because it writes to the database; the record is stored
                // with finish state 2 before the download starts.
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        final GameDetail game = response.game;
                        // Called with the package before the detail is turned into a download
                        // record.
                        game.pujia(pack);
                        GameDownload gameDownload = GameDownload.fromGameDetail(game, 2);
                        GameDownloadDataHelper gameDownloadDataHelper = new GameDownloadDataHelper(App.getContext());
                        gameDownloadDataHelper.insert(gameDownload);
                        DownloadService downloadService = gameNewActivity.getDownloadService();
                        if (downloadService != null)
                            downloadService.startDownLoad(pack);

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

    View.OnClickListener  clickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.game_item_download_button:{
                    DownloadService downloadService = gameNewActivity.getDownloadService();
                    String pack= v.getTag().toString();
                    GameDownload gameDownload=  mGameDownloadDataHelper.query(pack);
                    // With no stored record, the detail is fetched first, and the response
                    // listener stores the record and starts the download; the label and polling
                    // change at once, without waiting for the response.
                    if(gameDownload==null)
                    {
                            gameNewActivity.executeRequest(new GsonRequest<GameDetail.GameDetailRequestData>(getGameDetailUrl(pack), GameDetail.GameDetailRequestData.class, responseListener(pack), errorListener()));
                            ((Button) v).setText("暂停");
                            set.add(pack);
                    }else{
                        // State 1 resumes and state 2 pauses, each flipping the label to the
                        // other's, while states 3 and 4 install the stored APK path or open the
                        // package.
                        switch (gameDownload.getFinish()){
                            case 1:
                                // With no service the label still changes to the paused-state text
                                // and polling begins, but no download is started.
                                if(downloadService!=null)
                                    downloadService.startDownLoad(pack);
                                ((Button) v).setText("暂停");
                                set.add(pack);
                                break;
                            case 2:
                                if(downloadService!=null)
                                    downloadService.pauseDownload(pack);
                                ((Button) v).setText("继续");
                                if(set.contains(pack))
                                 set.remove(pack);
                                break;
                            case 3:
                                FileUtils.install(gameDownload.getApk_path());
                                break;
                            case 4:
                                FileUtils.open(pack);
                                break;
                        }
                    }
                }
                default:
                    break;
            }
        }
    };

    private String getGameDetailUrl(String game_pack) {
        return DataConest.URLGAMEJSON + game_pack;
    }

    /**
     * Logs the error and shows its text in a short toast; it is used both for view-count requests
     * and for game-detail requests.
     */
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLog.e("gametgad " + error.toString());
                Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Keeps the game id so the response can be matched to rows whose holder id is the same.
     */
    class NumViewsListener implements Response.Listener<Game3.GameRequestTimeData> {
        int gameId;

        NumViewsListener(int gameId) {
            this.gameId = gameId;
        }

        @Override
        public void onResponse(final Game3.GameRequestTimeData response) {

            // doInBackground does nothing; the work is in onPostExecute, which AsyncTask runs on
            // the UI thread, where the cache and row views may be changed.
            TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // Cached first, so rows that are not visible now show the count the next time
                    // bindView runs for them.
                    map.put(gameId, response.num_views);
                    // At most 10 direct row updates per response; after that the count is only
                    // cached and shows when the row is next bound.
                    viewUpdateCount = 0;
                    if(viewUpdateCount < 10)
                    {
                        for (int i = 0; i <= 10; i++)
                        {
                            // Checks child views 0 to 10 of the list; the header has no holder.
                            View view = mListView.getChildAt(i);
                            if (view == null)
                            {
                                continue;
                            }
                            Holder holder = (Holder) view.getTag();
                            if (holder == null || holder.id != gameId)
                            {
                                continue;
                            }
                            holder.numViews.setText(String.valueOf(response.num_views));
                            viewUpdateCount++;
                        }
                    }
                }
            });

        }
    }
}
