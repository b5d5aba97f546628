/*
 * Shows one favorite work as a page of a view pager, with a zoomable preview image and a caption
 * that switches between a 35-character teaser and the full text with clickable web links. The host
 * activity must implement the nested listener: onAttach casts it, and it supplies the selected
 * page index, hears when a page's view is first built, and is told when the full-size image loads
 * or fails. The pager's proximity callbacks manage image memory: selection and the nearest
 * neighbours start an async load of the original image, while the "first" neighbour callbacks drop
 * an oversized bitmap. setCurrentImageIfNecessary is the only place a loaded bitmap is put on
 * screen, and it does so only when this page is within one position of the selected page.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.FavoriteWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewFavoriteWorkFragmentForViewPager extends FbbFragment {

    /**
     * Position and work are written straight into fields; the arguments bundle is attached but
     * left empty.
     */
    public static ViewFavoriteWorkFragmentForViewPager newInstance(int positionInViewPager, FavoriteWork favoriteWork) {
        ViewFavoriteWorkFragmentForViewPager fragment = new ViewFavoriteWorkFragmentForViewPager();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.positionInViewPager = positionInViewPager;
        fragment.favoriteWork = favoriteWork;
        return fragment;
    }

    /**
     * Read by the caption and image code, so it must be set before the view is created.
     */
    public FavoriteWork favoriteWork;
    protected FavoriteWorksManager favoriteWorksManager;
    Handler loadRealImageHandler = null;
    Runnable loadRealImageRunnable = null;

    //    Views
    View flCaptionContainer;
    ImageView imgExpandCaption, imgPreview;
    TextView tvCaption;
    /**
     * Created after the first successful original-image load and only updated on later loads; both
     * attachers wrap the same imgPreview.
     */
    PhotoViewAttacher imgPreviewPhotoViewAttacher;
    /**
     * Created when a load is requested while one is already marked loaded, and released in
     * cleanupPhotoViewIfExists.
     */
    PhotoViewAttacher imgRealPreviewPhotoViewAttacher;

    //    Listener
    ViewFavoriteWorkFragmentForViewPagerListener parentListener;

    //    Runtime
    boolean isCaptionViewExpanded = false;
    /**
     * Set to true when a load starts, not when it finishes, so repeated proximity callbacks do not
     * queue duplicate loads. It is reset on load error, on cleanup, and when a neighbour callback
     * drops a large bitmap.
     */
    public boolean isRealImageLoaded = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment that kept its rootView returns the same views with the preview cleared. It
        // skips initialize and does not call onCreateViewComplete again.
        if (rootView != null) {
            imgPreview.setImageResource(R.color.transparent);
            return rootView;
        }
        rootView = inflateRootView(inflater, container);
        initialize();
        parentListener.onCreateViewComplete(this, positionInViewPager);
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_view_favorite_work_for_view_pager, container, false);
    }

    @Override
    protected void initialize() {
        // Buttons are set up before text views because initializeTextViews hides imgExpandCaption
        // and calls updateCaptionView, which uses flCaptionContainer and imgExpandCaption.
        isInitialized = true;
        initializeVariables();
        initializeButtons();
        initializePreviewImageArea();
        initializeTextViews();
    }

    @Override
    protected void initializeButtons() {
        flCaptionContainer = rootView.findViewById(R.id.flCaptionContainer);
        imgExpandCaption = (ImageView) rootView.findViewById(R.id.imgExpandCaption);
        imgExpandCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // XOR with true flips the flag, so each tap on the icon toggles between the
                // expanded and collapsed captions.
                ViewFavoriteWorkFragmentForViewPager.this.isCaptionViewExpanded ^= true;
                updateCaptionView();
            }
        });
    }

    @Override
    protected void initializeTextViews() {
        tvCaption = (TextView) rootView.findViewById(R.id.tvCaption);
        tvCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on a collapsed caption always expands it. A tap on an expanded caption
                // collapses it only if the caption is under 300 characters, so longer captions
                // close only through the icon.
                if (!isCaptionViewExpanded) {
                    isCaptionViewExpanded ^= true;
                    updateCaptionView();
                } else {
                    if (("" + favoriteWork.getCaption()).length() < 300) {
                        isCaptionViewExpanded ^= true;
                        updateCaptionView();
                    }
                }
            }
        });
        // A null or empty caption hides the caption's parent container, and no link setup or
        // rendering runs.
        if (TextUtils.isEmpty(favoriteWork.getCaption())) {
            ((View) tvCaption.getParent()).setVisibility(View.GONE);
        } else {
            tvCaption.setMovementMethod(LinkMovementMethod.getInstance());
            tvCaption.setLinksClickable(true);
            // Captions under 35 characters start expanded with no toggle icon. A caption of
            // exactly 35 characters keeps the icon, but its collapsed form is not shortened.
            if (favoriteWork.getCaption().length() < 35) {
                imgExpandCaption.setVisibility(View.GONE);
                isCaptionViewExpanded = true;
            }
            updateCaptionView();
        }
    }

    /**
     * Renders the caption from isCaptionViewExpanded. Expanded shows the full text in the primary
     * color, with a 40dp down-arrow icon and the darker caption background. Collapsed shows a
     * shortened text in the secondary color, with a 20dp icon and the lighter background. Both
     * forms linkify web URLs, which respond to taps through the LinkMovementMethod set in
     * initializeTextViews.
     */
    protected void updateCaptionView() {
        String fullCaption = favoriteWork.getCaption();
        if (isCaptionViewExpanded) {
            SpannableString smallCaptionSpannable = new SpannableString(fullCaption);
            Linkify.addLinks(smallCaptionSpannable, Linkify.WEB_URLS);
            tvCaption.setText(smallCaptionSpannable);
            imgExpandCaption.setImageResource(R.drawable.ic_arrow_down_black);
            ViewGroup.LayoutParams params = imgExpandCaption.getLayoutParams();
            params.height = FbbUtils.convertDpToPixels(getActivity(), 40);
            params.width = FbbUtils.convertDpToPixels(getActivity(), 40);
            imgExpandCaption.setLayoutParams(params);
            tvCaption.setTextColor(getResources().getColor(R.color.primary_text));
            flCaptionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacityDarkestForCaptionExpandedView));
        } else {
            // For example, a 50-character caption becomes its first 35 characters plus " ...", 39
            // characters in all, and gets the plus icon. Captions of 35 characters or fewer keep
            // their full text and whatever icon image was last set.
            if (fullCaption.length() > 35) {
                String captionSmall = fullCaption.substring(0, 35) + " ...";
                fullCaption = captionSmall;
                imgExpandCaption.setImageResource(R.drawable.ic_plus_black);
            }
            ViewGroup.LayoutParams params = imgExpandCaption.getLayoutParams();
            params.height = FbbUtils.convertDpToPixels(getActivity(), 20);
            params.width = FbbUtils.convertDpToPixels(getActivity(), 20);
            imgExpandCaption.setLayoutParams(params);
            SpannableString str = new SpannableString(fullCaption);
            Linkify.addLinks(str, Linkify.WEB_URLS);
            tvCaption.setText(str);
            tvCaption.setTextColor(getResources().getColor(R.color.secondary_text));
            flCaptionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacity));
        }
    }

    @Override
    protected void initializeVariables() {
        favoriteWorksManager = FavoriteWorksManager.getInstance(getActivity());
    }

    private void initializePreviewImageArea() {
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
        // Starts empty; the image arrives only through setCurrentImageIfNecessary.
        imgPreview.setImageBitmap(null);
    }

    /**
     * Returns true only when the given bitmap ends up displayed. When the manager enables
     * recycling, the bitmap currently shown is first detached. It is then recycled only if it is
     * wider or taller than the GOOD thumbnail size; smaller bitmaps are left alone.
     */
    public boolean setCurrentImageIfNecessary(Bitmap bitmap) {
        if (FavoriteWorksManager.getInstance(getActivity()).isBitmapRecyclingEnabled()) {
            try {
                Drawable oldDrawable = imgPreview.getDrawable();
                if (oldDrawable != null) {
                    if (oldDrawable instanceof BitmapDrawable) {
                        Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
                        if (oldBitmap != null) {
                            if (!oldBitmap.isRecycled()) {
                                // The view is cleared before recycling so it never draws a
                                // recycled bitmap.
                                imgPreview.setImageResource(android.R.color.transparent);
                                if (oldBitmap.getWidth() > FileIconLoader.THUMBNAIL_SIZE.GOOD.getWidth() || oldBitmap.getHeight() > FileIconLoader.THUMBNAIL_SIZE.GOOD.getHeight()) {
                                    log("\n ** old bitmap recycled : " + oldBitmap + " || " + favoriteWork.getUniqueId() + " -- " + positionInViewPager + " : " + Size.from(oldBitmap));
                                    oldBitmap.recycle();
                                } else {
                                    log("\n ** skipping old bitmap recycle : " + oldBitmap + " || " + Size.from(oldBitmap));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log("Excep : setCurrentImageIfNecessary  : " + bitmap + " || " + e);
                e.printStackTrace();
            }
        }
        // Passing null is how callers clear the page. It shows transparency and returns false
        // without asking the listener for the selected page.
        if (bitmap == null) {
            try {
                imgPreview.setImageResource(android.R.color.transparent);
                return false;
            } catch (Exception e) {
                log("Excep : setCurrentImageIfNecessary  : " + bitmap + " || " + e);
                e.printStackTrace();
            }
        }
        try {
            int currentSelectedIndex = parentListener.getSelectedViewPagerItemIndex();
            // For example, if page 5 is selected, pages 4, 5 and 6 show the bitmap, while page 7
            // (distance 2) is cleared and returns false. Its caller then recycles the bitmap.
            if (Math.abs(currentSelectedIndex - positionInViewPager) <= 1) {
                if (bitmap == null || bitmap.isRecycled()) {
                    imgPreview.setImageResource(android.R.color.transparent);
                    return false;
                }
                imgPreview.setImageBitmap(bitmap);
                return true;
            } else {
                imgPreview.setImageResource(android.R.color.transparent);
                log("setCurrentImageIfNecessary ignoring : " + Math.abs(currentSelectedIndex - positionInViewPager));
            }
        } catch (Exception e) {
            log("Excep : setCurrentImageIfNecessary  : " + bitmap + " || " + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when a new async load of the original image was started. It returns false
     * when the view is not built yet or a load is already marked. The flag is set before the
     * request so callbacks arriving during the load do not start another.
     */
    public boolean loadRealImageIfNotYetLoaded() {
        if (imgPreview == null) {
            return false;
        }
        if (!isRealImageLoaded) {
            isRealImageLoaded = true;
            favoriteWork.getOriginalImageAsync(getActivity(), new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    // If the activity has finished, the delivered bitmap is recycled and dropped
                    // without touching views or the listener.
                    if (isActivityFinished()) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        return;
                    }
                    if (setCurrentImageIfNecessary(bitmap)) {
                        if (imgPreviewPhotoViewAttacher != null) {
                            imgPreviewPhotoViewAttacher.update();
                        } else {
                            imgPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
                        }
                        originalImageLoadingDone();
                    } else {
                        // A bitmap that was not displayed is recycled here. The error path then
                        // resets the flag, so a later proximity callback retries the load.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        onFileIconLoadingError();
                    }
                }

                @Override
                public void onFileIconLoadingError() {
                    isRealImageLoaded = false;
                    originalImageLoadingFailed();
                }

            });
            return true;
        } else if (imgRealPreviewPhotoViewAttacher == null) {
            imgRealPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
        }
        return false;
    }

    private void originalImageLoadingDone() {
        parentListener.onOriginalImageLoadingDoneForFavoriteWork(favoriteWork);
    }

    private void originalImageLoadingFailed() {
        parentListener.onOriginalImageLoadingErrorForFavoriteWork(favoriteWork);
    }

    /**
     * The host activity must implement the listener interface, or attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            parentListener = (ViewFavoriteWorkFragmentForViewPagerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FbbFragmentEvents");
        }
    }

    /**
     * Clears the preview, recycling a large bitmap if recycling is enabled, and resets the loaded
     * flag so a recreated view loads the original again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log("onDestroyView tw : " + positionInViewPager);
        cleanupPhotoViewIfExists();
        if (loadRealImageHandler != null) {
            loadRealImageHandler.removeCallbacksAndMessages(null);
            loadRealImageHandler = null;
        }
    }

    /**
     * Errors are logged and swallowed so a view teardown is not interrupted.
     */
    public void cleanupPhotoViewIfExists() {
        try {
            setCurrentImageIfNecessary(null);
            isRealImageLoaded = false;
            if (imgRealPreviewPhotoViewAttacher != null) {
                imgRealPreviewPhotoViewAttacher.cleanup();
                imgRealPreviewPhotoViewAttacher = null;
            }
        } catch (Exception e) {
            log("Error in cleanupPhotoViewIfExists : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Frees memory for the page just beyond the near neighbours. It drops the shown bitmap only if
     * a real image was marked loaded and the bitmap is wider or taller than the MEDIUM thumbnail
     * size. It then clears the flag so that coming back near triggers a reload.
     */
    @Override
    public void onNearByBeforeFirst() {
        log("onNearByBeforeFirst : " + isRealImageLoaded);
        if (isRealImageLoaded) {
            Drawable oldDrawable = imgPreview.getDrawable();
            if (oldDrawable != null && oldDrawable instanceof BitmapDrawable) {
                Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    if (oldBitmap.getWidth() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth() || oldBitmap.getHeight() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight()) {
                        log("onNearByBeforeFirst going to recycle : " + isRealImageLoaded);
                        setCurrentImageIfNecessary(null);
                        isRealImageLoaded = false;
                    }
                }
            }
        }
    }

    /**
     * Immediate neighbours preload the original image so it is ready when swiped to.
     */
    @Override
    public void onNearByBefore() {
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        log("onSelected : " + positionInViewPager);
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onUnselected() {
        super.onUnselected();
    }

    @Override
    public void onNearByAfter() {
        loadRealImageIfNotYetLoaded();
    }

    /**
     * Mirrors onNearByBeforeFirst for the page on the other side of the selection.
     */
    @Override
    public void onNearByAfterFirst() {
        log("onNearByAfterFirst : " + isRealImageLoaded);
        if (isRealImageLoaded) {
            Drawable oldDrawable = imgPreview.getDrawable();
            if (oldDrawable != null && oldDrawable instanceof BitmapDrawable) {
                Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    if (oldBitmap.getWidth() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth() || oldBitmap.getHeight() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight()) {
                        log("onNearByAfterFirst going to recycle : " + isRealImageLoaded);
                        setCurrentImageIfNecessary(null);
                        isRealImageLoaded = false;
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Fragment @ " + positionInViewPager + " : " + favoriteWork;
    }

    /**
     * Implemented by the host activity. getSelectedViewPagerItemIndex is queried each time a
     * non-null image is offered to a page.
     */
    public interface ViewFavoriteWorkFragmentForViewPagerListener extends FbbFragmentEvents {
        void onOriginalImageLoadingDoneForFavoriteWork(FavoriteWork favoriteWork);

        void onOriginalImageLoadingErrorForFavoriteWork(FavoriteWork favoriteWork);

        int getSelectedViewPagerItemIndex();
    }
}
