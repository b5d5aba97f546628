package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectOwnDraftsAndTemplatesFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.CustomEditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.EditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.DraftWorkImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.AESHelper;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.GradientDrawableV2;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Editor {

    public static final String SHALL_USE_LAYER_TYPE_SOFTWARE_FOR_WEBVIEW = "SHALL_USE_LAYER_TYPE_SOFTWARE_FOR_WEBVIEW";
    public static final String IS_ANIMATION_REPEAT_COUNT_ENABLED = "IS_ANIMATION_REPEAT_COUNT_ENABLED";
    public static final String IS_MADE_USING_MTM_ENABLED_IN_PDF_EXPORT = "IS_MADE_USING_MTM_ENABLED_IN_PDF_EXPORT";
    public static final String IS_EXPORT_AS_MP4_ENABLED = "IS_EXPORT_AS_MP4_ENABLED";
    public static final String EDITOR_CANVAS_SCALING_TO_USE = "EDITOR_CANVAS_SCALING_TO_USE";
    public static final String EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS = "EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS";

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

    public static Boolean isExportAsMp4Enabled(Context context) {
        if (!FbbApplication.isAndroidLollipop5_0OrGreater) {
            return false;
        }
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_EXPORT_AS_MP4_ENABLED, false);
    }

    public static void setIsExportAsMp4Enabled(Context context, boolean value) {
        FbbUtils.saveToSharedPreferences(context, IS_EXPORT_AS_MP4_ENABLED, Boolean.valueOf(value));
    }

    public boolean isTransparentBackground() {
        return backgroundColor == Color.TRANSPARENT && backgroundPattern == null;
    }

    private Bitmap exportAsBitmapUsingDrawingCache() {
        layerContainer.setDrawingCacheEnabled(true);
        // The cache bitmap is copied because disabling the cache on the next line may release it.
        Bitmap bmp = Bitmap.createBitmap(layerContainer.getDrawingCache());
        layerContainer.setDrawingCacheEnabled(false);
        log("exportAsBitmapUsingDrawingCache using drawing cache : " + bmp + " || " + bmp.getByteCount());
        return bmp;
    }

    public Bitmap exportAsBitmapForTemporaryUse(float scalingFactor) {
        int originalWidth = layerContainer.getWidth();
        int originalHeight = layerContainer.getHeight();

        // Truncating casts can drop a pixel at the right or bottom edge, e.g. 333 * 1.5 = 499.5
        // becomes 499. A factor that gives 0 for either side makes createBitmap throw.
        int newWidth = (int) (originalWidth * scalingFactor);
        int newHeight = (int) (originalHeight * scalingFactor);

        Bitmap bmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        // The view is laid out at its own size and the canvas is scaled instead, so the layers
        // keep their on-screen positions and are only rendered larger.
        layerContainer.layout(0, 0, originalWidth, originalHeight);
        c.scale(scalingFactor, scalingFactor);
        layerContainer.draw(c);

        return bmp;
    }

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

    public Size getExpectedHighDefinitionImageSize() {
        Size expectedSize = Size.from(layerContainer);

        float scalingFactor = getRequiredScalingFactor(expectedSize);
        return Size.multiplyBy(expectedSize, scalingFactor);
    }

    public static void setRequiredScalingFactor(Context context, float requiredScalingFactor) {
        FbbUtils.saveToSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE, requiredScalingFactor);
    }

    /**
     * Returns how much the editor canvas is upscaled for high-definition export. For example
     * 500x500 gives 3.0, or 1500x1500, and 2000x1000 gives 1.25, or 2500x1250.
     */
    public float getRequiredScalingFactor(Size designedEditorImageSize) {
        // A saved non-zero factor always wins over the size table; 0.0f means "not set", so
        // storing 0 restores the automatic choice.
        float savedScalingFactor = FbbUtils.getFloatFromSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE, 0.0f);
        if (savedScalingFactor != 0.0f) {
            return savedScalingFactor;
        }

        // Smaller editor sizes get a larger scaling factor
        float scalingFactor = 1.25f;

        // The checks run from large to small and each later match overwrites the earlier one, so
        // the smallest band that fits wins. Both sides must be within the limit: 1200x400 gets
        // 2.0, while 1600x400 gets 1.5.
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
     * Returns the factor a GIF canvas is drawn at; it is 1 unless the canvas is larger than the
     * target box for its file-size band.
     */
    public float getScalingFactorForGifCanvas(Size canvasSize, long fileSize) {
        float scalingFactor = 1f;

        // A non-zero saved value overrides the size and file-size rules, so 0.0f is the "not set"
        // marker and can never be stored as a real factor.
        float savedScalingFactor = FbbUtils.getFloatFromSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS, 0.0f);
        if (savedScalingFactor != 0.0f) {
            return savedScalingFactor;
        }

        // Picks a target box from the file size: under 5000 caps at 1400x1400, over 15000 caps at
        // 900x900, and the range in between caps at 1000x1000. Exactly 5000 or 15000 falls into
        // the middle band.
        if (fileSize < 5 * 1000) {
            if (canvasSize.getWidth() > 1400 || canvasSize.getHeight() > 1400) {
                scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(canvasSize.getWidth(), canvasSize.getHeight(), new Size(1400, 1400));
            }
        } else if (fileSize > 3 * (5 * 1000)) {
            // Same rule as the other bands but capped at 900x900, so canvases with the largest
            // file sizes are rendered smallest; canvases already within 900 on both sides keep
            // factor 1.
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
     * Writes the preview PNG and the encrypted config into the session directory. Errors are
     * swallowed: a toast is shown and false is returned.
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

            // The in-progress flag is cleared before the files are written, so it no longer covers
            // the final write to config.dat.
            isSavingDraftInProgress = false;

            // Step 7: Update category if it is a work in progress
            if (isWorkInProgress) {
                DraftWorkImage.updateCategoryIdToFile(sessionId, 1000);
            }

            // Step 8: Set a flag to reload templates in UI and save the encrypted JSON file
            SelectOwnDraftsAndTemplatesFragment.reloadOwnTemplatesOnShow = true;
            boolean output = FbbUtils.createAndSaveFile(json.getAbsolutePath(), encryptedData);
            return output;
        } catch (Exception e) {
            isSavingDraftInProgress = false;
            FbbUtils.showShortToast(parentActivity, "Failed to save as template");
            return false;
        }
    }

    /**
     * Re-saves an exported image under its own id; this overwrites sessionId, which decides the
     * directory and the encryption key below. No preview bitmap is written here.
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
            // The result of this write is ignored; only the config write decides the return value.
            FbbUtils.createAndSaveFile(uniqueId.getAbsolutePath(), editableExportedEditorImage.getUniqueId());

            // Step 6: Save the encrypted draft data to the configuration file
            boolean saveOutput = FbbUtils.createAndSaveFile(json.getAbsolutePath(), encryptedData);
            return saveOutput;
        } catch (Exception e) {
            isSavingDraftInProgress = false;
            return false;
        }
    }


    protected JSONObject toDraftJsonObject() throws JSONException {
        JSONObject output = new JSONObject();
        output.put("sessionId", sessionId);
        output.put("isWorkInProgress", isWorkInProgress);
        output.put("maxSize", getMaxSize().toJsonObject());
        output.put("size", getSize().toJsonObject());
        output.put("editorSizeType", editorSizeType.toString());
        output.put("editorLayoutType", editorLayoutType.toString());
        output.put("backgroundColor", backgroundColor);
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
            // Pencil sketch and default watermark layers are never saved. The separate counter
            // keeps the array free of gaps when layers are skipped.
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
     * The directory is chosen by isWorkInProgress, whereas getDraftDirectoryFor below chooses by
     * isFromDraftTemplate.
     */
    public File getDraftDirectory() {
        if (isWorkInProgress) {
            return new File(FbbFileSystem.getDraftWorksDirectory(), sessionId + "");
        } else {
            return new File(FbbFileSystem.getExportedImagesDirectory(), sessionId + "");
        }
    }

    public File getDraftDirectoryFor(long id) {
        if (isFromDraftTemplate) {
            return new File(FbbFileSystem.getDraftWorksDirectory(), id + "");
        } else {
            return new File(FbbFileSystem.getExportedImagesDirectory(), id + "");
        }
    }

    /**
     * The minus button is inserted at the seekbar's old index after the plus button, which pushes
     * the seekbar one step right and gives the order minus, seekbar, plus.
     */
    protected void addPlusAndMinusButtonsToSeekBar(final SeekBar seekbar, View.OnClickListener minusButtonClickListener, View.OnClickListener plusButtonClickListener) {
        ViewGroup layoutRoot = (ViewGroup) seekbar.getParent();
        int seekbarIndex = layoutRoot.indexOfChild(seekbar);

        // Make space for buttons
        {
            ViewGroup.LayoutParams layoutParams = seekbar.getLayoutParams();
            // Shrinks the seekbar by 48dp, the combined width of the two 24dp buttons. This only
            // works when the width is a fixed pixel value; MATCH_PARENT or WRAP_CONTENT are
            // negative constants and would become other invalid values.
            layoutParams.width -= FbbUtils.convertDpToPixels(context, 48);
            seekbar.setLayoutParams(layoutParams);
        }
        // Add plus btn
        View plusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_plus_button, null, false);
        plusButton.setOnClickListener(plusButtonClickListener);
        // Inserting at seekbarIndex + 1 puts the plus button right after the seekbar. The layout
        // params come from addView, because the view was inflated without a parent.
        layoutRoot.addView(plusButton, seekbarIndex + 1);
        {
            ViewGroup.LayoutParams layoutParams = plusButton.getLayoutParams();
            layoutParams.width = (int) FbbUtils.convertDpToPixels(context, 24);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            plusButton.setLayoutParams(layoutParams);
        }

        // Add minus btn
        View minusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_minus_button, null, false);
        minusButton.setOnClickListener(minusButtonClickListener);
        layoutRoot.addView(minusButton, seekbarIndex);
        {
            ViewGroup.LayoutParams layoutParams = minusButton.getLayoutParams();
            layoutParams.width = (int) FbbUtils.convertDpToPixels(context, 24);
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

    FrameLayout layerContainer;

    Context context;
    FbbAppCompatActivity parentActivity;

    JSONObject savedInstanceStateConfiguration;
    EditorSizeType editorSizeType;
    EditorLayoutType editorLayoutType;
    protected long sessionId;
    protected long baseDraftTemplateId;
    protected boolean isFromDraftTemplate;
    protected boolean isFromExporedEditorImageTemplate;
    protected boolean isWorkInProgress;

    public boolean isSavingDraftInProgress = false;
    protected int backgroundColor = Color.WHITE;
    protected String backgroundPattern = null;
    protected GradientDrawableV2 backgroundGradient = null;
    EditorAnimationPreset selectedEditorAnimationPreset;
    int selectedEditorAnimationRepeatCount = 0;
    int selectedEditorAnimationLastFrameDelay = 2000;
    DraftTemplateHelper draftTemplateHelper;

    boolean isImgTemplatePredefinedSizeImageInCenterMode = false;

    /**
     * Returns true when the back press was consumed. Checks run in order, so a selected layer is
     * cleared before any popup or preview state is looked at.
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
     * Rebuilds the editor from saved JSON. If neither template flag is set, draftTemplateHelper
     * keeps its earlier value, and if that is null the next call throws.
     */
    public void initializeFromSavedInstanceStateConfiguration() throws JSONException {
        if (savedInstanceStateConfiguration.optBoolean("isFromDraftTemplate", false)) {
            baseDraftTemplateId = savedInstanceStateConfiguration.getLong("sessionId");
            isFromDraftTemplate = true;
            isFromExporedEditorImageTemplate = false;
            draftTemplateHelper = new DraftTemplateHelper(savedInstanceStateConfiguration);
        } else if (savedInstanceStateConfiguration.optBoolean("isFromExportedEditorImageTemplate", false)) {
            baseDraftTemplateId = savedInstanceStateConfiguration.getLong("sessionId");
            isFromExporedEditorImageTemplate = true;
            isFromDraftTemplate = false;
            draftTemplateHelper = new DraftTemplateHelper(savedInstanceStateConfiguration);
        }

        updateRootViewSize(draftTemplateHelper.getEditorSize());
        // Only one background source is restored, in the order pattern, gradient, colour, even
        // when the JSON holds several.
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

            // Entries without a className, or with a class name not listed, are skipped silently.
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
            // Non-custom presets reapply their ordering to all layers, so this must run after the
            // layers have been added above.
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
}
