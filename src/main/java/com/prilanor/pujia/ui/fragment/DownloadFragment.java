package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.DownloadDoingAdapter;
import com.prilanor.pujia.util.ViewUtils;

/**
 * Download manager section: three tabs, downloading, downloaded and installed.
 */
public class DownloadFragment extends BaseFragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String[] TITLES = {"下载中", "已下载", "已安装"};

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static DownloadFragment newInstance(int sectionNumber) {
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public DownloadFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.download_viewpager);
        // The pages live in this fragment's own manager, so they go away with the section.
        viewPager.setAdapter(new DownloadPagerAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(0);

        PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.download_pagerSlidingTabStrip);
        pagerSlidingTabStrip.setViewPager(viewPager);
        pagerSlidingTabStrip.setTextSize(ViewUtils.dipTopx(App.getContext(), 16.0F));
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Builds each page on demand. The child pages get negative section numbers, which leave the
     * title alone.
     */
    class DownloadPagerAdapter extends FragmentPagerAdapter {

        public DownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new DownloadDoingFragment();
                case 1:
                    return DownloadDoneFragment.newInstance(-2);
                default:
                    return DownloadInstalledFragment.newInstance(-3);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }
    }

    /**
     * The 下载中 page: unfinished downloads (finish below 3) with live progress from DownloadService.
     */
    public static class DownloadDoingFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private ListView mListView;
        private DownloadDoingAdapter mAdapter;
        private GameDownloadDataHelper mDataHelper;
        private Handler waitHandler = new Handler();

        /**
         * DownloadDoingAdapter reads MainActivity.getDownloadService() once in its constructor and
         * uses it without a null check, and MainActivity gives no notice when its bind completes,
         * so this waits until the service is there before creating the adapter.
         */
        private Runnable waitService = new Runnable() {
            @Override
            public void run() {
                MainActivity activity = (MainActivity) getActivity();
                if (activity == null || mListView == null) {
                    return;
                }
                DownloadService downloadService = activity.getDownloadService();
                if (downloadService == null) {
                    waitHandler.postDelayed(this, 200);
                    return;
                }
                boolean first = mAdapter == null;
                if (first) {
                    mAdapter = new DownloadDoingAdapter(activity, mListView);
                    AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
                    animationAdapter.setAbsListView(mListView);
                    mListView.setAdapter(animationAdapter);
                }
                // Set again on every resume, because GameViewActivity clears it when it binds.
                // It goes in before the loader starts, so downloads started by bindView get it.
                downloadService.setmHandler(mAdapter.getmHandler());
                if (first) {
                    getLoaderManager().initLoader(0, null, DownloadDoingFragment.this);
                }
            }
        };

        public DownloadDoingFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_download_done, container, false);
            mListView = (ListView) rootView.findViewById(R.id.download_done_listView);
            mDataHelper = new GameDownloadDataHelper(App.getContext());
            mAdapter = null;
            // Empty header view added before the adapter is set, as on the sibling pages.
            mListView.addHeaderView(new View(getActivity()));
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            waitHandler.post(waitService);
        }

        @Override
        public void onPause() {
            waitHandler.removeCallbacks(waitService);
            // The service stops posting to this page while it is not shown.
            MainActivity activity = (MainActivity) getActivity();
            if (mAdapter != null && activity != null && activity.getDownloadService() != null) {
                activity.getDownloadService().setmHandler(null);
            }
            super.onPause();
        }

        @Override
        public void onDestroyView() {
            waitHandler.removeCallbacks(waitService);
            mListView = null;
            super.onDestroyView();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return mDataHelper.getCursorLoaderDoing();
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            if (mAdapter != null) {
                mAdapter.changeCursor(cursor);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            if (mAdapter != null) {
                mAdapter.changeCursor(null);
            }
        }
    }
}
