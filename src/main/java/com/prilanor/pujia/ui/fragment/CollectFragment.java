/*
 * Builds the collection section from two sources. The liked tags are a plain list read from
 * TagDataHelper on every resume. The liked games come from a cursor loader on GameDetailDataHelper
 * and feed GameAdapter behind the card animation. Tapping a game opens GameViewActivity with its
 * name, id, package and icon. The fragment must be created through newInstance and hosted by
 * MainActivity, because onAttach reads the section number from its arguments and casts the
 * activity.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.GameViewActivity;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.GameDetailDataHelper;
import com.prilanor.pujia.data.TagDataHelper;
import com.prilanor.pujia.mobel.Game3;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.CollectTagAdapter;
import com.prilanor.pujia.ui.adapter.GameAdapter;

import java.util.ArrayList;

/**
 * Collection section: the liked tags and the liked games.
 */
public class CollectFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String ARG_SECTION_NUMBER = "section_number";

    private ListView mListView;
    private GridView mTagView;
    /**
     * Cursor-backed; it has no rows until the loader delivers its first cursor.
     */
    private GameAdapter mAdapter;
    private GameDetailDataHelper mDataHelper;
    private TagDataHelper mTagDataHelper;
    /**
     * Refilled on every resume, so a tag liked or unliked in GameTagActivity shows on return.
     */
    private final ArrayList<String> tags = new ArrayList<String>();
    private CollectTagAdapter mTagAdapter;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static CollectFragment newInstance(int sectionNumber) {
        CollectFragment fragment = new CollectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public CollectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_collect, container, false);

        // Liked tags; each button opens GameTagActivity itself (CollectTagAdapter).
        mTagView = (GridView) rootView.findViewById(R.id.collect_tag_gridView);
        mTagView.setEmptyView(rootView.findViewById(R.id.collect_tag_empty));
        mTagDataHelper = new TagDataHelper(App.getContext());
        // The adapter keeps this same list object, so the list is only ever refilled in place,
        // never replaced.
        mTagAdapter = new CollectTagAdapter(getActivity(), tags);
        mTagView.setAdapter(mTagAdapter);

        // Liked games, stored as GameDetail rows, hence state 2.
        mListView = (ListView) rootView.findViewById(R.id.collect_game_listView);
        mDataHelper = new GameDetailDataHelper(App.getContext());
        mAdapter = new GameAdapter(getActivity(), mListView, 2);
        // An empty header view shifts adapter positions by getHeaderViewsCount().
        View header = new View(getActivity());
        // Added before setAdapter, because older platforms refuse header views once an adapter is
        // set.
        mListView.addHeaderView(header);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header: a tap on the first game gives 1, so actualPosition is
                // 0, and a tap on the header gives -1 and is ignored.
                int actualPosition = position - mListView.getHeaderViewsCount();
                if (actualPosition < 0)
                    return;
                final Game3 feed = mAdapter.getItem(actualPosition);
                if (feed != null) {
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                    Intent intent = new Intent(getActivity(), GameViewActivity.class);
                    intent.putExtra("game_name", feed.getTitle_cn());
                    intent.putExtra("game_id", feed.getGame_id());
                    intent.putExtra("game_pack", feed.getPack());
                    intent.putExtra("game_image", feed.getIcon());
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            }
        });
        // Started last, once mDataHelper and mAdapter exist, since onCreateLoader and
        // onLoadFinished use them.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        tags.clear();
        tags.addAll(mTagDataHelper.queryAll());
        mTagAdapter.notifyDataSetChanged();
        // GameAdapter's startTime here is paired with endTime in onPause, bracketing the time the
        // page is in the foreground.
        mAdapter.startTime();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.endTime();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return mDataHelper.getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every finished load, the first or a later one, replaces the rows shown.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is about to invalidate, so the list keeps no reference to
        // it.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onAttach(Activity activity) {
        // MainActivity receives the section number; a fragment built without newInstance has no
        // arguments and fails here.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }
}
