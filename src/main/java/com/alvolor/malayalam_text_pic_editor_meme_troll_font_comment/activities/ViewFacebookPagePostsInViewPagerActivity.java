/*
 * Shows the cached page posts in a swipeable pager and lets the user favorite, share, open, report
 * or edit the selected post, then returns what happened to the caller as an activity result.
 * onCreate restores a saved page index and calls initialize, which wires the views, builds the
 * pager from FacebookPagePostsManager's cache, and after 500 ms shows a one-time pinch-to-zoom
 * tutorial and starts a banner ad. Each page change refreshes the title, counter and favorite
 * button through setSelectedFacebookPagePostDetails, and reaching the last page fetches the next
 * server page and refills the shared list in place. Page fragments report back through the
 * listener methods, which ignore any post that is not the one currently shown; favorite changes
 * and the edit button set the flags that setResultAndFinishActivity packs into the result.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.FacebookPagePostsViewPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AudienceNetworkInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.FacebookPagePostsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ViewFacebookPagePostFragmentForViewPager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FacebookPagePost;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

/**
 * Pager screen over the manager's cached posts; it handles its own button clicks and receives
 * image-loading and favorite-toggle events from the page fragments it hosts.
 */
public class ViewFacebookPagePostsInViewPagerActivity extends FbbAppCompatActivity implements View.OnClickListener, ViewFacebookPagePostFragmentForViewPager.ViewFacebookPagePostFragmentForViewPagerListener {

    /**
     * passed in Intent :
     * TRENDING_WORK_UNIQUE_ID String : Default trendingWork uniqueId, for which the view activity would be shown
     */

    public static final String TRENDING_WORK_UNIQUE_ID = "TRENDING_WORK_UNIQUE_ID";


    /**
     * Covers the button panel while the current post's original image file is missing, failed to
     * load, or a favorite toggle is running, so the panel's buttons cannot be used then.
     */
    View flButtonPanelLoadingOverlay;
    /**
     * Shown from the moment a next-page request starts until its success or error callback runs.
     */
    View flLoadingNextPageIndicator;

    /**
     * updateAddOrRemoveFavoriteButton relies on child 0 being the heart ImageView and child 1 the
     * TextView holding the favorite count.
     */
    ViewGroup llAddOrRemoveFavoriteButton;

    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR = "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR";

    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH = "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH";

    public static final String RELOAD_FAVORITES_ON_EXIT = "RELOAD_FAVORITES_ON_EXIT";

    /**
     * Set only by the edit button; when true the result carries the current post's image path.
     */
    boolean openFacebookPagePostImageInEditor = false;

    /**
     * Set whenever a favorite is added, removed or toggled successfully, so the caller is told to
     * reload its favorites.
     */
    boolean reloadFavoritesOnExit = false;

    TextView tvCurrentItemPositionStatus;

    View imgShowContextMenuOfFacebookPagePost;
    View llEditImageButton;
    View llOpenPostButton;
    View llShareButton;

    /**
     * Holds the in-flight next-page request; cleared to null on both success and error.
     */
    FbbApi.ExecuteApiRequestAsyncTask currentExecuteApiRequestAsyncTask;

    ViewPager vpFacebookPagePosts;

    private ShowcaseView showcaseViewForPinchToZoomTutorial;

    /**
     * Passed to the adapter's constructor and later cleared and refilled in place on each next
     * page, so the pager and this list stay the same object.
     */
    ArrayList<FacebookPagePost> facebookPagePostsToList;

    AdView admobAdView;

    LinearLayout admobAdViewPanelAdContainer;
    GoogleProgressBar gpbAdmobAdView;
    TextView tvAdViewErrorMessage;
    View admobAdViewPanel;

    /**
     * Guards against starting a second banner load; shared by both ad networks and reset to false
     * on a load error so a later call can try again.
     */
    boolean isAdmobAdViewLoadingStarted;

    /**
     * Index the pager opens on, chosen in initializeViewPagers and used again in
     * onCreateViewComplete to notify that page's neighbours once its fragment exists.
     */
    int defaultSelectedItem;

    FacebookPagePostsManager facebookPagePostsManager;

    /**
     * -1 means no saved index; any value outside the list's range is ignored in
     * initializeViewPagers.
     */
    int selectedItemFromSavedInstanceState = -1;

    TextView tvTitle;

