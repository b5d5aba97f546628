/*
 * Shows a clip art picture as an image layer, keeping the ClipArt record next to the inherited
 * file path. The layer is built from a ClipArt or from saved JSON, where the saved-state and
 * template hooks rebuild the ClipArt from its category id and filename, set filePath and call
 * updateThumbnail. updateThumbnail loads the bitmap through FileIconLoader and, while the view
 * still has its default size, sizes the view from the bitmap. The change-image buttons are hidden
 * and duplication stays enabled. Templates store the same JSON as full saves.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArt;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtLayer extends ImageLayer{

    /**
     * Source clip art. updateThumbnail falls back to its file, and toJsonObject writes it under
     * clipArt.
     */
    protected ClipArt clipArt;

    public ClipArtLayer(Editor editor, ClipArt clipArt, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, clipArt.getFile().getAbsolutePath(), simpleLayerCallbacks);
        this.clipArt = clipArt;
    }

    public ClipArtLayer(Editor editor, JSONObject layerConfiguration, JSONObject templateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, layerConfiguration, templateConfiguration, simpleLayerCallbacks);
        log("New ClipArtLayer "+layerConfiguration);
    }

    /**
     * Asks for the loader's PX_512 preset instead of the HIGH preset used by background frames.
     */
    protected Size getDefaultBitmapSize() {
        return FileIconLoader.THUMBNAIL_SIZE.PX_512;
    }

    protected void updateThumbnail() {

        File file = null;

        // Prefer filePath, which may point at a draft payload. Fall back to the clip art's file
        // when the path is empty or the file is missing on disk. With neither, nothing loads.
        if(!TextUtils.isEmpty(filePath)){
            file = getFile();
        }else if(this.clipArt!=null) {
            file = this.clipArt.getFile();
        }

        if(file==null){
            return;
        }

        if(!file.exists()){
            file = this.clipArt.getFile();
        }

        // Effectively final copy for the error callback's log message, because file may be
        // reassigned above.
        final File finalFile = file;
        new FileIconLoader(context, file, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // Only a view still at DEFAULT_SIZE is sized from the bitmap; any other size is
                // left as it is.
                if (elementView.getHeight() == DEFAULT_SIZE.height && DEFAULT_SIZE.getWidth() == elementView.getWidth()) {
                    setElementViewSizeBasedOnBitmap(bitmap);
                }
                ClipArtLayer.this.bitmap = bitmap;
                removeImageIconIfNoImageIsSelected();
                elementView.setImageBitmap(bitmap);
            }

            @Override
            public void onFileIconLoadingError() {
                // A failed load clears the image.
                elementView.setImageBitmap(null);
                log("onFileIconLoadingError in "+"clipArt : "+ filePath +","+finalFile);
            }
        }, true, getDefaultBitmapSize()).executeOnPreferredExecutor();
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }


    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        llButtonPanelChangeImageButton.setVisibility(View.GONE);

    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if(!super.parseSavedInstanceStateConfiguration()){
            return false;
        }
        JSONObject layerConfiguration = this.savedInstanceStateConfiguration;
        if (layerConfiguration.has("clipArt")) {
            JSONObject rs = layerConfiguration.getJSONObject("clipArt");
            ClipArtCategory category = ClipArtsManager.getInstance(editor.parentActivity).getClipArtCategory(rs.getLong("clipArtCategoryId"));
            this.clipArt = new ClipArt(rs.getString("filename"), category);
            filePath = this.clipArt.getFile().getAbsolutePath();
            // With a base draft template, filePath points at this layer's payload in that draft's
            // directory. If that file is missing, updateThumbnail reverts to the clip art file.
            if(editor.hasBaseDraftTemplate()){
                File file = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename());
                filePath = file.getAbsolutePath();
            }
            log("layerConfiguration setting new clipArt file path : " + filePath);
            updateThumbnail();
        }
        return true;
    }

    /**
     * Templates reuse the full JSON, so parseTemplateConfiguration finds the clipArt key that
     * toJsonObject writes.
     */
    @Override
    protected JSONObject toTemplateJsonObject() throws JSONException {
        return toJsonObject();
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if(!super.parseTemplateConfiguration()){
            return false;
        }
        JSONObject layerConfiguration = this.templateConfiguration;
        // Templates use the clip art file directly, without the draft payload redirect.
        if (layerConfiguration.has("clipArt")) {
            JSONObject rs = layerConfiguration.getJSONObject("clipArt");
            ClipArtCategory category = ClipArtsManager.getInstance(editor.parentActivity).getClipArtCategory(rs.getLong("clipArtCategoryId"));
            clipArt = new ClipArt(rs.getString("filename"), category);
            filePath = clipArt.getFile().getAbsolutePath();
            log("layerConfiguration setting new clipArt file path : " + filePath);
            updateThumbnail();
        }
        return true;
    }


    @Override
    protected JSONObject toJsonObject() throws JSONException{
        JSONObject layerConfiguration = super.toJsonObject();
        // Both parse hooks read clipArtCategoryId and filename back from this nested object.
        layerConfiguration.put("clipArt", clipArt.toJsonObject());
        return layerConfiguration;
    }


}
