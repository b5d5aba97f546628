/*
 * Feeds a staggered-grid RecyclerView with trending works, mixing in banner ad rows and, depending
 * on mode, a trailing loading row or a single error row. The isLoading and isError flags decide
 * the row count and each row's type. getItemCount, getItemViewType and getItemAtPosition must
 * agree on one layout: an ad at each position ending in 2 while ads are on, and the loading row
 * last. Callers switch modes with the setTo...Mode methods, which also notify the RecyclerView.
 * Each row type has its own view holder, and work rows bind one TrendingWork, load its thumbnail
 * asynchronously and forward taps to the listener.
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
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TrendingWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

public class TrendingWorksRecyclerAdapter extends RecyclerView.Adapter<TrendingWorksRecyclerAdapter.TrendingWorkViewHolderBase> {
    /**
     * Cleared in the constructor when the user has removed interstitials or in-stream banner ads
     * are turned off. When false, rows map one to one onto works.
     */
    boolean areAdsEnabled = true;

    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_AD = 2;
    private final int VIEW_TYPE_LOADING = 3;
    private final int VIEW_TYPE_ERROR = 4;

    private ArrayList<TrendingWork> trendingWorks;
    private LayoutInflater inflater;
    Activity parentActivity;
    private TrendingWorksRecyclerAdapterListener listener;
    private final int itemViewCacheSize;
    RecyclerView recyclerView;

    boolean isLoading = false;
    boolean isError = false;


    public TrendingWorksRecyclerAdapter(Activity parentActivity, ArrayList<TrendingWork> trendingWorks, RecyclerView parentRecyclerView, int itemViewCacheSize, TrendingWorksRecyclerAdapterListener listener) {
        this.trendingWorks = trendingWorks;
        this.parentActivity = parentActivity;
        this.recyclerView = parentRecyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;

        UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(parentActivity);
        areAdsEnabled = !userRegistrationManager.isInterstitialRemoved();
        if (AdNetworkManager.areInStreamBannerAdsEnabled(parentActivity) == false) {
            areAdsEnabled = false;
        }

        // A cache size of -1 leaves the RecyclerView's own view cache size unchanged.
        if (itemViewCacheSize != -1) {
            parentRecyclerView.setItemViewCacheSize(itemViewCacheSize);
        }
    }

    @Override
    public TrendingWorkViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Each row type gets its own layout and holder. The holders take the adapter so that ad
        // and work rows can reach its activity.
        switch (viewType) {
            case VIEW_TYPE_LOADING: {
                View view = inflater.inflate(R.layout.item_trending_work_loading, viewGroup, false);
                return new TrendingWorkViewHolderForLoading(this, view, listener);
            }

            case VIEW_TYPE_ERROR: {
                View view = inflater.inflate(R.layout.item_trending_work_error, viewGroup, false);
                return new TrendingWorkViewHolderForError(this, view, listener);
            }

            case VIEW_TYPE_AD: {
                View view = inflater.inflate(R.layout.item_trending_work_ad, viewGroup, false);
                return new TrendingWorkViewHolderForAd(this, view, listener);
            }

            case VIEW_TYPE_ITEM: {
                View view = inflater.inflate(R.layout.item_trending_work, viewGroup, false);
                return new TrendingWorkViewHolder(this, view, listener);
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(TrendingWorkViewHolderBase holder, int position) {
        // Ad, loading and error rows span every grid column. Work rows set their own span in
        // setTrendingWork, full only for pinned posts.
        if (holder instanceof TrendingWorkViewHolder) {
            TrendingWorkViewHolder trendingWorkViewHolder = (TrendingWorkViewHolder) holder;
            TrendingWork trendingWork = getItemAtPosition(position);
            trendingWorkViewHolder.setTrendingWork(trendingWork);
        } else if (holder instanceof TrendingWorkViewHolderForAd) {
            TrendingWorkViewHolderForAd viewHolderForAd = (TrendingWorkViewHolderForAd) holder;
            // The holder itself skips the request when offline or when one has already started, so
            // rebinding a holder does not request a second ad.
            viewHolderForAd.startLoadingAdmobAds();

            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if (holder instanceof TrendingWorkViewHolderForLoading) {
            TrendingWorkViewHolderForLoading viewHolderForLoading = (TrendingWorkViewHolderForLoading) holder;
            viewHolderForLoading.showLoadingAnimation();

            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if (holder instanceof TrendingWorkViewHolderForError) {
            StaggeredGridLayoutManager.LayoutParams layoutParams =
                    (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Error mode has a single row, so every position reports the error type.
        if (isError) {
            return VIEW_TYPE_ERROR;
        }

        if (position > getItemCount()) {
            return VIEW_TYPE_ITEM;
        } else if (isLoading && position == getItemCount() - 1) {
            // Reached for the last row in loading mode. This test runs before the ad test, so the
            // last row stays the loading row even at a position ending in 2.
            return VIEW_TYPE_LOADING;
        } else if (areAdsEnabled && (position % 10) == 2) {
            // Positions 2, 12, 22 and so on are ads, matching the slots counted in getItemCount
            // and skipped in getItemAtPosition.
            return VIEW_TYPE_AD;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    /**
     * Counts works only, without ad, loading or error rows.
     */
    public int getRealItemCount() {
        return trendingWorks.size();
    }

    /**
     * Adapter rows equal works, plus one loading row, plus one ad for every ad slot that has a row
     * after it. Each block of ten rows holds nine works, so the first ad needs 3 rows and every
     * further ad 9 more. For example, 25 works with no loading row: ads at 2, 12 and 22, giving 28.
     */
    @Override
    public int getItemCount() {
        if (isError) {
            // The one error row replaces every work, however many are loaded.
            return 1;
        } else {
            int size = trendingWorks.size();

            if (isLoading) {
                size += 1;
            }

            if (areAdsEnabled && size > 2) {
                size += (size - 3) / 9 + 1;
            }

            return size;
        }
    }

    /**
     * Walks rows from the top and skips ad and loading rows. It returns the first row whose work
     * equals the searched one, or -1 if none does, and its cost grows with the list length.
     */
    public int getViewHolderIndexOfItem(TrendingWork searchedItem) {
        int index = -1;
        for (int viewHolderIndex = 0; viewHolderIndex < getItemCount(); viewHolderIndex++) {
            if (getItemViewType(viewHolderIndex) == VIEW_TYPE_ITEM) {
                TrendingWork itemAtThisHolderIndex = getItemAtPosition(viewHolderIndex);
                if (itemAtThisHolderIndex.equals(searchedItem)) {
                    index = viewHolderIndex;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Turns an adapter position into a works index by removing the ad rows before it. With ads on,
     * position 13 has quotient 1 and mod 3, which gives 13 - 1 - 1 = 11. Rows 2 and 12 are ads, so
     * row 13 holds the twelfth work. Only work rows map to a work, so ad and loading positions
     * should not be passed here.
     */
    public TrendingWork getItemAtPosition(int position) {
        if (isError) {
            return null;
        } else {

            if (areAdsEnabled && position > 0) {
                int mod = position % 10;
                int quotient = position / 10;
                // Each full block of ten rows before this one holds one ad.
                position = position - quotient;

                // Past the slot ending in 2, the ad of the current block is also removed.
                // Positions ending in 0 or 1 come before that ad, so they keep only the earlier
                // subtraction.
                if (mod > 2) {
                    position = position - 1;
                }
            }
            return trendingWorks.get(position);
        }
    }

    public boolean isInLoadingMode() {
        return isLoading;
    }
    public boolean isInErrorMode() {
        return isError;
    }

    public void setToErrorMode() {
        // The whole set is redrawn because the count drops to the one error row.
        if (isError) return;

        isError = true;
        isLoading = false;
        notifyDataSetChanged();
    }

    public void setToLoadingMode() {
        if (isLoading) return;

        // When leaving error mode, or with fewer than 3 rows, the whole set is redrawn. Otherwise
        // only the rows added at the end are announced: the loading row, and the ad row it can
        // push into the count.
        if (isError || getItemCount() < 3) {
            isError = false;
            isLoading = true;
            notifyDataSetChanged();
        } else {
            // With ads on and 11 works, the count goes from 12 to 14. Rows 12 (a new ad slot) and
            // 13 (the loading row) are announced as inserted.
            int oldItemCount = getItemCount();
            isError = false;
            isLoading = true;
            notifyItemRangeInserted(oldItemCount, getItemCount() - oldItemCount);
        }
    }

    /**
     * Returns whether the mode changed, and only then redraws the whole set.
     */
    public boolean setToNormalMode() {
        if (isLoading || isError) {
            isError = false;
            isLoading = false;
            notifyDataSetChanged();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Common base that stores the adapter and listener for every row type.
     */
    public abstract static class TrendingWorkViewHolderBase extends FbbViewHolder {
        public TrendingWorksRecyclerAdapter parentAdapter;
        TrendingWorksRecyclerAdapterListener listener;

        public TrendingWorkViewHolderBase(TrendingWorksRecyclerAdapter parentAdapter, View itemView, TrendingWorksRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }
    }

    public static class TrendingWorkViewHolderForError extends TrendingWorkViewHolderBase {
        public TrendingWorkViewHolderForError(TrendingWorksRecyclerAdapter parentAdapter, View itemView, TrendingWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {
            // The whole error row is the tap target reported to the listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onErrorViewClicked();
                }
            });
        }
    }

    public static class TrendingWorkViewHolderForLoading extends TrendingWorkViewHolderBase {
        public TrendingWorkViewHolderForLoading(TrendingWorksRecyclerAdapter parentAdapter,
                                                View itemView, TrendingWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {

        }

        /**
         * Only logs the call and changes nothing on the row.
         */
        public void showLoadingAnimation() {
            log("TrendingWorkViewHolderForLoading showLoadingAnimation");
        }
    }

    public static class TrendingWorkViewHolderForAd extends TrendingWorkViewHolderBase {

        /**
         * Set when a request starts and cleared on failure. A failed ad is therefore requested
         * again on the next bind, while a loading or loaded one is not.
         */
        boolean isAdmobAdViewLoadingStarted = false;

        View admobAdViewPanel;
        AdView admobAdView;
        LinearLayout admobAdViewPanelAdContainer;
        GoogleProgressBar gpbAdmobAdView;
        TextView tvAdViewErrorMessage;

        public TrendingWorkViewHolderForAd(TrendingWorksRecyclerAdapter parentRecyclerAdapter,
                                           View itemView, TrendingWorksRecyclerAdapterListener listener) {
            super(parentRecyclerAdapter, itemView, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {
        }

        private void startLoadingAdmobAds() {
            // Offline binds return before the flag is set, so a later online bind can still start
            // the load.
            if (!BasicNetworkType.isConnectedToInternet(parentAdapter.parentActivity)) {
                return;
            }

            if (isAdmobAdViewLoadingStarted) {
                return;
            }

            // The panel views and the AdView are looked up and created once per holder, on its
            // first online bind, and then reused for later requests.
            if (admobAdViewPanel == null) {
                admobAdViewPanel = itemView.findViewById(R.id.admobAdViewPanel);
                admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
                tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                admobAdView = new AdView(parentAdapter.parentActivity);
                admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                admobAdView.setAdUnitId(AdmobInfo.getBannerInTrendingWorksRecyclerView());

                admobAdViewPanelAdContainer.addView(admobAdView);
            }

            isAdmobAdViewLoadingStarted = true;

            // The panel starts slightly faded and shifted 30 px to the right. It animates back to
            // full opacity and place in onAdLoaded.
            admobAdViewPanel.setAlpha(0.9f);
            admobAdViewPanel.setTranslationX(30);

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("0F430A301BB14F0F9A32244061C2D73F")
                    .build();
            admobAdView.loadAd(adRequest);
            gpbAdmobAdView.setVisibility(View.VISIBLE);

            log("admob loadAd");

            admobAdView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    log("admob onAdLoaded");
                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.GONE);
                    admobAdViewPanel.animate().setDuration(300).alpha(1f).translationX(0);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    log("admob onAdFailedToLoad : " + errorCode);

                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                    // Clearing the flag lets the next bind of this holder retry the request.
                    isAdmobAdViewLoadingStarted = false;
                }
            });
        }

    }

    /**
     * Row for one work. trendingWork is the work currently bound, and every click listener reads
     * it at click time, so the listeners follow the holder when it is rebound.
     */
    public static class TrendingWorkViewHolder extends TrendingWorkViewHolderBase {
        ImageView imageView;
        ViewGroup llAddOrRemoveFavoriteButton;
        View llViewButton;
        TextView tvHashtags;
        TextView tvTrendingWorkActionButton;
        public TrendingWork trendingWork;

        public TrendingWorkViewHolder(TrendingWorksRecyclerAdapter parentAdapter, View itemView, TrendingWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTrendingWorkSelected(trendingWork);
                }
            });

            llAddOrRemoveFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onToggleFavoriteClicked(trendingWork, TrendingWorkViewHolder.this);
                }
            });

            llViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTrendingWorkSelected(trendingWork);
                }
            });

        }

        @Override
        protected void initializeVariables() {
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            llViewButton = itemView.findViewById(R.id.llViewButton);
            llAddOrRemoveFavoriteButton = (ViewGroup) itemView.findViewById(R.id.llAddOrRemoveFavoriteButton);
            tvHashtags = (TextView) itemView.findViewById(R.id.tvHashtags);
            tvTrendingWorkActionButton = (TextView) itemView.findViewById(R.id.tvTrendingWorkActionButton);
        }

        /**
         * Rebinding the same work, by equals, only refreshes the favourite count and icon and
         * reloads the thumbnail. Size, span and texts keep their earlier values.
         */
        public void setTrendingWork(TrendingWork trendingWork) {
            if (this.trendingWork != null && this.trendingWork.equals(trendingWork)) {
                updateAddOrRemoveFavoriteButton();

                loadImageThumbnail();
                return;
            } else {
                this.trendingWork = trendingWork;
            }


            // clear the old image
            setImageViewBitmap(null);
            // The bounds scale with screen height. On a 1920 px tall screen, a portrait image gets
            // 600 to 872 px and a landscape one 457 to 600 px.
            int deviceHeightPixels = FbbApplication.getDeviceScreenInfo().heightPixels;
            if(trendingWork.getImageOrientation() == Orientation.PORTRAIT){
                ImageView imageView = this.imageView;
                imageView.setMinimumHeight((int)(deviceHeightPixels / 3.2));
                imageView.setMaxHeight((int)(deviceHeightPixels / 2.2));
            }
            else{
                ImageView imageView = this.imageView;
                imageView.setMinimumHeight((int)(deviceHeightPixels / 4.2));
                imageView.setMaxHeight((int)(deviceHeightPixels / 3.2));
            }

            ImageView.ScaleType scaleType = TrendingWorksManager.getScaleTypeToUseInRecyclerViewImages(parentAdapter.parentActivity);
            imageView.setScaleType(scaleType);

            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
            // Pinned posts span all columns with a 14 dp bottom margin, while other posts take one
            // column.
            if (trendingWork.isPinnedPost()) {
                layoutParams.bottomMargin = FbbUtils.convertDpToPixels(parentAdapter.parentActivity, 14);
                layoutParams.setFullSpan(true);
            } else {
                layoutParams.setFullSpan(false);
            }

            tvHashtags.setText(HashtagManager.toHashtagString(trendingWork.getHashtags()));

            // The button text comes from the linked update when there is one, else it is the fixed
            // label "View".
            if(trendingWork.getLinkedErpUpdate() != null){
                tvTrendingWorkActionButton.setText(trendingWork.getLinkedErpUpdate().getPrimaryActionText());
            }
            else{
                tvTrendingWorkActionButton.setText("View");
            }

            updateAddOrRemoveFavoriteButton();

            loadImageThumbnail();
        }

        /**
         * Reads child 0 of the favourite button as its icon and child 1 as its counter, so the
         * layout must keep that order. It also ends any loading state started by
         * setAsToggleFavoriteStatusLoading.
         */
        public void updateAddOrRemoveFavoriteButton() {
            ((TextView) llAddOrRemoveFavoriteButton.getChildAt(1)).setText(String.valueOf(trendingWork.getNumberOfFavorites()));

            if (trendingWork.isAddedToFavorites()) {
                ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
            } else {
                ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);
            }

            setAsToggleFavoriteStatusDone();
        }

        private void setImageViewBitmap(Bitmap bitmap) {

            // Null or recycled bitmaps clear the image without animation. Only a usable bitmap is
            // shown, and it fades in.
            if (bitmap == null) {
                imageView.setImageBitmap(null);
            } else if (bitmap.isRecycled()) {
                imageView.setImageBitmap(null);
            } else {
                Animation animation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, android.R.anim.fade_in);
                imageView.setImageBitmap(bitmap);
                imageView.startAnimation(animation);
            }
        }

        /**
         * The callback ignores the result if this holder has since been rebound to another work.
         */
        private void loadImageThumbnail() {
            // Compared by reference, not equals, so a rebind to an equal but distinct object also
            // drops the older result.
            final TrendingWork requestedTrendingWork = trendingWork;
            FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap resultedIconBitmap) {
                    if (requestedTrendingWork != trendingWork) {
                        return;
                    }
                    setImageViewBitmap(resultedIconBitmap);
                }

                // Load errors leave the current image unchanged. For a newly bound work, that
                // image is the one cleared in setTrendingWork.
                @Override
                public void onFileIconLoadingError() {
                }

            };

            trendingWork.getThumbnailAsync(parentAdapter.parentActivity, onFileIconLoaderListener);
        }

        /**
         * Blocks further taps and pulses the button until setAsToggleFavoriteStatusDone runs,
         * which updateAddOrRemoveFavoriteButton calls.
         */
        public void setAsToggleFavoriteStatusLoading() {
            llAddOrRemoveFavoriteButton.setClickable(false);

            Animation animation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, R.anim.pulse);
            llAddOrRemoveFavoriteButton.startAnimation(animation);
        }

        public void setAsToggleFavoriteStatusDone() {
            llAddOrRemoveFavoriteButton.setClickable(true);
            llAddOrRemoveFavoriteButton.clearAnimation();
        }
    }

    /**
     * Row callbacks. A work is reported as selected from either its image or its view button. A
     * favourite toggle also passes the holder, so the caller can drive its loading and done
     * states. An error row tap is reported separately.
     */
    public interface TrendingWorksRecyclerAdapterListener {
        void onTrendingWorkSelected(TrendingWork selectedTrendingWork);
        void onToggleFavoriteClicked(TrendingWork trendingWork, TrendingWorkViewHolder viewHolder);
        void onErrorViewClicked();
    }


    public static void log(String msg){
        FbbUtils.log("TrendingWorksRecyclerAdapter", msg);
    }
}
