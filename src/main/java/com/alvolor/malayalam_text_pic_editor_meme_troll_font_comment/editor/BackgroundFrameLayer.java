/*
 * Shows a background frame picture as an image layer, keeping the frame record next to the
 * inherited file path and writing it into the layer's JSON. The layer is built either from a frame
 * directly or from saved JSON, where the two parse hooks rebuild the frame from its category id
 * and filename, set filePath and call updateThumbnail. updateThumbnail loads the bitmap through
 * FileIconLoader and, while the view still has its default size, fits the layer to full width and
 * then to full height. The change-image and duplicate controls are hidden, so the frame cannot be
 * swapped or copied from its panels.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.BackgroundFramesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrame;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrameCategory;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFrameLayer  extends ImageLayer{

    /**
     * Source frame. toJsonObject serialises it, and updateThumbnail falls back to its file when
     * filePath is empty or points to a missing file.
     */
    protected BackgroundFrame backgroundFrame;


    /**
     * The parent starts with filePath set to the frame's absolute file path.
     */
    public BackgroundFrameLayer(Editor editor, BackgroundFrame backgroundFrame, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, backgroundFrame.getFile().getAbsolutePath(), simpleLayerCallbacks);
        this.backgroundFrame = backgroundFrame;
    }

    public BackgroundFrameLayer(Editor editor, JSONObject layerConfiguration, JSONObject templateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, layerConfiguration, templateConfiguration, simpleLayerCallbacks);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }

    /**
     * Asks FileIconLoader for its HIGH thumbnail preset rather than the PX_512 preset used by clip
     * art layers.
     */
    protected Size getDefaultBitmapSize() {
        return FileIconLoader.THUMBNAIL_SIZE.HIGH;
    }

    protected void updateThumbnail() {
        File file = null;

        // Prefer the inherited filePath, which may point at a draft payload, and use the frame's
        // own file only when no path is set. With neither, nothing is loaded.
        if(!TextUtils.isEmpty(filePath)){
            file = getFile();
        }else if(this.backgroundFrame!=null) {
            file = this.backgroundFrame.getFile();
        }

        log("updateThumbnail in BgFrameLayer : "+file);

        if(file==null){
            return;
        }

        // A path that does not exist on disk, such as a draft payload file that was never written,
        // falls back to the frame's file.
        if(!file.exists()){
            file = this.backgroundFrame.getFile();
        }

        new FileIconLoader(context, file, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // The view still has exactly DEFAULT_SIZE only while the layer has not been sized
                // yet. Only then is it fitted to the canvas.
                if (elementView.getHeight() == DEFAULT_SIZE.height && elementView.getWidth() == DEFAULT_SIZE.getWidth()) {
                    // The height fit is queued 25 ms after the width fit (500 ms, then 525 ms), so
                    // it runs second and has the last say on position and size.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPositionAndSizeToUseFullWidth();
                        }
                    }, 500);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPositionAndSizeToUseFullHeight();
                        }
                    }, 525);
                }

                BackgroundFrameLayer.this.bitmap = bitmap;
                removeImageIconIfNoImageIsSelected();
                elementView.setImageBitmap(bitmap);
            }

            @Override
            public void onFileIconLoadingError() {
                // A failed load clears the view instead of leaving an earlier image in place.
                elementView.setImageBitmap(null);
                log("onFileIconLoadingError in "+"BackgroundFrameLayer");
            }
        }, true, getDefaultBitmapSize()).executeOnPreferredExecutor();
    }


    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }

        JSONObject layerConfiguration = savedInstanceStateConfiguration;

        // Without a backgroundFrame key, the layer keeps what the parent parsed and still reports
        // success.
        if (layerConfiguration.has("backgroundFrame")) {
            JSONObject rs = layerConfiguration.getJSONObject("backgroundFrame");
            BackgroundFrameCategory category = BackgroundFramesManager.getInstance(editor.parentActivity).
                    getBackgroundFrameCategory(rs.getLong("backgroundFrameCategoryId"));
            this.backgroundFrame = new BackgroundFrame(rs.getString("filename"), category);
            // filePath first points at the frame file. With a base draft template it is redirected
            // to this layer's payload file in that draft's directory. If that payload is missing,
            // updateThumbnail reverts to the frame file.
            filePath = this.backgroundFrame.getFile().getAbsolutePath();
            if(editor.hasBaseDraftTemplate()){
                File file = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename());
                filePath = file.getAbsolutePath();
            }
            updateThumbnail();
        }

        return true;
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) {
            return false;
        }

        JSONObject layerConfiguration = this.templateConfiguration;

        // Unlike the saved-state path, a template always points at the frame file itself and never
        // at a draft payload.
        if (layerConfiguration.has("backgroundFrame")) {
            JSONObject rs = layerConfiguration.getJSONObject("backgroundFrame");
            BackgroundFrameCategory category = BackgroundFramesManager.getInstance(editor.parentActivity).
                    getBackgroundFrameCategory(rs.getLong("backgroundFrameCategoryId"));
            this.backgroundFrame = new BackgroundFrame(rs.getString("filename"), category);
            filePath = this.backgroundFrame.getFile().getAbsolutePath();
            updateThumbnail();
        }
        return true;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject layerConfiguration = super.toJsonObject();
        // Both parse hooks read backgroundFrameCategoryId and filename back from this nested
        // object.
        layerConfiguration.put("backgroundFrame", backgroundFrame.toJsonObject());
        return layerConfiguration;
    }

}
