/*
 * Drives an Android image editor canvas: it builds the bottom button panel, the floating per-layer
 * button panel and the option popups, keeps an ordered list of Layer objects mirrored one-to-one
 * as child views of the layer container, and turns that list into bitmaps, GIF or MP4 files, draft
 * folders and JSON templates. Construction calls initialize(), which sets up the root view, the
 * buttons and the default watermark layer. It then fills the layers from a saved configuration, a
 * Template, or the size and layout types, in that order of precedence. Selection, reordering and
 * animation order all act on the shared layers list, and addLayer inserts in front of the last
 * entries so the watermark stays on top. Animation export uses a view animation as a timer while a
 * background loop posts frame captures to the UI thread, and chained worker threads collect the
 * frames for the GIF or MP4 encoder.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.boilerplate.widgets.zoomablelayout.ZoomLayout;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.AnimationOrderRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.ManageLayerRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.BitmapForGif;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.CustomEditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.EditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.CommunityTemplate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Template;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.GradientDrawableV2;
import com.michael.easydialog.EasyDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorActivity;
import java.util.Collections;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.CreateGradientFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.PickColorFromImageFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.colorpicker.AmbilWarnaDialogV2;
import yuku.ambilwarna.AmbilWarnaDialogV1;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectPatternFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.PatternItem;
import android.animation.Animator;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.Mp4Maker;
import com.waynejo.androidndkgif.GifEncoder;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import java.util.Comparator;
import org.json.JSONArray;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectOwnDraftsAndTemplatesFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.DraftWorkImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.AESHelper;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.graphics.BitmapFactory;

/**
 * The constructor stores each new instance in sharedInstance, so getSharedInstance returns the
 * most recently built editor until setWorkInProgress(true) clears it to null. All view work in
 * this class touches views owned by parentActivity and is meant to run on the UI thread, except
 * the capture loop and encoder workers started during animation export.
 */
public class Editor {

    /**
     * Implemented by the host activity, which owns the export, login and watermark flows; the
     * editor only raises these events. The GIF Done and Failed callbacks are invoked from a worker
     * thread started in stopCachingBitmaps_Gif, so an implementation must move any view work back
     * to the UI thread itself.
     */
    public interface EditorCallbacks {
        void onAddItemButtonClicked();

        void onRemoveDefaultWatermarkClicked();

        void onExportToDiskButtonClicked();

        void onExportAsTemplateButtonClicked();

        void onExportAsDraftButtonClicked();

        void onLoginToFacebookToContinueClicked();

        void onExportToDiskHDButtonClicked();

        void onExportAsGifImageButtonClicked();
        /**
         * Receives the cached .gif file, the bitmap of the last captured frame (kept unrecycled
         * for this purpose) and the size of the first captured frame.
         */
        void onExportAsGifImageDone(File file, Bitmap thumbBitmap, Size thumbSize);
        void onExportAsGifImageFailed(String message);

        void onExportAsMp4VideoButtonClicked();
        /**
         * Raised from the Mp4Maker finished listener; thumbSize is the size of the first captured
         * frame, read before any frame was added to the video.
         */
        void onExportAsMp4VideoDone(File file, Size thumbSize);
    }

    /**
     * Shared preference key names. Several getters and setters further down spell the same text as
     * string literals rather than referencing these constants, so renaming a constant here does
     * not rename the key those methods store under.
     */
    static final String ABOUT_US_MESSAGE_IN_EDITOR = "ABOUT_US_MESSAGE_IN_EDITOR";
    static final String AD_REMOVAL_PRICE_IN_TEXT = "AD_REMOVAL_PRICE_IN_TEXT";
    public static final String BASE_IMAGE_FILE_PATH = "BASE_IMAGE_FILE_PATH";
    static final String COMMUNITY_TEMPLATE_GENERAL_MESSAGE = "COMMUNITY_TEMPLATE_GENERAL_MESSAGE";
    static final String COMMUNITY_TEMPLATE_GENERAL_MESSAGE_CUSTOM_BUTTON_LINK = "COMMUNITY_TEMPLATE_GENERAL_MESSAGE_CUSTOM_BUTTON_LINK";
    static final String COMMUNITY_TEMPLATE_GENERAL_MESSAGE_CUSTOM_BUTTON_TEXT = "COMMUNITY_TEMPLATE_GENERAL_MESSAGE_CUSTOM_BUTTON_TEXT";
    static final String CONTACT_US_TO_RESOLVE_ISSUES_DIALOG_MESSAGE = "CONTACT_US_TO_RESOLVE_ISSUES_DIALOG_MESSAGE";
    static final String ENABLED_WEB_LAYERS = "ENABLED_WEB_LAYERS";
    static final String MIN_EXPORTED_IMAGES_TO_SHOW_WATERMARK = "MIN_EXPORTED_IMAGES_TO_SHOW_WATERMARK";
    static final String PASSWORD_TO_USE_FOR_DATA_BACKUP = "PASSWORD_TO_USE_FOR_DATA_BACKUP";
    static final String PURCHASE_PREMIUM_VERSION_DESCRIPTION = "PURCHASE_PREMIUM_VERSION_DESCRIPTION";
    public static final String TEMPLATE_CATEGORY_ID = "TEMPLATE_CATEGORY_ID";
    public static final String TEMPLATE_FILENAME = "TEMPLATE_FILENAME";
    public static final String TEMPLATE_IS_INSTANT = "TEMPLATE_IS_INSTANT";

    public static final String IS_ANIMATION_REPEAT_COUNT_ENABLED = "IS_ANIMATION_REPEAT_COUNT_ENABLED";
    public static final String IS_EXPORT_AS_GIF_ENABLED = "IS_EXPORT_AS_GIF_ENABLED";
    public static final String IS_EXPORT_AS_MP4_ENABLED = "IS_EXPORT_AS_MP4_ENABLED";
    public static final String SHALL_USE_LAYER_TYPE_SOFTWARE_FOR_WEBVIEW = "SHALL_USE_LAYER_TYPE_SOFTWARE_FOR_WEBVIEW";

    public static final String EDITOR_CANVAS_SCALING_TO_USE = "EDITOR_CANVAS_SCALING_TO_USE";
    public static final String EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS = "EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS";

    public static final String IS_QUOTES_DISABLED_STR = "IS_QUOTES_DISABLED_STR";
    public static final String IS_MEME_IMAGES_DISABLED_STR = "IS_MEME_IMAGES_DISABLED_STR";

    public static final String IS_MADE_USING_MTM_ENABLED_IN_PDF_EXPORT = "IS_MADE_USING_MTM_ENABLED_IN_PDF_EXPORT";

    /**
     * Pixels of slack used when choosing the root view's gravity: with a max height of 1600 the
     * threshold is 1250, so a 1200-pixel-high canvas is centred and a 1300-pixel-high one is
     * pinned to the top, both in updateRootViewSize and in the CUSTOM branch of
     * initializeRootView.
     */
    private static final int DIFFERENCE_TO_GRAVITY_CALCULATION = 350;

    // Root View
    protected FrameLayout.LayoutParams rootViewLayoutParams;
    /**
     * Zoomable outer frame; its first child becomes layerContainer, and its layout params carry
     * the current canvas width, height and gravity, so updateRootViewSize writes back into the
     * same params object read in initializeRootView.
     */
    ZoomLayout rootView;

    // Render layer
    FrameLayout layerContainer;

    // Size Setup screen
    EasyDialog commonOptionsPopup;
    /**
     * Cleared by resetSgAspectRatio whenever width or height is changed by hand, because a
     * manually resized canvas no longer matches any preset ratio button.
     */
    SegmentedGroup sgAspectRatio;
    protected LinearLayout llEditorCommonOptionsDialogView = null;
    protected SeekBar sbWidth = null;
    /**
     * Tag text of the ratio button last applied, such as 4:3; it is set back to null after any
     * manual width or height change, which also stops repeated resetSgAspectRatio calls.
     */
    protected String selectedAspectRatio = null;
    protected SeekBar sbHeight = null;

    // Background Options Setup
    EasyDialog backgroundOptionsPopup;
    protected LinearLayout llEditorBackgroundOptionsDialogView = null;

    protected static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    /**
     * Together with backgroundPattern and backgroundGradient this forms one current background:
     * updateBackgroundColor clears both others, updateBackgroundPattern clears the gradient, and
     * updateBackgroundGradient clears the pattern, while the hint and serialisation read all
     * three.
     */
    protected int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    protected String backgroundPattern = null;
    protected GradientDrawableV2 backgroundGradient = null;

    // Animation Screen
    ArrayList<Integer> allEditorAnimationDelays;
    ArrayList<EditorAnimationPreset> allEditorAnimationPresets;
    AnimationOrderRecyclerAdapter animationOrderRecyclerAdapter;
    /**
     * Frames captured during one render, appended by per-frame worker threads while synchronised
     * on the list itself; stopCachingBitmaps copies it under the same lock before encoding, and
     * startCachingBitmapsSync replaces it with a fresh list each run.
     */
    ArrayList<BitmapForGif> bitmapsForGifs;
    View flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations;
    View flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations;
    View llAnimationOrderContainer;
    View llSetAnimationOrderCancelButton;
    View llSetAnimationOrderDoneButton;
    FbbRecyclerView rvAnimationOrder;
    ItemTouchHelper rvAnimationOrderItemTouchHelper;
    EditorAnimationPreset selectedEditorAnimationPreset;
    Spinner spEditorAnimationLastFrameDelay;
    Spinner spEditorAnimationRepeatCount;
    /**
     * Length in milliseconds of one preview or render, taken from the selected preset;
     * doRenderAnimation replaces 0 with 3000 so the capture timer still runs.
     */
    long totalAnimationDuration;
    /**
     * Stored straight from the repeat spinner position, so 0 corresponds to the Forever entry and
     * 1 to 3 to the counts shown; tryChangeLoopCountOfGifFile leaves the GIF untouched when it is
     * 0.
     */
    int selectedEditorAnimationRepeatCount = 0;
    /**
     * Milliseconds the final frame is held at the end of a GIF; saveGifToTempFolder turns it into
     * whole 400 ms repeats of the last frame.
     */
    int selectedEditorAnimationLastFrameDelay = 2000;
    boolean isAnimationPreviewRunning = false;
    boolean isSetAnimationIndexDoneAtLeaseOnce = false;
    /**
     * Chooses the GIF or MP4 branch inside stopCachingBitmaps; it is written at the start of
     * doRenderAnimation and read once capture ends.
     */
    boolean isRendingForGif = false;
    /**
     * Keeps the background capture loop in startCachingBitmapsSync running; it is set true when
     * capture starts and false in the timer's onAnimationEnd, and the last frame's worker also
     * checks it to know recording has ended.
     */
    boolean continueBitmapRecording = false;
    /**
     * Guards stopCachingBitmaps so encoding starts once per render, whether the last frame's
     * worker or the delayed fallback in doRenderAnimation reaches it first; reset to false when
     * capture starts.
     */
    boolean isStopCachingDone = false;
    Bitmap lastGifFrameBitmap = null;
    /**
     * Count of capture requests the loop has posted to the UI thread; a worker whose frame number
     * equals this count after recording stopped knows it holds the final frame.
     */
    int maxNumberOfThreads = 0;
    /**
     * Count of frames actually drawn on the UI thread; the first frame gets 1, and this number
     * decides in-memory versus cached-file storage and the progress steps at 20, 50 and 80.
     */
    int currentThreadIndex = 0;
    /**
     * Worker for the most recently drawn frame; each new worker captures the previous one and
     * joins it in addFrameAfter before adding its own frame, so frames enter bitmapsForGifs in
     * draw order.
     */
    Thread lastFrameThread = null;
    /**
     * Appears in cached GIF, MP4 and frame file names and is passed to Bitmap.compress, where the
     * PNG format used for frame files does not use it.
     */
    int compressionQuality = 100;

    // Bottom LinearLayoutContainer
    FrameLayout buttonPanel;
    FrameLayout floatingOverlayLayerButtonPanel;
    protected LinearLayout llButtonPanelControls;
    protected View
            llButtonPanelAddItemButton,
            llButtonPanelCommonOptionsButton,
            llButtonPanelBackgroundOptionsButton,
            llButtonPanelExportButton,
            llButtonPanelRemoveDefaultWatermarkButton,
            llButtonPanelManageLayersButton,
            llButtonPanelAnimationOrderButton,
            llButtonPanelExportAsTemplateButton;
    View llButtonPanelAnimationPreviewButton;

    // Manage Layer screen
    View llManageLayerContainer;
    View llSetManageLayerDoneButton;
    View llSetManageLayerPeekButton;
    ManageLayerRecyclerAdapter manageLayerRecyclerAdapter;
    FbbRecyclerView rvManageLayer;
    ItemTouchHelper rvManageLayerItemTouchHelper;

    // Layers Shown
    ArrayList<Layer> layers;
    /**
     * Backing lists for the two reorder screens; they are cleared and refilled on every show, and
     * drag gestures swap entries in them before the change is copied back.
     */
    ArrayList<Layer> layersToShowInAnimationOrderRecyclerView;
    ArrayList<Layer> layersToShowInManageLayerRecyclerView;
    /**
     * Layer currently being edited, or null; setSelectedLayer and clearSelectedLayer keep it in
     * step with the dimming, clickability and floating panel state.
     */
    Layer selectedLayer;
    DefaultWatermarkLayer defaultWatermarkLayer;

    // Community template author info
    CommunityTemplate baseCommunityTemplate;
    TextView tvAuthorAboutMe;
    TextView tvAuthorFollowersInfo;
    TextView tvCommunityTemplateInfoGeneralDescription;
    TextView tvContactAuthorViaEmail;
    TextView tvContactAuthorViaPhone;
    TextView tvDoFollowUserButton;
    TextView tvDoUnfollowUserButton;
    TextView tvOpenCustomLink;
    TextView tvTemplateAuthorEmail;
    TextView tvTemplateAuthorMobileNumber;
    TextView tvTemplateAuthorName;
    TextView tvTemplateCreatedDate;
    TextView tvTemplateDescription;

    // Drafts
    protected long baseDraftTemplateId;
    DraftTemplateHelper draftTemplateHelper;
    public boolean isSavingDraftInProgress = false;

    boolean isResetDefaultValueOfLayerOptionTutorialShown = false;
    /**
     * True while the author info panel is expanded to full screen;
     * handleAuthorInfoFloatingImgViewClick flips it, and handleBackPressed uses it to collapse the
     * panel instead of leaving the screen.
     */
    boolean isImgTemplatePredefinedSizeImageInCenterMode = false;

    private static Editor sharedInstance;
    int parentStickerPackId;
    long stickerItemIdToEdit;

    FbbAppCompatActivity parentActivity;
    Context context;
    Template template;
    JSONObject savedInstanceStateConfiguration;
    EditorSizeType editorSizeType;
    EditorLayoutType editorLayoutType;
    EditorLayoutPreset editorLayoutPreset;
    EditorCallbacks parentListener;

    protected ImageView imgAuthorProfilePicture;
    protected ImageView imgAuthorProfilePictureFull;

    Size size;
    /**
     * Set once to the forced screen size from the constructor; the width and height seek bars and
     * the aspect ratio presets are all fractions of it, while size tracks the current canvas.
     */
    Size maxSize;

    protected View llAuthorInfoInner;
    protected FrameLayout flAuthorInfoContainer;
    protected View flNoLayersAddedYetContainer;


    View imgGoBackFromManageLayerButton;
    protected boolean isFromDraftTemplate;
    protected boolean isFromExporedEditorImageTemplate;
    protected boolean isWorkInProgress;
    /**
     * Milliseconds since the epoch at construction; it names this session's draft or
     * exported-image folder until setWorkInProgress or saveAsEditableExportedEditorImage replaces
     * it.
     */
    protected long sessionId;

    public static Editor getSharedInstance() {
        return sharedInstance;
    }

    public int getParentStickerPackId() {
        return parentStickerPackId;
    }

    public long getStickerItemIdToEdit() {
        return stickerItemIdToEdit;
    }

    /**
     * All fields must be assigned before initialize(), which reads rootView, the size and layout
     * types, both panels and maxSize; size and maxSize both start as the forced screen size, and
     * size then changes as the canvas is resized.
     */
    public Editor(Activity _parentActivity, ZoomLayout _rootView, Template _templateToUse, JSONObject _savedInstanceStateConfiguration, EditorSizeType _editorSizeType, EditorLayoutType _editorLayoutType, EditorLayoutPreset _editorLayoutPreset, int _parentStickerPackId, long _stickerItemIdToEdit, FrameLayout _buttonPanel, FrameLayout _floatingOverlayLayerButtonPanel, Size _forcedScreenSize, EditorCallbacks _parentListener) {
        sharedInstance = this;
        // The activity must be an FbbAppCompatActivity and, for the layer casts used later, also
        // implement Layer.SimpleLayerCallbacks; otherwise these casts throw ClassCastException.
        parentActivity = (FbbAppCompatActivity) _parentActivity;
        context = parentActivity.getApplicationContext();
        template = _templateToUse;
        savedInstanceStateConfiguration = _savedInstanceStateConfiguration;
        rootView = _rootView;
        editorSizeType = _editorSizeType;
        editorLayoutType = _editorLayoutType;
        editorLayoutPreset = _editorLayoutPreset;
        buttonPanel = _buttonPanel;
        floatingOverlayLayerButtonPanel = _floatingOverlayLayerButtonPanel;
        size = _forcedScreenSize;
        maxSize = _forcedScreenSize;
        parentStickerPackId = _parentStickerPackId;
        stickerItemIdToEdit = _stickerItemIdToEdit;
        parentListener = _parentListener;
        isFromDraftTemplate = false;
        isFromExporedEditorImageTemplate = false;
        isWorkInProgress = true;
        sessionId = new Date().getTime();
        initialize();
    }

    /**
     * Order matters here: the root view params must be read before any size update, the button
     * panel must exist before addDefaultWatermarkLayer, whose hide check touches the
     * remove-watermark button, and layerContainer must be taken from rootView before any layer
     * view is added.
     */
    private void initialize() {
        layers = new ArrayList<>();

        initializeRootView();

        initializeButtonPanel();
        initializeFloatingOverlayLayerButtonPanel();

		/* Init final layer container */
        layerContainer = (FrameLayout) rootView.getChildAt(0);
        layerContainer.setClipChildren(false);
        layerContainer.setClipToPadding(false);
        layerContainer.setBackgroundColor(Color.WHITE);

        // The watermark is added before any other layer, so it is the last entry that every later
        // addLayer call inserts in front of, keeping it drawn on top.
        addDefaultWatermarkLayer();

        initNoLayersAddedYetView();

        // Restoration precedence is saved configuration, then template, then the base image and
        // layout type; exceptions while restoring are logged, leaving whatever layers were added
        // before the failure.
        if (savedInstanceStateConfiguration != null) {
            try {
                initializeFromSavedInstanceStateConfiguration();
            } catch (Exception e) {
                log("Error initialing editor from savedInstanceStateConfiguration " + e);
                e.printStackTrace();
            }
        } else if (template != null) {
            try {
                initializeFromTemplate();
            } catch (Exception e) {
                log("Error initialing editor from template " + e);
                e.printStackTrace();
            }
        } else {
            addBaseBitmapAsLayerIfRequired();

            // LAYOUT
            addLayoutTypeLayersIfRequired();
        }

        // Runs after restoration because it reads isFromDraftTemplate and baseDraftTemplateId,
        // which initializeFromSavedInstanceStateConfiguration sets.
        initAuthorInfoFloatingImgView();

        // Template and fresh editors get a helper with no configuration, whose width and height
        // ratios are both 1.0.
        if (draftTemplateHelper == null) {
            draftTemplateHelper = new DraftTemplateHelper(null);
        }

        isResetDefaultValueOfLayerOptionTutorialShown = false;
    }


