/*
 * Shows the user's exported editor images in a swipeable pager, optionally limited to one
 * category, and opens on a chosen image when the launching intent names one. Each page change
 * refreshes the title, the "n/total" counter and an overlay that covers the action buttons until
 * the current image's original file is on disk. The buttons delete, edit or share the current
 * image. Editing, deleting and sharing as a community template without a Facebook connection all
 * end the screen through setResultAndFinishActivity, which puts the choice into the result intent.
 * After a 500 ms delay it shows a one-time pinch-to-zoom tutorial and, if ads apply, loads one
 * banner from one of two ad networks.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.ExportedEditorImagesViewPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AudienceNetworkInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ChooseMyWorkSharingTypeFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.VerifyAndExportAsCommunityTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.VerifyAndExportAsDraftTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ViewExportedEditorImageFragmentForViewPager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImageCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.io.File;
import java.util.ArrayList;

/**
 * Also serves as the listener for the pager's page fragments, which ask it for the selected index
 * and report when an original image has loaded or failed.
 */
public class ViewExportedImagesInViewPagerActivity extends FbbAppCompatActivity implements View.OnClickListener, ViewExportedEditorImageFragmentForViewPager.ViewExportedEditorImageFragmentForViewPagerListener {


    /**
     * Static, so the last page index outlives this instance and can be read after it finishes;
     * written on every finish and stays -1 until the first one.
     */
    public static int viewPagerIndexOnFinish = -1;

    /**
     * Fragments call this to learn which page is showing; it returns -1 until initializeViewPagers
     * has looked up the pager.
     */
    @Override
    public int getSelectedViewPagerItemIndex() {
        if (vpExportedEditorImages == null)
            return -1;
        return vpExportedEditorImages.getCurrentItem();
    }

    /**
     * The two intent extra keys below are package-private and are written only by the
     * getIntentToStart overloads.
     */
    static final String EXPORTED_EDITOR_IMAGE_CATEGORY_ID = "EXPORTED_EDITOR_IMAGE_CATEGORY_ID";
    static final String EXPORTED_EDITOR_IMAGE_UNIQUE_ID = "EXPORTED_EDITOR_IMAGE_UNIQUE_ID";
    /**
     * The public keys below are the extras of the result intent built in
     * setResultAndFinishActivity, so the calling activity must read them with these exact strings.
     */
    public static final String EXPORTED_EDITOR_IMAGE_UNIQUE_ID_TO_OPEN_IN_EDITOR = "EXPORTED_EDITOR_IMAGE_UNIQUE_ID_TO_OPEN_IN_EDITOR";
    public static final String EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN = "EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN";
    public static final String EXPORTED_EDITOR_IMAGE_ID_TO_OPEN_IN_EDITOR = "EXPORTED_EDITOR_IMAGE_ID_TO_OPEN_IN_EDITOR";
    public static final String OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR = "OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR";
    public static final String OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH = "OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH";
    public static final String IS_EXPORTED_EDITOR_IMAGE_DELETED = "IS_EXPORTED_EDITOR_IMAGE_DELETED";

    ViewPager vpExportedEditorImages;
    TextView tvTitle;
    TextView tvCurrentItemPositionStatus;
    View flLoadingNextPageIndicator, flButtonPanelLoadingOverlay;

    ViewGroup llAddOrRemoveFavoriteButton;
    View llShareButton, llEditImageButton;
    View imgDeleteExportedEditorImageButton;

    /**
     * Index of the page to open on; 0 when no unique id was passed or none matched. It is also
     * used later in onCreateViewComplete to find the first page.
     */
    int defaultSelectedItem;
    ExportedEditorImagesViewPagerAdapter exportedEditorImagesViewPagerAdapter;
    ExportedEditorImagesManager exportedEditorImagesManager;
    ArrayList<ExportedEditorImage> exportedEditorImagesToList;

    /**
     * These three flags decide, in setResultAndFinishActivity, whether the screen ends with
     * RESULT_OK and which extras the result carries; more than one may be true.
     */
    boolean isExportedEditorImageDeleted = false;
    boolean openExportedEditorImageImageInEditor = false;
    boolean doFacebookLoginAndExportAsCommunityTemplate = false;

