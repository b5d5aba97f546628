/*
 * Supplies one page per trending work to a view pager, creating each fragment on first request and
 * keeping it in the base adapter's position-keyed cache. It also remembers which fragment the
 * pager last made primary. It reports every item as changed through POSITION_NONE and shifts item
 * IDs through baseId, so that notifyChangeInPosition makes the pager rebuild its pages.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ViewTrendingWorkFragmentForViewPager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;

import java.util.ArrayList;

public class TrendingWorksViewPagerAdapter extends FbbFragmentPagerAdapter {
    private final ArrayList<TrendingWork> trendingWorks;
    /**
     * Offset added to every position in getItemId; it only grows, through notifyChangeInPosition.
     */
    private long baseId = 0;
    private Fragment mCurrentFragment;

    public TrendingWorksViewPagerAdapter(FragmentManager fm, ArrayList<TrendingWork> trendingWorks) {
        super(fm);
        this.trendingWorks = trendingWorks;
    }

    public TrendingWork getTrendingWorkAtPosition(int position) {
        return trendingWorks.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // A cached fragment is returned as is, so each position gets one fragment object for as
        // long as the cache holds it.
        Fragment fragment = getFragmentFromCache(position);
        if (fragment != null) {
            return fragment;
        } else {
            fragment = ViewTrendingWorkFragmentForViewPager
                    .newInstance(position, trendingWorks.get(position));
            // The cast assumes the fragment built above is an FbbFragment, because the base cache
            // stores that type.
            putFragmentToCache(position, (FbbFragment) fragment);
            return fragment;
        }
    }

    @Override
    public int getCount() {
        return trendingWorks.size();
    }

    @Override
    public long getItemId(int position) {
        return baseId + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Identity check: the field is only reassigned when the pager reports a different primary
        // object.
        if (getCurrentFragment() != object) {
            mCurrentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Answering POSITION_NONE for every object makes notifyDataSetChanged treat all pages as
        // removed and ask for them again.
        return POSITION_NONE;
    }

    public void cleanUpPhotoViewInAllFragments() {
        // Iterates the base adapter's fragments collection and casts each entry, so it must only
        // hold ViewTrendingWorkFragmentForViewPager instances.
        for (FbbFragment fragment : fragments) {
            ((ViewTrendingWorkFragmentForViewPager) fragment).cleanupPhotoViewIfExists();
        }
    }

    /**
     * Example: with 10 works and n = 1, baseId goes from 0 to 11, so positions 0..9 now report IDs
     * 11..20.
     */
    public void notifyChangeInPosition(int n) {
        // shift the ID returned by getItemId outside the range of all previous fragments
        baseId += getCount() + n;
        notifyDataSetChanged();
    }
}
