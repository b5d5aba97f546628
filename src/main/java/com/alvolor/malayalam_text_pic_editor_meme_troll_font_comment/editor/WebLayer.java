/*
 * An ImageLayer that also carries two JSON objects, a type-info object and a config object, and
 * that replaces its image file together with the config through updateWebLayerConfig. Its control
 * setup hides the duplicate, change-image and inline choose-image actions. It adds an edit-config
 * button that calls the same onDoubleTap callback a double tap would. The thumbnail is reloaded
 * through FileIconLoader and delivered by callback. toJsonObject writes both objects under the
 * keys that the two parse overrides read back, so saved and templated layers restore them.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLayer extends ImageLayer {

    public JSONObject getWebLayerTypeInfo() {
        return webLayerTypeInfo;
    }

    public JSONObject getWebLayerConfig() {
        return webLayerConfig;
    }

    /**
     * Within this class these are assigned only by the imageName constructor, updateWebLayerConfig
     * and the two parse overrides; the JSON constructors pass the objects up without storing them
     * here.
     */
    protected JSONObject webLayerTypeInfo;
    protected JSONObject webLayerConfig;
    /**
     * Null until initializeButtonPanelControls_EditWebConfigButton inflates it.
     */
    protected View llButtonPanelEditWebConfigButton;

    public WebLayer(Editor editor, JSONObject webLayerTypeInfo, JSONObject webLayerConfig, String imageName,
                    SimpleLayerCallbacks simpleLayerCallbacks) {
        // The fields are assigned after super returns, so anything the ImageLayer constructor runs
        // still sees them as null.
        super(editor, imageName, simpleLayerCallbacks);
        this.webLayerTypeInfo = webLayerTypeInfo;
        this.webLayerConfig = webLayerConfig;
    }

    public WebLayer(Editor editor, JSONObject webLayerTypeInfo, JSONObject webLayerConfig, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        // Unlike the imageName constructor, this one does not store the two JSON objects itself.
        super(editor, webLayerTypeInfo, webLayerConfig, simpleLayerCallbacks);
    }


    public WebLayer(Editor editor, JSONObject webLayerTypeInfo, JSONObject webLayerConfig, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, webLayerTypeInfo, webLayerConfig, bitmap, simpleLayerCallbacks);
    }


    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        // Both the popup's duplicate icon and the panel's duplicate button are hidden, so a web
        // layer offers no duplicate action from either place.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // Needs llLayerButtonPanelControls to already hold at least one child, since addView at
        // index 1 throws IndexOutOfBoundsException on an empty group.
        initializeButtonPanelControls_EditWebConfigButton();
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    protected void initializeButtonPanelControls_EditWebConfigButton() {
        // Inflated with a null parent, so layout_ attributes on the layout's root are ignored and
        // the view gets default params when added.
        llButtonPanelEditWebConfigButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_edit_config_button, null);
        // Index 1 puts the button right after the first existing control.
        llLayerButtonPanelControls.addView(llButtonPanelEditWebConfigButton, 1);

        llButtonPanelEditWebConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button and a double tap on the layer both end in onDoubleTap with this
                // layer, so the host handles them the same way.
                simpleLayerCallbacks.onDoubleTap(WebLayer.this);
            }
        });
    }


    /**
     * Replaces the config, points the layer at the new image file and reloads it with auto-resize
     * on, so the layer's size follows the new bitmap.
     */
    public void updateWebLayerConfig(JSONObject webLayerConfig, String imageName) {
        this.webLayerConfig = webLayerConfig;
        setFilePath(imageName);
        updateThumbnail(true);
    }


    protected void updateThumbnail(final boolean shallAutoResizeLayer) {
        // With no file path nothing is loaded and the current image stays.
        if ((TextUtils.isEmpty(filePath)))
            return;

        log("updateThumbnail in WebLayer : " + filePath);


        // The bitmap arrives through the listener below rather than as a return value, so
        // updateThumbnail returns before the view changes.
        FileIconLoader fileIconLoader = new FileIconLoader(context, getFile(), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // Resizing comes before setting the image so the view already has the new bitmap's
                // size when it is drawn.
                if(shallAutoResizeLayer)
                    setElementViewSizeBasedOnBitmap(bitmap);
                WebLayer.this.bitmap = bitmap;
                elementView.setImageBitmap(bitmap);
            }

            @Override
            public void onFileIconLoadingError() {
                // On failure the view is cleared but the bitmap field keeps the previous bitmap.
                elementView.setImageBitmap(null);
                log("onFileIconLoadingError in ImageLayer : " + filePath);
            }
        }, true, getDefaultBitmapSize());

        fileIconLoader.executeOnPreferredExecutor();
    }


    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration())
            return false;

        JSONObject layerSavedInstanceConfiguration = this.savedInstanceStateConfiguration;
        // getJSONObject throws JSONException when a key is missing or not an object, so a saved
        // state without these keys fails with an exception instead of returning false.
        this.webLayerTypeInfo = layerSavedInstanceConfiguration.getJSONObject("webLayerTypeInfo");
        this.webLayerConfig = layerSavedInstanceConfiguration.getJSONObject("webLayerConfig");

        return true;
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration())
            return false;

        JSONObject imageLayerTemplateConfiguration = this.templateConfiguration;
        // Same keys as the saved-state path and toJsonObject, read here from the template
        // configuration.
        this.webLayerTypeInfo = imageLayerTemplateConfiguration.getJSONObject("webLayerTypeInfo");
        this.webLayerConfig = imageLayerTemplateConfiguration.getJSONObject("webLayerConfig");

        return true;
    }


    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();

        // Hidden, so the inline choose-image action is not offered on this layer.
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }


    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject objJsonObject = super.toJsonObject();
        // org.json removes a key when put is given null, so a null object is saved without its key
        // and the parse overrides would then throw on reload.
        objJsonObject.put("webLayerTypeInfo", webLayerTypeInfo);
        objJsonObject.put("webLayerConfig", webLayerConfig);
        return objJsonObject;
    }

}
