/*
 * Shows one trending work as a page of a view pager: a zoomable image or animated GIF, an optional
 * caption, a read-more button that subclasses may show, and a favorite toggle. The full image is
 * not loaded when the view is built. Pager callbacks drive it instead: onSelected, onNearByBefore
 * and onNearByAfter load it, and onNearByBeforeFirst, onNearByAfterFirst and onDestroyView release
 * it, while isRealImageLoaded keeps loads from repeating. Results and progress go through
 * parentListener, which onAttach takes from the activity unless a subclass replaces it. The
 * favorite toggle changes the server first and the local store second.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.FavoriteWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One trending work in the swipe viewer: the zoomable original image (or GIF), its caption, and
 * the favorite toggle, whose progress and results go to the parent activity.
 */
public class ViewTrendingWorkFragmentForViewPager extends FbbFragment {

    /**
     * The position and work are held only in fields, not in an arguments bundle.
     */
    public static ViewTrendingWorkFragmentForViewPager newInstance(int positionInViewPager, TrendingWork trendingWork) {
        ViewTrendingWorkFragmentForViewPager fragment = new ViewTrendingWorkFragmentForViewPager();
        fragment.positionInViewPager = positionInViewPager;
        fragment.trendingWork = trendingWork;
        return fragment;
    }

    /**
     * Public so the host can read which work this page shows.
     */
    public TrendingWork trendingWork;
    /**
     * True while a server toggle is pending; another toggle call in that time returns at once.
     */
    public boolean isToggleFavoriteStatusInProgress = false;
    /**
     * Set as soon as a load starts, so it means loading or loaded; it is cleared by a load error
     * or by cleanup.
     */
    boolean isRealImageLoaded = false;
    boolean isCaptionViewExpanded = false;

    //    Views
    ImageView imgPreview;
    TextView tvCaption;
    Button btnReadMore;
    /**
     * Created on the first successful load, updated on later loads, and set back to null by
     * cleanup.
     */
    PhotoViewAttacher imgPreviewPhotoViewAttacher;
    /**
     * Non-null only after a GIF was decoded; onSelected starts it and onUnselected stops it.
     */
    GifDrawable gifDrawable;

