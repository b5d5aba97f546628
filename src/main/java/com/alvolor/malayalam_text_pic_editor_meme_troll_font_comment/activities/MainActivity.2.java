package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.drawerlayout.DrawerLayoutForPhotoView;
import com.alvolor.inappbilling.util.IabHelper;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ErpUpdatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FacebookPagePostsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FavoriteWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyProfileFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.StartNewEditorFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.TrendingWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.RemoveDefaultWatermarkType;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.facebook.ProfilePictureView;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends FbbAppCompatActivity implements
		MyWorksFragment.MyWorksFragmentListener,
		FacebookPagePostsFragment.FacebookPagePostsFragmentListener,
		TrendingWorksFragment.TrendingWorksFragmentListener,
		FavoriteWorksFragment.FavoriteWorksFragmentListener,
		MyProfileFragment.MyProfileFragmentListener {

	protected void showSplashScreen() {
		flSplashScreen.setVisibility(View.VISIBLE);
		myFabMain.setVisibility(View.INVISIBLE);

		((TextView) flSplashScreen
				.findViewById(R.id.tvAboutUsTextMessageInEditor))
				.setText(Editor.getAboutUsMessageInEditor(getApplicationContext()));

		// The animation starts 500 ms after the splash becomes visible. On devices outside the top
		// three performance types the large image is just shown at full opacity with no animation.
		flSplashScreen.postDelayed(new Runnable() {
            @Override
            public void run() {
                // START SPLASH SCREEN ANIMATION
                switch (FbbApplication.getCurrentPhonePerformanceType()) {
                    default: {
                        flSplashScreen.findViewById(R.id.imgSplashScreenMtmImageLarge).setAlpha(1);
                    }
                    break;
                    case VERY_GOOD:
                    case DOUBLE_EXCELLENT:
                    case EXCELLENT: {
                        // The sponsor block is animated only on fast devices and only when sponsor
                        // info is enabled.
                        if (isSponsorInfoEnabled(getApplicationContext())) {
                            TextView tvSplashScreenSponsorCompanyWebsite = (TextView)
                                    flSplashScreen.findViewById(R.id.tvSplashScreenSponsorCompanyWebsite);

                            try {
                                // Only the host of the sponsor URL is displayed. A malformed URL
                                // leaves the text unchanged and the animation still runs.
                                tvSplashScreenSponsorCompanyWebsite.setText(
                                        new URL(getSponsorCompanyWebsiteUrl(getApplicationContext())).getHost());
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }

                            View imgSplashScreenSponsorInfo =
                                    flSplashScreen.findViewById(R.id.imgSplashScreenSponsorInfo);

                            imgSplashScreenSponsorInfo.setAlpha(0);
                            imgSplashScreenSponsorInfo.animate()
                                    .setStartDelay(200)
                                    .alpha(1)
                                    .translationY(0f)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .setDuration(300);
                        }

                        View imgSplashScreenMtmImageLarge = flSplashScreen.findViewById(R.id.imgSplashScreenMtmImageLarge);

                        // The image starts transparent and 20 px lower, then rises into place over
                        // 150 ms.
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

	protected void hideSplashScreen(boolean showMainFabImage) {
		// Without the fab animation the splash is removed at once. Otherwise the splash fades for
		// 1000 ms and the fab pops from 0.1 to full scale only after the fade ends.
		if (!showMainFabImage) {
			flSplashScreen.setVisibility(View.GONE);
			myFabMain.setVisibility(View.VISIBLE);
			return;
		}

		myFabMain.setScaleX(0.1f);
		myFabMain.setScaleY(0.1f);
		myFabMain.setVisibility(View.VISIBLE);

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
						// The fab grows only after the splash is gone, so the overshoot is not
						// hidden behind the fading overlay.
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

	static MainActivity sharedInstance;
	
	CoordinatorLayout clMain;
	DrawerLayoutForPhotoView dlMain;
	NavigationView nvMain;
	Toolbar tMain;
	TabLayout tlMain;
	ImageView imgUserCoverPicture;
	TextView tvUserDisplayName;
	ProfilePictureView ppvUserProfilePicture;
    View imgDisconnectFromFacebookButton;

	ActionBarDrawerToggle abdtMain;
	
	IabHelper iabHelper;
	boolean isActivityPaused = false;
	boolean exitAppOnBackPress = false;
	
	View flSplashScreen;

	com.facebook.ads.InterstitialAd mInterstitialAd_audienceNetwork;
	
	View flCreateNewImageButtonContainer;
	View myFabMain;

	ViewPager mViewPager;
    MainActivityViewPagerAdapter mainActivityViewPagerAdapter;

    private StartNewEditorFragment startNewEditorFragment;

    MyWorksFragment myWorksFragment = null;
    FavoriteWorksFragment favoriteWorksFragment = null;
    MyProfileFragment myProfileFragment = null;

	@Override
	protected void initializeVariables() {
		clMain = (CoordinatorLayout) findViewById(R.id.clMain);

        nvMain = (NavigationView) findViewById(R.id.nvMain);
        // Every drawer item closes the drawer after its action runs, so the handler always reports
        // the item as handled.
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
		tMain = (Toolbar) findViewById(R.id.tMain);
        tlMain = (TabLayout) findViewById(R.id.tlMain);
        setSupportActionBar(tMain);

		dlMain = (DrawerLayoutForPhotoView) findViewById(R.id.dlMain);

		abdtMain = new ActionBarDrawerToggle(this, dlMain, tMain, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		dlMain.setDrawerListener(abdtMain);

		abdtMain.syncState();

		getSupportActionBar().setTitle(getResources().getString(R.string.mainActivityToolbarTitle));

        // This listener replaces the one set just above, so drawer open events arrive here; any
        // extra drawer callback has to be added inside this object.
        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {
                try {
                    // Dark theme prompting and user details refresh each time the drawer opens.
                    // Errors are only logged so that opening the drawer cannot crash the screen.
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

		imgUserCoverPicture = (ImageView)dlMain.findViewById(R.id.imgUserCoverPicture);
		ppvUserProfilePicture = (ProfilePictureView)dlMain.findViewById(R.id.ppvUserProfilePicture);
		tvUserDisplayName = (TextView)dlMain.findViewById(R.id.tvUserDisplayName);
        imgDisconnectFromFacebookButton = dlMain.findViewById(R.id.imgDisconnectFromFacebookButton);

		setUserDetails();
	}

    @Override
    protected void initializeViewPagers() {
        mViewPager = (ViewPager) findViewById(R.id.mainActivityViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onViewPagerPageChanged(position);
            }
        });
        mainActivityViewPagerAdapter = new MainActivityViewPagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(mainActivityViewPagerAdapter);
        // A limit of 5 keeps every tab page alive once created, so the fragment fields stay valid
        // while the user swipes between tabs.
        mViewPager.setOffscreenPageLimit(5);

        tlMain.setupWithViewPager(mViewPager);

        // Hide public tab if disabled
        if (!FbbApplication.isPublicTabEnabled()) {
            tlMain.setVisibility(View.GONE);
        }

        // Banner ads are loaded here only when in-stream banners are off and the user has not
        // removed interstitials. The half-second delay lets the layout settle before the ad
        // heights are measured.
        if (!AdNetworkManager.areInStreamBannerAdsEnabled(this) && !UserRegistrationManager.getInstance(this).isInterstitialRemoved()) {
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may have been closed during the delay, and touching its views
                    // then would be wasted work.
                    if (isFinishing()) return;

                    updateHeightOfAds();

                    // Start loading ads here...
                    startLoadingBannerAds();
                }
            }, 500);
        }
    }

    private void onViewPagerPageChanged(int position) {
		boolean isTutorialShown = false;
		if (position == 0) isTutorialShown = showUseAddButtonTutorialIfRequired();

        // Tab positions shift with the enabled tabs: with the pages tab, my works, favorites and
        // profile sit at 2, 3 and 4; without it they sit at 1, 2 and 3. Reordering the adapter's
        // pages means updating both mappings.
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
			// An interstitial is attempted on every page change only while the public tab is
			// enabled, and never on a change where the add button tutorial was just shown on page
			// 0.
			if (!isTutorialShown) showAdmobInterstitialAd(null);

        } else {
			// With the public tab disabled the tab strip is hidden, so only my works is
			// initialized, whatever the position.
			if (myWorksFragment != null) myWorksFragment.doInitIfNecessary();
		}
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When the tutorial activity is launched instead, no interstitial is preloaded for this
        // start.
        if (showTutorialActivityIfNotYetShown(false)) return;

        loadInterstitialAdInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        isActivityPaused = false;

        // The call is made only for its side effect of obtaining the manager instance on each
        // resume; its result is discarded.
        UserRegistrationManager.getInstance(getApplicationContext());
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        isActivityPaused = true;
    }

    public static void setShallShowInterstitialAdOnLoadValue(Context context, boolean shallShowInterstitialAdOnLoadValue) {
        FbbUtils.saveToSharedPreferences(context, "shallShowInterstitialAdOnLoad", shallShowInterstitialAdOnLoadValue);
    }

    private void onInterstitialAdLoadedInBackground() {
        // A paused activity must not pop an ad; the load result is simply dropped.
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
            if (extras != null && extras.containsKey("INCOMING_ERP_UPDATE_ID")) {
                log("INCOMING_ERP_UPDATE_ID is not null. So not showing Interstitial from onLoaded");
                return;
            }
        }

        try {
            // The "going to show ad" notice is made visible first, and the ad follows 500 ms later
            // so the user sees the notice before it.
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
        // The Audience Network ad is destroyed before the superclass teardown while the field is
        // still set.
        if (mInterstitialAd_audienceNetwork != null) mInterstitialAd_audienceNetwork.destroy();
		super.onDestroy();

        dismissProgressDialog();

        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
		
		// This receiver is registered outside this file; unregistering it here stops broadcasts
		// reaching a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		// Clearing the static reference keeps other code from reaching this activity after it is
		// destroyed.
		sharedInstance = null;
	}

    @Override
	public void onBackPressed() {
        // Back presses are consumed in priority order: tutorial overlay, new-editor fragment, open
        // drawer, then the category popup in my works. Only when none of these handles it does the
        // exit logic run.
        if (hideShowcaseViewForUseAddButtonTutorial()) {
            return;
        }

		if (startNewEditorFragment != null && startNewEditorFragment.handleBackPressed()) return;

		if (dlMain.isDrawerOpen(nvMain)) {
			dlMain.closeDrawer(nvMain);
			return;
		}

		// While the category popup is visible, back does nothing at all here. It neither closes
		// the popup nor counts toward exiting.
		if (myWorksFragment != null && myWorksFragment.isExportedEditorImageCategoryPopupVisible()) {
			return;
		}

		// The first press arms exit for 2000 ms and the second press inside that window finishes
		// with RESULT_CANCELED. For example, presses at 0 ms and 1500 ms exit, while presses at 0
		// ms and 2500 ms only show the toast twice.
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
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void initializeFab() {
		flCreateNewImageButtonContainer = findViewById(R.id.flCreateNewImageButtonContainer);
		myFabMain = flCreateNewImageButtonContainer.findViewById(R.id.myFabMain);
		myFabMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks are disabled until the dialog is requested, so a quick double tap cannot
				// open two dialogs.
				myFabMain.setClickable(false);
				
				// On the first open the fragment does not exist yet. The button is shrunk to 0.95
				// as press feedback, and the dialog is posted so that feedback is drawn before the
				// fragment is built.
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

		// Failing to fill the update shortcut must not stop the activity from starting, so errors
		// are only logged.
		try {
			setLatestErpUpdateInfoInShortcutAreaIfNecessary(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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

	public void setLatestErpUpdateInfoInShortcutAreaIfNecessary(ErpUpdate erpUpdateToSet) {
		ErpUpdate erpUpdateInSharedPrefs = ErpUpdatesManager.getInstance(MainActivity.this).getCurrentErpUpdate();
		// An update passed in takes priority over the one stored by ErpUpdatesManager. With
		// neither present, the default text is shown.
		final ErpUpdate latestErpUpdate = erpUpdateToSet == null ? erpUpdateInSharedPrefs : erpUpdateToSet;

		log("erpUpdateInSharedPrefs : " + erpUpdateInSharedPrefs);
		log("erpUpdateToSet : " + erpUpdateToSet);
		log("latestErpUpdate : " + latestErpUpdate);

		View llLatestErpUpdateContainer = flCreateNewImageButtonContainer.findViewById(R.id.llLatestErpUpdateContainer);
		// The container is shown in every path, including the default and expired cases.
		llLatestErpUpdateContainer.setVisibility(View.VISIBLE);

		if (latestErpUpdate == null) {
			setDefaultDetailsInLatestErpUpdateInfoInShortcutArea();
			return;
		}

		if (latestErpUpdate.isExpired()) {
			// Expired erp updates are not shown.
			// So show default area info

			setDefaultDetailsInLatestErpUpdateInfoInShortcutArea();
			return;
		}

		// Ignore if the title is same
		TextView tvLatestErpUpdateTitle = (TextView) flCreateNewImageButtonContainer.findViewById(R.id.tvLatestErpUpdateTitle);
		// The displayed title is compared case-insensitively as the identity check. An update
		// whose title matches the shown one, even if it is a different update, leaves the icon,
		// description and click target unchanged.
		if (tvLatestErpUpdateTitle.getText().toString().equalsIgnoreCase(latestErpUpdate.getTitle())) {
			log("Title text is same, so ignoring erp update set to shortcut");
			return;
		}

		// The thumbnail loads asynchronously and may arrive after the text below has been set. On
		// error the previous icon stays in place.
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

		llLatestErpUpdateContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click listener captures this update, so later clicks open it even if the
				// stored update changes before the next refresh.
				showErpUpdateDialog(latestErpUpdate);
			}
		});
	}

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

}
