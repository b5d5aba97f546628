/*
 * Hosts the image editor screen. It builds an Editor over a zoomable canvas once that canvas has
 * been laid out, then handles adding, editing, deleting, duplicating and animating layers through
 * drawer buttons, dialog fragments and the Layer.SimpleLayerCallbacks methods. The starting state
 * comes from the launching Intent (template, draft, exported image, base image, size and layout
 * extras) or from saved instance state, and is held in editorSavedInstanceConfiguration until the
 * first layout pass creates the Editor. Finished work leaves through export handlers that call
 * setResultAndFinish with the exported image id. Watermark removal goes through Facebook login or
 * Google in-app billing, and both end in onWatermarkRemovalSuccessfullyInClient.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.zoomablelayout.ZoomLayout;
import com.alvolor.inappbilling.util.IabHelper;
import com.alvolor.inappbilling.util.IabResult;
import com.alvolor.inappbilling.util.Inventory;
import com.alvolor.inappbilling.util.Purchase;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AudienceNetworkInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.QuotesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.BackgroundFrameLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.CharacterLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.ClipArtLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.DefaultWatermarkLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.ImageLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.PencilSketchLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TaggedImageLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TextLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.WatermarkLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.WebLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AddOrEditPencilSketchFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AddOrEditTextFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ChooseShapeOfLayerFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ConfigureWebLayerFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ExportAsTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.InviteFriendsToRemoveDefaultWatermarkFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyProfileFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.RemoveDefaultWatermarkFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectCharacterFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectQuoteFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectWatermarkFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ShowAvailableGifAnimationsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.CustomEditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.LayerAnimation;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrame;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrameCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArt;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteItem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.RemoveDefaultWatermarkType;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Template;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TemplateCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers.ConnectivityChangedBroadcastReceiver;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.AESHelper;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.LocaleTransliterator;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.UnicodeToAsciiConverter;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.UCropFragmentCallbackV2;
import com.yalantis.ucrop.UCropFragmentV2;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each layer is constructed with this activity as its last argument, so taps, double taps, delete,
 * duplicate and animation-settings events from any layer arrive in the callback methods near the
 * end of the class.
 */
public class EditorActivity extends FbbAppCompatActivity implements Layer.SimpleLayerCallbacks {

    /**
     * Intent extra keys read in onCreate and in the first layout pass, and written by the matching
     * getIntentToStart overloads, so a key change must be made on both sides. This boolean extra
     * decides whether showAddTextViewUi keeps a trailing space and triggers transliteration or
     * trims the text.
     */
    public static final String TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE = "TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE";
    public static final String TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT = "TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT";
    public static final String EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE = "EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE";
    public static final String DRAFT_TEMPLATE_ID_TO_USE = "DRAFT_TEMPLATE_ID_TO_USE";

    /**
     * Configuration JSON the Editor is built from in the first layout pass. onCreate fills it from
     * a draft, an exported image or saved state, and it stays null for a fresh editor.
     * initialize() registers the layout listener before onCreate assigns this field, so it must be
     * set before that listener fires, which happens only after onCreate returns.
     */
    JSONObject editorSavedInstanceConfiguration = null;
    DrawerLayout dlMain;
    FrameLayout flEditorMainMenuToolbarDrawer;
    FrameLayout flEditorWrapper;
    ZoomLayout zlEditor;
    FrameLayout flEditorButtonPanel;
    FrameLayout llEditorLayerFloatingOverlayButtonPanel;
    FrameLayout flAddOrEditTextFragmentContainer;
    AddOrEditTextFragment addOrEditTextFragment;
    /**
     * A single listener is passed to the text fragment on every setMode call, so insert, update,
     * delete and close results from the one fragment instance all arrive here.
     */
    AddOrEditTextFragment.AddOrEditTextFragmentListener addOrEditTextFragmentListener;
    LinearLayout admobAdViewPanelAdContainer;
    TextView tvAdViewErrorMessage;
    GoogleProgressBar gpbAdmobAdView;
    AdView admobAdView;
    com.facebook.ads.AdView audienceNetworkAdView;
    View admobAdViewPanelForActivity;
    /**
     * Null until zlEditor's first global layout. Code that can run before then must check for null
     * or queue its work with addOnEditorReadyCallback.
     */
    Editor editor;
    /**
     * Shared by both banner ad networks. It is true while a load is in flight so repeated calls do
     * nothing, and it is reset to false on a load error so a later call can try again.
     */
    boolean isAdmobAdViewLoadingStarted;
    /**
     * Holds the crop dialog most recently created. Its own callbacks dismiss it through this
     * field, so it always refers to the last crop dialog that was opened.
     */
    UCropFragmentV2 uCropFragmentV2;
    /**
     * Kept so that the inventory refresh in checkForPendingConsumablesInGoogleInAppBilling can
     * close the watermark dialog before it consumes a purchase it found.
     */
    RemoveDefaultWatermarkFragment removeDefaultWatermarkFragment;
    /**
     * Created lazily by doFacebookLogin. onActivityResult passes activity results to it, and that
     * is how the login callback registered on LoginManager receives its outcome.
     */
    CallbackManager facebookCallbackManager;

    /**
     * Shared-preference keys for one-time UI. The trailing number is part of the key, so changing
     * it makes the dialog or tutorial appear again for users who already saw the old key.
     */
    String IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY = "IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY_3";
    String IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY = "IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY_1";

    /**
     * Graph response for the logged-in Facebook user. It is set only after a non-null /me result
     * and is read as the payload and welcome-message source for the Facebook watermark removal.
     */
    GraphResponse currentFacebookUserDetails;

    private ShowcaseView showcaseViewForUseAddLayerButtonTutorial;
    private ShowcaseView showcaseViewForUseEditorButtonsTutorial;


    /**
     * Runnables queued while editor is still null. They run on the UI thread at the end of the
     * first layout pass, through executeOnEditorReadyCallbacks.
     */
    ArrayList<Runnable> onEditorReadyCallbacks;
    /**
     * Recreated by every setupIabHelper call and disposed in onDestroy. onActivityResult checks
     * whether it is null to decide if billing sees results before super and Facebook do.
     */
    IabHelper iabHelper;
    IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;
    /**
     * Request code passed to launchPurchaseFlow so that iabHelper.handleActivityResult can
     * recognise the purchase result when it comes back through onActivityResult.
     */
    private final int REQUEST_CODE_FOR_PURCHASE_FLOW = 50505;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        // Views, fragments and the deferred Editor construction are all set up here. The blocks
        // below only choose editorSavedInstanceConfiguration, which works because the layout
        // listener that reads it runs later.
        initialize();

