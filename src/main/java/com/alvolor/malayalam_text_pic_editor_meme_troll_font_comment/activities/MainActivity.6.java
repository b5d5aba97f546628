package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AudienceNetworkInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ErpUpdatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.QuotesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ErpUpdateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FacebookPagePostsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FavoriteWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyProfileFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.TrendingWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends FbbAppCompatActivity implements
        MyWorksFragment.MyWorksFragmentListener,
        FacebookPagePostsFragment.FacebookPagePostsFragmentListener,
        TrendingWorksFragment.TrendingWorksFragmentListener,
        FavoriteWorksFragment.FavoriteWorksFragmentListener,
        MyProfileFragment.MyProfileFragmentListener {

    FacebookPagePostsFragment facebookPagePostsFragment = null;
    InterstitialAd mInterstitialAd_admob;
    com.facebook.ads.InterstitialAd mInterstitialAd_audienceNetwork;
    private Runnable runnableToExecuteOnAdExit = null;
    public static boolean isInterstitialAdOpenedOnce = false;

    /**
     * A timing-method extra takes priority over an update id. Only the id branch returns true, so
     * the timing-method branch reports false even after it shows a dialog.
     */
    private boolean showErpUpdateDialogIfComingFromNotification(Intent i) {
        log("showErpUpdateDialogIfComingFromNotification");
        if (i != null) {
            Bundle b = i.getExtras();
            log("showErpUpdateDialogIfComingFromNotification bundle : " + b);
            if (b != null && b.containsKey("INCOMING_ERP_UPDATE_TIMING_METHOD")) {
                ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(MainActivity.this);
                ErpUpdate.TimingMethod timingMethod = ErpUpdate.TimingMethod.from(b.getString("INCOMING_ERP_UPDATE_TIMING_METHOD"));
                ErpUpdate currentDailyErpUpdate = erpUpdatesManager.getCurrentDailyErpUpdate(timingMethod);
                log("currentDailyErpUpdate : " + currentDailyErpUpdate);
                showErpUpdateDialog(currentDailyErpUpdate);
            } else if (b != null && b.containsKey("INCOMING_ERP_UPDATE_ID")) {
                // Bundle for Erp Notification. Show Dialog.
                showErpUpdateDialog(ErpUpdatesManager.getInstance(MainActivity.this).getCurrentErpUpdate());
                log("Received : for " + b.getLong("INCOMING_ERP_UPDATE_ID"));
                return true;
            }
        }
        return false;
    }

    /**
     * A null update is ignored. Updates marked for direct action skip the dialog and run at once.
     */
    private void showErpUpdateDialog(final ErpUpdate erpUpdate) {
        log("showErpUpdateDialog : " + erpUpdate);
        if (erpUpdate == null) return;
        // Posted rather than called directly so the touch-blocking view is hidden after the
        // current message has been handled.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                hideViewForBlockingAllTouches();
            }
        });
        // The direct path and the dialog's primary button share doErpUpdateAction, so both report
        // status to the server.
        if (erpUpdate.doActionDirectly()) {
            doErpUpdateAction(erpUpdate);
        } else {
            ErpUpdateFragment erpUpdateFragment = ErpUpdateFragment.newInstance(erpUpdate, new ErpUpdateFragment.ErpUpdateFragmentListener() {
                @Override
                public void onErpUpdatePrimaryActionClicked(ErpUpdate erpUpdate) {
                    log("onErpUpdatePrimaryActionClicked : " + erpUpdate);
                    doErpUpdateAction(erpUpdate);
                }

                @Override
                public void onErpUpdateShareClicked(ErpUpdate erpUpdate) {
                    log("onErpUpdateShareClicked : " + erpUpdate);
                    doErpUpdateShare(erpUpdate);
                }

                @Override
                public void onErpUpdateActionCancelled() {
                    hideViewForBlockingAllTouches();
                    log("onErpUpdateActionCancelled ");
                }
            });
            erpUpdateFragment.show(getSupportFragmentManager(), "fragment_erp_update");
        }
    }

    /**
     * The sheet starts from an empty menu and is filled by the share factory before it is shown.
     * Item ids are mapped back to share entries on click.
     */
    private void doErpUpdateShare(final ErpUpdate erpUpdate) {
        BottomSheet bottomSheet = new BottomSheet.Builder(this).sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // With no update there is nothing to share, so the click is consumed
                        // without doing anything.
                        if (erpUpdate == null) {
                            return true;
                        }
                        log("onMenuItemClick : " + item.getItemId() + ",," + item.getTitle() + " --- "
                                + erpUpdate);
                        SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(item.getItemId());
                        if (shareMenuEntry != null) {
                            // Entries handled within the app take a different call than plain
                            // image shares. Both get the update's image path and sharing message.
                            if (!shareMenuEntry.isHandledWithinWhatsTools) {
                                shareMenuEntry.shareImage(getApplicationContext(),
                                        erpUpdate.getOriginalImageFile().getAbsolutePath(),
                                        erpUpdate.getSharingMessage(), true);
                            } else {
                                shareMenuEntry.handleShareClickForImage(getApplicationContext(),
                                        erpUpdate.getOriginalImageFile().getAbsolutePath(),
                                        erpUpdate.getSharingMessage(), true);
                            }
                        }
                        return true;
                    }
                }).title("Share").build();
        Menu menu = bottomSheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menu);
        bottomSheet.show();
    }

    /**
     * Each update type leads to a different screen. Unknown types are only logged, but the status
     * is still sent to the server.
     */
    private void doErpUpdateAction(ErpUpdate erpUpdate) {
        hideViewForBlockingAllTouches();
        switch (erpUpdate.getType()) {
            case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                FbbUtils.openGooglePlayListingOfApplication(getApplicationContext(), erpUpdate.getAppPackageNameToOpen());
                break;
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                FbbUtils.openWebsiteInBrowser(getApplicationContext(), erpUpdate.getWebsiteLinkToOpen());
                break;
            case NEW_TEMPLATE_AVAILABLE:
                showStartNewEditorDialog(erpUpdate.getHastagToSearchInCommunityTemplates());
                break;
            case NEW_QUOTE_AVAILABLE:
                openEditorActivityWithQuoteCategorySelected(erpUpdate.getQuoteCategoryToShowId());
                break;
            case NEW_CLIP_ART_AVAILABLE:
                openEditorActivityWithClipArtCategorySelected(erpUpdate.getClipArtCategoryToDownloadId());
                break;
            case NEW_PAGE_POST_AVAILABLE:
                setSelectFacebookPageInfoAsFilterInFragment(erpUpdate.getFacebookPageToShowId());
                break;
            case OPEN_COMMUNITY_TEMPLATES_WITH_SEARCH:
                showStartNewEditorDialogWithCommunityTemplateView(erpUpdate.getKeyToPassToWebView());
                break;
            default:
                log("doErpUpdateAction : default ");
                break;
        }
        // This runs after every branch, including the default one and the ones that return early
        // when their category is not found.
        erpUpdate.doSendActionStatusToServer(getApplicationContext());
    }

    /**
     * Nothing opens if the quote category is not in the cache.
     */
    private void openEditorActivityWithQuoteCategorySelected(long quoteCategoryToShowId) {
        QuoteCategory quoteCategory = QuotesManager.getInstance(getApplicationContext()).getQuoteCategoryFromCache(quoteCategoryToShowId);
        if (quoteCategory == null) return;
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this,
                Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P,
                quoteCategory),
                2001);
    }

    /**
     * Nothing opens if the clip-art category is not found. Both editor launches use the same
     * request code, 2001.
     */
    private void openEditorActivityWithClipArtCategorySelected(long clipArtCategoryToDownloadId) {
        ClipArtCategory clipArtCategory = ClipArtsManager.getInstance(getApplicationContext()).getClipArtCategory(clipArtCategoryToDownloadId);
        if (clipArtCategory == null) return;
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this,
                Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P,
                clipArtCategory),
                2001);
    }

    private void setSelectFacebookPageInfoAsFilterInFragment(long facebookPageToShowId) {
        if (facebookPagePostsFragment == null) {
            return;
        }
        // The page id is not applied to the fragment yet.
    }

    /**
     * True when either network has a loaded ad, whichever network is chosen for showing.
     */
    public boolean isInterstitialAdLoaded() {
        return (mInterstitialAd_admob != null && mInterstitialAd_admob.isLoaded())
                || (mInterstitialAd_audienceNetwork != null && mInterstitialAd_audienceNetwork.isAdLoaded());
    }

    public void showAdmobInterstitialAd() {
        // Once an ad has been shown, the rate-us prompt is offered in its place.
        if (isInterstitialAdOpenedOnce) {
            showRateUsOnPlayStoreDialogIfNecessary(this);
        } else if (AdNetworkManager.getInterstitialAdNetworkToUse(MainActivity.this) ==
                AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            showAdmobInterstitialAd_audienceNetwork();
        } else {
            showAdmobInterstitialAd_admob();
        }
    }

    /**
     * Unlike the no-argument form, a callback forces the network-specific path even after an ad
     * was shown, because that path is what runs the callback.
     */
    public void showAdmobInterstitialAd(Runnable runnableToExecuteOnAdExit) {
        if (isInterstitialAdOpenedOnce && runnableToExecuteOnAdExit == null) {
            showRateUsOnPlayStoreDialogIfNecessary(this);
        } else if (AdNetworkManager.getInterstitialAdNetworkToUse(MainActivity.this) ==
                AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            showAdmobInterstitialAd_audienceNetwork(runnableToExecuteOnAdExit);
        } else {
            showAdmobInterstitialAd_admob(runnableToExecuteOnAdExit);
        }
    }

    /**
     * The network is chosen again on each call, so loading and showing may pick different networks
     * if the manager's answer changes.
     */
    private void loadInterstitialAdInBackground() {
        log("Interstitial loadInterstitialAdInBackground");
        if (AdNetworkManager.getInterstitialAdNetworkToUse(MainActivity.this) ==
                AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            loadInterstitialAdInBackground_audienceNetwork();
        } else {
            loadInterstitialAdInBackground_admob();
        }
    }

    public void showAdmobInterstitialAd_admob() {
        showAdmobInterstitialAd_admob(null);
    }

    /**
     * Every path either runs the callback now or stores it for the ad listener, so a caller
     * waiting on this never hangs. The stored field is cleared when the callback runs at once,
     * which keeps an earlier callback from firing later on a close event.
     */
    public void showAdmobInterstitialAd_admob(final Runnable runnableToExecuteOnAdExit) {
        log("showAdmobInterstitialAd_admob : " + isInterstitialAdOpenedOnce);
        if (isInterstitialAdOpenedOnce) {
            // No need to show Ad again.
            this.runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExit != null) {
                runOnUiThread(runnableToExecuteOnAdExit);
            }
            return;
        }
        if (mInterstitialAd_admob == null) {
            this.runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExit != null) {
                runOnUiThread(runnableToExecuteOnAdExit);
            }
            return;
        } else if (mInterstitialAd_admob.isLoaded()) {
            // The callback is kept in the field, not run here, because the listener's close or
            // error handler runs it once the ad goes away.
            this.runnableToExecuteOnAdExit = runnableToExecuteOnAdExit;
            findViewById(R.id.llGoingToShowAdView).setVisibility(View.VISIBLE);
            // The "going to show ad" panel stays up for 1000 ms before the ad opens. If the
            // activity is finishing by then, neither the ad nor the stored callback runs from
            // here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    findViewById(R.id.llGoingToShowAdView).setVisibility(View.GONE);
                    mInterstitialAd_admob.show();
                }
            }, 1000);
        } else {
            this.runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExit != null) {
                runOnUiThread(runnableToExecuteOnAdExit);
            }
        }
    }

    private void loadInterstitialAdInBackground_admob() {
        log("Interstitial loadInterstitialAdInBackground_admob");
        // Only one instance is kept. If one already exists, even one still loading, no new load
        // starts.
        if (mInterstitialAd_admob != null) {
            log("Interstitial mInterstitialAd_admob is not null");
            return;
        }
        // Users with interstitials removed are marked as having already seen one, so every show
        // call falls straight through to its callback.
        if (UserRegistrationManager.getInstance(this).isInterstitialRemoved()) {
            log("Interstitial isRemoved returning _admob");
            isInterstitialAdOpenedOnce = true;
            return;
        }
        // Each fresh load resets the shared flag, so the next loaded ad can be shown again.
        isInterstitialAdOpenedOnce = false;

        mInterstitialAd_admob = new InterstitialAd(this);
        mInterstitialAd_admob.setAdUnitId(AdmobInfo.getFirstIntersitialBetweenPages());
        mInterstitialAd_admob.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                log("onAdClosed : Interstitial _admob");
                // The callback is cleared after it is posted so a later close or error event
                // cannot run it a second time. While the activity is finishing it is dropped
                // without running.
                if (runnableToExecuteOnAdExit != null) {
                    if (!isFinishing()) runOnUiThread(runnableToExecuteOnAdExit);
                    runnableToExecuteOnAdExit = null;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                log("onAdFailedToLoad : _admob Interstitial " + errorCode);
                // A failed load drops the instance, so the null check in the load method lets a
                // later call build and load a new one.
                mInterstitialAd_admob = null;
                if (runnableToExecuteOnAdExit != null) {
                    if (!isFinishing()) runOnUiThread(runnableToExecuteOnAdExit);
                    runnableToExecuteOnAdExit = null;
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // Leaving the app through the ad drops the pending callback, so it will not run
                // when the ad is later closed.
                runnableToExecuteOnAdExit = null;
                log("onAdLeftApplication : _admob Interstitial ");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                log("onAdOpened : Interstitial ");
                // This flag is static, so it is shared by every instance of this activity, and
                // both show methods skip ads once it is set.
                isInterstitialAdOpenedOnce = true;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                log("onAdLoaded : _admob Interstitial ");
            }
        });
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(
                AdmobInfo.getTestDeviceId()
        ).build();
        mInterstitialAd_admob.loadAd(adRequest);
        log("Interstitial Loading started _admob");
    }

    public void showAdmobInterstitialAd_audienceNetwork() {
        showAdmobInterstitialAd_audienceNetwork(null);
    }

    /**
     * Works like the AdMob version. Each path either runs the callback at once or leaves it for
     * the listener.
     */
    public void showAdmobInterstitialAd_audienceNetwork(final Runnable runnableToExecuteOnAdExit) {
        log("showAdmobInterstitialAd_audienceNetwork : " + isInterstitialAdOpenedOnce);
        if (isInterstitialAdOpenedOnce) {
            // No need to show Ad again.
            this.runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExit != null) {
                runOnUiThread(runnableToExecuteOnAdExit);
            }
            return;
        }
        if (mInterstitialAd_audienceNetwork == null) {
            this.runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExit != null) {
                runOnUiThread(runnableToExecuteOnAdExit);
            }
            return;
        } else if (mInterstitialAd_audienceNetwork.isAdLoaded()) {
            this.runnableToExecuteOnAdExit = runnableToExecuteOnAdExit;
            findViewById(R.id.llGoingToShowAdView).setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    findViewById(R.id.llGoingToShowAdView).setVisibility(View.GONE);
                    mInterstitialAd_audienceNetwork.show();
                }
            }, 1000);
        } else {
            this.runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExit != null) {
                runOnUiThread(runnableToExecuteOnAdExit);
            }
        }
    }

    private void loadInterstitialAdInBackground_audienceNetwork() {
        log("Interstitial loadInterstitialAdInBackground_audienceNetwork");
        // Only one instance is kept. An existing instance, loaded or not, blocks a new load.
        if (mInterstitialAd_audienceNetwork != null) {
            log("Interstitial mInterstitialAd_audienceNetwork is not null");
            return;
        }
        // With interstitials removed the flag is set so show calls skip straight to their
        // callbacks.
        if (UserRegistrationManager.getInstance(this).isInterstitialRemoved()) {
            log("Interstitial isRemoved returning _audienceNetwork");
            isInterstitialAdOpenedOnce = true;
            return;
        }
        isInterstitialAdOpenedOnce = false;

        mInterstitialAd_audienceNetwork = new com.facebook.ads.InterstitialAd(this, AudienceNetworkInfo.getFirstIntersitialBetweenPages());
        mInterstitialAd_audienceNetwork.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                log("onAdOpened : Interstitial ");
                // Displaying the ad sets the static flag, so later show calls skip ads until the
                // next fresh load resets it.
                isInterstitialAdOpenedOnce = true;
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                log("onAdClosed : Interstitial _audienceNetwork");
                // The callback is cleared after posting so it runs once at most, and it is skipped
                // while the activity is finishing.
                if (runnableToExecuteOnAdExit != null) {
                    if (!isFinishing()) runOnUiThread(runnableToExecuteOnAdExit);
                    runnableToExecuteOnAdExit = null;
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                log("onAdFailedToLoad : _audienceNetwork Interstitial " + adError.getErrorMessage());
                // Clearing the instance on error lets the next load call create a new one.
                mInterstitialAd_audienceNetwork = null;
                if (runnableToExecuteOnAdExit != null) {
                    if (!isFinishing()) runOnUiThread(runnableToExecuteOnAdExit);
                    runnableToExecuteOnAdExit = null;
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                log("onAdLoaded : _audienceNetwork Interstitial ");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // A click drops the pending callback, as leaving the app does for AdMob, so
                // dismissing the ad later runs nothing.
                runnableToExecuteOnAdExit = null;
                log("onAdLeftApplication : _audienceNetwork Interstitial ");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                log("onLoggingImpression : _audienceNetwork Interstitial " + ad);
            }
        });
        mInterstitialAd_audienceNetwork.loadAd();
        log("Interstitial Loading started _audienceNetwork");
    }

    /**
     * Banners are hidden when interstitials are removed or there is no connection. Otherwise the
     * manager's choice picks the network.
     */
    private void startLoadingBannerAds() {
        // Once the activity is finishing, nothing is loaded and no views are touched.
        if (isFinishing()) {
            // Activity is being finished. Return.
            return;
        }
        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.GONE);
        } else if (!BasicNetworkType.isConnectedToInternet(getApplicationContext())) {
            findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.GONE);
        } else if (AdNetworkManager.getBannerAdNetworkToUse(this) ==
                AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            loadAudienceNetworkBannerAds();
        } else {
            loadAdmobBannerAds();
        }
    }

}
