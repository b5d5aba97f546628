package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.widgets.zoomablelayout.ZoomLayout;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.BitmapForGif;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.EditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Editor {

    FbbAppCompatActivity parentActivity; Context context; ZoomLayout rootView; FrameLayout layerContainer;
    ArrayList<Layer> layers; DefaultWatermarkLayer defaultWatermarkLayer;
    Layer selectedLayer;
    protected FrameLayout.LayoutParams rootViewLayoutParams;
    Size size; Size maxSize;
    protected LinearLayout llButtonPanelControls;
    FrameLayout floatingOverlayLayerButtonPanel;
    Bitmap lastGifFrameBitmap = null;
    int compressionQuality = 100;
    int selectedEditorAnimationLastFrameDelay = 2000;

    public File saveGifToTempFolder(ArrayList<BitmapForGif> bitmapForGifs, Size size, GifEncoder gifEncoder, EditorAnimationPreset animatorSet) {
        try {
            // The compression quality is put in the file name. A timestamp is appended afterwards,
            // so repeated exports in the cache folder get distinct names.
            String uglyGifFileName = "editor_" + compressionQuality + "_" ;
            String gifFileName = FbbUtils.replaceIllegalCharsInFileName(uglyGifFileName) + "_" + FbbUtils.getCurrentTimestamp() ;
            File gifFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()), gifFileName + ".gif");
                log("Gif File save path : " + gifFile.getAbsolutePath());
            String savePath = gifFile.getAbsolutePath();

            // The encoder must be initialised before any encodeFrame call and closed after the
            // last one, so that the file at savePath is complete.
            gifEncoder.init(size.getWidth(), size.getHeight(), savePath, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
            int TOTAL_FRAMES = bitmapForGifs.size();
            int LAST_FRAME_EVENLY_DIVISIBLE_BY = 400;
            int normalDelay = getNormalGifFrameDelay();

            {
                // Add the final frame as the first frame
                BitmapForGif lastBitmapForGif = bitmapForGifs.get(bitmapForGifs.size() - 1);
                lastBitmapForGif.loadBitmapFromFileIfNecessary();
                // The final frame is encoded twice: once here as the opening frame and again by
                // the hold loop below. The copy is encoded so the original bitmap stays available
                // for that hold loop and for lastGifFrameBitmap. An empty list throws
                // IndexOutOfBoundsException here, which the catch turns into a null return.
                gifEncoder.encodeFrame(lastBitmapForGif.bitmap.copy(lastBitmapForGif.bitmap.getConfig(), true), normalDelay );
                    log("Added final frame as first");
            }

            int currentFrame = 0;
            for(BitmapForGif bitmapForGif : bitmapForGifs) {
                // Null entries and frames whose bitmap could not be loaded are skipped. The index
                // still advances so the progress checkpoints stay aligned with list positions.
                if (bitmapForGif == null) { currentFrame++; continue; }
                bitmapForGif.loadBitmapFromFileIfNecessary();
                if (bitmapForGif.bitmap == null) { currentFrame++; continue; }
                gifEncoder.encodeFrame(bitmapForGif.bitmap, normalDelay );

                // Integer division sets the 85% point at the middle frame. For example, 10 frames
                // report 85% at index 5.
                if (currentFrame == bitmapForGifs.size() / 2) {
                    // 85% Progress
                    getParentActivity().runOnUiThread(new Runnable() {public void run() { getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 85); }});
                } else if (currentFrame == bitmapForGifs.size() / 1.5 ) {
                    getParentActivity().runOnUiThread(new Runnable() {public void run() { getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 95); }});
                }

                currentFrame++;
                // Every bitmap except the last is recycled once encoded. The last one must survive
                // because the hold loop re-encodes it and lastGifFrameBitmap keeps a reference to
                // it.
                if (currentFrame != bitmapForGifs.size()) { bitmapForGif.bitmap.recycle(); }
            }

            int lastFrameDelay = getSelectedEditorAnimationLastFrameDelay();
            // The last-frame hold is split into whole 400 ms frames. For example, a 2000 ms delay
            // gives 5 frames of 400 ms, while 1000 ms gives 2 frames and drops the 200 ms
            // remainder. Any delay under 400 adds no hold frames.
            for (int i = 0; i < lastFrameDelay / LAST_FRAME_EVENLY_DIVISIBLE_BY; i++) {
                    log("Encoding last frame : " + i);
                // If the last entry is null or its bitmap failed to load, this throws. The catch
                // then reports the failure and the method returns null.
                gifEncoder.encodeFrame(bitmapForGifs.get(bitmapForGifs.size() - 1).bitmap, LAST_FRAME_EVENLY_DIVISIBLE_BY);
            }

            lastGifFrameBitmap =  bitmapForGifs.get(bitmapForGifs.size() - 1).bitmap;

            gifEncoder.close();

                log("created gif : " + gifFile.getAbsolutePath());

            return gifFile;

        }
        catch (Exception e) {
            // Any failure, including an empty frame list, is reported and produces a null return
            // rather than a file. The encoder is not closed on this path.
            ExceptionManager.processCaughtException(context, e, "Gif Export Failed During Encode");
        } return null;
    }

    public static String getPasswordToUseForDataBackup (Context context) {
        // When no password has been stored, the current locale language string is returned.
        return FbbUtils.getStringFromSharedPreferences(
                context, "PASSWORD_TO_USE_FOR_DATA_BACKUP",
                CustomFontLanguage.getLocaleLanguage().toString());
    }

    public static void setPasswordToUseForDataBackup (Context context, String value) {
        FbbUtils.saveToSharedPreferences(context,
                "PASSWORD_TO_USE_FOR_DATA_BACKUP", value);
    }

    public static String getCommunityTemplateGeneralMessage(Context context) {
        return FbbUtils.getStringFromSharedPreferences(context,
                "COMMUNITY_TEMPLATE_GENERAL_MESSAGE",
                "Community templates are shared by other users of our app. Sharing is caring");}

    public static void setCommunityTemplateGeneralMessage(Context context, String message) {
        FbbUtils.saveToSharedPreferences(context,
                "COMMUNITY_TEMPLATE_GENERAL_MESSAGE",
                message); }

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

    public static JSONArray getEnabledWebLayers (Context context) {
        // When the stored text is not valid JSON, the error is printed and null is returned, so
        // callers must handle null.
        try { return new JSONArray(
                FbbUtils.getStringFromSharedPreferences(context,
                "ENABLED_WEB_LAYERS",
                "[" +
                "{" +
                "\"title\":\"Chart\",\"description\":\"Add Pie/Line/Bar Chart\",\"uniqueName\":\"pie_chart\",\"iconImageUrl\":\"https://cdn.example/web_layers/pie_chart_icon.png\"" +
                "}" +
                "]")); } catch (JSONException e) {e.printStackTrace();} return null;}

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

    public int getNormalGifFrameDelay() { return FbbUtils.getIntFromSharedPreferences(getParentActivity(), "NORMAL_GIF_FRAME_DELAY", 40); }

    public static void setNormalGifFrameDelay(Context context, int value) {
        FbbUtils.saveToSharedPreferences(context, "NORMAL_GIF_FRAME_DELAY", value); }

    public int getThreadIndexLimitForCachingBitmapInMemory() {
        int value = FbbUtils.getIntFromSharedPreferences(getParentActivity(), "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY", 0);
        // The result is the stored value, or 0 when the key is unset.
        if (value!=0) return value;
        return 0;
    }

    public static void setThreadIndexLimitForCachingBitmapInMemory(Context context, int value) {
        FbbUtils.saveToSharedPreferences(context, "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY", value); }

    public static void setLastGifFrameDelay(Context context, int value) {
        // This writes to the same key as setNormalGifFrameDelay, so it changes the per-frame delay
        // rather than the last-frame hold.
        FbbUtils.saveToSharedPreferences(context, "NORMAL_GIF_FRAME_DELAY", value); }

    public Layer duplicateLayer (Layer layer) {
        try {
            Layer duplicatedLayer = null;

            // Watermark, background frame and pencil sketch layers cannot be duplicated, and the
            // method returns null for them.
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
                // The copy is shifted 50 px up and left so it does not sit exactly on the
                // original. Each coordinate is clamped at 0, and values already at or below 0 are
                // left unchanged. For example, (30, 200) becomes (0, 150).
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

    public ClipArtLayer duplicateLayer (ClipArtLayer layer) throws JSONException {
        JSONObject layerJSON = layer.toTemplateJsonObject();
        ClipArtLayer duplicatedLayer = new ClipArtLayer(this, null, layerJSON, (Layer.SimpleLayerCallbacks) parentActivity);
        // The copy is rebuilt from the template JSON, so it would carry the source layer's id. A
        // new id keeps getLayerById lookups unambiguous.
        duplicatedLayer.generateNewId();
        // The bitmap is copied rather than shared, so recycling or editing one layer's bitmap
        // cannot affect the other.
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

    public void addLayer (Layer layer) {
        if (hasFramedLayer()) {
            // The last list slot is always kept above added layers. When a framed layer exists,
            // the slot below it is kept as well, so a new layer goes just beneath those top
            // entries. With an empty list, index -1 throws.
            addLayer(layer, layers.size() - 2);
        } else {
            addLayer(layer, layers.size() - 1);
        }

        // The default watermark does not count as user content, so adding it keeps the empty-state
        // view visible.
        if (!(layer instanceof DefaultWatermarkLayer)) { hideNoLayersAddedYetView(); }
    }

    public void addLayer(Layer layer, int index) {
            log("addLayer (" + index + ") : (" + layers.size() + ") " + (layers.size() - index));
        layers.add(index, layer);
        // The view is inserted at the same index as the list entry. This keeps z-order in the
        // container matching the order of the layers list, so both must always change together.
        layerContainer.addView(layer.getRootView(), index);
    }

    public int getIndexOfLayer(Layer layer) {
        return layers.indexOf(layer);
    }

    public void removeLayer (Layer layer) {
        // The layer is removed from both the list and the container so the two stay in sync.
        layers.remove(layer);
        layerContainer.removeView(layer.getRootView());
    }

    public ArrayList<Layer> getLayers() {  return layers; }

    public ArrayList<Layer> getReOrderableLayers() {
        ArrayList<Layer> reOrderableLayers = new ArrayList<>();
        for (Layer layer : layers) {
            // Background frames and the default watermark keep fixed positions and are left out of
            // reordering.
            if (layer instanceof BackgroundFrameLayer || layer instanceof DefaultWatermarkLayer) {
                continue;
            } else {
                reOrderableLayers.add(layer);
            }
        }

        return reOrderableLayers;
    }

    public ArrayList<Layer> getAnimatableLayers() {
        ArrayList<Layer> animatableLayers = new ArrayList<>();
        for (Layer layer : layers) {
            if (layer instanceof DefaultWatermarkLayer) {   continue;  } else {  animatableLayers.add(layer); }
        }
        Collections.sort(animatableLayers, new Comparator<Layer>() {
            // The comparator uses subtraction, so it is only correct while the animation indexes
            // are small enough not to overflow int. The sort is stable, so equal indexes keep
            // their layer order.
            @Override public int compare(Layer t1, Layer t2) { return (t1.getAnimationIndex() - t2.getAnimationIndex());}
        });
        return animatableLayers;
    }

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

    protected void updateRootViewSize(Size size) {
        this.size = size;
        rootViewLayoutParams.width = size.getWidth();
        rootViewLayoutParams.height = size.getHeight();

            // The logged threshold of 200 differs from the 350 actually used below. Only the
            // condition below decides the gravity.
            log("updateRootViewSize " + size.getHeight() + "," + getMaxSize().getHeight() + " ,, " + (size.getHeight() < getMaxSize().getHeight() - 200));

        // A canvas more than 350 px shorter than the maximum height is centred. Taller canvases
        // are pinned to the top and centred horizontally.
        if (size.getHeight() < getMaxSize().getHeight() - 350) {
                log("Setting to CENTER ");
            rootViewLayoutParams.gravity = Gravity.CENTER;
        } else {
                log("Setting to CENTER Gravity.TOP|Gravity.CENTER_HORIZONTAL");
            rootViewLayoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        }

        rootView.setLayoutParams(rootViewLayoutParams);
        onRootViewSizeChanged();
    }

    protected void onRootViewSizeChanged() {
        // The default watermark is repositioned only when it exists, is visible and no longer fits
        // inside the resized canvas.
        if (defaultWatermarkLayer == null) { return; }
        if(defaultWatermarkLayer.isHidden()) { return; }
        if(defaultWatermarkLayer.isCompletelyInsideEditor()){ return;}
        defaultWatermarkLayer.adjustPositionToFitInsideEditor();
    }

    public void setSelectedLayer(final Layer layer) {
        // The previous selection is cleared first, so at most one layer is ever selected.
        clearSelectedLayer();
        this.selectedLayer = layer;
        selectedLayer.setSelected(true);
        llButtonPanelControls.setVisibility(View.INVISIBLE);

        // While a layer is selected, the other non-framed layers stop taking clicks so touches
        // reach the selection. Framed layers keep their clickability. All other layers are also
        // dimmed slightly.
        for (Layer l : layers) {if (l!=null) { if (!l.isFramedLayer()) { l.getRootView().setClickable(false); } l.getRootView().setAlpha(0.94f); } }
        selectedLayer.getRootView().setClickable(true);
        selectedLayer.getRootView().setAlpha(1f);
        // The tutorial is delayed 100 ms and shown only if the layer is still selected by then, so
        // a quick change of selection skips it.
        new Handler().postDelayed(new Runnable() { @Override public void run() { try{ if (layer != null) { if (layer.isSelected) { layer.showTutorialsIfNecessary(); } } } catch (Exception e) { e.printStackTrace(); } } }, 100);

        floatingOverlayLayerButtonPanel.setVisibility(View.VISIBLE);
        updateFloatingOverlayButtonPanelBasedOnSelectedLayer();

    }

    public boolean hasSelectedLayer() {return selectedLayer!=null; }

    public void clearSelectedLayer() {
        // This undoes the click blocking and dimming applied in setSelectedLayer.
        for (Layer layer : layers) { if (layer!=null) { if (!layer.isFramedLayer()) { layer.getRootView().setClickable(true); } layer.getRootView().setAlpha(1f); } }

        if (selectedLayer!=null) { selectedLayer.setSelected(false); selectedLayer = null; }
        llButtonPanelControls.setVisibility(View.VISIBLE);
        hideFloatingOverlayLayerButtonPanel();

    }

    public Layer getSelectedLayer() { return selectedLayer; }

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
}
