/*
 * An image layer whose picture comes from a TaggedImage model. Its JSON form carries that model
 * under "taggedImage", both when saved and when restored. The restore paths rebuild the model and
 * derive the layer's file path from it. Its button setup hides image replacement and shows
 * duplication.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.graphics.Bitmap;
import android.view.View;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TaggedImageLayer extends ImageLayer {

    protected TaggedImage taggedImage;

    public TaggedImageLayer(Editor editor, TaggedImage taggedImage, SimpleLayerCallbacks simpleLayerCallbacks) {
        // The path is read from the tagged image before the field is set, so during the super
        // constructor taggedImage is still null.
        super(editor, taggedImage.getAvailableFullSizeImageFile().getAbsolutePath(), simpleLayerCallbacks);

        this.taggedImage = taggedImage;
    }

    public TaggedImageLayer(Editor editor, JSONObject savedInstanceStateConfiguration, JSONObject templateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, savedInstanceStateConfiguration, templateConfiguration, simpleLayerCallbacks);
    }

    public TaggedImageLayer(Editor editor, JSONObject savedInstanceStateConfiguration, JSONObject templateConfiguration, Bitmap screenShotBitmap, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, savedInstanceStateConfiguration, templateConfiguration, screenShotBitmap, simpleLayerCallbacks);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        // Forces both duplicate controls visible whatever the base class chose.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // The change-image button is hidden because the picture is bound to the tagged image.
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }


        JSONObject layerConfiguration = savedInstanceStateConfiguration;
        if (layerConfiguration.has("taggedImage")) {
            // A saved state without "taggedImage" keeps whatever path the base parse set. With a
            // base draft template, the draft directory's payload file replaces the tagged image's
            // original file.
            taggedImage = TaggedImage.from(layerConfiguration.getJSONObject("taggedImage"));
            filePath = taggedImage.getOriginalImageFile().getAbsolutePath();
            if (editor.hasBaseDraftTemplate()) {
                filePath = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), this.getDraftPayloadFilename()).getAbsolutePath();
            }
            log("layerConfiguration setting new taggedImage file path : " + filePath);
        }
        return true;
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) {
            return false;
        }
        JSONObject layerConfiguration = templateConfiguration;
        if (layerConfiguration.has("taggedImage")) {
            taggedImage = TaggedImage.from(layerConfiguration.getJSONObject("taggedImage"));
            // Template restores use the tagged image's available full-size file and skip the draft
            // override used for saved states.
            filePath = taggedImage.getAvailableFullSizeImageFile().getAbsolutePath();
            log("layerConfiguration setting new taggedImage file path : " + filePath);
        }
        return true;
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        // taggedImage must be set here, since its JSON is nested under the same key the two parse
        // methods read back.
        jsonObject.put("taggedImage", taggedImage.toJsonObject());

        return jsonObject;
    }
}