    //    Listener
    ViewTrendingWorkFragmentForViewPagerListener parentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is reused when the pager asks for it again; the image is loaded again when the
        // page is next selected or becomes a neighbour.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflateRootView(inflater, container);
        initialize();
        // Reported only on the first build, after initialize, so the host can use the views.
        parentListener.onCreateViewComplete(this, positionInViewPager);
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_view_trending_work_for_view_pager, container, false);
    }

    @Override
    protected void initialize() {
        isInitialized = true;
        initializeVariables();
        initializeButtons();
        initializeTextViews();
    }

    @Override
    protected void initializeVariables() {
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
    }

    @Override
    protected void initializeButtons() {
        btnReadMore = (Button) rootView.findViewById(R.id.btnReadMore);
    }

    /**
     * A caption shows two lines with clickable links; tapping it shows it in full and tapping again
     * collapses it.
     */
    @Override
    protected void initializeTextViews() {
        tvCaption = (TextView) rootView.findViewById(R.id.tvCaption);
        if (TextUtils.isEmpty(trendingWork.getCaption())) {
            return;
        }
        tvCaption.setVisibility(View.VISIBLE);
        tvCaption.setText(trendingWork.getCaption());
        Linkify.addLinks(tvCaption, Linkify.WEB_URLS);
        tvCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCaptionViewExpanded = !isCaptionViewExpanded;
                tvCaption.setMaxLines(isCaptionViewExpanded ? Integer.MAX_VALUE : 2);
            }
        });
    }

    /**
     * The flag is set before the load starts so neighbour callbacks start only one load; an error
     * clears it so a later callback can retry.
     */
    public boolean loadRealImageIfNotYetLoaded() {
        // Returns true only when this call starts a load; it returns false before the view is
        // built, or while a load is running or done.
        if (imgPreview == null || isRealImageLoaded) {
            return false;
        }
        // Setting the flag before the asynchronous call makes repeated neighbour and select
        // callbacks start only one load.
        isRealImageLoaded = true;
        trendingWork.getOriginalImageAsync(getActivity(), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // After the activity finishes, the result is dropped without touching the views,
                // and the flag stays set.
                if (isActivityFinished()) {
                    return;
                }
                // A GIF is only downloaded to disk, so it is decoded from the file here.
                if (trendingWork.isGif()) {
                    try {
                        gifDrawable = new GifDrawableBuilder().from(trendingWork.getOriginalImageFile()).build();
                    } catch (Exception e) {
                        // A GIF that fails to decode takes the error path, which clears the flag
                        // and reports the error.
                        onFileIconLoadingError();
                        return;
                    }
                    imgPreview.setImageDrawable(gifDrawable);
                } else {
                    imgPreview.setImageBitmap(bitmap);
                }
                // update lets an existing attacher adapt its zoom to the new drawable instead of
                // creating a second attacher.
                if (imgPreviewPhotoViewAttacher != null) {
                    imgPreviewPhotoViewAttacher.update();
                } else {
                    imgPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
                }
                parentListener.onOriginalImageLoadingDoneForTrendingWork(trendingWork);
            }

            @Override
            public void onFileIconLoadingError() {
                isRealImageLoaded = false;
                parentListener.onOriginalImageLoadingErrorForTrendingWork(trendingWork);
            }
        });
        return true;
    }

    /**
     * The work's favorite state is changed on the server first; the local favorites store is
     * updated only after that succeeds.
     */
    public void toggleFavoriteStatusOfTrendingWork() {
        if (isToggleFavoriteStatusInProgress) {
            return;
        }
        setToggleFavoriteStatusInProgress(true);
        // Inverts the current state: a work not yet in favorites is set as favorite, and later
        // added to the local store.
        final boolean newSetAsFavorite = !trendingWork.isAddedToFavorites();
        final FavoriteWorksManager favoriteWorksManager = FavoriteWorksManager.getInstance(getActivity());
        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(trendingWork, newSetAsFavorite, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
                // The in-progress flag and the done callback come before the local store step,
                // whose result is reported separately by the added or removed callback; local
                // failures report nothing.
                setToggleFavoriteStatusInProgress(false);
                parentListener.onToggleFavoriteTaskOfTrendingWorkDone(trendingWork, true);
                if (newSetAsFavorite) {
                    favoriteWorksManager.addTrendingWorkToFavoriteWorksAsync(trendingWork, new FavoriteWorksManager.AddTrendingWorkToFavoriteWorksListener() {
                        @Override
                        public void onAddTrendingWorkToFavoriteWorksSuccessful(FavoriteWork newFavoriteWork) {
                            parentListener.onFavoriteWorkAddedForTrendingWork(trendingWork, newFavoriteWork);
                        }

                        @Override
                        public void onAddTrendingWorkToFavoriteWorksFailed(String failureMessage) {
                        }
                    });
                } else {
                    // The local favorite is found by the work's id.
                    final FavoriteWork favoriteWork = favoriteWorksManager.getFavoriteWorkFromId(trendingWork.getId());
                    favoriteWorksManager.deleteSingleFavoriteWorkFromVaultAsync(favoriteWork, new FavoriteWorksManager.DeleteSingleFavoriteWorkFromVaultListener() {
                        @Override
                        public void onFavoriteWorkDeleteSuccessful() {
                            parentListener.onFavoriteWorkRemovedForTrendingWork(trendingWork, favoriteWork);
                        }

                        @Override
                        public void onFavoriteWorkDeleteError() {
                        }
                    });
                }
            }

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMsg) {
                setToggleFavoriteStatusInProgress(false);
                // The toast is skipped once the activity has finished, but the failed done
                // callback is still sent.
                if (!isActivityFinished()) {
                    FbbUtils.showShortToast(getActivity(), errorMsg);
                }
                parentListener.onToggleFavoriteTaskOfTrendingWorkDone(trendingWork, false);
            }
        });
    }

    /**
     * Each change to the flag is paired with a callback, so the host can show or hide progress.
     */
    private void setToggleFavoriteStatusInProgress(boolean isInProgress) {
        isToggleFavoriteStatusInProgress = isInProgress;
        parentListener.onToggleFavoriteTaskOfTrendingWorkInProgress(trendingWork, isInProgress);
    }

    /**
     * Sets the parent listener only when the activity implements it; a subclass hosted by another
     * activity sets its own.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ViewTrendingWorkFragmentForViewPagerListener) {
            parentListener = (ViewTrendingWorkFragmentForViewPagerListener) activity;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cleanupPhotoViewIfExists();
    }

    /**
     * Blanks the preview and releases the zoom attacher, so the image is loaded again when the page
     * comes near. A large bitmap is recycled when bitmap recycling is enabled.
     */
    public void cleanupPhotoViewIfExists() {
        if (imgPreview == null) {
            return;
        }
        Drawable oldDrawable = imgPreview.getDrawable();
        // The view is blanked before any recycling, so it never draws a recycled bitmap.
        imgPreview.setImageResource(android.R.color.transparent);
        if (oldDrawable instanceof BitmapDrawable && FavoriteWorksManager.getInstance(imgPreview.getContext()).isBitmapRecyclingEnabled()) {
            Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
            // Only bitmaps wider than the medium thumbnail width are recycled; smaller ones are
            // left alone.
            if (oldBitmap != null && oldBitmap.getWidth() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth()) {
                oldBitmap.recycle();
            }
        }
        if (imgPreviewPhotoViewAttacher != null) {
            imgPreviewPhotoViewAttacher.cleanup();
            imgPreviewPhotoViewAttacher = null;
        }
        // Clearing the GIF and the loaded flag lets the next select or neighbour callback load the
        // image again.
        gifDrawable = null;
        isRealImageLoaded = false;
    }

    @Override
    public void onNearByBeforeFirst() {
        cleanupPhotoViewIfExists();
    }

    @Override
    public void onNearByBefore() {
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        // A false result here means no new load started, so an already decoded GIF is restarted
        // instead.
        if (!loadRealImageIfNotYetLoaded() && gifDrawable != null) {
            gifDrawable.start();
        }
    }

    @Override
    public void onUnselected() {
        super.onUnselected();
        // Off-screen pages do not keep animating.
        if (gifDrawable != null) {
            gifDrawable.stop();
        }
    }

    @Override
    public void onNearByAfter() {
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onNearByAfterFirst() {
        cleanupPhotoViewIfExists();
    }

    @Override
    public String toString() {
        // Includes the pager position and the work, for logging.
        return "Fragment @ " + positionInViewPager + " : " + trendingWork;
    }

    /**
     * The page-post fragment mirrors these methods under its own names and forwards them.
     */
    public interface ViewTrendingWorkFragmentForViewPagerListener extends FbbFragmentEvents {
        int getSelectedViewPagerItemIndex();

        void onOriginalImageLoadingDoneForTrendingWork(TrendingWork trendingWork);

        void onOriginalImageLoadingErrorForTrendingWork(TrendingWork trendingWork);

        void onFavoriteWorkRemovedForTrendingWork(TrendingWork trendingWork, FavoriteWork favoriteWork);

        void onToggleFavoriteTaskOfTrendingWorkInProgress(TrendingWork trendingWork, boolean isToggleFavoriteStatusInProgress);

        void onToggleFavoriteTaskOfTrendingWorkDone(TrendingWork trendingWork, boolean isToggleSuccessful);

        void onFavoriteWorkAddedForTrendingWork(TrendingWork trendingWork, FavoriteWork favoriteWork);
    }
}
