/*
 * Shows the user's cached favourite works as swipeable pages and lets the user share, edit or
 * un-favourite the page on screen. The activity builds the pager from a copy of the cached list,
 * opens it on the work whose unique id came in the start intent, and refreshes the title, position
 * counter, favourite button and loading overlay whenever the page changes. Removing a favourite or
 * choosing edit only sets flags; these are turned into the activity result when it finishes. After
 * a short delay it may show a one-time pinch-to-zoom tutorial and load a banner ad from whichever
 * network the ad manager picks.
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
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.FavoriteWorksViewPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AudienceNetworkInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.FavoriteWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ViewFavoriteWorkFragmentForViewPager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

public class ViewFavoriteWorksInViewPagerActivity extends FbbAppCompatActivity implements View.OnClickListener, ViewFavoriteWorkFragmentForViewPager.ViewFavoriteWorkFragmentForViewPagerListener {


    /**
     * Extra key for the unique id of the work to open on; read in initializeViewPagers and written
     * by getIntentToStart.
     */
    public static final String TRENDING_WORK_UNIQUE_ID = "TRENDING_WORK_UNIQUE_ID";
    public static final String RELOAD_FAVORITES_ON_EXIT = "RELOAD_FAVORITES_ON_EXIT";
    /**
     * The stored key values differ from the constant names, so code reading the result must use
     * these constants rather than retyping the names.
     */
    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR = "OPEN_FAVORITE_WORK_IN_EDITOR";
    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH = "OPEN_FAVORITE_WORK_IN_EDITOR_FILE_ABSOLUTE_PATH";


    FavoriteWorksViewPagerAdapter favoriteWorksViewPagerAdapter;
    ViewPager vpFavoriteWorks;

    /**
     * Snapshot of the cached favourites taken when the pager is built; the adapter pages over this
     * list, so later cache changes do not reach the pager on their own.
     */
    ArrayList<FavoriteWork> favoriteWorksToList;

    AdView admobAdView;

    View admobAdViewPanel;
    GoogleProgressBar gpbAdmobAdView;
    LinearLayout admobAdViewPanelAdContainer;
    TextView tvAdViewErrorMessage;
    /**
     * One guard for both ad networks: set when a load starts and cleared only on a failed load, so
     * a second load is refused while one is running or after one has succeeded.
     */
    boolean isAdmobAdViewLoadingStarted;

    com.facebook.ads.AdView audienceNetworkAdView;


    ViewGroup llAddOrRemoveFavoriteButton;

    View llShareButton;
    View llEditImageButton;
    View flButtonPanelLoadingOverlay;
    View flLoadingNextPageIndicator;


    /**
     * Set by the edit button; makes setResultAndFinishActivity return RESULT_OK with the image
     * path.
     */
    boolean openFavoriteWorkImageInEditor = false;

    /**
     * Set once a favourite has been removed on the server and locally, telling the caller to
     * reload its favourites.
     */
    boolean reloadFavoritesOnExit = false;


    /**
     * Page index to open on; -1 while being resolved, then 0 when the intent names no work or a
     * work not found in the list.
     */
    int defaultSelectedItem;

    FavoriteWorksManager favoriteWorksManager;

    TextView tvTitle;
    TextView tvCurrentItemPositionStatus;


    private ShowcaseView showcaseViewForPinchToZoomTutorial;

    /**
     * Shared-preferences key for the tutorial flag; a different key value would make the tutorial
     * show again once.
     */
    String IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP = "IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP_8";

    /**
     * Static, so it keeps the index of the page shown when the last instance finished; it is -1
     * until an instance has finished.
     */
    public static int viewPagerIndexOnFinish = -1;


    public ViewFavoriteWorksInViewPagerActivity() {


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_favorite_works_in_view_pager);
        // Cleared on each create, so a new instance starts by reporting no change to the caller.
        reloadFavoritesOnExit = false;


        // defaultSelectedItem is still the field's default 0 here, because initializeViewPagers
        // sets it later.
        log ( "onCreate : " + defaultSelectedItem );

        initialize();

    }

    @Override
    protected void initialize() {
        // Order matters: initializeButtons fetches favoriteWorksManager and initializeTextViews
        // finds tvTitle, and initializeViewPagers uses both when it fills in the first page's
        // details.
        initializeVariables();
        initializeButtons();
        initializeTextViews();
        initializeViewPagers();




        // The tutorial and ads wait 500 ms after setup, and the isFinishing check skips both if
        // the user has already left by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( isFinishing() ) return;

                showPinchToZoomTutorialIfRequired();

                startLoadingBannerAds();
            }
        }, 500);
    }


    /**
     * Shows the tutorial only when the preference flag is unset and no tutorial view is up; the
     * flag is saved before the view is built, so later calls skip it even if it was never
     * dismissed.
     */
    private void showPinchToZoomTutorialIfRequired () {

        boolean isTutorialShown =  FbbUtils.getBooleanFromSharedPreferences(ViewFavoriteWorksInViewPagerActivity.this, IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, false );
        if ( isTutorialShown  ) return;


        if ( showcaseViewForPinchToZoomTutorial != null ) return;

        FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true );

        // Points the showcase at the horizontal middle and one third of the way down the screen;
        // on a 1080x1920 display that is (540, 640).
        Target target = new Target() {
            @Override
            public Point getPoint() {
                DisplayMetrics displayMetrics = FbbApplication.getDeviceScreenInfo();
                int x = displayMetrics.widthPixels/2;
                int y = displayMetrics.heightPixels/3;
                return new Point( x, y);
            }
        };


        showcaseViewForPinchToZoomTutorial = new ShowcaseView.Builder(ViewFavoriteWorksInViewPagerActivity.this)
                .setTarget(target)
                .setContentTitle(getResources().getString(R.string.pinchToZoomTutorialTitle ) )
                .setContentText(getResources().getString(R.string.pinchToZoomTutorialDescription ) )
                .setStyle(R.style.CustomShowcaseTheme)
        .blockAllTouches()
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        log ( "onShowcaseViewHide" );

                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                        FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true );

                        log ( "onShowcaseViewDidHide" );

                        // Clearing the field lets onBackPressed go back to finishing the activity,
                        // and lets the tutorial check run again.
                        showcaseViewForPinchToZoomTutorial = null;
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        log ( "onShowcaseViewShow" );
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                    }
                }).build();


        // Places the dismiss button at 120x40 dp, centred vertically against the left edge with a
        // 30 dp margin on every side.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                FbbUtils.convertDpToPixels( getApplicationContext(), 120 ),
                FbbUtils.convertDpToPixels( ViewFavoriteWorksInViewPagerActivity.this, 40 )
        );

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int marginInPixels = FbbUtils.convertDpToPixels( ViewFavoriteWorksInViewPagerActivity.this, 30 );
        lp.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels );

        showcaseViewForPinchToZoomTutorial.setButtonPosition(lp);


    }


    @Override
    protected void initializeButtons() {

        favoriteWorksManager = FavoriteWorksManager.getInstance(getApplicationContext());

        llAddOrRemoveFavoriteButton = (ViewGroup) findViewById(R.id.llAddOrRemoveFavoriteButton);
        // All four buttons go through onClick, which tells them apart by view id.
        llAddOrRemoveFavoriteButton.setOnClickListener(this);

        llShareButton = findViewById(R.id.llShareButton);
        llShareButton.setOnClickListener(this);


        llEditImageButton = findViewById(R.id.llEditImageButton);
        llEditImageButton.setOnClickListener(this);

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


    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void initializeViewPagers() {


        {
            // A fresh list is filled from the manager's cache so the adapter holds its own list.
            favoriteWorksToList = new ArrayList<>();
            favoriteWorksToList.addAll( favoriteWorksManager.getFavoriteWorksInCache() );

        }



        favoriteWorksViewPagerAdapter = new FavoriteWorksViewPagerAdapter ( getSupportFragmentManager(), favoriteWorksToList );





        defaultSelectedItem = -1;

        if ( getIntent() != null ) {

            // The extra is absent when getIntentToStart was called without a work or with a null
            // id, and then the pager opens on the first page.
            if ( getIntent() != null && getIntent().hasExtra(TRENDING_WORK_UNIQUE_ID) ) {
                String favoriteWorkUniqueId = getIntent().getStringExtra(TRENDING_WORK_UNIQUE_ID);

                if ( favoriteWorkUniqueId != null ) {

                    FavoriteWork selectedTrendingWork = favoriteWorksManager.getFavoriteWorkFromCache( favoriteWorkUniqueId);

                    // indexOf returns -1 when the cache has no matching work, for example if the
                    // id is unknown, and the check below then falls back to 0.
                    defaultSelectedItem = favoriteWorksToList.indexOf( selectedTrendingWork );

                }
            }
        }

        if ( defaultSelectedItem == -1 ) {
            defaultSelectedItem = 0;
        }





        vpFavoriteWorks = (ViewPager) findViewById(R.id.vpFavoriteWorks);
        vpFavoriteWorks.setAdapter(favoriteWorksViewPagerAdapter);
        // Keeps every page alive instead of the default one page on each side; ViewPager raises a
        // limit below 1 to 1, so an empty list is still accepted here.
        vpFavoriteWorks.setOffscreenPageLimit (favoriteWorksToList.size());

        // The current item is set before the page-change listener is added, so the first page's
        // details are filled in by the explicit call below rather than by onPageSelected.
        vpFavoriteWorks.setCurrentItem(defaultSelectedItem);
        setSelectedFavoriteWorkDetails();

        vpFavoriteWorks.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {


            }

            @Override
            public void onPageSelected(int index) {

                // The index argument is not used; setSelectedFavoriteWorkDetails reads the current
                // item itself.
                setSelectedFavoriteWorkDetails();

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        vpFavoriteWorks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops the pager's parents from intercepting the gesture, so pinch-zoom inside a
                // page is not taken over; returning false still lets the pager handle the event.
                ViewFavoriteWorksInViewPagerActivity.this.vpFavoriteWorks.getParent().requestDisallowInterceptTouchEvent(true);

                return false;
            }
        });


        DisplayMetrics displayMetrics = FbbApplication.getDeviceScreenInfo();
        // The pager height is the screen height minus a fixed amount of room: 130 dp without ads
        // and 200 dp with the ad panel, so the ad panel and buttons have space. For a 1920 px
        // screen at density 3, that gives 1920 - 390 = 1530 px without ads and 1920 - 600 = 1320
        // px with them.
        if ( UserRegistrationManager.getInstance( getApplicationContext() ).isInterstitialRemoved() ) {
            int maxHeight = displayMetrics.heightPixels - FbbUtils.convertDpToPixels( getApplicationContext(), 130);
            log(maxHeight + " ==  max Height :   -- no ads ");

            ((LinearLayout.LayoutParams)vpFavoriteWorks.getLayoutParams()).height = maxHeight;

        } else {
            int maxHeight = displayMetrics.heightPixels - FbbUtils.convertDpToPixels( getApplicationContext(), 200);
            log(maxHeight + " ==  max Height :   -- with ads");
            ((LinearLayout.LayoutParams)vpFavoriteWorks.getLayoutParams()).height = maxHeight;


        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Only the AdMob view is paused and resumed here; the Audience Network view is only
        // destroyed.
        if ( admobAdView != null ) {
            admobAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        if ( admobAdView != null ) {
            admobAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if ( admobAdView != null ) {
            admobAdView.destroy();
        }
        if ( audienceNetworkAdView != null ) {
            audienceNetworkAdView.destroy();
        }
        super.onDestroy();
    }




    @Override
    public void onClick(View view) {
        // The view is disabled at once, so repeated taps are ignored. Edit and share enable it
        // again, and the favourite button only when the removal fails. The back button stays
        // disabled because the activity finishes.
        view.setClickable(false);

        switch ( view.getId() ) {

            case R.id.imgBackButton :
                setResultAndFinishActivity ();
                break;

            case R.id.llAddOrRemoveFavoriteButton :
                removeSelectedFavoriteWork();
                break;

            case R.id.llEditImageButton :
                onEditFavoriteWorkImageClicked();
                view.setClickable(true);
                break;

            case R.id.llShareButton :
                shareSelectedFavoriteWork();
                view.setClickable(true);
                break;

        }


    }

    @Override
    public void onBackPressed() {

        // With the tutorial up, back only hides it; its hide callback clears the field so the next
        // back press leaves.
        if ( showcaseViewForPinchToZoomTutorial != null ) {
            showcaseViewForPinchToZoomTutorial.hide();
        } else {
            setResultAndFinishActivity();
        }

    }


    /**
     * Edit does not open the editor here; it hands the image path back to the caller through the
     * activity result.
     */
    private void onEditFavoriteWorkImageClicked () {

        openFavoriteWorkImageInEditor = true;
        setResultAndFinishActivity();
    }






    private void setResultAndFinishActivity () {

        // Stored before finishing so other code can read the last viewed page after this activity
        // is gone.
        this.viewPagerIndexOnFinish = vpFavoriteWorks.getCurrentItem();

        // With neither flag set the caller gets RESULT_CANCELED and no data; otherwise RESULT_OK
        // with only the extras for the flags that are set, for example just
        // RELOAD_FAVORITES_ON_EXIT after a removal without edit.
        if ( reloadFavoritesOnExit == false && openFavoriteWorkImageInEditor == false ) {
            setResult(RESULT_CANCELED);
            finish();
            // Called right after finish to turn off the exit animation, matching the no-animation
            // flag used to start the activity.
            overridePendingTransition(0, 0);
        } else {

            Intent intent = new Intent();

            if ( openFavoriteWorkImageInEditor ) {

                FavoriteWork selectedFavoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition( vpFavoriteWorks.getCurrentItem() );
                intent.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR, openFavoriteWorkImageInEditor );
                // Passes the absolute path of the original image file for the current page,
                // whether or not that file has finished downloading.
                intent.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH, selectedFavoriteWork.getOriginalImageFile().getAbsolutePath() );

            }
            if ( reloadFavoritesOnExit ) {
                intent.putExtra(RELOAD_FAVORITES_ON_EXIT, reloadFavoritesOnExit );
            }

            setResult(RESULT_OK, intent );
            finish();
            overridePendingTransition(0, 0);

            return;

        }
    }



    /**
     * Depends on the button layout keeping the icon as child 0 and the count text as child 1;
     * reordering them would break these casts.
     */
    public void updateAddOrRemoveFavoriteButton(FavoriteWork selectedFavorite) {

        TextView tvNumberOfFavorites = (TextView) llAddOrRemoveFavoriteButton.getChildAt(1);
        tvNumberOfFavorites.setText( String.valueOf( selectedFavorite.getNumberOfFavorites() ) );

        if ( selectedFavorite.isAddedToFavorites() ) {

            ImageView imgFavoriteIcon = (ImageView) llAddOrRemoveFavoriteButton.getChildAt(0);
            imgFavoriteIcon.setImageResource( R.drawable.ic_favorite_with_fill );

        } else {

            ImageView imgFavoriteIcon = (ImageView) llAddOrRemoveFavoriteButton.getChildAt(0);
            imgFavoriteIcon.setImageResource( R.drawable.ic_favorite_border_only );


        }

    }



    public void shareSelectedFavoriteWork(  ) {

        // Acts on the page on screen at tap time, not on any work passed in.
        FavoriteWork selectedFavorite = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition( vpFavoriteWorks.getCurrentItem() );
        showShareMenuForFavoriteWork(selectedFavorite);

    }





    private void removeSelectedFavoriteWork() {

        final FavoriteWork selectedFavoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition( vpFavoriteWorks.getCurrentItem() );
        // The server is asked to clear the favourite status (false); only after it succeeds is the
        // work deleted from local storage and the panel refreshed. On failure only the button is
        // re-enabled and the error shown, so the local state stays unchanged.
        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(selectedFavoriteWork, false, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
                favoriteWorksManager.deleteSingleFavoriteWorkFromVaultSync(selectedFavoriteWork);
                vaultGroupUpdated();
            }

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
                llAddOrRemoveFavoriteButton.setClickable(true);
                FbbUtils.showShortToast(getApplicationContext(), errorMessage);
            }
        });
    }

    /**
     * Marks that the caller must reload and redraws the panel from the current page's work; the
     * pager list itself is not changed here.
     */
    private void vaultGroupUpdated() {
        reloadFavoritesOnExit = true;
        setSelectedFavoriteWorkDetails();

    }




    public static Intent getIntentToStart ( Context context ) {
        Intent intent = new Intent ( context, ViewFavoriteWorksInViewPagerActivity.class );
        // FLAG_ACTIVITY_NO_ANIMATION replaces the intent's flags, so any flags set earlier on it
        // are dropped.
        intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );

        return intent;
    }

    public static Intent getIntentToStart ( Context context, String favoriteWorkUniqueId  ) {
        Intent intent = new Intent ( context, ViewFavoriteWorksInViewPagerActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );

        // A null id adds no extra, which gives the same intent as the one-argument overload.
        if ( favoriteWorkUniqueId != null ) {
            intent.putExtra(TRENDING_WORK_UNIQUE_ID, favoriteWorkUniqueId);
        }
        return intent;
    }

    /**
     * Convenience overload taking a work instead of its id; a null work opens the pager on its
     * first page.
     */
    public static Intent getIntentToStart ( Context context, FavoriteWork selectedFavoriteWork  ) {
        if ( selectedFavoriteWork == null ) {
            return getIntentToStart ( context );
        } else {
            return getIntentToStart ( context, selectedFavoriteWork.getUniqueId() );
        }
    }







    /**
     * Refreshes the controls below the pager from the work at the current index, and is called
     * when the pager is built, on each page change and after a removal.
     */
    private void setSelectedFavoriteWorkDetails() {

        FavoriteWork selectedFavoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition( vpFavoriteWorks.getCurrentItem() );

        if ( tvCurrentItemPositionStatus != null ) {
            // Shows a one-based position, so index 0 in a list of 5 reads "1/5".
            tvCurrentItemPositionStatus.setText( ((vpFavoriteWorks.getCurrentItem() + 1) ) + "/" + favoriteWorksViewPagerAdapter.getCount() );
        }
        updateAddOrRemoveFavoriteButton(selectedFavoriteWork);

        tvTitle.setText( HashtagManager.toHashtagString( selectedFavoriteWork.getHashtags()) );


        // The overlay covers the buttons while the original image file is not yet on disk; it is
        // cleared here if the file exists, or later by onOriginalImageLoadingDoneForFavoriteWork.
        if ( selectedFavoriteWork.getOriginalImageFile().exists() ) {

            flButtonPanelLoadingOverlay.setVisibility( View.GONE );
        } else {

            flButtonPanelLoadingOverlay.setVisibility( View.VISIBLE );

        }




    }






    @Override
    public int getSelectedViewPagerItemIndex() {
        // Returns -1 while the pager has not yet been found, so fragments asking before setup get
        // no valid index.
        if ( vpFavoriteWorks == null ) return -1;
        return vpFavoriteWorks.getCurrentItem();
    }

    /**
     * Fragments report their own downloads; the overlay is hidden only when the finished work is
     * the one on screen, and other pages' overlays are set again by file existence when they are
     * selected.
     */
    @Override
    public void onOriginalImageLoadingDoneForFavoriteWork( FavoriteWork favoriteWorkForWhichDownloadIsDone) {

        FavoriteWork selectedFavoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition( vpFavoriteWorks.getCurrentItem() );
        if ( selectedFavoriteWork.equals( favoriteWorkForWhichDownloadIsDone ) ) {
            flButtonPanelLoadingOverlay.setVisibility( View.GONE );
        }
    }

    @Override
    public void onOriginalImageLoadingErrorForFavoriteWork( FavoriteWork favoriteWorkForWhichDownloadIsDone) {
        log ( "onOriginalImageLoadingErrorForFavoriteWork : " + favoriteWorkForWhichDownloadIsDone);
        FavoriteWork selectedFavoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition( vpFavoriteWorks.getCurrentItem() );
        if ( selectedFavoriteWork.equals( favoriteWorkForWhichDownloadIsDone ) ) {
            flButtonPanelLoadingOverlay.setVisibility( View.VISIBLE );
        }
    }






    /**
     * Once the fragment at the opening page has created its view, the adapter is told which pages
     * are selected and which are its two neighbours on each side. For a default of 3 that means
     * pages 1, 2, 3, 4 and 5; for 0 the indices -2 and -1 are passed too, and what happens to
     * those is up to the adapter.
     */
    @Override
    public void onCreateViewComplete(FbbFragment fragment, int index) {
        super.onCreateViewComplete ( fragment, index );

        if ( defaultSelectedItem == index) {

            if ( favoriteWorksViewPagerAdapter != null ) {



                favoriteWorksViewPagerAdapter.notifyFragmentNearByBeforeFirst ( defaultSelectedItem - 2);
                favoriteWorksViewPagerAdapter.notifyFragmentNearByBefore ( defaultSelectedItem - 1 );
                favoriteWorksViewPagerAdapter.notifyFragmentSelected( defaultSelectedItem );
                favoriteWorksViewPagerAdapter.notifyFragmentNearByAfter( defaultSelectedItem + 1);
                favoriteWorksViewPagerAdapter.notifyFragmentNearByAfterFirst(defaultSelectedItem + 2 );

            }
        }


    }




    /**
     * Builds a bottom sheet from an empty menu resource and fills it with the share targets from
     * SimpleShareMenuFactory, whose item ids are mapped back to entries when one is tapped.
     */
    private void showShareMenuForFavoriteWork(final FavoriteWork shareButtonHolderIntentData_) {

        final FavoriteWork favoriteWork = shareButtonHolderIntentData_;
        BottomSheet bottomSheet = new BottomSheet.Builder(ViewFavoriteWorksInViewPagerActivity.this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Returning true marks each tap as handled, even when there is no work or no
                // matching entry, so nothing else acts on it.
                if ( favoriteWork == null ) return true;

                log ( "onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + favoriteWork );

                SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                if ( shareMenuEntry != null ) {

                    // The entry's isHandledWithinWhatsTools flag decides whether it shares the
                    // image itself through shareImage or runs its own handler through
                    // handleShareClickForImage; both get the original image path and the work's
                    // sharing message.
                    if ( ! shareMenuEntry.isHandledWithinWhatsTools ) {
                        shareMenuEntry.shareImage(ViewFavoriteWorksInViewPagerActivity.this.getApplicationContext(), favoriteWork.getOriginalImageFile().getAbsolutePath(), favoriteWork.getSharingMessage(), true );
                    } else {
                        shareMenuEntry.handleShareClickForImage(ViewFavoriteWorksInViewPagerActivity.this.getApplicationContext(), favoriteWork.getOriginalImageFile().getAbsolutePath(), favoriteWork.getSharingMessage(), true );
                    }

                }

                return true;
            }
        }).title("Share Favorite Image").build();

        Menu menu = bottomSheet.getMenu();

        SimpleShareMenuFactory.populateMenuObject( getApplicationContext(), menu );

        bottomSheet.show();

    }



    /**
     * Hides the ad panel and loads nothing when interstitials are removed for the user or there is
     * no internet connection; otherwise the ad manager picks one network for the banner.
     */
    private void startLoadingBannerAds () {

        if ( isFinishing() ) return;

        if ( UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved() ) {
            findViewById( R.id.admobAdViewPanel ).setVisibility( View.GONE );
            return;
        }

        if ( ! BasicNetworkType.isConnectedToInternet(getApplicationContext()) ) {
            findViewById( R.id.admobAdViewPanel ).setVisibility( View.GONE );
            return;
        }

        AdNetworkManager.AdNetwork adNetworkToUse = AdNetworkManager.getBannerAdNetworkToUse(this);

        if ( adNetworkToUse == AdNetworkManager.AdNetwork.AUDIENCE_NETWORK ) {

            loadAudienceNetworkBannerAds();

        } else {
            loadAdmobBannerAds();
        }

    }

    private void loadAudienceNetworkBannerAds() {

        // The view lookups and ad view creation below run only the first time, because
        // admobAdViewPanel stays set; retries after an error reuse the same ad view.
        if (isAdmobAdViewLoadingStarted) return;


        if ( admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);

            gpbAdmobAdView =  (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);



            audienceNetworkAdView = new com.facebook.ads.AdView(this, AudienceNetworkInfo.getBannerInViewFavoriteImagesViewPagerActivity(), AdSize.RECTANGLE_HEIGHT_250);


            admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
        }

        // The panel starts slightly faded and shifted 30 px to the right, then slides into place
        // over 300 ms once an ad loads.
        isAdmobAdViewLoadingStarted = true;
        admobAdViewPanel.setAlpha(0.9f);
        admobAdViewPanel.setTranslationX(30);

        gpbAdmobAdView.setVisibility(View.VISIBLE);

        log("audienceNetwork loadAd");
        audienceNetworkAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                log("audienceNetwork onAdFailedToLoad : " + adError.getErrorMessage());

                // Callbacks can arrive after the user has left, so the views are left alone once
                // the activity is finishing.
                if (isFinishing()) return;

                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);

                // Clearing the guard allows a later call to retry; on success it stays set, so no
                // second load starts.
                isAdmobAdViewLoadingStarted = false;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                log("audienceNetwork onAdLoaded");

                if (isFinishing()) return;


                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);


                admobAdViewPanel.animate().setDuration(300).alpha( 1f).translationX( 0);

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

        // Same one-time setup and guard as the Audience Network path, but with an AdMob view sized
        // by AdmobInfo.
        if (isAdmobAdViewLoadingStarted) return;


        if ( admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);

            gpbAdmobAdView =  (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);



            admobAdView = new AdView(this);
            admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
            admobAdView.setAdUnitId(AdmobInfo.getBannerInViewFavoriteWorkActivity());


            admobAdViewPanelAdContainer.addView(admobAdView, 0);
        }

        isAdmobAdViewLoadingStarted = true;
        admobAdViewPanel.setAlpha(0.9f);
        admobAdViewPanel.setTranslationX(30);


        // The request registers AdmobInfo's test device id.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdmobInfo.getTestDeviceId()).build();
        admobAdView.loadAd(adRequest);

        gpbAdmobAdView.setVisibility(View.VISIBLE);

        log("admob loadAd");
        admobAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                log("admob onAdLoaded");

                if (isFinishing()) return;


                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);


                admobAdViewPanel.animate().setDuration(300).alpha( 1f).translationX( 0);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                log("admob onAdFailedToLoad : " + i);

                if (isFinishing()) return;

                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);

                // As with the other network, only a failed load clears the guard, so a later call
                // can retry.
                isAdmobAdViewLoadingStarted = false;
            }
        });
    }



}
