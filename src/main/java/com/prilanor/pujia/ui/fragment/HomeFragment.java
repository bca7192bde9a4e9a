/*
 * Builds the home screen from one JSON request and sends taps on its items to other screens.
 * `onCreateView` looks up the tag buttons and game tiles, hides the scroll view behind a loading
 * footer and sends the request. The response listener copies the four lists into fields, then
 * fills the tiles, builds one ad page per focus entry and reveals the content. Click listeners
 * read those same fields when tapped. `onAttach` must run first, because it stores the host
 * `MainActivity` that the "new more" button drives.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.GameNewActivity;
import com.prilanor.pujia.activity.GameTagActivity;
import com.prilanor.pujia.activity.GameViewActivity;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.Game3;
import com.prilanor.pujia.mobel.HomeADV;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.anim.ProgressWheel;
import com.prilanor.pujia.ui.view.AutoScrollViewPager;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.TaskUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Ad carousel whose pages come from `views`. Auto-scroll runs only between `onResume` and
     * `onPause`.
     */
    private AutoScrollViewPager advPager;
    /**
     * One inflated `adv_view` per focus entry. The adapter hands these exact objects to the pager,
     * so pages are matched by identity.
     */
    private ArrayList<View> views;
    /**
     * Set in `onAttach` by a cast, so hosting this fragment in any other activity throws
     * `ClassCastException` there.
     */
    MainActivity activity;
    /**
     * Read again at tap time by the tile listeners, using the index captured when the tile was
     * filled.
     */
    private ArrayList<Game3> hotGames;
    private ArrayList<Game3> newGames;
    private ImageView hotMore;
    private ImageView newMore;
    private ScrollView scrollView;
    /**
     * Shown as Loading while `scrollView` is gone, and switched to Idle once the response has been
     * drawn.
     */
    private LoadingFooter mLoadingFooter;
    private ArrayList<HomeADV> focusList;
    /**
     * Null until the first response arrives. `onClick` reads it, both to ignore empty buttons and
     * to pick the tag.
     */
    private ArrayList<String> hotTags;
    /**
     * Only indexes 0 to 3 are looked up and wired, and the tag loop stops at 4.
     */
    private Button[] advButton;
    /**
     * Parallel to `hotGameTextViews`: index i of both arrays is the same tile, matching entry i of
     * `hotGames`.
     */
    private ImageView[] hotGameImageViews;
    private TextView[] hotGameTextViews;
    /**
     * Same pairing as the hot arrays: index i of image and text is tile i, filled from `newGames`.
     */
    private ImageView[] newGameImageViews;
    private TextView[] newGameTextViews;
    /**
     * Opaque light grey, used both while an icon loads and when it fails.
     */
    private Drawable mDefaultImageDrawable=new ColorDrawable(Color.argb(255, 201, 201, 201));

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static HomeFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments bundle so `onAttach` can read it back. A
        // fragment built with the plain constructor has no bundle for that read.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing `false` leaves attaching the root view to the fragment manager.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        advPager=(AutoScrollViewPager) rootView.findViewById(R.id.adv_pager);

        views = new ArrayList<>();
        scrollView=(ScrollView)rootView.findViewById(R.id.home_scroll);
        // The footer is appended to the home layout and the scroll view is hidden, so only the
        // loading state shows until data is drawn.
        mLoadingFooter = new LoadingFooter(getActivity());
        mLoadingFooter.setState(LoadingFooter.State.Loading);
        scrollView.setVisibility(View.GONE);
        LinearLayout homeLayout=(LinearLayout)rootView.findViewById(R.id.home_linearlayout);
        homeLayout.addView(mLoadingFooter.getView());
        advButton=new Button[6];
        hotGameImageViews=new ImageView[6];
        hotGameTextViews=new TextView[6];
        newGameImageViews=new ImageView[6];
        newGameTextViews=new TextView[6];
        advButton[0]=(Button)rootView.findViewById(R.id.adv_button1);
        advButton[1]=(Button)rootView.findViewById(R.id.adv_button2);
        advButton[2]=(Button)rootView.findViewById(R.id.adv_button3);
        advButton[3]=(Button)rootView.findViewById(R.id.adv_button4);

        hotGameImageViews[0]=(ImageView)rootView.findViewById(R.id.home_game_image1);
        hotGameImageViews[1]=(ImageView)rootView.findViewById(R.id.home_game_image2);
        hotGameImageViews[2]=(ImageView)rootView.findViewById(R.id.home_game_image3);
        hotGameImageViews[3]=(ImageView)rootView.findViewById(R.id.home_game_image4);
        hotGameImageViews[4]=(ImageView)rootView.findViewById(R.id.home_game_image5);
        hotGameImageViews[5]=(ImageView)rootView.findViewById(R.id.home_game_image6);

        hotGameTextViews[0]=(TextView) rootView.findViewById(R.id.home_game_text1);
        hotGameTextViews[1]=(TextView) rootView.findViewById(R.id.home_game_text2);
        hotGameTextViews[2]=(TextView) rootView.findViewById(R.id.home_game_text3);
        hotGameTextViews[3]=(TextView) rootView.findViewById(R.id.home_game_text4);
        hotGameTextViews[4]=(TextView) rootView.findViewById(R.id.home_game_text5);
        hotGameTextViews[5]=(TextView) rootView.findViewById(R.id.home_game_text6);

        newGameImageViews[0]=(ImageView)rootView.findViewById(R.id.home_game_new_image1);
        newGameImageViews[1]=(ImageView)rootView.findViewById(R.id.home_game_new_image2);
        newGameImageViews[2]=(ImageView)rootView.findViewById(R.id.home_game_new_image3);
        newGameImageViews[3]=(ImageView)rootView.findViewById(R.id.home_game_new_image4);
        newGameImageViews[4]=(ImageView)rootView.findViewById(R.id.home_game_new_image5);
        newGameImageViews[5]=(ImageView)rootView.findViewById(R.id.home_game_new_image6);

        newGameTextViews[0]=(TextView) rootView.findViewById(R.id.home_game_new_text1);
        newGameTextViews[1]=(TextView) rootView.findViewById(R.id.home_game_new_text2);
        newGameTextViews[2]=(TextView) rootView.findViewById(R.id.home_game_new_text3);
        newGameTextViews[3]=(TextView) rootView.findViewById(R.id.home_game_new_text4);
        newGameTextViews[4]=(TextView) rootView.findViewById(R.id.home_game_new_text5);
        newGameTextViews[5]=(TextView) rootView.findViewById(R.id.home_game_new_text6);

        // All four tag buttons share `onClick`, which maps the view id to a tag index.
        advButton[0].setOnClickListener(onClick);
        advButton[1].setOnClickListener(onClick);
        advButton[2].setOnClickListener(onClick);
        advButton[3].setOnClickListener(onClick);


        hotMore=(ImageView) rootView.findViewById(R.id.hot_more);
        newMore=(ImageView) rootView.findViewById(R.id.new_more);
        // Opens `GameNewActivity` with a scene transition, passing no extras.
        hotMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                Intent intent = new Intent(getActivity(), GameNewActivity.class);
                ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
            }
        });
        // Switches the host's drawer to item 1 and its section title to 2, then rebuilds the
        // options menu. This relies on `activity` having been set in `onAttach`.
        newMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onNavigationDrawerItemSelected(1);
                activity.onSectionAttached(2);
                activity.invalidateOptionsMenu();
            }
        });

        // Sent every time the view is created. Gson parses the body into `HomeRequestData`, which
        // is passed to `responseListener()`.
        executeRequest(new GsonRequest<>(getHomeUrl(), HomeADV.HomeRequestData.class,responseListener(),errorListener()));

        return rootView;
    }
    /**
     * `doInBackground` only copies the four lists into fields. All view work happens in
     * `onPostExecute`, which `AsyncTask` runs on the main thread.
     */
    private Response.Listener<HomeADV.HomeRequestData> responseListener() {
        return new Response.Listener<HomeADV.HomeRequestData>() {
            @Override
            public void onResponse(final HomeADV.HomeRequestData response) {
                AsyncTask<Object,Object,Object> asyncTask=new AsyncTask<Object,Object,Object>(){
                    @Override
                    protected Object doInBackground(Object... params) {
                        CLog.e("lalass");
                        // The field names are used as the response class declares them.
                        focusList=response.foucs_list;
                        hotTags=response.hot_tags_list;
                        hotGames=response.hot_games_list;
                        newGames=response.new_games_list;

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Home was left before the task ended: the answer is dropped, as a
                        // cancelled request's is, and the next visit asks again.
                        if (!isAdded()) {
                            return;
                        }
                        // Example: two tags set buttons 0 and 1. Buttons 2 and 3 keep their layout
                        // text, and `onClick` ignores them.
                        for(int i=0;i<hotTags.size()&&i<4;i++){
                            advButton[i].setText(hotTags.get(i));
                        }
                        // Example: nine hot games fill tiles 0 to 5 only. Three games fill tiles 0
                        // to 2, and tiles 3 to 5 keep their layout content with no click listener.
                        for(int i=0;i<hotGames.size()&&i<6;i++){
                            hotGameTextViews[i].setText(hotGames.get(i).getTitle_cn());
                            // The anonymous listener can only capture an effectively final copy of
                            // i. It looks the game up in `hotGames` when tapped, not when built.
                            final int finalI = i;
                            hotGameImageViews[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityOptionsCompat options =
                                            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                                    Intent intent = new Intent(getActivity(), GameViewActivity.class);
                                    intent.putExtra("game_name",hotGames.get(finalI).getTitle_cn());
                                    intent.putExtra("game_id",hotGames.get(finalI).getGame_id());
                                    intent.putExtra("game_pack",hotGames.get(finalI).getPack());
                                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                                }
                            });
                            // The icon path from the response is appended to `DataConest.HOST`.
                            // The grey placeholder serves as both the default and the error image.
                            ImageCacheManager.loadImage(DataConest.HOST+hotGames.get(i).getIcon(), ImageCacheManager.getImageListener(hotGameImageViews[i],
                                    mDefaultImageDrawable,
                                    mDefaultImageDrawable, 3));
                        }
                        for(int i=0;i<newGames.size()&&i<6;i++){
                            newGameTextViews[i].setText(newGames.get(i).getTitle_cn());
                            // Same capture as for hot tiles. The listener indexes `newGames` at
                            // tap time.
                            final int finalI = i;
                            newGameImageViews[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityOptionsCompat options =
                                            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                                    Intent intent = new Intent(getActivity(), GameViewActivity.class);
                                    intent.putExtra("game_name",newGames.get(finalI).getTitle_cn());
                                    intent.putExtra("game_id",newGames.get(finalI).getGame_id());
                                    intent.putExtra("game_pack",newGames.get(finalI).getPack());
                                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                                }
                            });
                            ImageCacheManager.loadImage(DataConest.HOST+newGames.get(i).getIcon(), ImageCacheManager.getImageListener(newGameImageViews[i],
                                    mDefaultImageDrawable,
                                    mDefaultImageDrawable, 3));
                        }
                        // Unlike the tiles, focus entries have no cap: each one becomes a carousel
                        // page.
                        for(int i=0;i<focusList.size();i++){
                            // Inflated with no parent because the pager adds the page later, in
                            // `instantiateItem`.
                            View view = LayoutInflater.from(getActivity()).inflate(R.layout.adv_view, null);
                            final int finalI = i;
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityOptionsCompat options =
                                            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                                    Intent intent = new Intent(getActivity(), GameViewActivity.class);
                                    intent.putExtra("game_name",focusList.get(finalI).getTitle_cn());
                                    intent.putExtra("game_id",focusList.get(finalI).getGame_id());
                                    intent.putExtra("game_pack",focusList.get(finalI).getPack());
                                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                                }
                            });
                            final ImageView advItemView=(ImageView)view.findViewById(R.id.adv_item_view);
                            final ProgressWheel progress=(ProgressWheel)view.findViewById(R.id.adv_progressWheel);
                            // Images are cached on disc, and EXIF orientation is applied when
                            // decoding.
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .cacheOnDisc(true)
                                    .considerExifParams(true).build();
                            // Only `onLoadingComplete` is overridden, so the wheel hides on
                            // success. On failure or cancel it stays visible.
                            ImageLoader.getInstance().displayImage(DataConest.HOST+focusList.get(i).getImage(), advItemView, options, new SimpleImageLoadingListener(){
                                @Override
                                public  void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
                                    progress.setVisibility(View.GONE);
                                }
                            }, new ImageLoadingProgressListener() {
                                @Override
                                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                    // Scales bytes loaded to degrees of the wheel, 0 to 360.
                                    // Example: 512 of 1024 gives 180. The long arithmetic keeps
                                    // `360*current` from overflowing an int once `current` passes
                                    // about 5.96 million.
                                    progress.setProgress((int) (360L*current/total));
                                }
                            });
                            views.add(view);
                        }
                // `instantiateItem` returns the page view itself as the key, which
                // `isViewFromObject` then matches with `==`.
                PagerAdapter pagerAdapter=new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return views.size();
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }

                    @Override
                    public void destroyItem(View container, int position, Object object) {
                        ((ViewPager) container).removeView(views.get(position));
                    }

                    @Override
                    public Object instantiateItem(View container, int position) {
                        ((ViewPager) container).addView(views.get(position));
                        return views.get(position);
                    }
                };
                // The adapter is set only after every page is in `views`, because `getCount` reads
                // the list size directly.
                advPager.setAdapter(pagerAdapter);
                // The loading footer and the content swap only here, so until a successful
                // response is drawn the spinner stays and the content stays hidden.
                mLoadingFooter.setState(LoadingFooter.State.Idle);
                scrollView.setVisibility(View.VISIBLE);

                    }
                };
                // Runs the task through `TaskUtils`. Its `onPostExecute` later draws the screen.
                TaskUtils.executeAsyncTask(asyncTask);

            }
        };
    }
    private String getHomeUrl() {
        // A single fixed endpoint: the home request takes no parameters.
        return DataConest.URLHOMEJSON;
    }
    /**
     * Shared by the four tag buttons. It opens `GameTagActivity` with the chosen tag under
     * `"game_tag"`.
     */
    View.OnClickListener onClick=new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Stays null if the id matches none of the four cases, and the intent then carries a
            // null tag.
            String tag = null;
            // A button past the server's tags shows no tag, and its tap is ignored.
            for (int i = hotTags.size(); i < 4; i++) if (v == advButton[i]) return;
            switch (v.getId()) {
                case R.id.adv_button1:
                    tag = hotTags.get(0);
                    break;
                case R.id.adv_button2:
                    tag = hotTags.get(1);
                    break;
                case R.id.adv_button3:
                    tag = hotTags.get(2);
                    break;
                case R.id.adv_button4:
                    tag = hotTags.get(3);
                    break;
            }
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
            Intent intent = new Intent(getActivity(), GameTagActivity.class);
            intent.putExtra("game_tag", tag);
            ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
        }
    };
    @Override
    public void onPause(){
        // Stops auto-scroll before pausing, so the carousel does not flip pages while hidden.
        advPager.stopAutoScroll();
        super.onPause();
    }
    @Override
    public void onStart(){
        super.onStart();

    }
    @Override
    public void onResume(){
        // Restarts auto-scroll with 2000 on every resume, pairing with the stop in `onPause`.
        advPager.startAutoScroll(2000);
        super.onResume();

    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host for the "new more" button, then reports this fragment's section number
        // from its arguments.
        this.activity=(MainActivity)activity;
        this.activity.onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }
}
