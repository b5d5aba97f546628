/*
 * Pages through exported images with one fragment per image and reuses fragments cached by
 * position. Positions index the given image list, and each item id is baseId plus position.
 * notifyChangeInPosition moves baseId, and because getItemPosition reports every page as gone, the
 * pager then rebuilds all its pages. setPrimaryItem records the fragment on screen, which
 * getCurrentFragment returns.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ViewExportedEditorImageFragmentForViewPager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;

import java.util.ArrayList;

public class ExportedEditorImagesViewPagerAdapter extends FbbFragmentPagerAdapter {
    private long baseId = 0;
    private final ArrayList<ExportedEditorImage> exportedEditorImages;
    private Fragment mCurrentFragment;

    public ExportedEditorImagesViewPagerAdapter(FragmentManager fm, ArrayList<ExportedEditorImage> exportedEditorImages) {
        super(fm);
        this.exportedEditorImages = exportedEditorImages;
    }

    public ExportedEditorImage getExportedEditorImageAtPosition(int position) {
        return this.exportedEditorImages.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // A fragment cached for this position is returned as it is. Otherwise a new one is made
        // for the image at this position and cached under that position.
        FbbFragment cachedFragment = getFragmentFromCache(position);

        if (cachedFragment != null)
            return cachedFragment;

        ViewExportedEditorImageFragmentForViewPager fragment = ViewExportedEditorImageFragmentForViewPager.newInstance(position, this.exportedEditorImages.get(position));

        //Add to Cache
        putFragmentToCache(position, fragment);

        return fragment;
    }

    @Override
    public int getCount() {
        return exportedEditorImages.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids depend on baseId, so after notifyChangeInPosition the same position maps to a
        // different id. For example, with 5 images and numPositions -1, baseId goes from 0 to 4,
        // and position 0 then gets id 4.
        return baseId + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Records the page the pager marks as primary, which is the one on screen.
        if (getCurrentFragment() != object)
            mCurrentFragment = (Fragment) object;

        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager treat every existing page as removed on
        // notifyDataSetChanged, so it fetches all pages again.
        return POSITION_NONE;
    }

    public void cleanUpPhotoViewInAllFragments() {
        //clean up their last photo in existing fragment objects
        for (FbbFragment fragment : this.fragments) {
            // The cast holds for the fragments getItem creates, which are all
            // ViewExportedEditorImageFragmentForViewPager.
            ViewExportedEditorImageFragmentForViewPager editorImageFragmentForViewPager = (ViewExportedEditorImageFragmentForViewPager) fragment;
            editorImageFragmentForViewPager.cleanupPhotoViewIfExists();
        }
    }

    /**
     * @param numPositions can be negative or positive.
     */
    public void notifyChangeInPosition(int numPositions) {
        // shift ids so fragments get assigned new ones
        baseId += getCount() + numPositions;

        //refresh view pager with current fragments
        notifyDataSetChanged();
    }
}
