/*
 * Shows the cached trending works as pages in a ViewPager. A button panel lets the user favorite,
 * share or edit the selected work, and the screen also has a position counter, a one-time
 * pinch-to-zoom tutorial and a banner ad. Setup runs in a fixed order: views, then buttons (which
 * also fetch the TrendingWorksManager), then text views, then the pager, which reads that manager;
 * the tutorial and ads follow 500 ms later. Page fragments report image loading and favorite
 * toggling back through the listener methods, which touch the panel only when the report concerns
 * the page on screen. Reaching the last page fetches the next server page and refills the shared
 * list, and the back button, back key and edit button all leave through
 * setResultAndFinishActivity.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.content.Context;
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
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.TrendingWorksViewPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AudienceNetworkInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TrendingWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ViewTrendingWorkFragmentForViewPager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

public class ViewTrendingWorksInViewPagerActivity extends FbbAppCompatActivity implements
        View.OnClickListener,
        ViewTrendingWorkFragmentForViewPager.ViewTrendingWorkFragmentForViewPagerListener {


    /**
     * Intent extra key holding the unique id of the work to open first; read in
     * initializeViewPagers.
     */
    public static final String TRENDING_WORK_UNIQUE_ID = "TRENDING_WORK_UNIQUE_ID";
    /**
     * Result extra key, present and true only when reloadFavoritesOnExit was set at finish.
     */
    public static final String RELOAD_FAVORITES_ON_EXIT = "RELOAD_FAVORITES_ON_EXIT";
    /**
     * Pager index at the moment of finishing, written by setResultAndFinishActivity; static so it
     * outlives this instance, and -1 until a finish happens with the pager built.
     */
    public static int viewPagerIndexOnFinish = -1;

    ViewPager vpTrendingWorks;
    ViewGroup llAddOrRemoveFavoriteButton;
    View llShareButton;
    View llEditImageButton;
    TextView tvTitle;
    ArrayList<TrendingWork> trendingWorksToList;
    TrendingWorksViewPagerAdapter trendingWorksViewPagerAdapter;
    TrendingWorksManager trendingWorksManager;
    View flButtonPanelLoadingOverlay;
    View flLoadingNextPageIndicator;
    TextView tvCurrentItemPositionStatus;
    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR = "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR";
    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH = "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH";
    /**
     * Set only by the edit button; makes the result carry the current work's image path.
     */
    boolean openTrendingWorkImageInEditor = false;
    /**
     * Set by the favorite callbacks; together with the flag above it decides between RESULT_OK and
     * RESULT_CANCELED.
     */
    boolean reloadFavoritesOnExit = false;
    /**
     * Index shown first: the position of the intent's work in the list, or 0 when there is no id
     * or the work is not found.
     */
    int defaultSelectedItem;
    private ShowcaseView showcaseViewForPinchToZoomTutorial;
    AdView admobAdView;
    com.facebook.ads.AdView audienceNetworkAdView;

    LinearLayout admobAdViewPanelAdContainer;
    View admobAdViewPanel;
    TextView tvAdViewErrorMessage;
    GoogleProgressBar gpbAdmobAdView;
    /**
     * Guards against starting a second banner load; shared by both ad networks and cleared only
     * when a load fails.
     */
    boolean isAdmobAdViewLoadingStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_trending_works_in_view_pager);
        reloadFavoritesOnExit = false;
        // defaultSelectedItem still holds its default 0 here, since initialize assigns it later.
        log("onCreate : " + defaultSelectedItem);
        initialize();
    }

    /**
     * Holds the running next-page request and is cleared when that request succeeds or fails.
     */
    FbbApi.ExecuteApiRequestAsyncTask currentExecuteApiRequestAsyncTask;


    /**
     * Preference key recording that the tutorial was shown; a different suffix is a different key,
     * which reads as false and shows the tutorial again.
     */
    String IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP = "IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP" + "_" + 8;

    /**
     * True while the next-page indicator is visible; set and cleared only by the show and hide
     * helpers below.
     */
    boolean isLoadingNextPage = false;

    @Override
    protected void initialize() {
        // Order matters: initializeButtons obtains trendingWorksManager, which
        // initializeViewPagers reads, and initializeViewPagers may finish the activity when the
        // cache is empty.
        initializeVariables();
        initializeButtons();
        initializeTextViews();
        initializeViewPagers();
        // The isFinishing check stops the tutorial and ads when the activity was finished in the
        // meantime, for example by the empty-cache path.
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


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // admobAdView exists only after the AdMob path created it, so the null checks here and
        // below cover the Audience Network path and the no-ads path.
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
        // Each ad view that was created is destroyed before the activity itself.
        if (audienceNetworkAdView != null) {
            audienceNetworkAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The flag is saved before the tutorial is built, so it will not show again even if the
     * activity dies while it is visible; the null check below stops a second overlay within this
     * instance.
     */
    private void showPinchToZoomTutorialIfRequired() {
        if (FbbUtils.getBooleanFromSharedPreferences(this, IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, false)) {
            return;
        }
        if (showcaseViewForPinchToZoomTutorial != null) {
            return;
        }
        FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true);

        // Points the highlight at the horizontal center, one third down the screen; on a 1080 by
        // 1920 screen that is (540, 640).
        Target viewTarget = new Target() {
            @Override
            public Point getPoint() {
                final DisplayMetrics deviceScreenInfo = FbbApplication.getDeviceScreenInfo();
                int x = deviceScreenInfo.widthPixels / 2;
                int y = deviceScreenInfo.heightPixels / 3;
                return new Point(x, y);
            }
        };

        // blockAllTouches keeps the pager from reacting while the tutorial is up; hiding it, by
        // its button or by the back key in onBackPressed, clears the field so back works normally
        // again.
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
                        // Saves the flag again, repeating the save done before the build.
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
        // Moves the dismiss button into a 120 by 40 dp box, vertically centered at the left edge,
        // with a 30 dp margin on every side.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(getApplicationContext(), 120), FbbUtils.convertDpToPixels(this, 40));
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int margin = FbbUtils.convertDpToPixels(this, 30);
        lps.setMargins(margin, margin, margin, margin);
        showcaseViewForPinchToZoomTutorial.setButtonPosition(lps);
    }

    @Override
    protected void initializeButtons() {
        // The manager is fetched here rather than in initializeVariables, and initializeViewPagers
        // depends on it being set first.
        trendingWorksManager = TrendingWorksManager.getInstance(getApplicationContext());
        llAddOrRemoveFavoriteButton = (ViewGroup) findViewById(R.id.llAddOrRemoveFavoriteButton);
        llAddOrRemoveFavoriteButton.setOnClickListener(this);
        llShareButton = findViewById(R.id.llShareButton);
        llShareButton.setOnClickListener(this);
        llEditImageButton = findViewById(R.id.llEditImageButton);
        llEditImageButton.setOnClickListener(this);
        findViewById(R.id.imgBackButton).setOnClickListener(this);
    }

    @Override
    protected void initializeVariables() {

        // Overlay that covers the button panel while the current image is unavailable or a
        // favorite toggle is running.
        flButtonPanelLoadingOverlay = findViewById(R.id.flButtonPanelLoadingOverlay);
        flLoadingNextPageIndicator = findViewById(R.id.flLoadingNextPageIndicator);
    }



    @Override
    protected void initializeTextViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvCurrentItemPositionStatus = (TextView) findViewById(R.id.tvCurrentItemPositionStatus);
    }

    @Override
    protected void initializeViewPagers() {
        // Copies the cache into a new list; this same instance is refilled in place when the next
        // page arrives.
        trendingWorksToList = new ArrayList<>();
        trendingWorksToList.addAll(trendingWorksManager.getTrendingWorksInCache());
        // With nothing to show, the activity finishes at once; vpTrendingWorks is still null, so
        // setResultAndFinishActivity skips the index and returns RESULT_CANCELED.
        if (trendingWorksToList.size() == 0) {
            setResultAndFinishActivity();
            return;
        }
        trendingWorksViewPagerAdapter = new TrendingWorksViewPagerAdapter(getSupportFragmentManager(), trendingWorksToList);
        defaultSelectedItem = -1;
        if (getIntent() != null) {
            if (getIntent().hasExtra(TRENDING_WORK_UNIQUE_ID)) {
                String uniqueId = getIntent().getStringExtra(TRENDING_WORK_UNIQUE_ID);
                if (uniqueId != null) {
                    TrendingWork trendingWorkFromCache = trendingWorksManager.getTrendingWorkFromCache(uniqueId);
                    // indexOf gives -1 when the work returned for this id is not in the list, and
                    // the check below turns that into 0.
                    defaultSelectedItem = trendingWorksToList.indexOf(trendingWorkFromCache);
                }
            }
        }
        if (defaultSelectedItem == -1) {
            defaultSelectedItem = 0;
        }

        vpTrendingWorks = (ViewPager) findViewById(R.id.vpTrendingWorks);

        vpTrendingWorks.setAdapter(trendingWorksViewPagerAdapter);
        // Keeps up to 20 pages on each side alive, so fragments that are not current can still
        // report events; the callbacks below filter them by the current item.
        vpTrendingWorks.setOffscreenPageLimit(20);
        vpTrendingWorks.setCurrentItem(defaultSelectedItem);

        // Called once directly, since the page listener is added only afterwards and does not fire
        // for the initial item.
        setSelectedTrendingWorkDetails();
        vpTrendingWorks.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelectedTrendingWorkDetails();
                // Fires on the last page: with 20 items, selecting position 19 requests the next
                // page.
                if ((position + 1) == trendingWorksViewPagerAdapter.getCount()) {
                    getNextPageDataOfTrendingWorks();
                }
            }
        });
        vpTrendingWorks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent from intercepting touches so swipes and gestures reach the
                // pager; returning false leaves the pager's normal handling in place.
                vpTrendingWorks.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        final DisplayMetrics deviceScreenInfo = FbbApplication.getDeviceScreenInfo();

        // Leaves 130 dp for the surrounding views without ads and 200 dp with the banner panel; if
        // 130 dp is 390 px on a 1920 px tall screen, the pager gets 1530 px. The cast needs the
        // pager's parent to be a LinearLayout.
        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            int maxHeight = deviceScreenInfo.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 130);
            log(maxHeight + " ==  max Height :   -- no ads ");
            ((LinearLayout.LayoutParams) vpTrendingWorks.getLayoutParams()).height = maxHeight;
        } else {
            int maxHeight = deviceScreenInfo.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 200);
            log(maxHeight + " ==  max Height :   -- with ads");

            ((LinearLayout.LayoutParams) vpTrendingWorks.getLayoutParams()).height = maxHeight;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onClick(View v) {
        // Disables the view first to block repeat taps. The three panel buttons are re-enabled
        // right after their action, while the back button stays disabled because the activity is
        // finishing.
        v.setClickable(false);
        switch (v.getId()) {
            case R.id.imgBackButton:
                setResultAndFinishActivity();
                break;
            case R.id.llAddOrRemoveFavoriteButton:
                toggleFavoriteOfSelectedTrendingWork();
                v.setClickable(true);
                break;
            case R.id.llShareButton:
                shareSelectedTrendingWork();
                v.setClickable(true);
                break;
            case R.id.llEditImageButton:
                onEditTrendingWorkImageClicked();
                v.setClickable(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides an open tutorial.
        if (showcaseViewForPinchToZoomTutorial != null) {
            showcaseViewForPinchToZoomTutorial.hide();
            return;
        }
        setResultAndFinishActivity();
    }

    private void onEditTrendingWorkImageClicked() {
        // setResultAndFinishActivity reads this flag and attaches the current image's path.
        openTrendingWorkImageInEditor = true;
        setResultAndFinishActivity();
    }

    private void setResultAndFinishActivity() {
        // Null only when the activity finished from the empty-cache path, before the pager was
        // found.
        if (vpTrendingWorks != null) {
            viewPagerIndexOnFinish = vpTrendingWorks.getCurrentItem();
        }
        // RESULT_OK when favorites changed or editing was requested, with each flag adding its own
        // extra; otherwise RESULT_CANCELED with no data. Both paths turn off the exit animation.
        if (reloadFavoritesOnExit || openTrendingWorkImageInEditor) {
            Intent resultIntent = new Intent();
            if (openTrendingWorkImageInEditor) {
                TrendingWork trendingWorkAtPosition = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
                resultIntent.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR, openTrendingWorkImageInEditor);
                // Passes the absolute path of the original image file of the page on screen.
                resultIntent.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH, trendingWorkAtPosition.getOriginalImageFile().getAbsolutePath());
            }
            if (reloadFavoritesOnExit) {
                resultIntent.putExtra(RELOAD_FAVORITES_ON_EXIT, reloadFavoritesOnExit);
            }
            setResult(RESULT_OK, resultIntent);
            finish();
            overridePendingTransition(0, 0);
        } else {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Relies on the panel's layout: child 0 must be the ImageView and child 1 the TextView showing
     * the favorites count, or these casts fail.
     */
    public void updateAddOrRemoveFavoriteButton(TrendingWork trendingWork) {
        ((TextView) llAddOrRemoveFavoriteButton.getChildAt(1)).setText(String.valueOf(trendingWork.getNumberOfFavorites()));
        // Filled heart when favorited, outline otherwise.
        if (trendingWork.isAddedToFavorites()) {
            ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
        } else {
            ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);
        }
    }

    public void toggleFavoriteOfSelectedTrendingWork() {
        // The fragment cache may not hold the current page, and then the tap does nothing.
        // Otherwise the fragment runs the toggle and reports back through the listener callbacks.
        ViewTrendingWorkFragmentForViewPager fragment = (ViewTrendingWorkFragmentForViewPager) trendingWorksViewPagerAdapter.getFragmentFromCache(vpTrendingWorks.getCurrentItem());
        if (fragment == null) {
            return;
        }
        fragment.toggleFavoriteStatusOfTrendingWork();
    }

    public void shareSelectedTrendingWork() {
        // Shares whichever work is on screen at the moment of the tap.
        showShareMenuForTrendingWork(this.trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(this.vpTrendingWorks.getCurrentItem()));
    }


    /**
     * Marks favorites for reload on exit and refreshes the panel.
     */
    private void vaultGroupUpdated() {
        reloadFavoritesOnExit = true;
        setSelectedTrendingWorkDetails();
    }


    /**
     * All three builders turn off the start animation; this one carries no id, so the first item
     * opens.
     */
    public static Intent getIntentToStart(Context context) {
        Intent intent = new Intent(context, ViewTrendingWorksInViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * A null id adds no extra, which also opens the first item.
     */
    public static Intent getIntentToStart(Context context, String trendingWorkUniqueId) {
        Intent intent = new Intent(context, ViewTrendingWorksInViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (trendingWorkUniqueId != null) {
            intent.putExtra(TRENDING_WORK_UNIQUE_ID, trendingWorkUniqueId);
        }
        return intent;
    }

    /**
     * Falls back to the id-less intent for a null work.
     */
    public static Intent getIntentToStart(Context context, TrendingWork trendingWork) {
        if (trendingWork == null) {
            return getIntentToStart(context);
        }
        return getIntentToStart(context, trendingWork.getUniqueId());
    }

    /**
     * Refreshes the counter, favorite button and hashtag title for the current page. The counter
     * is one-based, so the item at index 4 of 25 shows 5/25.
     */
    private void setSelectedTrendingWorkDetails() {
        TrendingWork selectedTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        if (tvCurrentItemPositionStatus != null) {
            tvCurrentItemPositionStatus.setText(((vpTrendingWorks.getCurrentItem() + 1) + "/" + trendingWorksViewPagerAdapter.getCount()));

        }
        updateAddOrRemoveFavoriteButton(selectedTrendingWork);
        tvTitle.setText(HashtagManager.toHashtagString(selectedTrendingWork.getHashtags()));
        // The panel stays covered while the original image file is absent; once the file exists,
        // it is covered only while this page's fragment is toggling a favorite.
        if (selectedTrendingWork.getOriginalImageFile().exists()) {
            ViewTrendingWorkFragmentForViewPager fragment = (ViewTrendingWorkFragmentForViewPager) trendingWorksViewPagerAdapter.getFragmentFromCache(vpTrendingWorks.getCurrentItem());
            if (fragment != null && fragment.isToggleFavoriteStatusInProgress) {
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
        // Returns -1 before the pager exists, otherwise its current index.
        if (vpTrendingWorks == null) {
            return -1;
        }
        return vpTrendingWorks.getCurrentItem();
    }

    @Override
    public void onOriginalImageLoadingDoneForTrendingWork(TrendingWork trendingWork) {
        TrendingWork currentItemTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        // Uncovers the panel only for the page on screen; loads that finish on offscreen pages are
        // ignored.
        if (currentItemTrendingWork.equals(trendingWork)) {
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOriginalImageLoadingErrorForTrendingWork(TrendingWork trendingWork) {
        log("onOriginalImageLoadingErrorForTrendingWork : " + trendingWork);
        TrendingWork currentItemTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        // A failed load on the page on screen keeps the panel covered.
        if (currentItemTrendingWork.equals(trendingWork)) {
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFavoriteWorkRemovedForTrendingWork(TrendingWork trendingWork, FavoriteWork favoriteWork) {
        TrendingWork currentItemTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        // Events from other pages are ignored; for the current page the panel is redrawn and
        // favorites are marked for reload.
        if (!currentItemTrendingWork.equals(trendingWork)) {
            return;
        }
        setSelectedTrendingWorkDetails();
        reloadFavoritesOnExit = true;
    }

    @Override
    public void onToggleFavoriteTaskOfTrendingWorkInProgress(TrendingWork trendingWork, boolean isToggleFavoriteStatusInProgress) {
        TrendingWork currentItemTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        if (!currentItemTrendingWork.equals(trendingWork)) {
            return;
        }
        // Mirrors the fragment's in-progress state onto the overlay.
        if (isToggleFavoriteStatusInProgress) {
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        } else {
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onToggleFavoriteTaskOfTrendingWorkDone(TrendingWork trendingWork, boolean isToggleSuccessful) {
        TrendingWork currentItemTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        if (!currentItemTrendingWork.equals(trendingWork)) {
            return;
        }
        // Marks a reload whether or not the toggle succeeded.
        flButtonPanelLoadingOverlay.setVisibility(View.GONE);
        reloadFavoritesOnExit = true;
    }

    @Override
    public void onFavoriteWorkAddedForTrendingWork(TrendingWork trendingWork, FavoriteWork favoriteWork) {
        TrendingWork currentItemTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        if (!currentItemTrendingWork.equals(trendingWork)) {
            return;
        }
        setSelectedTrendingWorkDetails();
        reloadFavoritesOnExit = true;
    }

    @Override
    public void onCreateViewComplete(FbbFragment fragment, int position) {
        super.onCreateViewComplete(fragment, position);
        // Once the view of the first visible page exists, notifies the adapter about that page and
        // the two positions on each side of it. The values are passed unchecked, so for item 0
        // they run from -2 to 2.
        if (defaultSelectedItem == position) {
            if (trendingWorksViewPagerAdapter != null) {
                trendingWorksViewPagerAdapter.notifyFragmentNearByBeforeFirst(defaultSelectedItem - 2);
                trendingWorksViewPagerAdapter.notifyFragmentNearByBefore(defaultSelectedItem - 1);
                trendingWorksViewPagerAdapter.notifyFragmentSelected(defaultSelectedItem);
                trendingWorksViewPagerAdapter.notifyFragmentNearByAfter(defaultSelectedItem + 1);
                trendingWorksViewPagerAdapter.notifyFragmentNearByAfterFirst(defaultSelectedItem + 2);
            }
        }
    }

    private void getNextPageDataOfTrendingWorks() {
        // Without a further page or a connection no request is made, and the user stays on the
        // last page.
        if (!trendingWorksManager.hasNextPage()) {
            return;
        }
        if (!BasicNetworkType.isConnectedToInternet(getApplicationContext())) {
            return;
        }
        showNextPageLoadingIndicator();
        // Count before the request, e.g. 20, so position 19, the old last page, is the one
        // reported as changed.
        final int currentTotalNumberOfItems = trendingWorksViewPagerAdapter.getCount();
        currentExecuteApiRequestAsyncTask = trendingWorksManager.getNextPageFromServer(new TrendingWorksManager.GetAllTrendingWorksListener() {
            @Override
            public void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> trendingWorks, int totalCount, int pages) {
                if (isFinishing()) {
                    return;
                }
                hideNextPageLoadingIndicator();
                // Refilled in place rather than replaced, so the list instance handed to the
                // adapter's constructor is the one that changes.
                trendingWorksToList.clear();
                trendingWorksToList.addAll(trendingWorksManager.getTrendingWorksInCache());
                trendingWorksViewPagerAdapter.notifyChangeInPosition(currentTotalNumberOfItems - 1);
                currentExecuteApiRequestAsyncTask = null;

                // After 500 ms the pages around the current one are notified again and the panel
                // is refreshed, so the counter shows the new total.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        trendingWorksViewPagerAdapter.notifyFragmentNearByBefore(vpTrendingWorks.getCurrentItem() - 1);
                        trendingWorksViewPagerAdapter.notifyFragmentSelected(vpTrendingWorks.getCurrentItem());
                        trendingWorksViewPagerAdapter.notifyFragmentNearByAfter(vpTrendingWorks.getCurrentItem() + 1);
                        setSelectedTrendingWorkDetails();
                    }
                }, 500);
            }

            @Override
            public void onGetAllTrendingWorksError(String message) {
                // A failure only hides the indicator and shows a toast; selecting the last page
                // again makes a new attempt.
                hideNextPageLoadingIndicator();
                FbbUtils.showShortToast(getApplicationContext(), "Error loading next page data : " + message);
                currentExecuteApiRequestAsyncTask = null;
            }
        });
    }


    private void showNextPageLoadingIndicator() {
        isLoadingNextPage = true;
        flLoadingNextPageIndicator.setVisibility(View.VISIBLE);
    }

    private void hideNextPageLoadingIndicator() {
        isLoadingNextPage = false;
        flLoadingNextPageIndicator.setVisibility(View.GONE);
    }

    private void showShareMenuForTrendingWork(final TrendingWork trendingWork) {
        // Starts from an empty menu, which SimpleShareMenuFactory fills before the sheet is shown.
        BottomSheet bottomSheet = new BottomSheet.Builder(this)
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // A null work consumes the click with no action.
                        if (trendingWork == null) {
                            return true;
                        }
                        log("onMenuItemClick : " + item.getItemId() + ",," + item.getTitle() + " --- " + trendingWork);
                        // Maps the item id back to its entry, and unknown ids do nothing. Entries
                        // flagged isHandledWithinWhatsTools go through handleShareClickForImage,
                        // others through shareImage, both with the image path and the sharing
                        // message.
                        SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(item.getItemId());
                        if (shareMenuEntry != null) {
                            if (!shareMenuEntry.isHandledWithinWhatsTools) {
                                shareMenuEntry.shareImage(getApplicationContext(), trendingWork.getOriginalImageFile().getAbsolutePath(), trendingWork.getSharingMessage(), true);
                            } else {
                                shareMenuEntry.handleShareClickForImage(getApplicationContext(), trendingWork.getOriginalImageFile().getAbsolutePath(), trendingWork.getSharingMessage(), true);
                            }
                        }
                        return true;
                    }
                })
                .title("Share Trending Image")
                .build();
        Menu menuObject = bottomSheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menuObject);
        bottomSheet.show();
    }

    private void startLoadingBannerAds() {
        if (isFinishing()) {
            return;
        }
        // The panel is hidden when ads are removed, matching the taller pager set in
        // initializeViewPagers, or when offline; no later retry happens here.
        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
            return;
        }
        if (!BasicNetworkType.isConnectedToInternet(getApplicationContext())) {
            findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
            return;
        }

        // AdNetworkManager chooses the network; any choice other than Audience Network falls back
        // to AdMob.
        AdNetworkManager.AdNetwork adNetworkToUse = AdNetworkManager.getBannerAdNetworkToUse(this);
        if (adNetworkToUse == AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            loadAudienceNetworkBannerAds();
        } else {
            loadAdmobBannerAds();
        }
    }

    private void loadAudienceNetworkBannerAds() {
        // One load at a time; the flag stays set after a success, so a load that worked is not
        // started again.
        if (isAdmobAdViewLoadingStarted) {
            return;
        }
        // Views and the ad view are created only on the first call; a later call after a failure
        // reuses them.
        if (admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

            audienceNetworkAdView = new com.facebook.ads.AdView(this, AudienceNetworkInfo.getBannerInTrendingWorksViewPagerActivity(), AdSize.RECTANGLE_HEIGHT_250);

            admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
        }
        isAdmobAdViewLoadingStarted = true;
        // Starts slightly faded and shifted 30 px right; onAdLoaded animates to full opacity and
        // no offset over 300 ms.
        admobAdViewPanel.setAlpha(0.9f);
        admobAdViewPanel.setTranslationX(30);


        gpbAdmobAdView.setVisibility(View.VISIBLE);
        log("audienceNetwork loadAd");
        // The listener is attached before loadAd, so the load result reaches it.
        audienceNetworkAdView.setAdListener(new AdListener() {

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                log("audienceNetwork onAdFailedToLoad : " + adError.getErrorMessage());
                if (isFinishing()) {
                    return;
                }
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                // Clearing the flag lets a later call try again.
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
                admobAdViewPanel.animate().setDuration(300).alpha(1).translationX(0);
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
        if (admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

            // Size and unit id are set once, before the view is added at the top of the container.
            admobAdView = new AdView(this);
            admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
            admobAdView.setAdUnitId(AdmobInfo.getBannerInTrendingWorksViewPagerActivity());

            admobAdViewPanelAdContainer.addView(admobAdView, 0);
        }
        isAdmobAdViewLoadingStarted = true;
        admobAdViewPanel.setAlpha(0.9f);
        admobAdViewPanel.setTranslationX(30);

        // The request registers the test device id from AdmobInfo.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdmobInfo.getTestDeviceId())
                .build();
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
                admobAdViewPanel.animate().setDuration(300).alpha(1).translationX(0);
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
                // As in the Audience Network path, a failure clears the guard so a later call can
                // retry.
                isAdmobAdViewLoadingStarted = false;
            }
        });
    }

}
