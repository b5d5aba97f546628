/*
 * Supplies a ViewPager with one fragment per favorite work from the given list, creating each
 * fragment on first request and caching it in the base adapter. It tracks the page the pager shows
 * as primary. It can also make the pager rebuild all pages by moving every item id past the ones
 * already issued and notifying a data change.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ViewFavoriteWorkFragmentForViewPager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;

import java.util.ArrayList;

public class FavoriteWorksViewPagerAdapter extends FbbFragmentPagerAdapter {

    /**
     * Held by reference, so the caller's later edits to this list change what getCount and getItem
     * return.
     */
    private final ArrayList<FavoriteWork> favoriteWorks;
    private long baseId = 0;
    private Fragment mCurrentFragment;

    public FavoriteWorksViewPagerAdapter(FragmentManager fm, ArrayList<FavoriteWork> favoriteWorks) {
        super(fm);
        this.favoriteWorks = favoriteWorks;
    }

    public FavoriteWork getFavoriteWorkAtPosition(int position) {
        return favoriteWorks.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the cached fragment when present, so a position is only built again once its
        // cache entry is gone.
        FbbFragment fragment = getFragmentFromCache(position);
        if (fragment != null)
            return fragment;
        ViewFavoriteWorkFragmentForViewPager viewFavoriteWorkFragmentForViewPager = ViewFavoriteWorkFragmentForViewPager.newInstance(position, favoriteWorks.get(position));
        putFragmentToCache(position, viewFavoriteWorkFragmentForViewPager);
        return viewFavoriteWorkFragmentForViewPager;
    }

    @Override
    public int getCount() {
        return favoriteWorks.size();
    }

    @Override
    public int getItemPosition(Object object) {
        //super.getItemPosition(object) returns
        // POSITION_UNCHANGED. We have to override
        // so that instances of the adapter are
        // destroyed.
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        return baseId + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            // Null until the pager first reports a primary page; getCurrentFragment returns this
            // value.
            mCurrentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    public void cleanUpPhotoViewInAllFragments() {
        // Casts each cached fragment to the favorite work fragment type, so only fragments from
        // getItem may be in the cache.
        for (FbbFragment fbbFragment : fragments) {
            ((ViewFavoriteWorkFragmentForViewPager) fbbFragment).cleanupPhotoViewIfExists();
        }
    }

    public void notifyChangeInPosition(int n) {
        // Moving baseId by the count plus n stops ids from repeating: 4 pages and n = 2 take
        // baseId from 0 to 6, so page 0's id becomes 6.
        baseId += getCount() + n;
        notifyDataSetChanged();
    }

}
