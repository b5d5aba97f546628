/*
 * A ViewPager page that shows one exported editor image. A still image is loaded asynchronously at
 * HIGH thumbnail size into a pinch-zoom view, and an animated image is decoded from its original
 * file into a GIF view. Pager callbacks (onSelected and the near-by variants) decide when the real
 * image is loaded, when a GIF starts or stops, and when a large bitmap is dropped to save memory.
 * The host activity must implement the nested listener: it is cast in onAttach, notified in
 * onCreateView, and asked for the selected page index. A caption strip switches between a
 * 35-character collapsed view and a full, linkified view.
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
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TrendingWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifOptions;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewExportedEditorImageFragmentForViewPager extends FbbFragment {

    /**
     * Looked up from the activity in initializeVariables, so it stays null until the view is first
     * created.
     */
    protected ExportedEditorImagesManager exportedEditorImagesManager;
    /**
     * exported editor image object
     */
    public ExportedEditorImage exportedEditorImage;
    ImageView imgExpandCaption;
    ImageView imgPreview;
    GifImageView imgPreview_Gif;
    Handler loadRealImageHandler = null;
    Runnable loadRealImageRunnable = null;
    TextView tvCaption;
    /**
     * The first is created by the thumbnail callback, the second when a load is requested after
     * the image is already loaded; only the second is released in cleanupPhotoViewIfExists.
     */
    PhotoViewAttacher imgPreviewPhotoViewAttacher, imgRealPreviewPhotoViewAttacher;
    ViewExportedEditorImageFragmentForViewPagerListener parentListener;
    View flCaptionContainer;
    /**
     * False shows the caption cut to 35 characters; true shows the full text.
     */
    boolean isCaptionViewExpanded = false;
    /**
     * Set before any loading work starts so repeated pager callbacks do not start a second load.
     * It is reset on a load error, when a large bitmap is dropped, and when a cached root view is
     * reused.
     */
    public boolean isRealImageLoaded = false;
    /**
     * Kept so the animation can be started and stopped later by the selection callbacks.
     */
    GifDrawable gifFromPath = null;

    /**
     * Position and image are stored straight into fields; the arguments bundle is left empty.
     */
    public static ViewExportedEditorImageFragmentForViewPager newInstance(int positionInViewPager, ExportedEditorImage exportedEditorImage) {
        ViewExportedEditorImageFragmentForViewPager fragmentFirst = new ViewExportedEditorImageFragmentForViewPager();
        Bundle args = new Bundle();
        fragmentFirst.setArguments(args);

        fragmentFirst.positionInViewPager = positionInViewPager;
        fragmentFirst.exportedEditorImage = exportedEditorImage;

        return fragmentFirst;
    }


    public ViewExportedEditorImageFragmentForViewPager() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached root view is reused. The image is cleared and the flag reset so the next
        // selection reloads it, and onCreateViewComplete is not sent again on this path.
        if (rootView != null) {

            imgPreview.setImageResource(R.color.transparent);
            isRealImageLoaded = false;
            return rootView;
        } else {
            rootView = inflateRootView(inflater, container);


            initialize();


            // parentListener was set in onAttach, which runs before onCreateView.
            parentListener.onCreateViewComplete(this, positionInViewPager);

            return rootView;
        }
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_view_exported_editor_image_for_view_pager, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        isInitialized = true;

        // Order matters: initializeTextViews calls updateCaptionView, which uses imgExpandCaption
        // and flCaptionContainer, so initializeButtons must run first.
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
            public void onClick(View v) {

                // The arrow button always toggles, whatever the caption length.
                isCaptionViewExpanded = !isCaptionViewExpanded;

                updateCaptionView();
            }


        });

    }

    @Override
    protected void initializeTextViews() {
        tvCaption = (TextView) rootView.findViewById(R.id.tvCaption);
        tvCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a collapsed caption always expands it. An expanded caption collapses
                // only if it is under 300 characters, e.g. 120 characters collapses but 450 stays
                // expanded and only the arrow collapses it. The "" + prefix turns a null caption
                // into "null" rather than throwing.
                if (!isCaptionViewExpanded) {

                    isCaptionViewExpanded = !isCaptionViewExpanded;

                    updateCaptionView();
                } else {
                    if (("" + exportedEditorImage.getCaption()).length() < 300) {
                        isCaptionViewExpanded = !isCaptionViewExpanded;

                        updateCaptionView();
                    }
                }

            }


        });
        // A null or empty caption hides the whole caption container, so updateCaptionView is never
        // run here with a null caption.
        if (TextUtils.isEmpty(exportedEditorImage.getCaption())) {
            ((View) tvCaption.getParent()).setVisibility(View.GONE);
        } else {

            tvCaption.setMovementMethod(LinkMovementMethod.getInstance());
            tvCaption.setLinksClickable(true);

            // A caption under 35 characters already fits the collapsed limit, so the arrow is
            // hidden and the caption is shown expanded, with the expanded colours.
            if (exportedEditorImage.getCaption().length() < 35) {
                imgExpandCaption.setVisibility(View.GONE);

                isCaptionViewExpanded = true;
            }
            updateCaptionView();
        }
    }


    /**
     * Expanded: the full caption with web links, a 40dp down arrow, primary text colour and a
     * darker background. Collapsed: the caption with a 20dp button, secondary text colour and a
     * lighter background. Links are added in both cases so URLs inside the shown text stay
     * tappable through the LinkMovementMethod set earlier.
     */
    protected void updateCaptionView() {
        String newStr = exportedEditorImage.getCaption();
        if (isCaptionViewExpanded) {

            SpannableString spannableString = new SpannableString(newStr);
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            tvCaption.setText(spannableString);

            imgExpandCaption.setImageResource(R.drawable.ic_arrow_down_black);
            ViewGroup.LayoutParams params = imgExpandCaption.getLayoutParams();
            params.height = FbbUtils.convertDpToPixels(getActivity(), 40);
            params.width = FbbUtils.convertDpToPixels(getActivity(), 40);
            imgExpandCaption.setLayoutParams(params);

            tvCaption.setTextColor(getResources().getColor(R.color.primary_text));
            flCaptionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacityDarkestForCaptionExpandedView));

        } else {

            int ratioLimit = 35;

            // Example: a 50-character caption becomes its first 35 characters plus " ...", 39
            // characters in all. At 35 characters or fewer nothing is cut and the icon is left as
            // it was.
            if (newStr.length() > ratioLimit) {
                newStr = newStr.substring(0, ratioLimit) + " ...";
                imgExpandCaption.setImageResource(R.drawable.ic_plus_black);
            }

            ViewGroup.LayoutParams params = imgExpandCaption.getLayoutParams();
            params.height = FbbUtils.convertDpToPixels(getActivity(), 20);
            params.width = FbbUtils.convertDpToPixels(getActivity(), 20);
            imgExpandCaption.setLayoutParams(params);

            SpannableString spannableString = new SpannableString(newStr);
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            tvCaption.setText(spannableString);

            tvCaption.setTextColor(getResources().getColor(R.color.secondary_text));
            flCaptionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacity));

        }

    }


    @Override
    protected void initializeVariables() {
        exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getActivity());
    }

    private void initializePreviewImageArea() {
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
        imgPreview_Gif = (GifImageView) rootView.findViewById(R.id.imgPreview_Gif);

        // The preview starts blank; the real image arrives only through
        // loadRealImageIfNotYetLoaded.
        imgPreview.setImageBitmap(null);
    }


    /**
     * When bitmap recycling is on, the bitmap now shown is first detached and recycled, unless it
     * fits within the GOOD thumbnail size in both dimensions. A null argument then just clears the
     * view and returns false. Otherwise the new bitmap is shown only if this page is at most one
     * step from the selected page. Returns true only when the bitmap was actually shown.
     */
    public boolean setCurrentImageIfNecessary(Bitmap realImageBitmap) {

        if (TrendingWorksManager.getInstance(getActivity()).isBitmapRecyclingEnabled()) {

            try {
                Drawable imgDrawable = imgPreview.getDrawable();

                if (imgDrawable != null) {
                    if (imgDrawable instanceof BitmapDrawable) {

                        Bitmap oldBitmap = ((BitmapDrawable) imgDrawable).getBitmap();

                        if (oldBitmap != null && !oldBitmap.isRecycled()) {
                            // The view is cleared before recycle() so it never keeps drawing a
                            // recycled bitmap.
                            imgPreview.setImageResource(android.R.color.transparent);

                            //do not recyle small - thumbnails
                            if (oldBitmap.getWidth() <= FileIconLoader.THUMBNAIL_SIZE.GOOD.getWidth() && oldBitmap.getHeight() <= FileIconLoader.THUMBNAIL_SIZE.GOOD.getHeight()) {
                                log("\n ** skipping old bitmap recycle : " + oldBitmap + " || " + Size.from(oldBitmap));
                            } else {
                                //recycle now
                                log("\n ** old bitmap recycled : " + oldBitmap + " || " + exportedEditorImage.getUniqueId() + " -- " + positionInViewPager + " : " + Size.from(oldBitmap));
                                oldBitmap.recycle();
                            }
                        }
                    }
                }
            } catch (Exception error) {
                log("Excep : setCurrentImageIfNecessary  : " + realImageBitmap + " || " + error);
                error.printStackTrace();
            }
        }

        // This path returns false from inside the try; the later block is reached only if clearing
        // the view throws.
        if (realImageBitmap == null) {
            try {
                imgPreview.setImageResource(android.R.color.transparent);
                return false;
            } catch (Exception error) {
                log("Excep : setCurrentImageIfNecessary  : " + realImageBitmap + " || " + error);
                error.printStackTrace();
            }
        }

        try {
            int myPositionInPager = parentListener.getSelectedViewPagerItemIndex();

            // Example: with page 5 selected, pages 4 to 6 take the bitmap, while page 7 (distance
            // 2) is cleared and gets false.
            if (Math.abs(myPositionInPager - positionInViewPager) <= 1) {
                if (realImageBitmap != null && !realImageBitmap.isRecycled()) {

                    imgPreview.setImageBitmap(realImageBitmap);

                    return true;
                } else {
                    imgPreview.setImageResource(android.R.color.transparent);
                    return false;
                }
            } else {

                imgPreview.setImageResource(android.R.color.transparent);


                log("setCurrentImageIfNecessary ignoring : " + Math.abs(myPositionInPager - positionInViewPager));
            }
        } catch (Exception error) {
            log("Excep : setCurrentImageIfNecessary  : " + realImageBitmap + " || " + error);
            error.printStackTrace();
        }

        // Reached when the page is out of range or an exception was caught.
        return false;
    }


    /**
     * Returns false when the view is not created yet, or when the image is already loaded. In that
     * second case it only makes sure a zoom attacher is on imgPreview and restarts a GIF.
     * Otherwise it marks the image loaded and starts loading it, returning true. The GIF is
     * decoded synchronously and the still image is requested asynchronously.
     */
    public boolean loadRealImageIfNotYetLoaded() {

        if (imgPreview == null) {
            return false;
        }

        if (isRealImageLoaded) {

            if (imgRealPreviewPhotoViewAttacher == null) {
                imgRealPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
            }

            if (exportedEditorImage.hasAnimation()) {
                if (gifFromPath != null) {
                    gifFromPath.start();
                }
            }


            return false;
        }

        // Set before the async request so callbacks that arrive before it finishes do not queue a
        // duplicate load.
        isRealImageLoaded = true;


        if (exportedEditorImage.hasAnimation()) {
            log("Loading gif animation");
            //animated gif
            imgPreview_Gif.setVisibility(View.VISIBLE);

            try {
                GifOptions options = new GifOptions();
                // Decodes from the original file with default GifOptions; any failure is caught
                // below.
                gifFromPath = new GifDrawableBuilder().from(exportedEditorImage.getOriginalImageFile()).options(options).build();
                imgPreview_Gif.setImageDrawable(gifFromPath);

            } catch (Exception e) {
                e.printStackTrace();
                // Reset so a later pager callback tries the decode again.
                isRealImageLoaded = false;
            }

        } else {
            log("Loading normal image");

            imgPreview.setVisibility(View.VISIBLE);

            // The callback sets the bitmap, then refreshes the existing zoom attacher so it
            // re-measures the new drawable, or creates one the first time.
            exportedEditorImage.getThumbnailAsync(getActivity(), FileIconLoader.THUMBNAIL_SIZE.HIGH, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap loadedIcon) {
                    imgPreview.setImageBitmap(loadedIcon);


                    if (imgPreviewPhotoViewAttacher != null) {
                        imgPreviewPhotoViewAttacher.update();
                    } else {
                        imgPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 10);

                }

                @Override
                public void onFileIconLoadingError() {
                    // Reset so a later pager callback retries the load.
                    isRealImageLoaded = false;
                }
            });
        }


        return true;
    }

    /**
     * Forwards success for this page's image to the host listener.
     */
    private void originalImageLoadingDone() {
        parentListener.onOriginalImageLoadingDoneForExportedEditorImage(exportedEditorImage);
    }

    /**
     * Forwards failure for this page's image to the host listener.
     */
    private void originalImageLoadingFailed() {
        parentListener.onOriginalImageLoadingErrorForExportedEditorImage(exportedEditorImage);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; if it does not, attaching fails with
            // a ClassCastException.
            parentListener = (ViewExportedEditorImageFragmentForViewPagerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FbbFragmentEvents");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        log("onDestroyView tw : " + positionInViewPager);


        // Clears the preview, which also recycles a large bitmap when recycling is on, and
        // releases the zoom attacher.
        cleanupPhotoViewIfExists();


        //cleanup any scheduled tasks for this fragment in handler
        if (loadRealImageHandler != null) {
            // A null token removes every pending callback and message on this handler.
            loadRealImageHandler.removeCallbacksAndMessages(null);
            loadRealImageHandler = null;
        }
    }

    /**
     * Errors are logged and swallowed, so view teardown continues even if clearing the image or
     * the attacher throws.
     */
    public void cleanupPhotoViewIfExists() {
        try {

            setCurrentImageIfNecessary(null);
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
     * Acts only when the real image is loaded. A GIF is stopped but kept. A still bitmap larger
     * than the MEDIUM thumbnail size in either dimension is dropped, and the flag is reset so a
     * later callback reloads it. A bitmap within MEDIUM in both dimensions is kept.
     */
    @Override
    public void onNearByBeforeFirst() {
        log("onNearByBeforeFirst : " + isRealImageLoaded);

        if (isRealImageLoaded) {

            if (exportedEditorImage.hasAnimation()) {
                if (gifFromPath != null) {
                    gifFromPath.stop();
                }
            } else {

                Drawable imgDrawable = imgPreview.getDrawable();

                if (imgDrawable != null) {
                    if (imgDrawable instanceof BitmapDrawable) {

                        Bitmap oldBitmap = ((BitmapDrawable) imgDrawable).getBitmap();

                        if (oldBitmap != null && !oldBitmap.isRecycled()) {
                            //do not recyle small - thumbnails
                            if (oldBitmap.getWidth() <= FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth() && oldBitmap.getHeight() <= FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight()) {
                            } else {
                                //recycle now
                                log("onNearByBeforeFirst going to recycle : " + isRealImageLoaded);
                                setCurrentImageIfNecessary(null);
                                isRealImageLoaded = false;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNearByBefore() {
        // Only still images are loaded from this side; a GIF here is not decoded until another
        // callback asks for it.
        if (!exportedEditorImage.hasAnimation()) {
            loadRealImageIfNotYetLoaded();
        }
    }

    @Override
    public void onSelected() {
        super.onSelected();

        log("onSelected : " + positionInViewPager);
        // Loads the image if needed; if it is already loaded, this restarts a stopped GIF.
        loadRealImageIfNotYetLoaded();

    }

    @Override
    public void onUnselected() {
        super.onUnselected();

        // Only a loaded GIF is paused; a still image is left on screen.
        if (isRealImageLoaded)
            if (exportedEditorImage.hasAnimation()) {
                if (gifFromPath != null) {
                    gifFromPath.stop();
                }
            }
    }

    @Override
    public void onNearByAfter() {
        // Unlike onNearByBefore, this loads animated images too, so a GIF is decoded here without
        // being started.
        loadRealImageIfNotYetLoaded();
    }


    /**
     * Same rule as onNearByBeforeFirst: a loaded GIF is stopped, and a still bitmap larger than
     * MEDIUM in either dimension is dropped so it reloads later.
     */
    @Override
    public void onNearByAfterFirst() {
        log("onNearByAfterFirst : " + isRealImageLoaded);

        if (isRealImageLoaded) {

            if (exportedEditorImage.hasAnimation()) {
                if (gifFromPath != null) {
                    gifFromPath.stop();
                }
            } else {

                Drawable imgDrawable = imgPreview.getDrawable();

                if (imgDrawable != null) {
                    if (imgDrawable instanceof BitmapDrawable) {

                        Bitmap oldBitmap = ((BitmapDrawable) imgDrawable).getBitmap();

                        if (oldBitmap != null && !oldBitmap.isRecycled()) {
                            //do not recyle small - thumbnails
                            if (oldBitmap.getWidth() <= FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth() && oldBitmap.getHeight() <= FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight()) {
                            } else {
                                //recycle now
                                log("onNearByAfterFirst going to recycle : " + isRealImageLoaded);
                                setCurrentImageIfNecessary(null);
                                isRealImageLoaded = false;
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public String toString() {
        return "Fragment @ " + positionInViewPager + " : " + exportedEditorImage;
    }


    /**
     * Implemented by the host activity. getSelectedViewPagerItemIndex is what
     * setCurrentImageIfNecessary compares this page's position against.
     */
    public interface ViewExportedEditorImageFragmentForViewPagerListener extends FbbFragmentEvents
    {
        int getSelectedViewPagerItemIndex();

        void onOriginalImageLoadingDoneForExportedEditorImage(ExportedEditorImage exportedEditorImage);

        void onOriginalImageLoadingErrorForExportedEditorImage(ExportedEditorImage exportedEditorImage);
    }

}
