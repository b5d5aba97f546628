package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.alvolor.boilerplate.utils.*;
import com.alvolor.inappbilling.util.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.RemoveDefaultWatermarkType;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/**
 * Purchases: remove ads for a year (drawer), remove the default watermark (editor), restore by order id; the billing
 * stand-in answers unpaid, the success path runs only on a purchase the test records. Ads: requested, never loading.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchasesAndAdsTest {
  @Rule public ApiServerRule api = new ApiServerRule();
  Application app;
  UserRegistrationManager urm;

  /**
   * Runs before and after each test because owned purchases are static and would otherwise carry
   * into the next test.
   */
  @Before
  @After
  public void nothingOwned() {
    IabHelper.clearOwnedPurchasesForTest();
  }

  @Before
  public void setUp() throws Exception {
    app = freshApp();
    urm = register(app);
  }

  /** What Google Play reports for a purchase the app started with the type as its payload. */
  private static Purchase purchase(String orderId, String sku, String type) throws Exception {
    // The payload carries the purchase type, which reaches the server as the claim's type.
    return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"developerPayload\":\"" + type + "\"}");
  }

  private JSONObject claim() throws Exception {
    // The single watermark-removal record on the server.
    return records(api, "insertWatermarkRemovalHistory", 1).getJSONObject(0);
  }

  private boolean watermarkRemoved() {
    return FbbUtils.getBooleanFromSharedPreferences(app, UserRegistrationManager.Constants.IS_WATERMARK_REMOVED_FOR_DEVICE, false);
  }

  @Test
  public void removeAdsForAYearCompletesOnlyForAPurchaseTheStoreReports() throws Exception {
    urm.setIsInterstitialRemoved(false); // as the server's profileData says for a device that has not paid
    MainActivity main = startMain(app);
    drawerItem(main, R.id.menuBuyPremiumAndRemoveAds);
    // Nothing is owned yet, so the purchase fails.
    toast("Purchase Failure");
    settle();
    assertFalse(urm.isInterstitialRemoved());
    // A failed purchase sends no claim to the server.
    assertEquals(0, api.server.getState().getRecords("insertWatermarkRemovalHistory").length());

    // the store now holds a purchase, not yet consumed: opening contact support checks for it and completes it
    Purchase bought = purchase("GPA.3301-2211-4455-66778", "rdwt.ads_only_for_one_year", "ADS_ONLY_FOR_ONE_YEAR");
    IabHelper.addOwnedPurchaseForTest(bought);
    drawerItem(main, R.id.menuContactSupport);
    assertEquals("ADS_ONLY_FOR_ONE_YEAR", claim().getString("type"));
    assertEquals(bought.getOriginalJson(), claim().getString("remarks"));
    toast("Ads has been removed");
    assertTrue(urm.isInterstitialRemoved());
  }

  @Test
  public void defaultWatermarkStaysUntilAPurchaseIsFoundOnRefresh() throws Exception {
    Editor.setMinExportedImagesToShowWatermark(app, 0); // the free exports are used up
    // Turns on the website options in the remove-watermark dialog.
    urm.setInAppBillingData(new JSONObject("{\"isWebsitePurchasesEnabled\":true}"));
    EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, EditorLaunch.withPreset(app, EditorLayoutPreset.values()[0])).setup().get();
    settle();
    View remove = clickable(editor.getWindow().getDecorView(), editor.getString(R.string.lbl_remove_watermark));
    remove.performClick(); // a month (year and life time take the same path): unpaid, the watermark stays
    options(editor).findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark).performClick();
    toast("Purchase Failure");
    assertFalse(urm.isWatermarkHiddenForDevice());
    remove.performClick(); // the website: the browser opens with this device's id
    options(editor).findViewById(R.id.llBuyPremiumViaWebsite).performClick();
    // Both website links carry this same query.
    String duid = "duid=" + urm.getDeviceUniqueId() + "&isRrm=0";
    assertEquals("https://www.api-host.example/premium?" + duid, shadowOf(app).getNextStartedActivity().getDataString());
    options(editor).findViewById(R.id.llVisitWebsiteForRDW).performClick();
    assertEquals("https://www.api-host.example/remove-watermark?" + duid, shadowOf(app).getNextStartedActivity().getDataString());
    options(editor).findViewById(R.id.llRefreshIabAndOptions).performClick();
    toast("No Updates And Options Found");

    // refresh after a year's purchase reached the store: completed through the server, the watermark goes
    IabHelper.addOwnedPurchaseForTest(purchase("GPA.3301-2211-4455-99000", "rdwt.year", "BUY_PREMIUM_FOR_ONE_YEAR"));
    // With a purchase now owned, refresh claims it on the server.
    options(editor).findViewById(R.id.llRefreshIabAndOptions).performClick();
    assertEquals("BUY_PREMIUM_FOR_ONE_YEAR", claim().getString("type"));
    // The remove-watermark button hides once the claim succeeds.
    waitUntil(() -> remove.getVisibility() == View.GONE);
    assertTrue(urm.isWatermarkHiddenForDevice());
  }

  @Test
  public void purchaseIsRestoredOnAReinstalledDeviceByItsOrderId() throws Exception {
    // Records a life-time purchase from an earlier install; the listener results are ignored and
    // claim() waits for the record instead.
    urm.insertWatermarkRemovalHistory(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME, purchase("GPA.3301-2211-4455-12345",
        "rdwt.life", "BUY_PREMIUM_FOR_LIFE_TIME").getOriginalJson(), new UserRegistrationManager.InsertWatermarkRemovalHistoryListener() {
      public void onInsertWatermarkRemovalHistoryListenerSuccessful(boolean ok) {
      }

      public void onInsertWatermarkRemovalHistoryListenerFailed(String errorMsg) {
      }
    });
    claim();
    settle();
    PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit(); // installed again: nothing kept
    freshApp();
    urm = register(app);
    MainActivity main = startMain(app);
    // An order id the server does not know: the typed digits get the GPA. prefix, and the
    // watermark stays.
    assertEquals("No purchase with id GPA.9999-0000-1111-22222 was found", restore(main, "9999-0000-1111-22222"));
    assertFalse(watermarkRemoved());
    // Spaces around the typed id are trimmed.
    assertTrue(restore(main, " 3301-2211-4455-12345 ").startsWith("Purchase GPA.3301-2211-4455-12345 restored to this device"));
    assertTrue(watermarkRemoved());
    // The restore record names this install's device id as its target.
    assertEquals(urm.getDeviceUniqueId(), records(api, "restorePurchase", 1).getJSONObject(0).getString("to"));
  }

  /** Drawer "restore purchase" with the part of the order id after "GPA." typed; returns the answer shown. */
  private String restore(MainActivity main, String typed) throws Exception {
    drawerItem(main, R.id.menuRestorePurchase);
    View root = AppTestSupport.<DialogFragment>shown(main.getSupportFragmentManager(), "fragment_restore_purchase").getDialog().getWindow().getDecorView();
    ((EditText) root.findViewById(R.id.etPurchaseIdToRestore)).setText(typed);
    root.findViewById(R.id.llTryRestorePurchaseButton).performClick();
    waitUntil(() -> latestDialogText().startsWith("Restore Purchase"));
    // The second line of the dialog text is the answer; the first is the title.
    String shown = latestDialogText().split("\n")[1];
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
    // Waits for the restore dialog to close, so the next restore opens a fresh one.
    gone(main.getSupportFragmentManager(), "fragment_restore_purchase");
    return shown;
  }

  private static View options(EditorActivity editor) throws Exception {
    return AppTestSupport.<DialogFragment>shown(editor.getSupportFragmentManager(), "fragment_remove_watermark").getView();
  }

  /** The view with a click listener holding the given text. */
  private static View clickable(View v, String text) {
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
      // Climbs from the label to the nearest ancestor with a click listener; if there is none, the
      // climb fails.
      while (!v.hasOnClickListeners()) {
        v = (View) v.getParent();
      }
      return v;
    }
    View found = null;
    // Depth-first, stopping at the first match; null when no view holds the text.
    for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      found = clickable(((ViewGroup) v).getChildAt(i), text);
    }
    return found;
  }

  /** The ad view of a banner panel that shows its "no ad" message after the failed load. */
  private static View failedBanner(View panel) throws Exception {
    // The error message shows only after the load fails.
    waitUntil(() -> panel.findViewById(R.id.tvAdViewErrorMessage).getVisibility() == View.VISIBLE);
    assertEquals(View.VISIBLE, panel.getVisibility());
    assertEquals(View.GONE, panel.findViewById(R.id.gpbAdView).getVisibility());
    // The ad view the panel made is the container's first child.
    return ((ViewGroup) panel.findViewById(R.id.adViewPanelAdContainer)).getChildAt(0);
  }

  @Test
  public void screensRequestAdsThatNeverLoadAndKeepWorking() throws Exception {
    urm.setIsInterstitialRemoved(false); // as the server says for a device that has not paid
    MainActivity.isInterstitialAdOpenedOnce = false; // static: what an earlier test's main screen left
    AdNetworkManager.setInStreamBannerAdsEnabled(app, false); // the banner at the bottom of the main screen
    AdNetworkManager.setBannerInsideEditorAdNetworkToUse(app, "ADMOB");
    MainActivity main = startMain(app);
    // As set above, the main screen's panel holds a Facebook ad view and the editor's an AdMob
    // one.
    assertTrue(failedBanner(main.findViewById(R.id.admobAdViewPanelForActivity)) instanceof com.facebook.ads.AdView);
    assertNull(main.mInterstitialAd_admob); // requested on start, failed, dropped for a later try
    assertFalse(MainActivity.isInterstitialAdOpenedOnce);

    ((ViewPager) main.findViewById(R.id.mainActivityViewPager)).setCurrentItem(2); // the screens go on around them
    // The My Works tab still loads its list after the ads failed.
    waitUntil(() -> ((RecyclerView) main.myWorksFragment.getView().findViewById(R.id.rvMyWorks)).getAdapter() != null);

    EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, EditorLaunch.withPreset(app, EditorLayoutPreset.values()[0])).setup().get();
    assertTrue(failedBanner(editor.findViewById(R.id.llBannerAdInEditor)) instanceof com.google.android.gms.ads.AdView);
    // The editor still builds its layers.
    assertFalse(EditorLaunch.editorOf(editor).getLayers().isEmpty());
  }
}
