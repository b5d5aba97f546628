/*
 * Wraps one template's JSON configuration and turns it into editor settings and layers. The owning
 * TemplateCategory supplies the working folder that holds the thumbnail, and it supplies the
 * instant-template flag that changes how clip-art layers are built. setUpWithEditor must run
 * before layers or scaled sizes are requested. It stores the Editor that every layer constructor
 * receives, and it computes the single scale factor that the convert methods apply; until then
 * that factor stays 1. Getters built on getString, getInt, getJSONObject or getJSONArray throw
 * JSONException when their key is absent, so callers pair them with the matching has check.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.BackgroundFrameLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.CharacterLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.ClipArtLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.ImageLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TaggedImageLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TextLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.GradientDrawableV2;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class Template {
    /**
     * Key under which this template sits in the category's configuration.json, and the base name
     * of its thumbnail file.
     */
    String filename;
    /**
     * This is the object layer construction writes into, so changes made while building a layer
     * stay visible to later calls.
     */
    JSONObject configuration;
    TemplateCategory templateCategory;
    /**
     * Null until setUpWithEditor; layers built before then receive a null editor.
     */
    Editor editor;

    public String getFilename() {
        return filename;
    }

    public JSONObject getConfiguration() {
        return configuration;
    }

    public TemplateCategory getTemplateCategory() {
        return templateCategory;
    }

    public Template(String filename, JSONObject configuration, TemplateCategory templateCategory) {
        this.filename = filename;
        this.configuration = configuration;
        this.templateCategory = templateCategory;
    }

    public File getThumbnailFile() {
        // For example, filename "t1" gives "t1.mtmi" inside the category's working folder.
        return new File(templateCategory.getWorkingFolder(), filename + ".mtmi");
    }

    public Bitmap getThumbnailSync(final Context context, Size size) {
        // Runs on the calling thread; getThumbnailAsync wraps this same call for use on a thread
        // pool.
        return FileIconLoader.getBitmapIcon(context, getThumbnailFile(), true, size);
    }

    public void getThumbnailAsync(final Context context, final Size size, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                return getThumbnailSync(context, size);
            }

            @Override
            protected Executor getPreferredExecutor() {
                // The thread pool lets several thumbnails load in parallel instead of queuing one
                // after another.
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // Passes true whatever mayInterruptIfRunning is, so a running load may be
                // interrupted.
                this.cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap aBoolean) {
                // A cancelled task reports nothing, so the listener gets neither the completion
                // nor the error callback.
                if (isCancelled()) return;
                if (aBoolean != null) {
                    listener.onFileIconLoadingComplete(aBoolean);
                } else {
                    // A null bitmap from the loader is reported as an error, not as completion.
                    listener.onFileIconLoadingError();
                }
            }
        };
        asyncTask.executeOnPreferredExecutor();
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("filename", filename);
        // Only a reference to the category id is stored, not the configuration, so restoring needs
        // the category to be loaded again.
        jsonObject.put("templateCategoryId", templateCategory.getId());
        return jsonObject;
    }

    public Editor.EditorSizeType getEditorSizeType() {
        try {
            // A missing "editorSizeType" key throws here and falls through to the PORTRAIT default
            // below.
            Editor.EditorSizeType sizeType = Editor.EditorSizeType.from(configuration.getString("editorSizeType"));
            // CUSTOM is never returned; it is reported as PORTRAIT, the same as a missing value.
            if (sizeType == Editor.EditorSizeType.CUSTOM) {
                return Editor.EditorSizeType.PORTRAIT;
            }
            return sizeType;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Editor.EditorSizeType.PORTRAIT;
    }

    public void setUpWithEditor(Editor editor) throws JSONException {
        this.editor = editor;
        // Needs the editor stored first, because the ratios are computed from its maximum size.
        initializeRatios();
    }

    private void initializeRatios() throws JSONException {
        Size editorMaxSize = editor.getMaxSize();
        Size thisTemplateSize = Size.from(configuration.getJSONObject("size"));
        // Multiplying by 1.0 forces floating-point division, so 1080 / 540 gives 2.0 rather than
        // integer division.
        widthRatio = editorMaxSize.getWidth() * 1.0 / thisTemplateSize.getWidth();
        heightRatio = editorMaxSize.getHeight() * 1.0 / thisTemplateSize.getHeight();
        // Both axes take the smaller ratio so the template keeps its aspect ratio and fits inside
        // the editor. Example: editor max 1080x1920 and template 540x1080 give ratios 2.0 and
        // 1.777…, both become 1.777…, and the template scales to 960x1920.
        widthRatio = heightRatio = Math.min(widthRatio, heightRatio);
    }

    /**
     * Both stay 1 until initializeRatios runs, so the conversions leave values unchanged before
     * setup.
     */
    double widthRatio = 1;
    double heightRatio = 1;

    public int convertWidthUsingRatio(int value) {
        // The cast truncates toward zero; for example, 101 at ratio 0.5 gives 50.
        return (int) (value * widthRatio);
    }

    public int convertHeightUsingRatio(int value) {
        return (int) (value * heightRatio);
    }

    public Size convertSizeUsingRatio(Size size) {
        return new Size(convertWidthUsingRatio(size.getWidth()), convertHeightUsingRatio(size.getHeight()));
    }

    public Size getEditorSize() throws JSONException {
        // The template's own "size" scaled by the shared ratio; the result fits within
        // editor.getMaxSize().
        return convertSizeUsingRatio(Size.from(configuration.getJSONObject("size")));

    }

    public boolean hasEditorBackgroundPattern() {
        return configuration.has("backgroundPattern");
    }

    public String getEditorBackgroundPattern() throws JSONException {
        return configuration.getString("backgroundPattern");
    }

    public boolean hasEditorBackgroundGradient() throws JSONException {
        return configuration.has("backgroundGradient");
    }

    public GradientDrawableV2 getEditorBackgroundGradient() throws JSONException {
        return GradientDrawableV2.from(configuration.getJSONObject("backgroundGradient"));
    }

    public boolean hasEditorBackgroundColor() throws JSONException {
        return configuration.has("backgroundColor");
    }

    public int getEditorBackgroundColor() throws JSONException {
        return configuration.getInt("backgroundColor");
    }

    public boolean hasAnimationRepeatCount() throws JSONException {
        return configuration.has("selectedEditorAnimationRepeatCount");
    }

    public int getAnimationRepeatCount() throws JSONException {
        // Falls back to 0 when the key is absent or is not a number.
        return configuration.optInt("selectedEditorAnimationRepeatCount", 0);
    }

    public boolean hasAnimationLastFrameDelay() throws JSONException {
        return configuration.has("selectedEditorAnimationLastFrameDelay");
    }

    public int getAnimationLastFrameDelay() throws JSONException {
        // Falls back to 2000 when the key is absent or is not a number.
        return configuration.optInt("selectedEditorAnimationLastFrameDelay", 2000);
    }


    public boolean hasEditorAnimationPreset() throws JSONException {
        return configuration.has("selectedEditorAnimationPreset");
    }

    public JSONObject getEditorAnimationPreset() throws JSONException {
        return configuration.getJSONObject("selectedEditorAnimationPreset");
    }


    public int getNumberOfLayers() throws JSONException {
        // Throws JSONException if the configuration has no "layers" array.
        return configuration.getJSONArray("layers").length();
    }


    public Layer getLayerAt(int position, Layer.SimpleLayerCallbacks layerCallbacks) throws JSONException {
        // position must be within 0 and getNumberOfLayers() - 1, or getJSONObject throws.
        JSONObject templateLayerConfiguration = configuration.getJSONArray("layers").getJSONObject(position);
        return initializeLayerFromConfiguration(templateLayerConfiguration, layerCallbacks);
    }

    public Layer initializeLayerFromConfiguration(JSONObject templateLayerConfiguration, Layer.SimpleLayerCallbacks listeners) throws JSONException {
        // A layer entry without "className" yields null rather than an exception.
        if (!templateLayerConfiguration.has("className")) return null;
        // Writes the category's flag into the shared layer JSON so the layer constructor can read
        // it.
        templateLayerConfiguration.put("isFromInstantTemplate", getTemplateCategory().isInstantTemplate());
        Layer layer = null;
        String className = templateLayerConfiguration.getString("className");
        // A className that matches none of these cases leaves layer null.
        switch (className) {
            case "TextLayer":
                layer = new TextLayer(editor, templateLayerConfiguration, null, listeners);
                break;
            case "CharacterLayer":
                layer = new CharacterLayer(editor, templateLayerConfiguration, null, listeners);
                break;
            case "ClipArtLayer": {
                // Instant templates turn clip art into a plain image layer that points at the
                // clip-art file on disk.
                if (getTemplateCategory().isInstantTemplate()) {
                    // The rewrite persists in the configuration, so a later call for the same
                    // entry takes the ImageLayer case directly, reusing the filePath written
                    // below.
                    templateLayerConfiguration.put("className", "ImageLayer");
                    JSONObject clipArtJson = templateLayerConfiguration.getJSONObject("clipArt");
                    // The clip art's category is looked up by the id stored in the layer's clipArt
                    // object, which must hold clipArtCategoryId and filename.
                    ClipArtCategory clipArtCategory = ClipArtsManager.getInstance(editor.getParentActivity()).getClipArtCategory(clipArtJson.getLong("clipArtCategoryId"));
                    ClipArt clipArt = new ClipArt(clipArtJson.getString("filename"), clipArtCategory);
                    templateLayerConfiguration.put("filePath", clipArt.getFile().getAbsolutePath());
                    log("filePath of clipArt : " + clipArt.getFile().getAbsolutePath());
                    layer = new ImageLayer(editor, templateLayerConfiguration, null, listeners);
                } else {
                    layer = new ClipArtLayer(editor, templateLayerConfiguration, null, listeners);
                }
            }
            break;
            case "ImageLayer":
                layer = new ImageLayer(editor, templateLayerConfiguration, null, listeners);
                break;
            case "TaggedImageLayer":
                layer = new TaggedImageLayer(editor, templateLayerConfiguration, null, listeners);
                break;
            case "BackgroundFrameLayer":
                layer = new BackgroundFrameLayer(editor, templateLayerConfiguration, null, listeners);
                break;
        }
        return layer;
    }

    public void log(String s) {
        FbbUtils.log(this.getClass().getSimpleName(), s);
    }
}