    LinearLayout admobAdViewPanelAdContainer;
    GoogleProgressBar gpbAdmobAdView;
    TextView tvAdViewErrorMessage;
    View admobAdViewPanel;
    com.facebook.ads.AdView audienceNetworkAdView;
    com.google.android.gms.ads.AdView admobAdView;

    /**
     * Guards both banner loaders against starting a second load; set when a load starts and
     * cleared only when that load fails.
     */
    boolean isAdmobAdViewLoadingStarted;

    /**
     * -1 unless the intent carries a category id; the value is passed straight to
     * getAllExportedEditorImages.
     */
    int selectedCategoryId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_exported_images_in_view_pager);
        log("onCreate : " + defaultSelectedItem);

        initialize();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * The order matters: initializeButtons sets exportedEditorImagesManager, and
     * initializeVariables and initializeTextViews find the overlay and text views, all before
     * initializeViewPagers reads the list and fills in the first page's details.
     */
    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        initializeTextViews();
        initializeViewPagers();
        // The tutorial and ads start 500 ms later; the isFinishing check skips them if the user
        // has already left in that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                showPinchToZoomTutorialIfRequired();
                startLoadingBannerAds();
            }
        }, 500);
    }

    /**
     * Preference key for the one-time flag; changing the string makes the tutorial show again for
     * every user.
     */
    String IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP = "IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP_8";
    private ShowcaseView showcaseViewForPinchToZoomTutorial;

    /**
     * Returns early when the flag is already stored or an overlay is already on screen, so at most
     * one tutorial is shown at a time.
     */
    private void showPinchToZoomTutorialIfRequired() {
        boolean isPinchToZoomTutorialShownAlready = FbbUtils.getBooleanFromSharedPreferences(ViewExportedImagesInViewPagerActivity.this, IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, false);
        if (isPinchToZoomTutorialShownAlready)
            return;
        if (showcaseViewForPinchToZoomTutorial != null)
            return;

        // The flag is saved before the overlay is built, so the tutorial is not shown again even
        // if the app stops while it is on screen; it is saved again on hide.
        FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true);

        // Points the showcase at the horizontal centre and upper third of the screen, for example
        // (540, 640) on a 1080 x 1920 display.
        Target target = new Target() {
            @Override
            public Point getPoint() {
                DisplayMetrics dm = FbbApplication.getDeviceScreenInfo();
                int x = dm.widthPixels / 2;
                int y = dm.heightPixels / 3;
                return new Point(x, y);
            }
        };
        // blockAllTouches keeps the pager from moving under the overlay; clearing the field in
        // onShowcaseViewDidHide lets onBackPressed go back to finishing the screen.
        showcaseViewForPinchToZoomTutorial = new ShowcaseView.Builder(ViewExportedImagesInViewPagerActivity.this)
                .setTarget(target)
                .setContentTitle(getResources().getString(R.string.pinchToZoomTutorialTitle))
                .setContentText(getResources().getString(R.string.pinchToZoomTutorialDescription))
                .setStyle(R.style.CustomShowcaseTheme)
                .blockAllTouches()
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        log("onShowcaseViewHide");
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true);
                        log("onShowcaseViewDidHide");
                        showcaseViewForPinchToZoomTutorial = null;
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        log("onShowcaseViewShow");
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                    }
                })
                .build();

        // Sizes the dismiss button at 120 x 40 dp with a 30 dp margin on every side, centred
        // vertically and pinned to the left edge of the overlay.
        int width = FbbUtils.convertDpToPixels(getApplicationContext(), 120);
        int height = FbbUtils.convertDpToPixels(ViewExportedImagesInViewPagerActivity.this, 40);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int margin = FbbUtils.convertDpToPixels(ViewExportedImagesInViewPagerActivity.this, 30);
        lp.setMargins(margin, margin, margin, margin);
        showcaseViewForPinchToZoomTutorial.setButtonPosition(lp);
    }

    @Override
    protected void initializeButtons() {
        // The manager is set here and not in initializeVariables because initializeViewPagers,
        // which runs after this, reads images from it.
        exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getApplicationContext());

        llAddOrRemoveFavoriteButton = (ViewGroup) findViewById(R.id.llAddOrRemoveFavoriteButton);
        llAddOrRemoveFavoriteButton.setOnClickListener(this);

        llShareButton = findViewById(R.id.llShareButton);
        llShareButton.setOnClickListener(this);

        llEditImageButton = findViewById(R.id.llEditImageButton);
        llEditImageButton.setOnClickListener(this);

        imgDeleteExportedEditorImageButton = findViewById(R.id.imgDeleteExportedEditorImageButton);
        imgDeleteExportedEditorImageButton.setOnClickListener(this);

        findViewById(R.id.imgBackButton).setOnClickListener(this);
    }

    @Override
    protected void initializeVariables() {
        flButtonPanelLoadingOverlay = findViewById(R.id.flButtonPanelLoadingOverlay);
        flLoadingNextPageIndicator = findViewById(R.id.flLoadingNextPageIndicator);
    }

    @Override
    protected void initializeTextViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvCurrentItemPositionStatus = (TextView) findViewById(R.id.tvCurrentItemPositionStatus);
    }

    /**
     * Builds the list and adapter, picks the first page, sizes the pager for the screen and ad
     * panel, and hooks the page change and touch listeners.
     */
    @Override
    protected void initializeViewPagers() {
        exportedEditorImagesToList = new ArrayList<>();
        if (getIntent() != null)
            if (getIntent().hasExtra(EXPORTED_EDITOR_IMAGE_CATEGORY_ID)) {
                int categoryIdToSearch = getIntent().getIntExtra(EXPORTED_EDITOR_IMAGE_CATEGORY_ID, -1);
                log("categoryIdToSearch  : " + categoryIdToSearch);
                this.selectedCategoryId = categoryIdToSearch;
            }
        // Loads images for selectedCategoryId, which is still -1 when no category extra was sent.
        exportedEditorImagesToList.addAll(exportedEditorImagesManager.getAllExportedEditorImages(selectedCategoryId));
        exportedEditorImagesViewPagerAdapter = new ExportedEditorImagesViewPagerAdapter(getSupportFragmentManager(), exportedEditorImagesToList);

        // Searches for the first image whose unique id equals the extra; without a match, or with
        // no extra, the pager opens on page 0.
        defaultSelectedItem = -1;
        if (getIntent() == null) {
        } else if (getIntent().hasExtra(EXPORTED_EDITOR_IMAGE_UNIQUE_ID)) {
            String uniqueId = getIntent().getStringExtra(EXPORTED_EDITOR_IMAGE_UNIQUE_ID);
            log("defaultSelectedItem uniqueId : " + uniqueId + " -- " + exportedEditorImagesToList.indexOf(uniqueId));
            if (uniqueId != null) {
                for (int index = 0; index < exportedEditorImagesToList.size(); index++) {
                    if (exportedEditorImagesToList.get(index).getUniqueId().equals(uniqueId)) {
                        defaultSelectedItem = index;
                        break;
                    }
                }
            }
        }
        if (defaultSelectedItem == -1) {
            defaultSelectedItem = 0;
        }
        vpExportedEditorImages = (ViewPager) findViewById(R.id.vpExportedEditorImages);
        vpExportedEditorImages.setAdapter(exportedEditorImagesViewPagerAdapter);
        // Keeps a fragment alive for every page so none is recreated on swipe; for an empty list
        // the value is 0, which ViewPager raises to its default of 1.
        vpExportedEditorImages.setOffscreenPageLimit(exportedEditorImagesToList.size());

        // The page is set before the listener is added, so onPageSelected does not fire for the
        // first page; the next line fills its details directly.
        vpExportedEditorImages.setCurrentItem(defaultSelectedItem);
        setSelectedExportedEditorImageDetails();
        // Only onPageSelected acts: it refreshes the title, counter and button overlay for the new
        // page.
        vpExportedEditorImages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setSelectedExportedEditorImageDetails();

                int count = exportedEditorImagesViewPagerAdapter.getCount();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Stops parent views from taking over the gesture so swipes and zooms stay with the pager;
        // returning false lets the pager still handle the event.
        vpExportedEditorImages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                vpExportedEditorImages.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        DisplayMetrics deviceScreenInfo = FbbApplication.getDeviceScreenInfo();

        // The pager height is the screen height minus a reserved strip: 130 dp without ads, 200 dp
        // when the ad panel is shown. On a 1920 px screen at 3 px per dp that is 1920 - 390 = 1530
        // px without ads, and 1920 - 600 = 1320 px with them.
        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            int maxHeight = deviceScreenInfo.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 130);
            log(maxHeight + " ==  max Height :   -- no ads ");
            LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) vpExportedEditorImages.getLayoutParams());
            layoutParams.height = maxHeight;
        } else {
            int maxHeight = deviceScreenInfo.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 200);
            log(maxHeight + " ==  max Height :   -- with ads");
            LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) vpExportedEditorImages.getLayoutParams());
            layoutParams.height = maxHeight;
        }

    }

    /**
     * Only the AdMob banner has resume and pause calls here; the Audience Network view is handled
     * only in onDestroy.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (admobAdView != null)
            admobAdView.resume();
    }

    @Override
    protected void onPause() {
        if (admobAdView != null)
            admobAdView.pause();
        super.onPause();
    }

    /**
     * Destroys whichever banner view was created; each is null unless its loader ran.
     */
    @Override
    protected void onDestroy() {
        if (admobAdView != null)
            admobAdView.destroy();
        if (audienceNetworkAdView != null)
            audienceNetworkAdView.destroy();
        super.onDestroy();
    }

    /**
     * Tapped views are made unclickable to block repeat taps; delete, edit and share turn clicks
     * back on as soon as their handler returns, while the back button stays off because the screen
     * finishes.
     */
    @Override
    public void onClick(View view) {
        view.setClickable(false);
        switch (view.getId()) {
            case R.id.imgBackButton:
                setResultAndFinishActivity();
                break;
            case R.id.imgDeleteExportedEditorImageButton:
                verifyWithUserAndDelete();
                view.setClickable(true);
                break;
            case R.id.llEditImageButton:
                onEditExportedEditorImageImageClicked();
                view.setClickable(true);
                break;
            case R.id.llShareButton:
                shareSelectedExportedEditorImage();
                view.setClickable(true);
                break;
        }
    }

    /**
     * With the tutorial overlay open, back only hides it; otherwise it ends the screen with the
     * same result as the back button.
     */
    @Override
    public void onBackPressed() {
        if (showcaseViewForPinchToZoomTutorial != null) {
            showcaseViewForPinchToZoomTutorial.hide();
            return;
        }
        setResultAndFinishActivity();
    }

    /**
     * Sets the flag so the result intent carries the current image's file path and ids for the
     * caller to open in the editor.
     */
    private void onEditExportedEditorImageImageClicked() {
        openExportedEditorImageImageInEditor = true;
        setResultAndFinishActivity();
    }

    /**
     * The positive button, labelled "Back", only closes the dialog; the negative button, labelled
     * "Delete", performs the deletion.
     */
    private void verifyWithUserAndDelete() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialogBuilder.setMessage("Delete Item?")
                .setTitle("Delete File")
                .setCancelable(true)
                .setPositiveButton("Back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                    }
                })
                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        deleteExportedEditorImage();
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * The image is taken from the page shown when the user confirms, and a progress dialog stays
     * up until the async delete reports back.
     */
    private void deleteExportedEditorImage() {
        final ExportedEditorImage exportedEditorImageToDeleteFromVault = exportedEditorImagesToList.get(vpExportedEditorImages.getCurrentItem());
        ExportedEditorImagesManager exportedEditorImagesManager2 = ExportedEditorImagesManager.getInstance(ViewExportedImagesInViewPagerActivity.this);
        showProgressDialog("Deleting Image", "Please Wait...");
        exportedEditorImagesManager2.deleteSingleExportedEditorImageFromVaultAsync(exportedEditorImageToDeleteFromVault, new ExportedEditorImagesManager.DeleteSingleExportedEditorImageFromVaultListener() {
            @Override
            public void onExportedEditorImageDeleteSuccessful() {
                dismissProgressDialog();
                // The dialog is dismissed before the isFinishing check, so it is closed even when
                // the result is ignored.
                if (isFinishing())
                    return;
                // Success finishes the screen with RESULT_OK and IS_EXPORTED_EDITOR_IMAGE_DELETED;
                // failure only shows a toast and leaves the pager as it was.
                isExportedEditorImageDeleted = true;
                setResultAndFinishActivity();
            }

            @Override
            public void onExportedEditorImageDeleteError() {
                dismissProgressDialog();
                if (isFinishing())
                    return;
                FbbUtils.showShortToast(getApplicationContext(), "Error deleting image");
            }
        });
    }

    /**
     * Every exit route goes through here, so the stored page index and the result always match the
     * page on screen at finish time.
     */
    private void setResultAndFinishActivity() {
        viewPagerIndexOnFinish = vpExportedEditorImages.getCurrentItem();
        // RESULT_OK is used only when at least one action flag is set; a plain back press gives
        // RESULT_CANCELED with no data. For example, after a delete alone the result holds just
        // IS_EXPORTED_EDITOR_IMAGE_DELETED = true.
        if (isExportedEditorImageDeleted || openExportedEditorImageImageInEditor || doFacebookLoginAndExportAsCommunityTemplate) {
            Intent returnIntent = new Intent();
            if (doFacebookLoginAndExportAsCommunityTemplate) {
                // Only the image's id is sent, so the caller can export that image as a community
                // template once the Facebook login is done.
                returnIntent.putExtra(EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN, exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem()).getId());
            }
            if (openExportedEditorImageImageInEditor) {
                ExportedEditorImage exportedEditorImageAtPosition = exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem());
                returnIntent.putExtra(OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR, openExportedEditorImageImageInEditor);
                returnIntent.putExtra(OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH, exportedEditorImageAtPosition.getOriginalImageFile().getAbsolutePath());
                returnIntent.putExtra(EXPORTED_EDITOR_IMAGE_UNIQUE_ID_TO_OPEN_IN_EDITOR, exportedEditorImageAtPosition.getUniqueId());
                returnIntent.putExtra(EXPORTED_EDITOR_IMAGE_ID_TO_OPEN_IN_EDITOR, exportedEditorImageAtPosition.getId());
            }
            if (isExportedEditorImageDeleted) {
                returnIntent.putExtra(IS_EXPORTED_EDITOR_IMAGE_DELETED, isExportedEditorImageDeleted);
            }
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            // Passing 0 for both animations turns off the exit transition, matching
            // FLAG_ACTIVITY_NO_ANIMATION set when the screen is started.
            overridePendingTransition(0, 0);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * On a successful export the fragment hands back a zip file, which is then offered in the
     * native share sheet.
     */
    private void showVerifyAndExportAsDraftTemplateFragment(ExportedEditorImage exportedEditorImage) {
        VerifyAndExportAsDraftTemplateFragment fragment = VerifyAndExportAsDraftTemplateFragment.newInstance(exportedEditorImage, new VerifyAndExportAsDraftTemplateFragment.VerifyAndImportDraftTemplateFragmentListener() {

            @Override
            public void onExportDraftTemplateSuccessful(ExportedEditorImage exportedEditorImage, File exportedDraftTemplateZipFile) {
                showShareMenuForExportedEditorImageAsEditableTemplate(exportedEditorImage, exportedDraftTemplateZipFile);
            }

            @Override
            public void onExportDraftTemplateFragmentCancelled() {
                log("onExportDraftTemplateFragmentCancelled");
            }
        });
        fragment.show(getSupportFragmentManager(), "fragment_choose_my_work_sharing_type");
    }

    /**
     * The image is captured once, when the sharing choice dialog opens, so every option shares the
     * page that was showing at the tap even if the pager moves later.
     */
    public void shareSelectedExportedEditorImage() {
        final ExportedEditorImage exportedEditorImage = exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem());
        ChooseMyWorkSharingTypeFragment fragment = ChooseMyWorkSharingTypeFragment.newInstance(new ChooseMyWorkSharingTypeFragment.ChooseMyWorkSharingTypeFragmentListener() {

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

            // The fragment makes the PDF file itself and passes it in; this only opens the native
            // share sheet for it with the application/pdf type.
            @Override
            public void onShareAsPdfDocumentSelected(File pdfDocumentFile) {
                log("onShareAsPdfDocumentSelected");
                FbbUtils.showNativeShareMenuForSharingFile(ViewExportedImagesInViewPagerActivity.this.getApplicationContext(),
                        pdfDocumentFile.getAbsolutePath(),
                        "application/pdf",
                        "Share As PDF",
                        true,
                        false);
            }

            @Override
            public void onChooseMyWorkSharingTypeFragmentCancelled() {
                log("onChooseMyWorkSharingTypeFragmentCancelled");
            }

            @Override
            public ExportedEditorImage getExportedEditorImage() {
                return exportedEditorImage;
            }
        });
        fragment.show(getSupportFragmentManager(), "fragment_choose_my_work_sharing_type");
    }

    private void showShareMenuForExportedEditorImageAsEditableTemplate(ExportedEditorImage exportedEditorImage, File exportedDraftTemplateZipFile) {
        FbbUtils.showNativeShareMenuForSharingFile(getApplicationContext(), exportedDraftTemplateZipFile.getAbsolutePath(), "application/zip", "Share Editable Template", true, false);
    }

    /**
     * Without a Facebook connection this finishes the screen with
     * doFacebookLoginAndExportAsCommunityTemplate set, so the caller handles login; with one, it
     * opens the export fragment here.
     */
    private void showVerifyAndExportAsCommunityTemplateFragment(ExportedEditorImage exportedEditorImage) {
        boolean isConnectedWithFacebook = UserRegistrationManager.getInstance(getApplicationContext()).isConnectedWithFacebook();
        if (isConnectedWithFacebook == false) {
            doFacebookLoginAndExportAsCommunityTemplate = true;
            setResultAndFinishActivity();
            return;
        }
        VerifyAndExportAsCommunityTemplateFragment fragment = VerifyAndExportAsCommunityTemplateFragment.newInstance(exportedEditorImage, new VerifyAndExportAsCommunityTemplateFragment.VerifyAndImportDraftTemplateFragmentListener() {

            @Override
            public void onExportCommunityTemplateSuccessful() {
                log("onExportCommunityTemplateSuccessful");
            }

            @Override
            public void onExportCommunityTemplateFragmentCancelled() {
                log("onExportDraftTemplateFragmentCancelled");
            }
        });
        fragment.show(getSupportFragmentManager(), "fragment_verify_and_share_as_com_temp");
    }

    /**
     * Opens the pager at page 0 with images from every category.
     */
    public static Intent getIntentToStart(Context context) {
        Intent intent = new Intent(context, ViewExportedImagesInViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * Either argument may be null: without an id the pager opens on page 0, and without a category
     * all images are listed.
     */
    public static Intent getIntentToStart(Context context, String selectedExportedEditorImageUniqueId, ExportedEditorImageCategory exportedEditorImageCategory) {
        Intent intent = new Intent(context, ViewExportedImagesInViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (selectedExportedEditorImageUniqueId != null)
            intent.putExtra(EXPORTED_EDITOR_IMAGE_UNIQUE_ID, selectedExportedEditorImageUniqueId);
        if (exportedEditorImageCategory != null)
            intent.putExtra(EXPORTED_EDITOR_IMAGE_CATEGORY_ID, exportedEditorImageCategory.getId());
        return intent;
    }

    /**
     * Opens on the given image within all categories, or at page 0 when the image is null.
     */
    public static Intent getIntentToStart(Context context, ExportedEditorImage selectedExportedEditorImage) {
        if (selectedExportedEditorImage == null)
            return getIntentToStart(context);
        return getIntentToStart(context, selectedExportedEditorImage.getUniqueId(), null);
    }

    /**
     * Returns early on an empty adapter, so with no images the title, counter and overlay are
     * never set.
     */
    private void setSelectedExportedEditorImageDetails() {
        if (exportedEditorImagesViewPagerAdapter.getCount() == 0)
            return;
        final ExportedEditorImage selectedExportedEditorImage = exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem());
        if (tvCurrentItemPositionStatus != null)
            tvCurrentItemPositionStatus.setText((vpExportedEditorImages.getCurrentItem() + 1) + "/" + exportedEditorImagesViewPagerAdapter.getCount());

        tvTitle.setText(HashtagManager.toHashtagString(selectedExportedEditorImage.getHashtags()));

        // The overlay covers the button panel while the original file is not yet on disk;
        // onOriginalImageLoadingDone later hides it for the current page.
        boolean exists = selectedExportedEditorImage.getOriginalImageFile().exists();
        if (exists) {
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
        } else {
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Offscreen pages load too, so the overlay changes only when the reported image is the one
     * currently shown.
     */
    @Override
    public void onOriginalImageLoadingDoneForExportedEditorImage(ExportedEditorImage exportedEditorImage) {
        if (exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem()).equals(exportedEditorImage))
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onOriginalImageLoadingErrorForExportedEditorImage(ExportedEditorImage exportedEditorImage) {
        log("onOriginalImageLoadingErrorForExportedEditorImage : " + exportedEditorImage);
        if (exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem()).equals(exportedEditorImage))
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * When the fragment for the first page finishes its view, the adapter is told about the pages
     * two before through two after it. For defaultSelectedItem 5 that is pages 3, 4, 5, 6 and 7;
     * for 0 it passes -2 and -1 too.
     */
    @Override
    public void onCreateViewComplete(FbbFragment fragment, int position) {
        super.onCreateViewComplete(fragment, position);
        if (defaultSelectedItem == position && exportedEditorImagesViewPagerAdapter != null) {
            exportedEditorImagesViewPagerAdapter.notifyFragmentNearByBeforeFirst(defaultSelectedItem - 2);
            exportedEditorImagesViewPagerAdapter.notifyFragmentNearByBefore(defaultSelectedItem - 1);
            exportedEditorImagesViewPagerAdapter.notifyFragmentSelected(defaultSelectedItem);
            exportedEditorImagesViewPagerAdapter.notifyFragmentNearByAfter(defaultSelectedItem + 1);
            exportedEditorImagesViewPagerAdapter.notifyFragmentNearByAfterFirst(defaultSelectedItem + 2);
        }
    }

    /**
     * The sheet starts from an empty menu resource and is filled by SimpleShareMenuFactory before
     * show(), so its items come from the factory.
     */
    private void showShareMenuForExportedEditorImageAsNormalImage(final ExportedEditorImage exportedEditorImage) {
        BottomSheet bottomSheet = new BottomSheet.Builder(ViewExportedImagesInViewPagerActivity.this)
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (exportedEditorImage == null)
                            return true;
                        log("onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + String.valueOf(exportedEditorImage));

                        // The menu item id is mapped back to a share entry; ids with no entry, and
                        // a null image, are still consumed by returning true.
                        SimpleShareMenuFactory.ShareMenuEntry entry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());

                        if (entry != null) {
                            // The entry's isHandledWithinWhatsTools flag chooses between
                            // handleShareClickForImage and shareImage; both get the original file
                            // path and the image's sharing message.
                            if (entry.isHandledWithinWhatsTools) {
                                entry.handleShareClickForImage(getApplicationContext(), exportedEditorImage.getOriginalImageFile().getAbsolutePath(), exportedEditorImage.getSharingMessage(), true);
                            } else {
                                entry.shareImage(getApplicationContext(), exportedEditorImage.getOriginalImageFile().getAbsolutePath(), exportedEditorImage.getSharingMessage(), true);
                            }
                            return true;
                        }
                        return true;
                    }
                })
                .title("Share Favorite Image")
                .build();
        Menu menu = bottomSheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menu);
        bottomSheet.show();
    }


    /**
     * No banner is loaded, and the panel is hidden, when the user has interstitials removed or the
     * device is offline; otherwise AdNetworkManager chooses which network's loader runs.
     */
    private void startLoadingBannerAds() {
        if (isFinishing())
            return;
        boolean isInterstitialRemovedForUser = UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved();
        if (isInterstitialRemovedForUser) {
            View admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
            admobAdViewPanel.setVisibility(View.GONE);
            return;
        }
        if (BasicNetworkType.isConnectedToInternet(getApplicationContext()) == false) {
            View admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
            admobAdViewPanel.setVisibility(View.GONE);
            return;
        }


        if (AdNetworkManager.getBannerAdNetworkToUse(ViewExportedImagesInViewPagerActivity.this) == AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            loadAudienceNetworkBannerAds();
        } else {
            loadAdmobBannerAds();
        }


    }


    /**
     * The panel's child views and the ad view are looked up and created only on the first call;
     * later calls reuse them and only request a new ad.
     */
    private void loadAudienceNetworkBannerAds() {
        if (isAdmobAdViewLoadingStarted)
            return;
        if (admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);
            audienceNetworkAdView = new com.facebook.ads.AdView(ViewExportedImagesInViewPagerActivity.this, AudienceNetworkInfo.getBannerInViewMyWorkActivity(), AdSize.RECTANGLE_HEIGHT_250);
            admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
        }
        // The panel starts slightly faded and shifted 30 px right, then animates to full opacity
        // at x = 0 over 300 ms once an ad loads.
        isAdmobAdViewLoadingStarted = true;
        admobAdViewPanel.setAlpha(0.90f);
        admobAdViewPanel.setTranslationX(30);
        gpbAdmobAdView.setVisibility(View.VISIBLE);
        log("audienceNetwork loadAd");
        audienceNetworkAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                log("audienceNetwork onAdFailedToLoad : " + adError.getErrorMessage());
                // Callbacks can arrive after the screen has finished, so the view updates are
                // skipped then.
                if (isFinishing())
                    return;
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                // Clearing the flag on error is what lets a later call to this loader try again;
                // after a successful load it stays set.
                isAdmobAdViewLoadingStarted = false;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                log("audienceNetwork onAdLoaded");
                if (isFinishing())
                    return;
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);
                admobAdViewPanel.animate()
                        .setDuration(300)
                        .alpha(1f)
                        .translationX(0);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        audienceNetworkAdView.loadAd();
    }

    /**
     * Same flow as the Audience Network loader but with an AdMob banner of the large default size;
     * the ad request is sent before the progress bar and listener are set.
     */
    private void loadAdmobBannerAds() {
        if (isAdmobAdViewLoadingStarted)
            return;
        if (admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);
            admobAdView = new AdView(ViewExportedImagesInViewPagerActivity.this);
            admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
            admobAdView.setAdUnitId(AdmobInfo.getBannerInViewMyWorkActivity());
            admobAdViewPanelAdContainer.addView(admobAdView, 0);
        }
        isAdmobAdViewLoadingStarted = true;
        admobAdViewPanel.setAlpha(0.90f);
        admobAdViewPanel.setTranslationX(30);
        // The test device id from AdmobInfo is added to every request this screen sends.
        AdRequest adRequest2 = new com.google.android.gms.ads.AdRequest.Builder()
                .addTestDevice(AdmobInfo.getTestDeviceId())
                .build();
        admobAdView.loadAd(adRequest2);
        gpbAdmobAdView.setVisibility(View.VISIBLE);
        log("admob loadAd");
        admobAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                log("admob onAdFailedToLoad : " + i);
                if (isFinishing())
                    return;
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                isAdmobAdViewLoadingStarted = false;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                log("admob onAdLoaded");
                if (isFinishing())
                    return;
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);
                admobAdViewPanel.animate()
                        .setDuration(300)
                        .alpha(1f)
                        .translationX(0);
            }
        });
    }
}
