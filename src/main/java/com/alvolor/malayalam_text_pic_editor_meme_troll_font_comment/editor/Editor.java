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

public class Editor {

    public interface EditorCallbacks {
        void onAddItemButtonClicked();

        void onRemoveDefaultWatermarkClicked();

        void onExportToDiskButtonClicked();

        void onExportAsTemplateButtonClicked();

        void onExportAsDraftButtonClicked();

        void onLoginToFacebookToContinueClicked();

        void onExportToDiskHDButtonClicked();

        void onExportAsGifImageButtonClicked();
        void onExportAsGifImageDone(File file, Bitmap thumbBitmap, Size thumbSize);
        void onExportAsGifImageFailed(String message);

        void onExportAsMp4VideoButtonClicked();
        void onExportAsMp4VideoDone(File file, Size thumbSize);
    }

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

    private static final int DIFFERENCE_TO_GRAVITY_CALCULATION = 350;

    // Root View
    protected FrameLayout.LayoutParams rootViewLayoutParams;
    ZoomLayout rootView;

    // Render layer
    FrameLayout layerContainer;

    // Size Setup screen
    EasyDialog commonOptionsPopup;
    SegmentedGroup sgAspectRatio;
    protected LinearLayout llEditorCommonOptionsDialogView = null;
    protected SeekBar sbWidth = null;
    protected String selectedAspectRatio = null;
    protected SeekBar sbHeight = null;

    // Background Options Setup
    EasyDialog backgroundOptionsPopup;
    protected LinearLayout llEditorBackgroundOptionsDialogView = null;

    protected static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    protected int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    protected String backgroundPattern = null;
    protected GradientDrawableV2 backgroundGradient = null;

    // Animation Screen
    ArrayList<Integer> allEditorAnimationDelays;
    ArrayList<EditorAnimationPreset> allEditorAnimationPresets;
    AnimationOrderRecyclerAdapter animationOrderRecyclerAdapter;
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
    long totalAnimationDuration;
    int selectedEditorAnimationRepeatCount = 0;
    int selectedEditorAnimationLastFrameDelay = 2000;
    boolean isAnimationPreviewRunning = false;
    boolean isSetAnimationIndexDoneAtLeaseOnce = false;
    boolean isRendingForGif = false;
    boolean continueBitmapRecording = false;
    boolean isStopCachingDone = false;
    Bitmap lastGifFrameBitmap = null;
    int maxNumberOfThreads = 0;
    int currentThreadIndex = 0;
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
    ArrayList<Layer> layersToShowInAnimationOrderRecyclerView;
    ArrayList<Layer> layersToShowInManageLayerRecyclerView;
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
    Size maxSize;

    protected View llAuthorInfoInner;
    protected FrameLayout flAuthorInfoContainer;
    protected View flNoLayersAddedYetContainer;


    View imgGoBackFromManageLayerButton;
    protected boolean isFromDraftTemplate;
    protected boolean isFromExporedEditorImageTemplate;
    protected boolean isWorkInProgress;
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

    public Editor(Activity _parentActivity, ZoomLayout _rootView, Template _templateToUse, JSONObject _savedInstanceStateConfiguration, EditorSizeType _editorSizeType, EditorLayoutType _editorLayoutType, EditorLayoutPreset _editorLayoutPreset, int _parentStickerPackId, long _stickerItemIdToEdit, FrameLayout _buttonPanel, FrameLayout _floatingOverlayLayerButtonPanel, Size _forcedScreenSize, EditorCallbacks _parentListener) {
        sharedInstance = this;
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

        addDefaultWatermarkLayer();

        initNoLayersAddedYetView();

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

        initAuthorInfoFloatingImgView();

        if (draftTemplateHelper == null) {
            draftTemplateHelper = new DraftTemplateHelper(null);
        }

        isResetDefaultValueOfLayerOptionTutorialShown = false;
    }


    protected void initializeFromTemplate() throws JSONException {
        template.setUpWithEditor(this);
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
            Layer layer = template.getLayerAt(i, (Layer.SimpleLayerCallbacks) parentActivity);
            Layer layerObj_elementView = layer;
            if (layerObj_elementView != null) {
                addLayer(layerObj_elementView);
            }
        }



        if (template.hasEditorAnimationPreset()) {
            selectedEditorAnimationPreset = EditorAnimationPreset.from(this, template.gasEditorAnimationPreset());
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

    public void hideDefaultWatermarkLayerIfNecessary() {
        if (UserRegistrationManager.getInstance(context).isWatermarkHiddenForDevice()) {
            log("Hiding default watermark layer");
            defaultWatermarkLayer.hideFromEditor();
            llButtonPanelRemoveDefaultWatermarkButton.setVisibility(View.GONE);
        }
    }

    protected void addLayoutTypeLayersIfRequired() {
        if (editorLayoutType != null) {
            editorLayoutType.addLayoutTypeLayers(this);
        }
    }

    protected void addBaseBitmapAsLayerIfRequired() {
        if (editorSizeType != EditorSizeType.CUSTOM) {
            return;
        }
        log("addBaseBitmapAsLayerIfRequired : " + editorSizeType.baseImageFilePath);
        ImageLayer baseLayer = new ImageLayer(this, editorSizeType.baseImageFilePath, editorSizeType.baseBitmap, (Layer.SimpleLayerCallbacks) parentActivity);
        addLayer(baseLayer);
        log("Setting size of base Layer : " + getSize());
        baseLayer.updateElementViewSize(getSize());
    }

    protected void initializeRootView() {
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);
        rootViewLayoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();

        if (editorLayoutPreset != null) {
            editorLayoutPreset.initEditor(this);
        } else if (editorSizeType == EditorSizeType.LANDSCAPE) {
            setSelectedAspectRatio("4:3");
        } else if (editorSizeType == EditorSizeType.CUSTOM) {
            Size scaledSize = FileIconLoader.getScaledSizeForBitmap(editorSizeType.baseBitmap, new Size(rootView.getWidth(), rootView.getHeight()));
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

        rootView.setOnMotionEventUpListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelectedLayer();
            }
        });
    }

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

    public enum EditorSizeType {
        PORTRAIT, LANDSCAPE, CUSTOM;

        public Bitmap baseBitmap;
        public String baseImageFilePath;

        @Override
        public String toString() {
            return name().toUpperCase();
        }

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
}
