/*
 * Supplies a ViewPager with one fragment per Facebook page post from the given list, building each
 * fragment on first request and keeping it in the cache held by the base adapter. It remembers the
 * page the pager reports as primary and can force every page to be rebuilt by shifting item ids
 * and notifying a data change.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ViewFacebookPagePostFragmentForViewPager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FacebookPagePost;

import java.util.ArrayList;

public class FacebookPagePostsViewPagerAdapter extends FbbFragmentPagerAdapter {

    /**
     * Held by reference, so later changes the caller makes to this list show up in getCount and
     * getItem.
     */
    private final ArrayList<FacebookPagePost> facebookPagePosts;
    private long baseId = 0;
    private Fragment mCurrentFragment;

    public FacebookPagePostsViewPagerAdapter(FragmentManager fm, ArrayList<FacebookPagePost> facebookPagePosts) {
        super(fm);
        this.facebookPagePosts = facebookPagePosts;
    }

    public FacebookPagePost getFacebookPagePostAtPosition(int position) {
        return facebookPagePosts.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // A cached fragment is returned as is, so each position is built only once while it stays
        // cached.
        FbbFragment fragment = getFragmentFromCache(position);
        if (fragment != null)
            return fragment;
        ViewFacebookPagePostFragmentForViewPager viewFacebookPagePostFragmentForViewPager = ViewFacebookPagePostFragmentForViewPager.newInstance(position, facebookPagePosts.get(position));
        putFragmentToCache(position, viewFacebookPagePostFragmentForViewPager);
        return viewFacebookPagePostFragmentForViewPager;
    }

    @Override
    public int getCount() {
        return facebookPagePosts.size();
    }

    @Override
    public long getItemId(int position) {
        return baseId + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            // Stays null until the pager first calls this; getCurrentFragment hands out the value
            // kept here.
            mCurrentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    public void clearCache() {
    }

    @Override
    public int getItemPosition(Object object) {
        //super.getItemPosition(object) returns
        // POSITION_UNCHANGED. We have to override it
        // so that instances of the adapter are
        // destroyed.
        return POSITION_NONE;
    }

    public void cleanUpPhotoViewInAllFragments() {
        // Each cached fragment is cast to the post fragment type, so the cache must hold only
        // fragments made by getItem.
        for (FbbFragment fbbFragment : fragments) {
            ((ViewFacebookPagePostFragmentForViewPager) fbbFragment).cleanupPhotoViewIfExists();
        }
    }

    public void notifyChangeInPosition(int n) {
        // Shifting by the page count plus n keeps ids from repeating: with 5 pages and n = 1,
        // baseId goes from 0 to 6, so page 0 now gets id 6.
        baseId += getCount() + n;
        notifyDataSetChanged();
    }

}
