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

public class MainActivity extends FbbAppCompatActivity implements
		MyWorksFragment.MyWorksFragmentListener, FacebookPagePostsFragment.FacebookPagePostsFragmentListener,
		TrendingWorksFragment.TrendingWorksFragmentListener, FavoriteWorksFragment.FavoriteWorksFragmentListener,
		MyProfileFragment.MyProfileFragmentListener
{
	private static final long SPLASH_SCREEN_DURATION				= 3000;

	private static final int START_NEW_EDITOR_INSTANCE				= 2001;
	private static final int CHOOSE_TEMPLATE_TO_START_EDITOR		= 2004;
	private static final int SHOW_VIEW_EXPORTED_IMAGE_ACTIVITY		= 2003;
	private static final int REQUEST_IMAGE_CAPTURE					= 777;

	private static final int SHOW_VIEW_TRENDING_WORK_ACTIVITY		= 2002;
	private static final int SHOW_VIEW_FAVORITE_WORK_ACTIVITY		= 2006;

	private static final int SHOW_VIEW_FACEBOOK_PAGE_POST_ACTIVITY		= 2007;
	private static final int SHOW_VIEW_FACEBOOK_PAGE_POST_GIF_ACTIVITY		= 2008;


	public static boolean isInterstitialAdOpenedOnce						= false;

	public static final String SHALL_SHOW_INTERSTITIAL_AD_ON_LOAD			= "shallShowInterstitialAdOnLoad";
	public static final String IS_SPONSOR_INFO_ENABLED						= "IS_SPONSOR_INFO_ENABLED";

	public static final String INCOMING_ERP_UPDATE_ID						= "INCOMING_ERP_UPDATE_ID";
	public static final String INCOMING_ERP_UPDATE_TIMING_METHOD			= "INCOMING_ERP_UPDATE_TIMING_METHOD";
	public static final String NEW_ERP_UPDATE_SHOWING_NOTIFICATION			= "NEW_ERP_UPDATE_SHOWING_NOTIFICATION";

	/**
	 * The key suffix keeps these flags separate from any values stored under other keys.
	 */
	static final String IS_RATE_US_POPUP_SHOWN								= "IS_RATE_US_POPUP_SHOWN_4";
	static final String WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP	= "WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP_4";


	public static final int PERMISSION_REQUEST_CODE = 84;
	public static final int ADD_PACK = 2157;

	public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
	public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
	public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";


	static MainActivity sharedInstance										= null;

	AdView admobAdView;
	LinearLayout admobAdViewPanelAdContainer;
	View admobAdViewPanelForActivity;
	boolean isAdmobAdViewLoadingStarted;
	GoogleProgressBar gpbAdmobAdView;
	TextView tvAdViewErrorMessage;
	com.facebook.ads.AdView audienceNetworkAdView;
	CoordinatorLayout clMain;
	View flSplashScreen;
	View flCreateNewImageButtonContainer;
	View flViewForBlockingAllTouchesDuringStartNewEditorDialog;
	TabLayout tlMain;
	ViewPager mViewPager;
	MainActivityViewPagerAdapter mainActivityViewPagerAdapter;
	NavigationView nvMain;
	DrawerLayoutForPhotoView dlMain;
	ActionBarDrawerToggle abdtMain;
	Toolbar tMain;
	View myFabMain;
	ImageView imgUserCoverPicture;
	ProfilePictureView ppvUserProfilePicture;
	TextView tvUserDisplayName;
	View imgDisconnectFromFacebookButton;

	IabHelper iabHelper;
	IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;
	InterstitialAd mInterstitialAd_admob;
	com.facebook.ads.InterstitialAd mInterstitialAd_audienceNetwork;
	private ShowcaseView showcaseViewForUseAddButtonTutorial;
	private StartNewEditorFragment startNewEditorFragment;
	StickerPacksManager stickerPacksManager;
	SubmitPlainMemeFragment submitPlainMemeFragment;

	// Refreshes the latest ERP update info when a new update notification is shown
	BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast can arrive while the activity is closing; the UI update is skipped
			// then, and any exception during it is only logged.
			if( isFinishing() ) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						setLatestErpUpdateInfoInShortcutAreaIfNecessary(null);
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	boolean isActivityPaused = false;
	boolean exitAppOnBackPress = false;
	boolean isUserDetailsAlreadySet = false;
	boolean isFacebookLoginInProgress = false;
	/**
	 * Key for the one-time add-button tutorial flag in shared preferences.
	 */
	String IS_USE_ADD_BUTTON_TUTORIAL_SHOWN_ALREADY = "IS_USE_ADD_BUTTON_TUTORIAL_SHOWN_ALREADY_4";

	FacebookPagePostsFragment facebookPagePostsFragment = null;
	TrendingWorksFragment trendingWorksFragment = null;
	MyWorksFragment myWorksFragment = null;
	FavoriteWorksFragment favoriteWorksFragment = null;
	MyProfileFragment myProfileFragment = null;

	FavoriteWork selectedFavoriteWork = null;
	ExportedEditorImage selectedExportedEditorImage = null;
	TrendingWork selectedTrendingWork = null;
	FacebookPagePost selectedFacebookPagePost = null;

	ProgressDialog downloadFileProgressDialog = null;
	private Runnable runnableToExecuteOnAdExit = null;

	private final int REQUEST_CODE_FOR_PURCHASE_FLOW;
	boolean isPurchaseFlowInProgress;

	public MainActivity() {
		// Fixed request code used to match the billing purchase result.
		REQUEST_CODE_FOR_PURCHASE_FLOW = 50505;
		isPurchaseFlowInProgress = false;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Stored statically before anything else so other classes can reach this activity during
		// setup.
		sharedInstance = this;

		// The layout with ads at the bottom is used only when ads are not removed and in-stream
		// banners are off; otherwise the plain layout is used.
		if ( !UserRegistrationManager.getInstance( getApplicationContext() ).isInterstitialRemoved() ) {
			if( AdNetworkManager.areInStreamBannerAdsEnabled(this) ) {
				setContentView( R.layout.activity_main );
			} else {
				setContentView( R.layout.activity_main_with_ads_at_bottom );
			}
		} else {
			setContentView( R.layout.activity_main );
		}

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

		// Permissions and content are set up only after consent; declining in the tutorial
		// finishes the activity.
		if( WelcomeTutorialViewPagerFragment.isAgreedToConsent(getApplicationContext()) ) {
			onUserAgreedToDataProtectionConsent(savedInstanceState);
		} else {
			// Show first run app pager fragment for user consent and tutorial to explain
			// how this app works.
			showWelcomeTutorialViewPagerFragment();
		}

		// Registered on every onCreate, so any number of instances each receive the update
		// notification.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver,
				new IntentFilter(MainActivity.NEW_ERP_UPDATE_SHOWING_NOTIFICATION) );
	}

	private void onUserAgreedToDataProtectionConsent(Bundle savedInstanceState) {

		// Show request and grant permission dialog if required
		if ( !showRequestPermissionIfRequired() ) {
			// All permission already granted, so directly initialize the application contents.
			onAllPermissionGranted(savedInstanceState);
		}
	}

	private void showWelcomeTutorialViewPagerFragment() {
		WelcomeTutorialViewPagerFragment welcomeTutorialViewPagerFragment = WelcomeTutorialViewPagerFragment.newInstance(new WelcomeTutorialViewPagerFragment.WelcomeTutorialViewPagerFragmentListener() {
			@Override
			public void onDataProtectionConsentDisagreed() {
				finish(); // Exit the application
			}

			@Override
			public void onDataProtectionConsentAgreed() {
				// Passing null makes onAllPermissionGranted treat this as a fresh start and run
				// first-launch setup.
				onUserAgreedToDataProtectionConsent(null);
			}
		});
		welcomeTutorialViewPagerFragment.show(getSupportFragmentManager(), "fragment_welcome_tutorial_view_pager" );
	}

	/*
	 * Called once all required permissions are granted
	 */
	protected void onAllPermissionGranted(Bundle savedInstanceState ) {
		FbbFileSystem.initialize(this);

		// Application-level setup runs only on a fresh start, not when the activity is recreated
		// from saved state.
		if( savedInstanceState==null ) {
			FbbApplication.onAllPermissionGrantedInMainActivity(this);
		}

		// initialize() must come after FbbFileSystem.initialize, since it runs only once storage
		// permission is granted.
		initialize();

		if( savedInstanceState==null ) {

			FbbApplication.setAsLatestProfileDataCacheExpired();
			// Intent sources are checked in order: notification, then share menu, then process
			// text; the first that handles the intent skips the splash screen.
			if ( showErpUpdateDialogIfComingFromNotification(getIntent()) ) {

				hideSplashScreen( false );

			} else if ( openEditorWithImageIfComingFromShareMenu( getIntent() ) ) {

				hideSplashScreen( false );

			} else {

				if( getIntent()!=null ) {
					doProcessText( getIntent() );
				}
				// isFromProcessText is set only by doProcessText, so this branch skips the splash
				// screen only for a successfully read process-text launch.
				if (isFromProcessText) {

					hideSplashScreen( false );
					if ( !FbbApplication.isPublicTabEnabled() ) {
						onViewPagerPageChanged( 0 );
						// The page-changed callback runs now and again after one second, so the
						// first tab's setup is repeated once the pager has had time to lay out.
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

					showSplashScreen();
					// The splash stays up for SPLASH_SCREEN_DURATION (3000 ms); every delayed
					// runnable checks isFinishing() so nothing touches views after the activity is
					// closing.
					new Handler().postDelayed( new Runnable() {
						@Override
						public void run() {
							if( isFinishing() ) {
								return;
							}
							hideSplashScreen( true );
							if ( !FbbApplication.isPublicTabEnabled() ) {
								onViewPagerPageChanged( 0 );
								// With the splash gone, the first tab is refreshed three times: at
								// once, after 1000 ms and after 2000 ms (that is 4 s and 5 s after
								// the splash started).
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

			if( !FbbApplication.isPublicTabEnabled() ) {
				TrendingWorksManager.getInstance(getApplicationContext()).getAllTrendingWorksFromServerMockForGettingProfileData();
			}

		} else {

			// On recreation from saved state the splash is never shown again.
			hideSplashScreen( false );
		}
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );

		// Both handlers run on every new intent, not just the first that matches.
		openEditorWithImageIfComingFromShareMenu( intent );
		showErpUpdateDialogIfComingFromNotification( intent );
	}

	/*
	 * Used after user granted all permissions
	 */
	@Override
	protected void initialize() {
		initializeVariables();
		initializeFab();
		initializeToolbar();
		initializeViewPagers();
		initializeSplashScreen();
		syncConsumedPurchasedItemIfNecessary();
	}

	protected boolean showRequestPermissionIfRequired() {

		// If all permissions already granted, no need to show permission dialog.
		if ( FbbApplication.arePermissionsAlreadyGranted(this) ) {
			log("no need to show request permission dialog");
			return false;

		} else {

			String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE};
			log("asking for permissions : " + permissions);
			ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
		log( "onRequestPermissionsResult : " + requestCode + " || " + permissions + " || " + grantResults + " || " + grantResults.length );
		// Starts true, so an empty grantResults array (a cancelled request) counts as granted.
		boolean perPermissionGrantedDone = true;

		for ( int x: grantResults ) {
			if ( x != PackageManager.PERMISSION_GRANTED ) {
				perPermissionGrantedDone = false;
				break;
			}
		}

		if ( perPermissionGrantedDone ) {

			log( " per granted " );
			// Passing null treats the grant as a fresh start.
			onAllPermissionGranted( null );

			// The first sync runs on a plain background thread; its listener only logs, so a
			// failure here is not retried from this path.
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
			// The dialog is not cancelable; the user must either retry the request or exit.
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
			// Showing the dialog can throw if the activity window is already gone; that is only
			// logged.
			try {
				builder.show();
			} catch ( Exception e ) {

				e.printStackTrace();
			}
		}
	}

	String incomingTextFromProcessText						= null;
	boolean incomingTextFromProcessTextReadOnly				= true;

	boolean isFromProcessText = false;

	public String getIncomingTextFromProcessText()	 {
		return incomingTextFromProcessText;
	}

	public boolean isIncomingTextFromProcessTextReadOnly() {
		return incomingTextFromProcessTextReadOnly;
	}

	private boolean doProcessText( Intent getIntent ) {

		// Cleared first so a non process-text intent never leaves stale text visible through
		// getIncomingTextFromProcessText().
		incomingTextFromProcessText = null;

		if ( !Intent.ACTION_PROCESS_TEXT.equals( getIntent.getAction() ) ) {
			return false;
		}

		try {
			// Reads from getIntent() rather than the parameter, so a process-text intent passed
			// through any other path is checked on its action but its extras come from the launch
			// intent.
			CharSequence text = getIntent().getCharSequenceExtra( Intent.EXTRA_PROCESS_TEXT );
			log("text (" + getIntent().getAction() + ") : " + text);
			boolean readonly = getIntent().getBooleanExtra( Intent.EXTRA_PROCESS_TEXT_READONLY, false );
			log("text readonly : " + readonly);

			// A missing EXTRA_PROCESS_TEXT makes text null, so toString() throws here and the
			// catch returns false, yet isFromProcessText is left unchanged from any earlier value.
			incomingTextFromProcessText = text.toString();
			incomingTextFromProcessTextReadOnly = readonly;
			isFromProcessText = true;

		} catch ( Exception e ) {

			log( "Exception in process text : " + e );
			e.printStackTrace();
			return false;
		}

		if ( !TextUtils.isEmpty(incomingTextFromProcessText) ) {
			// Returns true even when the text is empty, but the chooser dialog is shown only for
			// non-empty text.
			handleIncomingProcessText();
		}

		return true;
	}

	private void handleIncomingProcessText() {
		log("incomingTextFromProcessText : " + incomingTextFromProcessText);
		HandleProcessTextFragment handleProcessTextFragment = HandleProcessTextFragment.newInstance(incomingTextFromProcessText,
				new HandleProcessTextFragment.HandleProcessTextListener() {
			@Override
			public void onHandleProcessTextContinueToPlainMemeClicked() {
				SelectTaggedImageFragment fragment = SelectTaggedImageFragment.newInstance(new SelectTaggedImageFragment.SelectTaggedImageFragmentListener() {
					@Override
					public void onTaggedImageSelected(TaggedImage selectedTaggedImage) {
						// Opens the editor with the full-size file of the chosen image; the search
						// box starts with the incoming text.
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
				// Not cancelable, so the picker closes only through its own select or cancel
				// callbacks.
				fragment.setCancelable(false);
				fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
				fragment.show(getSupportFragmentManager(), "fragment_select_tagged_image");
			}

			@Override
			public void onHandleProcessTextContinueToEditorClicked(boolean isTextOnly) {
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
	static final String SPONSOR_COMPANY_PLACE = "SPONSOR_COMPANY_PLACE";
	static final String SPONSOR_COMPANY_WEBSITE_CAPTION = "SPONSOR_COMPANY_WEBSITE_CAPTION";
	static final String SPONSOR_COMPANY_WEBSITE_URL = "SPONSOR_COMPANY_WEBSITE_URL";

	// IS_SPONSOR_INFO_ENABLED
	public static Boolean isSponsorInfoEnabled( Context context ) {
		// Sponsor info defaults to enabled when the preference was never saved.
		return FbbUtils.getBooleanFromSharedPreferences(context, MainActivity.IS_SPONSOR_INFO_ENABLED, true);
	}
	public static void setIsSponsorInfoEnabled( Context context, boolean isTrue ) {
		FbbUtils.saveToSharedPreferences(context, MainActivity.IS_SPONSOR_INFO_ENABLED, Boolean.valueOf(isTrue));
	}

	// SPONSOR_COMPANY_NAME
	public static String getSponsorCompanyName( Context context ) {
		// Each sponsor getter falls back to placeholder text when the preference is missing.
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
		// Only looks up the view; showing and hiding is done by showSplashScreen and
		// hideSplashScreen.
		flSplashScreen					= findViewById( R.id.flSplashScreen );
	}

}
