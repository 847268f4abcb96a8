/*
 * Backs the tutorial pager by turning each image file name into a WalkthroughPageFragment. It also
 * passes every page object the base adapter hands out to the JazzyViewPager, keyed by its
 * position.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.util.ArrayList;

/**
 * One page per tutorial image file name; the pager is told each page object for its transition
 * effect.
 */
public class WalkthroughPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<String> pages;
    private final JazzyViewPager pager;

    public WalkthroughPagerAdapter(FragmentManager fragmentManager, ArrayList<String> pages, JazzyViewPager pager) {
        super(fragmentManager);
        this.pages = pages;
        this.pager = pager;
    }

    @Override
    public Fragment getItem(int position) {
        return WalkthroughPageFragment.newInstance(pages.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base adapter may return a fragment restored from saved state without calling
        // getItem. The pager is therefore told here, so it covers both new and restored pages.
        Object page = super.instantiateItem(container, position);
        pager.setObjectForPosition(page, position);
        return page;
    }

    @Override
    public int getCount() {
        // The count follows the list it was given, e.g. three file names give three pages.
        return pages.size();
    }
}
