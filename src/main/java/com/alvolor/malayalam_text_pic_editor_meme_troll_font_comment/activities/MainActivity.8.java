package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.inappbilling.util.IabHelper;
import com.alvolor.inappbilling.util.IabResult;
import com.alvolor.inappbilling.util.Inventory;
import com.alvolor.inappbilling.util.Purchase;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FacebookPagePostsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FavoriteWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyProfileFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.TrendingWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.RemoveDefaultWatermarkType;
import org.json.JSONObject;

public class MainActivity extends FbbAppCompatActivity implements MyWorksFragment.MyWorksFragmentListener,
        FacebookPagePostsFragment.FacebookPagePostsFragmentListener,
        TrendingWorksFragment.TrendingWorksFragmentListener, FavoriteWorksFragment.FavoriteWorksFragmentListener,
        MyProfileFragment.MyProfileFragmentListener {

    /**
     * Used to check purchase status
     * Used to consume items
     */
    IabHelper iabHelper;

    /**
     * Will be called when user finishes purchase and comes back to application
     */
    IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;

    FacebookPagePostsFragment facebookPagePostsFragment = null;
    TrendingWorksFragment trendingWorksFragment = null;
    MyWorksFragment myWorksFragment = null;
    FavoriteWorksFragment favoriteWorksFragment = null;
    MyProfileFragment myProfileFragment = null;

    boolean isPurchaseFlowInProgress = false;

    /**
     * Queries the inventory for an unconsumed one-year ad removal purchase and finishes it. Only
     * that single SKU is checked.
     */
    public void checkForPendingConsumablesInGoogleInAppBilling() {
        log("checkForPendingConsumablesInGoogleInAppBilling : ");
        setupIabHelper(new EditorActivity.SetupIabHelperListener() {
            @Override
            public void onIabSetupSuccessful() {
                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        // A failed query ends silently apart from the log entry. No progress
                        // dialog has been shown on this path yet.
                        if (result.isFailure()) {
                            log("onQueryInventoryFinished result is failure " + result);
                            return;
                        }
                        Purchase purchaseObtained = null;


                        if (inv.hasPurchase(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR.getSku())) {
                            purchaseObtained = inv.getPurchase(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR.getSku());
                        }

                        // No pending purchase of that SKU means there is nothing to consume.
                        if (purchaseObtained == null) {
                            return;
                        }
                        consumePurchasedItemIfNecessary(purchaseObtained);
                    }
                });
            }

            @Override
            public void onIabSetupError(String info) {
                FbbUtils.showShortToast(getApplicationContext(), "onIabSetupError : " + info);
                dismissProgressDialog();
            }
        });
    }

    /**
     * Sets up billing and then starts the purchase flow for the given type.
     */
    public void showBuyPremiumViaGoogleInAppBilling(final RemoveDefaultWatermarkType removeDefaultWatermarkType) {
        log("showBuyPremiumViaGoogleInAppBilling : " + removeDefaultWatermarkType);
        setupIabHelper(new EditorActivity.SetupIabHelperListener() {

            @Override
            public void onIabSetupSuccessful() {
                // Setup completes asynchronously, so the activity may already be closing by the
                // time it returns.
                if (isFinishing()) {
                    return;
                }
                // The flow is launched on the UI thread. A launch failure is shown as a toast
                // instead of crashing the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            launchPurchaseFlowForItem(removeDefaultWatermarkType);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FbbUtils.showShortToast(getApplicationContext(), "Failed to launch purchase flow : " + e);
                        }
                    }
                });

            }

            @Override
            public void onIabSetupError(String info) {
                FbbUtils.showShortToast(getApplicationContext(), "onIabSetupError : " + info);
            }
        });
    }

    /**
     * Every call builds a new IabHelper and replaces the purchase listener. Callers must go
     * through this method before calling queryInventoryAsync, launchPurchaseFlow or consumeAsync.
     */
    private void setupIabHelper(final EditorActivity.SetupIabHelperListener setupIabHornListener) {
        iabHelper = new IabHelper(this, FbbApplication.getBase64EncodedPublicKey());
        onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                log("onIabPurchaseFinished result : " + result);
                log("onIabPurchaseFinished info : " + info);

                // Cancelled or failed purchases stop here. Only successful ones are consumed.
                if (result.isFailure()) {
                    FbbUtils.showShortToast(getApplicationContext(), "Purchase Failure : " + result.getMessage());
                    return;
                }
                consumePurchasedItemIfNecessary(info);
            }
        };


        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Any non-success result is reported through the listener's error path. The
                // success callback is not called in that case.
                if (!result.isSuccess()) {
                    log("In-app Billing setup failed: " + result);
                    setupIabHornListener.onIabSetupError("In-app Billing setup failed: " + result);
                    return;
                }
                log("In-app Billing is set up OK");
                setupIabHornListener.onIabSetupSuccessful();
            }
        });
    }


    private void launchPurchaseFlowForItem(RemoveDefaultWatermarkType removeDefaultWatermarkType) {
        // If interstitials are already removed on this device, no flow is started and the
        // in-progress flag stays unchanged.
        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            FbbUtils.showShortToast(getApplicationContext(), "Ads are already removed for this device");
            return;
        }


        isPurchaseFlowInProgress = true;


        // The developer payload is the type's toString(). The consume and sync paths parse it back
        // to decide what was bought. 50505 is the request code handed to the helper for this flow.
        iabHelper.launchPurchaseFlow(MainActivity.this, removeDefaultWatermarkType.getSku(), 50505, onIabPurchaseFinishedListener, removeDefaultWatermarkType.toString());
    }


    /**
     * Shows a progress dialog that stays up until either the consume fails or the server insert
     * reports back.
     */
    private void consumePurchasedItemIfNecessary(final Purchase purchaseToConsume) {

        log("consumePurchasedItemIfNecessary : " + purchaseToConsume.getSku() + "," + purchaseToConsume.getDeveloperPayload());

        showProgressDialog("Completing Purchase", "Please Wait. This might take a minute");

        // The purchase type is recovered from the developer payload, which
        // launchPurchaseFlowForItem fills with the type's toString().
        // RemoveDefaultWatermarkType.from must keep reading that same text, or purchases cannot be
        // mapped back to a type.
        final RemoveDefaultWatermarkType removeDefaultWatermarkType = RemoveDefaultWatermarkType.from(purchaseToConsume.getDeveloperPayload());

        log("removeDefaultWatermarkType : " + removeDefaultWatermarkType);

        final UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getApplicationContext());


        // Consuming lets the same SKU be bought again later. The result arrives asynchronously, so
        // the type and the manager are captured as finals before the call.
        iabHelper.consumeAsync(purchaseToConsume, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(final Purchase purchase, IabResult result) {
                log("onConsumeFinished : purchase " + purchase);
                log("onConsumeFinished : result " + result);
                if (result.isSuccess()) {
                    log("consumption is successful");
                    // The consumed purchase is stored before the server is told. If the history
                    // insert below never completes, syncConsumedPurchasedItemIfNecessary can
                    // replay it from this stored copy.
                    userRegistrationManager.setCurrentConsumedItemToProcess(purchase);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPurchaseDoneSuccessfullySuccessfullyInClient(removeDefaultWatermarkType, purchase.getOriginalJson());
                        }
                    });
                } else {
                    // On a failed consume the purchase stays unconsumed.
                    // checkForPendingConsumablesInGoogleInAppBilling can pick it up again on a
                    // later inventory query.
                    dismissProgressDialog();
                    FbbUtils.showShortToast(getApplicationContext(), "Failed To Consume the purchase : " + result.getMessage());
                }
            }
        });

    }

    /**
     * Re-sends a purchase that was consumed but may not have reached the server. It does nothing
     * when no consumed item is stored.
     */
    private void syncConsumedPurchasedItemIfNecessary() {

        JSONObject unSyncedPurchaseDetails = UserRegistrationManager.getInstance(MainActivity.this).getCurrentConsumedItemToProcess();
        if (unSyncedPurchaseDetails == null) {
            return;
        }

        log("unSyncedPurchaseDetails : " + unSyncedPurchaseDetails);

        RemoveDefaultWatermarkType removeDefaultWatermarkType = null;
        try {

            // The stored JSON uses Google Play's purchase field name "developerPayload". If it is
            // missing, or from() returns null, nothing is sent to the server.
            removeDefaultWatermarkType = RemoveDefaultWatermarkType.from(unSyncedPurchaseDetails.getString("developerPayload"));

            // Marks the replayed record so the server can tell it apart from a purchase reported
            // right after consumption.
            unSyncedPurchaseDetails.put("isSyncedLater", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (removeDefaultWatermarkType == null) {
            return;
        }

        onPurchaseDoneSuccessfullySuccessfullyInClient(removeDefaultWatermarkType, unSyncedPurchaseDetails.toString());
    }

    /**
     * Both fresh purchases and replayed ones end here. The JSON is sent as-is to the watermark
     * removal history.
     */
    private void onPurchaseDoneSuccessfullySuccessfullyInClient(final RemoveDefaultWatermarkType removeDefaultWatermarkType, String purchaseDetailsJson) {

        try {
            // The dialog is only shown while the activity is alive. Any exception from showing it
            // is swallowed so the server insert still runs.
            if (!isFinishing()) {
                showProgressDialog("Completing purchase", "This might take a minute");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext()).insertWatermarkRemovalHistory(removeDefaultWatermarkType, purchaseDetailsJson, new UserRegistrationManager.InsertWatermarkRemovalHistoryListener() {
            @Override
            public void onInsertWatermarkRemovalHistoryListenerSuccessful(boolean ok) {
                // The callback can arrive after the activity is finishing, so the dialog and toast
                // are skipped then.
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();

                String message = ok
                        ? "Ads has been removed. Please restart the application if ads are still coming. Thank you."
                        : "Failed to complete purchase. please contact us for any support";
                FbbUtils.showLongToast(MainActivity.this.getApplicationContext(), message);


                // if ok, the following will hide the purchase area
                if (ok && facebookPagePostsFragment != null) {
                    facebookPagePostsFragment.hidePurchasePremiumArea();
                }

                if (ok && myWorksFragment != null) {
                    myWorksFragment.hidePurchasePremiumArea();
                }

            }

            @Override
            public void onInsertWatermarkRemovalHistoryListenerFailed(String errorMessage) {
                dismissProgressDialog();

                FbbUtils.showShortToast(MainActivity.this, "Error Syncing purchase info to server : " + errorMessage);
            }

        });
    }

    @Override
    public void onNoFavoriteWorksYetClicked() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    public boolean showTutorialActivityIfNotYetShown(boolean forced) {
        return false;
    }


    /**
     * The tab layout depends on two application flags. getCount, getPageTitle and getItem must
     * agree on the positions: with public and pages enabled there are 5 tabs (Pages, Public, My
     * Works, Favorites, Profile), with public only there are 4, and otherwise 2 (My Works,
     * Profile).
     */
    public class MainActivityViewPagerAdapter extends FbbFragmentPagerAdapter {

        public MainActivityViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {


            if (FbbApplication.isPublicTabEnabled()) {
                if (FbbApplication.isPagesTabEnabled()) {
                    switch (position) {
                        case 0:
                            return "Pages";
                        case 1:
                            return "Public";
                        case 2:
                            return "My Works";
                        case 3:
                            return "Favorites";
                        case 4:
                            return "Profile";
                    }
                } else {
                    switch (position) {
                        case 0:
                            return "Public";
                        case 1:
                            return "My Works";
                        case 2:
                            return "Favorites";
                        case 3:
                            return "Profile";
                    }
                }
            } else {
                switch (position) {
                    case 0:
                        return "My Works";
                    case 1:
                        return "Profile";
                    default:
                        return "My Works 2";
                }
            }
            return "To Be Implemented";
        }

        @Override
        public FbbFragment getItem(int position) {

            // Each fragment is created once and kept in the activity's fields, so later calls
            // return the same instance. This lets the activity reach it later, for example to hide
            // the purchase area.
            FbbFragment fragment = null;


            if (FbbApplication.isPublicTabEnabled()) {
                if (FbbApplication.isPagesTabEnabled()) {
                    switch (position) {
                        case 0:
                            if (facebookPagePostsFragment == null) {
                                facebookPagePostsFragment = FacebookPagePostsFragment.newInstance(position);
                            }

                            fragment = facebookPagePostsFragment;
                            break;
                        case 1:
                            if (trendingWorksFragment == null) {
                                trendingWorksFragment = TrendingWorksFragment.newInstance(position);
                            }

                            fragment = trendingWorksFragment;
                            break;
                        case 2:
                            if (myWorksFragment == null) {
                                myWorksFragment = MyWorksFragment.newInstance(position);
                            }

                            fragment = myWorksFragment;
                            break;
                        case 3:
                            if (favoriteWorksFragment == null) {
                                favoriteWorksFragment = FavoriteWorksFragment.newInstance(position);
                            }

                            fragment = favoriteWorksFragment;
                            break;
                        case 4:
                            if (myProfileFragment == null) {
                                // The profile fragment is built from the activity rather than from
                                // the position.
                                myProfileFragment = MyProfileFragment.newInstance(MainActivity.this);
                            }

                            fragment = myProfileFragment;
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            if (trendingWorksFragment == null) {
                                trendingWorksFragment = TrendingWorksFragment.newInstance(position);
                            }

                            fragment = trendingWorksFragment;
                            break;
                        case 1:
                            if (myWorksFragment == null) {
                                myWorksFragment = MyWorksFragment.newInstance(position);
                            }

                            fragment = myWorksFragment;
                            break;
                        case 2:
                            if (favoriteWorksFragment == null) {
                                favoriteWorksFragment = FavoriteWorksFragment.newInstance(position);
                            }

                            fragment = favoriteWorksFragment;
                            break;
                        case 3:
                            if (myProfileFragment == null) {
                                myProfileFragment = MyProfileFragment.newInstance(MainActivity.this);
                            }

                            fragment = myProfileFragment;
                            break;
                    }
                }
            } else {
                switch (position) {
                    case 0:
                        if (myWorksFragment == null) {
                            myWorksFragment = MyWorksFragment.newInstance(position);
                        }

                        fragment = myWorksFragment;
                        break;
                    case 1:
                        if (myProfileFragment == null) {
                            myProfileFragment = MyProfileFragment.newInstance(MainActivity.this);
                        }

                        fragment = myProfileFragment;
                }
            }


            return fragment;
        }

        @Override
        public int getCount() {
            // Nested conditional: public and pages enabled gives 5, public only gives 4, and
            // neither gives 2.
            return FbbApplication.isPublicTabEnabled() ? FbbApplication.isPagesTabEnabled() ? 5 : 4 : 2;
        }
    }


}
