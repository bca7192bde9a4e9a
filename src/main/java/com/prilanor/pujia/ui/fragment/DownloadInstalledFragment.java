/*
 * Shows installed games as an animated card list fed by a cursor loader over
 * GameDownloadDataHelper, and looks up installed packages on a web service in the background. A
 * background thread walks the installed packages and sends one GsonRequest for each package that
 * passes the name and helper checks. A reply carrying a positive game id is stored as a
 * GameDownload, and a 404 stores a placeholder row. The adapter, helper and handler are static so
 * the callbacks and the handler can reach them, and the handler refreshes the adapter after each
 * insert from a reply.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.mobel.GameDetail;
import com.prilanor.pujia.mobel.GameDownload;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.DownloadInstalledAdapter;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.TaskUtils;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;

import java.util.List;

public class DownloadInstalledFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Static so the static handler can refresh it; each onCreateView replaces it with a new
     * adapter.
     */
    public static DownloadInstalledAdapter mAdapter;
    ListView mListView;

    /**
     * Shared by the loader callbacks, the package thread and the network listeners; reassigned in
     * each onCreateView.
     */
    private static GameDownloadDataHelper mDataHelper;


    public DownloadInstalledFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static DownloadInstalledFragment newInstance(int sectionNumber) {
        DownloadInstalledFragment fragment = new DownloadInstalledFragment();
        Bundle args = new Bundle();
        // onAttach reads this section number, so the fragment needs these arguments, which this
        // method sets.
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_download_done, container, false);
        mListView = (ListView) rootView.findViewById(R.id.download_done_listView);

        // Assigned before initLoader because onCreateLoader reads it.
        mDataHelper = new GameDownloadDataHelper(App.getContext());
        // Loader id 0; its cursor reaches mAdapter through onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        mAdapter = new DownloadInstalledAdapter(getActivity(), mListView);

        /* Empty header view added before the adapter is set. */
        View header = new View(getActivity());
        mListView.addHeaderView(header);
        // The list is given the animating wrapper, not mAdapter itself; setAbsListView tells the
        // wrapper which list it animates.
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);

        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Flags 0 requests the plain package list; the call runs on the background thread,
                // off the main thread.
                List<PackageInfo> installedPackages = App.getContext().getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < installedPackages.size(); i++) {
                    String pack = installedPackages.get(i).packageName;
                    // Skips any package whose name contains "com.prilanor" or "com.android" anywhere,
                    // and any package the helper reports as already queried.
                    if((pack.indexOf("com.prilanor") == -1 && pack.indexOf("com.android") == -1)
                            && mDataHelper.haveNotQuery(pack)) {
                        // Each listener captures pack, so a reply or error can be stored against
                        // the package that caused it.
                        GsonRequest<GameDetail.GameDetailRequestData> request = new GsonRequest<GameDetail.GameDetailRequestData>(
                                getGameDetailUrl(pack),
                                GameDetail.GameDetailRequestData.class,
                                responseListener(pack),
                                errorListener(pack));
                        executeRequest(request);
                    }
                }
            }
        };

        // The whole package loop runs on this new thread.
        new Thread(r).start();

        return rootView;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return mDataHelper.getCursorLoaderInstalled();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Each cursor the loader delivers becomes the adapter's data; onLoaderReset passes null so
        // the adapter drops its cursor.
        mAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mAdapter.changeCursor(null);
    }

    private String getGameDetailUrl(String pack) {
        // The package name is appended unchanged, e.g. "org.example.game" gives URLGAMEJSON
        // followed by "org.example.game".
        return DataConest.URLGAMEJSON + pack;
    }

    private Response.Listener<GameDetail.GameDetailRequestData> responseListener(final String packName) {
        return new Response.Listener<GameDetail.GameDetailRequestData>() {
            @Override
            public void onResponse(final GameDetail.GameDetailRequestData response) {
                // The database insert runs in the AsyncTask's background step instead of on the
                // Volley callback thread.
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        GameDetail game = response.game;
                        // A null game or an id of zero or less stores nothing and sends no refresh
                        // message.
                        if (null != game && game.getId() > 0) {
                            game.pujia(packName);
                            GameDownload gameDownload = GameDownload
                                    .fromGameDetail(game, 4);
                            mDataHelper.insert(gameDownload);
                            Message msg = new Message();
                            // The message carries no data; the handler only uses its arrival to
                            // refresh the list.
                            handler.sendMessage(msg);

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

    protected Response.ErrorListener errorListener(final String pack) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLog.e("downf " + error);

                // Only a 404 writes a row; other errors, or an error without a network response,
                // are just logged.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                    GameDownload gameDownload = new GameDownload();
                    gameDownload.setPack(pack);
                    // Placeholder row for this pack with id -1000 and finish 5; no handler message
                    // follows, so the list is not refreshed here.
                    gameDownload.setId(-1000);
                    gameDownload.setFinish(5);
                    mDataHelper.insert(gameDownload);
                }

            }
        };
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        CLog.e("onattach");
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, so
     * refreshes run there instead of on the AsyncTask thread.
     */
    public static Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            mAdapter.notifyDataSetChanged();
        }
    };
}
