package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.utils.Size;

import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;

public class Editor
{
    FbbAppCompatActivity parentActivity;

    Context context;

    Size size;

    Size maxSize;

    public static interface EditorCallbacks
    {
        public void onAddItemButtonClicked();

        public void onRemoveDefaultWatermarkClicked();

        public void onExportToDiskButtonClicked();

        public void onExportToDiskHDButtonClicked();

        public void onExportAsTemplateButtonClicked();

        public void onExportAsDraftButtonClicked();

        public void onLoginToFacebookToContinueClicked();

        public void onExportAsMp4VideoButtonClicked();

        public void onExportAsGifImageButtonClicked();

        public void onExportAsMp4VideoDone(File videoFile, Size videoSize);

        public void onExportAsGifImageDone(File gifAnimationFile, Bitmap previewBitmap, Size size);

        public void onExportAsGifImageFailed(String reason);
    }

    public static enum EditorSizeType
    {
        PORTRAIT,
        LANDSCAPE,
        CUSTOM;

        /**
         * These fields belong to the enum constant, so every user of the same constant shares one
         * value.
         */
        public Bitmap baseBitmap;

        public String baseImageFilePath;

        @Override
        public String toString()
        {
            // Constant names are already uppercase, so this returns the same text that from()
            // accepts.
            return this.name().toUpperCase();
        }

        public static EditorSizeType from(String string)
        {
            // Matching is exact and case-sensitive, and unknown names return null. A null argument
            // throws NullPointerException because of the switch on a String.
            switch (string)
            {
                case "PORTRAIT":
                    return EditorSizeType.PORTRAIT;
                case "LANDSCAPE":
                    return EditorSizeType.LANDSCAPE;
                case "CUSTOM":
                    return EditorSizeType.CUSTOM;
                default:
                    return null;
            }
        }
    }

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
            // Returns the same text that from() parses, so saved values round-trip.
            return this.name().toUpperCase();
        }

        public static EditorLayoutType from(String string)
        {
            // Null is checked first because a switch on a null String throws.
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
         * Loads a PNG from assets named after the constant. It returns null if the asset cannot be
         * opened or decoded.
         */
        public Bitmap getPreviewImage(Context context)
        {
            // The file name must match the constant name exactly, for example P_1X_1X.png.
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
         * Builds the image layers that split the editor area for this layout and adds them to the
         * editor. It uses the editor's current size, so that size must already be set.
         */
        public void addLayoutTypeLayers(Editor editor)
        {
            Size fullLayerSize = editor.getSize();
            switch (this)
            {
                // Single-media layouts add no split layers.
                case P:
                case L:
                    break;
                case P_1X_1X:
                {
                    // Integer division drops the remainder. For example, a height of 1921 gives
                    // two halves of 960, leaving the last row of pixels uncovered.
                    Size spiltedLayer1Size = new Size(fullLayerSize.getWidth(), fullLayerSize.getHeight() / 2);
                    Size spiltedLayer2Size = new Size(fullLayerSize.getWidth(), fullLayerSize.getHeight() / 2);
                    // The parent activity is cast to the layer callbacks, so it must implement
                    // Layer.SimpleLayerCallbacks or a ClassCastException is thrown here.
                    ImageLayer splittedMediaLayer1 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    // The element view size is computed once from the first slot and reused for
                    // every slot, since all slots are equal in size.
                    Size maxSizeForElementView = splittedMediaLayer1.calculateMaxSizeForElementView(spiltedLayer1Size);
                    splittedMediaLayer1.updateElementViewSize(maxSizeForElementView);
                    splittedMediaLayer1.setPosition(new Point(0, 0));
                    ImageLayer splittedMediaLayer2 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), (Layer.SimpleLayerCallbacks) editor.parentActivity);
                    splittedMediaLayer2.updateElementViewSize(maxSizeForElementView);
                    // The second slot starts exactly one slot height below the top, so the slots
                    // stack without overlap.
                    splittedMediaLayer2.setPosition(new Point(0, spiltedLayer2Size.getHeight()));
                    // Layers are added only after both have been sized and positioned. The order
                    // of addLayer calls follows the slot order from top or left.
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
                    // The third slot starts at twice the slot height. For example, a height of
                    // 1920 gives slots at 0, 640 and 1280.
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
                    // The second slot starts one slot width from the left, placing it beside the
                    // first.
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
     * The context is not read, and the result is always 2000.
     */
    public static int getCustomDelayWhenMakingShapeOfLayerFromConfiguration(Context context)
    {
        return 2000;
    }

    /**
     * Scales sizes stored in a draft template to fit this editor's max size.
     */
    public class DraftTemplateHelper
    {
        private double widthRatio = 1.0d;

        private double heightRatio = 1.0d;

        JSONObject draftTemplateConfiguration;

        /**
         * JSON errors are caught here, so construction never fails and falls back to a ratio of
         * 1.0.
         */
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
         * Sets the width and height ratios used by all convert methods. With no configuration,
         * sizes pass through unchanged.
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
            // getJSONObject throws JSONException when "maxSize" or "size" is missing. The
            // constructor catches it and the ratios stay at 1.0.
            Size maxSizeFromConfiguration = Size.from(draftTemplateConfiguration.getJSONObject("maxSize"));
            Size sizeFromConfiguration = Size.from(draftTemplateConfiguration.getJSONObject("size"));
            // When the saved max size equals the current one, the draft is kept unscaled even if
            // its saved size differs.
            if (maxSize.equals(maxSizeFromConfiguration))
            {
                this.widthRatio = 1.0;
                this.heightRatio = 1.0;
                return;
            }
            // Each ratio scales the current max size against the saved editor size, not the saved
            // max size. For example, a max of 1080x1920 and a saved size of 540x1080 give 2.0 and
            // about 1.78.
            this.widthRatio = (double) maxSize.getWidth() * 1.0 / (double) sizeFromConfiguration.getWidth();
            this.heightRatio = (double) maxSize.getHeight() * 1.0 / (double) sizeFromConfiguration.getHeight();
            // Both ratios collapse to the smaller one so scaled content keeps its aspect ratio and
            // fits both bounds. In the example above both become about 1.78.
            this.widthRatio = this.heightRatio = Math.min(this.widthRatio, this.heightRatio);
        }

        public int convertTextSizeUsingRatio(int textSize)
        {
            // Text size uses the width ratio. Since both ratios are equal after initialization,
            // text scales with the layout.
            return (int) (((double) textSize) * this.widthRatio);
        }

        public int convertWidthUsingRatio(int width)
        {
            // The cast truncates toward zero. For example, 100 at a ratio of 1.78 gives 177, not
            // 178.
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
         * Reads "size" again on every call, so this throws if the configuration was null or lacks
         * that key.
         */
        public Size getEditorSize() throws JSONException
        {
            return this.convertSizeUsingRatio(Size.from(draftTemplateConfiguration.getJSONObject("size")));
        }
    }

    private static class Constants
    {
        static final String NORMAL_GIF_FRAME_DELAY = "NORMAL_GIF_FRAME_DELAY";

        static final String LAST_GIF_FRAME_DELAY = "LAST_GIF_FRAME_DELAY";

        static final String THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY = "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY";
    }
}
