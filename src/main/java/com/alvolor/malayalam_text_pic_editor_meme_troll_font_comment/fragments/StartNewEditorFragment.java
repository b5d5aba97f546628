/*
 * Drives a full-screen panel, looked up in the host activity's layout, where the user picks how to
 * start a new edit: a community template, an own draft or template, a meme image, a gallery or
 * camera picture, or a blank layout. show sets up the views once through initialize and then
 * selects a pager page. The page fragments call back through the listener interfaces this class
 * implements. Each final choice hides the panel and hands the choice on to the parent listener,
 * which also supplies the activity used for view lookups, the fragment manager and ad setup. The
 * first setup also starts one banner ad from one of two ad networks.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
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
import com.alvolor.boilerplate.widgets.viewpager.FbbViewPager;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.SelectImageFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AudienceNetworkInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.CommunityTemplate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Template;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.io.File;

public class StartNewEditorFragment implements SelectLayoutToInitializeFragment.SelectLayoutToInitializeFragmentListener,
        SelectOwnDraftsAndTemplatesFragment.SelectOwnDraftsAndTemplatesFragmentListener,
        SelectTemplateFragment.SelectTemplateFragmentListener,
        SelectTaggedImageInViewPagerFragment.SelectTaggedImageFragmentListener,
        SelectCommunityTemplateFragment.SelectCommunityTemplateFragmentListener {

    /**
     * Replaced on every show call and dereferenced by nearly every method, so show must run before
     * any callback, hide with a non-null root, or back handling.
     */
    StartNewEditorFragmentListener parentListener;
    View imgBackButtonOfStartNewEditor;

    /**
     * Created once in initializeViewPager; it lazily creates the page fragments and stores them in
     * this class's fields.
     */
    StartNewEditorPagerAdapter pagerAdapter;
    TabLayout tlMain;
    FbbViewPager mViewPager;

    /**
     * Maps pager positions to the three selection fragments, creating each one on first request
     * and reusing it afterwards.
     */
    public class StartNewEditorPagerAdapter extends FbbFragmentPagerAdapter {

        public StartNewEditorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public FbbFragment getItem(int position) {
            // Stays null for any position other than 0, 1 or 2, so such a position yields no page.
            FbbFragment selectedFragment = null;

            switch (position) {
                case 0:
                    // The cached instance is what onViewPagerIndexChanged and handleBackPressed
                    // reach, so it must be the same object the pager shows.
                    if (selectCommunityTemplateFragment == null) {
                        selectCommunityTemplateFragment = SelectCommunityTemplateFragment.newInstance(StartNewEditorFragment.this);
                    }
                    selectedFragment = selectCommunityTemplateFragment;
                    break;
                case 1:
                    if (selectOwnDraftsAndTemplatesFragment == null) {
                        selectOwnDraftsAndTemplatesFragment = SelectOwnDraftsAndTemplatesFragment.newInstance(StartNewEditorFragment.this);
                    }
                    selectedFragment = selectOwnDraftsAndTemplatesFragment;
                    break;
                case 2:
                    if (selectTaggedImageFragment == null) {
                        selectTaggedImageFragment = SelectTaggedImageInViewPagerFragment.newInstance(StartNewEditorFragment.this);
                    }
                    selectedFragment = selectTaggedImageFragment;
                    break;
            }

            return selectedFragment;
        }

        @Override
        public int getCount() {
            // Returns 2 when meme images are disabled, which drops position 2 ("Memes") from the
            // pager, so getItem and getPageTitle are then only asked for 0 and 1.
            return Editor.isMemeImagesDisabled(parentListener.getActivity()) ? 2 : 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return "Community";
                case 1:
                    return "My Drafts";
                case 2:
                    return "Memes";
            }

            // Only reached for a position outside 0–2.
            return "To Be Implemented";
        }
    }

    /**
     * Set before any view lookup, so a later show call never repeats setup, even if the setup
     * below threw.
     */
    boolean isInitialized = false;
    /**
     * Null until the first show; hide and isVisible treat null as "never shown".
     */
    View rootView;

    /**
     * Each stays null until the pager adapter first asks for its page, so every use checks for
     * null.
     */
    SelectOwnDraftsAndTemplatesFragment selectOwnDraftsAndTemplatesFragment = null;
    SelectTaggedImageInViewPagerFragment selectTaggedImageFragment = null;
    SelectCommunityTemplateFragment selectCommunityTemplateFragment = null;

    /**
     * The first call builds the views and selects the page at once. Later calls reuse the existing
     * pager, so a page above 0 is selected after a 500 ms delay. Both paths then make the root
     * visible and report VISIBLE to the parent.
     */
    public void show(StartNewEditorFragmentListener parentListener, final int viewPagerIndex) {
        this.parentListener = parentListener;

        // Returns true only on the first call, when the pager was just given its adapter.
        if (initialize()) {
            mViewPager.setCurrentItem(viewPagerIndex);
        } else {

            if (viewPagerIndex > 0) {
                mViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The page already shown gets no onPageSelected, so it is told here.
                        if (mViewPager.getCurrentItem() == viewPagerIndex) onViewPagerIndexChanged(viewPagerIndex);
                        mViewPager.setCurrentItem(viewPagerIndex);
                    }
                }, 500);
            } else {
                // Index 0 is selected at once with no explicit init call. If the pager is already
                // on page 0, no onPageSelected follows.
                mViewPager.setCurrentItem(0);
            }
        }


        rootView.setVisibility(View.VISIBLE);
        parentListener.onStartNewEditorVisibilityChanged(View.VISIBLE);
    }

    /**
     * Counts INVISIBLE as visible; only GONE, or a panel never shown, yields false.
     */
    public boolean isVisible() {
        if (rootView == null) {
            return false;
        }

        return rootView.getVisibility() != View.GONE;
    }

    /**
     * Does nothing before the first show. Otherwise it closes the soft keyboard for the root view,
     * hides the root and reports GONE to the parent.
     */
    public void hide() {

        if (rootView != null) {

            FbbUtils.hideSoftInputKeyboard(parentListener.getActivity(), rootView);

            rootView.setVisibility(View.GONE);
            parentListener.onStartNewEditorVisibilityChanged(View.GONE);
        }
    }

    /**
     * Returns false on repeat calls so show knows the pager already existed. The order matters:
     * rootView must be found before the pager and banner setup, which both look up views under it.
     */
    protected boolean initialize() {

        if (isInitialized) {
            log("Already initialized");
            return false;
        }
        isInitialized = true;

        // The panel is part of the activity's own layout, so this lookup needs that layout to be
        // set already.
        rootView = parentListener.getActivity().findViewById(R.id.llStartNewEditorFragmentContainer);

        initializeViewPager();

        startLoadingBannerAds();
        return true;
    }

    /**
     * Wires the back button, the page-change listener, the adapter and the tab strip. The tabs
     * take their titles from the adapter's getPageTitle.
     */
    protected void initializeViewPager() {
        imgBackButtonOfStartNewEditor = rootView.findViewById(R.id.imgBackButtonOfStartNewEditor);

        imgBackButtonOfStartNewEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent hears of the cancel before the panel is hidden and VISIBLE-to-GONE is
                // reported.
                parentListener.onStartNewEditorCancelled();
                hide();
            }
        });

        tlMain = (TabLayout) rootView.findViewById(R.id.tlMain);

        mViewPager = (FbbViewPager) rootView.findViewById(R.id.vpStartNewEditor);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                log(" vp page changed :  " + position);

                // Runs page initialisation each time the user or code moves to another page.
                onViewPagerIndexChanged(position);
            }
        });

        pagerAdapter = new StartNewEditorPagerAdapter(parentListener.getActivity().getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);

        // The limit of 5 is above the most pages the adapter reports (3), so every page fragment
        // stays alive once created.
        mViewPager.setOffscreenPageLimit(5);
        // Set after the adapter so the tabs are built from its page count and titles.
        tlMain.setupWithViewPager(mViewPager);
    }

    /**
     * Asks the page at position to load its content if it has not yet done so, and returns that
     * fragment's answer. It returns false when the fragment does not exist yet, the position is
     * unknown, or an exception is caught.
     */
    private boolean onViewPagerIndexChanged(int position) {

        try {

            switch (position) {
                // When the community fragment is still null, control falls into case 1. For
                // example, show(listener, 0) before page 0 exists enables swipe and initialises
                // the drafts fragment instead.
                case 0:
                    if (selectCommunityTemplateFragment != null) {
                        return selectCommunityTemplateFragment.doInitIfNecessary();
                    }
                    // falls through to case 1
                case 1:
                    mViewPager.setSwipeEnabled(true);
                    if (selectOwnDraftsAndTemplatesFragment != null) {
                        return selectOwnDraftsAndTemplatesFragment.doInitIfNecessary();
                    }
                    break;
                case 2:
                    mViewPager.setSwipeEnabled(true);
                    if (selectTaggedImageFragment != null) {
                        return selectTaggedImageFragment.doInitIfNecessary();
                    }
                    break;
            }

        } catch (Exception ex) {
            log("Exception while doing : doInitIfNecessary for : " + position);
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public void onLayoutToUseSelected(final EditorLayoutPreset editorLayoutPreset) {
        log("onLayoutToUseSelected : " + editorLayoutPreset);

        // The panel is hidden first, and the parent callback is posted to this thread's message
        // queue so it runs after the current click handling returns.
        hide();

        // The same hide-then-post pattern is used by every selection callback below that hands
        // control to the parent.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onStartNewEditorLayoutPresetSelected(editorLayoutPreset);
            }
        });
    }

    @Override
    public void onInstantTemplateItemSelected(final Template instantTemplate) {
        log("onInstantTemplateItemSelected : " + instantTemplate);

        hide();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onStartNewEditorFromInstantTemplateSelected(instantTemplate);
            }
        });
    }

    @Override
    public void onOwnDraftTemplateSelected(final File selectedFolder) {

        log("onOwnDraftTemplateSelected : " + selectedFolder);

        hide();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onStartNewEditorFromDraftSelected(selectedFolder);
            }
        });
    }

    @Override
    public void onTemplateSelected(final Template template) {

        log("onTemplateSelected : " + template);

        hide();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onStartNewEditorFromTemplateSelected(template);
            }
        });
    }

    @Override
    public void onTaggedImageSelected(final TaggedImage taggedImage) {

        log("onTaggedImageSelected : " + taggedImage);

        // When the full-size file is missing, nothing happens: the panel stays open and the parent
        // is not called.
        final File file = taggedImage.getAvailableFullSizeImageFile();
        if (file.exists()) {
            hide();

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    parentListener.onStartNewEditorFromImageSelected(file);
                }
            });
        }
    }

    @Override
    public void onCommunityTemplateImported(final CommunityTemplate communityTemplate) {
        log("onCommunityTemplateImported : " + communityTemplate);

        hide();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onStartNewEditorFromCommunityTemplateSelected(communityTemplate);
            }
        });
    }

    /**
     * Lets a page fragment ask for the same cancel-and-hide behaviour as the panel's own back
     * button.
     */
    @Override
    public void triggerBackButtonPress() {
        parentListener.onStartNewEditorCancelled();
        hide();
    }

    @Override
    public void onCommunityTemplateShareAsImage(final File file) {
        showShareMenuForSharingImage(file);
    }

    /**
     * Opens the image picker as a non-cancelable full-screen dialog. On a pick, the panel is
     * hidden and the parent is called directly, not through a posted callback. On cancel, the
     * panel stays as it was.
     */
    @Override
    public void onChooseFromGallerySelected() {
        log("onChooseFromGallerySelected ");

        SelectImageFragment selectImageFragment = SelectImageFragment.newInstance(new SelectImageFragment.SelectImageFragmentListener() {
            @Override
            public void onImageSelected(String filePath) {

                hide();

                parentListener.onStartNewEditorFromImageSelected(new File(filePath));
            }

            @Override
            public void onImageCancelled() {
                log("onImageCancelled");
            }
        });

        selectImageFragment.setCancelable(false);
        selectImageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        selectImageFragment.show(parentListener.getActivity().getSupportFragmentManager(), "fragment_select_image");
    }

    @Override
    public void onTakePictureFromCameraSelected() {
        log("onTakePictureFromCameraSelected ");

        // Here too the parent is called directly, right after hide.
        hide();
        parentListener.onStartNewEditorTakeImageFromCameraSelected();
    }

    @Override
    public void onBlankLayoutSelected(final EditorLayoutPreset singlePhotoPreset) {

        log("onBlankLayoutSelected : " + singlePhotoPreset);

        hide();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onStartNewEditorLayoutPresetSelected(singlePhotoPreset);
            }
        });
    }

    @Override
    public void onLoginToFacebookClicked() {

        log("onLoginToFacebookClicked : ");

        hide();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onLoginToFacebookClicked();
            }
        });
    }

    /**
     * Builds a bottom sheet from an empty menu resource and fills it from SimpleShareMenuFactory.
     * A tapped item is matched back to its share entry by item id.
     */
    private void showShareMenuForSharingImage(final File bitmapFile) {

        BottomSheet.Builder builder = new BottomSheet.Builder(parentListener.getActivity())
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // A null or deleted file makes the tap a no-op; returning true still marks
                        // the click as handled.
                        if (bitmapFile == null || !bitmapFile.exists()) {
                            return true;
                        }

                        log("showShareMenuForSharingImage onMenuItemClick : " + item.getItemId() + ",," + item.getTitle() + " --- " + bitmapFile);
                        SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(item.getItemId());
                        // An id with no matching entry is ignored. Entries marked
                        // isHandledWithinWhatsTools go through handleShareClickForImage, and all
                        // others through shareImage. Both get the same appended share message.
                        if (shareMenuEntry != null) {
                            if (!shareMenuEntry.isHandledWithinWhatsTools) {
                                shareMenuEntry.shareImage(parentListener.getActivity(), bitmapFile.getAbsolutePath(), SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext()), true);
                            } else {
                                shareMenuEntry.handleShareClickForImage(parentListener.getActivity(), bitmapFile.getAbsolutePath(), SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext()), true);
                            }
                        }

                        return true;
                    }
                })
                .title("Share Image");

        BottomSheet shareSheetToShowImage = builder.build();

        Menu menu = shareSheetToShowImage.getMenu();
        SimpleShareMenuFactory.populateMenuObject(parentListener.getActivity(), menu);

        shareSheetToShowImage.show();

    }

    /**
     * Returns false only when the panel is hidden or never shown. Otherwise the current page's
     * fragment gets the first chance to consume back. If it does not, the panel is cancelled and
     * hidden, and true is returned.
     */
    public boolean handleBackPressed() {
        if (!isVisible()) {  //if its not visible, then should not be handling
            return false;
        }

        // Safe to read here because isVisible is true only after initialize has set rootView and
        // mViewPager.
        final int currentItem = mViewPager.getCurrentItem();

        switch (currentItem) {
            case 0:
                SelectCommunityTemplateFragment selectCommunityTemplateFragment = this.selectCommunityTemplateFragment;
                if (selectCommunityTemplateFragment != null && selectCommunityTemplateFragment.handleBackPressed()) {
                    return true;
                }
                break;
            case 1:
                SelectOwnDraftsAndTemplatesFragment selectOwnDraftsAndTemplatesFragment = this.selectOwnDraftsAndTemplatesFragment;
                if (selectOwnDraftsAndTemplatesFragment != null && selectOwnDraftsAndTemplatesFragment.handleBackPressed()) {
                    return true;
                }
                break;
            case 2:
                SelectTaggedImageInViewPagerFragment selectTaggedImageFragment = this.selectTaggedImageFragment;
                if (selectTaggedImageFragment != null && selectTaggedImageFragment.handleBackPressed()) {
                    return true;
                }
                break;
        }

        parentListener.onStartNewEditorCancelled();
        hide();
        return true;
    }

    /**
     * The host implements this to receive the user's choice of start point and the panel's
     * visibility changes. It also provides the activity that every view lookup, dialog and ad in
     * this class uses.
     */
    public interface StartNewEditorFragmentListener {
        FbbAppCompatActivity getActivity();

        void onStartNewEditorLayoutTypeSelected(Editor.EditorLayoutType editorLayoutType);

        /**
         * Receives View.VISIBLE or View.GONE, matching the root's visibility just set.
         */
        void onStartNewEditorVisibilityChanged(int visibility);

        void onStartNewEditorTakeImageFromCameraSelected();

        void onStartNewEditorFromImageSelected(File imageFileToUse);

        void onStartNewEditorCancelled();

        void onStartNewEditorLayoutPresetSelected(EditorLayoutPreset editorLayoutPreset);

        void onStartNewEditorFromDraftSelected(File draftFolder);

        void onStartNewEditorFromTemplateSelected(Template template);

        void onLoginToFacebookClicked();

        void onStartNewEditorFromInstantTemplateSelected(Template currentTemplate);

        void onStartNewEditorFromCommunityTemplateSelected(CommunityTemplate communityTemplate);
    }


    /**
     * Tags each message with this class's simple name.
     */
    public static void log(String message) {
        FbbUtils.log(StartNewEditorFragment.class.getSimpleName(), message);
    }


    /**
     * Shared by both ad networks. It blocks a second load while one is pending, is cleared only
     * when a load fails, and stays set after a successful load.
     */
    boolean isAdmobAdViewLoadingStarted;
    /**
     * Holds the banner panel from the root layout, looked up on the first load attempt of either
     * network.
     */
    View admobAdViewPanelForActivity;
    LinearLayout admobAdViewPanelAdContainer;
    GoogleProgressBar gpbAdmobAdView;
    TextView tvAdViewErrorMessage;
    AdView admobAdView;

    /**
     * Checks run in a fixed order. A finishing activity stops at once. Removed ads, or a banner
     * disabled for this screen, hide the panel and stop. No connection stops with the panel left
     * as it is. Only then is one network chosen.
     */
    private void startLoadingBannerAds() {
        if (this.parentListener.getActivity().isFinishing()) {
            return;
        }

        if (UserRegistrationManager.getInstance(this.parentListener.getActivity()).isInterstitialRemoved()) {
            rootView.findViewById(R.id.llBannerAdInStartNewEditor).setVisibility(View.GONE);
            return;
        }

        if (!AdNetworkManager.isBannerInsideStartNewEditorFragmentEnabled(this.parentListener.getActivity())) {
            rootView.findViewById(R.id.llBannerAdInStartNewEditor).setVisibility(View.GONE);
            return;
        }

        if (!BasicNetworkType.isConnectedToInternet(this.parentListener.getActivity())) {
            return;
        }

        // AUDIENCE_NETWORK selects that path; any other value falls back to AdMob.
        if (AdNetworkManager.getBannerInsideStartNewEditorAdNetworkToUse(this.parentListener.getActivity()) == AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) { //audience network
            loadAudienceNetworkBannerAds();
        } else {
            loadAdmobBannerAds();
        }
    }

    /**
     * Created once, added at index 0 of the ad container ahead of its other children, and reused
     * on later attempts.
     */
    com.facebook.ads.AdView audienceNetworkAdView;

    private void loadAudienceNetworkBannerAds() {
        if (isAdmobAdViewLoadingStarted) {
            return;
        }

        // the banner views are created only once and reused on later attempts
        if (admobAdViewPanelForActivity == null) {
            admobAdViewPanelForActivity = rootView.findViewById(R.id.llBannerAdInStartNewEditor);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanelForActivity.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanelForActivity.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanelForActivity.findViewById(R.id.tvAdViewErrorMessage);

            audienceNetworkAdView = new com.facebook.ads.AdView(this.parentListener.getActivity(),
                    AudienceNetworkInfo.getBannerInsideStartNewEditorFragment(),
                    AdSize.BANNER_HEIGHT_50);
            admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
        }


        // Set before the load starts, so a repeat call while the request is pending returns early.
        isAdmobAdViewLoadingStarted = true;

        // The panel starts slightly faded and shifted 30 px; a successful load animates it to full
        // opacity and its normal position over 300 ms.
        admobAdViewPanelForActivity.setAlpha(0.90f);
        admobAdViewPanelForActivity.setTranslationX(30);

        gpbAdmobAdView.setVisibility(View.VISIBLE);

        log("audienceNetwork loadAd");

        // Set before loadAd, so both the error and the success callback reach this listener.
        audienceNetworkAdView.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                log("audienceNetwork onAdFailedToLoad : " + error.getErrorMessage());

                // Once the activity is finishing, the callback leaves the views untouched. On
                // error the flag is also left set, so no further load is tried.
                if (parentListener.getActivity().isFinishing()) {
                    return;
                }

                gpbAdmobAdView.setVisibility(View.GONE);
                // The spinner is swapped for the error text, and the flag is cleared so a later
                // call can try again.
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);

                isAdmobAdViewLoadingStarted = false;
            }

            @Override
            public void onAdLoaded(Ad ad) {

                log("audienceNetwork onAdLoaded");

                if (parentListener.getActivity().isFinishing()) {
                    return;
                }

                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);

                // The flag stays set after success, so later calls do not reload the banner.
                admobAdViewPanelForActivity.animate().setDuration(300).alpha(1.0f).translationX(0);
            }

            @Override
            public void onAdClicked(Ad ad) { }

            @Override
            public void onLoggingImpression(Ad ad) { }
        });

        audienceNetworkAdView.loadAd();

    }

    /**
     * Mirrors the Audience Network path with the same panel fields, flag and animation, but uses a
     * banner size and unit id from AdmobInfo.
     */
    private void loadAdmobBannerAds() {
        if (isAdmobAdViewLoadingStarted) {
            return;
        }

        // the banner views are created only once and reused on later attempts
        if (admobAdViewPanelForActivity == null) {
            admobAdViewPanelForActivity = rootView.findViewById(R.id.llBannerAdInStartNewEditor);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanelForActivity.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanelForActivity.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanelForActivity.findViewById(R.id.tvAdViewErrorMessage);

            // Built only on the first attempt; later attempts reuse this view and send it a new
            // request.
            admobAdView = new AdView(this.parentListener.getActivity());
            admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Banner());
            admobAdView.setAdUnitId(AdmobInfo.getBannerInsideStartNewEditorFragment());

            admobAdViewPanelAdContainer.addView(admobAdView, 0);
        }


        isAdmobAdViewLoadingStarted = true;

        admobAdViewPanelForActivity.setAlpha(0.90f);
        admobAdViewPanelForActivity.setTranslationX(30);

        // Adds the test device id from AdmobInfo to the request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdmobInfo.getTestDeviceId()).build();

        admobAdView.loadAd(adRequest);

        gpbAdmobAdView.setVisibility(View.VISIBLE);

        log("admob loadAd");

        admobAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                log("admob onAdLoaded");

                if (parentListener.getActivity().isFinishing()) {
                    return;
                }

                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);

                admobAdViewPanelForActivity.animate().setDuration(300).alpha(1.0f).translationX(0);
            }

            // reason is the AdMob error code. Like the other network's error path, this one shows
            // the error text and clears the flag, unless the activity is finishing.
            @Override
            public void onAdFailedToLoad(int reason) {
                super.onAdFailedToLoad(reason);

                log("admob onAdFailedToLoad : " + reason);

                if (parentListener.getActivity().isFinishing()) {
                    return;
                }

                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);

                isAdmobAdViewLoadingStarted = false;
            }
        });
    }

}
