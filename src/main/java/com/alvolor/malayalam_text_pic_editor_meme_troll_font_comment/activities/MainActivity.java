/*
 * Runs the home screen: a consent pager and a storage permission request gate startup, then
 * onAllPermissionGranted builds the drawer, tabs, splash and create button and routes the launch
 * intent to an ERP update dialog, a template import, a shared image, the text selection dialog or
 * the timed splash. Child screens are started for a result, and onActivityResult branches on the
 * request code to reload tab fragments or open the editor. Most editor launches pass through
 * showAdmobInterstitialAd, which parks a continuation in runnableToExecuteOnAdExit until the ad
 * closes, fails or proves not ready. Billing runs purchase, consume, then server record, in that
 * order.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.facebook.ads.AudienceNetworkAds;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.drawerlayout.DrawerLayoutForPhotoView;
import com.alvolor.inappbilling.util.IabHelper;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.StickerPacksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TrendingWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FacebookPagePostsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FavoriteWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.HandleProcessTextFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyProfileFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.StartNewEditorFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SubmitPlainMemeFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.TrendingWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.WelcomeTutorialViewPagerFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FacebookPagePost;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers.ConnectivityChangedBroadcastReceiver;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.facebook.ProfilePictureView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;
import android.animation.Animator;
import android.graphics.Bitmap;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ErpUpdatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.RemoveDefaultWatermarkType;
import java.net.MalformedURLException;
import java.net.URL;
import android.widget.CompoundButton;
import android.widget.Switch;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ThemeSwitcher;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.RestorePurchaseHelperFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectOwnDraftsAndTemplatesFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SendFeedbackFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.VerifyAndImportDraftTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.DraftWorkImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.AESHelper;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import org.json.JSONException;
import org.json.JSONObject;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import com.cocosw.bottomsheet.BottomSheet;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AboutUsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ChooseMyWorkSharingTypeFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.VerifyAndExportAsCommunityTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.VerifyAndExportAsDraftTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.CommunityTemplate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImageCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.StickerContentProvider;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.StickerPack;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import java.util.List;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrameCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Template;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AudienceNetworkInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.QuotesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ErpUpdateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteCategory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import android.app.Activity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import com.facebook.ads.AdSize;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectCommunityTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;
import android.support.v4.app.FragmentManager;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.inappbilling.util.IabResult;
import com.alvolor.inappbilling.util.Inventory;
import com.alvolor.inappbilling.util.Purchase;

/**
 * Main screen. It hosts the navigation drawer and the Facebook sign-in state, and it launches the
 * backup/restore, template import, feedback, purchase and meme submission dialogs. It also acts as
 * the listener for the listed fragments.
 *
 * Home screen that hosts the works tabs and receives their listener callbacks. Each child screen
 * is started for a result with its own request code: 2001 editor, 2002 trending work, 2003
 * exported image, 2006 favorite work, 2007 page post, 2157 the WhatsApp sticker request.
 */
