/*
 * Feeds a ViewPager from two parallel lists filled by addFragment, so position n gives the n-th
 * fragment added and its title. getCount follows the fragment list.
 */
package com.jaltenor.statusvideo.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/** The status saver's pages, in the order they are added, with their titles. */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Adding to both lists together keeps them the same length, which getItem and getPageTitle
     * rely on. Pages added after the pager has the adapter need notifyDataSetChanged, as with any
     * PagerAdapter.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /** A refresh lays each page out again, so it reads its folder anew. */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping its
        // current view.
        return POSITION_NONE;
    }
}
