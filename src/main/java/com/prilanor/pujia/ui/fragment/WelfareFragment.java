/*
 * Shows two child pages, a picture gallery and the sleep chat, in a `ViewPager` with a sliding tab
 * strip. `onCreateView` refills parallel lists of fragments and titles and gives them to the inner
 * `FragmentStatePagerAdapter`, which serves both by position. The tab strip takes its labels from
 * `getPageTitle`.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class WelfareFragment extends BaseFragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    MainActivity activity;

    /**
     * The adapter keeps references to these same lists rather than copies.
     */
    List<Fragment> fragmentList = new ArrayList<Fragment>();
    List<String> titleList = new ArrayList<String>();

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static WelfareFragment newInstance(int sectionNumber) {
        WelfareFragment fragment = new WelfareFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public WelfareFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welfare, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.welfare_viewpager);
        // fragmentList and titleList are parallel. Index 0 is the picture page and index 1 is the
        // sleep page, so the titles must be added in the same order. A new view starts them afresh.
        fragmentList.clear();
        titleList.clear();
        // New child instances are made on each view creation. `SleepFragment`'s `onAttach` also
        // passes its section number to `MainActivity.onSectionAttached`.
        fragmentList.add(PictureFragment.newInstance(-37));
        fragmentList.add(SleepFragment.newInstance(-4));
        titleList.add("图库");
        titleList.add("陪睡");
        // `ViewPager` raises limits below 1 to 1, so the page next to the current one is still
        // kept alive.
        viewPager.setOffscreenPageLimit(0);
        // The pages are this fragment's children, so leaving Welfare destroys them too.
        viewPager.setAdapter(new myPagerAdapter(getChildFragmentManager(), fragmentList, titleList));
        viewPager.setCurrentItem(0);

        PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.welfare_pagerSlidingTabStrip);
        pagerSlidingTabStrip.setViewPager(viewPager);
        // 16 dp is converted to pixels for the tab strip's text size.
        pagerSlidingTabStrip.setTextSize(ViewUtils.dipTopx(App.getContext(), 16.0F));
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Inner class, so each instance is tied to the enclosing `WelfareFragment`.
     */
    class myPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragmentList;
        private List<String> titleList;
        public myPagerAdapter(FragmentManager fm, List<Fragment> fragmentList, List<String> titleList) {
            super(fm);
            this.fragmentList = fragmentList;
            this.titleList = titleList;
        }

        @Override
        public Fragment getItem(int position) {
            // An empty or null list gives null; `getCount` is then 0, so the pager does not ask
            // for items. With the two pages here, position 1 returns the `SleepFragment`.
            if (fragmentList != null && fragmentList.size() != 0) {
                return fragmentList.get(position);
            } else {
                return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past the title list get an empty title; with two titles, position 2 gives
            // "".
            return titleList.size() > position ? titleList.get(position) : "";
        }

        @Override
        public int getCount() {
            // Page count follows the fragment list, so titles must be added alongside fragments.
            return fragmentList == null ? 0 : fragmentList.size();
        }
    }
}
