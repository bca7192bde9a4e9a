package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.DownloadDoneAdapter;
import com.prilanor.pujia.util.CLog;

/**
 * Lists finished downloads (finish 3) waiting to be installed.
 */
public class DownloadDoneFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Static so BootReceiver can reach them; both are set while this page has a view and null
     * otherwise.
     */
    public static DownloadDoneAdapter mAdapter;
    /**
     * Restarts the loader. BootReceiver sends it a message with the installed package under "pack".
     */
    public static Handler handler;
    ListView mListView;

    private GameDownloadDataHelper mDataHelper;
    /**
     * This instance's adapter and handler, so onDestroyView clears the statics only if no newer
     * instance has replaced them.
     */
    private DownloadDoneAdapter myAdapter;
    private Handler myHandler;

    public DownloadDoneFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static DownloadDoneFragment newInstance(int sectionNumber) {
        DownloadDoneFragment fragment = new DownloadDoneFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download_done, container, false);
        mListView = (ListView) rootView.findViewById(R.id.download_done_listView);

        // Set before initLoader, because onCreateLoader reads mDataHelper and the result goes to
        // mAdapter.
        mDataHelper = new GameDownloadDataHelper(App.getContext());
        myAdapter = new DownloadDoneAdapter(getActivity(), mListView);
        mAdapter = myAdapter;

        /* Empty header view added before the adapter is set. */
        View myview = new View(getActivity());
        mListView.addHeaderView(myview);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(myAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);

        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CLog.d("installed " + msg.getData().getString("pack"));
                if (isAdded() && myAdapter != null) {
                    getLoaderManager().restartLoader(0, null, DownloadDoneFragment.this);
                }
            }
        };
        handler = myHandler;
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // BootReceiver only sends while both are set, so nothing reaches a page without a view.
        myHandler.removeCallbacksAndMessages(null);
        if (handler == myHandler) {
            handler = null;
        }
        if (mAdapter == myAdapter) {
            mAdapter = null;
        }
        myHandler = null;
        myAdapter = null;
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return mDataHelper.getCursorLoaderDone();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (myAdapter != null) {
            myAdapter.changeCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (myAdapter != null) {
            myAdapter.changeCursor(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }
}