    /**
     * Sizes the canvas first so layers are placed on a canvas of the template's size, applies the
     * background with precedence pattern, gradient, color, then adds layers in template order
     * through addLayer, each landing just below the watermark.
     */
    protected void initializeFromTemplate() throws JSONException {
        template.setUpWithEditor(this);
        // Concatenating with an empty string makes a null configuration log as the text null
        // instead of throwing.
        String configurationStr = "" + template.getConfiguration();
        log("initializeFromTemplate : " + configurationStr);
        updateRootViewSize(template.getEditorSize());

        if (template.hasEditorBackgroundPattern()) {
            updateBackgroundPattern(template.getEditorBackgroundPattern());
        } else if (template.hasEditorBackgroundGradient()) {
            updateBackgroundGradient(template.getEditorBackgroundGradient());
        } else if (template.hasEditorBackgroundColor()) {
            updateBackgroundColor(template.getEditorBackgroundColor());
        }
        try {
            updateBackgroundTypeHint();
        } catch (Exception e) {
            e.printStackTrace();
        }

		/* Add layers */
        for (int i = 0; i < template.getNumberOfLayers(); i++) {
            // Null layers returned by the template are skipped, so a template can carry entries
            // this editor cannot build without aborting the rest.
            Layer layer = template.getLayerAt(i, (Layer.SimpleLayerCallbacks) parentActivity);
            Layer layerObj_elementView = layer;
            if (layerObj_elementView != null) {
                addLayer(layerObj_elementView);
            }
        }



        // A non-custom preset recomputes every layer's animation order from its own rule; a custom
        // preset keeps the orders already stored on the layers.
        if (template.hasEditorAnimationPreset()) {
            selectedEditorAnimationPreset = EditorAnimationPreset.from(this, template.getEditorAnimationPreset());
            if (!(selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
                selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            }
        }

        if (template.hasAnimationLastFrameDelay()) {
            setSelectedEditorAnimationLastFrameDelay(template.getAnimationLastFrameDelay());
        }

        if (template.hasAnimationRepeatCount()) {
            setSelectedEditorAnimationRepeatCount(template.getAnimationRepeatCount());
        }
    }

    /**
     * Adds the watermark straight to the list and container instead of through addLayer, because
     * addLayer's index arithmetic assumes the watermark is already present.
     */
    protected void addDefaultWatermarkLayer() {
        defaultWatermarkLayer = new DefaultWatermarkLayer(this, (Layer.SimpleLayerCallbacks) parentActivity);
        layers.add(defaultWatermarkLayer);
        layerContainer.addView(defaultWatermarkLayer.getRootView());

        Size editorSize = getSize();
        Size watermarkSize = defaultWatermarkLayer.DEFAULT_SIZE;
        defaultWatermarkLayer.setSize(defaultWatermarkLayer.DEFAULT_SIZE);
        log(" addDefaultWatermarkLayer Size : " + editorSize.getWidth() + " - " + watermarkSize.getWidth() + " ,,, " + editorSize.getHeight() + " - " + watermarkSize.getHeight());

        // Place the watermark near the bottom right corner of the editor
        defaultWatermarkLayer.setPosition(new Point(editorSize.getWidth() - watermarkSize.getWidth() - 100, editorSize.getHeight() - watermarkSize.getHeight() - 240));

        hideDefaultWatermarkLayerIfNecessary();
    }

    /**
     * When the device has the watermark hidden, the layer is hidden and the remove-watermark
     * button is removed from the panel, so this must run after initializeButtonPanel.
     */
    public void hideDefaultWatermarkLayerIfNecessary() {
        if (UserRegistrationManager.getInstance(context).isWatermarkHiddenForDevice()) {
            log("Hiding default watermark layer");
            defaultWatermarkLayer.hideFromEditor();
            llButtonPanelRemoveDefaultWatermarkButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only fresh editors reach this, and only when a layout type was passed; P and L add nothing.
     */
    protected void addLayoutTypeLayersIfRequired() {
        if (editorLayoutType != null) {
            editorLayoutType.addLayoutTypeLayers(this);
        }
    }

    /**
     * Only the CUSTOM size type carries a base image, read from the enum constant's shared fields.
     */
    protected void addBaseBitmapAsLayerIfRequired() {
        if (editorSizeType != EditorSizeType.CUSTOM) {
            return;
        }
        log("addBaseBitmapAsLayerIfRequired : " + editorSizeType.baseImageFilePath);
        ImageLayer baseLayer = new ImageLayer(this, editorSizeType.baseImageFilePath, editorSizeType.baseBitmap, (Layer.SimpleLayerCallbacks) parentActivity);
        addLayer(baseLayer);
        log("Setting size of base Layer : " + getSize());
        // Sizing happens after addLayer, so the element view already sits in layerContainer when
        // it is resized to fill the whole canvas.
        baseLayer.updateElementViewSize(getSize());
    }

    /**
     * Picks the initial canvas size: a layout preset decides for itself, LANDSCAPE uses the 4:3
     * ratio, CUSTOM fits the base image, and PORTRAIT takes the root view's current size.
     */
    protected void initializeRootView() {
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);
        rootViewLayoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();

        if (editorLayoutPreset != null) {
            editorLayoutPreset.initEditor(this);
        } else if (editorSizeType == EditorSizeType.LANDSCAPE) {
            // Runs before initializeButtonPanel creates the seek bars, which is why
            // setSelectedAspectRatio checks sbWidth and sbHeight for null.
            setSelectedAspectRatio("4:3");
        } else if (editorSizeType == EditorSizeType.CUSTOM) {
            // Expects rootView to be laid out already, since getWidth and getHeight report 0
            // before layout; the base bitmap is scaled to fit inside that area.
            Size scaledSize = FileIconLoader.getScaledSizeForBitmap(editorSizeType.baseBitmap, new Size(rootView.getWidth(), rootView.getHeight()));
            // Only size changes here; maxSize keeps the forced screen size, so later percentage
            // calculations still use the full screen area.
            size = scaledSize;
            // Center the canvas when it is clearly shorter than the available area, otherwise pin it to the top
            if (scaledSize.getHeight() < getMaxSize().getHeight() - DIFFERENCE_TO_GRAVITY_CALCULATION) {
                rootViewLayoutParams.gravity = Gravity.CENTER;
            } else {
                rootViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            rootViewLayoutParams.width = scaledSize.width;
            rootViewLayoutParams.height = scaledSize.height;
            rootView.setLayoutParams(rootViewLayoutParams);
        } else if (editorSizeType == EditorSizeType.PORTRAIT) {
            updateRootViewSize(new Size(rootView.getWidth(), rootView.getHeight()));
        }

        // A motion-up on empty canvas area reaches this listener and drops the current selection.
        rootView.setOnMotionEventUpListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelectedLayer();
            }
        });
    }

