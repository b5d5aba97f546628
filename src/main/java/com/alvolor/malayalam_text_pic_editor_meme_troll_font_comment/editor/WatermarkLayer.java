/*
 * An image layer used as a watermark, drawn at a fixed 0.9 opacity. Its thumbnail is loaded
 * asynchronously from filePath through FileIconLoader. Its button panel hides image replacement
 * and sketching but keeps duplication. When a saved state is restored, the path is re-read,
 * redirected to a draft payload if one applies, and the thumbnail is reloaded.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.alvolor.boilerplate.media.FileIconLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkLayer extends ImageLayer {
    public WatermarkLayer(Editor editor, String filePath, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, filePath, simpleLayerCallbacks);
    }

    public WatermarkLayer(Editor editor, JSONObject savedInstanceStateConfiguration, JSONObject templateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, savedInstanceStateConfiguration, templateConfiguration, simpleLayerCallbacks);
        log("New WatermarkLayer " + savedInstanceStateConfiguration);
    }

    @Override
    protected void updateThumbnail() {
        // TextUtils.isEmpty is true for null as well as an empty path, so a layer without a file
        // skips loading entirely.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        // Opacity is reset to 0.9 on every thumbnail refresh, overriding any value restored or
        // chosen earlier.
        selectedOpacity = 0.9f;
        this.getElementView().setAlpha(selectedOpacity);
        FileIconLoader fileIconLoader = new FileIconLoader(context,getFile(), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // The view is sized from the bitmap only while it still has the default size, so a
                // watermark the user has already resized keeps its size when the image reloads.
                if (elementView.getHeight() == DEFAULT_SIZE.height && elementView.getWidth() == DEFAULT_SIZE.getWidth()) {
                    setElementViewSizeBasedOnBitmap(bitmap);
                }
                WatermarkLayer.this.bitmap=bitmap;
                WatermarkLayer.this.removeImageIconIfNoImageIsSelected();
                elementView.setImageBitmap(bitmap);
            }

            @Override
            public void onFileIconLoadingError() {
                // On failure the view is left empty rather than keeping a stale image.
                elementView.setImageBitmap(null);
                log("onFileIconLoadingError in WatermarkLayer");
            }
        }, true, FileIconLoader.THUMBNAIL_SIZE.PX_400);
        fileIconLoader.executeOnPreferredExecutor();
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
        // The popup duplicate button is hidden while the panel's duplicate button is shown, so
        // duplication stays reachable from one place.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llButtonPanelDoSketchOnImageButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }

        JSONObject layerConfiguration = savedInstanceStateConfiguration;
        if (layerConfiguration.has("filePath")) {
            // With a base draft template, the stored path is replaced by the draft directory's
            // payload file. updateThumbnail then reloads the image from the final path.
            filePath = layerConfiguration.getString("filePath");
            if (editor.hasBaseDraftTemplate()) {
                filePath = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), this.getDraftPayloadFilename()).getAbsolutePath();
            }
            updateThumbnail();
        }
        return true;
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }
}
