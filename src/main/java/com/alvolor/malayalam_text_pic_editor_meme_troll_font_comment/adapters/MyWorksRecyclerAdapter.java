/*
 * Lists exported works in a staggered grid, inserts full-width banner ad rows among them, and can
 * swap the whole list for a single error row. getItemCount, getItemViewType and getItemAtPosition
 * share one layout: when ads are on, each position whose value mod 10 is 2 is an ad, and a work's
 * list index is its position minus the ads before it. The isError flag overrides all three,
 * producing one error row; setToErrorMode and setToNormalMode flip it and rebind. Work rows
 * forward clicks to the listener and load thumbnails asynchronously. Ad rows build an AdMob banner
 * once per holder and only load it again after a failure.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbViewHolder;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

public class MyWorksRecyclerAdapter extends RecyclerView.Adapter<MyWorksRecyclerAdapter.MyWorkViewHolderBase>{
    /**
     * The caller's own list, read directly for counts and lookups.
     */
    private ArrayList<ExportedEditorImage> myWorks;
    private LayoutInflater inflater;
    Activity parentActivity;
    RecyclerView recyclerView;
    private final int itemViewCacheSize;
    private MyWorksRecyclerAdapterListener listener;

    public boolean areAdsEnabled = true;

    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_AD = 2;
    private final int VIEW_TYPE_ERROR = 4;

    boolean isError = false;

    public MyWorksRecyclerAdapter(Activity parentActivity, ArrayList<ExportedEditorImage> myWorks, RecyclerView recyclerView,
                                  final int itemViewCacheSize,
                                  MyWorksRecyclerAdapterListener listener) {
        this.myWorks = myWorks;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;
        // Ads are turned off if the user has had interstitials removed or in-stream banner ads are
        // disabled; this is only checked here, at construction.
        this.areAdsEnabled = !(UserRegistrationManager.getInstance(parentActivity).isInterstitialRemoved());

        if (!AdNetworkManager.areInStreamBannerAdsEnabled(parentActivity))
            this.areAdsEnabled = false;

        // Passing -1 keeps the RecyclerView's default view cache size.
        if(itemViewCacheSize != -1)
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
    }

    @Override
    public MyWorkViewHolderBase onCreateViewHolder (ViewGroup parent, final int viewType) {

        MyWorkViewHolderBase viewHolder = null;

        View itemView;
        // An unknown view type leaves viewHolder null.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                itemView = inflater.inflate(R.layout.item_my_work, parent, false);
                viewHolder = new MyWorkViewHolder(this, itemView, listener);
                break;
            case VIEW_TYPE_AD:
                itemView = inflater.inflate(R.layout.item_my_work_ad, parent, false);
                viewHolder = new MyWorkViewHolderForAd(this, itemView, listener);
                break;
            case VIEW_TYPE_ERROR:
                itemView = inflater.inflate(R.layout.item_my_work_error, parent, false);
                viewHolder = new MyWorkViewHolderForError(this, itemView, listener);
        }


        return viewHolder;
    }

    @Override
    public void onBindViewHolder (final MyWorkViewHolderBase holder, final int position) {

        if(holder instanceof MyWorkViewHolder) {
            ExportedEditorImage objMyWorksFile = getItemAtPosition(position);
            MyWorkViewHolder actualViewHolder = (MyWorkViewHolder) holder;
            actualViewHolder.setExportedEditorImage(objMyWorksFile);

            // regular items take a single column of the staggered grid
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams())
                    .setFullSpan(false);


        } else if(holder instanceof MyWorkViewHolderForAd) {
            MyWorkViewHolderForAd actualViewHolder = (MyWorkViewHolderForAd) holder;
            // Called on every bind, but the holder returns early once a load has started, so
            // scrolling back does not request a new ad.
            actualViewHolder.startLoadingAdmobAds();


            // ad views span all columns
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams())
                    .setFullSpan(true);

        }
        else if(holder instanceof MyWorkViewHolderForError) {
            // the error view spans all columns
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams())
                    .setFullSpan(true);

        }
    }


    @Override
    public int getItemCount() {

        // In error mode the list is just the single error row, whatever myWorks holds.
        if (isError) {
            return 1;
        }

        int oldSize = myWorks.size();

        if (!areAdsEnabled) {
            return oldSize;
        }


        int newItemCount = oldSize;

        // if there are no items, don't show ad view
        if (oldSize > 0) {
            // Ads sit at positions 2, 12, 22 and so on, so an ad follows the first 2 works and then
            // every 9 works, and only when a work comes after it. Examples: 13 works give
            // 13 + 2 = 15 rows, 12 works give 14, and 2 works give 2.
            if (oldSize > 2) {
                // With 11 works, (11 - 3) / 9 + 1 = 1 ad gives 12 rows; a second ad at position 12
                // would need a 12th work to follow it.
                newItemCount += (oldSize - 3) / 9 + 1;
            }
        }

        return newItemCount;
    }


    public ExportedEditorImage getItemAtPosition(int position) {

        // In error mode there is no work to return, so null stands in for the error row.
        if (isError) {
            return null;
        }

        // Without ads, positions map directly to list indices; position 0 is always the first
        // work.
        if ((!areAdsEnabled) || (position <= 0)) {
            return myWorks.get(position);
        }

        // skip the ad slots placed before this position
        int originalPosition = position;

        // Each full block of ten positions holds one ad, so position / 10 ads come before it. A
        // remainder above 2 means this block's own ad, at remainder 2, is also behind. For
        // example, position 13 gives 13 - 1 = 12, then remainder 3 removes one more, giving index
        // 11: ads at 2 and 12 are skipped.
        int adViewNeed = position % 10;
        originalPosition -= position / 10;

        if (adViewNeed > 2) {
            originalPosition--;
        }

        return myWorks.get(originalPosition);
    }


    @Override
    public int getItemViewType(final int position) {
        int viewType = VIEW_TYPE_ITEM;

        if (isError) {
            return VIEW_TYPE_ERROR;
        }

        // Positions beyond the count are treated as plain work rows.
        if (position > (getItemCount())) {
            return viewType;
        }

        if (areAdsEnabled) {
            // Must match the slots counted in getItemCount and skipped in getItemAtPosition, or
            // works would be skipped or shown twice.
            if (position % 10 == 2) {
                viewType = VIEW_TYPE_AD;
            }
        }


        return viewType;
    }

    public boolean isInErrorMode() {
        return isError;
    }

    public void setToErrorMode() {

        // Repeated calls do nothing, avoiding a needless full rebind.
        if (isError) {
            return;
        }

        isError = true;
        notifyDataSetChanged();
    }

    public void setToNormalMode() {
        // Always rebinds, even if the adapter was not in error mode.
        isError = false;
        notifyDataSetChanged();
    }



    public static abstract class MyWorkViewHolderBase extends FbbViewHolder {
        public MyWorksRecyclerAdapter parentAdapter;
        MyWorksRecyclerAdapterListener listener;

        public MyWorkViewHolderBase(MyWorksRecyclerAdapter parentAdapter, View itemView, MyWorksRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }

    }

    public static class MyWorkViewHolderForError extends MyWorkViewHolderBase {


        public MyWorkViewHolderForError(MyWorksRecyclerAdapter parentAdapter, final View itemView, MyWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }


        protected void initialize () {
            initializeVariables();

        }

        @Override
        protected void initializeVariables() {
            // The whole row is the tap target, typically used to retry.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onErrorViewClicked();
                }
            });
        }
    }

    public static class MyWorkViewHolderForAd extends MyWorkViewHolderBase {
        LinearLayout admobAdViewPanelAdContainer;
        View admobAdViewPanel;
        TextView tvAdViewErrorMessage;
        GoogleProgressBar gpbAdmobAdView;
        AdView admobAdView;
        /**
         * Stops repeat loads when the row is rebound; cleared on failure so the next bind retries.
         */
        boolean isAdmobAdViewLoadingStarted;


        public MyWorkViewHolderForAd(MyWorksRecyclerAdapter parentAdapter, final View itemView, MyWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }

        @Override
        protected void initialize () {
            initializeVariables();
        }


        private void startLoadingAdmobAds() {

            // When offline, returns before setting the flag, so a later bind can still try.
            if (!BasicNetworkType.isConnectedToInternet(parentAdapter.parentActivity)) {
                return;
            }

            if (isAdmobAdViewLoadingStarted) {
                return;
            }

            // The panel's views and the AdView are looked up and created only once per holder;
            // later retries reuse the same AdView.
            if (admobAdViewPanel == null) {
                admobAdViewPanel = itemView.findViewById(R.id.admobAdViewPanel);

                admobAdViewPanelAdContainer = admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView = admobAdViewPanel.findViewById(R.id.gpbAdView);
                tvAdViewErrorMessage = admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                admobAdView = new AdView(parentAdapter.parentActivity);
                admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                admobAdView.setAdUnitId(AdmobInfo.getBannerInMyWorksRecyclerView());

                admobAdViewPanelAdContainer.addView(admobAdView);

            }

            isAdmobAdViewLoadingStarted = true;

            // The panel starts faded to 0.9 and shifted 30 px right; onAdLoaded animates it to
            // full opacity and its normal position over 300 ms.
            admobAdViewPanel.setAlpha(0.9f);
            admobAdViewPanel.setTranslationX(30f);

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();

            admobAdView.loadAd(adRequest);


            gpbAdmobAdView.setVisibility(View.VISIBLE);



            log("admob loadAd");

            admobAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded();

                    log("admob onAdLoaded");

                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.GONE);

                    admobAdViewPanel.animate()
                            .setDuration(300)
                            .alpha(1)
                            .translationX(0f);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    super.onAdFailedToLoad(errorCode);

                    log("admob onAdFailedToLoad : " + errorCode);

                    // On failure the spinner gives way to the error message, and the flag is reset
                    // so binding the row again retries.
                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                    isAdmobAdViewLoadingStarted = false;
                }
            });



        }


        @Override
        protected void initializeVariables() {
        }



    }

    public static class MyWorkViewHolder extends MyWorkViewHolderBase {


        ImageView imageView;
        View llViewButton;
        View llShareButton;
        View imgShowContextMenuOfExportedEditorImage;
        /**
         * The work currently bound to this row. The click listeners read it at click time, so a
         * recycled row reports its new work.
         */
        ExportedEditorImage exportedEditorImage;

        public MyWorkViewHolder(MyWorksRecyclerAdapter parentAdapter, final View itemView, MyWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }



        protected void initialize () {
            initializeVariables();

            // Tapping the image and tapping the view button both open the work.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMyWorkSelected(exportedEditorImage);
                }
            });

            llViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMyWorkSelected(exportedEditorImage);
                }
            });

            llShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMyWorkShareClicked(exportedEditorImage);
                }
            });

            imgShowContextMenuOfExportedEditorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu button itself is passed as the view to anchor the menu to.
                    listener.onMyWorkShowContextMenuClicked(exportedEditorImage, imgShowContextMenuOfExportedEditorImage);
                }
            });

        }

        @Override
        protected void initializeVariables() {

            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            llViewButton = itemView.findViewById(R.id.llViewButton);
            llShareButton = itemView.findViewById(R.id.llShareButton);
            imgShowContextMenuOfExportedEditorImage = itemView.findViewById(R.id.imgShowContextMenuOfExportedEditorImage);
        }

        public void setExportedEditorImage(ExportedEditorImage exportedEditorImage) {

            // nothing to do if this image is already shown
            if ((this.exportedEditorImage != null) && (this.exportedEditorImage.equals(exportedEditorImage))) {
                return;
            }

            this.exportedEditorImage = exportedEditorImage;


            // The GIF indicator is shown only for works with animation.
            if (exportedEditorImage.hasAnimation()) {
                itemView.findViewById(R.id.imgGifIndicator).setVisibility(View.VISIBLE);
            }
            else {
                itemView.findViewById(R.id.imgGifIndicator).setVisibility(View.GONE);
            }

            // clear the thumbnail
            imageView.setImageBitmap(null);


            int deviceHeight = FbbApplication.getDeviceScreenInfo().heightPixels;

            int heightForOrientation = deviceHeight;
            double minHeightRatio;
            double maxHeightRatio;



            // limit the size of the image by screen size
            if (exportedEditorImage.getImageOrientation() == Orientation.PORTRAIT) {
                // The "min" ratio is the larger divisor, so the minimum height stays below the
                // maximum. On a 2000 px tall screen, portrait works get 625 to 909 px, and
                // landscape works get 476 to 625 px.
                minHeightRatio = 3.2;
                maxHeightRatio = 2.2;
            }
            else {
                minHeightRatio = 4.2;
                maxHeightRatio = 3.2;
            }


            imageView.setMinimumHeight((int) (heightForOrientation/minHeightRatio));
            imageView.setMaxHeight((int) (heightForOrientation/maxHeightRatio));


            loadImageThumbnail();
        }

        private void loadImageThumbnail() {
            // The callback may arrive after this holder has been rebound. It sets the bitmap with a
            // fade-in only if the holder still shows the requested work.
            final ExportedEditorImage requestedImage = exportedEditorImage;
            exportedEditorImage.getThumbnailAsync(parentAdapter.parentActivity,
                    FileIconLoader.THUMBNAIL_SIZE.MEDIUM,
                    new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap bitmap) {
                            // Compared by reference, so a late result for a work this row no
                            // longer shows is dropped.
                            if (requestedImage != exportedEditorImage) {
                                return;
                            }
                            Animation anim = AnimationUtils.loadAnimation(parentAdapter.parentActivity, android.R.anim.fade_in);
                            imageView.setImageBitmap(bitmap);
                            imageView.startAnimation(anim);
                        }

                        @Override
                        public void onFileIconLoadingError() {

                        }
                    });
        }


    }







    // This class is a simple container for our listener functions
    public interface MyWorksRecyclerAdapterListener {

        void onMyWorkSelected(ExportedEditorImage exportedEditorImage);

        void onMyWorkShareClicked(ExportedEditorImage exportedEditorImage);

        void onMyWorkShowContextMenuClicked(ExportedEditorImage exportedEditorImage, View imgShowContextMenuOfExportedEditorImage);

        /**
         * Fired when the single error row is tapped.
         */
        void onErrorViewClicked();
    }
}