    /**
     * Static, so the last shown index is still readable after this instance finishes; -1 until
     * setResultAndFinishActivity runs with a pager in place.
     */
    public static int viewPagerIndexOnFinish = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the framework does not restore saved
        // fragments, so every page fragment is created fresh by the adapter; only the pager index
        // is carried over, read by hand below.
        super.onCreate(null);

        setContentView(R.layout.activity_view_facebook_page_posts_in_view_pager);

        selectedItemFromSavedInstanceState = -1;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("CURRENT_VIEW_PAGER_INDEX")) {
                selectedItemFromSavedInstanceState = savedInstanceState.getInt("CURRENT_VIEW_PAGER_INDEX");
            }
        }


        reloadFavoritesOnExit = false;

        // defaultSelectedItem is not chosen yet here, so this logs its default value.
        log("onCreate : " + defaultSelectedItem + " | " + selectedItemFromSavedInstanceState);

        initialize();
    }

    @Override
    protected void initialize() {
        // Order matters: initializeButtons sets facebookPagePostsManager and initializeVariables
        // and initializeTextViews find the overlay and title, and initializeViewPagers uses all of
        // them when it first calls setSelectedFacebookPagePostDetails.
        initializeVariables();
        initializeButtons();
        initializeTextViews();
        initializeViewPagers();

        // Delayed 500 ms; the isFinishing check covers the case where initializeViewPagers already
        // finished the activity because the cache was empty.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                showPinchToZoomTutorialIfRequired();
                startLoadingBannerAds();
            }
        }, 500);
    }

    /**
     * The tutorial flag is stored under this exact string, so changing it makes the tutorial show
     * again on devices that already saw it.
     */
    String IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP = "IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP_8";

    /**
     * Shows the pinch-to-zoom tutorial at most once: skipped when the stored flag is set or a
     * tutorial is already on screen.
     */
    private void showPinchToZoomTutorialIfRequired() {
        if (FbbUtils.getBooleanFromSharedPreferences(this, IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, false)) {
            return;
        }

        if (showcaseViewForPinchToZoomTutorial != null) {
            return;
        }

        // The flag is saved before the tutorial is built, so it is not shown again even if the
        // screen is left without hiding it; it is saved once more on hide.
        FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true);

        // Points the showcase at the horizontal centre and a third of the way down the screen; on
        // a 1080 x 1920 px display that is (540, 640).
        Target viewTarget = new Target() {
            @Override
            public Point getPoint() {
                DisplayMetrics metrics = FbbApplication.getDeviceScreenInfo();
                int x = metrics.widthPixels / 2;
                int y = metrics.heightPixels / 3;
                return new Point(x, y);
            }
        };

        // blockAllTouches keeps the pager from reacting while the tutorial is up; onBackPressed
        // hides it instead of leaving the screen.
        showcaseViewForPinchToZoomTutorial = new ShowcaseView.Builder(this)
                .setTarget(viewTarget)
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
                        // Cleared so onBackPressed and later calls to this method no longer treat
                        // the tutorial as showing.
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

        // Places the tutorial's button, 120 x 40 dp, at the left edge and vertically centred, with
        // 30 dp margins on every side.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(getApplicationContext(), 120), FbbUtils.convertDpToPixels(this, 40));
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int margin = FbbUtils.convertDpToPixels(this, 30);
        lps.setMargins(margin, margin, margin, margin);

        showcaseViewForPinchToZoomTutorial.setButtonPosition(lps);
    }

    @Override
    protected void initializeButtons() {
        // Fetched here rather than in initializeViewPagers, which reads the cache through this
        // field.
        facebookPagePostsManager = FacebookPagePostsManager.getInstance(getApplicationContext());

        llAddOrRemoveFavoriteButton = (ViewGroup) findViewById(R.id.llAddOrRemoveFavoriteButton);
        llAddOrRemoveFavoriteButton.setOnClickListener(this);

        llShareButton = findViewById(R.id.llShareButton);
        llShareButton.setOnClickListener(this);

        llOpenPostButton = findViewById(R.id.llOpenPostButton);
        llOpenPostButton.setOnClickListener(this);

        llEditImageButton = findViewById(R.id.llEditImageButton);
        llEditImageButton.setOnClickListener(this);

        imgShowContextMenuOfFacebookPagePost = findViewById(R.id.imgShowContextMenuOfFacebookPagePost);
        imgShowContextMenuOfFacebookPagePost.setOnClickListener(this);

        findViewById(R.id.imgBackButton).setOnClickListener(this);
    }

    @Override
    protected void initializeVariables() {
        flButtonPanelLoadingOverlay = findViewById(R.id.flButtonPanelLoadingOverlay);
        flLoadingNextPageIndicator = findViewById(R.id.flLoadingNextPageIndicator);
    }

    @Override
    protected void initializeTextViews() {
        tvTitle = ((TextView) findViewById(R.id.tvTitle));
        tvCurrentItemPositionStatus = (TextView) findViewById(R.id.tvCurrentItemPositionStatus);
    }

    FacebookPagePostsViewPagerAdapter facebookPagePostsViewPagerAdapter;

    @Override
    protected void initializeViewPagers() {
        // Works on a copy of the manager's cache taken at creation time; new items only arrive
        // through getNextPageDataOfFacebookPagePosts.
        facebookPagePostsToList = new ArrayList<>();

        facebookPagePostsToList.addAll(facebookPagePostsManager.getFacebookPagePostsInCache());

        // With nothing to show the activity finishes at once, before the pager and adapter fields
        // are set; setResultAndFinishActivity checks the pager for null for this case.
        if (facebookPagePostsToList.size() == 0) {
            setResultAndFinishActivity();
            return;
        }

        facebookPagePostsViewPagerAdapter = new FacebookPagePostsViewPagerAdapter(getSupportFragmentManager(), facebookPagePostsToList);

        // Picks the start page: an index saved across recreation wins over the post id in the
        // Intent, and if neither gives a valid index the first page is used. indexOf returns -1
        // for an id not in the list, which falls back to 0; with 10 posts a saved index of 12 is
        // ignored.
        defaultSelectedItem = -1;
        if (getIntent() != null) {
            if (getIntent().hasExtra(TRENDING_WORK_UNIQUE_ID)) {
                String uniqueId = getIntent().getStringExtra(TRENDING_WORK_UNIQUE_ID);
                if (uniqueId != null) {
                    FacebookPagePost selectedFacebookPagePost = facebookPagePostsManager.getFacebookPagePostFromCache(uniqueId);
                    defaultSelectedItem = facebookPagePostsToList.indexOf(selectedFacebookPagePost);
                }
            }
        }

        if (selectedItemFromSavedInstanceState >= 0 && selectedItemFromSavedInstanceState < facebookPagePostsToList.size()) {
            defaultSelectedItem = selectedItemFromSavedInstanceState;
        }

        if (defaultSelectedItem == -1) {
            defaultSelectedItem = 0;
        }

        vpFacebookPagePosts = (ViewPager) findViewById(R.id.vpFacebookPagePosts);
        vpFacebookPagePosts.setAdapter(facebookPagePostsViewPagerAdapter);
        // Keeps up to 20 pages on each side attached, so fragments for nearby posts stay alive
        // while swiping.
        vpFacebookPagePosts.setOffscreenPageLimit(20);
        vpFacebookPagePosts.setCurrentItem(defaultSelectedItem);
        // The page-change listener is added only below, so the details for the starting page are
        // set here by hand.
        setSelectedFacebookPagePostDetails();

        vpFacebookPagePosts.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int selectedPosition) {
                setSelectedFacebookPagePostDetails();

                // Reaching the last page triggers loading more; with 25 posts, selecting position
                // 24 starts the next-page request.
                if ((selectedPosition + 1) == facebookPagePostsViewPagerAdapter.getCount()) {
                    getNextPageDataOfFacebookPagePosts();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        vpFacebookPagePosts.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the parent not to intercept touches that start on the pager, so swipes and
                // zoom gestures stay with it; returning false still lets the pager handle the
                // event.
                vpFacebookPagePosts.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        DisplayMetrics displayMetrics = FbbApplication.getDeviceScreenInfo();

        // The pager height is the screen height minus 130 dp when ads are removed, or minus 200 dp
        // when the banner panel needs room; at 1920 px and density 3 that is 1530 px or 1320 px.
        // The params object is the view's own, so changing its height takes effect at layout.
        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            int maxHeight = displayMetrics.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 130);
            log(maxHeight + " ==  max Height :   -- no ads ");
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vpFacebookPagePosts.getLayoutParams();
            layoutParams.height = maxHeight;
        } else {
            int maxHeight = displayMetrics.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 200);
            log(maxHeight + " ==  max Height :   -- with ads");
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vpFacebookPagePosts.getLayoutParams();
            layoutParams.height = maxHeight;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Banner ad views follow the activity lifecycle: resumed here, paused in onPause and
        // destroyed in onDestroy.
        if (admobAdView != null) {
            admobAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (admobAdView != null) {
            admobAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (admobAdView != null) {
            admobAdView.destroy();
        }
        if (audienceNetworkAdView != null) {
            audienceNetworkAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * OnClick methods for the button panel, the context menu button and the back button
     */
    public void onClick(View view) {
        // The view is made unclickable while its handler runs and made clickable again afterwards
        // in each case except back, which finishes the activity.
        view.setClickable(false);
        switch (view.getId()) {
            case R.id.llAddOrRemoveFavoriteButton:
                toggleFavoriteOfSelectedFacebookPagePost();
                view.setClickable(true);
                break;

            case R.id.llShareButton:
                shareSelectedFacebookPagePost();
                view.setClickable(true);
                break;

            case R.id.llOpenPostButton:
                openPostLinkOfSelectedFacebookPagePost();
                view.setClickable(true);
                break;

            case R.id.llEditImageButton:
                onEditFacebookPagePostImageClicked();
                view.setClickable(true);
                break;

            case R.id.imgShowContextMenuOfFacebookPagePost:
                showContextMenuOfFacebookPagePost();
                view.setClickable(true);
                break;

            case R.id.imgBackButton:
                setResultAndFinishActivity();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When the tutorial is up, the first back press only hides it.
        if (showcaseViewForPinchToZoomTutorial != null) {
            showcaseViewForPinchToZoomTutorial.hide();
            return;
        }
        setResultAndFinishActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Read back in onCreate and range-checked in initializeViewPagers before use.
            outState.putInt("CURRENT_VIEW_PAGER_INDEX", vpFacebookPagePosts.getCurrentItem());
        }
        log("onSaveInstanceState : " + outState);

        // super.onSaveInstanceState is intentionally not called
    }

    /**
     * The editor is not opened here; the flag makes setResultAndFinishActivity return the current
     * image's path for the caller to open.
     */
    private void onEditFacebookPagePostImageClicked() {
        openFacebookPagePostImageInEditor = true;
        setResultAndFinishActivity();
    }

    private void setResultAndFinishActivity() {
        // vpFacebookPagePosts is still null when the activity finishes early because the cache was
        // empty.
        if (vpFacebookPagePosts != null) {
            viewPagerIndexOnFinish = vpFacebookPagePosts.getCurrentItem();
        }

        // With no favorite changes and no edit request the caller gets RESULT_CANCELED and no
        // data.
        if (reloadFavoritesOnExit == false && openFacebookPagePostImageInEditor == false) {
            setResult(RESULT_CANCELED);
            finish();
            // Turns off the exit animation, matching FLAG_ACTIVITY_NO_ANIMATION set when the
            // activity is started.
            overridePendingTransition(0, 0);
            return;
        }

        Intent intentToReturn = new Intent();
        if (openFacebookPagePostImageInEditor) {
            // Looks up the post under the pager's current page to fetch the path of its original
            // image file.
            FacebookPagePost currentFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
            intentToReturn.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR, openFacebookPagePostImageInEditor);
            intentToReturn.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH, currentFacebookPagePost.getOriginalImageFile().getAbsolutePath());
        }

        if (reloadFavoritesOnExit) {
            intentToReturn.putExtra(RELOAD_FAVORITES_ON_EXIT, reloadFavoritesOnExit);
        }

        setResult(RESULT_OK, intentToReturn);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Shows the post's favorite count and switches the heart icon between filled and outlined
     * according to isAddedToFavorites.
     */
    public void updateAddOrRemoveFavoriteButton(FacebookPagePost facebookPagePost) {
        TextView tvFavoritesCount = (TextView) llAddOrRemoveFavoriteButton.getChildAt(1);
        tvFavoritesCount.setText(String.valueOf(facebookPagePost.getNumberOfFavorites()));

        if (facebookPagePost.isAddedToFavorites()) {
            ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
        } else {
            ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);
        }
    }

    public void toggleFavoriteOfSelectedFacebookPagePost() {
        // If the current page's fragment is not available from the adapter, the click does
        // nothing; otherwise the fragment does the toggle and reports progress and results through
        // the onToggleFavorite and onFavoriteWork callbacks.
        ViewFacebookPagePostFragmentForViewPager viewFacebookPagePostFragmentForViewPager = (ViewFacebookPagePostFragmentForViewPager) facebookPagePostsViewPagerAdapter.getFragmentFromCache(vpFacebookPagePosts.getCurrentItem());
        if (viewFacebookPagePostFragmentForViewPager == null) {
            return;
        }

        viewFacebookPagePostFragmentForViewPager.toggleFavoriteStatusOfFacebookPagePost();
    }

    public void shareSelectedFacebookPagePost() {
        FacebookPagePost selectedFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
        showShareMenuForFacebookPagePost(selectedFacebookPagePost);
    }


    public void openReadMoreUrlOfFacebookPagePost(FacebookPagePost facebookPagePost) {
        log("openReadMoreUrlOfFacebookPagePost : " + facebookPagePost);

        // Posts without read-more button text have nothing to open, so nothing happens.
        if (facebookPagePost.hasReadMoreButtonText() == false) {
            return;
        }

        FbbUtils.openWebsiteInBrowser(getApplicationContext(), facebookPagePost.getReadMoreUrlToOpen());
    }

    public void showContextMenuOfFacebookPagePost() {
        // The popup is anchored to the context-menu icon; only the report item has an action, and
        // every click is reported as handled.
        PopupMenu popup = new PopupMenu(this, imgShowContextMenuOfFacebookPagePost);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_facebook_page_post, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.menuFacebookPagePost_reportFile:
                        showReportFacebookPagePostDialog();
                        break;
                }
                return true;
            }
        });

        popup.show();
    }

    public void showReportFacebookPagePostDialog() {

        String reportWebsiteUrl = getResources().getString(R.string.report_spam_url);


        FacebookPagePost currentFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());

        // The report URL string is a template: its uniqueId and fbPostId placeholders are replaced
        // with the current post's ids before opening it in the browser.
        String url = reportWebsiteUrl.replace("@uniqueId@", currentFacebookPagePost.getUniqueId());

        url = url.replace("@fbPostId@", currentFacebookPagePost.getFacebookPostId());

        FbbUtils.openWebsiteInBrowser(this, url);
    }

    public void openPostLinkOfSelectedFacebookPagePost() {
        FacebookPagePost selectedFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());

        // Chooses where to go in a fixed order: a linked ErpUpdate first, then the read-more URL,
        // then the post's own URL.
        if (selectedFacebookPagePost.getLinkedErpUpdate() != null) {
            doErpUpdateAction(selectedFacebookPagePost.getLinkedErpUpdate());
            return;
        }

        if (selectedFacebookPagePost.hasReadMoreButtonText()) {
            openReadMoreUrlOfFacebookPagePost(selectedFacebookPagePost);
            return;
        }

        //if url contains "facebook.com" then open it as a facebook post

        if (selectedFacebookPagePost.getUrlToOpen().contains("facebook.com")) {
            // URLs containing facebook.com are handed to openFacebookPost together with the post
            // id; any other URL opens in the browser.
            FbbUtils.openFacebookPost(getApplicationContext(), selectedFacebookPagePost.getFacebookPostId(), selectedFacebookPagePost.getUrlToOpen());
        } else {
            FbbUtils.openWebsiteInBrowser(getApplicationContext(), selectedFacebookPagePost.getUrlToOpen());
        }
    }

    private void doErpUpdateAction(ErpUpdate erpUpdate) {
        // Only the two types below have an action; any other type is just logged.
        switch (erpUpdate.getType()) {
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER: {
                FbbUtils.openWebsiteInBrowser(getApplicationContext(), erpUpdate.getWebsiteLinkToOpen());
                break;
            }

            case OPEN_CUSTOM_APP_IN_PLAY_STORE: {
                FbbUtils.openGooglePlayListingOfApplication(getApplicationContext(), erpUpdate.getAppPackageNameToOpen());
                break;
            }

            default: {
                log("doErpUpdateAction : default ");
            }
        }

    }

    private void vaultGroupUpdated() {
        reloadFavoritesOnExit = true;
        setSelectedFacebookPagePostDetails();
    }

    /**
     * FLAG_ACTIVITY_NO_ANIMATION pairs with the overridePendingTransition(0, 0) used on finish, so
     * the screen opens and closes without animation.
     */
    public static Intent getIntentToStart(Context context) {
        Intent intent = new Intent(context, ViewFacebookPagePostsInViewPagerActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    public static Intent getIntentToStart(Context context, String uniqueId) {
        Intent intent = new Intent(context, ViewFacebookPagePostsInViewPagerActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // A null id leaves the extra out, so the pager opens on the saved index or the first post.
        if (uniqueId != null) {
            intent.putExtra(TRENDING_WORK_UNIQUE_ID, uniqueId);
        }

        return intent;
    }

    public static Intent getIntentToStart(Context context, FacebookPagePost facebookPagePost) {
        // A null post falls back to the Intent without a preselected post.
        if (facebookPagePost == null) {
            return getIntentToStart(context);
        }

        return getIntentToStart(context, facebookPagePost.getUniqueId());
    }


    /**
     * Refreshes the parts of the screen that depend on the current page: the position counter,
     * favorite button, hashtag title and the button-panel overlay.
     */
    private void setSelectedFacebookPagePostDetails() {
        FacebookPagePost selectedFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());

        if (tvCurrentItemPositionStatus != null) {
            // Shown 1-based; page index 2 of 25 posts reads 3/25.
            tvCurrentItemPositionStatus.setText((vpFacebookPagePosts.getCurrentItem() + 1) + "/" + facebookPagePostsViewPagerAdapter.getCount());
        }

        updateAddOrRemoveFavoriteButton(selectedFacebookPagePost);

        tvTitle.setText(HashtagManager.toHashtagString(selectedFacebookPagePost.getHashtags()));

        //file exists
        if (selectedFacebookPagePost.getOriginalImageFile().exists()) {
            ViewFacebookPagePostFragmentForViewPager viewFacebookPagePostFragmentForViewPager = (ViewFacebookPagePostFragmentForViewPager) facebookPagePostsViewPagerAdapter.getFragmentFromCache(vpFacebookPagePosts.getCurrentItem());

            if (viewFacebookPagePostFragmentForViewPager != null && viewFacebookPagePostFragmentForViewPager.isToggleFavoriteStatusInProgress) {
                flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
            } else {
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
            }
        } else {
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public int getSelectedViewPagerItemIndex() {
        // -1 until the pager has been set up.
        if (vpFacebookPagePosts == null) {
            return -1;
        }
        return vpFacebookPagePosts.getCurrentItem();
    }

    @Override
    public void onOriginalImageLoadingDoneForFacebookPagePost(FacebookPagePost facebookPagePost) {
        // Fragments for off-screen pages also report events, so each of these callbacks acts only
        // when the reported post equals the one currently shown.
        if (facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem()).equals(facebookPagePost) == false) {
            return;
        }

        flButtonPanelLoadingOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onOriginalImageLoadingErrorForFacebookPagePost(FacebookPagePost facebookPagePost) {
        log("onOriginalImageLoadingErrorForFacebookPagePost : " + facebookPagePost);

        if (facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem()).equals(facebookPagePost) == false) {
            return;
        }

        // A failed image load keeps the button panel covered, since sharing and editing need that
        // image.
        flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFavoriteWorkRemovedForFacebookPagePost(FacebookPagePost facebookPagePost, FavoriteWork favoriteWork) {
        if (facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem()).equals(facebookPagePost) == false) {
            return;
        }

        // The counts on the favorite button are refreshed and the caller will be told to reload
        // favorites.
        setSelectedFacebookPagePostDetails();
        reloadFavoritesOnExit = true;
    }

    @Override
    public void onToggleFavoriteTaskOfFacebookPagePostInProgress(FacebookPagePost facebookPagePost, boolean isLoadingInProgress) {
        if (facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem()).equals(facebookPagePost) == false) {
            return;
        }

        // Mirrors the fragment's toggle state on the overlay so the panel cannot be used while the
        // request runs.
        if (isLoadingInProgress) {
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        } else {
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onToggleFavoriteTaskOfFacebookPagePostDone(FacebookPagePost facebookPagePost, boolean isSuccess) {
        if (facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem()).equals(facebookPagePost) == false) {
            return;
        }

        flButtonPanelLoadingOverlay.setVisibility(View.GONE);
        // Set on every completed toggle, whether or not it succeeded.
        reloadFavoritesOnExit = true;
    }

    @Override
    public void onFavoriteWorkAddedForFacebookPagePost(FacebookPagePost facebookPagePost, FavoriteWork addedFavoriteWork) {
        if (facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem()).equals(facebookPagePost) == false) {
            return;
        }

        setSelectedFacebookPagePostDetails();
        reloadFavoritesOnExit = true;
    }

    @Override
    public void onReadMoreButtonClicked(FacebookPagePost facebookPagePost) {
        openReadMoreUrlOfFacebookPagePost(facebookPagePost);
    }

    @Override
    public void onCreateViewComplete(FbbFragment fragment, int index) {
        super.onCreateViewComplete(fragment, index);

        // Runs once the fragment for the start page exists, then tells the adapter about the two
        // pages before and after it; for a start index of 0 this passes -2 and -1, which this
        // method sends on unchecked.
        if (defaultSelectedItem == index && facebookPagePostsViewPagerAdapter != null) {
            facebookPagePostsViewPagerAdapter.notifyFragmentNearByBeforeFirst(defaultSelectedItem - 2);
            facebookPagePostsViewPagerAdapter.notifyFragmentNearByBefore(defaultSelectedItem - 1);
            facebookPagePostsViewPagerAdapter.notifyFragmentSelected(defaultSelectedItem);
            facebookPagePostsViewPagerAdapter.notifyFragmentNearByAfter(defaultSelectedItem + 1);
            facebookPagePostsViewPagerAdapter.notifyFragmentNearByAfterFirst(defaultSelectedItem + 2);
        }
    }

    private void getNextPageDataOfFacebookPagePosts() {
        // Does nothing when the manager reports no further pages or the device is offline.
        if (facebookPagePostsManager.hasNextPage() == false) {
            return;
        }


        if (BasicNetworkType.isConnectedToInternet(getApplicationContext()) == false) {
            return;
        }

        showNextPageLoadingIndicator();
        // Captured before the request so the callback knows the old last index after the list
        // grows.
        final int currentTotalNumberOfItems = facebookPagePostsViewPagerAdapter.getCount();

        currentExecuteApiRequestAsyncTask = facebookPagePostsManager.getNextPageFromServer(new FacebookPagePostsManager.GetAllFacebookPagePostsListener() {
            @Override
            public void onGetAllFacebookPagePostsSuccessful(ArrayList<FacebookPagePost> getAllFacebookPagePostsResponse, int currentPage, int maxAvailablePage) {
                if (isFinishing()) {
                    return;
                }

                hideNextPageLoadingIndicator();

                // Refilled in place because the adapter holds this same list object.
                facebookPagePostsToList.clear();
                facebookPagePostsToList.addAll(facebookPagePostsManager.getFacebookPagePostsInCache());

                // With 25 posts before the request this passes 24, the page the user is on when
                // loading starts.
                facebookPagePostsViewPagerAdapter.notifyChangeInPosition(currentTotalNumberOfItems - 1);
                currentExecuteApiRequestAsyncTask = null;

                // After 500 ms the current page and its neighbours are notified again and the
                // details refreshed, so the counter moves from 25/25 to the new total.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        facebookPagePostsViewPagerAdapter.notifyFragmentNearByBefore(vpFacebookPagePosts.getCurrentItem() - 1);
                        facebookPagePostsViewPagerAdapter.notifyFragmentSelected(vpFacebookPagePosts.getCurrentItem());
                        facebookPagePostsViewPagerAdapter.notifyFragmentNearByAfter(vpFacebookPagePosts.getCurrentItem() + 1);
                        setSelectedFacebookPagePostDetails();
                    }
                }, 500);
            }

            @Override
            public void onGetAllFacebookPagePostsError(String errorMessage) {
                hideNextPageLoadingIndicator();
                FbbUtils.showShortToast(getApplicationContext(), "Error loading next page data : " + errorMessage);
                currentExecuteApiRequestAsyncTask = null;
            }
        });
    }

    /**
     * Set by showNextPageLoadingIndicator and cleared by hideNextPageLoadingIndicator.
     */
    boolean isLoadingNextPage = false;

    private void showNextPageLoadingIndicator() {
        isLoadingNextPage = true;
        flLoadingNextPageIndicator.setVisibility(View.VISIBLE);
    }

    private void hideNextPageLoadingIndicator() {
        isLoadingNextPage = false;
        flLoadingNextPageIndicator.setVisibility(View.GONE);
    }


    private void showShareMenuForFacebookPagePost(final FacebookPagePost facebookPagePost) {

        // The sheet starts from an empty menu; SimpleShareMenuFactory fills it after build and
        // before show, and clicks are matched back to a share entry by item id.
        BottomSheet shareMenu = new BottomSheet.Builder(this)
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (facebookPagePost == null) {
                            return true;
                        }

                        log("onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + facebookPagePost);

                        SimpleShareMenuFactory.ShareMenuEntry selectedMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());

                        if (selectedMenuEntry != null) {
                            // Both branches pass the same image path and sharing message;
                            // isHandledWithinWhatsTools chooses between shareImage and
                            // handleShareClickForImage, and an id with no matching entry does
                            // nothing.
                            if (selectedMenuEntry.isHandledWithinWhatsTools == false) {
                                selectedMenuEntry.shareImage(getApplicationContext(), facebookPagePost.getOriginalImageFile().getAbsolutePath(), facebookPagePost.getSharingMessage(), true);
                            } else {
                                selectedMenuEntry.handleShareClickForImage(getApplicationContext(), facebookPagePost.getOriginalImageFile().getAbsolutePath(), facebookPagePost.getSharingMessage(), true);
                            }
                        }

                        return true;
                    }
                })
                .title("Share Trending Image")
                .build();

        Menu menu = shareMenu.getMenu();

        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menu);

        shareMenu.show();
    }

    /**
     * Banner ad related Methods
     * ----------------------
     */

    private void startLoadingBannerAds() {
        // The ad panel is hidden when ads are removed or the device is offline; otherwise
        // AdNetworkManager picks which network loads the banner.
        if (isFinishing()) {
            return;
        }

        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
            return;
        }

        if (BasicNetworkType.isConnectedToInternet(getApplicationContext()) == false) {
            findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
            return;
        }

        if (AdNetworkManager.getBannerAdNetworkToUse(this) == AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            loadAudienceNetworkBannerAds();
        } else {
            loadAdmobBannerAds();
        }
    }

    /**
     * Created only by loadAudienceNetworkBannerAds and destroyed in onDestroy.
     */
    com.facebook.ads.AdView audienceNetworkAdView;

    private void loadAudienceNetworkBannerAds() {
        // Skips the call while a load started by either network has not failed.
        if (isAdmobAdViewLoadingStarted) {
            return;
        }

        // The panel views and the ad view are looked up and created only on the first call; a
        // retry after an error reuses them.
        if (admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);

            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);

            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);

            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

            audienceNetworkAdView = new com.facebook.ads.AdView(this, AudienceNetworkInfo.getBannerInFacebookPagesViewPagerActivity(), AdSize.RECTANGLE_HEIGHT_250);

            admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
        }

        isAdmobAdViewLoadingStarted = true;

        // The panel starts slightly faded and shifted 30 px right; onAdLoaded animates it to full
        // opacity and its resting position over 300 ms.
        admobAdViewPanel.setAlpha(0.9f);
        admobAdViewPanel.setTranslationX(30);
        gpbAdmobAdView.setVisibility(View.VISIBLE);
        log("audienceNetwork loadAd");
        audienceNetworkAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                log("audienceNetwork onAdFailedToLoad : " + adError.getErrorMessage());
                if (isFinishing()) {
                    return;
                }
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                // Cleared so a later call can start a new load.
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

                admobAdViewPanel.animate().setDuration(300).alpha(1f).translationX(0);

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

    private void loadAdmobBannerAds() {
        if (isAdmobAdViewLoadingStarted) {
            return;
        }

        // Same one-time setup as the Audience Network path, but creating an AdMob AdView with the
        // large size and this screen's ad unit id.
        if (admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);

            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);

            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);

            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

            admobAdView = new AdView(this);
            admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
            admobAdView.setAdUnitId(AdmobInfo.getBannerInFacebookPagesViewPagerActivity());

            admobAdViewPanelAdContainer.addView(admobAdView, 0);
        }

        isAdmobAdViewLoadingStarted = true;

        admobAdViewPanel.setAlpha(0.9f);
        admobAdViewPanel.setTranslationX(30);

        // The request registers the test device id from AdmobInfo before loading.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdmobInfo.getTestDeviceId()).build();
        admobAdView.loadAd(adRequest);
        gpbAdmobAdView.setVisibility(View.VISIBLE);
        log("admob loadAd");
        admobAdView.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                log("admob onAdLoaded");

                if (isFinishing()) {
                    return;
                }

                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);

                admobAdViewPanel.animate().setDuration(300).alpha(1f).translationX(0);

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

                // Cleared so a later call can start a new load.
                isAdmobAdViewLoadingStarted = false;
            }
        });
    }


}
