package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.drawerlayout.DrawerLayoutForPhotoView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AudienceNetworkInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FacebookPagePostsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FavoriteWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyProfileFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectCommunityTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.StartNewEditorFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.TrendingWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.CommunityTemplate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Template;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FbbAppCompatActivity implements
        MyWorksFragment.MyWorksFragmentListener,
        FacebookPagePostsFragment.FacebookPagePostsFragmentListener,
        TrendingWorksFragment.TrendingWorksFragmentListener,
        FavoriteWorksFragment.FavoriteWorksFragmentListener,
        MyProfileFragment.MyProfileFragmentListener {

    View flViewForBlockingAllTouchesDuringStartNewEditorDialog;
    private StartNewEditorFragment startNewEditorFragment;
    DrawerLayoutForPhotoView dlMain;
    TabLayout tlMain;
    ViewPager mViewPager;

    AdView admobAdView;
    LinearLayout admobAdViewPanelAdContainer;

    View admobAdViewPanelForActivity;

    GoogleProgressBar gpbAdmobAdView;

    TextView tvAdViewErrorMessage;

    com.facebook.ads.AdView audienceNetworkAdView;

    boolean isAdmobAdViewLoadingStarted;


    private void loadAudienceNetworkBannerAds() {
        // The flag is shared with the AdMob loader, so only one banner request, from either
        // network, runs at a time. Only an error callback clears it; after a successful load it
        // stays set and later calls do nothing.
        if (isAdmobAdViewLoadingStarted) {
            return;
        }
        // The panel views and the ad view are looked up and created once, on the first call. The
        // ad view goes at index 0 so it sits above the progress bar and error text in the
        // container.
        if (admobAdViewPanelForActivity == null) {
            admobAdViewPanelForActivity = findViewById(R.id.admobAdViewPanelForActivity);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanelForActivity.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanelForActivity.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanelForActivity.findViewById(R.id.tvAdViewErrorMessage);

            audienceNetworkAdView = new com.facebook.ads.AdView(this, AudienceNetworkInfo.getBannerAtMainActivityBottom(), AdSize.RECTANGLE_HEIGHT_250);
            admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
        }

        // The flag is set before the request goes out, so a second call made while this load is
        // still pending returns early.
        isAdmobAdViewLoadingStarted = true;

        // The panel starts slightly faded and shifted 30 px; on a successful load it animates back
        // to full opacity and zero offset over 300 ms.
        admobAdViewPanelForActivity.setAlpha(0.9F);
        admobAdViewPanelForActivity.setTranslationX(30);

        gpbAdmobAdView.setVisibility(View.VISIBLE);


        log("audienceNetwork loadAd");

        audienceNetworkAdView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                log("audienceNetwork onAdFailedToLoad : " + adError.getErrorMessage());
                // Callbacks can arrive after the activity has started finishing, so they return
                // early and leave its views untouched.
                if (isFinishing()) {
                    return;
                }
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                // Clearing the flag only on error lets a later call retry the load, reusing the ad
                // view that already exists.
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

    private void loadAdmobBannerAds() {
        // This shares its flag and panel with the Audience Network loader. Whichever loader runs
        // first builds the panel, so the ad view this one creates exists only if it was the first
        // to run.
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

        // The listener is attached after loadAd, so it relies on the load result being delivered
        // later on the main thread rather than during this call.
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
                // Clearing the flag on failure allows another request; after a success it stays
                // set.
                isAdmobAdViewLoadingStarted = false;
            }
        });

    }

    private void updateHeightOfAds() {
        DisplayMetrics metrics = FbbApplication.getDeviceScreenInfo();
        // More space is reserved when the tab strip is visible. For example, with a visible strip
        // the view pager is 150 + 120 = 270 dp shorter than the screen, which leaves room for the
        // ad panel.
        int additionalDp = tlMain.getVisibility() == View.VISIBLE ? 120 : 70;
        findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.VISIBLE);
        int maxHeight = metrics.heightPixels - FbbUtils.convertDpToPixels(this, 150 + additionalDp);
        log(maxHeight + " ==  max Height :   -- with ads");

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
        // The new height is written into the existing layout params object and no new layout is
        // requested here, so it takes effect on the next layout pass.
        params.height = maxHeight;

        log(metrics.heightPixels + " ==  metrics.heightPixels || " + mViewPager.getCurrentItem());
    }

    //
    // RATE US ON PLAY STORE
    //
    private static void showRateUsOnPlayStoreDialogIfNecessary(final Activity activity) {
        // The "_4" suffix on these preference keys keeps them apart from any other keys of the
        // same base name.
        if (FbbUtils.getBooleanFromSharedPreferences(activity, "IS_RATE_US_POPUP_SHOWN_4", false)) {
            //already showed
            FbbUtils.log("showRateUsOnPlayStoreDialogIfNecessary already shown");
            return;
        }
        long waitingTime = FbbUtils.getLongFromSharedPreferences(activity, "WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP_4", 0L);
        // On the first check no time is stored yet (the default is 0). That call only sets the
        // time 10 minutes ahead and returns, so the dialog can appear on a later call at the
        // earliest.
        if (waitingTime == 0) {
            //move the timestamp to next 10 minutes
            FbbUtils.log("WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP is zero");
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
        // Once the dialog is shown, the next time is pushed 30 days ahead, whichever button is
        // pressed. Only "Rate Us" sets the shown flag, which stops the dialog for good; "Remind Me
        // Later" just leaves the 30-day wait.
        FbbUtils.saveToSharedPreferences(activity, "WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP_4", FbbUtils.getCurrentTimestamp() + (30L * 24L * 60L * 60L * 1000L) /*30 Days*/);
    }

    protected void showViewForBlockingAllTouches() {
        if (flViewForBlockingAllTouchesDuringStartNewEditorDialog == null) {
            flViewForBlockingAllTouchesDuringStartNewEditorDialog = findViewById(R.id.flViewForBlockingAllTouchesDuringStartNewEditorDialog);
            // Tapping the blocking layer hides it, so a stuck overlay can always be dismissed by
            // the user.
            flViewForBlockingAllTouchesDuringStartNewEditorDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideViewForBlockingAllTouches();
                }
            });
        }
        // If the layout has no such view, the lookup above returns null; the exception from this
        // call is then caught and printed.
        try {
            flViewForBlockingAllTouchesDuringStartNewEditorDialog.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void hideViewForBlockingAllTouches(boolean afterPreviousDrawOperation) {
        if (flViewForBlockingAllTouchesDuringStartNewEditorDialog != null) {
            // Posting defers the hide until after the pending layout and draw pass, so the blocker
            // stays up while the next screen or dialog is being started and stray taps cannot
            // reach the main screen.
            flViewForBlockingAllTouchesDuringStartNewEditorDialog.post(new Runnable() {
                @Override
                public void run() {
                    hideViewForBlockingAllTouches();
                }
            });
        }
    }

    protected void hideViewForBlockingAllTouches() {
        if (flViewForBlockingAllTouchesDuringStartNewEditorDialog != null) {
            try {
                // The visibility is checked here and again inside the posted runnable, because an
                // earlier queued hide or a later show may run in between; the second check keeps
                // an already hidden view from being set again.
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

    protected void doTakePictureFromCameraAndOpenEditor() {
        try {
            // The overlay is put up before the camera starts. It is hidden here only when an
            // exception is thrown; when no camera app resolves, nothing starts and the overlay
            // stays until it is tapped.
            showViewForBlockingAllTouches();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // request code for the camera capture result
                startActivityForResult(takePictureIntent, 777);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FbbUtils.showShortToast(this, "Failed to open camera : " + ex.getMessage());
            hideViewForBlockingAllTouches();
        }
    }

    protected void showStartNewEditorDialog() {
        showStartNewEditorDialog(0);
    }

    protected void showStartNewEditorDialog(final Hashtag hashtagToSearchOnLoad) {
        // These calls set static fields on the fragment class, which the template picker reads
        // when it loads. The value stays set across later openings until something overwrites it.
        SelectCommunityTemplateFragment.hashtagToSearchOnLoad = hashtagToSearchOnLoad;
        showStartNewEditorDialog(0);
    }

    protected void showStartNewEditorDialogWithCommunityTemplateView(final String keyToPassToCommunityTemplateWebView) {
        SelectCommunityTemplateFragment.keyToPassToCommunityTemplateWebView = keyToPassToCommunityTemplateWebView;
        showStartNewEditorDialog(0);
    }

    protected void showStartNewEditorDialog(int toTabIndex) {
        showViewForBlockingAllTouches();
        // The fragment instance is created once and reused. If it is already visible, the call
        // returns after the overlay has been shown.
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
                // Each selection opens the editor only after the interstitial step's callback
                // runs, and the overlay is then hidden after the following frame.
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
                doTakePictureFromCameraAndOpenEditor();
            }

            @Override
            public void onStartNewEditorFromImageSelected(final File imageFile) {
                log("onStartNewEditorFromImageSelected : " + imageFile);
                // A null file means no image was chosen yet, so the tagged-image picker opens
                // instead; it is not cancelable and is full screen.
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
                // This path does not go through the interstitial, and it hides the overlay whether
                // the picker or the editor was opened.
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
                showAdmobInterstitialAd();
                hideViewForBlockingAllTouches();
            }

            @Override
            public void onStartNewEditorVisibilityChanged(int visibility) {
                // The drawer is locked closed while the editor dialog is visible, so a swipe
                // cannot open it on top.
                if (visibility == View.VISIBLE) {
                    dlMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    dlMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        }, toTabIndex);

        // The update notice is checked every time this dialog is requested, so it can show more
        // than once per session. A JSON error is caught here and only printed.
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
        // The number 5 is passed to the platform AlertDialog.Builder as its theme argument.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this, 5);
        builder.setTitle(newAppVersionDetails.getString("title"));

        TextView tvMessage = new TextView(MainActivity.this);
        tvMessage.setTextSize(14);
        // The bottom padding is 10 raw pixels, while the other three sides are converted from dp.
        tvMessage.setPadding(FbbUtils.convertDpToPixels(MainActivity.this, 30.0F), FbbUtils.convertDpToPixels(MainActivity.this, 10.0F), FbbUtils.convertDpToPixels(MainActivity.this, 30.0F), 10);
        tvMessage.setTextColor(getResources().getColor(R.color.primary_text));
        SpannableString spannableMessage = new SpannableString(newAppVersionDetails.getString("message"));
        Linkify.addLinks(spannableMessage, Linkify.WEB_URLS);
        tvMessage.setText(spannableMessage);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setLinksClickable(true);

        builder.setView(tvMessage);
        builder.setCancelable(true);
        // "primaryButtonText" and "linkToOpen" are optional; without them the button reads
        // "Update" and opens the store listing. If opening the link fails, the store listing opens
        // instead.
        builder.setPositiveButton(newAppVersionDetails.has("primaryButtonText") ? newAppVersionDetails.getString("primaryButtonText") : "Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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

}
