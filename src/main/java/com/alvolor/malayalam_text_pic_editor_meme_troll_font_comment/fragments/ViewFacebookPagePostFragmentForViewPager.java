/*
 * Shows a Facebook page post through the trending-work page, adding a read-more button and
 * renaming each event for its own activity. newInstance stores the post in the base class's
 * trendingWork field. onAttach then replaces the base parentListener with an adapter that forwards
 * every call to the activity's page-post listener, casting the work back to FacebookPagePost.
 * Because onAttach runs before onCreateView, the adapter is in place when the base page reports
 * onCreateViewComplete.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Activity;
import android.view.View;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FacebookPagePost;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;

/**
 * One Facebook page post in the swipe viewer. A post is a trending work, so the page works the
 * same way, with a read-more button added and the events reported to the page posts activity.
 */
public class ViewFacebookPagePostFragmentForViewPager extends ViewTrendingWorkFragmentForViewPager {

    /**
     * The hosting activity, cast in onAttach; it receives the forwarded events and the read-more
     * clicks.
     */
    ViewFacebookPagePostFragmentForViewPagerListener facebookPagePostListener;

    public static ViewFacebookPagePostFragmentForViewPager newInstance(int positionInViewPager, FacebookPagePost facebookPagePost) {
        ViewFacebookPagePostFragmentForViewPager fragment = new ViewFacebookPagePostFragmentForViewPager();
        fragment.positionInViewPager = positionInViewPager;
        fragment.trendingWork = facebookPagePost;
        return fragment;
    }

    /**
     * Delegates to the base toggle, so the base in-progress guard and server-then-local order
     * apply.
     */
    public void toggleFavoriteStatusOfFacebookPagePost() {
        toggleFavoriteStatusOfTrendingWork();
    }

    @Override
    protected void initializeButtons() {
        // The base call looks up btnReadMore, so it must run before the button is used here.
        super.initializeButtons();
        if (!trendingWork.hasReadMoreButtonText()) {
            return;
        }
        // Without button text, the button keeps whatever visibility the layout gives it.
        btnReadMore.setVisibility(View.VISIBLE);
        btnReadMore.setText(trendingWork.getReadMoreButtonText());
        btnReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookPagePostListener.onReadMoreButtonClicked((FacebookPagePost) trendingWork);
            }
        });
    }

    /**
     * The trending work events of the base page are passed on as the matching page post events.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement the page-post listener, or this cast fails.
        facebookPagePostListener = (ViewFacebookPagePostFragmentForViewPagerListener) activity;
        // This overwrites any listener the base onAttach took from the activity; every cast below
        // holds because newInstance stores a FacebookPagePost as trendingWork.
        parentListener = new ViewTrendingWorkFragmentForViewPagerListener() {
            @Override
            public void onCreateViewComplete(FbbFragment fragment, int position) {
                facebookPagePostListener.onCreateViewComplete(fragment, position);
            }

            @Override
            public int getSelectedViewPagerItemIndex() {
                return facebookPagePostListener.getSelectedViewPagerItemIndex();
            }

            @Override
            public void onOriginalImageLoadingDoneForTrendingWork(TrendingWork trendingWork) {
                facebookPagePostListener.onOriginalImageLoadingDoneForFacebookPagePost((FacebookPagePost) trendingWork);
            }

            @Override
            public void onOriginalImageLoadingErrorForTrendingWork(TrendingWork trendingWork) {
                facebookPagePostListener.onOriginalImageLoadingErrorForFacebookPagePost((FacebookPagePost) trendingWork);
            }

            @Override
            public void onFavoriteWorkRemovedForTrendingWork(TrendingWork trendingWork, FavoriteWork favoriteWork) {
                facebookPagePostListener.onFavoriteWorkRemovedForFacebookPagePost((FacebookPagePost) trendingWork, favoriteWork);
            }

            @Override
            public void onToggleFavoriteTaskOfTrendingWorkInProgress(TrendingWork trendingWork, boolean isToggleFavoriteStatusInProgress) {
                facebookPagePostListener.onToggleFavoriteTaskOfFacebookPagePostInProgress((FacebookPagePost) trendingWork, isToggleFavoriteStatusInProgress);
            }

            @Override
            public void onToggleFavoriteTaskOfTrendingWorkDone(TrendingWork trendingWork, boolean isToggleSuccessful) {
                facebookPagePostListener.onToggleFavoriteTaskOfFacebookPagePostDone((FacebookPagePost) trendingWork, isToggleSuccessful);
            }

            @Override
            public void onFavoriteWorkAddedForTrendingWork(TrendingWork trendingWork, FavoriteWork favoriteWork) {
                facebookPagePostListener.onFavoriteWorkAddedForFacebookPagePost((FacebookPagePost) trendingWork, favoriteWork);
            }
        };
    }

    /**
     * Mirrors the trending-work listener method for method, with page-post types, plus the
     * read-more click.
     */
    public interface ViewFacebookPagePostFragmentForViewPagerListener extends FbbFragmentEvents {
        int getSelectedViewPagerItemIndex();

        void onOriginalImageLoadingDoneForFacebookPagePost(FacebookPagePost facebookPagePost);

        void onOriginalImageLoadingErrorForFacebookPagePost(FacebookPagePost facebookPagePost);

        void onFavoriteWorkRemovedForFacebookPagePost(FacebookPagePost facebookPagePost, FavoriteWork favoriteWork);

        void onToggleFavoriteTaskOfFacebookPagePostInProgress(FacebookPagePost facebookPagePost, boolean isToggleFavoriteStatusInProgress);

        void onToggleFavoriteTaskOfFacebookPagePostDone(FacebookPagePost facebookPagePost, boolean isToggleSuccessful);

        void onFavoriteWorkAddedForFacebookPagePost(FacebookPagePost facebookPagePost, FavoriteWork favoriteWork);

        void onReadMoreButtonClicked(FacebookPagePost facebookPagePost);
    }
}