        // Runs only on a fresh start and reopens a saved draft from
        // draftWorksDirectory/<id>/config.dat. If the extra has no id, getLongExtra gives the
        // default 0, so directory "0" is read.
        if (savedInstanceState == null && (getIntent() != null && getIntent().hasExtra(DRAFT_TEMPLATE_ID_TO_USE))) {
            File exportedEditorImageDirectory = new File(FbbFileSystem.getDraftWorksDirectory(), getIntent().getLongExtra(DRAFT_TEMPLATE_ID_TO_USE, 0) + "");
            File exportedEditorImageConfigFile = new File(exportedEditorImageDirectory, "config.dat");
            String exportedEditorImageConfigJson = FbbUtils.getJsonFromFile(exportedEditorImageConfigFile);
            try {
                log("DRAFT_TEMPLATE_ID_TO_USE : " + getIntent().getLongExtra(DRAFT_TEMPLATE_ID_TO_USE, 0));
                // The raw file text, the id as a string and the file itself are passed to
                // AESHelper.doDecryption before parsing. Only a JSONException is caught; on that
                // failure the configuration keeps its earlier value, normally null.
                exportedEditorImageConfigJson = AESHelper.doDecryption(exportedEditorImageConfigJson, getIntent().getLongExtra(DRAFT_TEMPLATE_ID_TO_USE, 0) + "", exportedEditorImageConfigFile);
                editorSavedInstanceConfiguration = new JSONObject(exportedEditorImageConfigJson);
                // Marker key placed in the configuration for the Editor, to tell a draft source
                // apart from an exported-image source.
                editorSavedInstanceConfiguration.put("isFromDraftTemplate", true);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }


        // Same loading path for a previously exported image from
        // exportedImagesDirectory/<id>/config.dat. If both extras are present, this block runs
        // second and its configuration replaces the draft one.
        if (savedInstanceState == null && (getIntent() != null && getIntent().hasExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE))) {
            File exportedEditorImageDirectory = new File(FbbFileSystem.getExportedImagesDirectory(), getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, 0) + "");
            File exportedEditorImageConfigFile = new File(exportedEditorImageDirectory, "config.dat");
            String exportedEditorImageConfigJson = FbbUtils.getJsonFromFile(exportedEditorImageConfigFile);
            try {
                log("EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE : " + getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, 0));
                exportedEditorImageConfigJson = AESHelper.doDecryption(exportedEditorImageConfigJson, getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, 0) + "", exportedEditorImageConfigFile);
                editorSavedInstanceConfiguration = new JSONObject(exportedEditorImageConfigJson);
                editorSavedInstanceConfiguration.put("isFromExportedEditorImageTemplate", true);
                // The exported image id is also stored in the configuration under stickerItemId,
                // next to the source marker.
                editorSavedInstanceConfiguration.put("stickerItemId", getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, 0));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }


        // On recreation, the JSON saved under the editorConfiguration key becomes the
        // configuration. The two Intent blocks above are skipped because savedInstanceState is
        // non-null, so state restored after rotation takes priority over the launch extras.
        if (savedInstanceState != null && savedInstanceState.containsKey("editorConfiguration")) {
            try {
                editorSavedInstanceConfiguration = new JSONObject(savedInstanceState.getString("editorConfiguration"));
            } catch (JSONException e) {
                log("Error in get json object of editorSavedInstance ");
                e.printStackTrace();
            }
        }


        if (savedInstanceState == null) {
            boolean isTutorialShownAlready = FbbUtils.getBooleanFromSharedPreferences(this, IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY, false);

            // The drawer opens automatically only for users who have already seen the add-layer
            // tutorial and did not arrive with process-text. First-time users therefore see the
            // tutorial target unobstructed, and shared text goes straight to the text panel.
            if (isTutorialShownAlready && (getIntent() != null && !getIntent().hasExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT))) {
                dlMain.openDrawer(flEditorMainMenuToolbarDrawer);
            }

            // Runs 700 ms later on the main thread and does nothing if the activity is already
            // finishing. A launch made for Facebook login starts the login instead of the tutorial
            // check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    if (getIntent() != null && getIntent().hasExtra(DO_FACEBOOK_LOGIN_ON_CREATE)) {
                        doFacebookLogin();
                    } else {
                        showUseAddLayerButtonTutorialIfRequired();
                    }
                }
            }, 700);
        }


        // Shows at most once, and only while the Don't keep activities developer option is on.
        showTurnOffDontKeepActivitiesDialogIfRequired();

        // Replays the record for a purchase that was consumed on an earlier run. See
        // syncConsumedPurchasedItemIfNecessary.
        syncConsumedPurchasedItemIfNecessary();

        // The banner and the update prompt are handled only on a fresh start, so recreation after
        // rotation neither reloads the ad nor shows the dialog again.
        if (savedInstanceState == null) {
            startLoadingBannerAds();
            if (FbbApplication.getNewUpdateAvailableForAppDetails() != null) {
                try {
                    showNewAppVersionAvailableDialog(FbbApplication.getNewUpdateAvailableForAppDetails());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

    }


    /**
     * Only the editor's own state is written. Before the first layout pass editor is null and
     * nothing is saved, so a recreation that early starts from the Intent again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (editor != null) {
            editor.onSaveInstanceState(outState);
        }
    }

    /**
     * Order matters. initializeVariables sets flEditorWrapper and the callback list,
     * initializeViews sets dlMain, which the drawer buttons close, and initializeEditor attaches
     * click listeners to flEditorWrapper and registers the layout listener that builds the Editor.
     */
    @Override
    protected void initialize() {
        initializeVariables();
        initializeViews();
        initializeAreas();
        initializeFragments();
        initializeEditor();
        // Starts a sync through the connectivity receiver's helper and does not wait for it. The
        // arguments false and null are passed through unchanged.
        loadRequiredDataFromErpInBackground();
    }

    private void loadRequiredDataFromErpInBackground() {
        ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(getApplicationContext(), false, null);
    }

    protected void initializeViews() {
        // While the drawer slides, the editor moves by half of 100 dp times the open fraction. At
        // density 2.0 that is 200 px * slideOffset * 0.5, so 50 px at half open and 100 px when
        // fully open.
        final int navigationDrawerElementWidth = FbbUtils.convertDpToPixels(this, 100);
        dlMain = findViewById(R.id.dlMain);
        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                float moveFactor = (navigationDrawerElementWidth * slideOffset) * 0.5f;
                flEditorWrapper.setTranslationX(moveFactor);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                log("onDrawerOpened : ");
                // The update dialog is shown again on every drawer open while update details
                // exist, not just once.
                if (FbbApplication.getNewUpdateAvailableForAppDetails() != null) {
                    try {
                        showNewAppVersionAvailableDialog(FbbApplication.getNewUpdateAvailableForAppDetails());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Resets the offset to exactly 0 so the last slide value leaves no leftover shift.
                flEditorWrapper.setTranslationX(0);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

    }


    @Override
    protected void initializeVariables() {
        flEditorWrapper = findViewById(R.id.flEditorWrapper);
        // The ready-callback list must exist before the first layout pass can run
        // executeOnEditorReadyCallbacks or addOnEditorReadyCallback can append to it.
        onEditorReadyCallbacks = new ArrayList<>();
    }

    protected void initializeAreas() {
        initializeMainMenuToolbarDrawer();
    }

    protected void initializeMainMenuToolbarDrawer() {
        // One listener serves all ten add buttons. The drawer is closed before dispatching, so the
        // chosen dialog or text panel opens over the full editor rather than the half-open drawer.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlMain.closeDrawer(flEditorMainMenuToolbarDrawer);
                switch (view.getId()) {
                    case R.id.llAddText:
                        llAddTextClicked();
                        break;
                    case R.id.llAddTextQuote:
                        llAddTextQuoteClicked();
                        break;
                    case R.id.llAddImage:
                        llAddImageClicked();
                        break;
                    case R.id.llAddTaggedImage:
                        llAddTaggedImageClicked();
                        break;
                    case R.id.llAddCharacter:
                        llAddCharacterClicked();
                        break;
                    case R.id.llAddClipArt:
                        llAddClipArtClicked();
                        break;
                    case R.id.llAddBackgroundFrame:
                        llAddBackgroundFrameClicked();
                        break;
                    case R.id.llAddPencilSketch:
                        llAddPencilSketchClicked();
                        break;
                    case R.id.llAddWatermark:
                        llAddWatermarkClicked();
                        break;
                    case R.id.llAddShape:
                        llAddShapeClicked();
                        break;
                }
            }
        };
        flEditorMainMenuToolbarDrawer = findViewById(R.id.flEditorMainMenuToolbarDrawer);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddText).setOnClickListener(listener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddTextQuote).setOnClickListener(listener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddImage).setOnClickListener(listener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddTaggedImage).setOnClickListener(listener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddCharacter).setOnClickListener(listener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddClipArt).setOnClickListener(listener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddBackgroundFrame).setOnClickListener(listener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddPencilSketch).setOnClickListener(listener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddWatermark).setOnClickListener(listener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddShape).setOnClickListener(listener);

        // Remote switches read through Editor hide the meme-image and quote entries. Their click
        // listeners stay attached but cannot be reached while the views are GONE.
        if (Editor.isMemeImagesDisabled(getApplicationContext())) {
            flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddTaggedImage).setVisibility(View.GONE);
        }
        if (Editor.isQuotesDisabled(getApplicationContext())) {
            flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddTextQuote).setVisibility(View.GONE);
        }


        // Adds one drawer row per enabled web layer type from a JSON array. Each object needs
        // "title" and "description"; a missing key throws into the outer catch, and no rows after
        // it are added. A null array adds nothing.
        final LinearLayout llAddWebLayerContainer = flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddWebLayerContainer);
        try {
            JSONArray webLayersArray = Editor.getEnabledWebLayers(getApplicationContext());
            if (webLayersArray != null) {
                for (int i = 0; i < webLayersArray.length(); i++) {
                    JSONObject webLayerTypeInfo = webLayersArray.getJSONObject(i);
                    final View webLayerRoot = getLayoutInflater().inflate(R.layout.partial_add_web_layer_item, null, false);
                    // The type's JSON is stored as the row's tag and read back from the clicked
                    // view, so each row opens the dialog for its own type without extra fields.
                    webLayerRoot.setTag(webLayerTypeInfo);

                    TextView tvEditorToolbarButtonDescription = webLayerRoot.findViewById(R.id.editorToolbarButtonDescription_WebLayer);
                    tvEditorToolbarButtonDescription.setText(webLayerTypeInfo.getString("description"));

                    TextView tvEditorToolbarButtonTitle = webLayerRoot.findViewById(R.id.editorToolbarButtonTitle_WebLayer);
                    tvEditorToolbarButtonTitle.setText(webLayerTypeInfo.getString("title"));

                    // The icon is loaded asynchronously and set when it arrives. On error the row
                    // keeps the image defined in its layout.
                    FileIconLoader.getBitmapIconForWebLayerConfig(getApplicationContext(), webLayerTypeInfo, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap bitmap) {
                            ImageView ivEditorToolbarButtonImage = webLayerRoot.findViewById(R.id.editorToolbarButtonImage_WebLayer);
                            ivEditorToolbarButtonImage.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFileIconLoadingError() {

                        }
                    });

                    webLayerRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onAddWebLayerClicked((JSONObject) view.getTag());
                        }
                    });
                    llAddWebLayerContainer.addView(webLayerRoot);
                    // The row was inflated without a parent, so it only has LinearLayout params
                    // after addView. The 5 dp top margin is applied to those params afterwards,
                    // before the next layout pass reads them.
                    try {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webLayerRoot.getLayoutParams();
                        params.topMargin = FbbUtils.convertDpToPixels(getApplicationContext(), 5);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }


        // The premium info entry opens the contact dialog, not a purchase flow.
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llPremiumVersionInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactUsToResolveIssuesDialog();
            }
        });


        ((TextView) flEditorMainMenuToolbarDrawer.findViewById(R.id.tvAboutUsTextMessageInEditor)).setText(Editor.getAboutUsMessageInEditor(getApplicationContext()));

    }


    @Override
    public void onBackPressed() {
        // Back goes to the first handler that claims it: the open drawer, then the text fragment,
        // then the editor. Only when none of them handles it does the exit confirmation appear.
        if (dlMain.isDrawerOpen(flEditorMainMenuToolbarDrawer)) {
            dlMain.closeDrawers();
        } else if (addOrEditTextFragment != null && addOrEditTextFragment.handleBackPressed()) {

        } else if (editor != null && editor.handleBackPressed()) {

        } else {
            showConfirmExitEditorDialog();
        }
    }


    protected void showConfirmExitEditorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit without saving...");
        builder.setMessage("Are you sure ?");
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clears the editor's work-in-progress state with no exported image, then leaves
                // with RESULT_CANCELED through setResultAndFinish(null).
                editor.setWorkInProgress(false, null);
                setResultAndFinish(null);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    public void showContactUsToResolveIssuesDialog() {
        FbbUtils.getContactUsToResolveIssuesDialog(this).show();
    }

    protected void showTurnOffDontKeepActivitiesDialogIfRequired() {
        // The shown flag is saved before the dialog is built, so closing the dialog in any way, or
        // the app dying while it is open, still counts as shown.
        if (!FbbUtils.isDontKeepActivitiesTurnedOn(this)) return;
        if (FbbUtils.getBooleanFromSharedPreferences(this, IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY, false)) {
            return;
        }

        FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Turn Off Don't Keep Activities ...");
        builder.setMessage("It is recommended to turn off Don't keep activities checkbox in developer options for the smooth functioning of this app.Would you like to turn off this setting? \n\n ps :- You may need to scroll down to the bottom to see the checkbox.");
        builder.setPositiveButton("Go To Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FbbUtils.openDeveloperOptionsInSettings(getApplicationContext());
            }
        });
        builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }


    @Override
    protected void initializeFragments() {
        initializeAddOrEditTextFragment();
    }


    /**
     * The fragment is created and committed into its container once per onCreate. It then stays in
     * place and is shown or hidden by changing the container's visibility rather than by further
     * fragment transactions.
     */
    private void initializeAddOrEditTextFragment() {
        flAddOrEditTextFragmentContainer = findViewById(R.id.flAddOrEditTextFragmentContainer);
        addOrEditTextFragment = AddOrEditTextFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.flAddOrEditTextFragmentContainer, addOrEditTextFragment);
        transaction.commit();
        addOrEditTextFragmentListener = new AddOrEditTextFragment.AddOrEditTextFragmentListener() {
            @Override
            public void onAddOrEditTextFragmentCancelled() {
                log("onAddOrEditTextFragmentCancelled");
            }

            @Override
            public void onAddOrEditTextFragmentInserted(String textContent, CustomFontLanguage language) {
                // Inserted text goes through addTextLayer with no post-add callback, so it gets
                // the default font selection and the minimum-size pass.
                addTextLayer(textContent, language, null);
            }

            @Override
            public void onAddOrEditTextFragmentUpdated(final TextLayer textLayer) {
                log("onAddOrEditTextFragmentUpdated");
                try {
                    // Routed through runOnUiThread so the view update runs on the UI thread
                    // whatever thread the fragment reports from.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textLayer.updateElementViewUi();
                        }
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onAddOrEditTextFragmentDeleted(TextLayer textLayer) {
                log("onAddOrEditTextFragmentDeleted");
                // The layer is removed from the editor before destroy(), so the editor holds no
                // reference to a destroyed layer.
                editor.removeLayer(textLayer);
                textLayer.destroy();
            }

            @Override
            public void onAddOrEditTextFragmentAlways() {
                log("onAddOrEditTextFragmentAlways");
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addOrEditTextFragment.clearFocusIfRequired();
                            hideAddOrEditTextViewUi();
                        }
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };
    }

    /**
     * Used for the insert result of both pencil sketch dialogs. The layer is added on top and then
     * selected.
     */
    private void addPencilSketchLayer(Bitmap pencilSketchBitmap) {
        log("addPencilSketchLayer : " + pencilSketchBitmap);
        PencilSketchLayer pencilSketchLayer = new PencilSketchLayer(editor, pencilSketchBitmap, this);
        editor.addLayer(pencilSketchLayer);
        doSelectNewlyAddedLayer(pencilSketchLayer);
    }

    /**
     * Chooses a default font for the language, creates the TextLayer, selects it, and 500 ms later
     * enlarges it to at least 160 x 100 dp. Malayalam text is first converted by
     * UnicodeToAsciiConverter and the layer keeps both strings; other languages use the same text
     * for both. onAddedCallback, when given, is posted after the size check, whether or not a
     * resize happened.
     */
    private void addTextLayer(String textContent, final CustomFontLanguage customFontLanguage, final Runnable onAddedCallback) {
        log("addTextLayer : " + textContent + ", " + customFontLanguage);

        final CustomFont defaultCustomFont;
        // English and Malayalam remember their last font in static TextLayer fields, filling them
        // with the language default the first time. Every other language always gets its manager's
        // default font.
        if (customFontLanguage == CustomFontLanguage.ENGLISH) {
            if (TextLayer.LATEST_CUSTOM_FONT_ENGLISH == null)
                TextLayer.LATEST_CUSTOM_FONT_ENGLISH = CustomFontsManager.getSharedInstance(this, CustomFontLanguage.ENGLISH).getDefaultCustomFont();
            defaultCustomFont = TextLayer.LATEST_CUSTOM_FONT_ENGLISH;
        } else if (customFontLanguage == CustomFontLanguage.MALAYALAM) {
            if (TextLayer.LATEST_CUSTOM_FONT_MALAYALAM == null)
                TextLayer.LATEST_CUSTOM_FONT_MALAYALAM = CustomFontsManager.getSharedInstance(this, CustomFontLanguage.MALAYALAM).getDefaultCustomFont();
            defaultCustomFont = TextLayer.LATEST_CUSTOM_FONT_MALAYALAM;
        } else {
            defaultCustomFont = CustomFontsManager.getSharedInstance(this, customFontLanguage).getDefaultCustomFont();
        }

        if (customFontLanguage == CustomFontLanguage.MALAYALAM) {
            // The conversion is asynchronous. The listener returns both the original and the
            // converted string, and layer creation is moved onto the UI thread below.
            UnicodeToAsciiConverter.getSharedInstance(this).doConversion(textContent, new UnicodeToAsciiConverter.DoConversionListener() {
                @Override
                public void onConverted(final String originalStr, final String asciiStr) {
                    try {
                        log(" === textLayer adding  == " + originalStr + " --- " + asciiStr + "  --  " + defaultCustomFont);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final TextLayer textLayer = new TextLayer(editor, originalStr, asciiStr, TextLayer.LATEST_TEXT_COLOR, defaultCustomFont.getDefaultFontSize(), defaultCustomFont, EditorActivity.this);
                                editor.addLayer(textLayer);
                                doSelectNewlyAddedLayer(textLayer);
                                // The 500 ms delay lets the new element view be measured before
                                // its width and height are read, so the size check does not act on
                                // zero sizes.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Size elementSize = new Size(textLayer.getElementView().getWidth(), textLayer.getElementView().getHeight());

                                            boolean isLayerSizeChanged = false;
                                            int newElementWidth = elementSize.width;
                                            // Minimum size check. At density 3.0, 160 dp is 480 px
                                            // and 100 dp is 300 px, so a 300 x 150 px layer
                                            // becomes 480 x 300 px, while a 600 x 200 px layer
                                            // only grows in height, to 600 x 300.
                                            if (elementSize.width < FbbUtils.convertDpToPixels(getApplicationContext(), 160)) {
                                                newElementWidth = FbbUtils.convertDpToPixels(getApplicationContext(), 160);
                                                isLayerSizeChanged = true;
                                            }

                                            int newElementHeight = elementSize.height;
                                            if (elementSize.height < FbbUtils.convertDpToPixels(getApplicationContext(), 100)) {
                                                newElementHeight = FbbUtils.convertDpToPixels(getApplicationContext(), 100);
                                                isLayerSizeChanged = true;
                                            }


                                            if (onAddedCallback != null) {
                                                // Posted rather than called directly so the callback
                                                // runs after this runnable has finished, including
                                                // the resize below.
                                                new Handler().post(onAddedCallback);
                                            }
                                            if (!isLayerSizeChanged) return;

                                            log("Updating to new size : " + newElementWidth + " , " + newElementHeight);
                                            textLayer.updateElementViewSize(new Size(newElementWidth, newElementHeight));

                                            // The floating button panel follows the selected
                                            // layer's bounds, so it is repositioned after the
                                            // resize.
                                            editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                        // Sits outside the try, so it is attempted even if the
                                        // resize threw. The non-Malayalam branch below has no such
                                        // step.
                                        textLayer.getAndUpdateAsciiTextFromServerContentIfNeeded(getApplicationContext());
                                    }
                                }, 500);
                            }
                        });
                    } catch (Exception exception) {
                        log(" === Exp in adding text layer == " + exception.getMessage() + " \n,,\n " + exception.toString());
                        exception.printStackTrace();
                    }
                }
            });
        } else {
            // Same flow without conversion: the given text is used for both the display content
            // and the ASCII content.
            final TextLayer textLayer = new TextLayer(editor, textContent, textContent, TextLayer.LATEST_TEXT_COLOR, defaultCustomFont.getDefaultFontSize(), defaultCustomFont, this);
            editor.addLayer(textLayer);
            doSelectNewlyAddedLayer(textLayer);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Size elementSize = new Size(textLayer.getElementView().getWidth(), textLayer.getElementView().getHeight());

                        boolean isLayerSizeChanged = false;
                        int newElementWidth = elementSize.width;
                        if (elementSize.width < FbbUtils.convertDpToPixels(getApplicationContext(), 160)) {
                            newElementWidth = FbbUtils.convertDpToPixels(getApplicationContext(), 160);
                            isLayerSizeChanged = true;
                        }

                        int newElementHeight = elementSize.height;
                        if (elementSize.height < FbbUtils.convertDpToPixels(getApplicationContext(), 100)) {
                            newElementHeight = FbbUtils.convertDpToPixels(getApplicationContext(), 100);
                            isLayerSizeChanged = true;
                        }


                        if (onAddedCallback != null) {
                            new Handler().post(onAddedCallback);
                        }
                        if (!isLayerSizeChanged) return;
                        log("Updating to new size : " + newElementWidth + " , " + newElementHeight);
                        textLayer.updateElementViewSize(new Size(newElementWidth, newElementHeight));
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    private void llAddClipArtClicked() {
        showSelectClipArtDialog(null);
    }

    /**
     * Null opens the clip art picker at its default; a category opens it on that category. The
     * dialog cannot be cancelled by tapping outside, and its style is set before show so that the
     * style applies.
     */
    protected void showSelectClipArtDialog(ClipArtCategory defaultClipArtCategoryToOpen) {
        SelectClipArtFragment dialog = SelectClipArtFragment.newInstance(defaultClipArtCategoryToOpen, new SelectClipArtFragment.SelectClipArtFragmentListener() {
            @Override
            public void onClipArtSelected(ClipArtCategory category, ClipArt clipArt) {
                addClipArtLayer(clipArt);
            }

            @Override
            public void onClipArtCancelled() {
                log("onClipArtCancelled");
            }
        });
        dialog.setCancelable(false);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        dialog.show(getSupportFragmentManager(), "fragment_select_clip_art");
    }

    private void addClipArtLayer(ClipArt clipArt) {
        log("addClipArtLayer : " + clipArt);
        ClipArtLayer clipArtLayer = new ClipArtLayer(editor, clipArt, this);
        editor.addLayer(clipArtLayer);
        doSelectNewlyAddedLayer(clipArtLayer);
    }

    private void llAddBackgroundFrameClicked() {
        showSelectBackgroundFrameDialog();
    }

    protected void showSelectBackgroundFrameDialog() {
        SelectBackgroundFrameFragment dialog = SelectBackgroundFrameFragment.newInstance(new SelectBackgroundFrameFragment.SelectBackgroundFrameFragmentListener() {
            @Override
            public void onBackgroundFrameSelected(BackgroundFrameCategory category, BackgroundFrame backgroundFrame) {
                addBackgroundFrameLayer(backgroundFrame);
            }

            @Override
            public void onBackgroundFrameCancelled() {
                log("onBackgroundFrameCancelled");
            }
        });
        dialog.setCancelable(false);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        dialog.show(getSupportFragmentManager(), "fragment_select_background_frame");
    }

    /**
     * Background frames are kept at the bottom of the z order. The index is 0 normally, 1 when a
     * frame already sits at index 0, and 2 when frames sit at 0 and 1. For layers [frame, text]
     * the new frame goes in at 1, under the text. Only the first two positions are checked, so
     * with three frames at the bottom the new one still lands at 2.
     */
    private void addBackgroundFrameLayer(BackgroundFrame backgroundFrame) {
        log("addBackgroundFrameLayer : " + backgroundFrame);
        BackgroundFrameLayer backgroundFrameLayer = new BackgroundFrameLayer(editor, backgroundFrame, this);

        int insertAtZIndexPosition = 0;
        if (editor.getLayers().size() > 0 && editor.getLayers().get(0) instanceof BackgroundFrameLayer) {
            if (editor.getLayers().size() > 1 && editor.getLayers().get(1) instanceof BackgroundFrameLayer) {
                insertAtZIndexPosition = 2;
            } else {
                insertAtZIndexPosition = 1;
            }
        }

        editor.addLayer(backgroundFrameLayer, insertAtZIndexPosition);
        // doSelectNewlyAddedLayer skips the added-animation for background frames but still
        // selects them.
        doSelectNewlyAddedLayer(backgroundFrameLayer);
    }

    /**
     * A shape is an English TextLayer holding one space, styled with a white fill and a black
     * border of width 4, then passed to the shape chooser. The callback treats the last animatable
     * layer as the new one, so nothing else may be appended during the 500 ms before it runs.
     */
    private void llAddShapeClicked() {
        addTextLayer(" ", CustomFontLanguage.ENGLISH, new Runnable() {
            @Override
            public void run() {
                TextLayer textLayer = (TextLayer) editor.getAnimatableLayers().get(editor.getAnimatableLayers().size() - 1);
                textLayer.setSelectedBackgroundColor(Color.WHITE);
                textLayer.setSelectedBorderColor(Color.BLACK);
                textLayer.setSelectedBorderWidth(4);
                textLayer.setIsForShapeLayer(true);
                showAddShapeLayerDialog(textLayer);
            }
        });
    }

    private void showAddShapeLayerDialog(TextLayer textLayer) {

        ChooseShapeOfLayerFragment chooseShapeOfLayerFragment = ChooseShapeOfLayerFragment.newInstance(textLayer, new ChooseShapeOfLayerFragment.ChooseShapeLayerFragmentListener() {
            @Override
            public void onShapeOfLayerSelected() {
                FbbUtils.log("showAddShapeLayerDialog done : " + textLayer);
            }

            @Override
            public void onShapeOfLayerCancelled() {
                FbbUtils.log("showAddShapeLayerDialog cancel : " + textLayer);
                // On cancel, the placeholder layer is deselected first and then removed from the
                // editor.
                editor.clearSelectedLayer();
                editor.removeLayer(textLayer);
            }
        });
        // The dialog is shown with the fragment manager of the layer's parent activity.
        chooseShapeOfLayerFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_choose_shape_of_layer");
    }

    private void llAddImageClicked() {
        showSelectImageDialog(null);
    }

    /**
     * One picker serves both adding and replacing. Null adds a new ImageLayer from the file
     * unchanged; a given layer sends the file through the crop flow and into that layer.
     */
    protected void showSelectImageDialog(final ImageLayer imageLayerToEdit) {
        SelectImageFragment dialog = SelectImageFragment.newInstance(new SelectImageFragment.SelectImageFragmentListener() {
            @Override
            public void onImageSelected(String filePath) {
                if (imageLayerToEdit == null) {
                    addImageLayer(filePath);
                } else {
                    updateImageLayerAfterCroppingByUser(imageLayerToEdit, filePath);
                }
            }

            @Override
            public void onImageCancelled() {
                log("onImageCancelled");
            }
        });
        dialog.setCancelable(false);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        dialog.show(getSupportFragmentManager(), "fragment_select_image");
    }


    private void addImageLayer(String imageFilePath) {
        log("addImageLayer : " + imageFilePath);
        ImageLayer imageLayer = new ImageLayer(editor, imageFilePath, this);
        editor.addLayer(imageLayer);
        doSelectNewlyAddedLayer(imageLayer);
    }

    /**
     * Crops the picked file into a temporary PNG, then adds a new ImageLayer that keeps the
     * original path but displays the cropped bitmap. An empty path returns before any UI is shown.
     * After selection, the element view is resized to match the bitmap.
     */
    private void addImageLayerAfterCroppingByUser(final String imageFilePath) {
        if (TextUtils.isEmpty(imageFilePath)) return;
        File croppedImageFile = ImageLayer.getTempFileTargetForCroppedImage(getApplicationContext());

        Uri sourceUri = Uri.fromFile(new File(imageFilePath));
        Uri destinationUri = Uri.fromFile(croppedImageFile);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        // One gesture setting per uCrop tab (scale, rotate, aspect ratio). NONE in the middle
        // turns off gestures on the rotate tab.
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.SCALE);
        UCrop uCrop = UCrop.of(sourceUri, destinationUri)
                .withOptions(options);

        // The crop runs as a dialog fragment built from the extras of UCrop's own Intent, so the
        // options above apply without starting UCropActivity.
        uCropFragmentV2 = UCropFragmentV2.newInstance(uCrop.getIntent(this).getExtras(), null, new UCropFragmentCallbackV2() {
            @Override
            public void loadingProgress(boolean showLoader) {
                log("onCropFinish loadingProgress : " + showLoader);

            }

            @Override
            public void onCropFinish(UCropFragmentV2.UCropResult result) {
                if (result.mResultCode == UCrop.RESULT_ERROR) {
                    log("onCropFinish Error : " + result);

                    uCropFragmentV2.dismiss();
                } else {
                    log("onCropFinish Success : " + result);

                    uCropFragmentV2.dismiss();
                    log("addImageLayer with bitmap : " + imageFilePath);
                    // The cropped file, not the picked one, is decoded asynchronously at VERY_HIGH
                    // thumbnail size. On a decode error nothing is added.
                    new FileIconLoader(getApplicationContext(), croppedImageFile, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap bitmap) {
                            log("updateThumbnailBasedOnCroppedImageFile : new bitmap : " + Size.from(bitmap));
                            final ImageLayer newImageLayer = new ImageLayer(editor, imageFilePath, bitmap, EditorActivity.this);
                            editor.addLayer(newImageLayer);
                            // The resize runs after selection, 50 ms later, so the layer is
                            // already selected when its view takes the bitmap's proportions.
                            doSelectNewlyAddedLayer(newImageLayer, new Runnable() {
                                @Override
                                public void run() {
                                    newImageLayer.updateElementViewSizeInAccordanceWithNewBitmap();
                                }
                            });
                        }

                        @Override
                        public void onFileIconLoadingError() {
                            log("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + croppedImageFile);
                        }
                    }, true, FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH).executeOnPreferredExecutor();

                }
            }

            @Override
            public void onCroppingCancelled() {
                log("onCroppingCancelled : ");
                uCropFragmentV2.dismiss();
            }
        });
        uCropFragmentV2.show(getSupportFragmentManager(), "fragment_u_crop");

    }

    /**
     * Same crop flow for an existing layer, with the aspect-ratio tab preset to the option nearest
     * the layer's current shape. On success the layer gets the original file path and rebuilds its
     * thumbnail from the cropped temporary file.
     */
    private void updateImageLayerAfterCroppingByUser(final ImageLayer imageLayer, final String imageFilePath) {
        if (TextUtils.isEmpty(imageFilePath)) return;

        File croppedImageFile = ImageLayer.getTempFileTargetForCroppedImage(getApplicationContext());

        Uri sourceUri = Uri.fromFile(new File(imageFilePath));
        Uri destinationUri = Uri.fromFile(croppedImageFile);

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.SCALE);
        UCrop uCrop = UCrop.of(sourceUri, destinationUri)
                .withOptions(options);


        Size imageLayerSize = imageLayer.getSize();
        int defaultSelectedAspectRatio;
        // Width divided by height as a float. 800 x 600 gives 1.33, index 3 (4:3). 1920 x 1080
        // gives 1.78, index 4 (16:9). 600 x 800 gives 0.75, index 2 (3:4). 400 x 1000 gives 0.4,
        // index 1 (2:3). 500 x 520 gives 0.96, index 0 (1:1).
        float imageLayerAspectRatio = imageLayerSize.width / (float) imageLayerSize.height;

        // Index into the aspect ratio options below, closest to the current layer shape
        if (imageLayerAspectRatio >= 0.85 && imageLayerAspectRatio <= 1.15) {
            defaultSelectedAspectRatio = 0;
        } else if (imageLayerSize.width > imageLayerSize.height) {
            if (imageLayerAspectRatio <= 1.5) {
                defaultSelectedAspectRatio = 3;
            } else {
                defaultSelectedAspectRatio = 4;
            }
        } else {
            if (imageLayerAspectRatio <= 0.66) {
                defaultSelectedAspectRatio = 1;
            } else {
                defaultSelectedAspectRatio = 2;
            }
        }

        log("defaultAspectRatioIndex : " + defaultSelectedAspectRatio + " || for : " + imageLayerAspectRatio);

        // The first argument is the index into the five ratios that follow, so the indexes chosen
        // above must stay in step with this order.
        options.setAspectRatioOptions(defaultSelectedAspectRatio, new AspectRatio("1:1", 1, 1), new AspectRatio("2:3", 2, 3), new AspectRatio("3:4", 3, 4), new AspectRatio("4:3", 4, 3), new AspectRatio("16:9", 16, 9));


        uCropFragmentV2 = UCropFragmentV2.newInstance(uCrop.getIntent(this).getExtras(), null, new UCropFragmentCallbackV2() {
            @Override
            public void loadingProgress(boolean showLoader) {
                log("onCropFinish loadingProgress : " + showLoader);

            }

            @Override
            public void onCropFinish(UCropFragmentV2.UCropResult result) {
                if (result.mResultCode == UCrop.RESULT_ERROR) {
                    log("onCropFinish Error : " + result);
                    uCropFragmentV2.dismiss();
                } else {
                    log("onCropFinish Success : " + result);

                    uCropFragmentV2.dismiss();
                    log("updateImageLayer with bitmap : " + imageFilePath);
                    new FileIconLoader(getApplicationContext(), croppedImageFile, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap bitmap) {
                            log("updateThumbnailBasedOnCroppedImageFile for update mode : new bitmap : " + Size.from(bitmap));
                            // The loaded bitmap is only logged here. The layer re-reads the
                            // cropped file itself, with false passed to
                            // updateThumbnailBasedOnCroppedImageFile.
                            imageLayer.setFilePath(imageFilePath);
                            imageLayer.updateThumbnailBasedOnCroppedImageFile(false);
                        }

                        @Override
                        public void onFileIconLoadingError() {
                            log("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + croppedImageFile);
                        }
                    }, true, FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH).executeOnPreferredExecutor();

                }
            }

            @Override
            public void onCroppingCancelled() {
                log("onCroppingCancelled : ");
                uCropFragmentV2.dismiss();
            }
        });
        uCropFragmentV2.show(getSupportFragmentManager(), "fragment_u_crop");
    }


    private void llAddTaggedImageClicked() {
        showSelectTaggedImageDialog();
    }

    protected void showSelectTaggedImageDialog() {
        SelectTaggedImageFragment dialog = SelectTaggedImageFragment.newInstance(new SelectTaggedImageFragment.SelectTaggedImageFragmentListener() {
            @Override
            public void onTaggedImageSelected(TaggedImage taggedImage) {
                addTaggedImageLayer(taggedImage);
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
        dialog.setCancelable(false);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        dialog.show(getSupportFragmentManager(), "fragment_select_tagged_image");
    }

    private void addTaggedImageLayer(TaggedImage taggedImage) {
        log("addTaggedImageLayer : " + taggedImage);
        TaggedImageLayer taggedImageLayer = new TaggedImageLayer(editor, taggedImage, this);
        editor.addLayer(taggedImageLayer);
        doSelectNewlyAddedLayer(taggedImageLayer);
    }

    /**
     * Adds at once if the Editor exists; otherwise queues the add to run when the first layout
     * pass completes.
     */
    private void addTaggedImageLayerWhenEditorIsAvailable(final TaggedImage taggedImage) {
        if (editor != null) {
            addTaggedImageLayer(taggedImage);
        } else {
            addOnEditorReadyCallback(new Runnable() {
                @Override
                public void run() {
                    addTaggedImageLayer(taggedImage);
                }
            });
        }
    }

    private void llAddCharacterClicked() {
        showSelectCharacterToAddFragment();
    }

    private void showSelectCharacterToAddFragment() {
        // The picker opens on MEME characters with no preset choice. Cancelling does nothing.
        SelectCharacterFragment dialog = SelectCharacterFragment.newInstance(CharacterLayer.CharacterLayerType.MEME, null, new SelectCharacterFragment.SelectCharacterFragmentListener() {
            @Override
            public void onCharacterSelected(CharacterLayer.CharacterLayerType type, Character character) {
                addCharacterLayer(type, character);
            }

            @Override
            public void onCharacterCancelled() {

            }
        });
        dialog.show(getSupportFragmentManager(), "fragment_select_character");
    }

    private void addCharacterLayer(CharacterLayer.CharacterLayerType type, Character character) {
        log("addCharacterLayer Temp : " + character);
        // The character becomes a one-character string drawn in black, with the fixed value 90
        // passed to the constructor.
        CharacterLayer characterLayer = new CharacterLayer(editor, character + "", Color.BLACK, 90, type, this);
        editor.addLayer(characterLayer);
        doSelectNewlyAddedLayer(characterLayer);
    }

    private void llAddWatermarkClicked() {
        showSelectWatermarkImageToAddFragment();
    }

    private void showSelectWatermarkImageToAddFragment() {
        SelectWatermarkFragment dialog = SelectWatermarkFragment.newInstance(new SelectWatermarkFragment.SelectWatermarkFragmentListener() {
            @Override
            public void onWatermarkImageSelected(String imageWatermarkFilePath) {
                addWatermarkLayer(imageWatermarkFilePath);
            }

            @Override
            public void onWatermarkImageCancelled() {
                log("onWatermarkImageCancelled");
            }
        });
        dialog.show(getSupportFragmentManager(), "fragment_select_watermark_image");
    }

    private void addWatermarkLayer(String imageWatermarkFilePath) {
        log("addWatermarkLayer Temp : " + imageWatermarkFilePath);
        WatermarkLayer watermarkLayer = new WatermarkLayer(editor, imageWatermarkFilePath, this);
        editor.addLayer(watermarkLayer);
        doSelectNewlyAddedLayer(watermarkLayer);
    }


    private void llAddPencilSketchClicked() {
        showAddPencilSketchUi();
    }

    private void showAddPencilSketchUi() {
        // INSERT mode with no layer and no bitmap. Only the inserted callback adds a layer; the
        // others only log.
        AddOrEditPencilSketchFragment.newInstance(AddOrEditPencilSketchFragment.Mode.INSERT, null, null, new AddOrEditPencilSketchFragment.AddOrEditPencilSketchFragmentListener() {
            @Override
            public void onAddOrEditPencilSketchFragmentCancelled() {
                log("onAddOrEditTextFragmentCancelled");
            }

            @Override
            public void onAddOrEditPencilSketchFragmentInserted(Bitmap pencilSketchBitmap) {
                log("onAddOrEditPencilSketchFragmentInserted");
                addPencilSketchLayer(pencilSketchBitmap);
            }

            @Override
            public void onAddOrEditPencilSketchFragmentUpdated(Layer layer, Bitmap pencilSketchBitmap) {
                log("onAddOrEditTextFragmentUpdated");
                // Only redraws the layer; the bitmap argument is not used in this method.
                layer.updateElementViewUi();
            }

            @Override
            public void onAddOrEditPencilSketchFragmentAlways() {
                log("onAddOrEditTextFragmentAlways");
            }
        }).show(getSupportFragmentManager(), "fragment_add_or_edit_pencil_sketch");
    }

    private void showEditPencilSketchUi(PencilSketchLayer pencilSketchLayer) {
        // UPDATE mode passes the layer and its current bitmap, so the dialog starts from the
        // existing sketch.
        AddOrEditPencilSketchFragment.newInstance(AddOrEditPencilSketchFragment.Mode.UPDATE, pencilSketchLayer, pencilSketchLayer.getBitmap(), new AddOrEditPencilSketchFragment.AddOrEditPencilSketchFragmentListener() {
            @Override
            public void onAddOrEditPencilSketchFragmentCancelled() {
                log("onAddOrEditTextFragmentCancelled");
            }

            @Override
            public void onAddOrEditPencilSketchFragmentInserted(Bitmap pencilSketchBitmap) {
                log("onAddOrEditPencilSketchFragmentInserted");
                addPencilSketchLayer(pencilSketchBitmap);
            }

            @Override
            public void onAddOrEditPencilSketchFragmentUpdated(Layer layer, Bitmap pencilSketchBitmap) {
                log("onAddOrEditTextFragmentUpdated");
                layer.updateElementViewUi();
            }

            @Override
            public void onAddOrEditPencilSketchFragmentAlways() {
                log("onAddOrEditTextFragmentAlways");
            }
        }).show(getSupportFragmentManager(), "fragment_add_or_edit_pencil_sketch");
    }


    private void llAddTextQuoteClicked() {
        showSelectQuoteToAddFragment(null);
    }

    /**
     * Starts QuotesManager lazily behind a progress dialog, then calls itself again with the same
     * category. That second call takes the else branch once the shared instance exists, and only
     * then builds the picker.
     */
    private void showSelectQuoteToAddFragment(final QuoteCategory quoteCategoryToShow) {

        if (!QuotesManager.hasSharedInstance()) {
            log("Loading Quotes Manager instance");
            showProgressDialog("Loading Quotes", "Just a moment");
            QuotesManager.initSharedInstanceAsync(getApplicationContext(), new QuotesManager.InitSingletonAsyncListener() {
                @Override
                public void onInitialized() {
                    log("onInitialized");
                    dismissProgressDialog();
                    showSelectQuoteToAddFragment(quoteCategoryToShow);
                }
            });
            return;
        } else {
            log("showSelectQuoteToAddFragment already has quotes instance");
        }

        SelectQuoteFragment dialog = SelectQuoteFragment.newInstance(quoteCategoryToShow, new SelectQuoteFragment.SelectQuoteFragmentListener() {
            @Override
            public void onQuoteSelected(QuoteItem quoteItem) {
                addTextLayerForQuote(quoteItem);
            }

            @Override
            public void onQuoteCancelled() {

            }
        });
        dialog.show(getSupportFragmentManager(), "fragment_select_quote");
    }

    /**
     * Quotes always use the Malayalam default font and carry their own Unicode and ASCII text, so
     * there is no conversion step and no minimum-size pass as in addTextLayer.
     */
    private void addTextLayerForQuote(QuoteItem quoteItem) {
        log("addTextLayerForQuote : " + quoteItem);

        CustomFont defaultCustomFont = CustomFontsManager.getSharedInstance(this, CustomFontLanguage.MALAYALAM).getDefaultCustomFont();
        final TextLayer textLayer = new TextLayer(editor, quoteItem.getTextContentInUnicode(), quoteItem.getTextContentInAscii(), TextLayer.LATEST_TEXT_COLOR, defaultCustomFont.getDefaultFontSize(), defaultCustomFont, this);
        editor.addLayer(textLayer);
        log(" === textLayer for quote added successfully == ");
        doSelectNewlyAddedLayer(textLayer);
    }


    private void llAddTextClicked() {
        showAddTextViewUi(null, false);
    }

    /**
     * Opens the text fragment in INSERT mode. With transliteration, the prefill "hello" becomes
     * "hello " with the cursor at 6, and 500 ms later the cursor is set again and
     * LocaleTransliterator is asked to transliterate. Without it, "  hello " is trimmed to
     * "hello". Empty or null text only opens the panel.
     */
    private void showAddTextViewUi(String textContentFromProcessText, boolean shallTransliterate) {
        flAddOrEditTextFragmentContainer.setVisibility(View.VISIBLE);
        addOrEditTextFragment.setMode(AddOrEditTextFragment.Mode.INSERT, null, addOrEditTextFragmentListener);
        addOrEditTextFragment.requestFocusIfRequired();

        if (!TextUtils.isEmpty(textContentFromProcessText)) {
            if (shallTransliterate) {
                textContentFromProcessText += " ";
            } else {
                textContentFromProcessText = textContentFromProcessText.trim();
            }
            log("shallTransliterate : " + shallTransliterate);
            log("textContentFromProcessText : " + textContentFromProcessText);
            addOrEditTextFragment.etTextContent.setText(textContentFromProcessText);
            // A failure to place the cursor is logged and does not stop the prefill.
            try {
                addOrEditTextFragment.etTextContent.setSelection(textContentFromProcessText.length());
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            if (shallTransliterate) {
                final String finalTextContentFromProcessText = textContentFromProcessText;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            addOrEditTextFragment.etTextContent.setSelection(finalTextContentFromProcessText.length());
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        LocaleTransliterator.getSharedInstance(EditorActivity.this).doTransliterateRequestIfRequired();
                    }
                }, 500);
            }
        }
    }


    /**
     * Uses the same container and listener as insert, but UPDATE mode edits the given layer in
     * place instead of adding a new one.
     */
    private void showEditTextViewUi(TextLayer selectedTextLayer) {
        flAddOrEditTextFragmentContainer.setVisibility(View.VISIBLE);
        addOrEditTextFragment.setMode(AddOrEditTextFragment.Mode.UPDATE, selectedTextLayer, addOrEditTextFragmentListener);
        addOrEditTextFragment.requestFocusIfRequired();
    }

    private void hideAddOrEditTextViewUi() {
        flAddOrEditTextFragmentContainer.setVisibility(View.GONE);
    }


    /**
     * Web layers need a connection when they are configured; offline, the user only gets a toast.
     * On success, the updated config and the path of the rendered bitmap create a new WebLayer.
     */
    private void onAddWebLayerClicked(final JSONObject webLayerTypeInfo) {
        if (BasicNetworkType.isConnectedToInternet(this)) {
            ConfigureWebLayerFragment.newInstance(webLayerTypeInfo, null, new ConfigureWebLayerFragment.ConfigureWebLayerFragmentListener() {
                @Override
                public void onSaveAndRenderSuccessful(JSONObject updatedConfig, String bitmapFilePath) {
                    log("onSaveAndRenderSuccessful updatedConfig : " + updatedConfig);
                    log("onSaveAndRenderSuccessful bitmapFilePath : " + bitmapFilePath);
                    addWebLayer(webLayerTypeInfo, updatedConfig, bitmapFilePath);
                }

                @Override
                public void onWebLayerConfigurationCancelled() {
                    log("onWebLayerConfigurationCancelled");
                }
            }).show(getSupportFragmentManager(), "fragment_configure_web_layer");
        } else {
            FbbUtils.showShortToast(getApplicationContext(), "This layer type requires internet connection to work. Please double check your internet connection");
        }
    }

    /**
     * Editing passes the layer's current config so the dialog starts from it, and the result
     * updates that layer instead of adding another.
     */
    private void onEditWebLayerClicked(final WebLayer webLayer) {
        if (BasicNetworkType.isConnectedToInternet(this)) {
            ConfigureWebLayerFragment.newInstance(webLayer.getWebLayerTypeInfo(), webLayer.getWebLayerConfig(), new ConfigureWebLayerFragment.ConfigureWebLayerFragmentListener() {
                @Override
                public void onSaveAndRenderSuccessful(JSONObject updatedConfig, String bitmapFilePath) {
                    log("onSaveAndRenderSuccessful updatedConfig : " + updatedConfig);
                    log("onSaveAndRenderSuccessful bitmapFilePath : " + bitmapFilePath);
                    webLayer.updateWebLayerConfig(updatedConfig, bitmapFilePath);
                }

                @Override
                public void onWebLayerConfigurationCancelled() {
                    log("onWebLayerConfigurationCancelled");
                }
            }).show(getSupportFragmentManager(), "fragment_configure_web_layer");
        } else {
            FbbUtils.showShortToast(getApplicationContext(), "This layer type requires internet connection to work. Please double check your internet connection");
        }
    }

    private void addWebLayer(JSONObject webLayerTypeInfo, JSONObject webLayerConfig, String bitmapFilePath) {
        log("addWebLayer : " + webLayerTypeInfo);
        log("webLayerConfig : " + webLayerConfig);
        log("bitmapFilePath : " + bitmapFilePath);

        WebLayer webLayer = new WebLayer(editor, webLayerTypeInfo, webLayerConfig, bitmapFilePath, this);
        editor.addLayer(webLayer);
        doSelectNewlyAddedLayer(webLayer);
    }


    /**
     * Runs each queued runnable on the UI thread unless the activity is finishing. It is called
     * once, from the end of the first layout pass, and the list is not emptied afterwards.
     */
    private void executeOnEditorReadyCallbacks() {
        if (isFinishing()) return;

        for (Runnable runnable : onEditorReadyCallbacks) {
            runOnUiThread(runnable);
        }
    }

    private void addOnEditorReadyCallback(Runnable runnable) {
        onEditorReadyCallbacks.add(runnable);
    }

    /**
     * When no banner appears in the editor (ads removed, or the editor banner disabled remotely),
     * the canvas gets a 76 dp bottom margin. Otherwise the margin from the layout stays. Failures
     * are only logged.
     */
    private void initializeEditor() {
        zlEditor = (ZoomLayout) findViewById(R.id.zlEditor);
        flEditorButtonPanel = (FrameLayout) findViewById(R.id.flEditorButtonPanel);
        llEditorLayerFloatingOverlayButtonPanel = findViewById(R.id.llEditorLayerFloatingOverlayButtonPanel);

        try {
            if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) zlEditor.getLayoutParams();
                if (params != null) {
                    params.bottomMargin = FbbUtils.convertDpToPixels(getApplicationContext(), 76);
                }
            } else {
                if (!AdNetworkManager.isBannerInsideEditorEnabled(this)) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) zlEditor.getLayoutParams();
                    if (params != null) {
                        params.bottomMargin = FbbUtils.convertDpToPixels(getApplicationContext(), 76);
                    }
                }
            }


        } catch (Exception exception) {
            exception.printStackTrace();
        }


        // The Editor needs the canvas's real pixel size, so it is built in the first global layout
        // callback. The listener removes itself first so later layouts do not rebuild the Editor,
        // and it stops if the activity is finishing.
        zlEditor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                zlEditor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (isFinishing()) return;

                Size zlEditorSize = new Size(zlEditor.getWidth(), zlEditor.getHeight());

                Editor.EditorSizeType editorSizeType = Editor.EditorSizeType.PORTRAIT;
                Editor.EditorLayoutType editorLayoutType = Editor.EditorLayoutType.P;
                EditorLayoutPreset editorLayoutPreset = null;
                Template defaultTemplate = null;
                // Order of sources for size and layout. A template (category id plus file name)
                // comes first and takes its size type from the template. Next, a loaded
                // configuration forces PORTRAIT and P. Otherwise the size, layout and preset
                // extras apply, each defaulting to PORTRAIT, P and no preset when absent.
                if (getIntent().hasExtra("TEMPLATE_CATEGORY_ID") && getIntent().hasExtra("TEMPLATE_FILENAME")) {
                    TemplateCategory templateCategory;
                    if (getIntent().getBooleanExtra("TEMPLATE_IS_INSTANT", false)) {
                        // Instant and regular templates are looked up in separate category sets,
                        // chosen by the TEMPLATE_IS_INSTANT extra.
                        templateCategory = TemplatesManager.getInstance(getApplicationContext()).getInstantTemplateCategory(getIntent().getLongExtra("TEMPLATE_CATEGORY_ID", 0));
                    } else {
                        templateCategory = TemplatesManager.getInstance(getApplicationContext()).getTemplateCategory(getIntent().getLongExtra("TEMPLATE_CATEGORY_ID", 0));
                    }
                    defaultTemplate = templateCategory.getTemplate(getIntent().getStringExtra("TEMPLATE_FILENAME"));
                    editorSizeType = defaultTemplate.getEditorSizeType();
                    editorLayoutType = Editor.EditorLayoutType.P;
                } else if (editorSavedInstanceConfiguration != null) {
                    editorSizeType = Editor.EditorSizeType.PORTRAIT;
                    editorLayoutType = Editor.EditorLayoutType.P;
                } else {
                    if (getIntent().hasExtra(Editor.EditorSizeType.class.getName())) {
                        editorSizeType = Editor.EditorSizeType.from(getIntent().getStringExtra(Editor.EditorSizeType.class.getName()));
                    }

                    if (getIntent().hasExtra(Editor.EditorLayoutType.class.getName())) {
                        editorLayoutType = Editor.EditorLayoutType.from(getIntent().getStringExtra(Editor.EditorLayoutType.class.getName()));
                    }

                    if (getIntent().hasExtra(EditorLayoutPreset.class.getName())) {
                        editorLayoutPreset = EditorLayoutPreset.from(getIntent().getStringExtra(EditorLayoutPreset.class.getName()));
                    }
                }

                // Passed to the Editor as 0 unless the editor was opened from an exported image.
                long exportedEditorImageTemplateId = 0;
                if (getIntent().hasExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE)) {
                    exportedEditorImageTemplateId = getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, 0);
                }

                // CUSTOM size uses the file named by BASE_IMAGE_FILE_PATH as its base, decoded
                // here on the UI thread. If decoding returns null, the editor falls back to
                // PORTRAIT.
                if (editorSizeType == Editor.EditorSizeType.CUSTOM) {
                    editorSizeType.baseImageFilePath = getIntent().getStringExtra("BASE_IMAGE_FILE_PATH");
                    editorSizeType.baseBitmap = FileIconLoader.getBitmapIcon(getApplicationContext(), new File(editorSizeType.baseImageFilePath), true, FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH);
                    if (editorSizeType.baseBitmap == null) {
                        editorSizeType = Editor.EditorSizeType.PORTRAIT;
                    }
                }


                log("Making Editor : template - " + defaultTemplate);
                // The Editor calls back into the activity for toolbar actions. The export-result
                // and login callbacks are wrapped in runOnUiThread so their handlers touch the UI
                // on the UI thread, whatever thread the Editor calls from.
                editor = new Editor(EditorActivity.this, zlEditor, defaultTemplate, editorSavedInstanceConfiguration, editorSizeType, editorLayoutType, editorLayoutPreset, 1000, exportedEditorImageTemplateId, flEditorButtonPanel, llEditorLayerFloatingOverlayButtonPanel, zlEditorSize, new Editor.EditorCallbacks() {
                    @Override
                    public void onAddItemButtonClicked() {
                        editorAddItemButtonClicked();
                    }

                    @Override
                    public void onExportToDiskButtonClicked() {
                        // Both disk exports share one handler and differ only in the HD flag.
                        editorExportToDiskButtonClicked(false);
                    }

                    @Override
                    public void onExportAsGifImageButtonClicked() {
                        editorExportAsGifButtonClicked();
                    }

                    @Override
                    public void onExportAsMp4VideoButtonClicked() {
                        editorExportAsMp4ButtonClicked();
                    }

                    @Override
                    public void onExportAsDraftButtonClicked() {
                        editorExportAsDraftButtonClicked();
                    }

                    @Override
                    public void onExportToDiskHDButtonClicked() {
                        editorExportToDiskButtonClicked(true);
                    }

                    @Override
                    public void onExportAsTemplateButtonClicked() {
                        editorExportAsTemplateButtonClicked();
                    }

                    @Override
                    public void onRemoveDefaultWatermarkClicked() {
                        editorRemoveDefaultWatermarkClicked();
                    }

                    @Override
                    public void onExportAsGifImageDone(final File gifImageFile, final Bitmap lastGifFrameBitmap, final Size sizeOfImage) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleExportAsGifImageDone(gifImageFile, lastGifFrameBitmap, sizeOfImage);
                            }
                        });
                    }

                    @Override
                    public void onExportAsMp4VideoDone(final File mp4VideoFile, final Size sizeOfVideo) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleExportAsMp4VideoDone(mp4VideoFile, sizeOfVideo);
                            }
                        });
                    }

                    @Override
                    public void onExportAsGifImageFailed(final String errorMessage) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleExportAsGifImageFailed(errorMessage);
                            }
                        });
                    }

                    @Override
                    public void onLoginToFacebookToContinueClicked() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doFacebookLogin();
                            }
                        });
                    }
                });
                // Once the Editor exists, launch extras open follow-up UI. A quote category takes
                // precedence over a clip art category, and each is used only for ids above 0, so
                // the default -1 is skipped. Process-text opens the text panel independently of
                // both.
                if (getIntent() != null) {
                    if (getIntent().hasExtra(QuoteCategory.class.getName())) {
                        long quoteCategoryId = getIntent().getLongExtra(QuoteCategory.class.getName(), -1);
                        if (quoteCategoryId > 0) {
                            showSelectQuoteToAddFragment(QuotesManager.getInstance(getApplicationContext()).getQuoteCategoryFromCache(quoteCategoryId));
                        }
                    } else if (getIntent().hasExtra(ClipArtCategory.class.getName())) {
                        long clipArtCategoryId = getIntent().getLongExtra(ClipArtCategory.class.getName(), -1);
                        if (clipArtCategoryId > 0) {
                            showSelectClipArtDialog(ClipArtsManager.getInstance(getApplicationContext()).getClipArtCategory(clipArtCategoryId));
                        }
                    }
                    if (getIntent().hasExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT)) {
                        String textContentToFillFromProcessText = getIntent().getStringExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT);
                        final boolean shallTransliterate = getIntent().getBooleanExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE, false);
                        showAddTextViewUi(textContentToFillFromProcessText, shallTransliterate);
                    }

                }

                // Queued work runs only after the Editor and any launch UI above have been set up.
                executeOnEditorReadyCallbacks();
            }
        });


        // Taps on the area around the canvas, or on the button panel background, clear the current
        // selection.
        flEditorWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor.getSelectedLayer() != null) {
                    editor.clearSelectedLayer();
                }
            }
        });

        flEditorButtonPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor.getSelectedLayer() != null) {
                    editor.clearSelectedLayer();
                }
            }
        });



    }



    private void editorAddItemButtonClicked() {
        dlMain.openDrawer(flEditorMainMenuToolbarDrawer);
    }


    /**
     * Needs "title" and "message" in the JSON; a missing one throws JSONException to the caller,
     * and both callers catch it. "primaryButtonText" defaults to "Update". URLs in the message are
     * turned into links, and LinkMovementMethod makes them tappable in the custom TextView.
     */
    private void showNewAppVersionAvailableDialog(final JSONObject newAppVersionDetails) throws JSONException {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(newAppVersionDetails.getString("title"));

        TextView textView = new TextView(this);
        textView.setTextSize(14f);
        int padding = FbbUtils.convertDpToPixels(this, 30);
        textView.setPadding(padding, FbbUtils.convertDpToPixels(this, 10), padding, 10);


        textView.setTextColor(getResources().getColor(R.color.primary_text));
        SpannableString message_with_hyperlink = new SpannableString(newAppVersionDetails.getString("message"));
        Linkify.addLinks(message_with_hyperlink, Linkify.WEB_URLS);
        textView.setText(message_with_hyperlink);


        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinksClickable(true);


        builder.setView(textView);
        builder.setCancelable(true);
        builder.setPositiveButton(newAppVersionDetails.has("primaryButtonText") ? newAppVersionDetails.getString("primaryButtonText") : "Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The button opens linkToOpen when that key is present. If reading or opening the
                // link throws, or the key is absent, the app's Play listing opens instead.
                if (newAppVersionDetails.has("linkToOpen")) {
                    try {
                        String link = newAppVersionDetails.getString("linkToOpen");
                        FbbUtils.openWebsiteInBrowser(EditorActivity.this, link);
                    } catch (Exception exception) {
                        FbbUtils.openGooglePlayListingOfApplication(EditorActivity.this, "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
                        exception.printStackTrace();
                    }
                } else {
                    FbbUtils.openGooglePlayListingOfApplication(EditorActivity.this, "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
                }
            }
        });
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.create().show();
    }


    /**
     * Common end point for every watermark-removal path. It records the removal through
     * UserRegistrationManager with the type and a JSON payload, and hides the default watermark
     * only if the server reports that the record was stored. The progress dialog is skipped when
     * finishing, and the success callback also stops early if the activity is finishing.
     */
    private void onWatermarkRemovalSuccessfullyInClient(final RemoveDefaultWatermarkType removeDefaultWatermarkType, final String payload) {
        try {
            if (!isFinishing()) {
                showProgressDialog("Removing Watermark", "This might take a minute");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        final UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
        userRegistrationManager.insertWatermarkRemovalHistory(removeDefaultWatermarkType, payload, new UserRegistrationManager.InsertWatermarkRemovalHistoryListener() {
            @Override
            public void onInsertWatermarkRemovalHistoryListenerSuccessful(boolean isSuccessfullyUpdatedInDb) {
                if (isFinishing()) return;
                dismissProgressDialog();


                String message = "";

                if (isSuccessfullyUpdatedInDb) {
                    editor.hideDefaultWatermarkLayerIfNecessary();
                    // The welcome line is added only for the Facebook type, and only when user
                    // details were fetched. Other successful types leave the message empty.
                    if (removeDefaultWatermarkType == RemoveDefaultWatermarkType.SHARE_ABOUT_MTM_ON_FACEBOOK) {
                        if (currentFacebookUserDetails != null) {
                            message += "Welcome " + userRegistrationManager.getFacebookUserDisplayName() + ".\n";
                        }
                    }
                } else {
                    message += "";
                    message += "Failed to remove watermark. please contact us for any support";
                }

                // Rewarded-video removals show no toast here.
                if (removeDefaultWatermarkType != RemoveDefaultWatermarkType.WATCH_REWARDED_VIDEO) {
                    FbbUtils.showLongToast(getApplicationContext(), message);
                }
                if (editor.hasSelectedLayer()) {
                    editor.clearSelectedLayer();
                }
                // When the activity was opened only to log in to Facebook, it finishes right after
                // recording and passes the exported image id from the Intent back to the caller.
                if (getIntent() != null && getIntent().hasExtra(DO_FACEBOOK_LOGIN_ON_CREATE)) {
                    setResultAndFinishForFbLogin(getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN, 0));
                }
            }

            @Override
            public void onInsertWatermarkRemovalHistoryListenerFailed(String errorMessage) {
                dismissProgressDialog();
                FbbUtils.showShortToast(EditorActivity.this, "Error Removing Watermark : " + errorMessage);
            }
        });
    }

    private void editorRemoveDefaultWatermarkClicked() {
        showRemoveDefaultWatermarkFragment();
    }

    /**
     * Stored in a field so the billing refresh can close it. Every option checks connectivity
     * first. The Facebook option starts login, the three premium options start billing, and any
     * other type does nothing here.
     */
    private void showRemoveDefaultWatermarkFragment() {
        removeDefaultWatermarkFragment = RemoveDefaultWatermarkFragment.newInstance(new RemoveDefaultWatermarkFragment.RemoveDefaultWatermarkFragmentListener() {
            @Override
            public void onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType removeDefaultWatermarkType) {
                if (!BasicNetworkType.isConnectedToInternet(getApplicationContext())) {
                    FbbUtils.showShortToast(EditorActivity.this, "Failed to connect to internet. Please check your internet connection.");
                    return;
                }
                switch (removeDefaultWatermarkType) {
                    case SHARE_ABOUT_MTM_ON_FACEBOOK:
                        doFacebookLogin();
                        break;
                    case BUY_PREMIUM_FOR_ONE_MONTH:
                    case BUY_PREMIUM_FOR_ONE_YEAR:
                    case BUY_PREMIUM_FOR_LIFE_TIME:
                        showBuyPremiumViaGoogleInAppBilling(removeDefaultWatermarkType);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onRefreshIabAndOptionsClicked() {
                if (!BasicNetworkType.isConnectedToInternet(getApplicationContext())) {
                    FbbUtils.showShortToast(EditorActivity.this, "Failed to connect to internet. Please check your internet connection.");
                    return;
                }
                checkForPendingConsumablesInGoogleInAppBilling();
            }

            @Override
            public void onRemoveDefaultWatermarkCancelled() {

            }
        });
        removeDefaultWatermarkFragment.show(getSupportFragmentManager(), "fragment_remove_watermark");
    }


    private void showRewardedVideoToRemoveDefaultWatermark_Old() {
    }

    private void showInviteFriendsInContactsToRemoveDefaultWatermark() {

        // The invited friends' JSON becomes the payload of the INVITE_FRIENDS_IN_CONTACTS removal
        // record.
        InviteFriendsToRemoveDefaultWatermarkFragment.newInstance(new InviteFriendsToRemoveDefaultWatermarkFragment.InviteFriendsToRemoveDefaultWatermarkFragmentListener() {
            @Override
            public void onFriendsInvitedSuccessfully(JSONObject invitedFriendsDetails) {
                log("onFriendsInvitedSuccessfully : " + invitedFriendsDetails);
                onWatermarkRemovalSuccessfullyInClient(RemoveDefaultWatermarkType.INVITE_FRIENDS_IN_CONTACTS, invitedFriendsDetails.toString());
            }

            @Override
            public void onFriendsInvitationCancelled() {
                log("onFriendsInvitationCancelled");
            }
        }).show(getSupportFragmentManager(), "fragment_invite_friends_to_remove_default_watermark");

    }

    /**
     * Requests public_profile and email, then registers a callback on the shared LoginManager. The
     * outcome arrives through facebookCallbackManager from onActivityResult. On success, a /me
     * Graph request asking for id, name, email, gender and birthday runs asynchronously. Cancel
     * and error only show a toast when the activity is not finishing.
     */
    private void doFacebookLogin() {
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
        }

        List<String> facebookRequestPermissions = Arrays.asList("public_profile", "email");

        LoginManager.getInstance().logInWithReadPermissions(this, facebookRequestPermissions);

        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        log("onSuccess  LoginResult " + loginResult + " - " + loginResult.getRecentlyDeniedPermissions() + " - " + loginResult.getRecentlyGrantedPermissions());
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(final JSONObject object, final GraphResponse response) {
                                log("Loading done after new me request" + response.toString() + " \n:\n " + object);
                                // A null object means the Graph call failed. The error is shown
                                // and no removal is recorded.
                                if (object == null) {
                                    if (!isFinishing()) {
                                        FbbUtils.showShortToast(getApplicationContext(), "Facebook Login Error : " + response.getError());
                                    }
                                    return;
                                }
                                // The response is stored before the next call because that call
                                // reads it as its payload.
                                currentFacebookUserDetails = response;
                                showFbAppInviteDialogToRemoveDefaultWatermark();
                            }
                        });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email,gender,birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        log("facebook login canceled");
                        if (isFinishing()) return;
                        FbbUtils.showShortToast(getApplicationContext(), "Facebook Login Cancelled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        log("facebook login failed error");
                        exception.printStackTrace();
                        if (isFinishing()) return;
                        FbbUtils.showShortToast(getApplicationContext(), "Facebook Login Error : " + exception.toString());
                    }
                });
    }

    /**
     * Shows no dialog itself. It makes sure the callback manager exists, then records the Facebook
     * removal with the stored user's Graph JSON as payload, so currentFacebookUserDetails must be
     * set before this is called.
     */
    private void showFbAppInviteDialogToRemoveDefaultWatermark() {
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
        }
        log("showFbShareDialogToRemoveDefaultWatermark");

        onWatermarkRemovalSuccessfullyInClient(RemoveDefaultWatermarkType.SHARE_ABOUT_MTM_ON_FACEBOOK, currentFacebookUserDetails.getJSONObject().toString());
    }


    /**
     * Called on the UI thread after the Editor finishes rendering the video. The result is saved
     * synchronously with exportEditorInstanceSync, which returns an ExportedEditorImage on success
     * and some other value, shown in the failure toast, otherwise. Success ends the activity with
     * that image's id.
     */
    private void handleExportAsMp4VideoDone(File mp4VideoFile, Size sizeOfVideo) {
        log("handleExportAsMp4VideoDone : " + mp4VideoFile.getAbsolutePath() + "| Size : " + sizeOfVideo);
        dismissProgressDialog();
        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getApplicationContext());
        // Passes no frame bitmap and true as the third argument; the GIF handler passes its last
        // frame and false.
        Object exportEditorInstanceInfo = exportedEditorImagesManager.exportEditorInstanceSync(mp4VideoFile, null, true, sizeOfVideo, editor);
        if (isFinishing()) return;

        if (exportEditorInstanceInfo instanceof ExportedEditorImage) {
            editor.setWorkInProgress(false, (ExportedEditorImage) exportEditorInstanceInfo);
            setResultAndFinish((ExportedEditorImage) exportEditorInstanceInfo);
        } else {
            FbbUtils.showShortToast(getApplicationContext(), "Failed to save mp4 file : " + exportEditorInstanceInfo);
        }
    }

    private void handleExportAsGifImageDone(File gifImageFile, Bitmap lastGifFrameBitmap, Size frameSize) {
        log("handleExportAsGifImageDone (" + lastGifFrameBitmap + ") : " + gifImageFile.getAbsolutePath() + "| Size : " + frameSize);
        dismissProgressDialog();
        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getApplicationContext());
        Object exportEditorInstanceInfo = exportedEditorImagesManager.exportEditorInstanceSync(gifImageFile, lastGifFrameBitmap, false, frameSize, editor);
        if (isFinishing()) return;

        if (exportEditorInstanceInfo instanceof ExportedEditorImage) {
            editor.setWorkInProgress(false, (ExportedEditorImage) exportEditorInstanceInfo);
            setResultAndFinish((ExportedEditorImage) exportEditorInstanceInfo);
        } else {
            FbbUtils.showShortToast(getApplicationContext(), "Failed to save gif file : " + exportEditorInstanceInfo);
        }
    }

    private void handleExportAsGifImageFailed(String errorMessage) {
        log("handleExportAsGifImageFailed : " + errorMessage);
        dismissProgressDialog();
        FbbUtils.showShortToast(getApplicationContext(), "Failed to export to gif : " + errorMessage);
    }

    /**
     * true renders a GIF and false renders an MP4. Results come back through
     * onExportAsGifImageDone, onExportAsMp4VideoDone or onExportAsGifImageFailed.
     */
    private void editorExportAsGifButtonClicked() {
        editor.doRenderAnimation(true);
    }

    private void editorExportAsMp4ButtonClicked() {
        editor.doRenderAnimation(false);
    }

    /**
     * Does nothing while a draft save is already running. The progress dialog is shown first and
     * the synchronous saveAsDraft is posted 100 ms later on the same looper, so the dialog has a
     * chance to appear before the save blocks it.
     */
    private void editorExportAsDraftButtonClicked() {
        if (editor.isSavingDraftInProgress) {
            return;
        }

        showProgressDialog("Saving Draft", "Please wait...");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean status = false;
                try {
                    status = editor.saveAsDraft();
                    log("editor saving status : " + status);
                    final boolean finalStatus = status;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                        }
                    });

                    if (finalStatus) {
                        FbbUtils.showShortToast(getApplicationContext(), "Saved current editor configuration as template successfully");
                    } else {
                        FbbUtils.showShortToast(getApplicationContext(), "Failed to save as template");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // status keeps its last value, which is false unless saveAsDraft returned true
                    // before the exception.
                    final boolean finalStatus = status;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalStatus) {
                                FbbUtils.showShortToast(getApplicationContext(), "Saved current editor configuration as template successfully");
                            } else {
                                FbbUtils.showShortToast(getApplicationContext(), "Failed to save as template");
                            }
                            dismissProgressDialog();
                        }
                    });

                }
            }
        }, 100);
    }

    /**
     * Takes the template JSON, a full bitmap and the image layers as Base64 up front, so the
     * dialog and any upload use this one snapshot. A JSONException while building them is only
     * logged and no dialog appears.
     */
    private void editorExportAsTemplateButtonClicked() {
        try {
            final JSONObject templateConfiguration = editor.toTemplate();
            final Bitmap originalBitmap = editor.exportAsBitmap();
            showExportAsTemplateDialog(templateConfiguration, editor.getImageLayersAsBitmapBase64(), originalBitmap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void showExportAsTemplateDialog(final JSONObject templateConfiguration, final JSONArray imageLayersAsBitmapBase64, final Bitmap originalBitmap) {
        ExportAsTemplateFragment dialog = ExportAsTemplateFragment.newInstance(originalBitmap, new ExportAsTemplateFragment.ExportAsTemplateFragmentListener() {

            @Override
            public void onExportAsTemplateUploadClicked(TemplateCategory templateCategoryToUploadIn, String templateDisplayName, Bitmap editorSnapshotBitmap) {
                log("onExportAsTemplateUploadClicked " + templateCategoryToUploadIn + " ,, " + templateDisplayName + " ,, " + editorSnapshotBitmap);
                // Names must be longer than 3 characters. "Meme" (4) passes, while "Abc" (3) and
                // empty are rejected with a toast and nothing is uploaded.
                if (TextUtils.isEmpty(templateDisplayName) || templateDisplayName.length() <= 3) {
                    FbbUtils.showShortToast(getApplicationContext(), "display name must be more than 3 letters");
                } else {
                    doUploadTemplate(templateCategoryToUploadIn, templateConfiguration, imageLayersAsBitmapBase64, templateDisplayName, editorSnapshotBitmap);
                }
            }

            @Override
            public void onExportAsTemplateCancelled() {
                log("onExportAsTemplateCancelled ");
            }
        });
        dialog.show(getSupportFragmentManager(), "fragment_export_as_template");
    }

    /**
     * Uploads the template as a multipart form. Success finishes the activity through
     * setResultAndFinish(null), so the caller sees RESULT_CANCELED; an error only shows a toast
     * and leaves the editor open.
     */
    private void doUploadTemplate(final TemplateCategory templateCategoryToUploadIn, final JSONObject templateConfiguration, final JSONArray imageLayersAsBitmapBase64, final String templateDisplayName, final Bitmap originalBitmap) {
        showProgressDialog("Contacting Server", "Uploading Template");
        FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestProgress(int progress) {
                log("onApiRequestProgress : " + progress);
            }

            @Override
            public void onApiRequestDone(JSONObject result) {
                log("onApiRequestDone : " + result);
                dismissProgressDialog();
                FbbUtils.showShortToast(getApplicationContext(), "Template uploaded successfully");
                setResultAndFinish(null);
            }

            @Override
            public void onApiRequestError(String error) {
                log("onApiRequestError : " + error);
                dismissProgressDialog();
                FbbUtils.showShortToast(getApplicationContext(), error);
            }

            @Override
            public void onApiRequestAlways(String logMessage) {
                log("onApiRequestAlways : " + logMessage);
            }

            @Override
            public RequestBody getApiRequestPayloadBody() {
                // The snapshot is resized to PX_512 and JPEG-compressed at quality 80. If
                // compression throws, the file part is sent with whatever bytes were written,
                // possibly none.
                Bitmap bitmapToUpload = FileIconLoader.resizeBitmapToPreferredSize(originalBitmap, FileIconLoader.THUMBNAIL_SIZE.PX_512);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    bitmapToUpload.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // The orientation is "landscape" only when width is greater than height, so a
                // square 512 x 512 thumbnail is sent as "portrait". Device identifiers from
                // UserRegistrationManager go with every upload.
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("templateCategoryId", String.valueOf(templateCategoryToUploadIn.getId()))
                        .addFormDataPart("templateConfiguration", templateConfiguration.toString())
                        .addFormDataPart("templateDisplayName", templateDisplayName)
                        .addFormDataPart("thumbnailImageWidth", String.valueOf(bitmapToUpload.getWidth()))
                        .addFormDataPart("thumbnailImageHeight", String.valueOf(bitmapToUpload.getHeight()))
                        .addFormDataPart("thumbnailImageOrientation", bitmapToUpload.getWidth() > bitmapToUpload.getHeight() ? "landscape" : "portrait")
                        .addFormDataPart("deviceUniqueId", UserRegistrationManager.getInstance(getApplicationContext()).getDeviceUniqueId())
                        .addFormDataPart("deviceSecret", UserRegistrationManager.getInstance(getApplicationContext()).getDeviceSecret())
                        .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(getApplicationContext()).getUserId()))
                        .addFormDataPart("imageLayersAsBitmapBase64", imageLayersAsBitmapBase64.toString())
                        .addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray()))
                        .build();
                log(" == templateConfiguration === " + templateConfiguration.toString());
                return requestBody;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                log("getApiRequestEndPoint : " + FbbApi.ApiEndpoints.UPLOAD_TEMPLATE.toString());
                return FbbApi.ApiEndpoints.UPLOAD_TEMPLATE;
            }
        });
    }

    /**
     * Exports asynchronously. On success it marks the work as done, also saves an editable copy
     * (failures only logged), and returns the image id to the caller. If the activity is already
     * finishing, it only dismisses the dialog. A failure shows a toast unless the activity is
     * finishing.
     */
    private void editorExportToDiskButtonClicked(boolean isHd) {
        showProgressDialog("Creating Image", "Please wait...");
        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(this);
        exportedEditorImagesManager.exportEditorInstanceAsync(editor, isHd, new ExportedEditorImagesManager.ExportEditorInstanceListener() {
            @Override
            public void onEditorInstanceExportSuccessful(ExportedEditorImage exportedEditorImage) {
                log("onEditorInstanceExportSuccessful : " + exportedEditorImage);
                if (isFinishing()) {
                    dismissProgressDialog();
                    return;
                }
                editor.setWorkInProgress(false, exportedEditorImage);
                try {
                    editor.saveAsEditableExportedEditorImage(exportedEditorImage);
                    log("saved as editable template of my work @ " + editor.getDraftDirectory());

                } catch (Exception e) {
                    e.printStackTrace();
                }


                dismissProgressDialog();
                setResultAndFinish(exportedEditorImage);
            }

            @Override
            public void onEditorInstanceExportFailed(String errorMessage) {
                dismissProgressDialog();
                if (isFinishing()) return;
                FbbUtils.showShortToast(getApplicationContext(), errorMessage);
            }
        });
    }

    /**
     * Sets the static reload flag on MyProfileFragment, then returns RESULT_OK with the id only
     * when the id is above 0. Zero, the value when no id was passed, gives RESULT_CANCELED.
     */
    private void setResultAndFinishForFbLogin(long unSyncedExportedEditorImageId) {
        MyProfileFragment.shallReloadMyProfileWebView = true;
        if (unSyncedExportedEditorImageId > 0) {
            Intent intent = new Intent();
            intent.putExtra(EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN, unSyncedExportedEditorImageId);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Null covers results that are not images, such as an exit or a template upload, and gives
     * RESULT_CANCELED; otherwise the caller receives EXPORTED_EDITOR_IMAGE_ID.
     * overridePendingTransition(0, 0) matches the no-animation flag that every getIntentToStart
     * sets.
     */
    private void setResultAndFinish(ExportedEditorImage exportedEditorImage) {
        if (exportedEditorImage != null) {
            Intent intent = new Intent();
            intent.putExtra("EXPORTED_EDITOR_IMAGE_ID", exportedEditorImage.getId());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
        overridePendingTransition(0, 0);
    }


    /**
     * Plain launch with no extras, so the first layout uses PORTRAIT and P with no preset.
     */
    protected static Intent getIntentToStart(Context context) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * The category is dereferenced for its id, so it must not be null. The id opens the quote
     * picker once the Editor exists.
     */
    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType defaultEditorLayoutType, QuoteCategory defaultQuoteCategoryToOpen) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(Editor.EditorSizeType.class.getName(), editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(), defaultEditorLayoutType.toString());
        intent.putExtra(QuoteCategory.class.getName(), defaultQuoteCategoryToOpen.getId());
        return intent;
    }

    /**
     * Same for clip art. If a quote category extra were also present, the quote picker would open
     * instead.
     */
    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType defaultEditorLayoutType, ClipArtCategory defaultClipArtCategoryToOpen) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(Editor.EditorSizeType.class.getName(), editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(), defaultEditorLayoutType.toString());
        intent.putExtra(ClipArtCategory.class.getName(), defaultClipArtCategoryToOpen.getId());
        return intent;
    }

    /**
     * Only the preset is sent; size and layout fall back to PORTRAIT and P in the first layout
     * pass.
     */
    protected static Intent getIntentToStart(Context context, EditorLayoutPreset editorLayoutPreset) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EditorLayoutPreset.class.getName(), editorLayoutPreset.name());
        return intent;
    }

    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType defaultEditorLayoutType) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(Editor.EditorSizeType.class.getName(), editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(), defaultEditorLayoutType.toString());
        return intent;
    }

    /**
     * Process-text content goes to the text panel once the Editor is ready. Having this extra also
     * stops the drawer from opening automatically in onCreate.
     */
    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType defaultEditorLayoutType, String textContentToFillFromProcessText, boolean shallTransliterate) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(Editor.EditorSizeType.class.getName(), editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(), defaultEditorLayoutType.toString());
        intent.putExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT, textContentToFillFromProcessText);
        intent.putExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE, shallTransliterate);
        return intent;
    }

    /**
     * Forces CUSTOM size. The file is decoded in the first layout pass, and a failed decode falls
     * back to PORTRAIT.
     */
    protected static Intent getIntentToStart(Context context, String baseImageFilePath) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(Editor.EditorSizeType.class.getName(), Editor.EditorSizeType.CUSTOM.toString());
        intent.putExtra("BASE_IMAGE_FILE_PATH", baseImageFilePath);
        return intent;
    }

    /**
     * The exported image id selects exportedImagesDirectory/<id>/config.dat in onCreate and is
     * also passed to the Editor.
     */
    protected static Intent getIntentToStart(Context context, ExportedEditorImage exportedEditorImage) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, exportedEditorImage.getId());
        return intent;
    }

    /**
     * The id selects draftWorksDirectory/<id>/config.dat, loaded in onCreate on a fresh start.
     */
    protected static Intent getIntentToStart(Context context, long draftTemplateId) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(DRAFT_TEMPLATE_ID_TO_USE, draftTemplateId);
        return intent;
    }

    /**
     * Stores what onGlobalLayout needs to find the template again: the category id, the file name
     * and whether the category is instant.
     */
    protected static Intent getIntentToStart(Context context, Template template) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("TEMPLATE_CATEGORY_ID", template.getTemplateCategory().getId());
        intent.putExtra("TEMPLATE_FILENAME", template.getFilename());
        intent.putExtra("TEMPLATE_IS_INSTANT", template.getTemplateCategory().isInstantTemplate());
        return intent;
    }

    /**
     * DO_FACEBOOK_LOGIN_ON_CREATE makes onCreate start login instead of the tutorial, and makes a
     * recorded removal finish the activity. The second key carries an exported image id in and
     * back out through setResultAndFinishForFbLogin.
     */
    public static final String DO_FACEBOOK_LOGIN_ON_CREATE = "DO_FACEBOOK_LOGIN_ON_CREATE";
    public static final String EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN = "EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN";

    /**
     * Id 0 means there is nothing to sync, so the result after login will be RESULT_CANCELED.
     */
    protected static Intent getIntentToStartForFacebookLogin(Context context) {
        return getIntentToStartForFacebookLogin(context, 0);
    }

    /**
     * Size and layout are set explicitly so the editor behind the login screen gets a fixed
     * PORTRAIT, P canvas.
     */
    protected static Intent getIntentToStartForFacebookLogin(Context context, long exportedEditorImageToSync) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(DO_FACEBOOK_LOGIN_ON_CREATE, true);
        intent.putExtra(EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN, exportedEditorImageToSync);
        intent.putExtra(Editor.EditorSizeType.class.getName(), Editor.EditorSizeType.PORTRAIT.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(), Editor.EditorLayoutType.P.toString());
        return intent;
    }

    /**
     * Tapping the selected layer deselects it; tapping any other layer selects it.
     * doSelectNewlyAddedLayer relies on this toggle to select a layer it has just added.
     */
    @Override
    public void onClick(Layer layer) {
        if (editor.getSelectedLayer() != null && editor.getSelectedLayer().equals(layer)) {
            editor.clearSelectedLayer();
        } else {
            editor.setSelectedLayer(layer);
        }
    }

    @Override
    public void onDoubleTap(Layer layer) {
        log("onDoubleTap : " + layer);
        // Branches are tested in order and the first instanceof match wins. If one of these types
        // extends a later one, its earlier branch takes precedence, even when that branch does
        // nothing.
        if (layer instanceof PencilSketchLayer) {
            showEditPencilSketchUi((PencilSketchLayer) layer);
        } else if (layer instanceof CharacterLayer) {
            //CharacterLayer doesn't have anything to change after their creation
        } else if (layer instanceof TextLayer) {
            showEditTextViewUi((TextLayer) layer);
        } else if (layer instanceof DefaultWatermarkLayer) {
            // Can't do anything with default watermark layer
        } else if (layer instanceof WatermarkLayer) {
            // Can't do anything with watermark layer yet
        } else if (layer instanceof TaggedImageLayer) {
            //Can't do anything with TaggedImageLayer yet
        } else if (layer instanceof ClipArtLayer) {
            //Can't do anything with ClipArtLayer yet
        } else if (layer instanceof BackgroundFrameLayer) {
            //Can't do anything with BackgroundFrameLayer yet
        } else if (layer instanceof WebLayer) {
            onEditWebLayerClicked((WebLayer) layer);
        } else if (layer instanceof ImageLayer) {
            showSelectImageDialog((ImageLayer) layer);
        }
    }

    @Override
    public void onDeleteButtonClicked(Layer layer) {
        log("onDeleteButtonClicked : " + layer);
        // The default watermark cannot be deleted; every other layer goes through a confirmation
        // dialog.
        if (layer instanceof DefaultWatermarkLayer) {
            FbbUtils.showShortToast(this, "Can't delete this watermark. Thanks");
        } else {
            showConfirmDeleteLayerDialog(layer);
        }
    }

    @Override
    public void onAnimationSettingsButtonClicked(Layer layer) {
        log("onAnimationSettingsButtonClicked : " + layer);
        showAnimationSettingsOfLayerDialog(layer);
    }

    @Override
    public void onDuplicateButtonClicked(Layer layer) {
        log("onDuplicateButtonClicked : " + layer);
        try {
            // A null duplicate is skipped without a message; an exception shows a toast instead.
            Layer duplicateLayer = editor.duplicateLayer(layer);
            if (duplicateLayer != null) {
                editor.addLayer(duplicateLayer);
                doSelectNewlyAddedLayer(duplicateLayer);
            }
        } catch (Exception exception) {
            FbbUtils.showShortToast(getApplicationContext(), "Failed to duplicate layer");
            exception.printStackTrace();
        }

    }


    private void doSelectNewlyAddedLayer(final Layer layer) {
        doSelectNewlyAddedLayer(layer, null);
    }


    /**
     * Plays the added-animation (not for background frames), and 50 ms later selects the layer
     * through onClick, then runs the optional callback on the UI thread. Because onClick toggles,
     * the layer must not already be selected.
     */
    private void doSelectNewlyAddedLayer(final Layer layer, final Runnable callbackToSelection) {
        try {
            if (!(layer instanceof BackgroundFrameLayer)) {
                layer.showOnAddedAnimation();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    onClick(layer);
                    if (callbackToSelection != null) runOnUiThread(callbackToSelection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);
    }

    protected void showConfirmDeleteLayerDialog(final Layer layer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete " + layer.getFriendlyName() + "?");
        builder.setMessage("Do you want to delete selected layer?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The selection is cleared before removal so the editor does not keep a removed
                // layer selected; destroy() runs last.
                if (editor.getSelectedLayer().equals(layer)) {
                    editor.clearSelectedLayer();
                }
                editor.removeLayer(layer);
                layer.destroy();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    protected void showAnimationSettingsOfLayerDialog(final Layer layer) {
        log("showAnimationSettingsOfLayerDialog : " + layer);
        ShowAvailableGifAnimationsFragment.newInstance(layer, new ShowAvailableGifAnimationsFragment.ShowAvailableGifAnimationsFragmentListener() {
            @Override
            public void onShowAvailableGifAnimationsFragmentDone(LayerAnimation selectedLayerAnimation) {
                log("onShowAvailableGifAnimationsFragmentDone : " + layer);

                if (selectedLayerAnimation != null) {
                    try {
                        log("Will need to add easing function & speed here in the constructor : " + selectedLayerAnimation);
                        // Builds a new animation of the chosen class through its (Layer)
                        // constructor for this layer, then copies the interpolator, speed and text
                        // pattern settings. If that constructor is missing or any step throws, the
                        // catch leaves the layer's animation unchanged. A null selection also
                        // changes nothing.
                        LayerAnimation layerAnimation = selectedLayerAnimation.getClass().getConstructor(Layer.class).newInstance(layer);
                        layerAnimation.setInterpolator(selectedLayerAnimation.getInterpolator());
                        layerAnimation.setSpeed(selectedLayerAnimation.getSpeed());
                        layerAnimation.setTextPattenAnimationSettings(selectedLayerAnimation.getTextPattenAnimationSettings());

                        // Any change to a single layer's animation switches the editor's preset to
                        // custom, unless the preset already is one.
                        if (editor.getSelectedEditorAnimationPreset() == null) {
                            editor.setSelectedEditorAnimationPresetToCustom();
                        } else {
                            if (!(editor.getSelectedEditorAnimationPreset() instanceof CustomEditorAnimationPreset)) {
                                editor.setSelectedEditorAnimationPresetToCustom();
                            }
                        }

                        // Text layers turn pattern animation on with the given settings only when
                        // settings exist, and turn it off otherwise.
                        if (layer instanceof TextLayer) {
                            log("layerAnimation.getTextPattenAnimationSettings() : " + selectedLayerAnimation.getTextPattenAnimationSettings());
                            if (selectedLayerAnimation.getTextPattenAnimationSettings() != null) {
                                ((TextLayer) layer).setTextPatternAnimationEnabled(true);
                                ((TextLayer) layer).setTextPatternAnimationSettings(selectedLayerAnimation.getTextPattenAnimationSettings());
                            } else {
                                ((TextLayer) layer).setTextPatternAnimationEnabled(false);
                            }
                        }


                        layer.setSelectedAnimation(layerAnimation);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }).show(getSupportFragmentManager(), "fragment_show_available_gif_animations");
    }

    /**
     * Shows a showcase over the add-layer button that blocks all touches. It is skipped when the
     * preference flag is set, when a showcase is already showing, or when the target view is
     * missing. Dismissing it saves the flag and moves on to the editor-buttons tutorial.
     */
    private void showUseAddLayerButtonTutorialIfRequired() {
        boolean isTutorialShownAlready = FbbUtils.getBooleanFromSharedPreferences(this, IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY, false);
        if (isTutorialShownAlready) {
            return;
        }

        if (showcaseViewForUseAddLayerButtonTutorial != null) return;

        View targetView = findViewById(R.id.llAddNewLayer);
        if (targetView == null) {
            return;
        }
        ViewTarget viewTarget = new ViewTarget(targetView);
        showcaseViewForUseAddLayerButtonTutorial = new ShowcaseView.Builder(this).setTarget(viewTarget).blockAllTouches().setContentTitle(getResources().getString(R.string.useAddLayerButtonTutorialTitle)).setContentText(getResources().getString(R.string.useAddLayerButtonTutorialDescription)).setStyle(R.style.CustomShowcaseTheme).setShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                log("onShowcaseViewHide");
            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                // The flag is saved on dismissal, not when the showcase appears, so leaving the
                // app mid-tutorial shows it again next time.
                FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY, true);
                log("onShowcaseViewDidHide");
                showcaseViewForUseAddLayerButtonTutorial = null;
                showUseEditorButtonsTutorial();
            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                log("onShowcaseViewShow");
            }

            @Override
            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

            }
        }).build();

        // Places the showcase button at 120 x 40 dp, vertically centred at the right edge with 20
        // dp margins. forceTextPosition is given 1.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(this, 120), FbbUtils.convertDpToPixels(this, 40));
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin = FbbUtils.convertDpToPixels(this, 20);
        lps.setMargins(margin, margin, margin, margin);

        showcaseViewForUseAddLayerButtonTutorial.setButtonPosition(lps);
        showcaseViewForUseAddLayerButtonTutorial.forceTextPosition(1);
    }


    /**
     * Second tutorial step. It is reached only from the first step's dismissal and has no
     * preference flag of its own.
     */
    private void showUseEditorButtonsTutorial() {
        if (showcaseViewForUseEditorButtonsTutorial != null) return;

        ViewTarget viewTarget = new ViewTarget(R.id.llEditorBackgroundOptionsButton, this);
        showcaseViewForUseEditorButtonsTutorial = new ShowcaseView.Builder(this).setTarget(viewTarget).blockAllTouches().setContentTitle(getResources().getString(R.string.useEditorButtonsTutorialTitle)).setContentText(getResources().getString(R.string.useEditorButtonsTutorialDescription)).setStyle(R.style.CustomShowcaseTheme).setShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                log("onShowcaseViewHide");
            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                log("onShowcaseViewDidHide");
                showcaseViewForUseEditorButtonsTutorial = null;
            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                log("onShowcaseViewShow");
            }

            @Override
            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

            }
        }).build();

        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(this, 120), FbbUtils.convertDpToPixels(this, 40));
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin = FbbUtils.convertDpToPixels(this, 20);
        lps.setMargins(margin, margin, margin, margin);

        showcaseViewForUseEditorButtonsTutorial.setButtonPosition(lps);
        showcaseViewForUseEditorButtonsTutorial.forceTextPosition(1);
    }


    /**
     * consumePurchasedItemIfNecessary stores a consumed purchase before the server is told, and
     * the next onCreate replays it here. Its developerPayload holds the type string written by
     * launchPurchaseFlowForItem, so RemoveDefaultWatermarkType.from maps it back. isSyncedLater
     * marks the replay in the payload that is sent. Data that cannot be read returns without
     * recording anything.
     */
    private void syncConsumedPurchasedItemIfNecessary() {
        JSONObject unSyncedPurchaseDetails = UserRegistrationManager.getInstance(this).getCurrentConsumedItemToProcess();
        if (unSyncedPurchaseDetails == null) {
            return;
        }

        log("unSyncedPurchaseDetails : " + unSyncedPurchaseDetails);
        RemoveDefaultWatermarkType removeDefaultWatermarkType = null;
        try {
            removeDefaultWatermarkType = RemoveDefaultWatermarkType.from(unSyncedPurchaseDetails.getString("developerPayload"));
            unSyncedPurchaseDetails.put("isSyncedLater", true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (removeDefaultWatermarkType == null) {
            return;
        }

        onWatermarkRemovalSuccessfullyInClient(removeDefaultWatermarkType, unSyncedPurchaseDetails.toString());
    }


    /**
     * Reports the outcome of startSetup on a newly created IabHelper.
     */
    public interface SetupIabHelperListener {
        void onIabSetupError(String errorMessage);

        void onIabSetupSuccessful();
    }


    /**
     * Looks for an unconsumed premium purchase in the inventory, checking month, then year, then
     * lifetime, so at most one purchase is processed per refresh. If none is found a toast says
     * so; a found purchase closes the watermark dialog and is consumed.
     */
    private void checkForPendingConsumablesInGoogleInAppBilling() {
        log("checkForPendingConsumablesInGoogleInAppBilling : ");

        showProgressDialog("Refreshing Purchases And Options", "This might take a minute");
        setupIabHelper(new SetupIabHelperListener() {
            @Override
            public void onIabSetupSuccessful() {
                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        dismissProgressDialog();
                        // The progress dialog is already dismissed; a failed query only leaves a
                        // log entry.
                        if (result.isFailure()) {
                            log("onQueryInventoryFinished result is failure " + result);
                            return;
                        }

                        Purchase purchaseToProcess = null;

                        if (inventory.hasPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH.getSku())) {
                            purchaseToProcess = inventory.getPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH.getSku());
                        } else if (inventory.hasPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR.getSku())) {
                            purchaseToProcess = inventory.getPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR.getSku());
                        } else if (inventory.hasPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME.getSku())) {
                            purchaseToProcess = inventory.getPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME.getSku());
                        }

                        if (purchaseToProcess == null) {
                            FbbUtils.showShortToast(getApplicationContext(), "No Updates And Options Found");
                            return;
                        }

                        if (removeDefaultWatermarkFragment != null && removeDefaultWatermarkFragment.isVisible()) {
                            removeDefaultWatermarkFragment.dismiss();
                        }
                        consumePurchasedItemIfNecessary(purchaseToProcess);

                    }
                });
            }

            @Override
            public void onIabSetupError(String errorMessage) {
                FbbUtils.showShortToast(getApplicationContext(), "onIabSetupError : " + errorMessage);
                dismissProgressDialog();
            }
        });

    }


    /**
     * Sets up billing, then starts the purchase on the UI thread unless the activity is finishing.
     * Launch errors become a toast.
     */
    private void showBuyPremiumViaGoogleInAppBilling(final RemoveDefaultWatermarkType removeDefaultWatermarkType) {
        log("showBuyPremiumViaGoogleInAppBilling : " + removeDefaultWatermarkType);

        setupIabHelper(new SetupIabHelperListener() {
            @Override
            public void onIabSetupSuccessful() {
                if (isFinishing()) return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            launchPurchaseFlowForItem(removeDefaultWatermarkType);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            FbbUtils.showShortToast(getApplicationContext(), "Failed to launch purchase flow : " + exception);
                        }
                    }
                });
            }

            @Override
            public void onIabSetupError(String errorMessage) {
                FbbUtils.showShortToast(getApplicationContext(), "onIabSetupError : " + errorMessage);
            }
        });

    }


    /**
     * Creates a new helper with the app's public key on every call and rebuilds the purchase
     * listener, so a successful purchase goes straight into consumption. The caller's listener
     * hears the result only when the asynchronous startSetup completes.
     */
    private void setupIabHelper(final SetupIabHelperListener listener) {

        iabHelper = new IabHelper(this, FbbApplication.getBase64EncodedPublicKey());
        onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                log("onIabPurchaseFinished result : " + result);
                log("onIabPurchaseFinished info : " + info);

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
                    listener.onIabSetupError("In-app Billing setup failed: " + result);
                } else {
                    log("In-app Billing is set up OK");
                    listener.onIabSetupSuccessful();
                }
            }
        });
    }

    /**
     * Does nothing but show a toast when the device already has the watermark hidden. The type
     * string is sent as the developer payload and later parsed back by
     * RemoveDefaultWatermarkType.from.
     */
    private void launchPurchaseFlowForItem(final RemoveDefaultWatermarkType removeDefaultWatermarkType) {
        if (UserRegistrationManager.getInstance(getApplicationContext()).isWatermarkHiddenForDevice()) {
            FbbUtils.showShortToast(getApplicationContext(), "Logo Already Removed");
            return;
        }

        iabHelper.launchPurchaseFlow(this, removeDefaultWatermarkType.getSku(), REQUEST_CODE_FOR_PURCHASE_FLOW, onIabPurchaseFinishedListener, removeDefaultWatermarkType.toString());
    }

    /**
     * Consumes the purchase, stores it as pending, and then records the removal on the UI thread.
     * Storing comes first so syncConsumedPurchasedItemIfNecessary can replay it if recording never
     * completes.
     */
    private void consumePurchasedItemIfNecessary(Purchase purchaseInfo) {
        log("consumePurchasedItemIfNecessary : " + purchaseInfo.getSku() + "," + purchaseInfo.getDeveloperPayload());
        showProgressDialog("Completing Purchase", "Please Wait. This might take a minute");

        // The type is read from the purchase's payload rather than its SKU, so the recorded
        // removal matches what was launched.
        final RemoveDefaultWatermarkType removeDefaultWatermarkType = RemoveDefaultWatermarkType.from(purchaseInfo.getDeveloperPayload());
        log("removeDefaultWatermarkType : " + removeDefaultWatermarkType);
        final UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getApplicationContext());
        iabHelper.consumeAsync(purchaseInfo, new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(final Purchase purchase, IabResult result) {
                log("onConsumeFinished : purchase " + purchase);
                log("onConsumeFinished : result " + result);
                if (result.isSuccess()) {
                    log("consumption is successful");
                    userRegistrationManager.setCurrentConsumedItemToProcess(purchase);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onWatermarkRemovalSuccessfullyInClient(removeDefaultWatermarkType, purchase.getOriginalJson());
                        }
                    });
                } else {
                    FbbUtils.showShortToast(getApplicationContext(), "Failed To Consume the purchase : " + result.getMessage());
                }
            }
        });
    }


    /**
     * With a billing helper, results go to it first and reach super and the Facebook callback
     * manager only when it does not handle them. Without one, they go to both directly. This is
     * how both the purchase flow and Facebook login complete.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper == null) {
            super.onActivityResult(requestCode, resultCode, data);
            if (facebookCallbackManager != null) {
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // Pass on the activity result to the helper for handling
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the billing helper, so handle it here
                super.onActivityResult(requestCode, resultCode, data);
                if (facebookCallbackManager != null) {
                    facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing and clearing the helper also sends any later results straight to super in
        // onActivityResult.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * The banner is hidden when ads are removed or the editor banner is disabled. Offline, the
     * panel is left as it is and nothing loads. A remote setting chooses Audience Network or
     * AdMob.
     */
    private void startLoadingBannerAds() {
        if (isFinishing()) return;
        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            findViewById(R.id.llBannerAdInEditor).setVisibility(View.GONE);
            return;
        }

        if (!AdNetworkManager.isBannerInsideEditorEnabled(this)) {
            findViewById(R.id.llBannerAdInEditor).setVisibility(View.GONE);
            return;
        }

        if (!BasicNetworkType.isConnectedToInternet(getApplicationContext()))
            return;

        if (AdNetworkManager.getBannerInsideEditorAdNetworkToUse(this) == AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            loadAudienceNetworkBannerAds();
        } else {
            loadAdmobBannerAds();
        }
    }

    /**
     * The views are looked up and the ad view created only once. The panel starts at 0.9 alpha,
     * shifted 30 px right, and animates to full alpha with no offset over 300 ms when the ad
     * loads. On error the spinner hides, the error text shows, and the loading flag resets so a
     * later call can retry.
     */
    private void loadAudienceNetworkBannerAds() {
        if (isAdmobAdViewLoadingStarted) return;
        if (admobAdViewPanelForActivity == null) {
            admobAdViewPanelForActivity = findViewById(R.id.llBannerAdInEditor);
            admobAdViewPanelAdContainer = admobAdViewPanelForActivity.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = admobAdViewPanelForActivity.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = admobAdViewPanelForActivity.findViewById(R.id.tvAdViewErrorMessage);
            audienceNetworkAdView = new com.facebook.ads.AdView(this, AudienceNetworkInfo.getBannerInsideEditor(), AdSize.BANNER_HEIGHT_50);
            admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
        }
        isAdmobAdViewLoadingStarted = true;
        admobAdViewPanelForActivity.setAlpha(0.9f);
        admobAdViewPanelForActivity.setTranslationX(30);
        gpbAdmobAdView.setVisibility(View.VISIBLE);
        log("audienceNetwork loadAd");
        audienceNetworkAdView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                log("audienceNetwork onAdFailedToLoad : " + adError.getErrorMessage());
                if (isFinishing()) return;
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                isAdmobAdViewLoadingStarted = false;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                log("audienceNetwork onAdLoaded");
                if (isFinishing()) return;
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);

                admobAdViewPanelForActivity.animate().setDuration(300).alpha(1).translationX(0);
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
     * Same panel, flag and animation as the Audience Network path, but with an AdMob AdView using
     * the configured size and unit id. The request registers the test device id from AdmobInfo.
     */
    private void loadAdmobBannerAds() {

        if (isAdmobAdViewLoadingStarted) return;
        if (admobAdViewPanelForActivity == null) {

            admobAdViewPanelForActivity = findViewById(R.id.llBannerAdInEditor);
            admobAdViewPanelAdContainer = admobAdViewPanelForActivity.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = admobAdViewPanelForActivity.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = admobAdViewPanelForActivity.findViewById(R.id.tvAdViewErrorMessage);

            admobAdView = new AdView(this);
            admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Banner());
            admobAdView.setAdUnitId(AdmobInfo.getBannerInsideEditor());
            admobAdViewPanelAdContainer.addView(admobAdView, 0);
        }
        isAdmobAdViewLoadingStarted = true;
        admobAdViewPanelForActivity.setAlpha(0.9f);
        admobAdViewPanelForActivity.setTranslationX(30);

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
                if (isFinishing()) return;
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.GONE);

                admobAdViewPanelForActivity.animate().setDuration(300).alpha(1).translationX(0);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                log("admob onAdFailedToLoad : " + errorCode);
                if (isFinishing()) return;
                gpbAdmobAdView.setVisibility(View.GONE);
                tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                isAdmobAdViewLoadingStarted = false;
            }
        });
    }


}