    /**
     * The buttons are added to a horizontal LinearLayout in call order, so this sequence is their
     * left-to-right order in the bottom panel.
     */
    protected void initializeButtonPanel() {
        llButtonPanelControls = new LinearLayout(parentActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        llButtonPanelControls.setLayoutParams(params);

        initializeButtonPanelControls_AddItemButton();
        initializeButtonPanelControls_CommonOptionsButton();
        initializeButtonPanelControls_BackgroundOptionsButton();
        initializeButtonPanelControls_ManageLayersButton();
        initializeButtonPanelControls_AnimationPreview();
        initializeButtonPanelControls_AnimationOrder();
        initializeButtonPanelControls_ExportButton();
        initializeButtonPanelControls_ExportAsTemplateButton();
        initializeButtonPanelControls_RemoveDefaultWatermarkButton();

        buttonPanel.addView(llButtonPanelControls);
        llButtonPanelControls.setVisibility(View.VISIBLE);
    }

    /**
     * Enum constants are single shared instances, so baseBitmap and baseImageFilePath set on
     * CUSTOM are seen by every editor in the process and must be assigned before an editor with
     * that type is built.
     */
    public enum EditorSizeType {
        PORTRAIT, LANDSCAPE, CUSTOM;

        public Bitmap baseBitmap;
        public String baseImageFilePath;

        @Override
        public String toString() {
            return name().toUpperCase();
        }

        /**
         * Unknown names map to null; a null argument makes the string switch throw
         * NullPointerException, so callers pass a non-null value.
         */
        public static EditorSizeType from(String configuredEditorSizeType) {
            switch (configuredEditorSizeType) {
                case "PORTRAIT":
                    return PORTRAIT;
                case "LANDSCAPE":
                    return LANDSCAPE;
                case "CUSTOM":
                    return CUSTOM;
                default:
                    return null;
            }
        }
    }

    // region 'Floating Overlay Button Panel'

    protected void initializeFloatingOverlayLayerButtonPanel(){
        //region 'Floating Overlay Button Panel'

        // region 'img Close Floating Overlay Layer Button Panel'
        {
            View imgCloseFloatingOverlayLayerButtonPanel = floatingOverlayLayerButtonPanel.findViewById(R.id.imgCloseFloatingOverlayLayerButtonPanel);
            imgCloseFloatingOverlayLayerButtonPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideFloatingOverlayLayerButtonPanel();
                }
            });
        }
        // endregion 'img Close Floating Overlay Layer Button Panel'

        // region button click events
        {
            // One listener serves every tagged button: it disables and shrinks the button, then
            // posts the real handling so the 90 percent scale is drawn first.
            final View.OnClickListener buttonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setClickable(false);

                    v.setScaleX(0.9f);
                    v.setScaleY(0.9f);

                    // The button is made clickable again and restored to full size only after the
                    // selected layer handled the click, which blocks repeat taps while that work
                    // runs.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            handleFloatingOverlayLayerButtonPanelButtonClick(v);
                            v.setClickable(true);

                            v.setScaleX(1f);
                            v.setScaleY(1f);
                        }
                    });

                }
            };

            // The panel's first child holds the buttons; untagged children are skipped here and in
            // the visibility update.
            LinearLayout llButtons = (LinearLayout) floatingOverlayLayerButtonPanel.getChildAt(0);
            for (int i = 0; i < llButtons.getChildCount(); i++) {
                if (llButtons.getChildAt(i).getTag() == null) continue;
                // only tagged children are panel buttons
                llButtons.getChildAt(i).setOnClickListener(buttonClickListener);
            }
        }
        // endregion button click events

        // region drag panel
        {
            // Moves the whole panel by editing its top and left margins, using raw screen
            // coordinates so the offset is independent of the header's own position.
            View.OnTouchListener panelDragListener = new View.OnTouchListener() {

                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                FrameLayout.LayoutParams params;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            //store initial margins on touch
                            params = (FrameLayout.LayoutParams) floatingOverlayLayerButtonPanel.getLayoutParams();
                            initialX = params.leftMargin;
                            initialY = params.topMargin;

                            //also getting motion event
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            // Consuming the down event is what makes the header receive the
                            // following move events.
                            return true;
                        case MotionEvent.ACTION_UP:
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            //change the margins by changing the leftMargin and TopMargin of view params
                            int newLeftMargin = initialX + (int) (event.getRawX() - initialTouchX);//get new position + difference
                            int newTopMargin = initialY + (int) (event.getRawY() - initialTouchY);

                            params.leftMargin = newLeftMargin;
                            params.topMargin = newTopMargin;

                            //to set top and left margin
                            floatingOverlayLayerButtonPanel.setLayoutParams(params);
                            return true;
                    }
                    return false;
                }
            };

            floatingOverlayLayerButtonPanel.findViewById(R.id.tvFloatingOverlayLayerButtonPanelHeader).setOnTouchListener(panelDragListener);
        }

        // endregion drag panel

        // endregion 'Floating Overlay Button Panel'
    }

    /**
     * Does nothing without a selection; otherwise the selected layer interprets the button by
     * itself.
     */
    public void handleFloatingOverlayLayerButtonPanelButtonClick(View v) {
        if (selectedLayer == null) return;
        selectedLayer.handleFloatingOverlayLayerButtonPanelButtonClick(v);
    }

    public void hideFloatingOverlayLayerButtonPanel(){
        floatingOverlayLayerButtonPanel.setVisibility(View.GONE);
    }

    /**
     * Shows only the buttons whose tag text names the selected layer's class, hides the panel when
     * none match, and otherwise repositions it next to the layer.
     */
    public void updateFloatingOverlayButtonPanelBasedOnSelectedLayer(){
        if(selectedLayer == null) return;

        {
            boolean isVisibleTabSelected = false;
            LinearLayout llButtons = (LinearLayout) floatingOverlayLayerButtonPanel.getChildAt(0);

            for (int i = 0; i < llButtons.getChildCount(); i++) {
                if (llButtons.getChildAt(i).getTag() == null) continue;

                // a button's tag lists the layer class names it applies to
                if (llButtons.getChildAt(i).getTag().toString().indexOf(selectedLayer.getClass().getSimpleName()) == -1) {
                    llButtons.getChildAt(i).setVisibility(View.GONE);
                } else {
                    llButtons.getChildAt(i).setVisibility(View.VISIBLE);
                    isVisibleTabSelected = true;
                }
            }

            if (isVisibleTabSelected == false) {
                floatingOverlayLayerButtonPanel.setVisibility(View.GONE);
                return;
            }
        }

        updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
    }

    public View getFloatingOverlayLayerButtonPanel(){
        return  floatingOverlayLayerButtonPanel;
    }

    /**
     * Places the panel below the layer if it fits, above it if there is room, else near the top
     * edge; a failure such as a null selection is caught and printed.
     */
    public void updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition(){
        try {
            Rect rect = new Rect();
            selectedLayer.getElementView().getGlobalVisibleRect(rect);

            int floatingButtonHeight;

            final int marginTop = rect.top;
            // The layer's x position comes from its own coordinates, while marginTop is the global
            // on-screen top of its element view.
            final int layerRightPosition = selectedLayer.getPosition().x + selectedLayer.getSize().width;
            final int freeSpaceOnRight = FbbApplication.getDeviceScreenInfo().widthPixels - layerRightPosition;
            final int freeSpaceOnBottom = FbbApplication.getDeviceScreenInfo().heightPixels - (selectedLayer.getSize().height + marginTop);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) floatingOverlayLayerButtonPanel.getLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Text layers reserve 310 dp for the panel, others 300 dp, converted to pixels for the
            // space checks.
            if(selectedLayer instanceof TextLayer){
                floatingButtonHeight = FbbUtils.convertDpToPixels(getContext(), 310);
            }else{
                floatingButtonHeight = FbbUtils.convertDpToPixels(getContext(), 300);
            }

            // Example: on a 1920-pixel-high screen with a layer top at 400, height 500 and a
            // 900-pixel panel, free space below is 1020, so the panel goes at top margin 900.
            if(freeSpaceOnBottom > floatingButtonHeight) {
                layoutParams.topMargin = (selectedLayer.getSize().height) + marginTop;
                layoutParams.leftMargin = selectedLayer.getPosition().x;
            }else if(marginTop > floatingButtonHeight){
                layoutParams.topMargin = marginTop - floatingButtonHeight - 5;
                layoutParams.leftMargin = selectedLayer.getPosition().x;
            }else{
                // Fallback when neither side has room: the panel sits 5 pixels from the top, at
                // the right edge if the layer leaves more than 120 dp free to its right, else at
                // the left edge.
                layoutParams.topMargin = 5;

                int min_free_space_required_on_right_side_of_button_panel = FbbUtils.convertDpToPixels(getContext(), 120);

                if(freeSpaceOnRight > min_free_space_required_on_right_side_of_button_panel){

                    layoutParams.leftMargin = FbbApplication.getDeviceScreenInfo().widthPixels - min_free_space_required_on_right_side_of_button_panel - 20;

                } else {

                    layoutParams.leftMargin = 0;
                }

            }

            floatingOverlayLayerButtonPanel.setLayoutParams(layoutParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion Floating Overlay Button Panel

    protected void initializeButtonPanelControls_AddItemButton() {
        // region add item buttons
        {
            llButtonPanelAddItemButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_item_button, null);
            llButtonPanelControls.addView(llButtonPanelAddItemButton);

            llButtonPanelAddItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentListener.onAddItemButtonClicked();
                }
            });
        }
        // endregion add item buttons
    }

    protected void initializeButtonPanelControls_RemoveDefaultWatermarkButton() {
        //region 'Remove default watermark'
        {
            llButtonPanelRemoveDefaultWatermarkButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_remove_default_watermark_option, null);
            llButtonPanelControls.addView(llButtonPanelRemoveDefaultWatermarkButton);

            llButtonPanelRemoveDefaultWatermarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmRemoveDefaultWatermarkDialog();

                }
            });
        }
        //endregion 'Remove default watermark'
    }

    protected void showConfirmRemoveDefaultWatermarkDialog() {
        parentListener.onRemoveDefaultWatermarkClicked();
    }

    // region 'Manage Layers' Button
    protected void initializeButtonPanelControls_ManageLayersButton() {
        {
            llButtonPanelManageLayersButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_manage_layers_option, null);
            llButtonPanelControls.addView(llButtonPanelManageLayersButton);

            llButtonPanelManageLayersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showManageLayersPopup();

                }
            });
        }

    }


    /**
     * Built lazily by the first showManageLayersPopup; it binds the container views, the list
     * adapter and the drag helper once.
     */
    public void initManageLayerPopup(){

        {
            llManageLayerContainer = getParentActivity().findViewById(R.id.llManageLayerContainer);
            llManageLayerContainer.setVisibility(View.GONE);

            llSetManageLayerDoneButton = llManageLayerContainer.findViewById(R.id.llSetManageLayerDoneButton);
            llSetManageLayerDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideManageLayerPopup();
                }
            });

            imgGoBackFromManageLayerButton = llManageLayerContainer.findViewById(R.id.imgGoBackFromManageLayerButton);
            imgGoBackFromManageLayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideManageLayerPopup();
                }
            });

            llSetManageLayerPeekButton = llManageLayerContainer.findViewById(R.id.llSetManageLayerPeekButton);
            // Holding the peek button hides the list and makes the container half transparent so
            // the canvas shows through; releasing restores both.
            llSetManageLayerPeekButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            toggleManageLayerPopupPeekMode(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            toggleManageLayerPopupPeekMode(false);
                            break;
                    }
                    return true;
                }
            });
        }

        // region bind list adapter
        {
            // Adapter-backed list refilled by reloadManageLayerRecyclerView on every show.
            layersToShowInManageLayerRecyclerView = new ArrayList<>();

            rvManageLayer = (FbbRecyclerView) llManageLayerContainer.findViewById(R.id.rvManageLayer);
            rvManageLayer.setHasFixedSize(true);

            LinearLayoutManager manageLayerRecyclerRecyclerViewLayoutManager = new LinearLayoutManager(getParentActivity());
            rvManageLayer.setLayoutManager(manageLayerRecyclerRecyclerViewLayoutManager);
            manageLayerRecyclerAdapter = new ManageLayerRecyclerAdapter(getParentActivity(), layersToShowInManageLayerRecyclerView,rvManageLayer, 100, new ManageLayerRecyclerAdapter.ManageLayerRecyclerAdapterListener() {
                @Override
                public void onLayerSelected(Layer layer) {
                    log("onLayerSelected : " + layer);
                }

                @Override
                public void onToggleLayerVisibilityClicked(Layer layer) {
                    log("onToggleLayerVisibilityClicked : " + layer);
                    layer.toggleVisibility();
                }

                @Override
                public void doStartDrag(Layer layer, RecyclerView.ViewHolder viewHolder) {
                    log("doStartDrag : " + layer);
                    rvManageLayerItemTouchHelper.startDrag(viewHolder);
                }
            });

            rvManageLayer.setAdapter(manageLayerRecyclerAdapter);
            // endregion bind list adapter

            // region layer re-order by drag
            rvManageLayerItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                    log("onMove");
                    // Swaps the two entries in the shown list while dragging; the editor's own
                    // order is changed separately in onMoved.
                    Collections.swap(layersToShowInManageLayerRecyclerView, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                    manageLayerRecyclerAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                    return true;
                }

                @Override
                public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                    super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

                    log("Moved");
                    ManageLayerRecyclerAdapter.ManageLayerViewHolder vh = (ManageLayerRecyclerAdapter.ManageLayerViewHolder) viewHolder;
                    onLayerIndexChangedInRecyclerView(vh.getLayer(), fromPos, toPos);
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    log("Swiped");
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    return false;
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return false;
                }
            });

            rvManageLayerItemTouchHelper.attachToRecyclerView(rvManageLayer);

        }
    }

    /**
     * False when the popup was never created.
     */
    public boolean isManageLayerPopupVisible() {

        if(llManageLayerContainer == null) return false;
        return llManageLayerContainer.getVisibility() != View.GONE;

    }

    /**
     * Ignored before the popup exists.
     */
    public void toggleManageLayerPopupPeekMode(boolean shouldPeek) {
        if(llManageLayerContainer == null) return;
        if(shouldPeek){
            rvManageLayer.setAlpha(0);
            llManageLayerContainer.setAlpha(0.5f);
        }else{
            rvManageLayer.setAlpha(1);
            llManageLayerContainer.setAlpha(1f);
        }
    }

    /**
     * Returns whether a visible popup was actually hidden, so callers can tell if the back action
     * was used.
     */
    public boolean hideManageLayerPopup() {
        log("hideManageLayerPopup ");
        if( llManageLayerContainer == null) return false;
        if(llManageLayerContainer.getVisibility() == View.GONE) return false;

        llManageLayerContainer.setVisibility(View.GONE);
        return true;
    }

    /**
     * Builds the popup on first use, then refreshes its list from the current layer order.
     */
    public void showManageLayersPopup() {
        if(llManageLayerContainer == null){
            initManageLayerPopup();
        }
        llManageLayerContainer.setVisibility(View.VISIBLE);
        reloadManageLayerRecyclerView();
    }

    /**
     * Excludes background frame and default watermark layers, which cannot be reordered.
     */
    public void reloadManageLayerRecyclerView(){
        layersToShowInManageLayerRecyclerView.clear();
        layersToShowInManageLayerRecyclerView.addAll(getReOrderableLayers());
        manageLayerRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * The recycler position is used directly as the index in layers; removing first shrinks the
     * list, so the layer is then inserted at exactly that position.
     */
    private void onLayerIndexChangedInRecyclerView(Layer layerToShift, int oldIndex, int newIndex) {
        log("onSpEditorAnimationPresetChanged : " + layerToShift.getFriendlyName() + " | " + oldIndex + " to " + newIndex);

        removeLayer(layerToShift);
        addLayer(layerToShift, newIndex);
    }



    // endregion 'Manage Layers' Button

    //region 'Export' Button
    protected void initializeButtonPanelControls_ExportButton() {
        {
            llButtonPanelExportButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_button, null);
            llButtonPanelControls.addView(llButtonPanelExportButton);

            llButtonPanelExportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmExportDialog();
                }
            });
        }
    }

    /**
     * Builds the export chooser: each row dismisses the dialog and raises one callback, the GIF
     * and MP4 rows show only when their preference flags allow, and the captions show the expected
     * pixel sizes.
     */
    protected void showConfirmExportDialog() {
        final Dialog dialog = new Dialog(getParentActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_ll_confirm_save_editor);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        {
            View tvContactUsIfRequired = dialog.findViewById(R.id.tvContactUsIfRequired);

            // The contact row is shown only when a support phone number is configured.
            if(!TextUtils.isEmpty(FbbUtils.getPrimarySupportPhoneNumber(parentActivity))){
                tvContactUsIfRequired.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        ((EditorActivity)getParentActivity()).showContactUsToResolveIssuesDialog();
                    }
                });
            } else {
                tvContactUsIfRequired.setVisibility(View.GONE);
            }

        }

        {
            View llSaveEditor_saveAsJpgOrPngImage = dialog.findViewById(R.id.llSaveEditor_saveAsJpgOrPngImage);

            {
                TextView tvSaveEditor_saveAsJpgOrPngImageRightCaption = (TextView) llSaveEditor_saveAsJpgOrPngImage.findViewById(R.id.tvSaveEditor_saveAsJpgOrPngImageRightCaption);
                // Normal export size is the layer container's current size.
                Size editorImageSize = getExpectedImageSize();
                tvSaveEditor_saveAsJpgOrPngImageRightCaption.setText(editorImageSize.toWidthXHeightString());

            }

            llSaveEditor_saveAsJpgOrPngImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    parentListener.onExportToDiskButtonClicked();
                }
            });
        }

        {
            View llSaveEditor_saveAsJpgOrPngImageHD = dialog.findViewById(R.id.llSaveEditor_saveAsJpgOrPngImageHD);

            {
                TextView tvSaveEditor_saveAsJpgOrPngImageRightCaption = (TextView) llSaveEditor_saveAsJpgOrPngImageHD.findViewById(R.id.tvSaveEditor_saveAsJpgOrPngImageHDRightCaption);
                // HD size is the container size multiplied by getRequiredScalingFactor.
                Size editorImageSize = getExpectedHighDefinitionImageSize();
                tvSaveEditor_saveAsJpgOrPngImageRightCaption.setText(editorImageSize.toWidthXHeightString());

            }

            llSaveEditor_saveAsJpgOrPngImageHD.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    parentListener.onExportToDiskHDButtonClicked();
                }
            });
        }

        {
            View llSaveEditor_saveAsGifImage = dialog.findViewById(R.id.llSaveEditor_saveAsGifImage);

            // Defaults to shown when the flag was never stored.
            if (isExportAsGifEnabled(context)) {
                llSaveEditor_saveAsGifImage.setVisibility(View.VISIBLE);

                llSaveEditor_saveAsGifImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        parentListener.onExportAsGifImageButtonClicked();
                    }
                });

            } else {
                llSaveEditor_saveAsGifImage.setVisibility(View.GONE);
            }
        }
        {
            View llSaveEditor_saveAsMp4Video = dialog.findViewById(R.id.llSaveEditor_saveAsMp4Video);

            // Requires Android 5.0 or later and an explicitly enabled flag.
            if (isExportAsMp4Enabled(context)) {
                llSaveEditor_saveAsMp4Video.setVisibility(View.VISIBLE);

                llSaveEditor_saveAsMp4Video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        parentListener.onExportAsMp4VideoButtonClicked();
                    }
                });
            } else {
                llSaveEditor_saveAsMp4Video.setVisibility(View.GONE);
            }
        }

        // The save-as-template row raises the draft callback.
        dialog.findViewById(R.id.llSaveEditor_saveAsTemplate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                parentListener.onExportAsDraftButtonClicked();
            }
        });

        dialog.findViewById(R.id.tvBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Warns that a save will overwrite when this session's draft folder already exists.
     */
    protected void showConfirmExportAsDraftDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);
        alertDialogBuilder.setTitle("Save As Draft/Template?");

        String exportMessage = "You will be able to reuse the current editor as a template from New Editor Window.";

        if (getDraftDirectory().exists())
            exportMessage += "\n This will overwrite the last saved draft of the same session";


        alertDialogBuilder.setMessage(exportMessage);

        alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                parentListener.onExportAsDraftButtonClicked();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int which) {
                // NO ACTION NEEDED
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // endregion 'Export' Button

    //region 'Export as Template' Button
    protected void initializeButtonPanelControls_ExportAsTemplateButton() {
        // The button view is always inflated, so the field is never null, but it is added and
        // wired only for template admins.
        llButtonPanelExportAsTemplateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_as_template_button, null);
        if(!UserRegistrationManager.getInstance(parentActivity).isTemplateAdmin()){
            return;
        }

        llButtonPanelControls.addView(llButtonPanelExportAsTemplateButton);
        llButtonPanelExportAsTemplateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmExportAsTemplateDialog();
            }
        });
    }

    /**
     * Confirms before raising onExportAsTemplateButtonClicked; cancel does nothing.
     */
    protected void showConfirmExportAsTemplateDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);
        alertDialogBuilder.setTitle("Confirm Export As Template");

        String exportMessage = "Export as Template...";

        alertDialogBuilder.setMessage(exportMessage);

        alertDialogBuilder.setPositiveButton("Export", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                parentListener.onExportAsTemplateButtonClicked();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int which) {
                // NO ACTION NEEDED
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    //endregion 'Export as Template' Button

    protected void initializeButtonPanelControls_CommonOptionsButton() {
        llButtonPanelCommonOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_common_options_button, null);
        llButtonPanelControls.addView(llButtonPanelCommonOptionsButton);

        llButtonPanelCommonOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeCommonOptionsPopup();
            }
        });

        // Builds the popup content once here; showChangeCommonOptionsPopup reuses it every time it
        // opens.
        initializeButtonPanelControls_CommonOptionItems();
    }

    protected void initializeButtonPanelControls_CommonOptionItems() {
        // The width, height and aspect ratio rows are added to this container in that order.
        llEditorCommonOptionsDialogView = (LinearLayout) parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_options, null);

        initializeButtonPanelControls_CommonOptionItem_Width();

        initializeButtonPanelControls_CommonOptionItem_Height();

        initializeButtonPanelControls_CommonOptionItem_AspectRatio();
    }

    protected void initializeButtonPanelControls_CommonOptionItem_Width() {
        View llWidth = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_width, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llWidth.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            // The label's original text is kept in its tag so setTvDisplayNameAndValueLabelText
            // can rebuild it with the current value.
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbWidth = (SeekBar) llWidth.findViewById(R.id.sbWidth);
        sbWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change, including programmatic ones such as those from
                // setSelectedAspectRatio.
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);

                // Programmatic changes stop here, so setting progress in code never resizes the
                // canvas a second time.
                if (!fromUser) {
                    return;
                }

                // Values below 10 percent snap back to 10; that setProgress call is not from the
                // user, so it does not resize.
                if (progress < 10) {
                    sbWidth.setProgress(10);
                } else {
                    // With a max width of 1080 and progress 50 the new width is 1080 * 50 / 100 =
                    // 540, keeping the current height.
                    int newWidth = getMaxSize().getWidth() * progress / 100;

                    updateRootViewSize(new Size(newWidth, getSize().getHeight()));

                    if (selectedAspectRatio != null) {
                        resetSgAspectRatio();
                        selectedAspectRatio = null;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the popup is dimmed so the canvas under it stays visible.
                setOptionsPopupToImmersiveMode(commonOptionsPopup, llWidth);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(commonOptionsPopup, llWidth);
            }
        });
        sbWidth.setMax(100);
        // Raises the current progress by 2; the plus and minus buttons step by the seek bar's key
        // increment instead.
        sbWidth.incrementProgressBy(2);
        addPlusAndMinusButtonsToSeekBar(sbWidth,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The minus step is refused when the result would be 10 percent or less,
                        // so it stops above the slider's own minimum.
                        int progress = sbWidth.getProgress() - sbWidth.getKeyProgressIncrement();

                        if (progress <= 10) {
                            return;
                        }

                        sbWidth.setProgress(progress);

                        int newWidth = getMaxSize().getWidth() * progress / 100;

                        updateRootViewSize(new Size(newWidth, getSize().getHeight()));

                        if (selectedAspectRatio != null) {
                            resetSgAspectRatio();
                            selectedAspectRatio = null;
                        }
                    }
                },

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int progress = sbWidth.getProgress() + sbWidth.getKeyProgressIncrement();

                        // The plus step is refused when it would reach or pass the maximum of 100.
                        if (progress >= sbWidth.getMax()) {
                            return;
                        }

                        sbWidth.setProgress(progress);

                        int newWidth = getMaxSize().getWidth() * progress / 100;

                        updateRootViewSize(new Size(newWidth, getSize().getHeight()));

                        if (selectedAspectRatio != null) {
                            resetSgAspectRatio();
                            selectedAspectRatio = null;
                        }
                    }
                }
        );
        llEditorCommonOptionsDialogView.addView(llWidth);
    }

    protected void initializeButtonPanelControls_CommonOptionItem_AspectRatio() {
        View llAspectRatio = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_aspect_ratio, null);

        sgAspectRatio = (SegmentedGroup) llAspectRatio.findViewById(R.id.sgAspectRatio);
        sgAspectRatio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // clearCheck reports -1, which is skipped so clearing the group does not apply a
                // ratio.
                if (i > -1) {
                    RadioButton rbAspectRatio = (RadioButton) radioGroup.findViewById(i);

                    if (rbAspectRatio != null) {
                        // Each ratio button carries its ratio text, such as 4:3, in its tag.
                        String selectedAspectRatio = rbAspectRatio.getTag().toString();

                        setSelectedAspectRatio(selectedAspectRatio);
                    }
                }
            }
        });

        llEditorCommonOptionsDialogView.addView(llAspectRatio);
    }

    protected void resetSgAspectRatio() {
        sgAspectRatio.clearCheck();
    }

    /**
     * Computes the largest size of the chosen ratio from maxSize, fits it inside maxSize if
     * needed, moves both seek bars to match and resizes the canvas.
     */
    protected void setSelectedAspectRatio(String selectedAspectRatio) {
        log("setSelectedAspectRatio : " + selectedAspectRatio);

        this.selectedAspectRatio = selectedAspectRatio;

        Size maxSize = getMaxSize();

        double width = 0;
        double height = 0;

        switch (selectedAspectRatio) {
            // With maxSize 1080x1600, 4:3 gives 1080x810, which fits unchanged.
            case "4:3":
                width = maxSize.getWidth();
                height = 0.75 * width;
                break;

            // With maxSize 1080x1600, 3:4 first gives 1200x1600; the width exceeds 1080, so the
            // fit step below scales it down.
            case "3:4":
                height = maxSize.getHeight();
                width = 0.75 * height;

                break;

            case "1:1":
                // A square uses the smaller side of maxSize for both width and height.
                if (maxSize.getHeight() > maxSize.getWidth()) {
                    width = maxSize.getWidth();
                } else {
                    width = maxSize.getHeight();
                }

                height = width;

                break;
        }

        // A ratio text not listed in the switch leaves width and height at 0.
        Size newSize = new Size(width, height);

        // Fit the requested ratio inside the maximum size
        if (width > maxSize.getWidth() || height > maxSize.getHeight()) {
            newSize = FileIconLoader.getScaledSizeForBitmap(new Size(width, height), maxSize);
        }

        // Progress is the new size as a percent of maxSize; 1080 of 1080 gives 100.
        if (sbWidth != null) {
            double progress = newSize.getWidth() * 1.0 / maxSize.getWidth() * 100;
            sbWidth.setProgress((int) progress);
        }
        if (sbHeight != null) {
            double progress = newSize.getHeight() * 1.0 / maxSize.getHeight() * 100;
            sbHeight.setProgress((int) progress);
        }

        updateRootViewSize(newSize);
    }

    /**
     * Mirrors the width row but changes only the height and keeps the current width.
     */
    protected void initializeButtonPanelControls_CommonOptionItem_Height() {
        View llHeight = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_height, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llHeight.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbHeight = (SeekBar) llHeight.findViewById(R.id.sbHeight);
        sbHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);

                if (!fromUser) {
                    return;
                }

                if (progress < 10) {
                    sbHeight.setProgress(10);
                } else {
                    // With a max height of 1600 and progress 75 the new height is 1200.
                    int newHeight = getMaxSize().getHeight() * progress / 100;

                    updateRootViewSize(new Size(getSize().getWidth(), newHeight));

                    if (selectedAspectRatio != null) {
                        resetSgAspectRatio();
                        selectedAspectRatio = null;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(commonOptionsPopup, llHeight);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(commonOptionsPopup, llHeight);
            }
        });
        sbHeight.setMax(100);
        sbHeight.incrementProgressBy(2);
        addPlusAndMinusButtonsToSeekBar(sbHeight,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int progress = sbHeight.getProgress() - sbHeight.getKeyProgressIncrement();

                        if (progress <= 10) {
                            return;
                        }

                        sbHeight.setProgress(progress);

                        int newHeight = getMaxSize().getHeight() * progress / 100;

                        updateRootViewSize(new Size(getSize().getWidth(), newHeight));

                        if (selectedAspectRatio != null) {
                            resetSgAspectRatio();
                            selectedAspectRatio = null;
                        }
                    }
                },

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int progress = sbHeight.getProgress() + sbHeight.getKeyProgressIncrement();

                        if (progress >= sbHeight.getMax()) {
                            return;
                        }

                        sbHeight.setProgress(progress);

                        int newHeight = getMaxSize().getHeight() * progress / 100;

                        updateRootViewSize(new Size(getSize().getWidth(), newHeight));

                        if (selectedAspectRatio != null) {
                            resetSgAspectRatio();
                            selectedAspectRatio = null;
                        }
                    }
                }
        );
        llEditorCommonOptionsDialogView.addView(llHeight);
    }

    /**
     * Opens the size popup anchored above its button; a second tap while it is open is ignored
     * because the field is non-null until dismissal.
     */
    protected void showChangeCommonOptionsPopup() {
        if (commonOptionsPopup == null) {
            commonOptionsPopup = new EasyDialog(parentActivity)
                .setLayout(llEditorCommonOptionsDialogView)
                .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                .setLocationByAttachedView(llButtonPanelCommonOptionsButton)
                .setGravity(EasyDialog.GRAVITY_TOP)
                .setAnimationAlphaShow(200, 0.3f, 1.0f)
                .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                .setTouchOutsideDismiss(true)
                .setMatchParent(false)
                .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onCommonOptionsPopupShown();
                        }
                })
                .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                    @Override
                    public void onDismissed() {
                        log("showChangeCommonOptionsPopup : onDismissed");

                        ((ViewGroup) llEditorCommonOptionsDialogView.getParent()).removeView(llEditorCommonOptionsDialogView);
                        commonOptionsPopup = null;
                    }
                })
                .setMarginLeftAndRight(24, 24)
                .setOutsideColor(context.getResources().getColor(R.color.transparent));

            commonOptionsPopup.show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Syncs the sliders with integer percentages; a 540-pixel width of a 1080 max gives 50.
     */
    protected void onCommonOptionsPopupShown() {
        sbWidth.setProgress(getSize().getWidth() * 100 / getMaxSize().getWidth());
        sbHeight.setProgress(getSize().getHeight() * 100 / getMaxSize().getHeight());
    }

    protected void initializeButtonPanelControls_BackgroundOptionsButton() {
        llButtonPanelBackgroundOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_background_options_button, null);
        llButtonPanelControls.addView(llButtonPanelBackgroundOptionsButton);

        llButtonPanelBackgroundOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeBackgroundOptionsPopup();
            }
        });

        // Builds the background popup content once; showChangeBackgroundOptionsPopup reuses it.
        initializeButtonPanelControls_BackgroundOptionItems();
    }

    protected void initializeButtonPanelControls_BackgroundOptionItems() {
        // Rows are added in call order: default, transparent, pattern, gradient, color, pick
        // color.
        llEditorBackgroundOptionsDialogView = (LinearLayout) parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_options, null);

        initializeButtonPanelControls_BackgroundOptionItem_SetDefaultBackground();

        initializeButtonPanelControls_BackgroundOptionItem_SetTransparentBackground();

        initializeButtonPanelControls_BackgroundOptionItem_Pattern();

        initializeButtonPanelControls_BackgroundOptionItem_Gradient();

        initializeButtonPanelControls_BackgroundOptionItem_Color();

        initializeButtonPanelControls_BackgroundOptionItem_PickColorFromEditor();
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_SetTransparentBackground() {
        View llSetTransparentBackgroundOption = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_set_transparent_background, null);

        llSetTransparentBackgroundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Transparent is stored as a color, which updateBackgroundTypeHint reports as
                // transparent and isTransparentBackground recognises.
                updateBackgroundColor(Color.TRANSPARENT);

                updateBackgroundTypeHint();
            }
        });
        llEditorBackgroundOptionsDialogView.addView(llSetTransparentBackgroundOption);
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_SetDefaultBackground() {
        View llSetDefaultBackgroundOption = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_set_default_background, null);

        llSetDefaultBackgroundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // White is the value updateBackgroundTypeHint reports as default.
                updateBackgroundColor(Color.WHITE);

                updateBackgroundTypeHint();
            }
        });
        llEditorBackgroundOptionsDialogView.addView(llSetDefaultBackgroundOption);
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Color() {
        View llSetColoredBackgroundOption = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_color, null);

        llSetColoredBackgroundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundColorChooserDialog();
            }
        });
        llEditorBackgroundOptionsDialogView.addView(llSetColoredBackgroundOption);
    }

    protected void showBackgroundColorChooserDialog() {
        // The chooser opens on the current background color; only OK applies a value.
        AmbilWarnaDialogV2 ambilWarnaDialog = new AmbilWarnaDialogV2(this, this.backgroundColor, false, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                updateBackgroundColor(color);

                updateBackgroundTypeHint();
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
            }
        });
        ambilWarnaDialog.show();
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_PickColorFromEditor() {
        View llPickColorFromEditorImageOption = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_pick_color_from_editor, null);

        llPickColorFromEditorImageOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPickColorFromImageToSetAsEditorBackgroundFragment();
            }
        });
        llEditorBackgroundOptionsDialogView.addView(llPickColorFromEditorImageOption);
    }

    /**
     * Renders the canvas at half size with the selection highlight removed, then lets the user
     * pick a pixel color from it for the background.
     */
    protected void showPickColorFromImageToSetAsEditorBackgroundFragment() {
        // Hide the selection background so it does not show up in the exported bitmap
        Layer selectedLayer = getSelectedLayer();
        if (selectedLayer != null) {
            selectedLayer.setRootViewBackgroundForSelection(false);
        }

        Bitmap bitmap;
        try {
            // A 1080x1600 container yields a 540x800 bitmap; any failure returns without opening
            // the picker.
            bitmap = exportAsBitmapForTemporaryUse(0.5f);
        } catch (Error error) {
            error.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (selectedLayer != null) {
            selectedLayer.setRootViewBackgroundForSelection(true);
        }

        PickColorFromImageFragment newFragment = PickColorFromImageFragment.newInstance(bitmap, new PickColorFromImageFragment.PickColorFromImageFragmentListener() {
            @Override
            public void onColorPickedFromImage(int color) {
                // Color.TRANSPARENT is "no color picked"; a picked color is always opaque.
                if (color != Color.TRANSPARENT) {
                    updateBackgroundColor(color);
                    updateBackgroundTypeHint();
                }
            }

            @Override
            public void onPickColorFromImageCancelled() {
                log("onPickColorFromImageCancelled");
            }
        });
        newFragment.setStyle(0, R.style.Theme_FbbApp);
        newFragment.show(getParentActivity().getSupportFragmentManager(), "fragment_pick_color_from_image");
    }

    /**
     * Clears pattern and gradient so the hint and serialisation see a plain color background.
     */
    protected void updateBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.backgroundPattern = null;
        this.backgroundGradient = null;

        log("onOK : " + backgroundColor);

        // Setting a color replaces any pattern or gradient drawable on the container.
        layerContainer.setBackgroundColor(backgroundColor);
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Pattern() {
        View llSetPatternedBackgroundOption = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_pattern, null);

        llSetPatternedBackgroundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundPatternChooserDialog();
            }
        });
        llEditorBackgroundOptionsDialogView.addView(llSetPatternedBackgroundOption);
    }

    public GradientDrawableV2 getBackgroundGradient() {
        return backgroundGradient;
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Gradient() {
        View llSetGradientBackgroundOption = LayoutInflater.from(context).inflate(R.layout.dialog_ll_editor_background_option_gradient, null);
        llEditorBackgroundOptionsDialogView.addView(llSetGradientBackgroundOption);

        llSetGradientBackgroundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundGradientChooserDialog();
            }
        });
    }

    /**
     * Opens the gradient maker without a starting gradient; only onCreateGradientDone applies a
     * result.
     */
    public void showBackgroundGradientChooserDialog() {
        CreateGradientFragment simpleCreateGradientFragment = CreateGradientFragment.newInstance(this, null,
                new CreateGradientFragment.CreateGradientFragmentListener() {
                    @Override
                    public void onCreateGradientDone(GradientDrawableV2 newBackgroundGradient) {
                        FbbUtils.log("onCreateGradientDone Simple : " + newBackgroundGradient);

                        updateBackgroundGradient(newBackgroundGradient);
                    }

                    @Override
                    public void onCreateGradientCancelled() {
                        log("onCreateGradientCancelled Simple");
                    }
                });
        simpleCreateGradientFragment.setStyle(0, R.style.Theme_FbbApp);
        simpleCreateGradientFragment.show(parentActivity.getSupportFragmentManager(), "fragment_create_gradient");
    }

    /**
     * Preselects the current pattern when there is one.
     */
    protected void showBackgroundPatternChooserDialog() {
        PatternItem initialPatternItem = null;
        if (!TextUtils.isEmpty(backgroundPattern)) {
            initialPatternItem = PatternItem.fromFileName(context, backgroundPattern);
        }
        SelectPatternFragment.newInstance(initialPatternItem, new SelectPatternFragment.SelectPatternFragmentListener() {
            @Override
            public void onPatternSelected(PatternItem patternItem) {
                // Only the file name is stored, resolved later against the background patterns
                // folder.
                updateBackgroundPattern(patternItem.getOriginalImageFile().getName());
                updateBackgroundTypeHint();
            }

            @Override
            public void onPatternCancelled() {

            }
        }).show(parentActivity.getSupportFragmentManager(), "fragment_select_pattern");
    }


    /**
     * Loads the named pattern file and tiles it across the container in both directions.
     */
    protected void updateBackgroundPattern(String patternFileName) {
        backgroundPattern = patternFileName;
        backgroundGradient = null;
        log("onOK backgroundPattern : " + backgroundPattern);


        File backgroundPatternFile = new File(FbbFileSystem.BACKGROUND_PATTERNS, patternFileName);
        // A missing file triggers extraction of all bundled patterns, then the path is rebuilt.
        if (!backgroundPatternFile.exists()) {
            FbbFileSystem.extractBackgroundPatternsFromAssets(parentActivity);
            backgroundPatternFile = new File(FbbFileSystem.BACKGROUND_PATTERNS, patternFileName);
        }
        Bitmap imageBitmap = FileIconLoader.getBitmapIcon(context, backgroundPatternFile, true);
        BitmapDrawable backgroundDrawable = new BitmapDrawable(context.getResources(), imageBitmap);
        backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);
        backgroundDrawable.setTileModeY(Shader.TileMode.REPEAT);

        layerContainer.setBackground(backgroundDrawable);

    }

    /**
     * Clears the pattern and hands the gradient to the container as a rectangle.
     */
    protected void updateBackgroundGradient(GradientDrawableV2 gradientDrawableV2) {
        backgroundPattern = null;

        backgroundGradient = gradientDrawableV2;
        backgroundGradient.setShape(GradientDrawable.RECTANGLE);
        backgroundGradient.onBackgroundOf(layerContainer);
    }

    /**
     * Same single-open and detach-on-dismiss handling as the size popup, for the background
     * content view.
     */
    protected void showChangeBackgroundOptionsPopup() {
        if (backgroundOptionsPopup == null) {


            backgroundOptionsPopup = new EasyDialog(parentActivity)
                    .setLayout(llEditorBackgroundOptionsDialogView)//layout of custom view
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    //background color of pop window
                    .setLocationByAttachedView(llButtonPanelBackgroundOptionsButton)

                    .setGravity(EasyDialog.GRAVITY_TOP)

                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)

                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onBackgroundOptionsPopupShown();

                        }
                    }).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            log("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) llEditorBackgroundOptionsDialogView.getParent()).removeView(llEditorBackgroundOptionsDialogView);
                            backgroundOptionsPopup = null;

                        }
                    }).setMarginLeftAndRight(24, 24).setOutsideColor(context.getResources().getColor(R.color.transparent))
                    .show();
        } else {
            log("Ignoring double click on show  backgroundOptionsPopup ");
        }
    }

    /**
     * Refreshes the current-type label each time the popup opens.
     */
    protected void onBackgroundOptionsPopupShown() {
        updateBackgroundTypeHint();


    }

    /**
     * Reports the background as gradient, pattern, transparent, default for white, or the color's
     * RGBA string, with gradient checked first, and sets the root view's frame drawable and 1 dp
     * padding to match.
     */
    protected void updateBackgroundTypeHint() {
        try {
            String backgroundOptionHint;
            if (backgroundGradient != null) {
                backgroundOptionHint = "gradient";
            } else if (TextUtils.isEmpty(backgroundPattern)) {
                if (backgroundColor == Color.TRANSPARENT) {
                    backgroundOptionHint = "transparent";
                } else if (backgroundColor == Color.WHITE) {
                    backgroundOptionHint = "default";

                } else {
                    backgroundOptionHint = FbbUtils.getRgbaStringFromColor(new ColorDrawable(backgroundColor));
                }

            } else {
                backgroundOptionHint = "pattern";
            }
            ((TextView) llEditorBackgroundOptionsDialogView.findViewById(R.id.tvCurrentEditorBackgroundType)).setText(backgroundOptionHint);
            if (backgroundOptionHint == "transparent") {
                rootView.setBackgroundResource(R.drawable.bg_editor_in_transparent_mode);
            } else {
                rootView.setBackgroundResource(R.drawable.bg_card_material_normal);
            }

            int paddingValueInPx = FbbUtils.convertDpToPixels(parentActivity,1);
            rootView.setPadding(paddingValueInPx,paddingValueInPx,paddingValueInPx,paddingValueInPx);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Dims the popup body and the whole window to half opacity while a slider is dragged,
     * highlighting the dragged row.
     */
    protected void setOptionsPopupToImmersiveMode(EasyDialog easyDialog, View header) {
        if (easyDialog == null) {
            return;
        }
        LinearLayout llContent = (LinearLayout) easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
        GradientDrawable gradientDrawable = (GradientDrawable) llContent.getBackground();
        if (gradientDrawable != null) {
            gradientDrawable.setColor(context.getResources().getColor(R.color.blackWithOpacity));

        } else {
            llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity));

        }
        header.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
        easyDialog.getDialog().getWindow().getDecorView().setAlpha(0.5f);
    }

    /**
     * Undoes setOptionsPopupToImmersiveMode; a null dialog is ignored in both.
     */
    protected void setOptionsPopupToNormalMode(EasyDialog easyDialog, View header) {

        if (easyDialog == null) {
            return;
        }
        LinearLayout llContent = (LinearLayout) easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
        GradientDrawable gradientDrawable = (GradientDrawable) llContent.getBackground();
        if (gradientDrawable != null) {
            gradientDrawable.setColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));

        } else {
            llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));

        }

        header.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        easyDialog.getDialog().getWindow().getDecorView().setAlpha(1.0f);
    }


    protected void setTvDisplayNameAndValueLabelText(TextView textView, int value) {
        setTvDisplayNameAndValueLabelText(textView, String.valueOf(value));
    }

    /**
     * Long float text is cut to four characters, so 1.23456 shows as 1.23.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView textView, float value) {
        String valueString = String.valueOf(value);
        if (valueString.length() > 4) {
            valueString = valueString.substring(0, 4);
        }
        setTvDisplayNameAndValueLabelText(textView, valueString);
    }

    /**
     * Rebuilds the label from the name kept in the tag plus the value in brackets, the name at 7
     * dp and the value at 6 dp; without a tag the name part reads null.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView textView, String value) {
        if (textView == null) {
            return;
        }

        String tag = textView.getTag() + "";
        SpannableString ssTag = new SpannableString(tag);
        ssTag.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 7)), 0, tag.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        String tagValue = " (" + value + ") ";
        SpannableString ssValue = new SpannableString(tagValue);
        ssValue.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 6)), 0, tagValue.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // let's put the simple spannable in the textview
        textView.setText(TextUtils.concat(ssTag, " ", ssValue));
    }

    protected void initializeButtonPanelControls_AnimationOrder() {


        llButtonPanelAnimationOrderButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_animation_order_button, null);

        llButtonPanelControls.addView(llButtonPanelAnimationOrderButton);
        llButtonPanelAnimationOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnimationOrderPopup();

            }
        });
    }

    /**
     * Built lazily by showAnimationOrderPopup: it wires Done and Cancel, fills both spinners,
     * restores their selections, binds the drag list and applies the current or first preset.
     */
    public void initAnimationOrderPopup() {
        llAnimationOrderContainer = getParentActivity().findViewById(R.id.llAnimationOrderContainer);
        llAnimationOrderContainer.setVisibility(View.GONE);


        llSetAnimationOrderDoneButton = llAnimationOrderContainer.findViewById(R.id.llSetAnimationOrderDoneButton);
        llSetAnimationOrderDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimationOrderPopup(true);
            }
        });

        llSetAnimationOrderCancelButton = llAnimationOrderContainer.findViewById(R.id.llSetAnimationOrderCancelButton);
        llSetAnimationOrderCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimationOrderPopup(false);
            }
        });

        allEditorAnimationPresets = EditorAnimationPreset.getAllAvailableEditorAnimationPresets(this);
        spEditorAnimationLastFrameDelay = (Spinner) llAnimationOrderContainer.findViewById(R.id.spEditorAnimationLastFrameDelay);
        allEditorAnimationDelays = EditorAnimationPreset.getAllAvailableEditorAnimationLastFrameDelays();
        spEditorAnimationLastFrameDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The spinner position indexes the delays list, so the list order fixes what each
                // entry means.
                setSelectedEditorAnimationLastFrameDelay(allEditorAnimationDelays.get(position));
                log("selectedEditorAnimationLastFrameDelay set : " + selectedEditorAnimationLastFrameDelay);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ArrayAdapter<Integer> editorAnimationDelaysArrayAdapter =
                new ArrayAdapter<Integer>(getParentActivity(), R.layout.simple_spinner_dropdown_item, allEditorAnimationDelays) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        ((TextView) view).setText(allEditorAnimationDelays.get(position) / 1000 + "s");
                        return view;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ((TextView) view).setText(allEditorAnimationDelays.get(position) / 1000 + "s");
                        view.setPadding(6, 6, 6, 6);
                        return view;
                    }
                };

        spEditorAnimationLastFrameDelay.setAdapter(editorAnimationDelaysArrayAdapter);


        spEditorAnimationRepeatCount = (Spinner) llAnimationOrderContainer.findViewById(R.id.spEditorAnimationRepeatCount);
        spEditorAnimationRepeatCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The spinner position is stored as the repeat count, so Forever becomes 0.
                setSelectedEditorAnimationRepeatCount(position);
                log("selectedEditorAnimationRepeatCount set : " + selectedEditorAnimationRepeatCount);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> editorAnimationRepeatCountArrayAdapter =
                new ArrayAdapter<String>(getParentActivity(), R.layout.simple_spinner_dropdown_item, new String[]{
                        "Forever", "1", "2", "3"
                }) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        ((TextView) view).setText(getItem(position));
                        return view;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ((TextView) view).setText(getItem(position));
                        view.setPadding(6, 6, 6, 6);
                        return view;
                    }
                };

        spEditorAnimationRepeatCount.setAdapter(editorAnimationRepeatCountArrayAdapter);

        log("selectedEditorAnimationLastFrameDelay is not null during init of order popup : " + selectedEditorAnimationLastFrameDelay);
        // Finds the stored delay in the list; if none matches, the spinner keeps its default
        // selection.
        int pos = -1;
        for (Integer delay : allEditorAnimationDelays) {
            pos++;
            log("delay compare exist index : " + delay + " : " + selectedEditorAnimationLastFrameDelay + " = " + (delay == selectedEditorAnimationLastFrameDelay));
            if (delay == selectedEditorAnimationLastFrameDelay) {
                log("delay Already exist index : " + pos);
                spEditorAnimationLastFrameDelay.setSelection(pos);
                break;
            }
        }

        spEditorAnimationRepeatCount.setSelection(selectedEditorAnimationRepeatCount);

        // The repeat count label and spinner appear only when the preference enables them.
        if (isAnimationRepeatCountEnabled(getParentActivity())) {
            llAnimationOrderContainer.findViewById(R.id.tvEditorAnimationRepeatCountLabel).setVisibility(View.VISIBLE);
            ((View) spEditorAnimationRepeatCount.getParent()).setVisibility(View.VISIBLE);

        } else {
            llAnimationOrderContainer.findViewById(R.id.tvEditorAnimationRepeatCountLabel).setVisibility(View.GONE);
            ((View) spEditorAnimationRepeatCount.getParent()).setVisibility(View.GONE);
        }

        layersToShowInAnimationOrderRecyclerView = new ArrayList<>();
        rvAnimationOrder = (FbbRecyclerView) llAnimationOrderContainer.findViewById(R.id.rvAnimationOrder);
        rvAnimationOrder.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManagerAnimationOrder = new LinearLayoutManager(getParentActivity());
        rvAnimationOrder.setLayoutManager(linearLayoutManagerAnimationOrder);
        animationOrderRecyclerAdapter = new AnimationOrderRecyclerAdapter(getParentActivity(), layersToShowInAnimationOrderRecyclerView, rvAnimationOrder, 100, new AnimationOrderRecyclerAdapter.AnimationOrderRecyclerAdapterListener() {
            @Override
            public void onLayerSelected(Layer layer) {
                log("onLayerSelected : " + layer);
            }

            @Override
            public void doStartDrag(Layer layer, RecyclerView.ViewHolder viewHolder) {
                log("doStartDrag : " + layer);
                rvAnimationOrderItemTouchHelper.startDrag(viewHolder);
            }
        });
        rvAnimationOrder.setAdapter(animationOrderRecyclerAdapter);

        // Same vertical-only, handle-started drag setup as the manage-layers list.
        rvAnimationOrderItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                log("onMove");
                Collections.swap(layersToShowInAnimationOrderRecyclerView, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                animationOrderRecyclerAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                log("Moved");
                // a manual reorder switches to the last preset in the list
                onSpEditorAnimationPresetChanged(allEditorAnimationPresets.get(allEditorAnimationPresets.size() - 1));
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                log("Swiped");
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        });
        rvAnimationOrderItemTouchHelper.attachToRecyclerView(rvAnimationOrder);


        // Without a stored preset the first available one is applied.
        if (selectedEditorAnimationPreset == null) {
            onSpEditorAnimationPresetChanged(allEditorAnimationPresets.get(0));

        } else {
            onSpEditorAnimationPresetChanged(selectedEditorAnimationPreset);
        }

    }

    public boolean isAnimationOrderPopupVisible() {
        if (llAnimationOrderContainer == null) {
            return false;
        }
        return llAnimationOrderContainer.getVisibility() != View.GONE;
    }

    /**
     * Done stamps the shown order onto the layers; Cancel only hides, leaving the layers' indexes
     * as they were.
     */
    public boolean hideAnimationOrderPopup(boolean applyChanges) {
        log("hideAnimationOrderPopup : " + applyChanges);
        if (llAnimationOrderContainer == null) {
            return false;
        }


        if (llAnimationOrderContainer.getVisibility() == View.GONE) {

            return false;
        }


        if (applyChanges) {

            int pos = -1;

            // layers are indexed top to bottom in steps of 10
            for (Layer layer : layersToShowInAnimationOrderRecyclerView) {
                pos++;
                // Indexes step by 10 from the top, so three layers get 0, 10 and 20.
                layer.setAnimationIndexAndMode(pos * 10, layer.getAnimationTimingMode());

            }

        }


        llAnimationOrderContainer.setVisibility(View.GONE);


        return true;

    }

    public void showAnimationOrderPopup() {
        if (llAnimationOrderContainer == null) {
            initAnimationOrderPopup();
        }
        llAnimationOrderContainer.setVisibility(View.VISIBLE);
        reloadAnimationOrderRecyclerView();
    }

    /**
     * Lists every layer except the default watermark, sorted by animation index.
     */
    public void reloadAnimationOrderRecyclerView() {
        layersToShowInAnimationOrderRecyclerView.clear();
        layersToShowInAnimationOrderRecyclerView.addAll(getAnimatableLayers());

        animationOrderRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Non-custom presets reorder and restart all layers and refresh the list; custom presets are
     * only stored.
     */
    private void onSpEditorAnimationPresetChanged(EditorAnimationPreset editorAnimationPreset) {
        selectedEditorAnimationPreset = editorAnimationPreset;
        log("onSpEditorAnimationPresetChanged : " + selectedEditorAnimationPreset.getFriendlyName());
        if (selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset) {
            return;
        }
        selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
        selectedEditorAnimationPreset.setAnimationToAllLayers(true);
        reloadAnimationOrderRecyclerView();

    }

    public int getSelectedEditorAnimationRepeatCount() {
        return selectedEditorAnimationRepeatCount;
    }

    public void setSelectedEditorAnimationRepeatCount(int selectedEditorAnimationRepeatCount) {
        this.selectedEditorAnimationRepeatCount = selectedEditorAnimationRepeatCount;
    }

    public int getSelectedEditorAnimationLastFrameDelay() {
        return selectedEditorAnimationLastFrameDelay;
    }

    public void setSelectedEditorAnimationLastFrameDelay(int selectedEditorAnimationLastFrameDelay) {
        this.selectedEditorAnimationLastFrameDelay = selectedEditorAnimationLastFrameDelay;
    }

    public EditorAnimationPreset getSelectedEditorAnimationPreset() {
        return selectedEditorAnimationPreset;
    }

    /**
     * Without a preset it first applies the default one to all layers, then always replaces it
     * with a new custom preset.
     */
    public void setSelectedEditorAnimationPresetToCustom() {
        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
            selectedEditorAnimationPreset.setAnimationToAllLayers(true);
        }
        selectedEditorAnimationPreset = new CustomEditorAnimationPreset(this);
    }

    protected void initializeButtonPanelControls_AnimationPreview() {
        LayoutInflater inflater = LayoutInflater.from(context);
        llButtonPanelAnimationPreviewButton = inflater.inflate(R.layout.partial_ll_editor_animation_preview_button, null);
        llButtonPanelControls.addView(llButtonPanelAnimationPreviewButton);
        llButtonPanelAnimationPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAnimationPreview();
            }
        });
    }

    /**
     * True while the preview's touch-blocking view is showing.
     */
    public boolean isTouchBlockedForAnimationPreview() {
        if (flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations == null) {
            return false;
        } else {
            return flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.getVisibility() != View.GONE;
        }
    }

    /**
     * Plays the layer animations once while a blocking view swallows touches; a view animation of
     * the total duration acts as the timer for stopping them.
     */
    public void showAnimationPreview() {
        log("showAnimationPreview");

        // With no animatable layers the preview does nothing.
        if (this.getAnimatableLayers().size() == 0) {
            return;
        }
        if (flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations == null) {
            flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations = getParentActivity().findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations);
        }
        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
        }
        isAnimationPreviewRunning = true;
        // While this flag is false, the preset is switched to the custom order type before the
        // run.
        if (!isSetAnimationIndexDoneAtLeaseOnce) {
            selectedEditorAnimationPreset.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.CUSTOM);
        }
        flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.VISIBLE);

        selectedEditorAnimationPreset.beginLayerAnimations(true);

        totalAnimationDuration = selectedEditorAnimationPreset.calculateTotalAnimationDuration();
        log("totalAnimationDuration : " + totalAnimationDuration);

        // end animations will be called based on this
        rootView.setAlpha(0.999f);
        rootView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1f).translationX(0).setDuration(totalAnimationDuration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                log("onAnimationStart");

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                log("onAnimationEnd");
                flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.GONE);
                // A normal end stops the text preset animations, while a cancel stops the layer
                // animations.
                selectedEditorAnimationPreset.stopLayerTextPresetAnimations();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                log("onAnimationCancel");
                flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.GONE);
                selectedEditorAnimationPreset.stopLayerAnimations();

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                log("onAnimationRepeat");

            }
        });
    }

    /**
     * Renders the animation to frames: it shows the blocking view and a progress dialog, starts
     * the layer animations, and uses a view animation as a timer whose start launches the capture
     * loop and whose end stops it.
     */
    public void doRenderAnimation(boolean forGif) {
        log("doRenderAnimation starting (" + forGif + ") \n\n\n\n --- ");
        this.isRendingForGif = forGif;

        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
        }
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations = getParentActivity().findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations);
        // Tapping the render blocker hides it.
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.GONE);
            }
        });
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.VISIBLE);
        isAnimationPreviewRunning = true;
        if (!isSetAnimationIndexDoneAtLeaseOnce) {
            selectedEditorAnimationPreset.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.CUSTOM);
        }
        final FbbAppCompatActivity context = getParentActivity();
        selectedEditorAnimationPreset.beginLayerAnimations(false);

        totalAnimationDuration = selectedEditorAnimationPreset.calculateTotalAnimationDuration();

        // If the total duration is 0 we have to use a temp holder
        if (totalAnimationDuration == 0) {
            log("totalAnimationDuration is 0  || Need to use a temp holder ");
            // 3000 ms keeps the capture loop running for three seconds when the preset reports no
            // duration.
            totalAnimationDuration = 3000; // use a temp holder
        }
        // The estimate is twice the duration in seconds plus 10: 3000 ms gives 16 seconds, while
        // 30000 ms gives 70, which is over 60 and shown as one minute.
        int maxSeconds = (int) (totalAnimationDuration / 1000 * 2 + 10);
        if (maxSeconds > 60) {
            int minutes = 1;
            context.showIncrementableProgressDialog("Rendering Animation", "It may take up to " + minutes + " minute. Please do not press back/home button");
        } else {
            context.showIncrementableProgressDialog("Rendering Animation", "It may take up to " + maxSeconds + " seconds. Please do not press back/home button");
        }
        log("totalAnimationDuration : " + totalAnimationDuration);
        log("maxSeconds : " + maxSeconds);

        // end animations will be called based on this
        rootView.setAlpha(0.999f);
        rootView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1f).translationX(0).setDuration(totalAnimationDuration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The capture loop blocks with sleeps, so it runs on its own thread and
                        // posts each draw to the UI thread.
                        startCachingBitmapsSync();
                    }
                }).start();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Stops the capture loop; the last frame's worker normally then starts encoding.
                continueBitmapRecording = false;
                // Fallback that starts encoding after the preset's wait if the last frame's worker
                // has not already done so.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStopCachingDone) {
                            stopCachingBitmaps(bitmapsForGifs);
                        }
                    }
                }, selectedEditorAnimationPreset.getDelayToWaitOnAnimationEndForStopCachingBitmaps());
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                log("onAnimationCancel");

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                log("onAnimationRepeat");

            }
        });


    }

    /**
     * Stops the text animations, marks capture as done, snapshots the frames under the list lock
     * and hands the copy to the GIF or MP4 path, hiding the blocker 2 seconds later.
     */
    private void stopCachingBitmaps(ArrayList<BitmapForGif> bitmapsForGifs) {
        if (isStopCachingDone) {
            log("isStopCachingDone is true. So skipping");
            return;
        }
        selectedEditorAnimationPreset.stopLayerTextPresetAnimations();
        isStopCachingDone = true;
        ArrayList<BitmapForGif> frames;
        // The copy keeps encoding independent of any worker that adds to the shared list
        // afterwards.
        synchronized (bitmapsForGifs) {
            frames = new ArrayList<>(bitmapsForGifs);
        }
        if (isRendingForGif) {
            stopCachingBitmaps_Gif(frames);
        } else {
            stopCachingBitmaps_Mp4(frames);
        }

        // hide the touch blocking view after a short delay
        try {
            flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.GONE);
                    } catch (Exception ignored) {

                    }
                }
            }, 2000);
        } catch (Exception ignored) {

        }
    }

    /**
     * Encodes the frames into an MP4 in the cache folder on a new thread, reporting 75 and 85
     * percent on the UI thread; completion is reported through the Mp4Maker listener.
     */
    private void stopCachingBitmaps_Mp4(ArrayList<BitmapForGif> bitmapsForGifs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filePrefix = FbbUtils.replaceIllegalCharsInFileName("editor_" + compressionQuality + "_");
                String archiveName = filePrefix + "_" + FbbUtils.getCurrentTimestamp();

                final File outputFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()), archiveName + ".mp4");
                log("Mp4 File save path : " + outputFile.getAbsolutePath());

                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getParentActivity().updateProgressDialogContent("Saving Mp4 File", "Almost done", 75);
                    }
                });

                // The first frame may live in a file, so it is loaded before its size sets the
                // video size.
                bitmapsForGifs.get(0).loadBitmapFromFileIfNecessary();
                Size size = Size.from(bitmapsForGifs.get(0).bitmap);

                Mp4Maker mp4Maker = new Mp4Maker();
                mp4Maker.Init(size.width, size.height, outputFile.getAbsolutePath(), new Mp4Maker.Mp4MakerListener() {
                    @Override
                    public void onStarted() {
                        log("mp4 Video onStarted");
                    }

                    @Override
                    public void onFinished() {
                        log("mp4 Video onFinished");
                        parentListener.onExportAsMp4VideoDone(outputFile, size);
                    }
                });
                int index = -1;
                for (BitmapForGif bitmapForGif : bitmapsForGifs) {
                    index++;
                    bitmapForGif.loadBitmapFromFileIfNecessary();

                    // Every frame except the last is added with the value 1; the last is added
                    // with 50 and the last-frame flag.
                    if (index != bitmapsForGifs.size() - 1) {
                        mp4Maker.AddFrame(bitmapForGif.bitmap, 1, false);
                    } else {
                        boolean isLastFrame = true;
                        mp4Maker.AddFrame(bitmapForGif.bitmap, 50, isLastFrame);
                    }
                }
                log("Added all frames");

                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getParentActivity().updateProgressDialogContent("Saving Mp4 File", "Almost done", 85);
                    }
                });
                mp4Maker.CreateVideo();


            }
        }).start();

    }


    /**
     * Builds the GIF on a new thread and reports the file or a failure to the parent; only the
     * Error branch also dismisses the progress dialog.
     */
    private void stopCachingBitmaps_Gif(ArrayList<BitmapForGif> bitmapsForGifs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GifEncoder encoder = new GifEncoder();
                try {
                    getParentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 75);
                        }
                    });


                    bitmapsForGifs.get(0).loadBitmapFromFileIfNecessary();
                    Size size = Size.from(bitmapsForGifs.get(0).bitmap);

                    // A null file means encoding threw and was reported inside
                    // saveGifToTempFolder.
                    File baseFile = saveGifToTempFolder(bitmapsForGifs, size, encoder, selectedEditorAnimationPreset);

                    if (baseFile == null) {
                        parentListener.onExportAsGifImageFailed("Failed to generate gif : File not generated");
                    } else {
                        // The loop count is patched after the file is closed and before the parent
                        // receives it.
                        tryChangeLoopCountOfGifFile(baseFile);
                        parentListener.onExportAsGifImageDone(baseFile, lastGifFrameBitmap, size);
                    }


                } catch (Exception exp) {
                    exp.printStackTrace();
                    ExceptionManager.processCaughtException(context, exp, "Gif Export Failed");
                    parentListener.onExportAsGifImageFailed("Failed to generate gif : " + exp.toString());
                } catch (Error exp) {
                    exp.printStackTrace();
                    getParentActivity().dismissProgressDialog();
                    ExceptionManager.processCaughtException(context, exp, "Gif Export Failed");
                    parentListener.onExportAsGifImageFailed("Failed to generate gif : " + exp.toString());
                }
            }
        }).start();
    }

    /**
     * Leaves the file unchanged for 0 (Forever); otherwise writes the count into the generated GIF
     * at a fixed offset, ignoring any failure.
     */
    private void tryChangeLoopCountOfGifFile(File baseFile) {
        log("baseFile ( " + selectedEditorAnimationRepeatCount + ") : " + baseFile.getName());
        if (selectedEditorAnimationRepeatCount == 0) {
            log("selectedEditorAnimationRepeatCount is already zero. No need to edit file");
            return;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(baseFile, "rw");
            // byte offset of the loop count in the generated gif
            int location = 797;
            raf.seek(location);
            // RandomAccessFile.write(int) writes only the low byte, so a count of 3 becomes the
            // single byte 3.
            raf.write(selectedEditorAnimationRepeatCount);
            /* close the file*/
            raf.close();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Runs on a background thread: it resets capture state, works out an even-sized scaled frame
     * size, then loops until recording stops, posting one draw per pass to the UI thread and
     * handing each drawn frame to a chained worker.
     */
    private void startCachingBitmapsSync() {
        log(" startCachingBitmapsSync  ");

        // START FRAME RECORDING
        continueBitmapRecording = true;
        isStopCachingDone = false;
        maxNumberOfThreads = 0;
        currentThreadIndex = 0;
        lastFrameThread = null;
        bitmapsForGifs = new ArrayList<>();

        // Enables and builds the container's drawing cache at low quality before capture begins.
        layerContainer.setDrawingCacheEnabled(true);
        layerContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        layerContainer.buildDrawingCache();

        Size containerSize = Size.from(layerContainer);
        int WIDTH = containerSize.width;
        int HEIGHT = containerSize.height;

        // The second argument is the animation duration, which picks the size cap for GIF frames.
        float scalingFactorForGifCanvas = getScalingFactorForGifCanvas(new Size(WIDTH, HEIGHT), totalAnimationDuration);

        final int scaledWidthToUse;
        final int scaledHeightToUse;
        int scaledWidthToUse1 = (int) (WIDTH * scalingFactorForGifCanvas);
        int scaledHeightToUse1 = (int) (HEIGHT * scalingFactorForGifCanvas);

        // make scaled width and height even numbers
        if (scaledWidthToUse1 % 2 != 0) {
            scaledWidthToUse1++;
        }
        if (scaledHeightToUse1 % 2 != 0) {
            scaledHeightToUse1++;
        }
        scaledWidthToUse = scaledWidthToUse1;
        scaledHeightToUse = scaledHeightToUse1;

        final int finalWIDTH = WIDTH;
        final int finalHEIGHT = HEIGHT;
        final float finalScalingFactorForGifCanvas = scalingFactorForGifCanvas;

        // With the default limit of 0 every frame, numbered from 1, is saved to a cache file
        // instead of being kept in memory.
        int threadIndexLimitForCachingBitmapInMemory = getThreadIndexLimitForCachingBitmapInMemory();

        log(" startCachingBitmapsSync : " + finalScalingFactorForGifCanvas);
        log(" threadIndexLimitForCachingBitmapInMemory : " + threadIndexLimitForCachingBitmapInMemory);
        log(" scaledWidthToUse : " + scaledWidthToUse);
        log(" scaledHeightToUse : " + scaledHeightToUse);
        FbbUtils.getCurrentTimestamp();


        // The preset sets the pause between posted captures, which controls the frame rate.
        int sleepTimeoutForMainWhileLoop = selectedEditorAnimationPreset.getSleepTimeoutForMainWhileLoop(getParentActivity(), isRendingForGif);
        while (continueBitmapRecording) {
            try {
                Thread.sleep(sleepTimeoutForMainWhileLoop);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            maxNumberOfThreads++;
            log(" creating bitmap  : " + maxNumberOfThreads);
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = Bitmap.createBitmap(scaledWidthToUse, scaledHeightToUse, Bitmap.Config.ARGB_8888);
                    if (bitmap == null) {
                        log("Bitmap is null . skipping main while loop");
                        return;
                    }
                    currentThreadIndex++;
                    final int currentThreadIndexForInnerThread = currentThreadIndex;
                    Canvas canvas = new Canvas(bitmap);

                    // Lays the container out at its full size from the origin so the scaled canvas
                    // captures the whole canvas.
                    layerContainer.layout(0, 0, finalWIDTH, finalHEIGHT);

                    canvas.scale(finalScalingFactorForGifCanvas, finalScalingFactorForGifCanvas);

                    layerContainer.draw(canvas);
                    log(" starting thread : " + currentThreadIndexForInnerThread + " / " + maxNumberOfThreads);
                    // The previous worker is captured before lastFrameThread is replaced, so this
                    // frame's worker waits for exactly the one before it.
                    final Thread previousFrameThread = lastFrameThread;
                    lastFrameThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // frames past the limit are saved to the cache folder instead of kept in memory
                            if (currentThreadIndexForInnerThread > threadIndexLimitForCachingBitmapInMemory) {
                                final File savedFile = saveGifPartToTempFolder(bitmap, "editor_" + currentThreadIndexForInnerThread + "_" + FbbUtils.getRandomNumber(10, 50000));
                                // The file's bitmap is recycled only after the PNG is written, and
                                // the frame keeps only the file reference.
                                addFrameAfter(previousFrameThread, new BitmapForGif(savedFile, FbbUtils.getCurrentTimestamp()));
                                bitmap.recycle();
                            } else {
                                addFrameAfter(previousFrameThread, new BitmapForGif(bitmap, FbbUtils.getCurrentTimestamp()));
                            }

                            log(" done thread using canvas draw : " + currentThreadIndexForInnerThread + " / " + maxNumberOfThreads);
                            // check if the recorded bitmap was the last one and recording has ended
                            if (currentThreadIndexForInnerThread == maxNumberOfThreads && !continueBitmapRecording) {
                                try {
                                    Thread.sleep(selectedEditorAnimationPreset.getAnimationStepToIncreaseInMilliSeconds());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                getParentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopCachingBitmaps(bitmapsForGifs);
                                    }
                                });

                            }
                        }
                    });
                    lastFrameThread.start();

                    // Progress advances to 20, 50 and 65 percent when the 20th, 50th and 80th
                    // frames are drawn.
                    if (currentThreadIndex == 20) {
                        getParentActivity().updateProgressDialogContent(null, null, 20);
                    }
                    if (currentThreadIndex == 50) {
                        getParentActivity().updateProgressDialogContent(null, null, 50);
                    }
                    if (currentThreadIndex == 80) {
                        getParentActivity().updateProgressDialogContent(null, null, 65);
                    }


                }
            });
        }

    }

    /**
     * Adds a stored frame once the frame drawn before it has been added, so the frames keep the
     * order they were drawn in and the last frame's thread finds them all.
     */
    private void addFrameAfter(Thread previousFrameThread, BitmapForGif frame) {
        try {
            if (previousFrameThread != null) previousFrameThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Locking on the list matches the snapshot in stopCachingBitmaps, so a copy never sees a
        // half-finished add.
        synchronized (bitmapsForGifs) {
            bitmapsForGifs.add(frame);
        }
    }

    /**
     * Writes a frame as PNG into the cache folder under a sanitised, timestamped name; if the file
     * cannot be opened, null is returned.
     */
    public File saveGifPartToTempFolder(Bitmap bitmap, String gifPartName) {
        gifPartName = FbbUtils.replaceIllegalCharsInFileName(gifPartName) + "_" + FbbUtils.getCurrentTimestamp();

        final File cacheFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()), gifPartName + ".jpg");
        try {
            FileOutputStream fOut = new FileOutputStream(cacheFile.getAbsolutePath());
            log("Saving bitmap to temp cache : " + cacheFile.getName());
            final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
            bitmap.compress(compressFormat, compressionQuality /* ignored for PNG */, fOut);
            try {
                fOut.close();
            } catch (IOException ignored) {
            }
            return cacheFile;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encodes the frames into a timestamped GIF in the cache folder: the last frame first, then
     * every frame in order at the normal delay, then the last frame repeated to fill the
     * last-frame delay.
     */
    public File saveGifToTempFolder(ArrayList<BitmapForGif> bitmapForGifs, Size size, GifEncoder gifEncoder, EditorAnimationPreset animatorSet) {
        try {
            String uglyGifFileName = "editor_" + compressionQuality + "_" ;
            String gifFileName = FbbUtils.replaceIllegalCharsInFileName(uglyGifFileName) + "_" + FbbUtils.getCurrentTimestamp() ;
            File gifFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()), gifFileName + ".gif");
                log("Gif File save path : " + gifFile.getAbsolutePath());
            String savePath = gifFile.getAbsolutePath();

            gifEncoder.init(size.getWidth(), size.getHeight(), savePath, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
            int TOTAL_FRAMES = bitmapForGifs.size();
            // The final hold is built from whole 400 ms frames.
            int LAST_FRAME_EVENLY_DIVISIBLE_BY = 400;
            // Stored per-frame delay, 40 when never set.
            int normalDelay = getNormalGifFrameDelay();

            {
                // Add the final frame as the first frame
                BitmapForGif lastBitmapForGif = bitmapForGifs.get(bitmapForGifs.size() - 1);
                lastBitmapForGif.loadBitmapFromFileIfNecessary();
                // A copy is encoded so the original last frame stays intact for the loop and the
                // trailing repeats.
                gifEncoder.encodeFrame(lastBitmapForGif.bitmap.copy(lastBitmapForGif.bitmap.getConfig(), true), normalDelay );
                    log("Added final frame as first");
            }

            int currentFrame = 0;
            for(BitmapForGif bitmapForGif : bitmapForGifs) {
                // Missing frames or bitmaps are skipped but still counted, so the progress points
                // stay aligned.
                if (bitmapForGif == null) { currentFrame++; continue; }
                bitmapForGif.loadBitmapFromFileIfNecessary();
                if (bitmapForGif.bitmap == null) { currentFrame++; continue; }
                gifEncoder.encodeFrame(bitmapForGif.bitmap, normalDelay );

                if (currentFrame == bitmapForGifs.size() / 2) {
                    // 85% Progress
                    getParentActivity().runOnUiThread(new Runnable() {public void run() { getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 85); }});
                } else if (currentFrame == bitmapForGifs.size() / 1.5 ) {
                    getParentActivity().runOnUiThread(new Runnable() {public void run() { getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 95); }});
                }

                currentFrame++;
                // Every bitmap but the last is recycled after encoding; the last stays valid for
                // the trailing repeats and as lastGifFrameBitmap.
                if (currentFrame != bitmapForGifs.size()) { bitmapForGif.bitmap.recycle(); }
            }

            int lastFrameDelay = getSelectedEditorAnimationLastFrameDelay();
            // A 2000 ms hold adds 5 frames of 400 ms; 1500 ms adds 3, since integer division drops
            // the remainder.
            for (int i = 0; i < lastFrameDelay / LAST_FRAME_EVENLY_DIVISIBLE_BY; i++) {
                    log("Encoding last frame : " + i);
                gifEncoder.encodeFrame(bitmapForGifs.get(bitmapForGifs.size() - 1).bitmap, LAST_FRAME_EVENLY_DIVISIBLE_BY);
            }

            lastGifFrameBitmap =  bitmapForGifs.get(bitmapForGifs.size() - 1).bitmap;

            gifEncoder.close();

                log("created gif : " + gifFile.getAbsolutePath());

            return gifFile;

        }
        catch (Exception e) {
            // Failures are reported to the exception manager and turned into a null result.
            ExceptionManager.processCaughtException(context, e, "Gif Export Failed During Encode");
        } return null;
    }

    public static String getPasswordToUseForDataBackup (Context context) {
        return FbbUtils.getStringFromSharedPreferences(
                context, "PASSWORD_TO_USE_FOR_DATA_BACKUP",
                CustomFontLanguage.getLocaleLanguage().toString());
    }

    public static void setPasswordToUseForDataBackup (Context context, String value) {
        FbbUtils.saveToSharedPreferences(context,
                "PASSWORD_TO_USE_FOR_DATA_BACKUP", value);
    }

    /**
     * Falls back to a built-in sharing message when nothing is stored.
     */
    public static String getCommunityTemplateGeneralMessage(Context context) {
        return FbbUtils.getStringFromSharedPreferences(context,
                "COMMUNITY_TEMPLATE_GENERAL_MESSAGE",
                "Community templates are shared by other users of our app. Sharing is caring");}

    public static void setCommunityTemplateGeneralMessage(Context context, String message) {
        FbbUtils.saveToSharedPreferences(context,
                "COMMUNITY_TEMPLATE_GENERAL_MESSAGE",
                message); }

    /**
     * With no stored text the result is null, which hides the custom link button in the author
     * info area.
     */
    public static String getTemplateInfoViewCustomButtonText(Context context) {
        return FbbUtils.getStringFromSharedPreferences(context,
                "COMMUNITY_TEMPLATE_GENERAL_MESSAGE_CUSTOM_BUTTON_TEXT",
                null);}

    public static void setTemplateInfoViewCustomButtonText(Context context, String value) {
        FbbUtils.saveToSharedPreferences(context,
                "COMMUNITY_TEMPLATE_GENERAL_MESSAGE_CUSTOM_BUTTON_TEXT",
                value); }

    public static String getTemplateInfoViewCustomButtonLink(Context context) {
        return FbbUtils.getStringFromSharedPreferences(context,
                "COMMUNITY_TEMPLATE_GENERAL_MESSAGE_CUSTOM_BUTTON_LINK",
                null);}

    public static void setTemplateInfoViewCustomButtonLink(Context context, String value) {
        FbbUtils.saveToSharedPreferences(context,
                "COMMUNITY_TEMPLATE_GENERAL_MESSAGE_CUSTOM_BUTTON_LINK",
                value); }

    /**
     * Parses the stored JSON list, defaulting to a single chart entry; text that is not valid JSON
     * yields null.
     */
    public static JSONArray getEnabledWebLayers (Context context) {
        try { return new JSONArray(
                FbbUtils.getStringFromSharedPreferences(context,
                "ENABLED_WEB_LAYERS",
                "[" +
                "{" +
                "\"title\":\"Chart\",\"description\":\"Add Pie/Line/Bar Chart\",\"uniqueName\":\"pie_chart\",\"iconImageUrl\":\"https://cdn.example/web_layers/pie_chart_icon.png\"" +
                "}" +
                "]")); } catch (JSONException e) {e.printStackTrace();} return null;}

    /**
     * Stores the list as its JSON text, so the value must not be null.
     */
    public static void setEnabledWebLayers (Context context, JSONArray value) {
        FbbUtils.saveToSharedPreferences(context,
                "ENABLED_WEB_LAYERS", value.toString()); }

    public static String getAdRemovalPriceText (Context context) {
        return FbbUtils.getStringFromSharedPreferences(context,
                "AD_REMOVAL_PRICE_IN_TEXT",
                "Remove Ads $1 / Year");}

    public static void setAdRemovalPriceText (Context context, String value) {
        FbbUtils.saveToSharedPreferences(context,
                "AD_REMOVAL_PRICE_IN_TEXT", value); }

    public static String getAboutUsMessageInEditor(Context context) {
        return FbbUtils.getStringFromSharedPreferences(context,
                "ABOUT_US_MESSAGE_IN_EDITOR",
                "By Example Studio");}

    public static void setAboutUsMessageInEditor(Context context, String message) {
        FbbUtils.saveToSharedPreferences(context,
                "ABOUT_US_MESSAGE_IN_EDITOR",
                message); }

    /**
     * Stored threshold, 10 when never set.
     */
    public static int getMinExportedImagesToShowWatermark(Context context) {
        return FbbUtils.getIntFromSharedPreferences(context,
                "MIN_EXPORTED_IMAGES_TO_SHOW_WATERMARK", 10);}

    public static void setMinExportedImagesToShowWatermark(Context context, int value) {
        FbbUtils.saveToSharedPreferences(context,
                "MIN_EXPORTED_IMAGES_TO_SHOW_WATERMARK", value); }

    public static String getPleasePurchasePremiumVersionDescription(Context context) {
        return FbbUtils.getStringFromSharedPreferences(context,
                "PURCHASE_PREMIUM_VERSION_DESCRIPTION",
                "We are a group of friends, working hard to improve this application and give you the best experience. Your support means a lot to us. \n " +
                        "\nBuying Premium will remove all ads from app.");}

    public static void setPleasePurchasePremiumVersionDescription(Context context, String value) {
        FbbUtils.saveToSharedPreferences(context,
                "PURCHASE_PREMIUM_VERSION_DESCRIPTION",
                value); }

    public static String getContactUsToResolveIssuesDialogMessage(Context context) {
        return FbbUtils.getStringFromSharedPreferences(context,
                "CONTACT_US_TO_RESOLVE_ISSUES_DIALOG_MESSAGE",
                "Please contact us via WhatsApp @ @primarySupportNumber@ (10 AM - 5 PM) in case you need any help. \n" +
                        "\nWe are open to promotions and business as well. \n " +
                        "\nThank you for your support.");}

    public static void setContactUsToResolveIssuesDialogMessage(Context context, String value) {
        FbbUtils.saveToSharedPreferences(context,
                "CONTACT_US_TO_RESOLVE_ISSUES_DIALOG_MESSAGE",
                value); }

    /**
     * Per-frame GIF delay from preferences, 40 when never set.
     */
    public int getNormalGifFrameDelay() { return FbbUtils.getIntFromSharedPreferences(getParentActivity(), "NORMAL_GIF_FRAME_DELAY", 40); }

    public static void setNormalGifFrameDelay(Context context, int value) {
        FbbUtils.saveToSharedPreferences(context, "NORMAL_GIF_FRAME_DELAY", value); }

    /**
     * Both branches return the stored value, so the result is simply the stored limit or 0.
     */
    public int getThreadIndexLimitForCachingBitmapInMemory() {
        int value = FbbUtils.getIntFromSharedPreferences(getParentActivity(), "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY", 0);
        if (value!=0) return value;
        return 0;
    }

    public static void setThreadIndexLimitForCachingBitmapInMemory(Context context, int value) {
        FbbUtils.saveToSharedPreferences(context, "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY", value); }

    public static void setLastGifFrameDelay(Context context, int value) {
        FbbUtils.saveToSharedPreferences(context, "LAST_GIF_FRAME_DELAY", value); }

    /**
     * Copies a layer through its type-specific overload and shifts the copy 50 pixels up and left,
     * clamped at 0; unsupported types and JSON failures give null, and the copy is returned
     * without being added to the editor.
     */
    public Layer duplicateLayer (Layer layer) {
        try {
            Layer duplicatedLayer = null;

            // Watermark, default watermark, background frame and pencil sketch layers cannot be
            // copied.
            if (layer instanceof WatermarkLayer || layer instanceof DefaultWatermarkLayer || layer instanceof BackgroundFrameLayer || layer instanceof PencilSketchLayer) {
                duplicatedLayer = null; // not-supported
            } else if (layer instanceof CharacterLayer) {
                duplicatedLayer = duplicateLayer((CharacterLayer) layer);
            } else if (layer instanceof TextLayer) {
                duplicatedLayer = duplicateLayer((TextLayer) layer);
            } else if (layer instanceof TaggedImageLayer) {
                duplicatedLayer = duplicateLayer((TaggedImageLayer) layer);
            } else if (layer instanceof ClipArtLayer) {
                duplicatedLayer = duplicateLayer((ClipArtLayer) layer);
            }  else if (layer instanceof ImageLayer) {
                duplicatedLayer = duplicateLayer((ImageLayer) layer);
            } else {
                duplicatedLayer = null;
            } if (duplicatedLayer!=null) {
                Point currentPos = duplicatedLayer.getPosition();
                int x = currentPos.x;
                if (currentPos.x > 0) { x-= 50; if (x < 0) {x = 0;} }
                int y = currentPos.y;
                if (currentPos.y > 0) { y-= 50; if (y < 0) {y = 0;} }
                Point newPosition = new Point(x, y);
                duplicatedLayer.setPosition(newPosition); }

            return duplicatedLayer;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds the clip art from its template JSON under a new id, and gives it its own bitmap
     * copy so the two layers never share one bitmap.
     */
    public ClipArtLayer duplicateLayer (ClipArtLayer layer) throws JSONException {
        JSONObject layerJSON = layer.toTemplateJsonObject();
        ClipArtLayer duplicatedLayer = new ClipArtLayer(this, null, layerJSON, (Layer.SimpleLayerCallbacks) parentActivity);
        duplicatedLayer.generateNewId();
        duplicatedLayer.bitmap = layer.bitmap.copy(layer.bitmap.getConfig(), true);
        duplicatedLayer.getElementView().setImageBitmap(duplicatedLayer.bitmap);
        return duplicatedLayer;
    }

    public ImageLayer duplicateLayer(TaggedImageLayer layer) throws JSONException {
        JSONObject layerJSON = layer.toTemplateJsonObject();
        Bitmap bitmap = layer.bitmap.copy(layer.bitmap.getConfig(), true);
        TaggedImageLayer duplicatedLayer = new TaggedImageLayer(this, null, layerJSON, bitmap, (Layer.SimpleLayerCallbacks) parentActivity);
        duplicatedLayer.generateNewId();
        duplicatedLayer.getElementView().setImageBitmap(duplicatedLayer.bitmap);
        return duplicatedLayer;
    }

    public ImageLayer duplicateLayer(ImageLayer layer) throws JSONException {
        JSONObject layerJSON = layer.toTemplateJsonObject();
        Bitmap bitmap = layer.bitmap.copy(layer.bitmap.getConfig(), true);
        ImageLayer duplicatedLayer = new ImageLayer(this, null, layerJSON, bitmap, (Layer.SimpleLayerCallbacks) parentActivity);
        duplicatedLayer.generateNewId();
        duplicatedLayer.getElementView().setImageBitmap(duplicatedLayer.bitmap);
        return duplicatedLayer;
    }

    /**
     * Text-only layers need no bitmap copy; the template JSON and a new id are enough.
     */
    public TextLayer duplicateLayer(CharacterLayer layer) throws JSONException {
        JSONObject layerJSON = layer.toTemplateJsonObject();
        CharacterLayer duplicatedLayer = new CharacterLayer(this, null, layerJSON, (Layer.SimpleLayerCallbacks) parentActivity);
        duplicatedLayer.generateNewId();
        return duplicatedLayer;
    }

    public TextLayer duplicateLayer(TextLayer layer) throws JSONException {
        JSONObject layerJSON = layer.toTemplateJsonObject();
        TextLayer duplicatedLayer = new TextLayer(this, null, layerJSON, (Layer.SimpleLayerCallbacks) parentActivity);
        duplicatedLayer.generateNewId();
        return duplicatedLayer;
    }

    public boolean hasFramedLayer() {
        for (Layer layer : layers) { if (layer.isFramedLayer()) { return true; } } return false;
    }

    /**
     * Inserts in front of the trailing entries: with layers [A, watermark] the index is 1, giving
     * [A, new, watermark]; with a framed layer present the index is size minus 2, as for [A,
     * frame, watermark] giving [A, new, frame, watermark].
     */
    public void addLayer (Layer layer) {
        if (hasFramedLayer()) {
            addLayer(layer, layers.size() - 2);
        } else {
            addLayer(layer, layers.size() - 1);
        }

        // The empty-state hint goes away with the first real layer.
        if (!(layer instanceof DefaultWatermarkLayer)) { hideNoLayersAddedYetView(); }
    }

    /**
     * The list index and the container child index are kept equal, so drawing order always follows
     * the list.
     */
    public void addLayer(Layer layer, int index) {
            log("addLayer (" + index + ") : (" + layers.size() + ") " + (layers.size() - index));
        layers.add(index, layer);
        layerContainer.addView(layer.getRootView(), index);
    }

    public int getIndexOfLayer(Layer layer) {
        return layers.indexOf(layer);
    }

    /**
     * Removes the layer from both the list and the container so they stay in step.
     */
    public void removeLayer (Layer layer) {
        layers.remove(layer);
        layerContainer.removeView(layer.getRootView());
    }

    public ArrayList<Layer> getLayers() {  return layers; }

    public ArrayList<Layer> getReOrderableLayers() {
        ArrayList<Layer> reOrderableLayers = new ArrayList<>();
        for (Layer layer : layers) {
            if (layer instanceof BackgroundFrameLayer || layer instanceof DefaultWatermarkLayer) {
                continue;
            } else {
                reOrderableLayers.add(layer);
            }
        }

        return reOrderableLayers;
    }

    /**
     * Collections.sort is stable, so layers with equal animation indexes keep their order from the
     * list.
     */
    public ArrayList<Layer> getAnimatableLayers() {
        ArrayList<Layer> animatableLayers = new ArrayList<>();
        for (Layer layer : layers) {
            if (layer instanceof DefaultWatermarkLayer) {   continue;  } else {  animatableLayers.add(layer); }
        }
        Collections.sort(animatableLayers, new Comparator<Layer>() {
            @Override public int compare(Layer t1, Layer t2) { return (t1.getAnimationIndex() - t2.getAnimationIndex());}
        });
        return animatableLayers;
    }

    /**
     * Linear search by id; null when no layer has it.
     */
    public Layer getLayerById(int i ) {
        for (Layer layer : layers) {
            if (layer.getId() == i ) { return layer; }
        }
        return null;
    }

    public FbbAppCompatActivity getParentActivity() { return parentActivity; }

    public Context getContext() {  return context;  }

    public Size getSize() { return size; }

    public Size getMaxSize() { return maxSize; }

    /**
     * Stores the new size, resizes the root view, picks its gravity with the 350-pixel rule and
     * then lets the watermark move back inside the canvas.
     */
    protected void updateRootViewSize(Size size) {
        this.size = size;
        rootViewLayoutParams.width = size.getWidth();
        rootViewLayoutParams.height = size.getHeight();

            log("updateRootViewSize " + size.getHeight() + "," + getMaxSize().getHeight() + " ,, " + (size.getHeight() < getMaxSize().getHeight() - 200));

        if (size.getHeight() < getMaxSize().getHeight() - DIFFERENCE_TO_GRAVITY_CALCULATION) {
                log("Setting to CENTER ");
            rootViewLayoutParams.gravity = Gravity.CENTER;
        } else {
                log("Setting to CENTER Gravity.TOP|Gravity.CENTER_HORIZONTAL");
            rootViewLayoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        }

        rootView.setLayoutParams(rootViewLayoutParams);
        onRootViewSizeChanged();
    }

    /**
     * Moves the watermark only when it exists, is shown and now sticks out of the resized canvas;
     * the null check covers calls made before it is created.
     */
    protected void onRootViewSizeChanged() {
        if (defaultWatermarkLayer == null) { return; }
        if(defaultWatermarkLayer.isHidden()) { return; }
        if(defaultWatermarkLayer.isCompletelyInsideEditor()){ return;}
        defaultWatermarkLayer.adjustPositionToFitInsideEditor();
    }

    /**
     * Clears any old selection, marks the new one, hides the bottom panel, dims all layers to 0.94
     * except the selected one, and shows the floating panel for it.
     */
    public void setSelectedLayer(final Layer layer) {
        clearSelectedLayer();
        this.selectedLayer = layer;
        selectedLayer.setSelected(true);
        llButtonPanelControls.setVisibility(View.INVISIBLE);

        // Non-framed layers stop taking clicks so taps reach only the selected layer; framed
        // layers keep their clickability.
        for (Layer l : layers) {if (l!=null) { if (!l.isFramedLayer()) { l.getRootView().setClickable(false); } l.getRootView().setAlpha(0.94f); } }
        selectedLayer.getRootView().setClickable(true);
        selectedLayer.getRootView().setAlpha(1f);
        // Tutorials appear after 100 ms, and only if the layer is still selected by then.
        new Handler().postDelayed(new Runnable() { @Override public void run() { try{ if (layer != null) { if (layer.isSelected) { layer.showTutorialsIfNecessary(); } } } catch (Exception e) { e.printStackTrace(); } } }, 100);

        floatingOverlayLayerButtonPanel.setVisibility(View.VISIBLE);
        updateFloatingOverlayButtonPanelBasedOnSelectedLayer();

    }

    public boolean hasSelectedLayer() {return selectedLayer!=null; }

    /**
     * Restores clickability and full opacity, drops the selection, shows the bottom panel and
     * hides the floating panel.
     */
    public void clearSelectedLayer() {
        for (Layer layer : layers) { if (layer!=null) { if (!layer.isFramedLayer()) { layer.getRootView().setClickable(true); } layer.getRootView().setAlpha(1f); } }

        if (selectedLayer!=null) { selectedLayer.setSelected(false); selectedLayer = null; }
        llButtonPanelControls.setVisibility(View.VISIBLE);
        hideFloatingOverlayLayerButtonPanel();

    }

    public Layer getSelectedLayer() { return selectedLayer; }

    /**
     * Shown by default when never set.
     */
    public static Boolean isExportAsGifEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context,
                "IS_EXPORT_AS_GIF_ENABLED",
                true);
    }

    public static void setIsExportAsGifEnabled(Context context, boolean value) {
        FbbUtils.saveToSharedPreferences(context,
                "IS_EXPORT_AS_GIF_ENABLED",
                value); }

    public static Boolean shallUseLayerTypeSoftwareForWebview(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, "SHALL_USE_LAYER_TYPE_SOFTWARE_FOR_WEBVIEW", false);
    }

    public static void setShallUseLayerTypeSoftwareForWebview(Context context, boolean value) {
        FbbUtils.saveToSharedPreferences(context, SHALL_USE_LAYER_TYPE_SOFTWARE_FOR_WEBVIEW, Boolean.valueOf(value));
    }

    public static Boolean isAnimationRepeatCountEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_ANIMATION_REPEAT_COUNT_ENABLED, false);
    }

    public static void setAnimationRepeatCountEnabled(Context context, boolean value) {
        FbbUtils.saveToSharedPreferences(context, IS_ANIMATION_REPEAT_COUNT_ENABLED, Boolean.valueOf(value));
    }

    public static Boolean isMadeUsingMtmEnabledInPdfExport(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_MADE_USING_MTM_ENABLED_IN_PDF_EXPORT, true);
    }

    public static void setIsMadeUsingMtmEnabledInPdfExport(Context context, boolean value) {
        FbbUtils.saveToSharedPreferences(context, IS_MADE_USING_MTM_ENABLED_IN_PDF_EXPORT, Boolean.valueOf(value));
    }

    /**
     * Always false below Android 5.0; otherwise off by default.
     */
    public static Boolean isExportAsMp4Enabled(Context context) {
        if (!FbbApplication.isAndroidLollipop5_0OrGreater) {
            return false;
        }
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_EXPORT_AS_MP4_ENABLED, false);
    }

    public static void setIsExportAsMp4Enabled(Context context, boolean value) {
        FbbUtils.saveToSharedPreferences(context, IS_EXPORT_AS_MP4_ENABLED, Boolean.valueOf(value));
    }

    /**
     * True only for a transparent color with no pattern.
     */
    public boolean isTransparentBackground() {
        return backgroundColor == Color.TRANSPARENT && backgroundPattern == null;
    }

    /**
     * Fallback used after a failed direct draw; it copies the container's drawing cache, then
     * disables the cache again.
     */
    private Bitmap exportAsBitmapUsingDrawingCache() {
        layerContainer.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(layerContainer.getDrawingCache());
        layerContainer.setDrawingCacheEnabled(false);
        log("exportAsBitmapUsingDrawingCache using drawing cache : " + bmp + " || " + bmp.getByteCount());
        return bmp;
    }

    /**
     * Draws the container into a scaled ARGB bitmap; a 0.5 factor on 1080x1600 gives 540x800.
     */
    public Bitmap exportAsBitmapForTemporaryUse(float scalingFactor) {
        int originalWidth = layerContainer.getWidth();
        int originalHeight = layerContainer.getHeight();

        int newWidth = (int) (originalWidth * scalingFactor);
        int newHeight = (int) (originalHeight * scalingFactor);

        Bitmap bmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        // Lays the container out at its own size from the origin so the draw starts at the
        // bitmap's top-left.
        layerContainer.layout(0, 0, originalWidth, originalHeight);
        c.scale(scalingFactor, scalingFactor);
        layerContainer.draw(c);

        return bmp;
    }

    /**
     * Draws the container at its current size; any Exception or Error, such as running out of
     * memory, triggers garbage collection and the drawing-cache fallback.
     */
    public Bitmap exportAsBitmap() {
        Bitmap bmp;
        try {
            bmp = Bitmap.createBitmap(layerContainer.getWidth(), layerContainer.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            layerContainer.layout(0, 0, layerContainer.getWidth(), layerContainer.getHeight());
            layerContainer.draw(c);
        } catch (Exception e) {
            FbbUtils.triggerGarbageCollector();
            e.printStackTrace();
            bmp = exportAsBitmapUsingDrawingCache();
        } catch (Error e) {
            FbbUtils.triggerGarbageCollector();
            e.printStackTrace();
            bmp = exportAsBitmapUsingDrawingCache();
        }
        return bmp;
    }

    public Size getExpectedImageSize() {
        return Size.from(layerContainer);
    }

    /**
     * For a 720x1000 container the factor is 2.25, giving 1620x2250.
     */
    public Size getExpectedHighDefinitionImageSize() {
        Size expectedSize = Size.from(layerContainer);

        float scalingFactor = getRequiredScalingFactor(expectedSize);
        return Size.multiplyBy(expectedSize, scalingFactor);
    }

    public static void setRequiredScalingFactor(Context context, float requiredScalingFactor) {
        FbbUtils.saveToSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE, requiredScalingFactor);
    }

    /**
     * A stored non-zero factor wins; otherwise smaller canvases get larger factors, each tighter
     * bound overriding the one before: 720x1000 passes the 1800, 1500 and 1000 limits but not 800,
     * so the result is 2.25.
     */
    public float getRequiredScalingFactor(Size designedEditorImageSize) {
        float savedScalingFactor = FbbUtils.getFloatFromSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE, 0.0f);
        if (savedScalingFactor != 0.0f) {
            return savedScalingFactor;
        }

        // Smaller editor sizes get a larger scaling factor
        float scalingFactor = 1.25f;

        if (designedEditorImageSize.width <= 1800 && designedEditorImageSize.height <= 1800) {
            scalingFactor = 1.5f;
        }
        if (designedEditorImageSize.width <= 1500 && designedEditorImageSize.height <= 1500) {
            scalingFactor = 2.0f;
        }
        if (designedEditorImageSize.width <= 1000 && designedEditorImageSize.height <= 1000) {
            scalingFactor = 2.25f;
        }
        if (designedEditorImageSize.width <= 800 && designedEditorImageSize.height <= 800) {
            scalingFactor = 2.5f;
        }
        if (designedEditorImageSize.width <= 550 && designedEditorImageSize.height <= 550) {
            scalingFactor = 3.0f;
        }

        log("Using Scaling Factor : " + scalingFactor + " for - " + designedEditorImageSize + " to reach : " + Size.multiplyBy(designedEditorImageSize, scalingFactor));

        return scalingFactor;
    }

    public static void setRequiredScalingFactorForGifCanvas(Context context, float requiredScalingFactor) {
        FbbUtils.saveToSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS, requiredScalingFactor);
    }

    /**
     * A stored non-zero factor wins; otherwise the second argument, a duration in ms, picks the
     * cap: under 5000 caps frames at 1400 pixels, over 15000 at 900, and anything between at 1000;
     * canvases within the cap keep factor 1.
     */
    public float getScalingFactorForGifCanvas(Size canvasSize, long fileSize) {
        float scalingFactor = 1f;

        float savedScalingFactor = FbbUtils.getFloatFromSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS, 0.0f);
        if (savedScalingFactor != 0.0f) {
            return savedScalingFactor;
        }

        if (fileSize < 5 * 1000) {
            if (canvasSize.getWidth() > 1400 || canvasSize.getHeight() > 1400) {
                scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(canvasSize.getWidth(), canvasSize.getHeight(), new Size(1400, 1400));
            }
        } else if (fileSize > 3 * (5 * 1000)) {
            if (canvasSize.getWidth() > 900 || canvasSize.getHeight() > 900) {
                scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(canvasSize.getWidth(), canvasSize.getHeight(), new Size(900, 900));
            }
        } else {
            scalingFactor = 1.0f;
            if (canvasSize.getWidth() > 1000 || canvasSize.getHeight() > 1000) {
                scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(canvasSize.getWidth(), canvasSize.getHeight(), new Size(1000, 1000));
            }
        }

        log("Using Scaling Factor : " + scalingFactor + " for - " + canvasSize + " to reach : " + Size.multiplyBy(canvasSize, scalingFactor));

        return scalingFactor;
    }

    /**
     * Without scaling it returns exportAsBitmap; otherwise it draws at getRequiredScalingFactor,
     * falling back to exportAsBitmap on any failure; the callback is invoked synchronously in
     * every case.
     */
    public void exportAsBitmapWithScale(boolean shouldUseScalingForView, FileIconLoader.OnFileIconLoaderListener callback) {
        if (!shouldUseScalingForView) {
            log("Scale factor is 1, not using scaling in view");

            Bitmap exportedBitmap = exportAsBitmap();
            callback.onFileIconLoadingComplete(exportedBitmap);

            return;
        }

        try {
            // Step 1: Get original dimensions
            int originalWidth = layerContainer.getWidth();
            int originalHeight = layerContainer.getHeight();

            // Step 2: Get the scaling factor to use and calculate new dimensions
            float scalingFactorToUse = getRequiredScalingFactor(new Size(originalWidth, originalHeight));
            float scaledWidth = originalWidth * scalingFactorToUse;
            float scaledHeight = originalHeight * scalingFactorToUse;

            // Step 3: Create bitmap with new dimensions
            Bitmap bmp = Bitmap.createBitmap((int) scaledWidth, (int) scaledHeight, Bitmap.Config.ARGB_8888);

            // Step 4: Setup canvas for drawing
            Canvas c = new Canvas(bmp);

            // Step 5: Prepare the layer for rendering
            layerContainer.layout(0, 0, originalWidth, originalHeight); // At default scale
            c.scale(scalingFactorToUse, scalingFactorToUse);           // Scale the canvas, not the view
            layerContainer.draw(c);                                    // Draw upscaled

            // Step 6: Log details for debugging
            log(" ~~~~~~~~~~\n" +
                    " - scalingFactor : " + scalingFactorToUse);
            log("original Size : " + originalWidth + ", " + originalHeight);
            log("scaled Size : " + scaledWidth + ", " + scaledHeight);
            log(" ~~~~~~~~~~\n\n" +
                    " exportWithScale - done : ");

            callback.onFileIconLoadingComplete(bmp);
        } catch (Error e) {
            log("using backup exportAsBitmap due to Error : " + e);
            e.printStackTrace();

            Bitmap exportedBitmap = exportAsBitmap();
            callback.onFileIconLoadingComplete(exportedBitmap);
        } catch (Exception e) {
            log("using backup exportAsBitmap due to Exception : " + e);
            e.printStackTrace();

            Bitmap exportedBitmap = exportAsBitmap();
            callback.onFileIconLoadingComplete(exportedBitmap);
        }
    }

    /**
     * Writes the editor into its draft folder as an editor-asset PNG and an encoded config.dat;
     * any failure shows a toast and returns false instead of throwing.
     */
    public boolean saveAsDraft() throws Exception {
        log("saveAsDraft : " + isSavingDraftInProgress);
        try {
            isSavingDraftInProgress = true;

            // Step 1: Create directory for drafts or work in progress based on the type
            File draftDirectory = getDraftDirectory();
            draftDirectory.mkdirs();

            // Step 2: Convert editor state (layers, size, etc.) to a JSON object
            JSONObject draftObject = toDraftJsonObject();

            // Step 3: Export the current editor view to a bitmap for preview/thumbnail
            Bitmap bitmap = exportAsBitmap();

            // Step 4: Save the exported bitmap as a PNG file (editor asset)
            File assetFile = new File(draftDirectory, FileIconLoader.changeFileExtensionToEditorAsset("editor.png"));
            FbbUtils.saveBitmapToFile(assetFile, bitmap, Bitmap.CompressFormat.PNG, 100);

            // Step 5: Create configuration file to store layer configurations
            File json = new File(draftDirectory, "config.dat");

            // Step 6: Encrypt the draft object before saving
            String encryptedData = AESHelper.doEncryption(draftObject.toString(), sessionId + "");

            // The in-progress flag is cleared before the config file is written.
            isSavingDraftInProgress = false;

            // Step 7: Update category if it is a work in progress
            if (isWorkInProgress) {
                // Work-in-progress drafts are filed under category 1000 for this session.
                DraftWorkImage.updateCategoryIdToFile(sessionId, 1000);
            }

            // Step 8: Set a flag to reload templates in UI and save the encrypted JSON file
            SelectOwnDraftsAndTemplatesFragment.reloadOwnTemplatesOnShow = true;
            // The result is whether config.dat was saved, after the reload flag was already set.
            return FbbUtils.createAndSaveFile(json.getAbsolutePath(), encryptedData);
        } catch (Exception e) {
            isSavingDraftInProgress = false;
            FbbUtils.showShortToast(parentActivity, "Failed to save as template");
            return false;
        }
    }

    /**
     * Saves an exported image as editable: it adopts the image's id as sessionId first, so the
     * folder and the data match it, then writes config.dat and uniqueId.dat without a preview
     * image.
     */
    public boolean saveAsEditableExportedEditorImage(ExportedEditorImage editableExportedEditorImage) throws Exception {
        log("saveAsEditableExportedEditorImage : " + isSavingDraftInProgress);
        try {
            isSavingDraftInProgress = true;

            sessionId = editableExportedEditorImage.getId();

            // Step 1: Create directory for storing editable templates
            File draftDirectory = getDraftDirectory();
            draftDirectory.mkdirs();

            // Step 2: Convert editor state to JSON object for serialization
            JSONObject draftObject = toDraftJsonObject();

            // Step 3: Create configuration file to store layer configurations
            File json = new File(draftDirectory, "config.dat");

            // Step 4: Encrypt the draft object before saving
            String encryptedData = AESHelper.doEncryption(draftObject.toString(), sessionId + "");

            isSavingDraftInProgress = false;

            // Step 5: Save unique ID to a file for retrieval or reference
            File uniqueId = new File(draftDirectory, "uniqueId.dat");
            FbbUtils.createAndSaveFile(uniqueId.getAbsolutePath(), editableExportedEditorImage.getUniqueId());

            // Step 6: Save the encrypted draft data to the configuration file
            return FbbUtils.createAndSaveFile(json.getAbsolutePath(), encryptedData);
        } catch (Exception e) {
            isSavingDraftInProgress = false;
            return false;
        }
    }


    /**
     * Draft form of the editor state, adding sessionId and isWorkInProgress and using each layer's
     * draft JSON; pencil sketch and default watermark layers are left out.
     */
    protected JSONObject toDraftJsonObject() throws JSONException {
        JSONObject output = new JSONObject();
        output.put("sessionId", sessionId);
        output.put("isWorkInProgress", isWorkInProgress);
        output.put("maxSize", getMaxSize().toJsonObject());
        output.put("size", getSize().toJsonObject());
        output.put("editorSizeType", editorSizeType.toString());
        if (editorLayoutType != null) {
            output.put("editorLayoutType", editorLayoutType.toString());
        }
        output.put("backgroundColor", backgroundColor);
        // Android's JSONObject.put removes the key for a null value, so without a pattern the key
        // is absent and the restore code moves on to the gradient or color.
        output.put("backgroundPattern", backgroundPattern);
        if (selectedEditorAnimationPreset != null) {
            output.put("selectedEditorAnimationPreset", selectedEditorAnimationPreset.toJsonObject());
        }
        output.put("selectedEditorAnimationLastFrameDelay", selectedEditorAnimationLastFrameDelay);
        output.put("selectedEditorAnimationRepeatCount", selectedEditorAnimationRepeatCount);
        if (backgroundGradient != null) {
            output.put("backgroundGradient", backgroundGradient.toJsonObject());
        }

        JSONArray layers = new JSONArray();
        int layerIndex = 0;
        for (Layer layer : getLayers()) {
            if (layer instanceof PencilSketchLayer || layer instanceof DefaultWatermarkLayer) {
                continue;
            }
            layers.put(layerIndex, layer.toDraftJsonObject());
            layerIndex++;
        }
        output.put("layers", layers);
        return output;
    }

    /**
     * Work in progress goes to the draft works folder, finished work to exported images, both
     * named by sessionId.
     */
    public File getDraftDirectory() {
        if (isWorkInProgress) {
            return new File(FbbFileSystem.getDraftWorksDirectory(), sessionId + "");
        } else {
            return new File(FbbFileSystem.getExportedImagesDirectory(), sessionId + "");
        }
    }

    /**
     * Like getDraftDirectory but for a given id, choosing the folder by whether the editor came
     * from a draft template.
     */
    public File getDraftDirectoryFor(long id) {
        if (isFromDraftTemplate) {
            return new File(FbbFileSystem.getDraftWorksDirectory(), id + "");
        } else {
            return new File(FbbFileSystem.getExportedImagesDirectory(), id + "");
        }
    }

    /**
     * Shrinks the seek bar by 48 dp and puts 24 dp minus and plus buttons on either side of it in
     * its parent.
     */
    protected void addPlusAndMinusButtonsToSeekBar(final SeekBar seekbar, View.OnClickListener minusButtonClickListener, View.OnClickListener plusButtonClickListener) {
        ViewGroup layoutRoot = (ViewGroup) seekbar.getParent();
        int seekbarIndex = layoutRoot.indexOfChild(seekbar);

        // Make space for buttons
        {
            ViewGroup.LayoutParams layoutParams = seekbar.getLayoutParams();
            layoutParams.width -= FbbUtils.convertDpToPixels(context, 48);
            seekbar.setLayoutParams(layoutParams);
        }
        // Add plus btn
        View plusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_plus_button, null, false);
        plusButton.setOnClickListener(plusButtonClickListener);
        // The plus button is added first so seekbarIndex still points at the seek bar when the
        // minus button is inserted before it.
        layoutRoot.addView(plusButton, seekbarIndex + 1);
        {
            ViewGroup.LayoutParams layoutParams = plusButton.getLayoutParams();
            layoutParams.width = FbbUtils.convertDpToPixels(context, 24);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            plusButton.setLayoutParams(layoutParams);
        }

        // Add minus btn
        View minusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_minus_button, null, false);
        minusButton.setOnClickListener(minusButtonClickListener);
        layoutRoot.addView(minusButton, seekbarIndex);
        {
            ViewGroup.LayoutParams layoutParams = minusButton.getLayoutParams();
            layoutParams.width = FbbUtils.convertDpToPixels(context, 24);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            minusButton.setLayoutParams(layoutParams);
        }
    }

    public void log(String msg) {
        FbbUtils.log(this.getClass().getSimpleName(), msg);
    }

    public void logError(String msg) {
        FbbUtils.logError(this.getClass().getSimpleName(), msg);
    }

    public void logWarning(String msg) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), msg);
    }

    /**
     * Returns true when the press was used: a selection is cleared, the author panel is collapsed,
     * and a running preview or an open order or manage-layers popup also consumes the press.
     */
    public boolean handleBackPressed() {
        if (getSelectedLayer() != null) {
            // Handling if a layer is selected
            clearSelectedLayer();
            return true;
        } else if (isTouchBlockedForAnimationPreview()) {
            log("isTouchBlockedForAnimationPreview is true");
            return true;
        } else if (isAnimationOrderPopupVisible()) {
            return true;
        } else if (isManageLayerPopupVisible()) {
            return true;
        } else if (isImgTemplatePredefinedSizeImageInCenterMode) {
            handleAuthorInfoFloatingImgViewClick();
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the editor from a draft or exported-image configuration: the helper rescales the
     * stored size, then the background, layers by class name, preset, delay and repeat count are
     * restored.
     */
    public void initializeFromSavedInstanceStateConfiguration() throws JSONException {
        if (savedInstanceStateConfiguration.optBoolean("isFromDraftTemplate", false)) {
            baseDraftTemplateId = savedInstanceStateConfiguration.getLong("sessionId");
            isFromDraftTemplate = true;
            isFromExporedEditorImageTemplate = false;
            // The helper is built only for these two sources; it rescales sizes saved on another
            // screen size.
            draftTemplateHelper = new DraftTemplateHelper(savedInstanceStateConfiguration);
        } else if (savedInstanceStateConfiguration.optBoolean("isFromExportedEditorImageTemplate", false)) {
            baseDraftTemplateId = savedInstanceStateConfiguration.getLong("sessionId");
            isFromExporedEditorImageTemplate = true;
            isFromDraftTemplate = false;
            draftTemplateHelper = new DraftTemplateHelper(savedInstanceStateConfiguration);
        }

        updateRootViewSize(draftTemplateHelper.getEditorSize());
        // Background precedence is pattern, then gradient, then color, matching how the save
        // methods omit a null pattern.
        if (savedInstanceStateConfiguration.has("backgroundPattern")) {
            updateBackgroundPattern(savedInstanceStateConfiguration.getString("backgroundPattern"));
        } else if (savedInstanceStateConfiguration.has("backgroundGradient")) {
            GradientDrawableV2 gradientDrawable = GradientDrawableV2.from(savedInstanceStateConfiguration.getJSONObject("backgroundGradient"));
            updateBackgroundGradient(gradientDrawable);
        } else if (savedInstanceStateConfiguration.has("backgroundColor")) {
            updateBackgroundColor(savedInstanceStateConfiguration.getInt("backgroundColor"));
        }
        try {
            updateBackgroundTypeHint();
        } catch (Exception e) {
            e.printStackTrace();
        }


        JSONArray layerConfigurations = savedInstanceStateConfiguration.getJSONArray("layers");

        Layer.SimpleLayerCallbacks layerCallback = (Layer.SimpleLayerCallbacks) parentActivity;
        for (int i = 0; i < layerConfigurations.length(); i++) {
            JSONObject layerConfiguration = layerConfigurations.getJSONObject(i);
            log("layerConfiguration : " + layerConfiguration);

            // Layers are built by class name; entries without one or with an unknown name are
            // skipped.
            if (layerConfiguration.has("className")) {
                String className = layerConfiguration.getString("className");
                Layer layer = null;
                switch (className) {
                    case "BackgroundFrameLayer":
                        layer = new BackgroundFrameLayer(this, null, layerConfiguration, layerCallback);
                        break;

                    case "ClipArtLayer":
                        layer = new ClipArtLayer(this, null, layerConfiguration, layerCallback);
                        break;

                    case "WebLayer":
                        layer = new WebLayer(this, null, layerConfiguration, layerCallback);
                        break;

                    case "CharacterLayer":
                        layer = new CharacterLayer(this, null, layerConfiguration, layerCallback);
                        break;

                    case "TextLayer":
                        layer = new TextLayer(this, null, layerConfiguration, layerCallback);
                        break;

                    case "WatermarkLayer":
                        layer = new WatermarkLayer(this, null, layerConfiguration, layerCallback);
                        break;

                    case "ImageLayer":
                        layer = new ImageLayer(this, null, layerConfiguration, layerCallback);
                        break;

                    case "TaggedImageLayer":
                        layer = new TaggedImageLayer(this, null, layerConfiguration, layerCallback);
                        break;
                }
                log("Added layer " + layer);
                if (layer != null) {
                    addLayer(layer);
                }
            }
        }

        if (savedInstanceStateConfiguration.has("selectedEditorAnimationPreset")) {
            selectedEditorAnimationPreset = EditorAnimationPreset.from(this, savedInstanceStateConfiguration.getJSONObject("selectedEditorAnimationPreset"));
            if (!(selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
                selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            }
        }

        if (savedInstanceStateConfiguration.has("selectedEditorAnimationLastFrameDelay")) {
            setSelectedEditorAnimationLastFrameDelay(savedInstanceStateConfiguration.optInt("selectedEditorAnimationLastFrameDelay", 2 * 1000));
        }

        if (savedInstanceStateConfiguration.has("selectedEditorAnimationRepeatCount")) {
            setSelectedEditorAnimationRepeatCount(savedInstanceStateConfiguration.optInt("selectedEditorAnimationRepeatCount", 0));
        }
    }

    /**
     * Saves the template form of the state, which carries no draft flags.
     */
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString("editorConfiguration", toJsonObject().toString());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * A template is the same JSON used for saved instance state.
     */
    public JSONObject toTemplate() throws JSONException {
        return toJsonObject();
    }

    /**
     * Returns each plain image layer's bitmap as base64 together with its id, size and
     * orientation; a square image is reported as portrait.
     */
    public JSONArray getImageLayersAsBitmapBase64() throws JSONException
    {
        JSONArray jsonArrImageLayers = new JSONArray();
        for (Layer layer : layers) {
            if (layer.getLayerType() == Layer.LayerType.IMAGE) {
                // Matching the exact class name leaves out subclasses such as TaggedImageLayer.
                if (layer.getClass().getSimpleName().equals(ImageLayer.class.getSimpleName())) {
                    Bitmap bmp = ((ImageLayer) layer).exportAsBitmap();
                    JSONObject obj = new JSONObject();
                    obj.put("layerId", layer.getId());

                    obj.put("bitmapImage", FbbUtils.bitmapToBase64(bmp));
                    obj.put("imageWidth", bmp.getWidth());
                    obj.put("imageHeight", bmp.getHeight());
                    obj.put("imageOrientation", (bmp.getWidth() > bmp.getHeight() ? "landscape" : "portrait"));
                    jsonArrImageLayers.put(obj);
                }
            }
        }

        return jsonArrImageLayers;
    }

    /**
     * Template form of the editor state: size, type, background, animation settings and each
     * layer's template JSON, leaving out default watermark and pencil sketch layers.
     */
    protected JSONObject toJsonObject() throws JSONException
    {
        JSONObject object = new JSONObject();
        object.put("maxSize", getMaxSize().toJsonObject());
        object.put("size", getSize().toJsonObject());
        object.put("editorSizeType", editorSizeType.toString());
        if (editorLayoutType != null) {
            object.put("editorLayoutType", editorLayoutType.toString());
        }
        object.put("backgroundColor", backgroundColor);
        object.put("backgroundPattern", backgroundPattern);
        if (selectedEditorAnimationPreset != null) {
            object.put("selectedEditorAnimationPreset", selectedEditorAnimationPreset.toJsonObject());
        }
        object.put("selectedEditorAnimationLastFrameDelay", selectedEditorAnimationLastFrameDelay);
        object.put("selectedEditorAnimationRepeatCount", selectedEditorAnimationRepeatCount);

        if (backgroundGradient != null) {
            object.put("backgroundGradient", backgroundGradient.toJsonObject());
        }
        JSONArray layersJsonArray = new JSONArray();
        int index = 0;
        for (Layer layer : getLayers()) {
            if (layer instanceof DefaultWatermarkLayer) {
                continue;
            }

            if (layer instanceof PencilSketchLayer) {
                continue;
            }

            layersJsonArray.put(index, layer.toTemplateJsonObject());
            index++;
        }
        object.put("layers", layersJsonArray);
        return object;
    }

    /**
     * The reset tutorial toast shows once per editor instance.
     */
    public void showResetDefaultValueOfLayerOptionTutorialIfRequired()
    {
        if (isResetDefaultValueOfLayerOptionTutorialShown) {
            return;
        }

        isResetDefaultValueOfLayerOptionTutorialShown = true;
        FbbUtils.showLongToast(parentActivity, parentActivity.getResources().getString(R.string.resetDefaultValueOfLayerOptionTutorialTitle));
    }

    public static Boolean isMemeImagesDisabled(Context context)
    {
        return FbbUtils.getBooleanFromSharedPreferences(context, "IS_MEME_IMAGES_DISABLED_STR", false);
    }

    public static void setIsMemeImagesDisabled(Context context, boolean shallBeDisabled) {
        FbbUtils.saveToSharedPreferences(context, "IS_MEME_IMAGES_DISABLED_STR", shallBeDisabled);
    }

    public static Boolean isQuotesDisabled(Context context)
    {
        return FbbUtils.getBooleanFromSharedPreferences(context, "IS_QUOTES_DISABLED_STR", false);
    }

    public static void setIsQuotesDisabled(Context context, boolean shallBeDisabled) {
        FbbUtils.saveToSharedPreferences(context, "IS_QUOTES_DISABLED_STR", shallBeDisabled);
    }

    /**
     * Shows the empty-state view, whose tap opens the same add-item flow as the add button.
     */
    protected void initNoLayersAddedYetView()
    {
        flNoLayersAddedYetContainer = getParentActivity().findViewById(R.id.flNoLayersAddedYetContainer);
        flNoLayersAddedYetContainer.setVisibility(View.VISIBLE);
        flNoLayersAddedYetContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onAddItemButtonClicked();
            }
        });
    }

    protected void hideNoLayersAddedYetView()
    {
        if (flNoLayersAddedYetContainer != null && flNoLayersAddedYetContainer.getVisibility() == View.VISIBLE) {
            flNoLayersAddedYetContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the author panel views and, only for a draft template whose community config loads,
     * shows the floating author icon, loads the profile picture and fills the info area.
     */
    protected void initAuthorInfoFloatingImgView()
    {
        flAuthorInfoContainer = getParentActivity().findViewById(R.id.flAuthorInfoContainer);
        imgAuthorProfilePicture = flAuthorInfoContainer.findViewById(R.id.imgAuthorProfilePicture);
        llAuthorInfoInner = flAuthorInfoContainer.findViewById(R.id.llAuthorInfo);
        imgAuthorProfilePictureFull = flAuthorInfoContainer.findViewById(R.id.imgAuthorProfilePictureFull);

        if (isFromDraftTemplate == false) {
            return;
        } else {
            File baseDraftTemplateConfigFile = CommunityTemplate.getCommunityConfigFile(baseDraftTemplateId);
            baseCommunityTemplate = CommunityTemplate.loadFromConfigFile(baseDraftTemplateConfigFile);
            log("baseCommunityTemplate : " + baseCommunityTemplate);
            if (baseCommunityTemplate == null) {
                return;
            }
        }

        imgAuthorProfilePicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flAuthorInfoContainer.setVisibility(View.VISIBLE);
        flAuthorInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAuthorInfoFloatingImgViewClick();
            }
        });

        baseCommunityTemplate.getProfilePictureAsync(getParentActivity(), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                imgAuthorProfilePicture.setImageBitmap(bitmap);
                imgAuthorProfilePictureFull.setImageBitmap(bitmap);
            }

            @Override
            public void onFileIconLoadingError() {
                // do nothing
            }
        });

        initializeTemplateInfoArea(flAuthorInfoContainer);
    }

    /**
     * Fills the author info area from the template's stored info, hides empty email and phone
     * rows, sets up the custom link, then refreshes the details from the server.
     */
    protected void initializeTemplateInfoArea(View baseView)
    {
        tvDoFollowUserButton          = baseView.findViewById(R.id.tvDoFollowUserButton);
        tvDoUnfollowUserButton        = baseView.findViewById(R.id.tvDoUnfollowUserButton);
        tvAuthorAboutMe               = baseView.findViewById(R.id.tvAuthorAboutMe);
        tvAuthorFollowersInfo         = baseView.findViewById(R.id.tvAuthorFollowersInfo);
        tvTemplateAuthorName          = baseView.findViewById(R.id.tvTemplateAuthorName);
        tvTemplateAuthorEmail         = baseView.findViewById(R.id.tvTemplateAuthorEmail);
        tvTemplateAuthorMobileNumber  = baseView.findViewById(R.id.tvTemplateAuthorMobileNumber);
        tvTemplateCreatedDate         = baseView.findViewById(R.id.tvTemplateCreatedDate);
        tvTemplateDescription         = baseView.findViewById(R.id.tvTemplateDescription);
        tvContactAuthorViaEmail       = baseView.findViewById(R.id.tvContactAuthorViaEmail);
        tvContactAuthorViaPhone       = baseView.findViewById(R.id.tvContactAuthorViaPhone);
        tvOpenCustomLink              = baseView.findViewById(R.id.tvOpenCustomLink);
        tvCommunityTemplateInfoGeneralDescription = baseView.findViewById(R.id.tvCommunityTemplateInfoGeneralDescription);

        JSONObject templateAuthorInfo = baseCommunityTemplate.getAuthorInfo();
        tvTemplateAuthorName.setText(templateAuthorInfo.optString("authorName", ""));
        tvTemplateAuthorEmail.setText(templateAuthorInfo.optString("authorEmail", ""));
        String authorMobileNumber = templateAuthorInfo.optString("authorMobileNumber", "");
        tvTemplateAuthorMobileNumber.setText(authorMobileNumber);
        tvTemplateCreatedDate.setText(baseCommunityTemplate.getCreatedAtFormattedString());
        tvTemplateDescription.setText(templateAuthorInfo.optString("description", ""));
        tvCommunityTemplateInfoGeneralDescription.setText(getCommunityTemplateGeneralMessage(getParentActivity()));

        // A blank email hides both its row and the email contact button.
        if (TextUtils.isEmpty(templateAuthorInfo.optString("authorEmail", "").trim())) {
            View llAuthorEmailParent = (View) tvTemplateAuthorEmail.getParent();
            llAuthorEmailParent.setVisibility(View.GONE);

            tvContactAuthorViaEmail.setVisibility(View.GONE);
        } else {
            tvContactAuthorViaEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FbbUtils.openNewEmailWindowInEmailApplication(getParentActivity(), tvTemplateAuthorEmail.getText().toString().trim().toLowerCase());
                }
            });
        }

        if (TextUtils.isEmpty(authorMobileNumber.trim())) {
            View llAuthorPhoneNumberParent = (View) tvTemplateAuthorMobileNumber.getParent();
            llAuthorPhoneNumberParent.setVisibility(View.GONE);

            tvContactAuthorViaPhone.setVisibility(View.GONE);
        } else {
            tvContactAuthorViaPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        FbbUtils.callToPhoneNo(getParentActivity(), tvTemplateAuthorMobileNumber.getText().toString().trim().toLowerCase());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }

        // The custom link button shows only when button text is configured.
        String customButtonText = getTemplateInfoViewCustomButtonText(parentActivity);
        if (TextUtils.isEmpty(customButtonText)) {
            tvOpenCustomLink.setVisibility(View.GONE);
        } else {
            tvOpenCustomLink.setText(customButtonText);
            tvOpenCustomLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Fills the link's placeholders with the device id and the draft
                        // template's unique id.
                        FbbUtils.openWebsiteInBrowser(
                                getParentActivity(),
                                getTemplateInfoViewCustomButtonLink(parentActivity)
                                        .replace("@deviceUniqueId@", UserRegistrationManager.getInstance(getParentActivity()).getDeviceUniqueId())
                                        .replace("@draftTemplateId@", baseCommunityTemplate.getDraftTemplateUniqueId())
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // GET AUTHOR INFO FROM SERVER
        baseCommunityTemplate.getAuthorInfoFromServer(
            UserRegistrationManager.getInstance(getParentActivity()).getCurrentLoggedInFacebookUserInfo(),
            new CommunityTemplate.GetAuthorInfoFromServerListener() {
                @Override
                public void onAuthorInfoReceived(JSONObject authorInfo) {
                   log("onAuthorInfoReceived : " + authorInfo);

                    // The reply can arrive after the activity is gone, so the views are left alone
                    // then.
                    if (getParentActivity() == null || getParentActivity().isFinishing()) {
                        return;
                    }

                    if (authorInfo == null) {
                        return;
                    }

                    String authorName        = authorInfo.optString("authorName", "").trim();
                    String aboutMe           = authorInfo.optString("aboutMe", "").trim();
                    // The server can hide the phone row even when a number is stored.
                    boolean shallHidePhoneNo = authorInfo.optBoolean("shallHidePhoneNumber", false);
                    int numberOfFollowers    = authorInfo.optInt("numberOfFollowers", 0);
                    if (shallHidePhoneNo) {
                        View llAuthorPhoneNumberParent = (View) tvTemplateAuthorMobileNumber.getParent();
                        llAuthorPhoneNumberParent.setVisibility(View.GONE);
                        tvContactAuthorViaPhone.setVisibility(View.GONE);
                    }

                    // With no followers the label becomes invisible but keeps its space.
                    if (numberOfFollowers > 0) {
                        tvAuthorFollowersInfo.setText(numberOfFollowers + " followers");
                        tvAuthorFollowersInfo.setVisibility(View.VISIBLE);
                    } else {
                        tvAuthorFollowersInfo.setVisibility(View.INVISIBLE);
                    }

                    if (!TextUtils.isEmpty(authorName)) {
                        tvTemplateAuthorName.setText(authorName);
                    }

                    if (!TextUtils.isEmpty(aboutMe)) {
                        SpannableString s = new SpannableString(aboutMe);
                        // Web links in the about text become tappable.
                        Linkify.addLinks(s, Linkify.WEB_URLS);
                        tvAuthorAboutMe.setText(s);
                        tvAuthorAboutMe.setMovementMethod(LinkMovementMethod.getInstance());
                        tvAuthorAboutMe.setLinksClickable(true);
                    }

                    // Follow buttons are hidden when viewing one's own template; otherwise the
                    // state 1 means already following.
                    if (authorInfo.optBoolean("isSameUser")) {
                        tvDoFollowUserButton.setVisibility(View.GONE);
                        tvDoUnfollowUserButton.setVisibility(View.GONE);
                    } else {
                        if (authorInfo.optInt("isFollowedByUser", 0) == 1) {
                            tvDoUnfollowUserButton.setVisibility(View.VISIBLE);
                            tvDoFollowUserButton.setVisibility(View.GONE);
                        } else {
                            tvDoFollowUserButton.setVisibility(View.VISIBLE);
                            tvDoUnfollowUserButton.setVisibility(View.GONE);
                        }

                        tvDoUnfollowUserButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Following needs a logged-in account; otherwise a dialog offers
                                // the login callback.
                                if (UserRegistrationManager.getInstance(getParentActivity()).isConnectedWithFacebook() == false) {
                                    FbbUtils.createSimpleAlertDialog(
                                            getParentActivity(),
                                            "Please Login Via Facebook",
                                            "You need to create an account using Facebook Login to use this feature.",
                                            true,
                                            "Login", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    parentListener.onLoginToFacebookToContinueClicked();
                                                }
                                            },
                                            "Cancel", null).show();
                                    return;
                                }

                                getParentActivity().showProgressDialog("Unfollowing", "Just a moment...");
                                // The buttons swap only on success, while the activity is alive.
                                baseCommunityTemplate.doUnfollowAuthor(UserRegistrationManager.getInstance(getParentActivity()).getCurrentLoggedInFacebookUserInfo(), new CommunityTemplate.DoUnfollowAuthorListener() {
                                    @Override
                                    public void onUserUnfollowingDone() {
                                        // The buttons swap only on success and only while the
                                        // activity is alive. On failure the progress dialog is
                                        // dismissed and the error is shown.
                                        if (getParentActivity() != null && !getParentActivity().isFinishing()) {
                                            getParentActivity().dismissProgressDialog();
                                            tvDoUnfollowUserButton.setVisibility(View.GONE);
                                            tvDoFollowUserButton.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onUserUnfollowingFailed(String error) {
                                        if (getParentActivity() != null && !getParentActivity().isFinishing()) {
                                            getParentActivity().dismissProgressDialog();
                                            FbbUtils.showShortToast(getParentActivity(), "Failed to unfollow : " + error);
                                        }
                                    }
                                }) ;
                            }
                        });
                        tvDoFollowUserButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (UserRegistrationManager.getInstance(getParentActivity()).isConnectedWithFacebook() == false) {
                                    FbbUtils.createSimpleAlertDialog(
                                            getParentActivity(),
                                            "Please Login Via Facebook",
                                            "You need to create an account using Facebook Login to use this feature.",
                                            true,
                                            "Login", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    parentListener.onLoginToFacebookToContinueClicked();
                                                }
                                            },
                                            "Cancel", null).show();
                                    return;
                                }

                                getParentActivity().showProgressDialog("Following", "Just a moment...");
                                baseCommunityTemplate.doFollowAuthor(UserRegistrationManager.getInstance(getParentActivity()).getCurrentLoggedInFacebookUserInfo(), new CommunityTemplate.DoFollowAuthorListener() {
                                    @Override
                                    public void onUserFollowingDone() {
                                        if (getParentActivity() != null && !getParentActivity().isFinishing()) {
                                            getParentActivity().dismissProgressDialog();
                                            tvDoUnfollowUserButton.setVisibility(View.VISIBLE);
                                            tvDoFollowUserButton.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onUserFollowingFailed(String error) {
                                        if (getParentActivity() != null && !getParentActivity().isFinishing()) {
                                            getParentActivity().dismissProgressDialog();
                                            FbbUtils.showShortToast(getParentActivity(), "Failed to follow : " + error);
                                        }
                                    }
                                }) ;
                            }
                        });
                    }
                }

                @Override
                public void onAuthorInfoNotFound() {
                    log("onAuthorInfoNotFound : ");
                }

                @Override
                public void onAuthorInfoFailed(String errorMessage) {
                    log("onAuthorInfoFailed : " + errorMessage);
                }
            }
        );
    }

    /**
     * Toggles between a 40 dp half-transparent icon at the right and a full-screen panel with a
     * dark translucent backdrop, then flips the mode flag.
     */
    protected void handleAuthorInfoFloatingImgViewClick()
    {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) flAuthorInfoContainer.getLayoutParams();
        if (isImgTemplatePredefinedSizeImageInCenterMode) {
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.width = FbbUtils.convertDpToPixels(getParentActivity(), 40);
            layoutParams.height = FbbUtils.convertDpToPixels(getParentActivity(), 40);
            flAuthorInfoContainer.setAlpha(0.5f);
            llAuthorInfoInner.setVisibility(View.GONE);
        } else {
            DisplayMetrics displayMetrics = FbbApplication.getDeviceScreenInfo();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = displayMetrics.widthPixels;
            layoutParams.height = displayMetrics.heightPixels;
            llAuthorInfoInner.setVisibility(View.VISIBLE);
            flAuthorInfoContainer.setAlpha(1);
            flAuthorInfoContainer.setBackgroundColor(Color.argb(100, 3, 3, 3));
        }
        isImgTemplatePredefinedSizeImageInCenterMode = (!isImgTemplatePredefinedSizeImageInCenterMode);
        flAuthorInfoContainer.setLayoutParams(layoutParams);
    }

    /**
     * Marking the editor as work in progress clears the shared instance, and an exported image
     * supplies the session id.
     */
    public void setWorkInProgress(boolean isWorkInProgress, ExportedEditorImage exportedEditorImage) {
        this.isWorkInProgress = isWorkInProgress;

        if (isWorkInProgress == true) {
            sharedInstance = null; // RESET AFTER THIS POINT
        }

        if (exportedEditorImage != null) {
            this.sessionId = exportedEditorImage.getId();
        }
    }

    public boolean isWorkInProgress() {
        return isWorkInProgress;
    }

    public boolean hasBaseDraftTemplate() {
        return baseDraftTemplateId > 0;
    }

    /**
     * Returns a fixed 2000.
     */
    public static int getCustomDelayWhenMakingShapeOfLayerFromConfiguration(Context context)
    {
        return 2000;
    }

    /**
     * Collage layouts that addLayoutTypeLayers turns into empty image layers splitting the canvas.
     */
    public static enum EditorLayoutType
    {
        P, // portrait media with full screen
        P_1X_1X, // portrait media with full screen split to two media one above another
        P_1X_1X_1X, // portrait media with full screen split to three media one above another
        L, // landscape media with full screen
        L_2X; // landscape media with full screen split to two media one next to another

        @Override
        public String toString()
        {
            return this.name().toUpperCase();
        }

        /**
         * Null and unknown names map to null.
         */
        public static EditorLayoutType from(String string)
        {
            if (string == null) return null;
            switch (string)
            {
                case "P":
                    return EditorLayoutType.P;
                case "P_1X_1X":
                    return EditorLayoutType.P_1X_1X;
                case "P_1X_1X_1X":
                    return EditorLayoutType.P_1X_1X_1X;
                case "L":
                    return EditorLayoutType.L;
                case "L_2X":
                    return EditorLayoutType.L_2X;
                default:
                    return null;
            }
        }

        public EditorSizeType getEditorSizeType()
        {
            switch (this)
            {
                case P:
                case P_1X_1X:
                case P_1X_1X_1X:
                    return EditorSizeType.PORTRAIT;
                default:
                    return EditorSizeType.PORTRAIT;
            }
        }

        /**
         * Loads the layout's preview PNG from the bundled assets, or returns null on failure.
         */
        public Bitmap getPreviewImage(Context context)
        {
            String previewImageAssetPath = "editor/layoutTypes/collages/" + this.name() + ".png";
            Bitmap previewImage = null;
            try
            {
                previewImage = BitmapFactory.decodeStream(context.getAssets().open(previewImageAssetPath));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return previewImage;
        }

        /**
         * With a 1080x1620 canvas, P_1X_1X places two layers at y 0 and 810, P_1X_1X_1X places
         * three at y 0, 540 and 1080, and L_2X places two at x 0 and 540; each layer after the
         * first reuses the first layer's size.
         */
        public void addLayoutTypeLayers(Editor editor)
        {
            Size fullLayerSize = editor.getSize();
            switch (this)
            {
                case P:
                case L:
                    break;
                case P_1X_1X:
                {
                    Size spiltedLayer1Size = new Size(fullLayerSize.getWidth(), fullLayerSize.getHeight() / 2);
                    Size spiltedLayer2Size = new Size(fullLayerSize.getWidth(), fullLayerSize.getHeight() / 2);
                    ImageLayer splittedMediaLayer1 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    Size maxSizeForElementView = splittedMediaLayer1.calculateMaxSizeForElementView(spiltedLayer1Size);
                    splittedMediaLayer1.updateElementViewSize(maxSizeForElementView);
                    splittedMediaLayer1.setPosition(new Point(0, 0));
                    ImageLayer splittedMediaLayer2 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    splittedMediaLayer2.updateElementViewSize(maxSizeForElementView);
                    splittedMediaLayer2.setPosition(new Point(0, spiltedLayer2Size.getHeight()));
                    editor.addLayer(splittedMediaLayer1);
                    editor.addLayer(splittedMediaLayer2);
                    break;
                }
                case P_1X_1X_1X:
                {
                    Size spiltedLayer1Size = new Size(fullLayerSize.getWidth(), fullLayerSize.getHeight() / 3);
                    Size spiltedLayer2Size = new Size(fullLayerSize.getWidth(), fullLayerSize.getHeight() / 3);
                    Size spiltedLayer3Size = new Size(fullLayerSize.getWidth(), fullLayerSize.getHeight() / 3);
                    ImageLayer splittedMediaLayer1 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    Size maxSizeForElementView = splittedMediaLayer1.calculateMaxSizeForElementView(spiltedLayer1Size);
                    splittedMediaLayer1.updateElementViewSize(maxSizeForElementView);
                    splittedMediaLayer1.setPosition(new Point(0, 0));
                    ImageLayer splittedMediaLayer2 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    splittedMediaLayer2.updateElementViewSize(maxSizeForElementView);
                    splittedMediaLayer2.setPosition(new Point(0, spiltedLayer2Size.getHeight()));
                    ImageLayer splittedMediaLayer3 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    splittedMediaLayer3.updateElementViewSize(maxSizeForElementView);
                    splittedMediaLayer3.setPosition(new Point(0, 2 * spiltedLayer3Size.getHeight()));
                    editor.addLayer(splittedMediaLayer1);
                    editor.addLayer(splittedMediaLayer2);
                    editor.addLayer(splittedMediaLayer3);
                    break;
                }
                case L_2X:
                {
                    Size spiltedLayer1Size = new Size(fullLayerSize.getWidth() / 2, fullLayerSize.getHeight());
                    Size spiltedLayer2Size = new Size(fullLayerSize.getWidth() / 2, fullLayerSize.getHeight());
                    ImageLayer splittedMediaLayer1 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    Size maxSizeForElementView = splittedMediaLayer1.calculateMaxSizeForElementView(spiltedLayer1Size);
                    splittedMediaLayer1.updateElementViewSize(maxSizeForElementView);
                    splittedMediaLayer1.setPosition(new Point(0, 0));
                    ImageLayer splittedMediaLayer2 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    splittedMediaLayer2.updateElementViewSize(maxSizeForElementView);
                    splittedMediaLayer2.setPosition(new Point(spiltedLayer2Size.getWidth(), 0));
                    editor.addLayer(splittedMediaLayer1);
                    editor.addLayer(splittedMediaLayer2);
                    break;
                }
            }
        }

        public static Bitmap getDefaultBitmapForImageLayer(final Editor editor)
        {
            return null;
        }
    }

    /**
     * Scales sizes stored in a draft template to fit this editor's max size.
     */
    public class DraftTemplateHelper
    {
        /**
         * Both ratios default to 1.0, which convert methods apply when no rescaling is needed or
         * set-up failed.
         */
        private double widthRatio = 1.0d;

        private double heightRatio = 1.0d;

        /**
         * Null for template and fresh editors.
         */
        JSONObject draftTemplateConfiguration;

        public DraftTemplateHelper(JSONObject draftTemplateConfiguration)
        {
            super();
            this.draftTemplateConfiguration = draftTemplateConfiguration;
            try
            {
                this.initializeRatios();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Compares the current max size with the saved one; if they differ, both ratios become the
         * smaller of current max size over saved canvas size, keeping the aspect ratio.
         */
        private void initializeRatios() throws JSONException
        {
            if (draftTemplateConfiguration == null)
            {
                this.widthRatio = 1.0;
                this.heightRatio = 1.0;
                return;
            }
            Size maxSize = getMaxSize();
            Size maxSizeFromConfiguration = Size.from(draftTemplateConfiguration.getJSONObject("maxSize"));
            Size sizeFromConfiguration = Size.from(draftTemplateConfiguration.getJSONObject("size"));
            if (maxSize.equals(maxSizeFromConfiguration))
            {
                this.widthRatio = 1.0;
                this.heightRatio = 1.0;
                return;
            }
            // With a current max of 1080x1600 and a saved size of 720x1000 the ratios are 1.5 and
            // 1.6, so both become 1.5.
            this.widthRatio = (double) maxSize.getWidth() * 1.0 / (double) sizeFromConfiguration.getWidth();
            this.heightRatio = (double) maxSize.getHeight() * 1.0 / (double) sizeFromConfiguration.getHeight();
            this.widthRatio = this.heightRatio = Math.min(this.widthRatio, this.heightRatio);
        }

        /**
         * Text sizes scale by the width ratio, which equals the height ratio after set-up.
         */
        public int convertTextSizeUsingRatio(int textSize)
        {
            return (int) (((double) textSize) * this.widthRatio);
        }

        public int convertWidthUsingRatio(int width)
        {
            return (int) (((double) width) * this.widthRatio);
        }

        public int convertHeightUsingRatio(int height)
        {
            return (int) (((double) height) * this.heightRatio);
        }

        public Size convertSizeUsingRatio(Size size)
        {
            return new Size(convertWidthUsingRatio(size.getWidth()), convertHeightUsingRatio(size.getHeight()));
        }

        /**
         * The saved canvas size times the ratio; 720x1000 at 1.5 gives 1080x1500.
         */
        public Size getEditorSize() throws JSONException
        {
            return this.convertSizeUsingRatio(Size.from(draftTemplateConfiguration.getJSONObject("size")));
        }
    }

    /**
     * Holds the same key texts that the GIF delay and cache limit methods spell as literals.
     */
    private static class Constants
    {
        static final String NORMAL_GIF_FRAME_DELAY = "NORMAL_GIF_FRAME_DELAY";

        static final String LAST_GIF_FRAME_DELAY = "LAST_GIF_FRAME_DELAY";

        static final String THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY = "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY";
    }
}
