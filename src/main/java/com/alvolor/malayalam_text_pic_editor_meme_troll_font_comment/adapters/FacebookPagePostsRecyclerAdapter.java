/*
 * Feeds a RecyclerView laid out as a staggered grid with Facebook page posts, and mixes in banner
 * ad rows at fixed positions, a trailing loading row and a single error row. The flags
 * areAdsEnabled, isLoading and isError drive getItemCount, getItemViewType and getItemAtPosition,
 * which must agree on where ad slots fall so that adapter positions map back to list indexes.
 * setToLoadingMode, setToErrorMode and setToNormalMode flip the flags and notify the RecyclerView.
 * Each view type has its own nested holder. Post holders forward clicks to the listener and load
 * thumbnails asynchronously, dropping results that arrive after the holder was rebound.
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
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FacebookPagePost;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FacebookPagePostsRecyclerAdapter
        extends RecyclerView.Adapter<FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolderBase> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; each code
     * selects its own layout and holder class.
     */
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_AD = 2;
    private final int VIEW_TYPE_LOADING = 3;
    private final int VIEW_TYPE_ERROR = 4;

    /**
     * Remainder modulo 10 that marks an ad position in getItemViewType. getItemCount and
     * getItemAtPosition use the literals 2, 3, 9 and 10 directly, so changing this value alone
     * would make them disagree about where ads sit.
     */
    public static final int DIVIDER_FOR_AD_VIEW_ITEM = 2;

    /**
     * Decided once in the constructor. When true, every tenth slot starting at 2 becomes an ad
     * row, which shifts the index of each post after it.
     */
    boolean areAdsEnabled = true;
    boolean isLoading = false;
    /**
     * isError takes precedence over everything else: while it is set, the adapter shows exactly
     * one error row and getItemAtPosition returns null.
     */
    boolean isError = false;

    private LayoutInflater inflater;
    Activity parentActivity;
    RecyclerView recyclerView;
    private final int itemViewCacheSize;
    private ArrayList<FacebookPagePost> facebookPagePosts;
    /**
     * Receives every row click. The adapter passes it to each holder, and holders call it with the
     * post bound at click time.
     */
    private FacebookPagePostsRecyclerAdapterListener listener;

    public interface FacebookPagePostsRecyclerAdapterListener {
        void onFacebookPagePostSelected(FacebookPagePost facebookPagePost);

        void onToggleFavoriteClicked(FacebookPagePost facebookPagePost, FacebookPagePostViewHolder viewHolder);

        void onErrorViewClicked();
    }

    /**
     * The RecyclerView is expected to use a StaggeredGridLayoutManager, because the binding code
     * casts item layout params to its LayoutParams type.
     */
    public FacebookPagePostsRecyclerAdapter(Activity parentActivity,
                                            ArrayList<FacebookPagePost> facebookPagePosts,
                                            RecyclerView recyclerView,
                                            int itemViewCacheSize,
                                            FacebookPagePostsRecyclerAdapterListener listener) {
        this.facebookPagePosts = facebookPagePosts;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;

        inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;

        // Ads stay on only if the user has not removed interstitials and in-stream banner ads are
        // enabled; either condition alone turns them off for the adapter's lifetime.
        areAdsEnabled = !UserRegistrationManager.getInstance(parentActivity).isInterstitialRemoved();
        if (!AdNetworkManager.areInStreamBannerAdsEnabled(parentActivity)) {
            areAdsEnabled = false;
        }

        // Passing -1 leaves the RecyclerView's own view cache size untouched.
        if (itemViewCacheSize != -1) {
            this.recyclerView.setItemViewCacheSize(itemViewCacheSize);
        }
    }

    @Override
    public FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type falls through and returns null.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                View view = inflater.inflate(R.layout.item_trending_work, parent, false);
                return new FacebookPagePostViewHolder(this, view, listener);

            case VIEW_TYPE_AD:
                View adView = inflater.inflate(R.layout.item_trending_work_ad, parent, false);
                return new FacebookPagePostViewHolderForAd(this, adView, listener);

            case VIEW_TYPE_LOADING:
                View loadingView = inflater.inflate(R.layout.item_trending_work_loading, parent, false);
                return new FacebookPagePostViewHolderForLoading(this, loadingView, listener);

            case VIEW_TYPE_ERROR:
                View errorView = inflater.inflate(R.layout.item_trending_work_error, parent, false);
                return new FacebookPagePostViewHolderForError(this, errorView, listener);

        }

        return null;
    }

    @Override
    public void onBindViewHolder(FacebookPagePostViewHolderBase viewHolder, int position) {
        if (viewHolder instanceof FacebookPagePostViewHolder) {
            FacebookPagePost facebookPagePost = getItemAtPosition(position);
            ((FacebookPagePostViewHolder) viewHolder).setFacebookPagePost(facebookPagePost);
        } else if (viewHolder instanceof FacebookPagePostViewHolderForAd) {
            ((FacebookPagePostViewHolderForAd) viewHolder).startLoadingAdmobAds();
            // Ad, loading and error rows span every column of the staggered grid, so they appear
            // as full-width bands between post cards.
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            lp.setFullSpan(true);
        } else if (viewHolder instanceof FacebookPagePostViewHolderForLoading) {
            ((FacebookPagePostViewHolderForLoading) viewHolder).showLoadingAnimation();
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            lp.setFullSpan(true);
        } else if (viewHolder instanceof FacebookPagePostViewHolderForError) {
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            lp.setFullSpan(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The error check comes first so that the single error row ignores the loading and ad
        // rules. The loading row is checked before the ad rule, so the last position is shown as
        // loading even if it falls on an ad slot.
        if (isError) {
            return VIEW_TYPE_ERROR;
        } else if (position > getItemCount()) {
            return VIEW_TYPE_ITEM;
        } else if (isLoading && position == getItemCount() - 1) {
            return VIEW_TYPE_LOADING;
        } else if (areAdsEnabled && position % 10 == DIVIDER_FOR_AD_VIEW_ITEM) {
            return VIEW_TYPE_AD;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    /**
     * Number of posts alone, excluding ad, loading and error rows.
     */
    public int getRealItemCount() {
        return facebookPagePosts.size();
    }

    @Override
    public int getItemCount() {
        // Error mode replaces the whole list with one row.
        if (isError) {
            return 1;
        }

        int itemCount = facebookPagePosts.size();
        if (isLoading) {
            itemCount++;
        }

        // Ads sit at 2, 12, 22 and so on, and only where a row comes after them: the first ad
        // needs 3 rows before it is counted and every further ad 9 more. With 25 posts: 25 + 3 =
        // 28, with ads at 2, 12 and 22. The loading row is counted before this, so it can push
        // the count over an ad slot.
        if (areAdsEnabled && itemCount > 2) {
            itemCount += (itemCount - 3) / 9 + 1;
        }
        return itemCount;
    }

    /**
     * Scans every position and compares only post rows, so ad, loading and error rows never match.
     * Returns -1 when nothing matches, which always happens in error mode because the single row
     * is an error row.
     */
    public int getViewHolderIndexOfItem(TrendingWork trendingWork) {
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (getItemViewType(i) == VIEW_TYPE_ITEM && getItemAtPosition(i).equals(trendingWork)) {
                return i;
            }
        }
        return -1;
    }

    public FacebookPagePost getItemAtPosition(int position) {
        // In error mode there are no post rows, so no index is computed.
        if (isError) {
            return null;
        }

        // Convert the adapter position into a list index by skipping the ad slots
        if (areAdsEnabled && position > 0) {
            // Worked example: adapter position 13 gives mod 3, then 13 - 1 = 12, and because mod >
            // 2, one more is subtracted, giving list index 11. Ads at 2 and 12 lie before it.
            // Position 11 gives mod 1 and 11 - 1 = 10, since only the ad at 2 precedes it.
            int mod = position % 10;
            position = position - (position / 10);
            if (mod > 2) {
                position -= 1;
            }
        }
        // Throws if the position maps past the list end, so callers must pass post positions only.
        FacebookPagePost facebookPagePost = facebookPagePosts.get(position);
        return facebookPagePost;
    }

    public boolean isInLoadingMode() {
        return isLoading;
    }

    public boolean isInErrorMode() {
        return isError;
    }

    /**
     * Already in error mode: no change and no notification. Entering it clears loading, because
     * the error row replaces the loading row.
     */
    public void setToErrorMode() {
        if (isError) {
            return;
        }
        isError = true;
        isLoading = false;
        notifyDataSetChanged();
    }

    public void setToLoadingMode() {
        if (isLoading) {
            return;
        }
        // With at least three rows already shown and no error, only the rows added at the end are
        // announced: the loading row, and the ad row it can push into the count. Otherwise the
        // whole list is refreshed.
        if (!isError && getItemCount() >= 3) {
            // Example with 20 posts and ads on: the count goes from 20 + 2 = 22 to 21 + 3 = 24, so
            // two rows are inserted at position 22.
            int oldItemCount = getItemCount();
            isError = false;
            isLoading = true;
            notifyItemRangeInserted(oldItemCount, getItemCount() - oldItemCount);
        } else {
            isError = false;
            isLoading = true;
            // Used when the list was empty or short, or when leaving error mode, where a range
            // insert would not describe the change.
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true only when a loading or error state was actually cleared, which triggers a full
     * refresh; otherwise it does nothing and returns false.
     */
    public boolean setToNormalMode() {
        if (isLoading || isError) {
            isError = false;
            isLoading = false;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Shared base for the four holder kinds. It keeps the owning adapter, so holders can reach the
     * activity, and the listener that click handlers call.
     */
    public abstract static class FacebookPagePostViewHolderBase extends FbbViewHolder {
        public FacebookPagePostsRecyclerAdapter parentAdapter;
        FacebookPagePostsRecyclerAdapterListener listener;

        public FacebookPagePostViewHolderBase(FacebookPagePostsRecyclerAdapter parentAdapter,
                                              View view,
                                              FacebookPagePostsRecyclerAdapterListener listener) {
            super(view);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }
    }

    /**
     * Holder for a post card: a still image or GIF preview, hashtags, an action button label and a
     * favorite toggle with its count.
     */
    public static class FacebookPagePostViewHolder extends FacebookPagePostViewHolderBase {
        ImageView imageView;
        GifImageView imgPreview_Gif;
        View llViewButton;
        ViewGroup llAddOrRemoveFavoriteButton;
        TextView tvHashtags;
        TextView tvTrendingWorkActionButton;

        /**
         * Bound post. The click handlers and thumbnail callbacks read this field when they run, so
         * they always see the latest binding.
         */
        public FacebookPagePost facebookPagePost;

        public FacebookPagePostViewHolder(FacebookPagePostsRecyclerAdapter parentAdapter,
                                          View view,
                                          FacebookPagePostsRecyclerAdapterListener listener) {
            super(parentAdapter, view, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            // Views must be looked up before the listeners are attached to them.
            initializeVariables();

            imgPreview_Gif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFacebookPagePostSelected(facebookPagePost);
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFacebookPagePostSelected(facebookPagePost);
                }
            });

            // Passes the holder itself so the listener can call setAsToggleFavoriteStatusLoading
            // and updateAddOrRemoveFavoriteButton on it.
            llAddOrRemoveFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onToggleFavoriteClicked(facebookPagePost, FacebookPagePostViewHolder.this);
                }
            });
            llViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFacebookPagePostSelected(facebookPagePost);
                }
            });
        }

        @Override
        protected void initializeVariables() {
            imageView = itemView.findViewById(R.id.imageView);
            imgPreview_Gif = itemView.findViewById(R.id.imgPreview_Gif);
            llViewButton = itemView.findViewById(R.id.llViewButton);
            llAddOrRemoveFavoriteButton = itemView.findViewById(R.id.llAddOrRemoveFavoriteButton);
            tvHashtags = itemView.findViewById(R.id.tvHashtags);
            tvTrendingWorkActionButton = itemView.findViewById(R.id.tvTrendingWorkActionButton);
        }

        public void setFacebookPagePost(FacebookPagePost facebookPagePost) {
            // Rebinding an equal post skips the layout work and only refreshes the favorite state
            // and thumbnail, which avoids clearing a visible image.
            if (this.facebookPagePost != null && this.facebookPagePost.equals(facebookPagePost)) {
                updateAddOrRemoveFavoriteButton();
                loadImageThumbnail();
                return;
            }

            this.facebookPagePost = facebookPagePost;
            // Clears any image left by a previously bound post before the new thumbnail arrives.
            setImageViewBitmap(null);

            int screenHeightInPixels = FbbApplication.getDeviceScreenInfo().heightPixels;

            ImageView.ScaleType scaleTypeToUseForImages = TrendingWorksManager
                    .getScaleTypeToUseInRecyclerViewImages(parentAdapter.parentActivity);

            boolean expandViewToWholeWidth = false;
            // A card spans the full width only for a non-portrait image shown with CENTER_CROP; a
            // pinned post always spans it.
            if (facebookPagePost.getImageOrientation() == Orientation.PORTRAIT
                    || scaleTypeToUseForImages != ImageView.ScaleType.CENTER_CROP) {
                expandViewToWholeWidth = false;
            } else {
                expandViewToWholeWidth = true;
            }

            if (facebookPagePost.isPinnedPost()) {
                expandViewToWholeWidth = true;
            }

            if (expandViewToWholeWidth) {
                // With a 1920-pixel screen height, the minimum height is 600 and the maximum is
                // 872 (1920 / 2.2 = 872.7, truncated).
                imageView.setMinimumHeight((int) (screenHeightInPixels / 3.2));
                imageView.setMaxHeight((int) (screenHeightInPixels / 2.2));

                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                if (facebookPagePost.isPinnedPost()) {
                    // Only pinned posts get the extra 14 dp bottom margin, converted to pixels for
                    // the current display.
                    lp.bottomMargin = FbbUtils.convertDpToPixels(parentAdapter.parentActivity, 14);
                }
                lp.setFullSpan(true);
            } else {
                if (facebookPagePost.getImageOrientation() == Orientation.PORTRAIT) {
                    imageView.setMinimumHeight((int) (screenHeightInPixels / 3.2));
                } else {
                    // Non-portrait images get a shorter minimum height: with a 1920-pixel screen,
                    // 1920 / 4.2 = 457 pixels.
                    imageView.setMinimumHeight((int) (screenHeightInPixels / 4.2));
                }
                imageView.setMaxHeight((int) (screenHeightInPixels / 2.2));

                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                lp.setFullSpan(false);
            }
            imageView.setScaleType(scaleTypeToUseForImages);

            tvHashtags.setText(HashtagManager.toHashtagString(facebookPagePost.getHashtags()));

            // A GIF from the linked update shows in the GIF view with the still view hidden;
            // otherwise the still view is used. Without a linked update, the button reads "View".
            if (facebookPagePost.getLinkedErpUpdate() != null) {
                if (facebookPagePost.getLinkedErpUpdate().isGifImage()) {
                    imgPreview_Gif.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                } else {
                    imgPreview_Gif.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }

                tvTrendingWorkActionButton.setText(facebookPagePost.getLinkedErpUpdate().getPrimaryActionText());
            } else {
                imgPreview_Gif.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                tvTrendingWorkActionButton.setText("View");
            }

            updateAddOrRemoveFavoriteButton();
            loadImageThumbnail();
        }

        public void updateAddOrRemoveFavoriteButton() {
            // Relies on the favorite button layout having an ImageView as child 0 and the count
            // TextView as child 1.
            TextView tvNumberOfFavorites = (TextView) llAddOrRemoveFavoriteButton.getChildAt(1);
            tvNumberOfFavorites.setText(String.valueOf(facebookPagePost.getNumberOfFavorites()));

            if (facebookPagePost.isAddedToFavorites()) {
                ImageView imgAddOrRemoveFavoriteStatus = (ImageView) llAddOrRemoveFavoriteButton.getChildAt(0);
                imgAddOrRemoveFavoriteStatus.setImageResource(R.drawable.ic_favorite_with_fill);
            } else {
                ImageView imgAddOrRemoveFavoriteStatus = (ImageView) llAddOrRemoveFavoriteButton.getChildAt(0);
                imgAddOrRemoveFavoriteStatus.setImageResource(R.drawable.ic_favorite_border_only);
            }

            // Ends any pending-toggle state started by setAsToggleFavoriteStatusLoading, so a
            // refresh also re-enables the button.
            setAsToggleFavoriteStatusDone();
        }

        /**
         * A null or recycled bitmap just clears the view; only a usable bitmap is set, and it
         * fades in.
         */
        private void setImageViewBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                imageView.setImageBitmap(null);
            } else {
                if (bitmap.isRecycled()) {
                    imageView.setImageBitmap(null);
                } else {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(parentAdapter.parentActivity,
                            android.R.anim.fade_in);
                    imageView.setImageBitmap(bitmap);
                    imageView.startAnimation(fadeInAnimation);
                }
            }
        }

        /**
         * Last GIF drawable delivered for the currently bound post.
         */
        GifDrawable gifFromPath = null;

        private void loadImageThumbnail() {
            // The captured reference is later compared by identity, not equals, with the field
            // that holds the current binding.
            final FacebookPagePost requestedFacebookPagePost = facebookPagePost;
            if (facebookPagePost.getLinkedErpUpdate() != null && facebookPagePost.getLinkedErpUpdate().isGifImage()) {
                // Any exception thrown while starting the GIF load is printed and swallowed, so
                // the GIF view keeps whatever it showed before.
                try {
                    facebookPagePost.getLinkedErpUpdate().getThumbnailAsyncForGif(new ErpUpdate.GifLoaderListener() {
                        @Override
                        public void onGifFileIconLoadingComplete(GifDrawable bitmap) {
                            if (requestedFacebookPagePost != facebookPagePost) {
                                return;
                            }
                            gifFromPath = bitmap;
                            if (gifFromPath != null) {
                                imgPreview_Gif.setImageDrawable(gifFromPath);
                            }
                        }

                        @Override
                        public void onGifFileIconLoadingError() {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                setImageViewBitmap(null);
                // The callback ignores the bitmap if the holder was rebound to another post
                // meanwhile.
                facebookPagePost.getThumbnailAsync(parentAdapter.parentActivity, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        if (requestedFacebookPagePost != facebookPagePost) {
                            return;
                        }
                        setImageViewBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                });
            }
        }

        /**
         * Blocks repeated taps and pulses the button while a toggle is pending. The state lasts
         * until setAsToggleFavoriteStatusDone runs, directly or through
         * updateAddOrRemoveFavoriteButton.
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
     * Holder for an in-stream banner row. Its views and AdView are created on first load, not in
     * the constructor.
     */
    public static class FacebookPagePostViewHolderForAd extends FacebookPagePostViewHolderBase {
        View admobAdViewPanel;
        LinearLayout admobAdViewPanelAdContainer;
        GoogleProgressBar gpbAdmobAdView;
        TextView tvAdViewErrorMessage;
        AdView admobAdView;

        /**
         * Stays true after a successful load, so rebinding this holder does not request another
         * ad. A failed load resets it so the next bind retries.
         */
        boolean isAdmobAdViewLoadingStarted = false;

        public FacebookPagePostViewHolderForAd(FacebookPagePostsRecyclerAdapter parentAdapter,
                                               View view,
                                               FacebookPagePostsRecyclerAdapterListener listener) {
            super(parentAdapter, view, listener);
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
            // Offline: nothing is requested and the flag stays false, so a later bind tries again.
            if (!BasicNetworkType.isConnectedToInternet(parentAdapter.parentActivity)) {
                return;
            }

            if (isAdmobAdViewLoadingStarted) {
                return;
            }

            // Views are looked up and the AdView is created once per holder. Later binds reuse the
            // same AdView.
            if (admobAdViewPanel == null) {
                admobAdViewPanel = itemView.findViewById(R.id.admobAdViewPanel);
                admobAdViewPanelAdContainer = admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView = admobAdViewPanel.findViewById(R.id.gpbAdView);
                tvAdViewErrorMessage = admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                admobAdView = new AdView(parentAdapter.parentActivity);
                admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                admobAdView.setAdUnitId(AdmobInfo.getBannerInFacebookPagePostsRecyclerView());

                admobAdViewPanelAdContainer.addView(admobAdView);
            }

            isAdmobAdViewLoadingStarted = true;

            // The panel starts slightly faded and shifted 30 pixels, then slides and fades into
            // place when the ad loads.
            admobAdViewPanel.setAlpha(0.90f);
            admobAdViewPanel.setTranslationX(30);

            AdRequest request = new AdRequest.Builder().addTestDevice("0F430A301BB14F0F9A32244061C2D73F").build();
            admobAdView.loadAd(request);
            gpbAdmobAdView.setVisibility(View.VISIBLE);
            log("admob loadAd");

            // Success hides the spinner and the error text. Failure hides the spinner, shows the
            // error text and clears the started flag.
            admobAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    log("admob onAdLoaded");
                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.GONE);

                    admobAdViewPanel.animate().setDuration(300)
                            .alpha(1.0f)
                            .translationX(0);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    log("admob onAdFailedToLoad : " + i);
                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                    isAdmobAdViewLoadingStarted = false;
                }
            });
        }
    }

    /**
     * Holder for the trailing row shown while more posts are loading. Showing its animation
     * currently only writes a log line.
     */
    public static class FacebookPagePostViewHolderForLoading extends FacebookPagePostViewHolderBase {
        public FacebookPagePostViewHolderForLoading(FacebookPagePostsRecyclerAdapter parentAdapter,
                                                    View view,
                                                    FacebookPagePostsRecyclerAdapterListener listener) {
            super(parentAdapter, view, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {
        }

        public void showLoadingAnimation() {
            log("FacebookPagePostViewHolderForLoading showLoadingAnimation");
        }
    }

    /**
     * Holder for the single row shown in error mode.
     */
    public static class FacebookPagePostViewHolderForError extends FacebookPagePostViewHolderBase {
        public FacebookPagePostViewHolderForError(FacebookPagePostsRecyclerAdapter parentAdapter,
                                                  View view,
                                                  FacebookPagePostsRecyclerAdapterListener listener) {
            super(parentAdapter, view, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {

            // A tap anywhere on the error row reports to the listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onErrorViewClicked();
                }
            });
        }
    }

    /**
     * Writes through FbbUtils.log, using the adapter class name as the tag.
     */
    public static void log(String log) {
        FbbUtils.log("FacebookPagePostsRecyclerAdapter", log);
    }
}
