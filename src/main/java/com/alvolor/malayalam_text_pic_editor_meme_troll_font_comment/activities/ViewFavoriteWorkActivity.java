/*
 * Shows one saved favorite image, looked up by id from FavoriteWorksManager. The screen has a
 * zoomable preview, a caption that folds and unfolds with clickable links, a one-row share grid, a
 * remove-from-favorites action and a banner ad. onCreate calls initialize, which loads the
 * FavoriteWork first because every later initializer and click handler reads it. Every exit goes
 * through setResultAndFinish, which tells the caller through result extras whether to open the
 * image in the editor or to drop the deleted work. The static sharedInstance lets server callbacks
 * reach the UI thread only while this activity is alive, and the ad request is delayed 500 ms
 * after creation.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.scrollview.ScrollViewForPhotoView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.FavoriteWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewFavoriteWorkActivity extends FbbAppCompatActivity {
    /**
     * Result extra keys read by the caller; setResultAndFinish adds each one only when its
     * matching flag is true.
     */
    public final static String OPEN_FAVORITE_WORK_IN_EDITOR = "OPEN_FAVORITE_WORK_IN_EDITOR";
    public final static String OPEN_FAVORITE_WORK_IN_EDITOR_FILE_ABSOLUTE_PATH = "OPEN_FAVORITE_WORK_IN_EDITOR_FILE_ABSOLUTE_PATH";
    public final static String IS_FAVORITE_WORK_DELETED = "IS_FAVORITE_WORK_DELETED";

    /**
     * Stays 0 when the launching intent has no FAVORITE_WORK_ID extra.
     */
    long selectedFavoriteWorkId;
    /**
     * Exit flags read by setResultAndFinish; either one being true turns the result into RESULT_OK
     * with data.
     */
    boolean openFavoriteWorkInEditor = false;
    boolean isFavoriteWorkDeleted = false;
    /**
     * Loaded once in initialize and then dereferenced throughout without a null check.
     */
    FavoriteWork selectedFavoriteWork;
    /*package*/static final String FAVORITE_WORK_ID = "FAVORITE_WORK_ID";

    Toolbar tMain;
    ScrollViewForPhotoView scrollViewForPhotoView;
    ImageView imgPreview;
    PhotoViewAttacher imgPreviewPhotoViewAttacher;
    GridView gvShareMenu;
    TextView tvCaption;
    ImageView imgExpandCaption;
    View flCaptionContainer;
    ViewGroup llAddOrRemoveFavoriteButton;
    View llEditImageButton;
    View admobAdViewPanel;
    LinearLayout admobAdViewPanelAdContainer;
    AdView admobAdView;
    GoogleProgressBar gpbAdmobAdView;
    TextView tvAdViewErrorMessage;
    /**
     * Set when a load begins so that later calls to startLoadingAdmobAds return without sending
     * another ad request.
     */
    boolean isAdmobAdViewLoadingStarted;


    /**
     * Set in onCreate and cleared in onDestroy; runOnUiThreadV2 reads it so callbacks that arrive
     * after this activity is gone do nothing.
     */
    private static ViewFavoriteWorkActivity sharedInstance = null;

    /**
     * FLAG_ACTIVITY_NO_ANIMATION pairs with overridePendingTransition(0, 0) in setResultAndFinish,
     * so neither opening nor closing this screen animates.
     */
    protected static Intent getIntentToStart(Context callerContext, long selectedFavoriteWorkId) {
        Intent intent = new Intent(callerContext, ViewFavoriteWorkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(FAVORITE_WORK_ID, selectedFavoriteWorkId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before initialize so that server callbacks can find this instance through
        // runOnUiThreadV2.
        sharedInstance = this;
        setContentView(R.layout.activity_view_favorite_work);

        initialize();


        // Requests the ad 500 ms after the layout is set; the isFinishing check skips the request
        // if the user has already left.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                startLoadingAdmobAds();
            }
        }, 500);
    }

    @Override
    protected void initialize() {
        if (getIntent().hasExtra(FAVORITE_WORK_ID)) {
            selectedFavoriteWorkId = getIntent().getLongExtra(FAVORITE_WORK_ID, -1);
        }
        log("Id : " + selectedFavoriteWorkId);

        selectedFavoriteWork = FavoriteWorksManager.getInstance(this).getFavoriteWorkFromId(selectedFavoriteWorkId);

        initializeToolbar();

        // Order matters: initializeButtons binds imgExpandCaption, which initializeTextViews then
        // hides or updates.
        initializeVariables();
        initializeButtons();
        initializePreviewImageArea();
        initializeShareMenu();
        initializeTextViews();
        initializeNestedScrollView();
    }

    @Override
    protected void initializeToolbar() {
        tMain = (Toolbar) findViewById(R.id.tMain);
        setSupportActionBar(tMain);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("View Favorite Image");
        tMain.setTitleTextColor(Color.WHITE);
    }

    @Override
    protected void initializeVariables() {
        scrollViewForPhotoView = (ScrollViewForPhotoView) findViewById(R.id.scrollViewForPhotoView);
    }

    @Override
    protected void initializeTextViews() {
        tvCaption = (TextView) findViewById(R.id.tvCaption);
        // Each tap switches between the 35-character preview and the full caption.
        tvCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCaptionViewExpanded = !isCaptionViewExpanded;
                updateCaptionView();
            }
        });

        // A null or empty caption hides the whole caption row (the TextView's parent) and skips
        // the link setup.
        if (TextUtils.isEmpty(selectedFavoriteWork.getCaption())) {
            ((View) tvCaption.getParent()).setVisibility(View.GONE);
            return;
        }

        // LinkMovementMethod makes the URL spans that updateCaptionView adds with Linkify respond
        // to taps.
        tvCaption.setMovementMethod(LinkMovementMethod.getInstance());
        tvCaption.setLinksClickable(true);

        // Captions shorter than 35 characters fit in the preview, so they start expanded and the
        // arrow is hidden. A caption of exactly 35 is never cut either, because updateCaptionView
        // only cuts lengths over 35, but its arrow stays visible.
        if (selectedFavoriteWork.getCaption().length() < 35) {
            imgExpandCaption.setVisibility(View.GONE);
            isCaptionViewExpanded = true;
        }

        updateCaptionView();
    }

    /**
     * False shows the shortened preview; initializeTextViews forces it to true for short captions.
     */
    boolean isCaptionViewExpanded = false;

    /**
     * Renders the caption for the current state, and both branches run Linkify again so web URLs
     * stay clickable. For example, a 50-character caption when collapsed shows its first 35
     * characters plus " ..." in the secondary colour, and when expanded shows all 50 in the
     * primary colour.
     */
    protected void updateCaptionView() {
        String captionText = selectedFavoriteWork.getCaption();
        if (isCaptionViewExpanded) {
            SpannableString s = new SpannableString(captionText);
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tvCaption.setText(s);
            imgExpandCaption.setImageResource(R.drawable.ic_arrow_up_black);
            tvCaption.setTextColor(getResources().getColor(R.color.primary_text));
        } else {
            // Only captions longer than 35 characters are cut and get the down arrow.
            if (captionText.length() > 35) {
                captionText = captionText.substring(0, 35) + " ...";
                imgExpandCaption.setImageResource(R.drawable.ic_arrow_down_black);
            }
            SpannableString s = new SpannableString(captionText);
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tvCaption.setText(s);
            tvCaption.setTextColor(getResources().getColor(R.color.secondary_text));
        }
    }

    @Override
    protected void initializeButtons() {
        flCaptionContainer = findViewById(R.id.flCaptionContainer);
        imgExpandCaption = (ImageView) findViewById(R.id.imgExpandCaption);


        // The button's first child is the heart icon and its second is the favorite count, both
        // set just below from the loaded work.
        llAddOrRemoveFavoriteButton = (ViewGroup) findViewById(R.id.llAddOrRemoveFavoriteButton);
        llAddOrRemoveFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leads through the network check and the confirmation dialog to
                // doRemoveFromFavorite.
                removeFromTrendingClicked();
            }
        });

        ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
        ((TextView) llAddOrRemoveFavoriteButton.getChildAt(1)).setText(String.valueOf(selectedFavoriteWork.getNumberOfFavorites()));


        llEditImageButton = findViewById(R.id.llEditImageButton);
        llEditImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditFavoriteWorkImageClicked();
            }
        });


    }

    /**
     * Sets the editor flag so that the result carries the image's absolute path back to the
     * caller.
     */
    private void onEditFavoriteWorkImageClicked() {
        openFavoriteWorkInEditor = true;
        setResultAndFinish();
    }

    private void initializePreviewImageArea() {
        imgPreview = (ImageView) findViewById(R.id.imgPreview);

        // The bitmap arrives asynchronously, and the preview's parent is resized only once it is
        // ready.
        selectedFavoriteWork.getOriginalImageAsync(this, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {

                // Preview height is the screen height minus 240 dp. For example, a 1920 px screen
                // at 3x density gives 1920 − 720 = 1200 px.
                int imgPreviewTargetHeight = FbbApplication.getDeviceScreenInfo().heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 240);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ((View) imgPreview.getParent()).getLayoutParams();
                layoutParams.height = imgPreviewTargetHeight;
                ((View) imgPreview.getParent()).setLayoutParams(layoutParams);


                imgPreview.setImageBitmap(bitmap);

                // PhotoViewAttacher adds pinch-zoom to imgPreview; if an attacher already exists
                // it is refreshed with update() rather than attached a second time.
                if (imgPreviewPhotoViewAttacher != null) {
                    imgPreviewPhotoViewAttacher.update();
                } else {
                    imgPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
                }

                // The 10 ms delay lets the new layout params apply before the scroll view returns
                // to the top.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollViewForPhotoView.smoothScrollTo(0, 0);
                    }
                }, 10);

            }

            @Override
            public void onFileIconLoadingError() {

            }
        });
    }


    SimpleShareMenuAdapter simpleShareMenuAdapter;

    private void initializeShareMenu() {
        gvShareMenu = (GridView) findViewById(R.id.gvShareMenu);

        ArrayList<SimpleShareMenuFactory.ShareMenuEntry> shareMenuEntryList = SimpleShareMenuFactory.getShareMenuEntryList(getApplicationContext());

        simpleShareMenuAdapter = new SimpleShareMenuAdapter(this, shareMenuEntryList, R.layout.item_share_menu_entry_horizontal);
        // One column per entry keeps the grid to a single row. With the width set below to 70 dp
        // per entry, 5 entries give a row 350 dp wide.
        gvShareMenu.setNumColumns(simpleShareMenuAdapter.getCount());
        gvShareMenu.setAdapter(simpleShareMenuAdapter);
        gvShareMenu.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                log("onItemClick : " + simpleShareMenuAdapter.getItem(position));
                // Shares the stored original file's path together with the work's sharing message
                // through the entry that was tapped.
                simpleShareMenuAdapter.getItem(position).handleShareClickForImage(getApplicationContext(), selectedFavoriteWork.getOriginalImageFile().getAbsolutePath(), selectedFavoriteWork.getSharingMessage(), true);
            }
        });

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gvShareMenu.getLayoutParams();
        layoutParams.width = FbbUtils.convertDpToPixels(this, 70) * simpleShareMenuAdapter.getCount();
        gvShareMenu.setLayoutParams(layoutParams);
        gvShareMenu.setColumnWidth(FbbUtils.convertDpToPixels(this, 70));
    }


    /**
     * Checks connectivity before asking the user, since removal starts with a server call.
     */
    private void removeFromTrendingClicked() {
        if (!BasicNetworkType.isConnectedToInternet(this)) {
            FbbUtils.showShortToast(this, "Please check your internet connection.");
            return;
        }

        confirmWithUserAndRemoveFromFavorite();
    }

    /**
     * Removes the favorite on the server first. Only when that succeeds is the local copy deleted
     * and the activity closed with IS_FAVORITE_WORK_DELETED set.
     */
    private void doRemoveFromFavorite() {
        showProgressDialog("Contacting Server", "Removing Favorite");

        final FavoriteWorksManager favoriteWorksManager = FavoriteWorksManager.getInstance(this);
        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(selectedFavoriteWork, false, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
                // The local deletion happens here, before the UI-thread block, so the deleted flag
                // reaches the caller only after it.
                favoriteWorksManager.deleteSingleFavoriteWorkFromVaultSync(selectedFavoriteWork);

                // Posts through the static helper, so if the activity has finished in the
                // meantime, the dialog dismissal and the result are both skipped.
                ViewFavoriteWorkActivity.runOnUiThreadV2(new Runnable() {
                    public void run() {
                        dismissProgressDialog();
                        isFavoriteWorkDeleted = true;
                        setResultAndFinish();
                    }
                });
            }

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(final String errorMessage) {
                // On failure the activity stays open: the progress dialog is dismissed and the
                // server's error message is shown as a toast.
                ViewFavoriteWorkActivity.runOnUiThreadV2(new Runnable() {
                    public void run() {
                        llAddOrRemoveFavoriteButton.setClickable(true);
                        dismissProgressDialog();
                        FbbUtils.showShortToast(getApplicationContext(), errorMessage);
                    }
                });
            }
        });
     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_favorite_work, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation also exits through setResultAndFinish so the flags are reported; every
        // menu item is returned as handled.
        if (item.getItemId() == android.R.id.home) {
            setResultAndFinish();
        }

        return true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // admobAdView exists only after startLoadingAdmobAds has created it, which is why these
        // lifecycle hooks check for null.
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
        super.onDestroy();
        // sharedInstance is cleared so late server callbacks no longer post to this instance, and
        // cleanup() detaches the zoom handler from imgPreview.
        sharedInstance = null;
        if (imgPreviewPhotoViewAttacher != null) {
            imgPreviewPhotoViewAttacher.cleanup();
            imgPreviewPhotoViewAttacher = null;
        }
        if (admobAdView != null) {
            admobAdView.destroy();
        }
    }


    /**
     * Removal runs only from the button labelled Remove; Back, or cancelling the dialog, closes it
     * and does nothing else.
     */
    private void confirmWithUserAndRemoveFromFavorite() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage("Remove From Favorites?");
        builder.setTitle("This will remove this image from favorites");

        builder.setCancelable(true);

        builder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNegativeButton("Remove", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doRemoveFromFavorite();
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    private void setResultAndFinish() {
        // With neither flag set, the caller receives RESULT_CANCELED and no data.
        if (!isFavoriteWorkDeleted && !openFavoriteWorkInEditor) {
            setResult(RESULT_CANCELED);
            this.finish();
            overridePendingTransition(0, 0);
            return;
        }

        // Each extra is added only when its flag is set, and the caller gets RESULT_OK.
        Intent intent = new Intent();

        if (openFavoriteWorkInEditor) {
            intent.putExtra(OPEN_FAVORITE_WORK_IN_EDITOR, openFavoriteWorkInEditor);
            intent.putExtra(OPEN_FAVORITE_WORK_IN_EDITOR_FILE_ABSOLUTE_PATH, selectedFavoriteWork.getOriginalImageFile().getAbsolutePath());
        }
        if (isFavoriteWorkDeleted) {
            intent.putExtra(IS_FAVORITE_WORK_DELETED, isFavoriteWorkDeleted);
        }
        setResult(RESULT_OK, intent);
        this.finish();
        overridePendingTransition(0, 0);
    }


    // Runs on the UI thread of the live instance; returns false if there is none or it is finishing.
    public static boolean runOnUiThreadV2(Runnable r) {
        // Callers should expect false whenever the activity has been destroyed or is finishing,
        // and then the runnable is dropped.
        if (sharedInstance != null && !sharedInstance.isFinishing()) {
            sharedInstance.runOnUiThread(r);
            return true;
        }

        return false;
    }


    /**
     * Returns early if the activity is finishing, if the user's registration has ads removed (the
     * panel is hidden in that case), if there is no connection, or if a load has already started.
     */
    private void startLoadingAdmobAds() {
        if (isFinishing()) return;

        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
            return;
        }

        if (!BasicNetworkType.isConnectedToInternet(ViewFavoriteWorkActivity.this)) return;
        if (isAdmobAdViewLoadingStarted) return;


        // The panel views and the AdView are created once, on the first call, and reused after
        // that.
        if (admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);

            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

            admobAdView = new com.google.android.gms.ads.AdView(ViewFavoriteWorkActivity.this);
            admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
            admobAdView.setAdUnitId(AdmobInfo.getBannerInViewFavoriteWorkActivity());
            admobAdViewPanelAdContainer.addView(admobAdView);
        }

        // Set before the request so that calling this method again cannot start a second load.
        isAdmobAdViewLoadingStarted = true;

        // The panel starts slightly faded and shifted 30 px to the right; onAdLoaded animates it
        // into place over 300 ms.
        admobAdViewPanel.setAlpha(0.9f);
        admobAdViewPanel.setTranslationX(30);

        AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().addTestDevice("0F430A301BB14F0F9A32244061C2D73F").build();

        admobAdView.loadAd(adRequest);
        gpbAdmobAdView.setVisibility(View.VISIBLE);
        ViewFavoriteWorkActivity.this.log("admob loadAd");

        // Both callbacks hide the spinner. On failure the error text is shown in the space left
        // empty by the ad.
        admobAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                log("admob onAdLoaded");
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);
                admobAdViewPanel.animate().setDuration(300).alpha(1).translationX(0);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                log("admob onAdFailedToLoad : " + errorCode);
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Keeps its own list instead of ArrayAdapter's storage, so getCount and getItem are overridden
     * to read from items.
     */
    static class SimpleShareMenuAdapter extends ArrayAdapter<SimpleShareMenuFactory.ShareMenuEntry> {
        LayoutInflater layoutInflater;
        Context context;
        int layoutResourceId;
        ArrayList<SimpleShareMenuFactory.ShareMenuEntry> items;

        public SimpleShareMenuAdapter(Context context, ArrayList<SimpleShareMenuFactory.ShareMenuEntry> data, int layoutResourceId) {
            super(context, layoutResourceId);
            this.context = context;
            this.items = data;
            this.layoutResourceId = layoutResourceId;
            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public SimpleShareMenuFactory.ShareMenuEntry getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Holds one inflated view per entry, keyed by the string form of its uniqueId.
         */
        HashMap<String, View> viewsCache;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView: each entry's view is inflated and filled once, then returned
            // from viewsCache on every later call.
            SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = getItem(position);

            View view;
            if (!viewsCache.containsKey(shareMenuEntry.uniqueId + "")) {
                view = layoutInflater.inflate(layoutResourceId, parent, false);
                ImageView imgImageView = (ImageView) view.findViewById(R.id.imageView);
                TextView tvTextView = (TextView) view.findViewById(R.id.textView);

                imgImageView.setImageResource(shareMenuEntry.drawableResId);
                tvTextView.setText(shareMenuEntry.displayName);
                viewsCache.put(shareMenuEntry.uniqueId + "", view);
            } else {
                view = viewsCache.get(shareMenuEntry.uniqueId + "");
            }
            return view;
        }
    }

    private void initializeNestedScrollView() {
    }
}