public class MainActivity extends FbbAppCompatActivity implements
		MyWorksFragment.MyWorksFragmentListener, FacebookPagePostsFragment.FacebookPagePostsFragmentListener,
		TrendingWorksFragment.TrendingWorksFragmentListener, FavoriteWorksFragment.FavoriteWorksFragmentListener,
		MyProfileFragment.MyProfileFragmentListener
{
	/**
	 * Milliseconds the splash stays up on a plain fresh start before hideSplashScreen(true) fades
	 * it out. The splash animation itself starts 500 ms into this window, so the image and sponsor
	 * block animate in during the first second and then hold.
	 */
	private static final long SPLASH_SCREEN_DURATION				= 3000;

	/**
	 * Shared by every editor launch, including the Facebook login route in doFacebookLogin.
	 * onActivityResult therefore cannot tell a login return from a finished edit by code alone; it
	 * looks for a positive EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN
	 * extra instead.
	 */
	private static final int START_NEW_EDITOR_INSTANCE				= 2001;
	/**
	 * Result code for SelectTemplateActivity; its result must carry SELECTED_TEMPLATE_CATEGORY_ID
	 * and SELECTED_TEMPLATE_FILENAME, which onActivityResult uses to look up the template and open
	 * the editor.
	 */
	private static final int CHOOSE_TEMPLATE_TO_START_EDITOR		= 2004;
	/**
	 * Used by both showViewExportedImageActivity overloads, the single-image viewer and the pager
	 * viewer, so their results are handled by the same branch in onActivityResult.
	 */
	private static final int SHOW_VIEW_EXPORTED_IMAGE_ACTIVITY		= 2003;
	/**
	 * Camera capture code. onActivityResult handles it first and, on success, does not return
	 * early, so the result continues into the shared tail of that method.
	 */
	private static final int REQUEST_IMAGE_CAPTURE					= 777;

	/**
	 * Trending work pager; onActivityResult reloads the trending list at the index the viewer
	 * closed on, then reads the favorites and open-in-editor extras.
	 */
	private static final int SHOW_VIEW_TRENDING_WORK_ACTIVITY		= 2002;
	/**
	 * Favorite work pager; its result can ask for a favorites reload or for the shown image to be
	 * opened in the editor.
	 */
	private static final int SHOW_VIEW_FAVORITE_WORK_ACTIVITY		= 2006;

	/**
	 * Page post pager; handled like the trending code, including the shared
	 * OPEN_TRENDING_WORK_IMAGE_IN_EDITOR extras.
	 */
	private static final int SHOW_VIEW_FACEBOOK_PAGE_POST_ACTIVITY		= 2007;
	private static final int SHOW_VIEW_FACEBOOK_PAGE_POST_GIF_ACTIVITY		= 2008;


	/**
	 * Static, so the value outlives this activity and is shared across instances for the life of
	 * the process. Once true, both show paths skip the ad and run the continuation at once. The
	 * loaders also set it true when ads are removed, so a paid user takes the same short path, and
	 * set it false only when they build a new ad object.
	 */
	public static boolean isInterstitialAdOpenedOnce						= false;

	/**
	 * The same text is written as a literal in setShallShowInterstitialAdOnLoadValue and read as a
	 * literal in onInterstitialAdLoadedInBackground, so a change here must be made there too.
	 */
	public static final String SHALL_SHOW_INTERSTITIAL_AD_ON_LOAD			= "shallShowInterstitialAdOnLoad";
	/**
	 * Preference key read by isSponsorInfoEnabled, which defaults to true when nothing has been
	 * stored.
	 */
	public static final String IS_SPONSOR_INFO_ENABLED						= "IS_SPONSOR_INFO_ENABLED";

	/**
	 * Intent extra whose presence marks a launch from an ERP update notification.
	 * showErpUpdateDialogIfComingFromNotification and onInterstitialAdLoadedInBackground test for
	 * it through the same literal text.
	 */
	public static final String INCOMING_ERP_UPDATE_ID						= "INCOMING_ERP_UPDATE_ID";
	/**
	 * Extra checked before INCOMING_ERP_UPDATE_ID; when present, its string is turned into a
	 * TimingMethod to pick the daily update to show.
	 */
	public static final String INCOMING_ERP_UPDATE_TIMING_METHOD			= "INCOMING_ERP_UPDATE_TIMING_METHOD";
	/**
	 * Local broadcast action that mMessageReceiver is registered for in onCreate.
	 */
	public static final String NEW_ERP_UPDATE_SHOWING_NOTIFICATION			= "NEW_ERP_UPDATE_SHOWING_NOTIFICATION";

	/**
	 * Suffixed key; the same literal is used in showRateUsOnPlayStoreDialogIfNecessary, so both
	 * must change together for a fresh rate-us cycle.
	 */
	static final String IS_RATE_US_POPUP_SHOWN								= "IS_RATE_US_POPUP_SHOWN_4";
	/**
	 * Holds an epoch-millisecond time before which the rate-us dialog stays hidden; 0 means no
	 * time has been scheduled yet.
	 */
	static final String WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP	= "WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP_4";


	/**
	 * Passed to requestPermissions; onRequestPermissionsResult does not compare against it, so
	 * every permission result is handled the same way.
	 */
	public static final int PERMISSION_REQUEST_CODE = 84;
	/**
	 * Request code for the sticker pack intent; onActivityResult handles it and returns before the
	 * shared tail.
	 */
	public static final int ADD_PACK = 2157;

	/**
	 * Extra names for the sticker pack intent; onAddToWhatsAppClicked writes the same three names
	 * as literal strings.
	 */
	public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
	public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
	public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";


	/**
	 * Set first thing in onCreate and cleared last in onDestroy, so isRunning is true from
	 * creation to destruction. Being static, it holds whichever instance was created most
	 * recently.
	 */
	static MainActivity sharedInstance										= null;

	/**
	 * Banner view created once in loadAdmobBannerAds and inserted at index 0 of the ad container.
	 */
	AdView admobAdView;
	LinearLayout admobAdViewPanelAdContainer;
	View admobAdViewPanelForActivity;
	/**
	 * Guards both banner loaders against starting a second load; each loader's failure callback
	 * resets it to false so a later call can try again.
	 */
	boolean isAdmobAdViewLoadingStarted;
	GoogleProgressBar gpbAdmobAdView;
	TextView tvAdViewErrorMessage;
	/**
	 * Banner view for the second ad network, created once in loadAudienceNetworkBannerAds.
	 */
	com.facebook.ads.AdView audienceNetworkAdView;
	CoordinatorLayout clMain;
	/**
	 * Null until initializeSplashScreen runs, which happens inside initialize; the show and hide
	 * methods must not be called before that.
	 */
	View flSplashScreen;
	View flCreateNewImageButtonContainer;
	/**
	 * Overlay found lazily in showViewForBlockingAllTouches. Both hide methods do nothing while it
	 * is still null.
	 */
	View flViewForBlockingAllTouchesDuringStartNewEditorDialog;
	TabLayout tlMain;
	ViewPager mViewPager;
	/**
	 * Adapter whose getItem fills the tab fragment fields below.
	 */
	MainActivityViewPagerAdapter mainActivityViewPagerAdapter;
	NavigationView nvMain;
	/**
	 * The drawer; its lock mode is switched by the start-editor dialog's visibility callback.
	 */
	DrawerLayoutForPhotoView dlMain;
	ActionBarDrawerToggle abdtMain;
	Toolbar tMain;
	/**
	 * The floating create button. The splash hides it and hideSplashScreen brings it back, with or
	 * without the scale-in animation.
	 */
	View myFabMain;
	ImageView imgUserCoverPicture;
	ProfilePictureView ppvUserProfilePicture;
	TextView tvUserDisplayName;
	View imgDisconnectFromFacebookButton;

	/**
	 * Used to check purchase status
	 * Used to consume items
	 */
	IabHelper iabHelper;
	/**
	 * Will be called when user finishes purchase and comes back to application
	 */
	IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;
	/**
	 * Created only by loadInterstitialAdInBackground_admob and set back to null by its
	 * load-failure callback, so the next onStart builds a fresh one.
	 */
	InterstitialAd mInterstitialAd_admob;
	/**
	 * Mirror of the field above for the second ad network; it is also destroyed in onDestroy
	 * before the superclass call.
	 */
	com.facebook.ads.InterstitialAd mInterstitialAd_audienceNetwork;
	/**
	 * Non-null while the add-button tutorial is on screen; this guards against building a second
	 * showcase and lets onBackPressed dismiss it.
	 */
	private ShowcaseView showcaseViewForUseAddButtonTutorial;
	/**
	 * Built on first use in showStartNewEditorDialog and then reused for the life of the activity.
	 */
	private StartNewEditorFragment startNewEditorFragment;
	/**
	 * Assigned in onAddToWhatsAppClicked and read again when the ADD_PACK result comes back.
	 */
	StickerPacksManager stickerPacksManager;
	/**
	 * Non-null while the submit dialog is open, which stops a second copy; the fragment's done
	 * callback clears it.
	 */
	SubmitPlainMemeFragment submitPlainMemeFragment;

	// Refreshes the latest ERP update info when a new update notification is shown
	BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// onReceive runs on every NEW_ERP_UPDATE_SHOWING_NOTIFICATION broadcast from the moment
		// onCreate registers it, even before permissions are granted.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the refresh while the activity is closing, since the shortcut views may be
			// going away.
			if( isFinishing() ) {
				return;
			}
			// The view update is posted to the UI thread because it touches views in the
			// create-button container.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Catches failures because the receiver is registered before initializeFab
					// sets flCreateNewImageButtonContainer; a broadcast in that window would
					// otherwise throw on the null container.
					try {
						// Passing null makes the method use the current update stored by
						// ErpUpdatesManager.
						setLatestErpUpdateInfoInShortcutAreaIfNecessary(null);
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * Set false in onResume and true in onPause; onInterstitialAdLoadedInBackground checks it so
	 * no ad is shown while the activity is paused.
	 */
	boolean isActivityPaused = false;
	/**
	 * True during the 2000 ms window after the first back press; a second press inside that window
	 * finishes the activity.
	 */
	boolean exitAppOnBackPress = false;
	/**
	 * Set true only after a connected account has been drawn in the drawer header.
	 * updateCurrentFacebookLoginStatusToServer resets it so the next setUserDetails redraws from
	 * scratch.
	 */
	boolean isUserDetailsAlreadySet = false;
	/**
	 * Set by doFacebookLogin to drop double taps. onActivityResult clears it for every result
	 * except the purchase and sticker pack codes, which return earlier.
	 */
	boolean isFacebookLoginInProgress = false;
	/**
	 * Key for the one-time add-button tutorial flag in shared preferences.
	 *
	 * The preference key carries a suffix, so a different suffix makes the tutorial show again
	 * even for users who already dismissed it under an earlier key.
	 */
	String IS_USE_ADD_BUTTON_TUTORIAL_SHOWN_ALREADY = "IS_USE_ADD_BUTTON_TUTORIAL_SHOWN_ALREADY_4";

	/**
	 * Tab fragments are filled lazily by MainActivityViewPagerAdapter.getItem and stay null for
	 * tabs the current flags leave out. For example, with the public tab off, only My Works and
	 * Profile are ever created, so every use below checks for null.
	 */
	FacebookPagePostsFragment facebookPagePostsFragment = null;
	TrendingWorksFragment trendingWorksFragment = null;
	MyWorksFragment myWorksFragment = null;
	FavoriteWorksFragment favoriteWorksFragment = null;
	MyProfileFragment myProfileFragment = null;

	/**
	 * The last item opened from each list. A canceled result clears the other three, and the
	 * deleted-item branches clear the exported image and favorite selections.
	 */
	FavoriteWork selectedFavoriteWork = null;
	ExportedEditorImage selectedExportedEditorImage = null;
	TrendingWork selectedTrendingWork = null;
	FacebookPagePost selectedFacebookPagePost = null;

	/**
	 * Holds the dialog of the current instant-template download; each download path builds a new
	 * dialog and overwrites this reference.
	 */
	ProgressDialog downloadFileProgressDialog = null;
	/**
	 * The continuation waiting for the current interstitial. The close and failure callbacks run
	 * it unless the activity is finishing, then clear it. When the user leaves through the ad, the
	 * continuation is cleared without running.
	 */
	private Runnable runnableToExecuteOnAdExit = null;

	/**
	 * Set to 50505 in the constructor; launchPurchaseFlowForItem and onActivityResult write the
	 * same 50505 literal, so all three must agree.
	 */
	private final int REQUEST_CODE_FOR_PURCHASE_FLOW;
	/**
	 * Raised when a purchase flow is launched.
	 */
	boolean isPurchaseFlowInProgress;

	/**
	 * Initializes the two purchase fields; the request code is final and so must be assigned here.
	 */
	public MainActivity() {
		REQUEST_CODE_FOR_PURCHASE_FLOW = 50505;
		isPurchaseFlowInProgress = false;
	}

	/** Whether a MainActivity is alive, between its onCreate and onDestroy. */
	public static boolean isRunning() {
		// A null static reference means no instance is between onCreate and onDestroy.
		return sharedInstance != null;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Assigned before anything else so isRunning reports true for the rest of creation.
		sharedInstance = this;

		// The ads-at-bottom layout is used only when ads are not removed and in-stream banners are
		// off. With ads removed, or with in-stream banners on, the plain layout is used.
		// initializeViewPagers makes the same check before sizing and loading the bottom banner.
		if ( !UserRegistrationManager.getInstance( getApplicationContext() ).isInterstitialRemoved() ) {
			if( AdNetworkManager.areInStreamBannerAdsEnabled(this) ) {
				setContentView( R.layout.activity_main );
			} else {
				setContentView( R.layout.activity_main_with_ads_at_bottom );
			}
		} else {
			setContentView( R.layout.activity_main );
		}

		// Ad SDKs are initialized only for users who still see ads, and each network only when its
		// own shallInitialize agrees.
		if( !UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved() ) {
			if (AdNetworkManager.AdNetwork.ADMOB.shallInitialize(getApplicationContext())) {
				log("~~~ Initializing admob ads");
				AdmobInfo.initialize(this);
			}
			if( AdNetworkManager.AdNetwork.AUDIENCE_NETWORK.shallInitialize(getApplicationContext()) ) {
				log("~~~ Initializing audience network ads");
				AudienceNetworkAds.initialize(getApplicationContext());
			}
		}

		// Without consent, the welcome pager is shown, and its agree callback later calls
		// onUserAgreedToDataProtectionConsent with null. That later path therefore runs as a fresh
		// start even if a saved state existed.
		if( WelcomeTutorialViewPagerFragment.isAgreedToConsent(getApplicationContext()) ) {
			onUserAgreedToDataProtectionConsent(savedInstanceState);
		} else {
			// Show first run app pager fragment for user consent and tutorial to explain
			// how this app works.
			showWelcomeTutorialViewPagerFragment();
		}

		// Registered here, before permissions or views exist, and unregistered in onDestroy; the
		// receiver copes with the missing views through its try block.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver,
				new IntentFilter(MainActivity.NEW_ERP_UPDATE_SHOWING_NOTIFICATION) );
	}

	/**
	 * When a permission request is shown, startup continues in onRequestPermissionsResult, which
	 * calls onAllPermissionGranted with null, so any saved state is not passed along on that path.
	 */
	private void onUserAgreedToDataProtectionConsent(Bundle savedInstanceState) {

		// Show request and grant permission dialog if required
		if ( !showRequestPermissionIfRequired() ) {
			// All permission already granted, so directly initialize the application contents.
			onAllPermissionGranted(savedInstanceState);
		}
	}

	/**
	 * The pager's two callbacks either close the app or resume startup through the consent path.
	 */
	private void showWelcomeTutorialViewPagerFragment() {
		// Declining consent finishes the activity; agreeing resumes with a null bundle.
		WelcomeTutorialViewPagerFragment welcomeTutorialViewPagerFragment = WelcomeTutorialViewPagerFragment.newInstance(new WelcomeTutorialViewPagerFragment.WelcomeTutorialViewPagerFragmentListener() {
			@Override
			public void onDataProtectionConsentDisagreed() {
				finish(); // Exit the application
			}

			@Override
			public void onDataProtectionConsentAgreed() {
				onUserAgreedToDataProtectionConsent(null);
			}
		});
		// Shown as a dialog fragment, so startup waits for one of the listener callbacks.
		welcomeTutorialViewPagerFragment.show(getSupportFragmentManager(), "fragment_welcome_tutorial_view_pager" );
	}

	/*
	 * Called once all required permissions are granted
	 */
	protected void onAllPermissionGranted(Bundle savedInstanceState ) {
		// File storage is set up first on every path, including restores, ahead of the view setup
		// and launch routing below.
		FbbFileSystem.initialize(this);

		// Only a fresh start notifies the application; a restored activity skips this step.
		if( savedInstanceState==null ) {
			FbbApplication.onAllPermissionGrantedInMainActivity(this);
		}

		// View setup runs on both fresh and restored starts.
		initialize();

		// Fresh start routing, in priority order: notification update, shared file or image, text
		// selection, then the timed splash. The first route that claims the intent skips the
		// splash.
		if( savedInstanceState==null ) {

			// Each fresh start marks the cached profile data as expired.
			FbbApplication.setAsLatestProfileDataCacheExpired();
			// A notification launch hides the splash at once with no fade.
			if ( showErpUpdateDialogIfComingFromNotification(getIntent()) ) {

				hideSplashScreen( false );

			} else if ( openEditorWithImageIfComingFromShareMenu( getIntent() ) ) {

				hideSplashScreen( false );

			} else {

				// doProcessText sets isFromProcessText only when the action is PROCESS_TEXT and
				// the text extra can be read.
				if( getIntent()!=null ) {
					doProcessText( getIntent() );
				}
				// The text selection route skips the splash, since the dialog from
				// handleIncomingProcessText is already up.
				if (isFromProcessText) {

					hideSplashScreen( false );
					// With the public tab off, page 0 is My Works. onViewPagerPageChanged(0) is
					// called directly because no page change event is delivered for the starting
					// page, and it is called again after 1000 ms.
					if ( !FbbApplication.isPublicTabEnabled() ) {
						onViewPagerPageChanged( 0 );
						// The repeat runs only if the activity is still alive; the tutorial step
						// inside returns early once the showcase exists, so repeats do not stack
						// tutorials.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if( isFinishing() ) {
									return;
								}
								onViewPagerPageChanged( 0 );
							}
						}, 1000 );
					}

				} else {

					// Plain launch: the splash shows for 3000 ms and then fades. With the public
					// tab off, page 0 is then initialized right away and again at 1000 ms and 2000
					// ms after the hide, that is about 3, 4 and 5 seconds after start.
					showSplashScreen();
					new Handler().postDelayed( new Runnable() {
						@Override
						public void run() {
							if( isFinishing() ) {
								return;
							}
							hideSplashScreen( true );
							if ( !FbbApplication.isPublicTabEnabled() ) {
								onViewPagerPageChanged( 0 );
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if( isFinishing() ) {
											return;
										}
										onViewPagerPageChanged( 0 );
									}
								}, 1000 );
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if( isFinishing() ) {
											return;
										}
										onViewPagerPageChanged( 0 );
									}
								}, 2000 );
							}
						}
					}, SPLASH_SCREEN_DURATION );
				}
			}

			// With the public tab off, profile data is fetched through the trending works
			// manager's mock call instead of through the public tab.
			if( !FbbApplication.isPublicTabEnabled() ) {
				TrendingWorksManager.getInstance(getApplicationContext()).getAllTrendingWorksFromServerMockForGettingProfileData();
			}

		} else {

			// A restored activity skips routing and the splash and shows the create button at
			// once.
			hideSplashScreen( false );
		}
	}

	/**
	 * Both handlers run in turn for each new intent, with no priority between them, and text
	 * selection is not handled here. setIntent is not called, so getIntent still returns the
	 * launch intent.
	 */
	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );

		openEditorWithImageIfComingFromShareMenu( intent );
		showErpUpdateDialogIfComingFromNotification( intent );
	}

	/*
	 * Used after user granted all permissions
	 */
	@Override
	protected void initialize() {
		// Order matters: initializeVariables sets nvMain, which setUserDetails in
		// initializeToolbar reads; initializeToolbar sets tlMain, which initializeViewPagers
		// binds; initializeFab sets myFabMain before the splash methods touch it.
		initializeVariables();
		initializeFab();
		initializeToolbar();
		initializeViewPagers();
		initializeSplashScreen();
		// Runs after the views exist because it may show a progress dialog and hide purchase areas
		// in the tab fragments.
		syncConsumedPurchasedItemIfNecessary();
	}

	/**
	 * Returns true when a request was sent, meaning startup continues from
	 * onRequestPermissionsResult; returns false when nothing was needed.
	 */
	protected boolean showRequestPermissionIfRequired() {

		// If all permissions already granted, no need to show permission dialog.
		if ( FbbApplication.arePermissionsAlreadyGranted(this) ) {
			log("no need to show request permission dialog");
			return false;

		} else {

			// Only the two external storage permissions are requested.
			String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE};
			log("asking for permissions : " + permissions);
			// The answer arrives asynchronously in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
		log( "onRequestPermissionsResult : " + requestCode + " || " + permissions + " || " + grantResults + " || " + grantResults.length );
		// All-or-nothing: the loop stops at the first entry not equal to PERMISSION_GRANTED, and a
		// single denied permission sends the user to the retry dialog.
		boolean perPermissionGrantedDone = true;

		for ( int x: grantResults ) {
			if ( x != PackageManager.PERMISSION_GRANTED ) {
				perPermissionGrantedDone = false;
				break;
			}
		}

		// Once granted, startup resumes with a null bundle, so it runs as a fresh start with
		// splash and routing.
		if ( perPermissionGrantedDone ) {

			log( " per granted " );
			onAllPermissionGranted( null );

			// The first ERP data sync runs on a plain background thread; its listener only logs
			// the outcome.
			new Thread( new Runnable() {
				public void run() {
					log(" Running initial syncDataFromErpIfRequired from another Thread");
					ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(getApplicationContext(),
							false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
								@Override
								public void onSyncDataFromErpComplete() {
									log( "onSyncDataFromErpComplete for first time after user install" );
								}
								@Override
								public void onSyncDataFromErpFailed( String errorMessage ) {
									log( "onSyncDataFromErpFailed for first time after user install : " + errorMessage );
								}
							} );
				}
			}).start();

		} else {

			log( " per denied " );
			// Retry sends the request again, which produces another call to this method; Exit
			// finishes the activity.
			AlertDialog.Builder builder = FbbUtils.createSimpleAlertDialog(this, "Permission Not Granted",
					"App can't work without the requested permissions.",
					false,
					"Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialogInterface, int i) {
							showRequestPermissionIfRequired();
						}
					},
					"Exit", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialogInterface, int i) {
							finish();
						}
					});
			// show is wrapped so a failure while the activity is closing is only printed.
			try {
				builder.show();
			} catch ( Exception e ) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Text received through the PROCESS_TEXT action; null when the launch did not carry it.
	 */
	String incomingTextFromProcessText						= null;
	/**
	 * Defaults to read-only until an incoming intent says otherwise.
	 */
	boolean incomingTextFromProcessTextReadOnly				= true;

	/**
	 * Once set, this stays true; doProcessText never sets it back to false.
	 */
	boolean isFromProcessText = false;

	/**
	 * Null unless the launch carried selected text.
	 */
	public String getIncomingTextFromProcessText()	 {
		return incomingTextFromProcessText;
	}

	public boolean isIncomingTextFromProcessTextReadOnly() {
		return incomingTextFromProcessTextReadOnly;
	}

	/**
	 * Clears any previous text before checking, so a non-matching intent leaves the text null.
	 * Returns true when the action matched and the extras were read, even if the text turned out
	 * empty.
	 */
	private boolean doProcessText( Intent getIntent ) {

		incomingTextFromProcessText = null;

		// The action is read from the parameter, while the extras below are read from getIntent().
		if ( !Intent.ACTION_PROCESS_TEXT.equals( getIntent.getAction() ) ) {
			return false;
		}

		// A missing text extra makes text.toString throw; the catch returns false and leaves
		// isFromProcessText as it was.
		try {
			CharSequence text = getIntent().getCharSequenceExtra( Intent.EXTRA_PROCESS_TEXT );
			log("text (" + getIntent().getAction() + ") : " + text);
			// The read-only extra defaults to false when the sender leaves it out.
			boolean readonly = getIntent().getBooleanExtra( Intent.EXTRA_PROCESS_TEXT_READONLY, false );
			log("text readonly : " + readonly);

			incomingTextFromProcessText = text.toString();
			incomingTextFromProcessTextReadOnly = readonly;
			isFromProcessText = true;

		} catch ( Exception e ) {

			log( "Exception in process text : " + e );
			e.printStackTrace();
			return false;
		}

		// An empty string still returns true, but no dialog is opened.
		if ( !TextUtils.isEmpty(incomingTextFromProcessText) ) {
			handleIncomingProcessText();
		}

		return true;
	}

	/**
	 * Opens a chooser with two routes for the selected text: look for a tagged image to make a
	 * plain meme, or open the editor with the text placed in it.
	 */
	private void handleIncomingProcessText() {
		log("incomingTextFromProcessText : " + incomingTextFromProcessText);
		HandleProcessTextFragment handleProcessTextFragment = HandleProcessTextFragment.newInstance(incomingTextFromProcessText,
				new HandleProcessTextFragment.HandleProcessTextListener() {
			@Override
			public void onHandleProcessTextContinueToPlainMemeClicked() {
				// The image picker is seeded with the selected text as its default search keyword.
				SelectTaggedImageFragment fragment = SelectTaggedImageFragment.newInstance(new SelectTaggedImageFragment.SelectTaggedImageFragmentListener() {
					@Override
					public void onTaggedImageSelected(TaggedImage selectedTaggedImage) {
						openEditorActivityForImage( selectedTaggedImage.getAvailableFullSizeImageFile().getAbsolutePath() );
					}

					@Override
					public String getDefaultSearchKeyword() {
						return incomingTextFromProcessText;
					}

					@Override
					public void onTaggedImageCancelled() {
						log("onTaggedImageCancelled");
					}
				});
				// Not cancelable and shown in the full-screen app theme, so it closes only through
				// its own callbacks.
				fragment.setCancelable(false);
				fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
				fragment.show(getSupportFragmentManager(), "fragment_select_tagged_image");
			}

			@Override
			public void onHandleProcessTextContinueToEditorClicked(boolean isTextOnly) {
				// isTextOnly is passed on as the editor's fallback background flag.
				openEditorActivityForText(incomingTextFromProcessText, isTextOnly);
			}

			@Override
			public void onHandleProcessTextCancelled() {
				log("onHandleProcessTextCancelled");
			}
		});
		handleProcessTextFragment.show(getSupportFragmentManager(), "fragment_handle_process_text");
	}

	// --------- SPONSOR INFO SHARED PREFERENCES -----------------------------------------

	static final String SPONSOR_COMPANY_NAME = "SPONSOR_COMPANY_NAME";
	/**
	 * Preference keys for the sponsor block; each getter below returns a placeholder default while
	 * nothing has been saved.
	 */
	static final String SPONSOR_COMPANY_PLACE = "SPONSOR_COMPANY_PLACE";
	static final String SPONSOR_COMPANY_WEBSITE_CAPTION = "SPONSOR_COMPANY_WEBSITE_CAPTION";
	static final String SPONSOR_COMPANY_WEBSITE_URL = "SPONSOR_COMPANY_WEBSITE_URL";

	// IS_SPONSOR_INFO_ENABLED
	public static Boolean isSponsorInfoEnabled( Context context ) {
		// Defaults to true, so the sponsor block appears on the splash until it is turned off.
		return FbbUtils.getBooleanFromSharedPreferences(context, MainActivity.IS_SPONSOR_INFO_ENABLED, true);
	}
	public static void setIsSponsorInfoEnabled( Context context, boolean isTrue ) {
		// Stored as a boxed Boolean through the shared preferences helper.
		FbbUtils.saveToSharedPreferences(context, MainActivity.IS_SPONSOR_INFO_ENABLED, Boolean.valueOf(isTrue));
	}

	// SPONSOR_COMPANY_NAME
	public static String getSponsorCompanyName( Context context ) {
		return FbbUtils.getStringFromSharedPreferences(context, MainActivity.SPONSOR_COMPANY_NAME,
				"EXAMPLE SPONSOR COMPANY");
	}
	public static void setSponsorCompanyName( Context context, String sponsorCompanyName ) {
		FbbUtils.saveToSharedPreferences(context, MainActivity.SPONSOR_COMPANY_NAME, sponsorCompanyName);
	}

	// SPONSOR_COMPANY_PLACE
	public static String getSponsorCompanyPlace( Context context ) {
		return FbbUtils.getStringFromSharedPreferences(context, MainActivity.SPONSOR_COMPANY_PLACE,
				"Example Town, Example District, Example State");
	}
	public static void setSponsorCompanyPlace( Context context, String sponsorCompanyPlace ) {
		FbbUtils.saveToSharedPreferences(context, MainActivity.SPONSOR_COMPANY_PLACE, sponsorCompanyPlace);
	}

	// SPONSOR_COMPANY_WEBSITE_CAPTION
	public static String getSponsorCompanyWebsiteCaption( Context context ) {
		return FbbUtils.getStringFromSharedPreferences(context, MainActivity.SPONSOR_COMPANY_WEBSITE_CAPTION,
				"Click here to go to sponsor.example");
	}
	public static void setSponsorCompanyWebsiteCaption( Context context, String sponsorCompanyWebsiteCaption ) {
		FbbUtils.saveToSharedPreferences(context, MainActivity.SPONSOR_COMPANY_WEBSITE_CAPTION, sponsorCompanyWebsiteCaption);
	}

	// SPONSOR_COMPANY_WEBSITE_URL
	public static String getSponsorCompanyWebsiteUrl( Context context ) {
		// The splash turns this value into a URL to get its host; a saved value that does not
		// parse leaves the caption text unchanged, because the MalformedURLException is caught and
		// printed.
		return FbbUtils.getStringFromSharedPreferences(context, MainActivity.SPONSOR_COMPANY_WEBSITE_URL,
				"https://sponsor.example/");
	}
	public static void setSponsorCompanyWebsiteUrl( Context context, String url ) {
		FbbUtils.saveToSharedPreferences(context, MainActivity.SPONSOR_COMPANY_WEBSITE_URL, url);
	}

	// --------- SPLASH SCREEN -----------------------------------------

	/*
	 * Used after user granted all permissions
	 */
	protected void initializeSplashScreen() {
		// Must run before showSplashScreen or hideSplashScreen; in onAllPermissionGranted it does,
		// because initialize comes first.
		flSplashScreen					= findViewById( R.id.flSplashScreen );
	}


	protected void showSplashScreen() {
		// The create button is hidden while the splash is up and comes back in hideSplashScreen.
		flSplashScreen.setVisibility(View.VISIBLE);
		myFabMain.setVisibility(View.INVISIBLE);

		((TextView) flSplashScreen
				.findViewById(R.id.tvAboutUsTextMessageInEditor))
				.setText(Editor.getAboutUsMessageInEditor(getApplicationContext()));

		// The animation is posted 500 ms after the splash appears, and the phone's performance
		// type picks it. Tiers not listed get the large image at full opacity with no motion;
		// VERY_GOOD, EXCELLENT and DOUBLE_EXCELLENT get the fades and slides.
		flSplashScreen.postDelayed(new Runnable() {
            @Override
            public void run() {
                // START SPLASH SCREEN ANIMATION
                switch (FbbApplication.getCurrentPhonePerformanceType()) {
                    // Although written first, default matches only the tiers not named by the
                    // other cases; case order does not affect matching.
                    default: {
                        flSplashScreen.findViewById(R.id.imgSplashScreenMtmImageLarge).setAlpha(1);
                    }
                    break;
                    case VERY_GOOD:
                    case DOUBLE_EXCELLENT:
                    case EXCELLENT: {
                        // The sponsor block is shown only on the faster tiers and only while it is
                        // enabled.
                        if (isSponsorInfoEnabled(getApplicationContext())) {
                            TextView tvSplashScreenSponsorCompanyWebsite = (TextView)
                                    flSplashScreen.findViewById(R.id.tvSplashScreenSponsorCompanyWebsite);

                            try {
                                tvSplashScreenSponsorCompanyWebsite.setText(
                                        new URL(getSponsorCompanyWebsiteUrl(getApplicationContext())).getHost());
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }

                            View imgSplashScreenSponsorInfo =
                                    flSplashScreen.findViewById(R.id.imgSplashScreenSponsorInfo);

                            imgSplashScreenSponsorInfo.setAlpha(0);
                            // Fades in 200 ms after the image starts, over 300 ms, and slides back
                            // to zero from any offset set in the layout.
                            imgSplashScreenSponsorInfo.animate()
                                    .setStartDelay(200)
                                    .alpha(1)
                                    .translationY(0f)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .setDuration(300);
                        }

                        View imgSplashScreenMtmImageLarge = flSplashScreen.findViewById(R.id.imgSplashScreenMtmImageLarge);

                        // Starts transparent and 20 px low, then rises into place while fading in
                        // over 150 ms.
                        imgSplashScreenMtmImageLarge.setAlpha(0);
                        imgSplashScreenMtmImageLarge.setTranslationY(20);

                        imgSplashScreenMtmImageLarge.animate()
                                .alpha(1)
                                .translationY(0f)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setDuration(150);
                    }
                    break;
                }
                // END SPLASH SCREEN ANIMATION
            }
        }, 500);
	}

	/**
	 * false hides at once and shows the button at full size. true fades the splash out over 1000
	 * ms, then pops the button from 10% to full scale over 300 ms with an overshoot.
	 */
	protected void hideSplashScreen(boolean showMainFabImage) {
		if (!showMainFabImage) {
			flSplashScreen.setVisibility(View.GONE);
			myFabMain.setVisibility(View.VISIBLE);
			return;
		}

		// The button is shrunk before it is made visible, so it never flashes at full size under
		// the fading splash.
		myFabMain.setScaleX(0.1f);
		myFabMain.setScaleY(0.1f);
		myFabMain.setVisibility(View.VISIBLE);

		// Alpha is reset to 1 so the fade always starts from fully opaque.
		flSplashScreen.setAlpha(1.0f);
		flSplashScreen.animate()
				.setDuration(1000)
				.alpha(0)
				.setInterpolator(new DecelerateInterpolator())
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						// The splash is set to GONE only after the fade ends, then the button
						// grows.
						flSplashScreen.setVisibility(View.GONE);
						myFabMain.animate()
								.setDuration(300)
								.scaleX(1f)
								.scaleY(1f)
								.setInterpolator(new OvershootInterpolator())
								.start();
					}

					@Override
					public void onAnimationCancel(Animator animator) { }

					@Override
					public void onAnimationRepeat(Animator animator) { }
				}).start();
	}

	@Override
	protected void initializeVariables() {
		clMain = (CoordinatorLayout) findViewById(R.id.clMain);

        nvMain = (NavigationView) findViewById(R.id.nvMain);
        // Each item is handled and then the drawer closes; returning true marks the item as
        // handled.
        nvMain.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                mainNavigationItemSelected(item);

                // Close the navigation drawer
                dlMain.closeDrawers();
                return true;
            }
        });
	}
	
	@Override
	protected void initializeToolbar() {
		// The toolbar becomes the support action bar, so the title set below applies to it.
		tMain = (Toolbar) findViewById(R.id.tMain);
        tlMain = (TabLayout) findViewById(R.id.tlMain);
        setSupportActionBar(tMain);

		dlMain = (DrawerLayoutForPhotoView) findViewById(R.id.dlMain);

		// The toggle links the drawer to the toolbar's navigation icon, with the open and close
		// strings used for accessibility.
		abdtMain = new ActionBarDrawerToggle(this, dlMain, tMain, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		dlMain.setDrawerListener(abdtMain);

		// Brings the toggle's icon in line with the drawer's current open or closed state.
		abdtMain.syncState();

		getSupportActionBar().setTitle(getResources().getString(R.string.mainActivityToolbarTitle));

        // On each drawer open, the one-time dark theme offer and a refresh of the account header
        // run; any failure there is only printed.
        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {
                try {
                    showEnableDarkThemeDialogIfNecessary();
                    setUserDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDrawerClosed(View view) {

            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

		// Header views are found through the drawer; setUserDetails looks them up again if they
		// are still null.
		imgUserCoverPicture = (ImageView)dlMain.findViewById(R.id.imgUserCoverPicture);
		ppvUserProfilePicture = (ProfilePictureView)dlMain.findViewById(R.id.ppvUserProfilePicture);
		tvUserDisplayName = (TextView)dlMain.findViewById(R.id.tvUserDisplayName);
        imgDisconnectFromFacebookButton = dlMain.findViewById(R.id.imgDisconnectFromFacebookButton);

		// Draws the account header right away, before the drawer is first opened.
		setUserDetails();
	}

    @Override
    protected void initializeViewPagers() {
        // Page selections are forwarded to onViewPagerPageChanged, which starts each tab fragment
        // lazily.
        mViewPager = (ViewPager) findViewById(R.id.mainActivityViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onViewPagerPageChanged(position);
            }
        });
        // The adapter fills the tab fragment fields as the pager asks for positions.
        mainActivityViewPagerAdapter = new MainActivityViewPagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(mainActivityViewPagerAdapter);
        // There are at most five tabs, so a limit of five keeps every tab fragment alive once
        // created.
        mViewPager.setOffscreenPageLimit(5);

        // Bound after the adapter is set, so the tab titles come from getPageTitle.
        tlMain.setupWithViewPager(mViewPager);

        // Hide public tab if disabled
        if (!FbbApplication.isPublicTabEnabled()) {
            // Without the public tab there are only two tabs, and the strip is hidden.
            tlMain.setVisibility(View.GONE);
        }

        // The bottom banner is used only with the ads-at-bottom layout picked in onCreate:
        // in-stream banners off and ads not removed. It waits 500 ms and skips if the activity is
        // closing.
        if (!AdNetworkManager.areInStreamBannerAdsEnabled(this) && !UserRegistrationManager.getInstance(this).isInterstitialRemoved()) {
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;

                    // The pager is given its reduced height before the banner starts loading
                    // beneath it.
                    updateHeightOfAds();

                    // Start loading ads here...
                    startLoadingBannerAds();
                }
            }, 500);
        }
    }

    /**
     * Positions map to tabs by the current flags. With both public and pages tabs, 2 is My Works,
     * 3 Favorites and 4 Profile; without the pages tab those shift to 1, 2 and 3. With the public
     * tab off, any position starts My Works.
     */
    private void onViewPagerPageChanged(int position) {
		boolean isTutorialShown = false;
		// Only position 0 offers the add-button tutorial, whichever tab is there.
		if (position == 0) isTutorialShown = showUseAddButtonTutorialIfRequired();

        if (FbbApplication.isPublicTabEnabled()) {
            if (FbbApplication.isPagesTabEnabled()) {
					if (position == 2) {
						if (myWorksFragment != null) myWorksFragment.doInitIfNecessary();
					} else if (position == 3) {
						if (favoriteWorksFragment != null) favoriteWorksFragment.doInitIfNecessary();
					} else if (position == 4) {
						if (myProfileFragment != null) myProfileFragment.doInitIfNecessary();
					}
            } else {
                if (position == 1) {
                    if (myWorksFragment != null) myWorksFragment.doInitIfNecessary();
                } else if (position == 2) {
                    if (favoriteWorksFragment != null) favoriteWorksFragment.doInitIfNecessary();
                } else if (position == 3) {
                    if (myProfileFragment != null) myProfileFragment.doInitIfNecessary();
                }
            }

			log("onViewPagerPageChanged isTutorialShown : " + isTutorialShown);
			// In public mode, each page change offers an interstitial with no continuation, unless
			// the tutorial was just shown.
			if (!isTutorialShown) showAdmobInterstitialAd(null);

        } else {
			// With the public tab off, changing pages starts My Works and never offers an ad.
			if (myWorksFragment != null) myWorksFragment.doInitIfNecessary();
		}
    }

    @Override
    protected void onStart() {
        super.onStart();

        // In this class the tutorial check returns false, so every start goes on to load an
        // interstitial.
        if (showTutorialActivityIfNotYetShown(false)) return;

        // Called on each start; the loaders return early while an ad object already exists.
        loadInterstitialAdInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Cleared here so a background-loaded ad may be shown again.
        isActivityPaused = false;

        UserRegistrationManager.getInstance(getApplicationContext());
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        isActivityPaused = true;
    }

    public static void setShallShowInterstitialAdOnLoadValue(Context context, boolean shallShowInterstitialAdOnLoadValue) {
        // Writes the key whose text matches SHALL_SHOW_INTERSTITIAL_AD_ON_LOAD.
        FbbUtils.saveToSharedPreferences(context, "shallShowInterstitialAdOnLoad", shallShowInterstitialAdOnLoadValue);
    }

    /**
     * Shows a preloaded ad only if all of these hold: the activity is not paused, the on-load
     * preference is true, a current ERP update exists, and the launch intent has no
     * INCOMING_ERP_UPDATE_ID extra. Then a notice view appears and the ad is shown 500 ms later.
     */
    private void onInterstitialAdLoadedInBackground() {
        if (isActivityPaused) return;

        // Show only if showing on load was requested.
        if (!FbbUtils.getBooleanFromSharedPreferences(getApplicationContext(), "shallShowInterstitialAdOnLoad", false)) {
            log("shallShowInterstitialAdOnLoad is false ");
            return;
        } else {
            log("shallShowInterstitialAdOnLoad is true ");
        }

        // Show Interstitial Ad only if a current ERP update is present. Otherwise don't show.
        if (ErpUpdatesManager.getInstance(getApplicationContext()).getCurrentErpUpdate()== null) {
            log("erpUpdateInSharedPrefs is null. So not showing Interstitial from onLoaded");
            return;
        }

        // Don't open interstitial ad when open with ERP update
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // A launch from an update notification skips the ad so it does not cover the update
            // dialog.
            if (extras != null && extras.containsKey("INCOMING_ERP_UPDATE_ID")) {
                log("INCOMING_ERP_UPDATE_ID is not null. So not showing Interstitial from onLoaded");
                return;
            }
        }

        try {
            // The notice view is shown here; showAdmobInterstitialAd shows it again and hides it
            // just before the ad appears.
            findViewById(R.id.llGoingToShowAdView).setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAdmobInterstitialAd();
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
        // The second network's interstitial is destroyed before the superclass teardown.
        if (mInterstitialAd_audienceNetwork != null) mInterstitialAd_audienceNetwork.destroy();
		super.onDestroy();

        // Dismisses any progress dialog still showing, so it does not outlive the activity.
        dismissProgressDialog();

        // The billing helper is released and the field is cleared.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
		
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		// Cleared last, so isRunning turns false only once teardown is done.
		sharedInstance = null;
	}

    @Override
	public void onBackPressed() {
        // Back is handled in order: tutorial, start-editor dialog, open drawer, My Works category
        // popup, then the double-press exit. The first handler that acts consumes the press.
        if (hideShowcaseViewForUseAddButtonTutorial()) {
            return;
        }

		if (startNewEditorFragment != null && startNewEditorFragment.handleBackPressed()) return;

		if (dlMain.isDrawerOpen(nvMain)) {
			dlMain.closeDrawer(nvMain);
			return;
		}

		// While the category popup is showing, the press is consumed here and nothing else
		// happens.
		if (myWorksFragment != null && myWorksFragment.isExportedEditorImageCategoryPopupVisible()) {
			return;
		}

		// The first press shows a toast and opens a 2000 ms window; a second press inside it
		// finishes with RESULT_CANCELED, and once the window runs out the next press starts over.
		if (!exitAppOnBackPress) {
			FbbUtils.showShortToast(getApplicationContext(), "Press back again to exit");
			exitAppOnBackPress = true;
			(new Handler()).postDelayed(new Runnable() {
				public void run() {
					exitAppOnBackPress = false;
					if (isFinishing()) {

                    }
				}
			}, 2000);
			return;
		} else {
			// RESULT_CANCELED is set for whatever started this activity for a result.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void initializeFab() {
		// The button lives in a container that also holds the ERP update shortcut.
		flCreateNewImageButtonContainer = findViewById(R.id.flCreateNewImageButtonContainer);
		myFabMain = flCreateNewImageButtonContainer.findViewById(R.id.myFabMain);
		myFabMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks are disabled until the dialog call has run, so a double tap cannot open
				// it twice.
				myFabMain.setClickable(false);
				
				// On the first open, the button shrinks to 95% as press feedback and the dialog is
				// built on the next frame; later opens reuse the fragment and show it at once.
				if (startNewEditorFragment == null) {
					myFabMain.setScaleX(0.95f);
					myFabMain.setScaleY(0.95f);
					myFabMain.post(new Runnable() {
						@Override
						public void run() {
							showStartNewEditorDialog();
							myFabMain.setClickable(true);
							myFabMain.setScaleX(1f);
							myFabMain.setScaleY(1f);
						}
					});
				} else {
					showStartNewEditorDialog();
					myFabMain.setClickable(true);
				}
			}
		});

		try {
			// The update shortcut is filled at startup; a failure is only printed.
			setLatestErpUpdateInfoInShortcutAreaIfNecessary(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Default text comes from string resources, and tapping the shortcut opens the start-editor
	 * dialog instead of an update.
	 */
	public void setDefaultDetailsInLatestErpUpdateInfoInShortcutArea() {
		View llLatestErpUpdateContainer = flCreateNewImageButtonContainer.findViewById(R.id.llLatestErpUpdateContainer);
		TextView tvLatestErpUpdateTitle = (TextView) flCreateNewImageButtonContainer.findViewById(R.id.tvLatestErpUpdateTitle);
		TextView tvLatestErpUpdateDescription = (TextView) flCreateNewImageButtonContainer.findViewById(R.id.tvLatestErpUpdateDescription);

		tvLatestErpUpdateTitle.setText(getString(R.string.defaultErpUpdateAreaInfoTitle));
		tvLatestErpUpdateDescription.setText(getString(R.string.defaultErpUpdateAreaInfoDescription));

		llLatestErpUpdateContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showStartNewEditorDialog();
			}
		});
	}

	/**
	 * A non-null argument takes the place of the stored update; null uses the stored one. The
	 * container is always made visible. A null or expired update shows the default text, and an
	 * update whose title already matches the view, ignoring case, returns early and keeps the
	 * existing click listener.
	 */
	public void setLatestErpUpdateInfoInShortcutAreaIfNecessary(ErpUpdate erpUpdateToSet) {
		ErpUpdate erpUpdateInSharedPrefs = ErpUpdatesManager.getInstance(MainActivity.this).getCurrentErpUpdate();
		final ErpUpdate latestErpUpdate = erpUpdateToSet == null ? erpUpdateInSharedPrefs : erpUpdateToSet;

		log("erpUpdateInSharedPrefs : " + erpUpdateInSharedPrefs);
		log("erpUpdateToSet : " + erpUpdateToSet);
		log("latestErpUpdate : " + latestErpUpdate);

		View llLatestErpUpdateContainer = flCreateNewImageButtonContainer.findViewById(R.id.llLatestErpUpdateContainer);
		llLatestErpUpdateContainer.setVisibility(View.VISIBLE);

		// No update at all: default text and the start-editor action.
		if (latestErpUpdate == null) {
			setDefaultDetailsInLatestErpUpdateInfoInShortcutArea();
			return;
		}

		// An expired update also falls back to the default text.
		if (latestErpUpdate.isExpired()) {
			// Expired erp updates are not shown.
			// So show default area info

			setDefaultDetailsInLatestErpUpdateInfoInShortcutArea();
			return;
		}

		// Ignore if the title is same
		TextView tvLatestErpUpdateTitle = (TextView) flCreateNewImageButtonContainer.findViewById(R.id.tvLatestErpUpdateTitle);
		// For example, a view showing "daily" and an update titled "Daily" count as equal, so the
		// thumbnail and listener are not rebuilt.
		if (tvLatestErpUpdateTitle.getText().toString().equalsIgnoreCase(latestErpUpdate.getTitle())) {
			log("Title text is same, so ignoring erp update set to shortcut");
			return;
		}

		// The thumbnail arrives later through the listener; the title and description below are
		// set right away.
		latestErpUpdate.getThumbnailAsync(this, FileIconLoader.THUMBNAIL_SIZE.LOW, new FileIconLoader.OnFileIconLoaderListener() {
			@Override
			public void onFileIconLoadingComplete(Bitmap bitmap) {
				ImageView imgLatestErpUpdateIcon = (ImageView) flCreateNewImageButtonContainer.findViewById(R.id.imgLatestErpUpdateIcon);
				imgLatestErpUpdateIcon.setImageBitmap(bitmap);
			}

			@Override
			public void onFileIconLoadingError() {
				log("onFileIconLoadingError erp update shortcut");
			}
		});

		tvLatestErpUpdateTitle.setText(latestErpUpdate.getTitle());
		TextView tvLatestErpUpdateDescription = (TextView) flCreateNewImageButtonContainer.findViewById(R.id.tvLatestErpUpdateDescription);
		tvLatestErpUpdateDescription.setText(latestErpUpdate.getDescription());

		// The listener keeps this update; a later call with a new title replaces it.
		llLatestErpUpdateContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showErpUpdateDialog(latestErpUpdate);
			}
		});
	}

    /**
     * Dispatches drawer items by id; unknown ids do nothing.
     */
    private void mainNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSubmitPlainMeme: {
                showSubmitPlainMemeDialog();
            }
            break;
            case R.id.menuImportEditableTemplate: {
                showImportEditableTemplateFilePicker();
            }
            break;
            case R.id.menuAddToWhatsApp: {
                onAddToWhatsAppClicked();
            }
            break;
            case R.id.menuBuyPremiumAndRemoveAds: {
                // The drawer purchase always buys the one-year ads-only type.
                showBuyPremiumViaGoogleInAppBilling(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR);
            }
            break;
            case R.id.menuRestorePurchase: {
                showRestorePurchaseDialog();
            }
            break;
            case R.id.menuShareMtm: {
                FbbUtils.showNativeShareMenuForSharingText(this, getString(R.string.share_app_message), getString(R.string.shareAppTitle), true, false);
            }
            break;
            case R.id.menuViewOtherApps: {
                FbbUtils.openWebsiteInBrowser(this, getString(R.string.fbbWebsiteOtherApps));
            }
            break;
            case R.id.menuLikeUsOnFacebook: {
                FbbUtils.openWebsiteInBrowser(this, getString(R.string.facebookPageLink));
            }
            break;
            case R.id.menuRateUsOnGooglePlay: {
                // Opens the store listing for this app's own package name.
                FbbUtils.openGooglePlayListingOfApplication(MainActivity.this, getApplicationContext().getPackageName());
            }
            break;

            case R.id.menuShowAboutUs: {
                showAboutUsDialog();
            }
            break;
            case R.id.menuShowTutorial: {
                FbbUtils.openWebsiteInBrowser(MainActivity.this, getString(R.string.appTutorialUrl));
            }
            break;
            case R.id.menuViewPrivacyPolicy: {
                FbbUtils.openWebsiteInBrowser(MainActivity.this, getString(R.string.privacyPolicyWebsite));
            }
            break;

            // Backup asks for confirmation first; restore starts with a file picker.
            case R.id.menuBackupYourData: {
                verifyWithUserAndBackupData();
            }
            break;
            case R.id.menuRestoreYourData: {
                showRestoreDataFilePicker();
            }
            break;

            case R.id.menuContactSupport: {
                showSendFeedbackDialog();
            }

            default: {

            }
        }
    }

    private void verifyWithUserAndImportTemplate(File backupZipFile) {
        // newInstance can return null, which is checked below; in that case no dialog is shown.
        VerifyAndImportDraftTemplateFragment verifyAndImportDraftTemplateFragment = VerifyAndImportDraftTemplateFragment.newInstance(
                getApplicationContext(), backupZipFile,
                new VerifyAndImportDraftTemplateFragment.VerifyAndImportDraftTemplateFragmentListener() {
            @Override
            public void onImportDraftTemplateFragmentCancelled() {
                //do nothing
            }

            @Override
            public void onImportDraftTemplateSuccessful(long importedDraftTemplateId, int finalCategoryId) {
                log("onImportDraftTemplateSuccessful : " + importedDraftTemplateId);

                // The static flags are picked up by SelectOwnDraftsAndTemplatesFragment when it
                // next shows: reload own templates and select the imported category. The start
                // dialog then opens at tab 1.
                SelectOwnDraftsAndTemplatesFragment.reloadOwnTemplatesOnShow = true;
                SelectOwnDraftsAndTemplatesFragment.categoryIdToSelectOnShow = finalCategoryId;

                showStartNewEditorDialog(1);
            }

            @Override
            public void onOpenDraftTemplateInEditorClicked(long importedDraftTemplateId) {
                log("onOpenDraftTemplateInEditorClicked : " + importedDraftTemplateId);

                // A null folder means the id did not map to a folder, and nothing opens.
                File draftTemplateFolder = DraftWorkImage.getFolderFor(importedDraftTemplateId);

                if (draftTemplateFolder != null) {
                    openEditorActivityForDraftTemplate(draftTemplateFolder);
                }

            }
        });

        if (verifyAndImportDraftTemplateFragment == null) {
            return;
        }

        verifyAndImportDraftTemplateFragment.show(getSupportFragmentManager(),
                "fragment_verify_and_import_draft_template");
    }

    private void showImportEditableTemplateFilePicker() {
        // The picker accepts only the mtmtem extension; the chosen path goes to the import
        // verification dialog.
        SelectFileToRestoreFragment selectFileToRestoreFragment = SelectFileToRestoreFragment.newInstance(
                new SelectFileToRestoreFragment.SelectFileToRestoreFragmentListener() {
            @Override
            public void onBackupFileCancelled() {
                log("onBackupFileCancelled ");
            }

            @Override
            public void onBackupFileSelected(String fileAbsolutePath) {
                log(fileAbsolutePath);
                verifyWithUserAndImportTemplate(new File(fileAbsolutePath));
            }

            @Override
            public String getFileExtensionToCheck() {
                return "mtmtem";
            }
        });
        selectFileToRestoreFragment.show(getSupportFragmentManager(), "fragment_import_editable_template");
    }

    private void showRestoreDataFilePicker() {
        // The picker accepts only mtmbak files. The chosen file's zip comment is read as Base64
        // JSON config, shown in a confirmation, and handed to doRestoreData only after the user
        // agrees.
        SelectFileToRestoreFragment selectFileToRestoreFragment =
                SelectFileToRestoreFragment.newInstance(new SelectFileToRestoreFragment.SelectFileToRestoreFragmentListener() {
                    @Override
                    public void onBackupFileCancelled() {
                        log("onBackupFileCancelled ");
                    }

                    @Override
                    public String getFileExtensionToCheck() {
                        return "mtmbak";
                    }

                    @Override
                    public void onBackupFileSelected(String fileAbsolutePath) {
                        log("onBackupFileSelected : " + fileAbsolutePath);

                        final File exportDataZip = new File(fileAbsolutePath);

                        // A path that no longer exists ends here with a toast.
                        if (!exportDataZip.exists()) {
                            FbbUtils.showShortToast(getApplicationContext(),
                                    "Failed to restore from backup file");
                            return;
                        }

                        final JSONObject zipConfig;
                        final ZipFile zipFile;

                        // The zip comment holds Base64-encoded JSON. A zip, decoding or JSON error
                        // aborts the restore with a toast naming the exception.
                        try {
                            zipFile = new ZipFile(exportDataZip);

                            String zipComment = zipFile.getComment();

                            String zipConfigStr = AESHelper.base64Decode(zipComment);

                            zipConfig = new JSONObject(zipConfigStr);
                        } catch (ZipException | UnsupportedEncodingException | JSONException e) {
                            e.printStackTrace();
                            FbbUtils.showShortToast(getApplicationContext(),
                                    "Failed to parse backup file : " + e);
                            return;
                        }

                        // Placeholders in the text are replaced below; optString gives an empty
                        // string when timestampStr is missing, leaving the date blank.
                        String message = "Restore from \n\n@fileAbsolutePath@" +
                                " \n\nSize : @fileSizeStr@" +
                                " \n\n Date : @dateStr@" +
                                " \n\n . This will delete all current user data. \n\nPlease not that this feature is currently in beta." +
                                " \nAre you sure to continue?";

                        message = message.replace("@fileAbsolutePath@", exportDataZip.getAbsolutePath())
                                .replace("@dateStr@", zipConfig.optString("timestampStr"))
                                .replace("@fileSizeStr@",
                                        FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(exportDataZip.length()));

                        FbbUtils.createSimpleAlertDialog(MainActivity.this,
                                "Restore Data?", message, true,
                                "Restore", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The parsed zip and config are reused, so the file is not
                                        // parsed a second time.
                                        doRestoreData(exportDataZip, zipFile, zipConfig);
                                    }
                                },
                                "Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //do nothing /do not restore
                                    }
                                }).show();
                    }
                });
        selectFileToRestoreFragment.show(getSupportFragmentManager(), "fragment_file_to_restore");
    }

    /**
     * The restore runs on the parallel executor behind a progress dialog. The background step
     * returns an error message, where null or empty means success, and a closing activity skips
     * the UI work.
     */
    private void doRestoreData(final File exportDataZip, final ZipFile zipFile, final JSONObject zipConfig) {
        new AsyncTaskV2<String, String, String>() {
            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            protected void onPreExecute() {
                showProgressDialog("Restore data",
                        "Working on it. This might take a while.");
            }

            @Override
            protected String doInBackground(String... params) {
                return FbbFileSystem.restoreFromExportDataZip(getApplicationContext(),
                        exportDataZip, zipFile, zipConfig);
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                if (isFinishing()) {
                    return;
                }

                dismissProgressDialog();

                // Success shows nothing beyond closing the dialog; only an error message is shown,
                // as a long toast.
                if (!TextUtils.isEmpty(errorMessage)) {
                    FbbUtils.showLongToast(getApplicationContext(), errorMessage);
                }
            }

            @Override
            public void cancelAsyncTask(boolean hasUserCancelledTheTask) {
                //do nothing
            }
        }.executeOnPreferredExecutor();
    }

    private void verifyWithUserAndBackupData() {
        // The work starts only after the user confirms; Cancel does nothing.
        FbbUtils.createSimpleAlertDialog(this, "Backup All Data?",
                "This will backup all your app data. The whole process will take a few minutes. \n\nPlease note that this feature is in beta.",
                true, "Backup Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doBackupData();
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        }).show();

    }

    /**
     * Builds the backup zip off the UI thread. A null or missing file ends in a failure toast;
     * otherwise a dialog shows the path and size and offers to share the zip.
     */
    private void doBackupData() {
        new AsyncTaskV2<String, String, File>() {
            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            protected void onPreExecute() {
                showProgressDialog("Creating backup file",
                        "Working on it. This might take upto 5 minutes.");
            }

            @Override
            protected File doInBackground(String... params) {
                File exportDataZip = FbbFileSystem.getExportDataZip(getApplicationContext());
                log("exportDataZip : " + exportDataZip);
                return exportDataZip;
            }

            @Override
            protected void onPostExecute(final File exportDataZip) {

                if (isFinishing()) {
                    return;
                }

                dismissProgressDialog();

                // Either a null result or a file that is not on disk counts as failure.
                if (exportDataZip == null || !exportDataZip.exists()) {
                    FbbUtils.showShortToast(getApplicationContext(), "Failed to create backup file");
                    return;
                }

                String message = "Backup file saved at \n\n@fileAbsolutePath@" +
                        " \nSize : @fileSizeStr@" +
                        " \n\nUse this file to restore your data any time.";

                // For example, a 3 MB file gets its size text from the formatting helper in place
                // of @fileSizeStr@.
                message = message.replace("@fileAbsolutePath@", exportDataZip.getAbsolutePath())
                        .replace("@fileSizeStr@",
                                FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(exportDataZip.length()));

                FbbUtils.createSimpleAlertDialog(MainActivity.this, "Backup File Created",
                        message, true, "Share File",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file is shared with the application/zip MIME type.
                                FbbUtils.showNativeShareMenuForSharingFile(getApplicationContext(),
                                        exportDataZip.getAbsolutePath(),
                                        "application/zip", "Share Backup File", true, false);
                            }
                        }, "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //do nothing
                            }
                        }).show();
            }

            @Override
            public void cancelAsyncTask(boolean hasUserCancelledTheTask) {
                //do nothing
            }
        }.executeOnPreferredExecutor();

    }


    /**
     * Draws the drawer header for the current account. Once a connected account has been drawn,
     * later calls only hide the purchase item if ads were removed in the meantime.
     */
    private void setUserDetails() {

        if (isUserDetailsAlreadySet) {
            log("isUserDetailsAlreadySet true : returning ");
            if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
                nvMain.getMenu().findItem(R.id.menuBuyPremiumAndRemoveAds).setVisible(false);
            }
            //already updated and still logged in
            return;
        }

        // The header views may not have been found when initializeToolbar ran, so they are looked
        // up again through the drawer.
        if (ppvUserProfilePicture == null) {
            log("setUserDetails : ppvUserProfilePicture is null : "
                    + findViewById(R.id.ppvUserProfilePicture) + " \n\n :: "
                    + ppvUserProfilePicture + " \n\n :: " + tvUserDisplayName);
            ppvUserProfilePicture = (ProfilePictureView) dlMain.findViewById(R.id.ppvUserProfilePicture);
            tvUserDisplayName = (TextView) dlMain.findViewById(R.id.tvUserDisplayName);
            imgDisconnectFromFacebookButton = dlMain.findViewById(R.id.imgDisconnectFromFacebookButton);

            log("setUserDetails 2 : ppvUserProfilePicture is null :  \n\n :: "
                    + ppvUserProfilePicture + " \n\n :: " + tvUserDisplayName);

        }

        // A second miss gives up quietly rather than throwing on the views below.
        if (ppvUserProfilePicture == null) {
            log("setUserDetails : aging ppvUserProfilePicture is null : "
                    + findViewById(R.id.ppvUserProfilePicture) + " :: "
                    + tvUserDisplayName);
            return; //fail safe - should not happen
        }

        // When Facebook login is turned off, its container is hidden, but the rest of the header
        // is still filled.
        if (UserRegistrationManager.getInstance(this).isFacebookLoginDisabled()) {
            dlMain.findViewById(R.id.flLoginUsingFacebookContainer).setVisibility(View.GONE);
        }

        UserRegistrationManager userRegistrationManager =
                UserRegistrationManager.getInstance(getApplicationContext());
        log("userRegistrationManager.isConnectedWithFacebook() : "
                + userRegistrationManager.isConnectedWithFacebook());

        // A connected account shows picture and name, clears their click listeners and reveals the
        // disconnect button. Only this branch marks the header as drawn.
        if (userRegistrationManager.isConnectedWithFacebook()) {
            log("Setting ppvUserProfilePicture : "
                    + userRegistrationManager.getFacebookUserId());

            ppvUserProfilePicture.setProfileId(userRegistrationManager.getFacebookUserId());
            tvUserDisplayName.setText(userRegistrationManager.getFacebookUserDisplayName());

            ppvUserProfilePicture.setOnClickListener(null);
            tvUserDisplayName.setOnClickListener(null);

            isUserDetailsAlreadySet = true;

            imgDisconnectFromFacebookButton.setVisibility(View.VISIBLE);
            // Disconnecting asks first, then calls logoutFromFacebook.
            imgDisconnectFromFacebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlMain.closeDrawers();
                    FbbUtils.createSimpleAlertDialog(MainActivity.this,
                            "Disconnect from Facebook",
                            getString(R.string.disconnectFromFacebookMessage),
                            true, "Disconnect", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logoutFromFacebook();
                                }
                            }, "Cancel", null).show();
                }
            });

            imgDisconnectFromFacebookButton.setClickable(true);
        } else {
            log("Setting clickable : " + ppvUserProfilePicture);

            ppvUserProfilePicture.setProfileId(null);
            tvUserDisplayName.setText("Sign In Using Facebook");
            ppvUserProfilePicture.setClickable(true);

            ppvUserProfilePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doFacebookLogin();
                }
            });

            tvUserDisplayName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doFacebookLogin();
                }
            });

            tvUserDisplayName.setClickable(true);

            // INVISIBLE rather than GONE keeps the button's space in the layout.
            imgDisconnectFromFacebookButton.setVisibility(View.INVISIBLE);
        }

        if (userRegistrationManager.isInterstitialRemoved()) {
            nvMain.getMenu().findItem(R.id.menuBuyPremiumAndRemoveAds).setVisible(false);
        }

        // The dark theme switch is the menu item's action view. Its state is set before the
        // listener is attached, and attaching is posted to the next frame, so restoring the state
        // does not trigger a theme change.
        final Switch s = (Switch) nvMain.getMenu().findItem(R.id.menuEnableDarkTheme).getActionView();

        if (s != null) {
            s.setChecked(ThemeSwitcher.isDarkThemeSelected());

            s.post(new Runnable() {
                @Override
                public void run() {
                    s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            log("onCheckedChanged  aki : " + isChecked);
                            dlMain.closeDrawers();

                            // 1 selects the dark theme, 0 the default one
                            if(isChecked) {
                                ThemeSwitcher.changeToTheme(MainActivity.this, 1);
                            } else {
                                ThemeSwitcher.changeToTheme(MainActivity.this, 0);
                            }
                        }
                    });
                }
            });
        }
    }

    private void doFacebookLogin(){
        // A draft id of 0 means no community template share resumes after login.
        doFacebookLogin(0);
    }

    /**
     * Login runs inside EditorActivity under the editor request code. The id passed here comes
     * back in the result, and a positive value makes onActivityResult reopen the community
     * template export for that exported image.
     */
    private void doFacebookLogin(long draftId) {
        if (isFacebookLoginInProgress) {
            log("doFacebookLogin ignoring double click");
            return;
        }
        dlMain.closeDrawers();

        log("doFacebookLogin");

        isFacebookLoginInProgress = true;

        startActivityForResult(EditorActivity.getIntentToStartForFacebookLogin(this, draftId),
                START_NEW_EDITOR_INSTANCE);
    }

    /**
     * Does nothing if no account is linked. Without a current access token, only the server status
     * is updated; otherwise the granted permissions are revoked through the Graph API first, then
     * the server status is updated.
     */
    private void logoutFromFacebook() {


        if (!UserRegistrationManager.getInstance(getApplicationContext()).isConnectedWithFacebook()) {
            log("logoutFromFacebook not connected");
            return;
        }

        dlMain.closeDrawers();
        log("logoutFromFacebook doing");

        if (AccessToken.getCurrentAccessToken() == null) {
            log("logoutFromFacebook getCurrentAccessToken is null returning");
            updateCurrentFacebookLoginStatusToServer();
            return; //already logged out from facebook
        }

        showProgressDialog("Disconnecting from facebook", "Just a moment");

        // An HTTP DELETE on /me/permissions/; the callback updates the server whatever the
        // response.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/permissions/",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        if (isFinishing()) {
                            return;
                        }
                        dismissProgressDialog();
                        updateCurrentFacebookLoginStatusToServer();
                    }
                }).executeAsync();

    }

    /**
     * Clears the drawn flag first, so the setUserDetails call after the server replies rebuilds
     * the header for the new state.
     */
    private void updateCurrentFacebookLoginStatusToServer() {
        showProgressDialog("Updating Profile Information", "Just a moment");

        isUserDetailsAlreadySet = false;

        UserRegistrationManager.getInstance(getApplicationContext()).updateCurrentFacebookLoginStatusToServer(new
                                                                                 UserRegistrationManager.UpdateCurrentFacebookLoginStatusToServerListener() {
            @Override
            public void onUpdateCurrentFacebookLoginStatusToServerSuccessful() {
                log("onUpdateCurrentFacebookLoginStatusToServerSuccessful") ;

                // If the activity is closing, the dialog is left as is and the header is not
                // redrawn.
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                setUserDetails();
            }
        });
    }


    /**
     * Opening the feedback dialog also runs a check for an owned but unconsumed purchase.
     */
    public void showSendFeedbackDialog() {
        SendFeedbackFragment sendFeedbackFragment = SendFeedbackFragment.newInstance(null,
                new SendFeedbackFragment.SendFeedbackFragmentListener() {
                    @Override
                    public void onSendFeedbackDone() {
                        //do nothing
                    }
                });
        sendFeedbackFragment.show(getSupportFragmentManager(), "fragment_send_feedback");

        checkForPendingConsumablesInGoogleInAppBilling();
    }


    protected void showRestorePurchaseDialog() {
        // Not cancelable, so it closes only through its listener callbacks, which here only log.
        RestorePurchaseHelperFragment restorePurchaseHelperFragment = RestorePurchaseHelperFragment.newInstance(
                new RestorePurchaseHelperFragment.RestorePurchaseHelperFragmentListener() {
                    @Override
                    public void onRestorePurchaseSuccessful() {
                        log("onRestorePurchaseSuccessful");
                    }

                    @Override
                    public void onRestorePurchaseFragmentCancelled() {
                        log("onRestorePurchaseFragmentCancelled");
                    }
                });
        restorePurchaseHelperFragment.setCancelable(false);
        restorePurchaseHelperFragment.show(getSupportFragmentManager(), "fragment_restore_purchase");

    }

    /**
     * A second request while the dialog is open does nothing, because the field is still set.
     */
    protected void showSubmitPlainMemeDialog() {
        if (submitPlainMemeFragment == null) {
            submitPlainMemeFragment = SubmitPlainMemeFragment.newInstance(new SubmitPlainMemeFragment.SubmitPlainMemeFragmentListener() {
                @Override
                public void onSubmitPlainMemeFragmentListenerDone() {
                    log("onSubmitPlainMemeFragmentListenerDone");
                    submitPlainMemeFragment = null;
                }
            });
            submitPlainMemeFragment.setCancelable(false);
            submitPlainMemeFragment.show(getSupportFragmentManager(), "fragment_submit_plain_meme");
        }

    }

    /**
     * Shows the one-time showcase on the create button. It skips if the preference is already true
     * or a showcase is already up, and returns true only when it builds one. It blocks all
     * touches, and the preference is written when the showcase finishes hiding.
     */
    private boolean showUseAddButtonTutorialIfRequired() {
        boolean tutorialAlreadyShown = FbbUtils.getBooleanFromSharedPreferences(this, IS_USE_ADD_BUTTON_TUTORIAL_SHOWN_ALREADY, false);
        if (tutorialAlreadyShown) {
            return false;
        }
        if (showcaseViewForUseAddButtonTutorial != null) {
            return false;
        }
        ViewTarget target = new ViewTarget(R.id.myFabMain, MainActivity.this);
        showcaseViewForUseAddButtonTutorial = new ShowcaseView.Builder(MainActivity.this)
                .setTarget(target)
                .blockAllTouches()
                .setContentTitle(getResources().getString(R.string.useAddButtonTutorialTitle))
                .setContentText(getResources().getString(R.string.useAddButtonTutorialDescription))
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        MainActivity.this.log("onShowcaseViewHide");
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        // Saved on did-hide, so a tutorial left before it finished hiding is
                        // offered again next time.
                        FbbUtils.saveToSharedPreferences(MainActivity.this.getApplicationContext(), IS_USE_ADD_BUTTON_TUTORIAL_SHOWN_ALREADY, true);
                        MainActivity.this.log("onShowcaseViewDidHide");
                        showcaseViewForUseAddButtonTutorial = null;
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        MainActivity.this.log("onShowcaseViewShow");
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                    }
                })
                .build();
        // The dismiss button is 120 by 40 dp, centred and aligned right, with 40 dp margins on
        // every side.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(getApplicationContext(), 120), FbbUtils.convertDpToPixels(MainActivity.this, 40));
        lps.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        int sizePix = FbbUtils.convertDpToPixels(MainActivity.this, 40);
        lps.setMargins(sizePix, sizePix, sizePix, sizePix);
        showcaseViewForUseAddButtonTutorial.setButtonPosition(lps);
        return true;
    }

    /**
     * Returns true when a showcase was open and has been hidden, which lets onBackPressed consume
     * the press.
     */
    private boolean hideShowcaseViewForUseAddButtonTutorial() {
        if (showcaseViewForUseAddButtonTutorial != null) {
            showcaseViewForUseAddButtonTutorial.hide();
            showcaseViewForUseAddButtonTutorial = null;
            return true;
        }
        return false;
    }

    private void showAboutUsDialog() {
        AboutUsFragment.newInstance().show(getSupportFragmentManager(), "fragment_about_us");
    }

    /**
     * The preference is saved before the dialog is shown, so the offer is made at most once, even
     * if showing fails.
     */
    private void showEnableDarkThemeDialogIfNecessary() {
        boolean isEnableDarkThemeDialogShown = FbbUtils.getBooleanFromSharedPreferences(getApplicationContext(), "isEnableDarkThemeDialogShown", false);
        if (isEnableDarkThemeDialogShown == true) {
            return;
        }
        FbbUtils.saveToSharedPreferences(getApplicationContext(), "isEnableDarkThemeDialogShown", true);
        AlertDialog.Builder dialogBuilder = FbbUtils.createSimpleAlertDialog(
                MainActivity.this,
                "Enable Dark Theme",
                "Would you like to try the new dark theme for the app?",
                false,
                "Enable",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 1 selects the dark theme, as in the drawer switch.
                        ThemeSwitcher.changeToTheme(MainActivity.this, 1);
                    }
                },
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }
        );
        try {
            dialogBuilder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoginToFacebookClicked() {
        doFacebookLogin();
    }

    @Override
    public void onStartNewEditorFromCommunityTemplateSelectedViaMyProfile(final CommunityTemplate communityTemplate) {
        // The editor opens after the interstitial, or at once when none is shown; the overlay is
        // hidden after the next draw.
        showAdmobInterstitialAd(new Runnable() {
            @Override
            public void run() {
                openEditorActivityForCommunityTemplate(communityTemplate);
                hideViewForBlockingAllTouches(true);
            }
        });
    }

    @Override
    public void onNoCommunityTemplatesSharedYetClicked() {
        // Moves the pager one tab to the left of the current tab and shows a toast; for example,
        // from index 4 it goes to 3.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                int currentItem = mViewPager.getCurrentItem();
                currentItem--;
                mViewPager.setCurrentItem(currentItem);
                FbbUtils.showLongToast(getApplicationContext(), "Share your works as Community Templates to help other users. Sharing is caring");
            }
        });
    }

    @Override
    public void onFavoriteWorkSelected(FavoriteWork favoriteWork) {
        // Remembered so the result can clear it; the viewer opens by the work's unique id.
        selectedFavoriteWork = favoriteWork;
        showViewFavoriteWorkActivity(favoriteWork.getUniqueId());
    }

    private void showViewFavoriteWorkActivity(String favoriteWorkUniqueId) {
        // The overlay blocks taps until the result comes back.
        showViewForBlockingAllTouches();
        startActivityForResult(ViewFavoriteWorksInViewPagerActivity.getIntentToStart(
                MainActivity.this,
                favoriteWorkUniqueId),
                SHOW_VIEW_FAVORITE_WORK_ACTIVITY);
    }

    @Override
    public void onMyWorkSelected(final ExportedEditorImage exportedEditorImage, final ExportedEditorImageCategory exportedEditorImageCategory) {
        selectedExportedEditorImage = exportedEditorImage;
        // The ad is offered only when one is already loaded; otherwise the viewer opens directly
        // with no delay.
        boolean isInterstitialAdLoaded = isInterstitialAdLoaded();
        if (isInterstitialAdLoaded == true) {
            showAdmobInterstitialAd(new Runnable() {
                @Override
                public void run() {
                    showViewExportedImageActivity(exportedEditorImage.getUniqueId(), exportedEditorImageCategory);
                }
            });
        } else {
            showViewExportedImageActivity(exportedEditorImage.getUniqueId(), exportedEditorImageCategory);
        }
    }

    @Override
    public void onMyWorkShareClicked(final ExportedEditorImage exportedEditorImage) {
        // Always goes through the ad path; the sharing choice opens after the ad, or at once if
        // none shows.
        showAdmobInterstitialAd(new Runnable() {
            @Override
            public void run() {
                showChooseMyWorkSharingTypeFragment(exportedEditorImage);
            }
        });
    }

    private void showVerifyAndExportAsCommunityTemplateFragment(ExportedEditorImage exportedEditorImage) {
        // Exporting as a community template needs a linked account. Without one, login starts with
        // the image id so the export resumes when the login result returns.
        boolean isConnectedWithFacebook = UserRegistrationManager.getInstance(getApplicationContext()).isConnectedWithFacebook();
        if (isConnectedWithFacebook == false) {
            doFacebookLogin(exportedEditorImage.getId());
            return;
        }
        VerifyAndExportAsCommunityTemplateFragment.newInstance(
                exportedEditorImage, new VerifyAndExportAsCommunityTemplateFragment.VerifyAndImportDraftTemplateFragmentListener() {
                    @Override
                    public void onExportCommunityTemplateSuccessful() {
                        log("onExportCommunityTemplateSuccessful");
                    }

                    @Override
                    public void onExportCommunityTemplateFragmentCancelled() {
                        log("onExportDraftTemplateFragmentCancelled");
                    }
                }).show(getSupportFragmentManager(), "fragment_verify_and_share_as_com_temp");
    }

    private void showVerifyAndExportAsDraftTemplateFragment(ExportedEditorImage exportedEditorImage) {
        // On success the exported template file goes straight to the share menu.
        VerifyAndExportAsDraftTemplateFragment.newInstance(exportedEditorImage, new VerifyAndExportAsDraftTemplateFragment.VerifyAndImportDraftTemplateFragmentListener() {
            @Override
            public void onExportDraftTemplateSuccessful(ExportedEditorImage exportedEditorImage, File templateFileToShare) {
                showShareMenuForExportedEditorImageAsEditableTemplate(exportedEditorImage, templateFileToShare);
            }

            @Override
            public void onExportDraftTemplateFragmentCancelled() {
                log("onExportDraftTemplateFragmentCancelled");
            }
        }).show(getSupportFragmentManager(), "fragment_verify_and_share_as_draft_temp");
    }

    private void showChooseMyWorkSharingTypeFragment(final ExportedEditorImage exportedEditorImage) {
        // Offers four formats: image, editable template, community template or PDF. Each choice
        // leads to its own export or share path.
        ChooseMyWorkSharingTypeFragment.newInstance(new ChooseMyWorkSharingTypeFragment.ChooseMyWorkSharingTypeFragmentListener() {
            @Override
            public void onShareAsImageSelected() {
                log("onShareAsImageSelected");
                showShareMenuForExportedEditorImageAsNormalImage(exportedEditorImage);
            }

            @Override
            public void onShareAsEditableTemplateSelected() {
                log("onShareAsEditableTemplateSelected");
                showVerifyAndExportAsDraftTemplateFragment(exportedEditorImage);
            }

            @Override
            public void onShareAsCommunityTemplateSelected() {
                log("onShareAsCommunityTemplateSelected");
                showVerifyAndExportAsCommunityTemplateFragment(exportedEditorImage);
            }

            @Override
            public void onShareAsPdfDocumentSelected(File pdfImageFileToShare) {
                log("onShareAsPdfDocumentSelected");
                // The PDF is prepared by the fragment and shared here as application/pdf.
                FbbUtils.showNativeShareMenuForSharingFile(getApplicationContext(), pdfImageFileToShare.getAbsolutePath(), "application/pdf", "Share As PDF", true, false);
            }


            @Override
            public void onChooseMyWorkSharingTypeFragmentCancelled() {
                log("onChooseMyWorkSharingTypeFragmentCancelled");
            }

            @Override
            public ExportedEditorImage getExportedEditorImage() {
                return exportedEditorImage;
            }
        }).show(getSupportFragmentManager(), "fragment_choose_my_work_sharing_type");
    }

    private void showShareMenuForExportedEditorImageAsEditableTemplate(final ExportedEditorImage exportedEditorImage, final File templateFileToShare) {
        // Shared with the custom application/vnd.mtmtem MIME type.
        FbbUtils.showNativeShareMenuForSharingFile(getApplicationContext(), templateFileToShare.getAbsolutePath(), "application/vnd.mtmtem", "Share Editable Template", true, false);
    }

    private void showShareMenuForExportedEditorImageAsNormalImage(final ExportedEditorImage exportedEditorImage) {
        BottomSheet.Builder builder;
        // The sheet starts from an empty menu, which SimpleShareMenuFactory fills. The tapped
        // item's entry either shares the image directly or runs its own handler, chosen by
        // isHandledWithinWhatsTools.
        builder = new BottomSheet.Builder(this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (exportedEditorImage == null) {
                    return true;
                }
                log("onMenuItemClick : " + menuItem.getItemId() + "," + "," + menuItem.getTitle() + " --- " + exportedEditorImage);

                SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                if (shareMenuEntry != null) {
                    if (shareMenuEntry.isHandledWithinWhatsTools == false) {
                        shareMenuEntry.shareImage(getApplicationContext(),
                                exportedEditorImage.getOriginalImageFile().getAbsolutePath(),
                                exportedEditorImage.getSharingMessage(),
                                true);
                    } else {
                        shareMenuEntry.handleShareClickForImage(getApplicationContext(),
                                exportedEditorImage.getOriginalImageFile().getAbsolutePath(),
                                exportedEditorImage.getSharingMessage(),
                                true
                        );
                    }
                }
                return true;
            }
        }).title("Share Image");
        BottomSheet bottomSheet = builder.build();
        Menu menu = bottomSheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menu);
        bottomSheet.show();
    }

    @Override
    public void onNoWorksYetClicked() {
        showStartNewEditorDialog();
    }

    @Override
    public void onAddToWhatsAppClicked() {
        // Kept in a field because the ADD_PACK result uses it to record the tap.
        stickerPacksManager = StickerPacksManager.getInstance(getApplicationContext());
        showIncrementableProgressDialog("Working..", "Making sticker pack of My Works. Please wait...");
        // Builds the sticker pack files in the background, then asks WhatsApp to add the pack
        AsyncTaskV2<Void, Object, Object> asyncTask = new AsyncTaskV2<Void, Object, Object>() {
            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTaskV2.EXECUTORS.PARALLEL;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                // values[0] is the message and values[1] the Integer percentage, matching the
                // publishProgress calls below.
                updateProgressDialogContent("My Works to Stickers", String.valueOf(values[0]), (Integer) values[1]);
            }

            @Override
            protected Object doInBackground(Void[] voids) {
                try {
                    StickerContentProvider.createContentsJsonFileIfNotExists(
                            getApplicationContext(),
                            true,
                            new StickerContentProvider.CreateContentsJsonFileIfNotExistsProgressListener() {
                                @Override
                                public void onZipExtracted() {
                                    publishProgress("Basic Files Created", 25);
                                }

                                @Override
                                public void onWepConversionProgress(int soFar, int outOf) {
                                    // The text counts the converted files, for example "Converting
                                    // 4 / 12", while the bar stays at 60.
                                    publishProgress("Converting " + soFar + " / " + outOf, 60);
                                }
                            }
                    );
                    return null;
                } catch (Exception ex) {
                    // Failures are returned as the result instead of being thrown.
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                try {
                    //Try and get sticker pack
                    StickerContentProvider.getSharedInstance().reloadStickerPacksFromDisk();
                    List<StickerPack> stickerPacks = stickerPacksManager.getStickerPackList();
                    StickerPack stickerPack = stickerPacks.get(0);
                    Intent intent = new Intent();
                    // WhatsApp returns its answer to onActivityResult under ADD_PACK, including
                    // any validation_error text.
                    intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
                    intent.putExtra("sticker_pack_id", stickerPack.getIdentifier());
                    intent.putExtra("sticker_pack_authority", "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.stickercontentprovider");
                    intent.putExtra("sticker_pack_name", stickerPack.getName());
                    startActivityForResult(intent, ADD_PACK);
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertDialog.Builder dialog = FbbUtils.createSimpleAlertDialog(
                            MainActivity.this,
                            "Add To WhatsApp Failed",
                            "Please make sure you have at least 3 images in my works. \n\n" + e.getMessage(),
                            true,
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            },
                            null,
                            null
                    );
                    dialog.show();
                }
            }

            @Override
            public void cancelAsyncTask(boolean interruptThreadIfRunning) {

            }
        };
        asyncTask.executeOnPreferredExecutor();
    }

    /**
     * Opens the single-image viewer by numeric id; used after the editor returns a new export.
     */
    private void showViewExportedImageActivity(long exportedEditorImageId) {
        showViewForBlockingAllTouches();
        startActivityForResult(ViewExportedImageActivity.getIntentToStart(MainActivity.this, exportedEditorImageId), SHOW_VIEW_EXPORTED_IMAGE_ACTIVITY);
    }

    /**
     * Opens the pager viewer by unique id inside the given category.
     */
    private void showViewExportedImageActivity(String exportedEditorImageUniqueId, ExportedEditorImageCategory exportedEditorImageCategory) {
        showViewForBlockingAllTouches();
        startActivityForResult(ViewExportedImagesInViewPagerActivity.getIntentToStart(MainActivity.this, exportedEditorImageUniqueId, exportedEditorImageCategory), SHOW_VIEW_EXPORTED_IMAGE_ACTIVITY);
    }

    /**
     * Every editor launch here shares START_NEW_EDITOR_INSTANCE, so their results meet in one
     * branch.
     */
    private void openEditorActivity(Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType) {
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, editorSizeType, editorLayoutType), START_NEW_EDITOR_INSTANCE);
    }

    private void openEditorActivity(EditorLayoutPreset editorLayoutPreset) {
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, editorLayoutPreset), START_NEW_EDITOR_INSTANCE);
    }

    /**
     * Looks up the stored exported image by id and opens the editor on it, using its saved layout.
     */
    private void openEditorActivityForExportedEditorImage(String editorLayoutPresetName, long exportedEditorImageId) {
        File file = new File(
                FbbFileSystem.getExportedImagesDirectory(),
                "" + exportedEditorImageId);
        ExportedEditorImage exportedEditorImage = ExportedEditorImagesManager.getInstance(getApplicationContext()).getExportedEditorImageFromId(exportedEditorImageId);
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, exportedEditorImage), START_NEW_EDITOR_INSTANCE);
    }

    private void openEditorActivityForImage(String imagePath) {
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, imagePath), START_NEW_EDITOR_INSTANCE);
    }

    /**
     * The folder name must be a numeric draft id; Long.parseLong throws NumberFormatException for
     * any other name.
     */
    private void openEditorActivityForDraftTemplate(File draftTemplateEditableImageFile) {
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this,
                Long.parseLong(draftTemplateEditableImageFile.getName())),
                START_NEW_EDITOR_INSTANCE);
    }

    private void openEditorActivityForCommunityTemplate(CommunityTemplate communityTemplate) {
        // Community templates open through their linked draft template id.
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, communityTemplate.getDraftTemplateId()), START_NEW_EDITOR_INSTANCE);
    }

    private void showViewTrendingWorkActivity(TrendingWork trendingWork) {
        showViewForBlockingAllTouches();
        // A work linked to an ERP update opens the update instead of the viewer;
        // showErpUpdateDialog then hides the overlay.
        if (trendingWork.getLinkedErpUpdate() == null) {
            startActivityForResult(ViewTrendingWorksInViewPagerActivity.getIntentToStart(MainActivity.this,
                    trendingWork.getUniqueId()),
                    SHOW_VIEW_TRENDING_WORK_ACTIVITY);
        } else {
            showErpUpdateDialog(trendingWork.getLinkedErpUpdate());
        }

    }

    private void showViewFacebookPagePostActivity(final FacebookPagePost facebookPagePost) {
        showViewForBlockingAllTouches();
        // Same linking rule as trending works. An unlinked post waits for the ad only when one is
        // already loaded.
        if (facebookPagePost.getLinkedErpUpdate() == null) {
            final boolean isInterstitialAdReady = isInterstitialAdLoaded();
            if (isInterstitialAdReady == true) {
                showAdmobInterstitialAd(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(ViewFacebookPagePostsInViewPagerActivity.getIntentToStart(MainActivity.this,
                                facebookPagePost.getUniqueId()),
                                SHOW_VIEW_FACEBOOK_PAGE_POST_ACTIVITY);
                    }
                });
            } else {
                startActivityForResult(ViewFacebookPagePostsInViewPagerActivity.getIntentToStart(MainActivity.this,
                        facebookPagePost.getUniqueId()),
                        SHOW_VIEW_FACEBOOK_PAGE_POST_ACTIVITY);
            }

        } else {
            showErpUpdateDialog(facebookPagePost.getLinkedErpUpdate());
        }

    }

    @Override
    public void onTrendingWorkSelected(TrendingWork trendingWork) {
        log("onTrendingWorkSelected : " + trendingWork);
        selectedTrendingWork = trendingWork;
        showViewTrendingWorkActivity(trendingWork);
    }

    @Override
    public void onFacebookPagePostSelected(FacebookPagePost facebookPagePost) {
        log("onFacebookPagePostSelected : " + facebookPagePost);
        selectedFacebookPagePost = facebookPagePost;
        showViewFacebookPagePostActivity(facebookPagePost);
    }

    @Override
    public void onFavoriteWorkAdded(FavoriteWork favoriteWork) {
        log("onFavoriteWorkAdded : " + favoriteWork);
        if (favoriteWorksFragment == null) {
            return;
        }
        favoriteWorksFragment.startLoadingFavoriteWorks();
    }

    @Override
    public void onFavoriteWorkRemoved(FavoriteWork favoriteWork, boolean updateFavoriteStateInTrendingWorks) {
        log("onFavoriteWorkRemoved : " + favoriteWork);
        if (favoriteWorksFragment == null) {
            return;
        }
        if (updateFavoriteStateInTrendingWorks == false) {
            trendingWorksFragment.updateTrendingWorkFavoriteInfoInRecyclerView(favoriteWork);
        }
        favoriteWorksFragment.removeFavoriteWorkFromRecyclerView(favoriteWork);
    }

    private void openEditorActivityForText(String text, boolean isFallbackBackgroundNeeded) {
        // Text always opens in the portrait P layout.
        startActivityForResult(EditorActivity.getIntentToStart(this, Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P, text, isFallbackBackgroundNeeded), START_NEW_EDITOR_INSTANCE);
    }

    private void openEditorActivityForTemplate(Template template) {
        startActivityForResult(EditorActivity.getIntentToStart(this, template), START_NEW_EDITOR_INSTANCE);
    }

    /**
     * Downloads whatever the template still needs before the editor opens: clip art first, then
     * background frames. When both are needed, the bar splits in half: clip art 80% shows 40, and
     * frames at 30% show 50 + 15 = 65. When only one is needed, its raw progress is shown.
     */
    private void openEditorActivityForInstantTemplate(final Template template) {
        ClipArtCategory clipArtCategory = template.getTemplateCategory().getClipArtCategory();
        final BackgroundFrameCategory backgroundFrameCategory = template.getTemplateCategory().getBackgroundFrameCategory();
        if (clipArtCategory != null) {
            if (!clipArtCategory.isDownloaded()) {
                // The category folder is created before the archive is downloaded and extracted
                // into it.
                clipArtCategory.getWorkingFolder().mkdirs();

                int progress = 1;
                int progressTotal = 100;

                downloadFileProgressDialog = new ProgressDialog(this);
                downloadFileProgressDialog.setTitle("Downloading...");
                downloadFileProgressDialog.setMessage("Downloading " + clipArtCategory.getDisplayName());
                downloadFileProgressDialog.setIndeterminate(false);
                downloadFileProgressDialog.setCancelable(false);
                downloadFileProgressDialog.setProgress(progress);
                downloadFileProgressDialog.setMax(progressTotal);
                downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
                downloadFileProgressDialog.show();

                clipArtCategory.downloadArchiveFromServerAndExtract(new ClipArtCategory.DownloadAndExtractArchiveListener() {
                    @Override
                    public void onDownloadAndExtractArchiveProgress(int progress) {
                        log("onDownloadAndExtractArchiveProgress : " + progress);
                        if (isFinishing()) {
                            return;
                        }

                        // If frames are still needed, clip art fills only the first half of the
                        // bar.
                        if (backgroundFrameCategory == null || backgroundFrameCategory.isDownloaded()) {
                            downloadFileProgressDialog.setProgress(progress);
                        } else {
                            downloadFileProgressDialog.setProgress(progress/2);
                        }
                    }

                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        log("onDownloadAndExtractArchiveSuccess : ");
                        if (isFinishing()) {
                            return;
                        }

                        // The new files are loaded before the editor opens, so the editor can use
                        // them.
                        clipArtCategory.loadClipArtsFromDisk();

                        if (backgroundFrameCategory == null || backgroundFrameCategory.isDownloaded()) {
                            // now open editor
                            downloadFileProgressDialog.dismiss();
                            startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, template), START_NEW_EDITOR_INSTANCE);
                        } else {
                            // The frame download starts only after clip art succeeds; an error in
                            // either step dismisses the dialog and leaves the editor closed.
                            backgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                                @Override
                                public void onDownloadAndExtractArchiveProgress(int progress) {
                                    log("onDownloadAndExtractArchiveProgress backgroundFrameCategory : " + progress);
                                    if (MainActivity.this.isFinishing()) {
                                        return;
                                    }

                                    downloadFileProgressDialog.setProgress(progress/2 + 50);
                                }

                                @Override
                                public void onDownloadAndExtractArchiveSuccess() {
                                    log("onDownloadAndExtractArchiveSuccess backgroundFrameCategory : ");
                                    if (MainActivity.this.isFinishing()) {
                                        return;
                                    }

                                    backgroundFrameCategory.loadBackgroundFramesFromDisk();

                                    downloadFileProgressDialog.dismiss();

                                    startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, template), START_NEW_EDITOR_INSTANCE);
                                }

                                @Override
                                public void onDownloadAndExtractArchiveError(String errorMessage) {
                                    log("onDownloadAndExtractArchiveError backgroundFrameCategory : " + errorMessage);
                                    if (MainActivity.this.isFinishing()) {
                                        return;
                                    }

                                    FbbUtils.showShortToast(getApplicationContext(), "Failed to download resources. Pls check your network connection and retry");
                                    downloadFileProgressDialog.dismiss();
                                }
                            });
                        }
                    }

                    @Override
                    public void onDownloadAndExtractArchiveError(String errorMessage) {
                        log("onDownloadAndExtractArchiveError : " + errorMessage);
                        if (isFinishing()) {
                            return;
                        }

                        FbbUtils.showShortToast(getApplicationContext(), "Failed to download resources. Pls check your network connection and retry");
                        downloadFileProgressDialog.dismiss();
                    }
                });
            } else {
                // Clip art is present: frames are fetched only if their category exists and is not
                // yet downloaded.
                if (backgroundFrameCategory != null && !backgroundFrameCategory.isDownloaded()) {
                    int progress = 1;
                    int progressTotal = 100;

                    downloadFileProgressDialog = new ProgressDialog(this);
                    downloadFileProgressDialog.setTitle("Downloading...");
                    downloadFileProgressDialog.setMessage("Downloading " + backgroundFrameCategory.getDisplayName());
                    downloadFileProgressDialog.setIndeterminate(false);
                    downloadFileProgressDialog.setCancelable(false);
                    downloadFileProgressDialog.setProgress(progress);
                    downloadFileProgressDialog.setMax(progressTotal);
                    downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
                    downloadFileProgressDialog.show();

                    backgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                        @Override
                        public void onDownloadAndExtractArchiveProgress(int progress) {
                            log("onDownloadAndExtractArchiveProgress backgroundFrameCategory : " + progress);
                            if (MainActivity.this.isFinishing()) {
                                return;
                            }

                            downloadFileProgressDialog.setProgress(progress);
                        }

                        @Override
                        public void onDownloadAndExtractArchiveSuccess() {
                            log("onDownloadAndExtractArchiveSuccess backgroundFrameCategory : ");
                            if (MainActivity.this.isFinishing()) {
                                return;
                            }

                            backgroundFrameCategory.loadBackgroundFramesFromDisk();

                            downloadFileProgressDialog.dismiss();

                            startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, template), START_NEW_EDITOR_INSTANCE);

                        }

                        @Override
                        public void onDownloadAndExtractArchiveError(String errorMessage) {
                            log("onDownloadAndExtractArchiveError backgroundFrameCategory : " + errorMessage);
                            if (MainActivity.this.isFinishing()) {
                                return;
                            }

                            FbbUtils.showShortToast(getApplicationContext(), "Failed to download resources. Pls check your network connection and retry");
                            downloadFileProgressDialog.dismiss();
                        }
                    });
                } else {
                    // Nothing is missing, so the editor opens at once.
                    startActivityForResult(EditorActivity.getIntentToStart(this, template), START_NEW_EDITOR_INSTANCE);
                }
            }
        } else {
            // Template without a clip art category: only frames may need fetching.
            if (backgroundFrameCategory != null && !backgroundFrameCategory.isDownloaded()) {
                int progress = 1;
                int progressTotal = 100;

                downloadFileProgressDialog = new ProgressDialog(this);
                downloadFileProgressDialog.setTitle("Downloading...");
                downloadFileProgressDialog.setMessage("Downloading " + backgroundFrameCategory.getDisplayName());
                downloadFileProgressDialog.setIndeterminate(false);
                downloadFileProgressDialog.setCancelable(false);
                downloadFileProgressDialog.setProgress(progress);
                downloadFileProgressDialog.setMax(progressTotal);
                downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
                downloadFileProgressDialog.show();

                backgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                    @Override
                    public void onDownloadAndExtractArchiveProgress(int progress) {
                        log("onDownloadAndExtractArchiveProgress backgroundFrameCategory : " + progress);
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }

                        downloadFileProgressDialog.setProgress(progress);
                    }

                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        log("onDownloadAndExtractArchiveSuccess backgroundFrameCategory : ");
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }

                        backgroundFrameCategory.loadBackgroundFramesFromDisk();

                        downloadFileProgressDialog.dismiss();

                        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, template), START_NEW_EDITOR_INSTANCE);

                    }

                    @Override
                    public void onDownloadAndExtractArchiveError(String errorMessage) {
                        log("onDownloadAndExtractArchiveError backgroundFrameCategory : " + errorMessage);
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }

                        FbbUtils.showShortToast(getApplicationContext(), "Failed to download resources. Pls check your network connection and retry");
                        downloadFileProgressDialog.dismiss();
                    }
                });
            } else {
                startActivityForResult(EditorActivity.getIntentToStart(this, template), START_NEW_EDITOR_INSTANCE);
            }
        }
    }

    private void openAddOrEditTextActivity() {
        // Started without a result code, so nothing comes back to onActivityResult.
        startActivity(AddTextActivity.getIntentToStart(this));
    }

    private void openChooseTemplateActivity(long selectedCategoryId, boolean isNewEditorDirectlyNeeded) {
        // The result returns under CHOOSE_TEMPLATE_TO_START_EDITOR with the chosen category and
        // file name.
        startActivityForResult(SelectTemplateActivity.getIntentToStart(this, selectedCategoryId, isNewEditorDirectlyNeeded), CHOOSE_TEMPLATE_TO_START_EDITOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera, purchase and sticker codes are handled first; purchase and sticker return at
        // once. Everything else reaches the shared tail: clear the login flag, refresh lists,
        // treat a cancel alike for all, then branch on the code.
        log("onActivityResult : " + requestCode + " - " + resultCode);

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            hideViewForBlockingAllTouches();

            // A canceled capture only hides the overlay.
            if (resultCode == RESULT_CANCELED) {
                // image capture cancelled. nothing to do
                return;
            }

            // The camera returns a small Bitmap in the data extra; it is saved as a JPEG at
            // quality 100 in the cache folder with a timestamped name and opened in the editor.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            if (bitmap != null) {
                File imageFile = new File(FbbFileSystem.getCacheDirectoryForFiles(this.getApplicationContext()), "TempCapture_" + FbbUtils.getCurrentTimestamp() + ".jpg");
                log("imageFile : " + imageFile);
                try {
                    FbbUtils.saveBitmapToFile(imageFile, bitmap, Bitmap.CompressFormat.JPEG, 100);
                    openEditorActivityForImage(imageFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The billing helper gets the result first; only a result it does not claim goes to the
        // superclass.
        if (requestCode == 50505) {
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }

            hideViewForBlockingAllTouches();
            return;
        }

        if (requestCode == ADD_PACK) {
            log("ADD_PACK : " + resultCode + " || " + data);
            // A canceled result carrying validation_error shows the reason; a plain cancel does
            // nothing.
            if (resultCode == RESULT_CANCELED && data != null) {
                String validationErrorMessage = data.getStringExtra("validation_error");
                if (validationErrorMessage != null) {
                    log("Validation failed:" + validationErrorMessage);

                    DialogInterface.OnClickListener alertDialogButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    FbbUtils.createSimpleAlertDialog(this, "Add To WhatsApp Failed", "Please make sure you have at least 3 images in my works. \n\n" + validationErrorMessage, true, "Ok", alertDialogButtonListener, null, null).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
            } else {
                // Add pack successful
                if (isFinishing()) {
                    return;
                }

                // Success records that the default pack was added and hides the My Works add-pack
                // button.
                stickerPacksManager.setAddToWhatsAppButtonClickedAtLeastOnce(stickerPacksManager.getDefaultStickerPack());

                if (myWorksFragment != null) {
                    myWorksFragment.hideAddStickerPackButton();
                }
            }
            return;
        }

        // Any result that reaches this point ends a pending login, whichever screen it came from.
        isFacebookLoginInProgress = false;

        // The page post list is reloaded around the index where the viewer closed, and the shared
        // index is reset to -1 for the next viewer.
        if (requestCode == SHOW_VIEW_FACEBOOK_PAGE_POST_ACTIVITY && facebookPagePostsFragment != null) {
            if (data != null) {
                data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
            }
            // call fragment here to load current images from disk
            facebookPagePostsFragment.loadCurrentFacebookPagePostsFromCacheIfNecessary(ViewFacebookPagePostsInViewPagerActivity.viewPagerIndexOnFinish, true);
            ViewFacebookPagePostsInViewPagerActivity.viewPagerIndexOnFinish = -1;
        }

        // Same reload and reset for the trending list, whether or not the viewer was canceled.
        if (requestCode == SHOW_VIEW_TRENDING_WORK_ACTIVITY && trendingWorksFragment != null) {
            if (data != null) {
                data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
            }
            // call fragment here to load current images from disk
            trendingWorksFragment.loadCurrentTrendingWorksFromCacheIfNecessary(ViewTrendingWorksInViewPagerActivity.viewPagerIndexOnFinish, true);
            ViewTrendingWorksInViewPagerActivity.viewPagerIndexOnFinish = -1;
        }

        // Every canceled result clears the selections, offers an interstitial and hides the
        // overlay.
        if (resultCode == RESULT_CANCELED) {
            selectedFacebookPagePost = null;
            selectedTrendingWork = null;
            selectedExportedEditorImage = null;
            showAdmobInterstitialAd();
            hideViewForBlockingAllTouches();
            return;
        }
        // Read before branching. From here on, data must be non-null, since every path reads
        // extras from it.
        long lastExportedEditorImageIdToShareAsCommunityTemplate = data.getLongExtra("EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN", 0);
        if (requestCode == START_NEW_EDITOR_INSTANCE) {
            // A positive id means this result is a login that was started to share an exported
            // image, so the community template export resumes.
            if (lastExportedEditorImageIdToShareAsCommunityTemplate > 0) {
                super.onActivityResult(requestCode, resultCode, data);

                ExportedEditorImage exportedEditorImage = ExportedEditorImagesManager.getInstance(getApplicationContext()).getExportedEditorImageFromId(lastExportedEditorImageIdToShareAsCommunityTemplate);
                showVerifyAndExportAsCommunityTemplateFragment(exportedEditorImage);
            } else {
                // A finished edit reloads My Works and opens the viewer for the new export; a
                // missing extra gives -1.
                long exportedEditorImageId = data.getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);
                if (myWorksFragment != null) {
                    myWorksFragment.startLoadingMyWorks();
                }
                showViewExportedImageActivity(exportedEditorImageId);
            }
        } else if (requestCode == SHOW_VIEW_FACEBOOK_PAGE_POST_ACTIVITY) {
            // Both viewer codes use the same favorites and open-in-editor extras, including the
            // OPEN_TRENDING_WORK_IMAGE_IN_EDITOR names.
            boolean reloadFavorites = data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
            if (reloadFavorites) {
                if (favoriteWorksFragment != null) {
                    favoriteWorksFragment.startLoadingFavoriteWorks();
                }
            }

            boolean openImageInEditor = data.getBooleanExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR", false);
            if (openImageInEditor) {
                String filePath = data.getStringExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH");
                showSelectedTrendingWorkImageInEditor(filePath);
            }
        } else if (requestCode == SHOW_VIEW_TRENDING_WORK_ACTIVITY) {
            boolean reloadFavorites = data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
            if (reloadFavorites) {
                if (favoriteWorksFragment != null) {
                    favoriteWorksFragment.startLoadingFavoriteWorks();
                }
            }

            boolean openImageInEditor = data.getBooleanExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR", false);
            if (openImageInEditor) {
                String filePath = data.getStringExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH");
                showSelectedTrendingWorkImageInEditor(filePath);
            }
        } else if (requestCode == SHOW_VIEW_EXPORTED_IMAGE_ACTIVITY) {
            // A deleted image clears the selection and reloads My Works; otherwise the result may
            // ask to edit the image or to share it after login.
            boolean isExportedEditorImageDeleted = data.getBooleanExtra("IS_EXPORTED_EDITOR_IMAGE_DELETED", false);
            if (isExportedEditorImageDeleted) {
                selectedExportedEditorImage = null;
                if (myWorksFragment != null) {
                    myWorksFragment.startLoadingMyWorks();
                }
            } else {
                boolean openExportedEditorImageInEditor = data.getBooleanExtra("OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR", false);
                if (openExportedEditorImageInEditor) {
                    String exportedEditorImageFileAbsolutePathToOpenInEditor = data.getStringExtra("OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH");
                    String exportedEditorImageUniqueIdToOpenInEditor = data.getStringExtra("EXPORTED_EDITOR_IMAGE_UNIQUE_ID_TO_OPEN_IN_EDITOR");
                    long exportedEditorImageIdToOpenInEditor = data.getLongExtra("EXPORTED_EDITOR_IMAGE_ID_TO_OPEN_IN_EDITOR", 0);
                    showSelectedExportedEditorImageInEditor(exportedEditorImageFileAbsolutePathToOpenInEditor, exportedEditorImageUniqueIdToOpenInEditor, exportedEditorImageIdToOpenInEditor);
                } else {
                    long exportedEditorImageIdToShareAsCommunityTemplateAfterFbLogin = data.getLongExtra("EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN", 0);
                    if (exportedEditorImageIdToShareAsCommunityTemplateAfterFbLogin > 0) {
                        // Sharing as a community template needed a login that the viewer could not
                        // start, so it starts here with the image id.
                        doFacebookLogin(exportedEditorImageIdToShareAsCommunityTemplateAfterFbLogin);
                    }
                }
            }
        } else if (requestCode == SHOW_VIEW_FAVORITE_WORK_ACTIVITY) {
            // Either a deletion or an explicit reload request reloads the favorites list.
            boolean isFavoriteWorkDeleted = data.getBooleanExtra("IS_FAVORITE_WORK_DELETED", false) || data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
            if (isFavoriteWorkDeleted) {
                selectedFavoriteWork = null;
                if (favoriteWorksFragment != null) {
                    favoriteWorksFragment.startLoadingFavoriteWorks();
                }
            } else {
                boolean openFavoriteWorkInEditor = data.getBooleanExtra("OPEN_FAVORITE_WORK_IN_EDITOR", false);
                if (openFavoriteWorkInEditor) {
                    String favoriteWorkFileAbsolutePathToOpenInEditor = data.getStringExtra("OPEN_FAVORITE_WORK_IN_EDITOR_FILE_ABSOLUTE_PATH");
                    showSelectedFavoriteWorkInEditor(favoriteWorkFileAbsolutePathToOpenInEditor);
                }
            }
        } else if (requestCode == CHOOSE_TEMPLATE_TO_START_EDITOR) {
            long selectedTemplateCategoryId = data.getLongExtra("SELECTED_TEMPLATE_CATEGORY_ID", 0);
            String templateFileName = data.getStringExtra("SELECTED_TEMPLATE_FILENAME");

            // The category and file name from the result look up the template, which is then
            // opened in the editor.
            openEditorActivityForTemplate(TemplatesManager.getInstance(this).getTemplateCategory(selectedTemplateCategoryId).getTemplate(templateFileName));
        }

        // Every branch above ends by hiding the overlay shown before the child screen opened.
        hideViewForBlockingAllTouches();
    }

    private void showSelectedTrendingWorkImageInEditor(String filePath) {
        openEditorActivityForImage(filePath);
    }

    private void showSelectedFavoriteWorkInEditor(String filePath) {
        openEditorActivityForImage(filePath);
    }

    /**
     * An image is editable when its folder holds config.dat. For example, id 42 checks
     * exportedImages/42/config.dat: if it exists, the layered editor state is opened; if not, the
     * flattened image file is.
     */
    private void showSelectedExportedEditorImageInEditor(String selectedExportedEditorImageFileAbsolutePathToOpenInEditor, String selectedExportedEditorImageUniqueId, long selectedExportedEditorImageId) {
        File selectedExportedEditorImageDirectory = new File(FbbFileSystem.getExportedImagesDirectory(), "" + selectedExportedEditorImageId);
        File configFile = new File(selectedExportedEditorImageDirectory, "config.dat");
        if (configFile.exists()) {
            // the image can be editted. so use the config.dat file to open
            openEditorActivityForExportedEditorImage(selectedExportedEditorImageUniqueId, selectedExportedEditorImageId);
        } else {
            // config file was not found. so use the flattened image to edit
            openEditorActivityForImage(selectedExportedEditorImageFileAbsolutePathToOpenInEditor);
        }
    }

    /**
     * Takes the shared URI from EXTRA_STREAM, or else from the intent data. A file name ending in
     * mtmtem, or a MIME type containing mtmtem, is copied to a temp zip and imported. Any other
     * URI whose file path exists opens in the editor. Returns true only when one of those two
     * routes started.
     */
    private boolean openEditorWithImageIfComingFromShareMenu(Intent startupIntent) {
        log("openEditorWithImageIfComingFromShareMenu : "+startupIntent);
        if(startupIntent != null) {
            Uri receivedUri = startupIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            log("openEditorWithImageIfComingFromShareMenu receivedUri 1 : " + receivedUri);
            if (receivedUri == null) {
                receivedUri = startupIntent.getData();
            }
            log("openEditorWithImageIfComingFromShareMenu receivedUri 2 : " + receivedUri);
            if (receivedUri == null) {
                return false;
            } else {

                String fileName = null;
                String filePath = null;
                try {
                    // A first guess at the name; the scheme lookup below may replace it.
                    fileName = FbbUtils.getFileNameFromSharedUri(receivedUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean isFileNameLookupCompleted = false;
                try {
                    // Get the file name from the URI
                    final String scheme = receivedUri.getScheme();
                    if (scheme != null) {
                        // A file URI uses its last path segment. A content URI asks the resolver
                        // for the title column and uses the first row.
                        if (scheme.equals("file")) {
                            fileName = receivedUri.getLastPathSegment();
                        } else if (scheme.equals("content")) {
                            final String[] proj = {
                                    MediaStore.Video.Media.TITLE
                            };
                            Cursor cursor = getApplicationContext().getContentResolver().query(receivedUri, proj, null, null, null);
                            if (cursor != null && cursor.getCount() != 0) {
                                try {
                                    // getColumnIndexOrThrow throws when the provider lacks the
                                    // column; the catch keeps the earlier name.
                                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                                    cursor.moveToFirst();
                                    fileName = cursor.getString(columnIndex);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    log("openEditorWithImageIfComingFromShareMenu fileName 1 : " + fileName);
                    // Set only when the lookup finished without throwing; the path step below
                    // depends on it.
                    isFileNameLookupCompleted = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // the file path is resolved only when the file name lookup went through
                if (isFileNameLookupCompleted) {
                    try {
                        filePath = FbbUtils.getFilePathFromUri(this, receivedUri);

                        // When no name was found, it comes from the resolved file path instead.
                        if(fileName == null) {
                            if (filePath != null) {
                                fileName = new File(filePath).getName();
                            }
                        }
                        log("openEditorWithImageIfComingFromShareMenu fileName 2 : " + fileName);
                        if(!TextUtils.isEmpty(fileName)) {
                            String fileExtension = FbbUtils.getFileExtension(fileName);
                            // Concatenating with "" turns a null extension into the text "null",
                            // so it simply fails the match; the test ignores case, so
                            // "card.MTMTEM" matches.
                            if ("mtmtem".equalsIgnoreCase("" + fileExtension)) {
                                File tempFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getApplicationContext()), "temp_" + FbbUtils.getCurrentTimestamp() + ".zip");
                                log("openEditorWithImageIfComingFromShareMenu tempFile : " + tempFile);
                                // A failed copy falls through to the MIME check and then to the
                                // plain file route.
                                if (FbbUtils.copyUriToFile(getApplicationContext(), receivedUri, tempFile)) {
                                    verifyWithUserAndImportTemplate(tempFile);
                                    return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                log("openEditorWithImageIfComingFromShareMenu getType mime : " + startupIntent.getType());
                // Covers senders whose URI has no usable name but whose type mentions mtmtem.
                if(startupIntent.getType() != null && startupIntent.getType().toLowerCase().contains("mtmtem")) {
                    try {
                        File tempFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getApplicationContext()), "temp_" + FbbUtils.getCurrentTimestamp() + ".zip");
                        log("openEditorWithImageIfComingFromShareMenu tempFile : " + tempFile);
                        if (FbbUtils.copyUriToFile(getApplicationContext(), receivedUri, tempFile)) {
                            verifyWithUserAndImportTemplate(tempFile);
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }

                // With no path, or a path to a file that no longer exists, the caller is told
                // nothing was opened.
                if(filePath == null) {
                    return false;
                } else {
                    File file = new File(filePath);
                    if(file.exists()) {
                        openEditorActivityForImage(filePath);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * A timing method extra shows the daily update for that method but still returns false, so
     * onAllPermissionGranted goes on to check the share and text routes and may show the splash.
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

    private void showErpUpdateDialog(final ErpUpdate erpUpdate) {
        log("showErpUpdateDialog : " + erpUpdate);
        // A null update shows nothing and leaves the overlay as it was.
        if (erpUpdate == null) return;
        // The overlay is hidden on the next message loop pass, after the current work ends.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                hideViewForBlockingAllTouches();
            }
        });
        // Updates marked for direct action skip the dialog and run their action at once.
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

    private void doErpUpdateShare(final ErpUpdate erpUpdate) {
        // Same share sheet as exported images, filled from SimpleShareMenuFactory and sharing the
        // update's image and message.
        BottomSheet bottomSheet = new BottomSheet.Builder(this).sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (erpUpdate == null) {
                            return true;
                        }
                        log("onMenuItemClick : " + item.getItemId() + ",," + item.getTitle() + " --- "
                                + erpUpdate);
                        SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(item.getItemId());
                        if (shareMenuEntry != null) {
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
     * Runs the action for the update's type and then reports the action status to the server for
     * every type, including those that fall to default.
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
                // The hashtag is stored for SelectCommunityTemplateFragment to search when it
                // loads.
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
        erpUpdate.doSendActionStatusToServer(getApplicationContext());
    }

    private void openEditorActivityWithQuoteCategorySelected(long quoteCategoryToShowId) {
        // A category missing from the cache means the editor is not opened.
        QuoteCategory quoteCategory = QuotesManager.getInstance(getApplicationContext()).getQuoteCategoryFromCache(quoteCategoryToShowId);
        if (quoteCategory == null) return;
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this,
                Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P,
                quoteCategory),
                START_NEW_EDITOR_INSTANCE);
    }

    private void openEditorActivityWithClipArtCategorySelected(long clipArtCategoryToDownloadId) {
        // Same rule for clip art categories: an unknown id opens nothing.
        ClipArtCategory clipArtCategory = ClipArtsManager.getInstance(getApplicationContext()).getClipArtCategory(clipArtCategoryToDownloadId);
        if (clipArtCategory == null) return;
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this,
                Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P,
                clipArtCategory),
                START_NEW_EDITOR_INSTANCE);
    }

    private void setSelectFacebookPageInfoAsFilterInFragment(long facebookPageToShowId) {
        if (facebookPagePostsFragment == null) {
            return;
        }
        // The page id is not applied to the fragment yet.
    }

    public boolean isInterstitialAdLoaded() {
        // True when either network has a loaded ad, whichever network is currently chosen.
        return (mInterstitialAd_admob != null && mInterstitialAd_admob.isLoaded())
                || (mInterstitialAd_audienceNetwork != null && mInterstitialAd_audienceNetwork.isAdLoaded());
    }

    /**
     * With no continuation: once an ad has opened, this turns into the rate-us check; otherwise it
     * shows an ad from the chosen network.
     */
    public void showAdmobInterstitialAd() {
        if (isInterstitialAdOpenedOnce) {
            showRateUsOnPlayStoreDialogIfNecessary(this);
        } else if (AdNetworkManager.getInterstitialAdNetworkToUse(MainActivity.this) ==
                AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            showAdmobInterstitialAd_audienceNetwork();
        } else {
            showAdmobInterstitialAd_admob();
        }
    }

    public void showAdmobInterstitialAd(Runnable runnableToExecuteOnAdExit) {
        // The rate-us path is taken only when there is no continuation. With a continuation, the
        // network method runs it, at once if an ad has already opened.
        if (isInterstitialAdOpenedOnce && runnableToExecuteOnAdExit == null) {
            showRateUsOnPlayStoreDialogIfNecessary(this);
        } else if (AdNetworkManager.getInterstitialAdNetworkToUse(MainActivity.this) ==
                AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            showAdmobInterstitialAd_audienceNetwork(runnableToExecuteOnAdExit);
        } else {
            showAdmobInterstitialAd_admob(runnableToExecuteOnAdExit);
        }
    }

    private void loadInterstitialAdInBackground() {
        // Picks the loader by the same network choice the show methods use.
        log("Interstitial loadInterstitialAdInBackground");
        if (AdNetworkManager.getInterstitialAdNetworkToUse(MainActivity.this) ==
                AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            loadInterstitialAdInBackground_audienceNetwork();
        } else {
            loadInterstitialAdInBackground_admob();
        }
    }

    public void showAdmobInterstitialAd_admob() {
        // Shows with no continuation.
        showAdmobInterstitialAd_admob(null);
    }

    /**
     * If an ad already opened, no ad object exists, or the ad is not loaded, the continuation runs
     * at once on the UI thread. A loaded ad stores the continuation, shows a notice for 1000 ms
     * and then shows the ad; the continuation later runs from onAdClosed.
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
            // Held until the close or failure callback runs it.
            this.runnableToExecuteOnAdExit = runnableToExecuteOnAdExit;
            findViewById(R.id.llGoingToShowAdView).setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The show is skipped if the activity closed during the one-second notice.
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

    /**
     * Builds at most one ad object at a time. Removed ads set the opened flag so every show call
     * takes the short path. Otherwise the flag is reset, the listener is attached and loading
     * starts.
     */
    private void loadInterstitialAdInBackground_admob() {
        log("Interstitial loadInterstitialAdInBackground_admob");
        if (mInterstitialAd_admob != null) {
            log("Interstitial mInterstitialAd_admob is not null");
            return;
        }
        if (UserRegistrationManager.getInstance(this).isInterstitialRemoved()) {
            log("Interstitial isRemoved returning _admob");
            // Marking the ad as already opened makes paid users skip interstitials without any
            // network call.
            isInterstitialAdOpenedOnce = true;
            return;
        }
        isInterstitialAdOpenedOnce = false;

        mInterstitialAd_admob = new InterstitialAd(this);
        mInterstitialAd_admob.setAdUnitId(AdmobInfo.getFirstIntersitialBetweenPages());
        mInterstitialAd_admob.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                log("onAdClosed : Interstitial _admob");
                // The continuation runs unless the activity is finishing, and is cleared either
                // way so it runs at most once.
                if (runnableToExecuteOnAdExit != null) {
                    if (!isFinishing()) runOnUiThread(runnableToExecuteOnAdExit);
                    runnableToExecuteOnAdExit = null;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                log("onAdFailedToLoad : _admob Interstitial " + errorCode);
                // Clearing the object lets the next onStart try again with a new one.
                mInterstitialAd_admob = null;
                if (runnableToExecuteOnAdExit != null) {
                    if (!isFinishing()) runOnUiThread(runnableToExecuteOnAdExit);
                    runnableToExecuteOnAdExit = null;
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // Leaving through the ad drops the continuation without running it.
                runnableToExecuteOnAdExit = null;
                log("onAdLeftApplication : _admob Interstitial ");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                log("onAdOpened : Interstitial ");
                // From here on, the rest of the process's show calls take the short path until a
                // new ad object is built.
                isInterstitialAdOpenedOnce = true;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                log("onAdLoaded : _admob Interstitial ");
            }
        });
        // Requests are built with the test device id from AdmobInfo.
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
     * Same four outcomes as the first network's show method, using isAdLoaded and the second
     * network's listener.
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

    /**
     * Same flow as the first network's loader, with the ad built from AudienceNetworkInfo's
     * placement id.
     */
    private void loadInterstitialAdInBackground_audienceNetwork() {
        log("Interstitial loadInterstitialAdInBackground_audienceNetwork");
        if (mInterstitialAd_audienceNetwork != null) {
            log("Interstitial mInterstitialAd_audienceNetwork is not null");
            return;
        }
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
                // Displaying the ad sets the process-wide opened flag, as onAdOpened does for the
                // other network.
                isInterstitialAdOpenedOnce = true;
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                log("onAdClosed : Interstitial _audienceNetwork");
                // Dismissal runs the continuation like onAdClosed, unless the activity is
                // finishing.
                if (runnableToExecuteOnAdExit != null) {
                    if (!isFinishing()) runOnUiThread(runnableToExecuteOnAdExit);
                    runnableToExecuteOnAdExit = null;
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                log("onAdFailedToLoad : _audienceNetwork Interstitial " + adError.getErrorMessage());
                // An error clears the object and still runs any waiting continuation, so the
                // user's action is not lost.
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
                // A click drops the continuation, as onAdLeftApplication does for the other
                // network.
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
     * Removed ads or no internet connection hide the banner panel; otherwise the chosen banner
     * network loads.
     */
    private void startLoadingBannerAds() {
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


    /**
     * The panel views and ad view are created on the first call and reused. Each load starts with
     * the panel at 0.9 alpha and shifted 30 px right, then slides in at full alpha when an ad
     * loads; a failure shows the error text and allows a retry.
     */
    private void loadAudienceNetworkBannerAds() {
        if (isAdmobAdViewLoadingStarted) {
            return;
        }
        if (admobAdViewPanelForActivity == null) {
            admobAdViewPanelForActivity = findViewById(R.id.admobAdViewPanelForActivity);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanelForActivity.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanelForActivity.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanelForActivity.findViewById(R.id.tvAdViewErrorMessage);

            // Built as a 250-high rectangle and placed first in the ad container.
            audienceNetworkAdView = new com.facebook.ads.AdView(this, AudienceNetworkInfo.getBannerAtMainActivityBottom(), AdSize.RECTANGLE_HEIGHT_250);
            admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
        }

        isAdmobAdViewLoadingStarted = true;

        admobAdViewPanelForActivity.setAlpha(0.9F);
        admobAdViewPanelForActivity.setTranslationX(30);

        gpbAdmobAdView.setVisibility(View.VISIBLE);


        log("audienceNetwork loadAd");

        audienceNetworkAdView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                log("audienceNetwork onAdFailedToLoad : " + adError.getErrorMessage());
                if (isFinishing()) {
                    return;
                }
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                // Clearing the flag lets a later call to startLoadingBannerAds try again.
                isAdmobAdViewLoadingStarted = false;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                log("audienceNetwork onAdLoaded");
                if (isFinishing()) {
                    return;
                }
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);
                admobAdViewPanelForActivity.animate().setDuration(300).alpha(1.0F).translationX(0);

            }


            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // Request an ad
        audienceNetworkAdView.loadAd();
    }

    /**
     * Mirrors the second network's banner loader; the view is created once with the large ad size
     * and the bottom-banner unit id.
     */
    private void loadAdmobBannerAds() {
        if (isAdmobAdViewLoadingStarted) {
            return;
        }

        if (admobAdViewPanelForActivity == null) {
            admobAdViewPanelForActivity = findViewById(R.id.admobAdViewPanelForActivity);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanelForActivity.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanelForActivity.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanelForActivity.findViewById(R.id.tvAdViewErrorMessage);

            admobAdView = new AdView(this);
            admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
            admobAdView.setAdUnitId(AdmobInfo.getBannerInMainActivityBottom());
            admobAdViewPanelAdContainer.addView(admobAdView, 0);
        }

        isAdmobAdViewLoadingStarted = true;

        admobAdViewPanelForActivity.setAlpha(0.9F);
        admobAdViewPanelForActivity.setTranslationX(30);

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice(AdmobInfo.getTestDeviceId());
        AdRequest adRequest = builder.build();

        // The request carries the test device id, and the spinner shows until a callback arrives.
        admobAdView.loadAd(adRequest);
        gpbAdmobAdView.setVisibility(View.VISIBLE);


        log("admob loadAd");

        admobAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                log("admob onAdLoaded");
                if (isFinishing()) {
                    return;
                }
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);
                admobAdViewPanelForActivity.animate().setDuration(300).alpha(1.0F).translationX(0);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                log("admob onAdFailedToLoad : " + i);
                if (isFinishing()) {
                    return;
                }
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                // Clearing the flag allows a later retry.
                isAdmobAdViewLoadingStarted = false;
            }
        });

    }

    /**
     * Reserves room below the pager for the bottom banner: 150 dp plus 120 dp while the tab strip
     * shows, or plus 70 dp when it is hidden. For example, at 3 px per dp on a 1920 px screen with
     * tabs, 270 dp is 810 px, which leaves a 1110 px pager.
     */
    private void updateHeightOfAds() {
        DisplayMetrics metrics = FbbApplication.getDeviceScreenInfo();
        int additionalDp = tlMain.getVisibility() == View.VISIBLE ? 120 : 70;
        findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.VISIBLE);
        int maxHeight = metrics.heightPixels - FbbUtils.convertDpToPixels(this, 150 + additionalDp);
        log(maxHeight + " ==  max Height :   -- with ads");

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
        // The new height is set on the pager's existing layout params.
        params.height = maxHeight;

        log(metrics.heightPixels + " ==  metrics.heightPixels || " + mViewPager.getCurrentItem());
    }

    //
    // RATE US ON PLAY STORE
    //
    private static void showRateUsOnPlayStoreDialogIfNecessary(final Activity activity) {
        // Once the Rate Us button has been pressed, the dialog never shows again. A zero waiting
        // time schedules the first chance 10 minutes out, that is 600,000 ms, and returns. Before
        // the scheduled time, nothing happens. Once it is reached, the dialog shows and the next
        // chance moves 30 days out.
        if (FbbUtils.getBooleanFromSharedPreferences(activity, "IS_RATE_US_POPUP_SHOWN_4", false)) {
            //already showed
            FbbUtils.log("showRateUsOnPlayStoreDialogIfNecessary already shown");
            return;
        }
        long waitingTime = FbbUtils.getLongFromSharedPreferences(activity, "WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP_4", 0L);
        if (waitingTime == 0) {
            //move the timestamp to next 10 minutes
            FbbUtils.log("WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP is zero");
            // 10 * 60 * 1000 = 600,000 fits in an int before being added to the long timestamp.
            FbbUtils.saveToSharedPreferences(activity, "WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP_4", FbbUtils.getCurrentTimestamp() + (10 * 60 * 1000) /*10 Minute*/);
            return;
        }

        if (FbbUtils.getCurrentTimestamp() < waitingTime) {
            //waiting time not reached yet
            FbbUtils.log("WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP is less. not showing now");
            return;
        }

        AlertDialog.Builder builder = FbbUtils.createSimpleAlertDialog(activity, "Rate Us", "Thank you for your time", true, "Rate Us", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the Rate Us button sets the flag; Remind Me Later leaves it false and
                // relies on the 30-day delay.
                FbbUtils.saveToSharedPreferences(activity, "IS_RATE_US_POPUP_SHOWN_4", Boolean.valueOf(true));
                FbbUtils.openGooglePlayListingOfApplication(activity, "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
            }
        }, "Remind Me Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        ImageView ivImage = new ImageView(activity);
        ivImage.setImageResource(R.drawable.img_rate_us_stars);
        ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        builder.setView(ivImage);
        builder.show();
        // The L suffixes keep the arithmetic in long: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000,
        // which is larger than the int maximum of 2,147,483,647.
        FbbUtils.saveToSharedPreferences(activity, "WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP_4", FbbUtils.getCurrentTimestamp() + (30L * 24L * 60L * 60L * 1000L) /*30 Days*/);
    }

    /**
     * The overlay is bound on the first call, and tapping it hides it, so the user can always
     * clear it by tapping.
     */
    protected void showViewForBlockingAllTouches() {
        if (flViewForBlockingAllTouchesDuringStartNewEditorDialog == null) {
            flViewForBlockingAllTouchesDuringStartNewEditorDialog = findViewById(R.id.flViewForBlockingAllTouchesDuringStartNewEditorDialog);
            flViewForBlockingAllTouchesDuringStartNewEditorDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideViewForBlockingAllTouches();
                }
            });
        }
        try {
            flViewForBlockingAllTouchesDuringStartNewEditorDialog.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The hide is posted to run after the current draw pass, as the editor launch continuations
     * need.
     */
    protected void hideViewForBlockingAllTouches(boolean afterPreviousDrawOperation) {
        if (flViewForBlockingAllTouchesDuringStartNewEditorDialog != null) {
            flViewForBlockingAllTouchesDuringStartNewEditorDialog.post(new Runnable() {
                @Override
                public void run() {
                    hideViewForBlockingAllTouches();
                }
            });
        }
    }

    /**
     * The visibility is checked now and again when the posted hide runs, so repeated calls queue
     * at most one real change each.
     */
    protected void hideViewForBlockingAllTouches() {
        if (flViewForBlockingAllTouchesDuringStartNewEditorDialog != null) {
            try {
                if (flViewForBlockingAllTouchesDuringStartNewEditorDialog.getVisibility() != View.GONE) {
                    flViewForBlockingAllTouchesDuringStartNewEditorDialog.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (flViewForBlockingAllTouchesDuringStartNewEditorDialog.getVisibility() != View.GONE) {
                                    flViewForBlockingAllTouchesDuringStartNewEditorDialog.setVisibility(View.GONE);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The overlay goes up first, and the capture result returns under REQUEST_IMAGE_CAPTURE. An
     * exception shows a toast and hides the overlay again.
     */
    protected void doTakePictureFromCameraAndOpenEditor() {
        try {
            showViewForBlockingAllTouches();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // request code for the camera capture result
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FbbUtils.showShortToast(this, "Failed to open camera : " + ex.getMessage());
            hideViewForBlockingAllTouches();
        }
    }

    protected void showStartNewEditorDialog() {
        // Opens the dialog at tab 0.
        showStartNewEditorDialog(0);
    }

    protected void showStartNewEditorDialog(final Hashtag hashtagToSearchOnLoad) {
        // The hashtag is stored in a static field that SelectCommunityTemplateFragment reads when
        // it loads.
        SelectCommunityTemplateFragment.hashtagToSearchOnLoad = hashtagToSearchOnLoad;
        showStartNewEditorDialog(0);
    }

    protected void showStartNewEditorDialogWithCommunityTemplateView(final String keyToPassToCommunityTemplateWebView) {
        // The key is stored statically for the community template web view to use when it loads.
        SelectCommunityTemplateFragment.keyToPassToCommunityTemplateWebView = keyToPassToCommunityTemplateWebView;
        showStartNewEditorDialog(0);
    }

    /**
     * Shows the overlay, creates the fragment once, and closes any tutorial. If the fragment is
     * already visible, it returns. Most choices open the editor through the ad continuation and
     * then hide the overlay after the next draw; the drawer is locked while the dialog is visible.
     */
    protected void showStartNewEditorDialog(int toTabIndex) {
        showViewForBlockingAllTouches();
        if (startNewEditorFragment == null) {
            startNewEditorFragment = new StartNewEditorFragment();
        }
        hideShowcaseViewForUseAddButtonTutorial();

        if (startNewEditorFragment.isVisible()) {
            log("startNewEditorFragment is already visible: skipping");
            return;
        }

        startNewEditorFragment.show(new StartNewEditorFragment.StartNewEditorFragmentListener() {

            @Override
            public FbbAppCompatActivity getActivity() {
                return MainActivity.this;
            }

            @Override
            public void onStartNewEditorLayoutPresetSelected(final EditorLayoutPreset editorLayoutPreset) {
                log("onStartNewEditorLayoutPresetSelected : " + editorLayoutPreset);
                // The editor opens after the ad closes, or at once when no ad shows.
                showAdmobInterstitialAd(new Runnable() {
                    @Override
                    public void run() {
                        openEditorActivity(editorLayoutPreset);
                        hideViewForBlockingAllTouches(true);
                    }
                });
            }

            @Override
            public void onLoginToFacebookClicked() {
                MainActivity.this.onLoginToFacebookClicked();
            }

            @Override
            public void onStartNewEditorLayoutTypeSelected(final Editor.EditorLayoutType editorLayoutType) {
                log("onStartNewEditorLayoutTypeSelected : " + editorLayoutType.getEditorSizeType() + " , " + editorLayoutType);
                showAdmobInterstitialAd(new Runnable() {
                    @Override
                    public void run() {
                        openEditorActivity(editorLayoutType.getEditorSizeType(), editorLayoutType);
                        hideViewForBlockingAllTouches(true);
                    }
                });
            }

            @Override
            public void onStartNewEditorFromTemplateSelected(final Template template) {
                showAdmobInterstitialAd(new Runnable() {
                    @Override
                    public void run() {
                        openEditorActivityForTemplate(template);
                        hideViewForBlockingAllTouches(true);
                    }
                });
            }

            @Override
            public void onStartNewEditorFromCommunityTemplateSelected(final CommunityTemplate template) {
                showAdmobInterstitialAd(new Runnable() {
                    @Override
                    public void run() {
                        openEditorActivityForCommunityTemplate(template);
                        hideViewForBlockingAllTouches(true);
                    }
                });
            }

            @Override
            public void onStartNewEditorFromInstantTemplateSelected(final Template template) {
                showAdmobInterstitialAd(new Runnable() {
                    @Override
                    public void run() {
                        openEditorActivityForInstantTemplate(template);
                        hideViewForBlockingAllTouches(true);
                    }
                });
            }

            @Override
            public void onStartNewEditorTakeImageFromCameraSelected() {
                // The camera path shows its own overlay and returns through onActivityResult.
                doTakePictureFromCameraAndOpenEditor();
            }

            @Override
            public void onStartNewEditorFromImageSelected(final File imageFile) {
                log("onStartNewEditorFromImageSelected : " + imageFile);
                // A null file means the user picked the gallery of tagged images, which opens full
                // screen and cannot be canceled by tapping outside.
                if (imageFile == null) {
                    SelectTaggedImageFragment selectImageFragment = SelectTaggedImageFragment.newInstance(new SelectTaggedImageFragment.SelectTaggedImageFragmentListener() {
                        @Override
                        public void onTaggedImageSelected(TaggedImage taggedImage) {
                            openEditorActivityForImage(taggedImage.getAvailableFullSizeImageFile().getAbsolutePath());
                        }

                        @Override
                        public void onTaggedImageCancelled() {
                            log("onTaggedImageCancelled");
                        }

                        @Override
                        public String getDefaultSearchKeyword() {
                            return null;
                        }
                    });
                    selectImageFragment.setCancelable(false);
                    selectImageFragment.setStyle(SelectTaggedImageFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
                    selectImageFragment.show(getSupportFragmentManager(), "fragment_select_tagged_image");
                } else {
                    openEditorActivityForImage(imageFile.getAbsolutePath());
                }
                // This path does not wait for an ad; the overlay is hidden after the next draw.
                hideViewForBlockingAllTouches(true);
            }

            @Override
            public void onStartNewEditorFromDraftSelected(final File draftFolder) {
                log("onStartNewEditorFromDraftSelected : " + draftFolder);
                showAdmobInterstitialAd(new Runnable() {
                    @Override
                    public void run() {
                        openEditorActivityForDraftTemplate(draftFolder);
                        hideViewForBlockingAllTouches(true);
                    }
                });
            }

            @Override
            public void onStartNewEditorCancelled() {
                log("onStartNewEditorCancelled");
                // Canceling offers an ad with no continuation and hides the overlay.
                showAdmobInterstitialAd();
                hideViewForBlockingAllTouches();
            }

            @Override
            public void onStartNewEditorVisibilityChanged(int visibility) {
                if (visibility == View.VISIBLE) {
                    // Locking the drawer closed stops it from opening over the dialog.
                    dlMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    dlMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        }, toTabIndex);

        // Each time the dialog opens, a pending app update, if any, also shows its own dialog.
        JSONObject updateAvailableForApp = FbbApplication.getNewUpdateAvailableForAppDetails();
        if (updateAvailableForApp != null) {
            try {
                showNewAppVersionAvailableDialog(updateAvailableForApp);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void showNewAppVersionAvailableDialog(final JSONObject newAppVersionDetails) throws JSONException {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this, 5);
        // The title and message must be in the JSON; a missing key throws JSONException, which the
        // caller catches.
        builder.setTitle(newAppVersionDetails.getString("title"));

        TextView tvMessage = new TextView(MainActivity.this);
        tvMessage.setTextSize(14);
        tvMessage.setPadding(FbbUtils.convertDpToPixels(MainActivity.this, 30.0F), FbbUtils.convertDpToPixels(MainActivity.this, 10.0F), FbbUtils.convertDpToPixels(MainActivity.this, 30.0F), 10);
        tvMessage.setTextColor(getResources().getColor(R.color.primary_text));
        SpannableString spannableMessage = new SpannableString(newAppVersionDetails.getString("message"));
        // Web URLs in the message become tappable links through LinkMovementMethod.
        Linkify.addLinks(spannableMessage, Linkify.WEB_URLS);
        tvMessage.setText(spannableMessage);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setLinksClickable(true);

        builder.setView(tvMessage);
        builder.setCancelable(true);
        // The button text falls back to "Update" when primaryButtonText is absent.
        builder.setPositiveButton(newAppVersionDetails.has("primaryButtonText") ? newAppVersionDetails.getString("primaryButtonText") : "Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a link, it opens in the browser, and any failure falls back to the store
                // listing; without a link, the store listing opens directly.
                if (newAppVersionDetails.has("linkToOpen")) {
                    try {
                        String updateLink = newAppVersionDetails.getString("linkToOpen");
                        FbbUtils.openWebsiteInBrowser(MainActivity.this.getApplicationContext(), updateLink);
                    } catch (Exception ex) {
                        FbbUtils.openGooglePlayListingOfApplication(MainActivity.this.getApplicationContext(), "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
                        ex.printStackTrace();
                    }
                } else {
                    FbbUtils.openGooglePlayListingOfApplication(MainActivity.this.getApplicationContext(), "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
                }
            }
        });
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sets up a new billing helper, queries the inventory and, if the one-year ads-only item is
     * owned, consumes it and records it, which finishes an earlier purchase that was not
     * completed.
     */
    public void checkForPendingConsumablesInGoogleInAppBilling() {
        log("checkForPendingConsumablesInGoogleInAppBilling : ");
        setupIabHelper(new EditorActivity.SetupIabHelperListener() {
            @Override
            public void onIabSetupSuccessful() {
                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        // A failed query ends the check quietly.
                        if (result.isFailure()) {
                            log("onQueryInventoryFinished result is failure " + result);
                            return;
                        }
                        Purchase purchaseObtained = null;


                        if (inv.hasPurchase(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR.getSku())) {
                            purchaseObtained = inv.getPurchase(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR.getSku());
                        }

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

    public void showBuyPremiumViaGoogleInAppBilling(final RemoveDefaultWatermarkType removeDefaultWatermarkType) {
        log("showBuyPremiumViaGoogleInAppBilling : " + removeDefaultWatermarkType);
        // The purchase flow is launched on the UI thread, and only after the billing helper has
        // set up successfully.
        setupIabHelper(new EditorActivity.SetupIabHelperListener() {

            @Override
            public void onIabSetupSuccessful() {
                if (isFinishing()) {
                    return;
                }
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
     * Each call replaces iabHelper with a new helper and resets the purchase listener. The setup
     * result is passed on to the given listener.
     */
    private void setupIabHelper(final EditorActivity.SetupIabHelperListener setupIabHornListener) {
        iabHelper = new IabHelper(this, FbbApplication.getBase64EncodedPublicKey());
        onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                log("onIabPurchaseFinished result : " + result);
                log("onIabPurchaseFinished info : " + info);

                // A failed or canceled purchase only shows a toast; success moves on to consume.
                if (result.isFailure()) {
                    FbbUtils.showShortToast(getApplicationContext(), "Purchase Failure : " + result.getMessage());
                    return;
                }
                consumePurchasedItemIfNecessary(info);
            }
        };


        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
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


    /**
     * Returns with a toast when ads are already removed. The type's toString is sent as the
     * developer payload, and consumePurchasedItemIfNecessary turns that payload back into the
     * type.
     */
    private void launchPurchaseFlowForItem(RemoveDefaultWatermarkType removeDefaultWatermarkType) {
        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            FbbUtils.showShortToast(getApplicationContext(), "Ads are already removed for this device");
            return;
        }


        isPurchaseFlowInProgress = true;


        // The request code 50505 must match the purchase branch in onActivityResult, which hands
        // the result to this helper.
        iabHelper.launchPurchaseFlow(MainActivity.this, removeDefaultWatermarkType.getSku(), 50505, onIabPurchaseFinishedListener, removeDefaultWatermarkType.toString());
    }


    /**
     * Consumes the item, then records the removal on the server. On success, the purchase is
     * stored through setCurrentConsumedItemToProcess before the server call, which gives
     * syncConsumedPurchasedItemIfNecessary something to resend at the next initialize.
     */
    private void consumePurchasedItemIfNecessary(final Purchase purchaseToConsume) {

        log("consumePurchasedItemIfNecessary : " + purchaseToConsume.getSku() + "," + purchaseToConsume.getDeveloperPayload());

        showProgressDialog("Completing Purchase", "Please Wait. This might take a minute");

        // The type is read from the payload set at launch.
        final RemoveDefaultWatermarkType removeDefaultWatermarkType = RemoveDefaultWatermarkType.from(purchaseToConsume.getDeveloperPayload());

        log("removeDefaultWatermarkType : " + removeDefaultWatermarkType);

        final UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getApplicationContext());


        iabHelper.consumeAsync(purchaseToConsume, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(final Purchase purchase, IabResult result) {
                log("onConsumeFinished : purchase " + purchase);
                log("onConsumeFinished : result " + result);
                if (result.isSuccess()) {
                    log("consumption is successful");
                    userRegistrationManager.setCurrentConsumedItemToProcess(purchase);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPurchaseDoneSuccessfullySuccessfullyInClient(removeDefaultWatermarkType, purchase.getOriginalJson());
                        }
                    });
                } else {
                    // A failed consume closes the dialog and shows a toast; nothing is recorded.
                    dismissProgressDialog();
                    FbbUtils.showShortToast(getApplicationContext(), "Failed To Consume the purchase : " + result.getMessage());
                }
            }
        });

    }

    /**
     * Resends a stored consumed purchase. The type is read from its developerPayload field, and
     * isSyncedLater is added to the JSON that is sent. A missing field leaves the type null and
     * nothing is sent.
     */
    private void syncConsumedPurchasedItemIfNecessary() {

        JSONObject unSyncedPurchaseDetails = UserRegistrationManager.getInstance(MainActivity.this).getCurrentConsumedItemToProcess();
        if (unSyncedPurchaseDetails == null) {
            return;
        }

        log("unSyncedPurchaseDetails : " + unSyncedPurchaseDetails);

        RemoveDefaultWatermarkType removeDefaultWatermarkType = null;
        try {

            removeDefaultWatermarkType = RemoveDefaultWatermarkType.from(unSyncedPurchaseDetails.getString("developerPayload"));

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
     * Shows progress and records the removal on the server. On success, it shows the result text
     * and hides the purchase areas in the page post and My Works tabs; a failure shows the
     * server's error text.
     */
    private void onPurchaseDoneSuccessfullySuccessfullyInClient(final RemoveDefaultWatermarkType removeDefaultWatermarkType, String purchaseDetailsJson) {

        try {
            // The dialog is skipped while the activity is closing, and any failure showing it is
            // only printed.
            if (!isFinishing()) {
                showProgressDialog("Completing purchase", "This might take a minute");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext()).insertWatermarkRemovalHistory(removeDefaultWatermarkType, purchaseDetailsJson, new UserRegistrationManager.InsertWatermarkRemovalHistoryListener() {
            @Override
            public void onInsertWatermarkRemovalHistoryListenerSuccessful(boolean ok) {
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();

                // ok false means the server replied but did not accept the record.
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

    /**
     * Empty and without a call to super, so this class adds no view or fragment state to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * In this class, this returns false, so onStart always goes on to load an interstitial.
     */
    public boolean showTutorialActivityIfNotYetShown(boolean forced) {
        return false;
    }


    /**
     * Three tab sets, chosen by the application flags: Pages, Public, My Works, Favorites and
     * Profile; Public, My Works, Favorites and Profile; or My Works and Profile. getCount,
     * getPageTitle and getItem must keep the same order, and onViewPagerPageChanged relies on it
     * as well.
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
            // Reached only for positions outside the chosen tab set.
            return "To Be Implemented";
        }

        @Override
        public FbbFragment getItem(int position) {

            // Stays null for a position outside every case.
            FbbFragment fragment = null;


            if (FbbApplication.isPublicTabEnabled()) {
                if (FbbApplication.isPagesTabEnabled()) {
                    switch (position) {
                        case 0:
                            // Fragments are kept in activity fields, so asking for the same tab
                            // again returns the same instance that the callbacks use.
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
                                // The profile fragment is given the activity itself, unlike the
                                // other tabs, which get their position.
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
            // For example, public and pages both on gives 5, public on without pages gives 4, and
            // public off gives 2.
            return FbbApplication.isPublicTabEnabled() ? FbbApplication.isPagesTabEnabled() ? 5 : 4 : 2;
        }
    }

}
