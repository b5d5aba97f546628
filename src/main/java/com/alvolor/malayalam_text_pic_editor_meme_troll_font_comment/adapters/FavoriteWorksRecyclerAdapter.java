/*
 * Shows the user's favorite works in a staggered grid, mixing in banner ad rows when ads are
 * allowed and replacing everything with one clickable error row in error mode. Row positions
 * differ from list indexes once ads are mixed in: getItemCount adds the ad rows, getItemViewType
 * places them, and getItemAtPosition maps a row back to the list index that skips them. Three
 * holder types share a base that keeps the adapter and listener. Clicks are passed to the
 * listener, which drives favoriting and retries through the item holder's loading and done
 * methods.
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
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

public class FavoriteWorksRecyclerAdapter extends RecyclerView.Adapter<FavoriteWorksRecyclerAdapter.FavoriteWorkViewHolderBase> {
    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_AD = 2;
    /**
     * Shifting 2 left by one gives 4, a value distinct from both other view types.
     */
    public static final int VIEW_TYPE_ERROR = VIEW_TYPE_AD << 1;
    /**
     * Decided once in the constructor; the row mapping in getItemCount, getItemViewType and
     * getItemAtPosition all read it and must agree on it.
     */
    public boolean areAdsEnabled = true;
    Activity parentActivity;
    RecyclerView recyclerView;
    /**
     * When true, the list is ignored and a single error row is shown.
     */
    boolean isError = false;
    private ArrayList<FavoriteWork> favoriteWorks;
    /**
     * A value of -1 means the RecyclerView keeps its default cache size.
     */
    private final int itemViewCacheSize;
    private LayoutInflater inflater;
    private FavoriteWorksRecyclerAdapterListener listener;

    public FavoriteWorksRecyclerAdapter(Activity activity, ArrayList<FavoriteWork> favoriteWorks, RecyclerView recyclerView, int itemViewCacheSize, FavoriteWorksRecyclerAdapterListener listener) {
        this.favoriteWorks = favoriteWorks;
        this.parentActivity = activity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;

        // Ads appear only when interstitials have not been removed for this user and in-stream
        // banners are enabled; either check alone can turn them off.
        areAdsEnabled = !UserRegistrationManager.getInstance(activity).isInterstitialRemoved();
        if (!AdNetworkManager.areInStreamBannerAdsEnabled(activity)) {
            areAdsEnabled = false;
        }

        if (itemViewCacheSize != -1)
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
    }

    @Override
    public FavoriteWorkViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case VIEW_TYPE_ITEM: {
                view = inflater.inflate(R.layout.item_favorite_work, parent, false);
                return new FavoriteWorkViewHolder(this, view, listener);
            }
            case VIEW_TYPE_AD: {
                view = inflater.inflate(R.layout.item_favorite_work_ad, parent, false);
                return new FavoriteWorkViewHolderForAd(this, view, listener);
            }
            case VIEW_TYPE_ERROR: {
                view = inflater.inflate(R.layout.item_favorite_work_error, parent, false);
                return new FavoriteWorkViewHolderForError(this, view, listener);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final FavoriteWorkViewHolderBase holder, int position) {
        // Item rows fill one grid column, while ad and error rows span every column; the casts
        // require a StaggeredGridLayoutManager on the RecyclerView.
        if (holder instanceof FavoriteWorkViewHolder) {
            final FavoriteWorkViewHolder _holder = (FavoriteWorkViewHolder) holder;
            _holder.setFavoriteWork(getItemAtPosition(position));
            ((StaggeredGridLayoutManager.LayoutParams) _holder.itemView.getLayoutParams()).setFullSpan(false);
        } else if (holder instanceof FavoriteWorkViewHolderForAd) {
            final FavoriteWorkViewHolderForAd _holder = (FavoriteWorkViewHolderForAd) holder;
            // Called on every bind, but the holder's own flag makes repeat calls return early
            // while an ad is loading or already loaded.
            _holder.startLoadingAdmobAds();
            ((StaggeredGridLayoutManager.LayoutParams) _holder.itemView.getLayoutParams()).setFullSpan(true);
        } else if (holder instanceof FavoriteWorkViewHolderForError) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // In error mode every row is the error row, and getItemCount reports exactly one row.
        if (isError)
            return VIEW_TYPE_ERROR;
        if (position > getItemCount())
            return VIEW_TYPE_ITEM;
        // Ad rows sit at positions 2, 12, 22 and so on, one in every ten rows after the first two
        // items.
        if (areAdsEnabled && ((position % 10) == 2))
            return VIEW_TYPE_AD;
        return VIEW_TYPE_ITEM;
    }

    public int getViewHolderIndexOfItem(FavoriteWork item) {
        // Scans rows in order, skipping ad rows, and compares list entries with equals; returns -1
        // if nothing matches, which is always the case in error mode.
        for (int i = 0; i < getItemCount(); i++) {
            log("getViewHolderIndexOfItem : " + i + " -- " + getItemViewType(i) + " ,, " + 1);
            if (getItemViewType(i) == VIEW_TYPE_ITEM) {
                log("getItemAtPosition : " + getItemAtPosition(i));
                if (getItemAtPosition(i).equals(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        if (isError)
            return 1;
        int numItems = favoriteWorks.size();
        if (areAdsEnabled) {
            // With 12 works this gives 12 + 1 + (12 - 3) / 9 = 14 rows, with ads at positions 2
            // and 12; with 2 or fewer works no ad row is added.
            if (numItems > 2) {
                //one ad before the third item, then one after every nine further items
                numItems += 1 + (numItems - 3) / 9;
            }
        }
        return numItems;
    }

    public FavoriteWork getItemAtPosition(int viewHolderIndex) {
        if (isError)
            return null;
        int correctedX = viewHolderIndex;
        // Row 0 needs no correction, and rows 0 and 1 always map directly to list indexes 0 and 1.
        if (areAdsEnabled && correctedX > 0) {
            //calculate actual item position taking into account the count of views used by ads
            int badNumberAdjusted = correctedX % 10;
            // Removes one slot per full block of ten rows and one more if the row lies past the ad
            // at offset 2 in its block: row 13 gives 13 - 1 = 12, then 11 because 3 > 2, and row
            // 11 gives 10. Called for an ad row, this returns an unrelated item.
            correctedX = (correctedX - (correctedX / 10));
            if (badNumberAdjusted > 2)
                correctedX--;
        }
        return favoriteWorks.get(correctedX);
    }

    public void log(String msg) {
        FbbUtils.log(getClass().getSimpleName(), msg);
    }

    public boolean isInErrorMode() {
        return isError;
    }

    public void setToErrorMode() {
        // Skipping the repeat call avoids a needless full rebind when the adapter is already in
        // error mode.
        if (isError)
            return;
        isError = true;
        notifyDataSetChanged();
    }

    public void setToNormalMode() {
        // Always notifies, even if the adapter was already in normal mode.
        isError = false;
        notifyDataSetChanged();
    }

    public void logError(String msg) {
        FbbUtils.logError(getClass().getSimpleName(), msg);
    }

    public void logWarning(String msg) {
        FbbUtils.logWarning(getClass().getSimpleName(), msg);
    }

    public interface FavoriteWorksRecyclerAdapterListener {

        void onErrorViewClicked();

        void onFavoriteWorkSelected(FavoriteWork favoriteWork);

        /**
         * The holder is passed along so the listener can call its loading and done methods around
         * the change.
         */
        void onRemoveFavoriteClicked(FavoriteWork favoriteWork, FavoriteWorkViewHolder viewHolderToUpdate);
    }

    public static abstract class FavoriteWorkViewHolderBase extends FbbViewHolder {
        public FavoriteWorksRecyclerAdapter parentAdapter;
        FavoriteWorksRecyclerAdapterListener listener;

        public FavoriteWorkViewHolderBase(FavoriteWorksRecyclerAdapter parentAdapter, View itemView, FavoriteWorksRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }

    }

    /**
     * Shows one favorite work: its thumbnail, hashtags and favorite count, with the image and view
     * button both selecting the work.
     */
    public static class FavoriteWorkViewHolder extends FavoriteWorkViewHolderBase {
        ImageView imageView;
        FavoriteWork favoriteWork;
        ViewGroup llAddOrRemoveFavoriteButton;
        View llViewButton;
        TextView tvHashtags;

        public FavoriteWorkViewHolder(FavoriteWorksRecyclerAdapter parentAdapter, View itemView, FavoriteWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFavoriteWorkSelected(favoriteWork);
                }
            });
            llAddOrRemoveFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are not blocked here; setAsToggleFavoriteStatusLoading is what
                    // disables the button while a change runs.
                    listener.onRemoveFavoriteClicked(favoriteWork, FavoriteWorkViewHolder.this);
                }
            });
            llViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFavoriteWorkSelected(favoriteWork);
                }
            });
        }

        @Override
        protected void initializeVariables() {
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            llViewButton = itemView.findViewById(R.id.llViewButton);
            llAddOrRemoveFavoriteButton = (ViewGroup) itemView.findViewById(R.id.llAddOrRemoveFavoriteButton);
            tvHashtags = (TextView) itemView.findViewById(R.id.tvHashtags);
        }

        public void setFavoriteWork(FavoriteWork favoriteWork) {
            // Rebinding the same work (by equals) returns early, so the thumbnail is not reloaded
            // and the image does not flicker.
            if (this.favoriteWork != null) {
                if (this.favoriteWork.equals(favoriteWork))
                    return;
            }
            this.favoriteWork = favoriteWork;
            tvHashtags.setText(HashtagManager.toHashtagString(favoriteWork.getHashtags()));
            // Clears the image left over from the work this recycled holder showed before, until
            // the new thumbnail arrives.
            imageView.setImageBitmap(null);

            final int screenHeight = FbbApplication.getDeviceScreenInfo().heightPixels;
            // Height bounds follow screen height: on a 1920 px screen a portrait work gets 600 to
            // 872 px, and a landscape work gets 457 to 600 px.
            if (favoriteWork.getImageOrientation() == Orientation.PORTRAIT) {
                imageView.setMinimumHeight((int) (screenHeight / 3.2));
                imageView.setMaxHeight((int) (screenHeight / 2.2));
            } else {
                //for landscape
                imageView.setMinimumHeight((int) (screenHeight / 4.2));
                imageView.setMaxHeight((int) (screenHeight / 3.2));
            }

            loadImageThumbnail();
            updateAddOrRemoveFavoriteButton();
        }

        private void loadImageThumbnail() {
            // Captures the work requested now, so a result that arrives after the holder is
            // rebound to another work is dropped.
            final FavoriteWork requestedWork = favoriteWork;
            favoriteWork.getThumbnailAsync(parentAdapter.parentActivity, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    if (requestedWork != favoriteWork)
                        return;
                    Animation animation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, android.R.anim.fade_in);
                    imageView.setImageBitmap(bitmap);
                    imageView.startAnimation(animation);
                }

                @Override
                public void onFileIconLoadingError() {
                }
            });

        }

        public void updateAddOrRemoveFavoriteButton() {
            ((TextView) llAddOrRemoveFavoriteButton.getChildAt(1)).setText(String.valueOf(favoriteWork.getNumberOfFavorites()));
            // A new count ends any loading state by stopping the pulse.
            setAsToggleFavoriteStatusDone();
        }

        public void setAsToggleFavoriteStatusLoading() {
            //set animation for loading
            llAddOrRemoveFavoriteButton.setClickable(false);
            Animation animation = android.view.animation.AnimationUtils.loadAnimation(parentAdapter.parentActivity, R.anim.pulse);
            llAddOrRemoveFavoriteButton.startAnimation(animation);
        }

        public void setAsToggleFavoriteStatusDone() {
            llAddOrRemoveFavoriteButton.clearAnimation();
        }
    }

    public static class FavoriteWorkViewHolderForAd extends FavoriteWorkViewHolderBase {
        AdView admobAdView;
        View admobAdViewPanel;
        LinearLayout admobAdViewPanelAdContainer;
        GoogleProgressBar gpbAdmobAdView;
        TextView tvAdViewErrorMessage;
        boolean isAdmobAdViewLoadingStarted;

        public FavoriteWorkViewHolderForAd(FavoriteWorksRecyclerAdapter parentAdapter, View itemView, FavoriteWorksRecyclerAdapterListener listener) {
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
         * Fetches and shows a banner inside this ad row. Views and the AdView are set up once per
         * holder and reused on later binds. After a successful load the started flag stays set, so
         * rebinding keeps the loaded ad instead of requesting a new one.
         */
        private void startLoadingAdmobAds() {
            // With no internet connection nothing is requested, and the flag stays clear so a
            // later bind can try again.
            if (!BasicNetworkType.isConnectedToInternet(parentAdapter.parentActivity)) {
                return;
            }
            if (isAdmobAdViewLoadingStarted) {
                return;
            }

            if (admobAdViewPanel == null) {
                admobAdViewPanel = itemView.findViewById(R.id.admobAdViewPanel);
                admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
                tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                admobAdView = new AdView(parentAdapter.parentActivity);
                admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                admobAdView.setAdUnitId(AdmobInfo.getBannerInFavoriteWorksRecyclerView());
                admobAdViewPanelAdContainer.addView(admobAdView);
            }

            isAdmobAdViewLoadingStarted = true;
            // Starts the panel slightly faded and shifted, so the animation on load can move it
            // into place.
            admobAdViewPanel.setAlpha(0.9f);
            admobAdViewPanel.setTranslationX(30f);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("0F430A301BB14F0F9A32244061C2D73F").build();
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

                    admobAdViewPanel.animate()
                            .setDuration(300)
                            .alpha(1f)
                            .translationX(0f);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    log("admob onAdFailedToLoad : " + i);
                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                    // Clearing the flag lets the next bind of this holder request an ad again.
                    isAdmobAdViewLoadingStarted = false;
                }
            });
        }
    }

    public static class FavoriteWorkViewHolderForError extends FavoriteWorkViewHolderBase {
        /**
         * The single row shown in error mode; tapping anywhere on it reports onErrorViewClicked so
         * the caller can retry.
         */
        public FavoriteWorkViewHolderForError(FavoriteWorksRecyclerAdapter parentAdapter, View itemView, FavoriteWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onErrorViewClicked();
                }
            });
        }
    }
}
