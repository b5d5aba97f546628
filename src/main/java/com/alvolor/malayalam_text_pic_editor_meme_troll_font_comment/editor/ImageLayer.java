/*
 * Places a picture on the editor canvas as a movable, resizable layer and gives it image editing
 * tools. The picture is either a bitmap passed in or a file path that FileIconLoader decodes in
 * the background. Most tools pass the current bitmap to a fragment, then store and show the bitmap
 * it returns; the UCrop crop instead reads the source file and writes a temp file that is
 * reloaded. Four sliders in a reused popup turn brightness, contrast, saturation and hue values
 * from -50 to 50 into a color filter on the view, and edge handles resize the view through the
 * doResizeByDelta overloads. State goes to JSON for templates and drafts and is read back in
 * initialize, which builds the element view before parsing because parsing applies the color
 * filter to it.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AddOrEditPencilSketchFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.BackgroundBlurFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.BackgroundEraserFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ChooseEffectOfImageFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.CropImageFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SimpleImageBlurFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.EffectOfImageType;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.ColorFilterGenerator;
import com.michael.easydialog.EasyDialog;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.UCropFragmentCallbackV2;
import com.yalantis.ucrop.UCropFragmentV2;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLayer extends Layer {
    /**
     * Path of the source image file; when it is null or empty no thumbnail is loaded, the UCrop
     * crop is unavailable and the placeholder icon can be shown.
     */
    protected String filePath;
    /**
     * Bitmap currently shown in the element view; each editing callback replaces it, and several
     * tools return early while it is null.
     */
    protected Bitmap bitmap;
    /**
     * Cached File for filePath, built lazily by getFile and rebuilt by setFilePath.
     */
    protected File file;
    /**
     * When false, a crop result keeps the view's current size instead of refitting the view to the
     * new bitmap; both parse methods set it false for instant templates.
     */
    protected boolean shallAutoResizeOnCropAndUpdateThumbnail = true;
    /**
     * Restored from the imageOriginalSize JSON key and written back by toJsonObject; callers can
     * also set it through setImageOriginalSize.
     */
    protected Size imageOriginalSize;
    /**
     * Static, so one value is shared by every layer; each constructor reassigns it to 150 dp
     * square in pixels from its own context before initialize, which gives the new element view
     * this size and later compares against it in updateThumbnail.
     */
    static Size DEFAULT_SIZE;

    protected ImageView elementView;

    /**
     * Builds a layer from a path and an already decoded bitmap; because the bitmap is present,
     * initializeElementView shows it directly and no thumbnail load starts.
     */
    public ImageLayer(final Editor editor, final String filePath, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, LayerType.TEXT, simpleLayerCallbacks);

        DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(context, 150), FbbUtils.convertDpToPixels(context, 150));

        this.filePath = filePath;
        this.bitmap = bitmap;
        shallAutoResizeOnCropAndUpdateThumbnail = true;
        initialize();
    }
    /**
     * Path-only form: the bitmap starts null, so initialize decodes the image from filePath in the
     * background.
     */
    public ImageLayer(final Editor editor, final String filePath, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, LayerType.TEXT, simpleLayerCallbacks);

        DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(context, 150), FbbUtils.convertDpToPixels(context, 150));

        this.filePath = filePath;
        bitmap = null;
        shallAutoResizeOnCropAndUpdateThumbnail = true;
        initialize();
    }
    /**
     * Restores from JSON with a ready bitmap; filePath is set by the parse step that runs inside
     * initialize.
     */
    public ImageLayer(Editor editor, JSONObject jsonObject, JSONObject jsonObjectForLoadingFromSavedDraft, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, LayerType.IMAGE, jsonObject, jsonObjectForLoadingFromSavedDraft, simpleLayerCallbacks);

        DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(context, 150), FbbUtils.convertDpToPixels(context, 150));

        this.bitmap = bitmap;
        shallAutoResizeOnCropAndUpdateThumbnail = true;
        initialize();
    }

    /**
     * JSON form without a bitmap: the field stays null, so after parsing initialize calls
     * updateElementViewUi to load the image from the parsed path.
     */
    public ImageLayer(Editor editor, JSONObject jsonObject, JSONObject jsonObjectForLoadingFromSavedDraft, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, LayerType.IMAGE, jsonObject, jsonObjectForLoadingFromSavedDraft, simpleLayerCallbacks);

        DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(context, 150), FbbUtils.convertDpToPixels(context, 150));

        shallAutoResizeOnCropAndUpdateThumbnail = true;
        initialize();
    }

    public String getFilePath() {
        return filePath;
    }
    /**
     * new File(null) throws NullPointerException, so callers in this class check that filePath is
     * not empty before they call this.
     */
    public File getFile(){
        if (file == null) file = new File(filePath);
        return file;
    }

    /**
     * Rebuilds the cached File together with the path.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
        file = new File(filePath);
    }
    public Size getImageOriginalSize() {
        return imageOriginalSize;
    }

    public void setImageOriginalSize(Size imageOriginalSize) {
        this.imageOriginalSize = imageOriginalSize;
    }

    public ImageView getElementView() {
        return elementView;
    }

    /**
     * The minimum is 26 x 26 dp, created once and cached; the resize methods convert it to pixels
     * on every check.
     */
    @Override
    protected Size getMinElementViewSizeInDp() {
        if (minElementViewSizeInDp == null) {
            minElementViewSizeInDp = new Size(26, 26);
        }
        return minElementViewSizeInDp;
    }

    /**
     * Recomputed on each call from the editor's current size, so it follows editor size changes;
     * setElementViewSizeBasedOnBitmap uses it as the bound when fitting a loaded bitmap.
     */
    @Override
    protected Size getMaxElementViewSizeInDp() {
        maxElementViewSizeInDp = new Size(editor.getSize().getWidth(), editor.getSize().getHeight());
        return maxElementViewSizeInDp;
    }

    /**
     * Grows or shrinks both sides by the same percentage step so the aspect ratio roughly holds;
     * only the sign of delta matters, and any value from -1 to 1 leaves the size unchanged.
     */
    @Override
    protected void doResizeByDelta(int delta) {
        int originalWidth = elementView.getWidth(),
                originalHeight = elementView.getHeight();

        int width = elementView.getWidth(),
                height = elementView.getHeight();
        int widthChange, heightChange;
        //Resize by keeping original ratios
        float onePercentHeight = height / 100.0f;
        // unitMv is the number of percent per step, raised until one step moves each side by at
        // least one pixel. Example: a height of 50 gives 0.5 px per percent, so unitMv rises to 2
        // and the height step becomes 1 px, while a width of 200 then steps by 4 px.
        int unitMv = 1;
        if (unitMv * onePercentHeight < 1.0f) {
            do {
                unitMv++;
            } while (unitMv * onePercentHeight < 1.0f);
        }
        float onePercentWidth = width / 100.0f;
        if (unitMv * onePercentWidth < 1.0f) {
            do {
                unitMv++;
            } while (unitMv * onePercentWidth < 1.0f);
        }
        // The same step multiplier is applied to both sides
        float unitHeight = unitMv * onePercentHeight, unitWidth = unitMv * onePercentWidth;
        // Continuing the example with delta > 1, height 50 becomes 51 and width 200 becomes 204;
        // ceil rounds each step up to whole pixels.
        if (delta > 1) {
            heightChange = (int) (Math.ceil(unitHeight) + height);
            widthChange = (int) (Math.ceil(unitWidth) + width);
        } else if (delta < -1) {
            heightChange = (int) (height - Math.ceil(unitHeight));
            widthChange = (int) (width - Math.ceil(unitWidth));
        } else {
            widthChange = width;
            heightChange = height;
        }

        // A step that would take a side under the minimum is rejected whole, but only when that
        // side is shrinking, so a view already below the minimum can still grow.
        if (widthChange < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())
                &&
                originalWidth > widthChange)
            return;
        if (heightChange < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())
                &&
                originalHeight > heightChange)
            return;

        // canGoOutsideEditor is inherited; when it is false the room is measured from the layer's
        // top-left position to the editor's right and bottom edges.
        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(widthChange, heightChange));
        } else {
            // Don't apply the new size if it would fall outside of the editor
            Size maxRoomAvalible = new Size(editor.getSize().getWidth() - getPosition().x,
                    editor.getSize().getHeight() - getPosition().y);

            // Here the whole step is dropped when it does not fit, rather than clamped as in the
            // two-delta overload.
            if (widthChange > maxRoomAvalible.getWidth()) return;
            if (heightChange > maxRoomAvalible.getHeight()) return;

            updateElementViewSize(new Size(widthChange, heightChange));
        }
    }

    /**
     * Applies separate width and height deltas from the edge handles, starting from the size field
     * rather than the view; unlike the single-delta form it clamps to the minimum and to the
     * editor room instead of refusing the step.
     */
    @Override
    protected void doResizeByDelta(int deltaWidth, int deltaHeight) {
        int originalWidth = getSize().getWidth(),
                originalHeight = getSize().getHeight();

        int newWidth = originalWidth + deltaWidth, newHeight = originalHeight + deltaHeight;

        // Example: if 26 dp converts to 52 px, a width of 60 with deltaWidth -20 gives 40, which
        // is raised to 52.
        if (newWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())) {
            newWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
        }
        if (newHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())) {
            newHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
        }

        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(newWidth, newHeight));
        } else {
            // Clamp the new size to the room left inside the editor
            Size maxRoomAvalible = new Size(editor.getSize().getWidth() - getPosition().x,
                    editor.getSize().getHeight() - getPosition().y);

            // Example: an editor 1000 px wide with the layer at x 700 leaves 300 px, so a
            // requested width of 350 is cut to 300.
            if (newWidth > maxRoomAvalible.getWidth())
                newWidth = maxRoomAvalible.getWidth();
            if (newHeight > maxRoomAvalible.getHeight())
                newHeight = maxRoomAvalible.getHeight();

            updateElementViewSize(new Size(newWidth, newHeight));
        }
    }

    /**
     * Resizes from the top or left edge: with shouldAlsoMoveBottomRight true the position shifts
     * so the opposite edge stays in place. The handles pass one nonzero delta, and the branches
     * test the height delta before the width delta.
     */
    @Override
    protected void doResizeByDelta(int deltaWidth, int deltaHeight, boolean shouldAlsoMoveBottomRight) {
        if (shouldAlsoMoveBottomRight) {
            Point position = getPosition();

            // Growing upward moves the layer up first, and only when its top is at least
            // deltaHeight below the editor's top, so y cannot go negative; otherwise nothing
            // happens.
            if (deltaHeight > 0) {
                if (position.y >= deltaHeight) {
                    doMovePositionTo(position.x - deltaWidth, position.y - deltaHeight);
                    doResizeByDelta(deltaWidth, deltaHeight);
                }
            } else if (deltaHeight < 0) {
                // Shrinking resizes first because the minimum clamp can change the real amount,
                // then moves the layer down by exactly the height lost. Example: height 100,
                // deltaHeight -20 and a 90 px minimum give a new height of 90, so y moves down by
                // 10.
                int originalHeight = getSize().height;
                doResizeByDelta(deltaWidth, deltaHeight);
                int newHeight = getSize().height;
                if (originalHeight != newHeight) {
                    doMovePositionTo(position.x - deltaWidth, position.y - (newHeight - originalHeight));
                }
            } else if (deltaWidth > 0) {
                // Growing leftward needs x strictly greater than deltaWidth, while the upward case
                // also accepts equality.
                if (position.x > deltaWidth) {
                    doMovePositionTo(position.x - deltaWidth, position.y - deltaHeight);
                    doResizeByDelta(deltaWidth, deltaHeight);
                }
            } else if (deltaWidth < 0) {
                // Same resize-then-move order as the height case, shifting x right by the width
                // actually lost.
                int originalWidth = getSize().width;
                doResizeByDelta(deltaWidth, deltaHeight);
                int newWidth = getSize().width;
                if (originalWidth != newWidth) {
                    doMovePositionTo(position.x - (newWidth - originalWidth), position.y - deltaHeight);
                }
            } else {
                // Both deltas are zero here, so the move and the resize change nothing.
                doMovePositionTo(position.x - deltaWidth, position.y - deltaHeight);
                doResizeByDelta(deltaWidth, deltaHeight);
            }


        } else {
            // Without the flag the layer grows or shrinks from its bottom-right and its position
            // stays the same.
            doResizeByDelta(deltaWidth, deltaHeight);
        }
    }

    /**
     * Adds the four edge resize handles and the hidden choose-image button on top of the base
     * inline controls.
     */
    protected void initializeInlineControls() {
        super.initializeInlineControls();

        initializeInlineControls_ResizeWidthAndHeightButtons();

        initializeInlineControls_ChooseImageButton();

    }

    /**
     * Shows the four resize handles together with the base buttons; hideAllInlineButtons hides the
     * same four.
     */
    @Override
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.VISIBLE);
        imgInlineResizeWidthButton.setVisibility(View.VISIBLE);
        imgInlineResizeHeightButton_Top.setVisibility(View.VISIBLE);
        imgInlineResizeWidthButton_Left.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
        imgInlineResizeHeightButton_Top.setVisibility(View.GONE);
        imgInlineResizeWidthButton_Left.setVisibility(View.GONE);
    }

    /**
     * Edge handles created in initializeInlineControls_ResizeWidthAndHeightButtons; the _Left and
     * _Top handles also move the layer while resizing.
     */
    ImageView imgInlineResizeWidthButton,
            imgInlineResizeHeightButton_Top,
            imgInlineResizeWidthButton_Left,
            imgInlineResizeHeightButton;

    /**
     * Choose-image text button, created hidden.
     */
    TextView tvInlineChooseImageButton;

    /**
     * Each handle is inflated with no parent and added to rootView, which gives it default layout
     * params; those are cast to FrameLayout.LayoutParams and set so the handle sits at the middle
     * of one edge.
     */
    protected void initializeInlineControls_ResizeWidthAndHeightButtons() {
        // Right-side width resize handle
        imgInlineResizeWidthButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);
        rootView.addView(imgInlineResizeWidthButton);
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) imgInlineResizeWidthButton.getLayoutParams();
        frameLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        frameLayoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        frameLayoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        frameLayoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeWidthButton.setLayoutParams(frameLayoutParams);
        // Tracks the last raw X and resizes by the distance moved since the previous event, so a
        // drag applies many small deltas rather than one total.
        imgInlineResizeWidthButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // DOWN must return true, or the view gets no MOVE or UP events for the rest of
                    // this gesture.
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - lastTouchX);

                        doResizeByDelta(dx, 0);

                        lastTouchX = event.getRawX();

                        return true;
                    // When the drag ends the editor repositions its floating button panel to
                    // follow the resized layer.
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                }
                return false;
            }
        });

        // Left-side width resize handle
        imgInlineResizeWidthButton_Left = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_left_button, null, false);
        rootView.addView(imgInlineResizeWidthButton_Left);
        FrameLayout.LayoutParams frameLayoutParamsForimgInlineResizeWidthButton_Left = (FrameLayout.LayoutParams) imgInlineResizeWidthButton_Left.getLayoutParams();
        frameLayoutParamsForimgInlineResizeWidthButton_Left.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameLayoutParamsForimgInlineResizeWidthButton_Left.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        frameLayoutParamsForimgInlineResizeWidthButton_Left.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        frameLayoutParamsForimgInlineResizeWidthButton_Left.bottomMargin = 0;
        frameLayoutParamsForimgInlineResizeWidthButton_Left.topMargin = 0;
        imgInlineResizeWidthButton_Left.setLayoutParams(frameLayoutParamsForimgInlineResizeWidthButton_Left);
        imgInlineResizeWidthButton_Left.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - lastTouchX);

                        // Dragging left gives a negative dx, which is negated into a positive
                        // width delta, and the true flag shifts x so the right edge stays fixed.
                        doResizeByDelta(dx * -1, 0, true);

                        lastTouchX = event.getRawX();

                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                }
                return false;
            }
        });

        // Bottom height resize handle
        imgInlineResizeHeightButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);
        rootView.addView(imgInlineResizeHeightButton);
        FrameLayout.LayoutParams frameLayoutParamsForImgInlineResizeButton = (FrameLayout.LayoutParams) imgInlineResizeHeightButton.getLayoutParams();
        frameLayoutParamsForImgInlineResizeButton.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        frameLayoutParamsForImgInlineResizeButton.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        frameLayoutParamsForImgInlineResizeButton.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        frameLayoutParamsForImgInlineResizeButton.bottomMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeHeightButton.setLayoutParams(frameLayoutParamsForImgInlineResizeButton);
        imgInlineResizeHeightButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dy = (int) (event.getRawY() - lastTouchY);

                        // Dragging down gives a positive dy, which grows the height from the
                        // bottom edge.
                        doResizeByDelta(0, dy);

                        lastTouchY = event.getRawY();

                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                }
                return false;
            }
        });

        // Top height resize handle
        imgInlineResizeHeightButton_Top = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_top_button, null, false);
        rootView.addView(imgInlineResizeHeightButton_Top);
        FrameLayout.LayoutParams frameLayoutParamsForimgInlineResizeHeightButton_Top = (FrameLayout.LayoutParams) imgInlineResizeHeightButton_Top.getLayoutParams();
        frameLayoutParamsForimgInlineResizeHeightButton_Top.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        frameLayoutParamsForimgInlineResizeHeightButton_Top.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        frameLayoutParamsForimgInlineResizeHeightButton_Top.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        frameLayoutParamsForimgInlineResizeHeightButton_Top.bottomMargin = 0;
        frameLayoutParamsForimgInlineResizeHeightButton_Top.topMargin = 0;
        imgInlineResizeHeightButton_Top.setLayoutParams(frameLayoutParamsForimgInlineResizeHeightButton_Top);
        imgInlineResizeHeightButton_Top.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dy = (int) (event.getRawY() - lastTouchY);

                        // Dragging up gives a negative dy; negating it makes upward drags grow the
                        // layer while the three-argument overload moves its top.
                        doResizeByDelta(0, dy * -1, true);

                        lastTouchY = event.getRawY();

                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                }
                return false;
            }
        });


    }

    /**
     * Created GONE; when shown, a click runs the same onDoubleTap callback as the change-image
     * panel button.
     */
    protected void initializeInlineControls_ChooseImageButton() {
        tvInlineChooseImageButton = (TextView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_choose_image_button, null, false);
        tvInlineChooseImageButton.setVisibility(View.GONE);
        rootView.addView(tvInlineChooseImageButton);
        tvInlineChooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDoubleTap(ImageLayer.this);
            }
        });
    }

    protected View llButtonPanelChangeImageButton;
    protected View llButtonPanelDoSketchOnImageButton;
    protected View imgButtonPanelCropOptionsButton;

    /**
     * Builds the option views once: the image, crop and blur containers are kept and reattached to
     * each new popup, while the sketch and change-image buttons go straight into the panel.
     */
    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();

        initializeButtonPanelControls_ImageOptionItems();
        initializeButtonPanelControls_CropOptionItems();
        initializeButtonPanelControls_BlurOptionItems();
        initializeButtonPanelControls_DoSketchOnImageButton();
        initializeButtonPanelControls_ChangeImageButton();
    }

    /**
     * Non-null while the popup is open; it also guards against opening a second popup on repeated
     * taps.
     */
    EasyDialog imageOptionsPopup;

    /**
     * Shows the color filter sliders in an EasyDialog built new on each call around the shared
     * llLayerImageOptionsDialogView.
     */
    protected void showChangeImageOptionsPopup() {
        if (imageOptionsPopup == null) {
            View anchorView;
            int gravity;
            EasyDialog easyDialog = null;

            Rect rect = getRectPositionOnScreen();

            // Anchors below the layer when more than 180 dp of screen lies under it, above it when
            // more than 180 dp lies over it, and otherwise below the panel's manual-options
            // button. Example: if 180 dp is 540 px, on a 2000 px screen a layer from 800 to 1600
            // has only 400 px below, so the popup opens above.
            if (FbbApplication.getDeviceScreenInfo().heightPixels - rect.bottom > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
                anchorView = getElementView();
                gravity = EasyDialog.GRAVITY_BOTTOM;
            } else if (rect.top > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
                anchorView = getElementView();
                gravity = EasyDialog.GRAVITY_TOP;
            } else {
                anchorView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showImageManualOptions);
                gravity = EasyDialog.GRAVITY_BOTTOM;
            }

            imageOptionsPopup = easyDialog = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerImageOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setLocationByAttachedView(anchorView)
                    .setGravity(gravity)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onImageOptionsPopupShown();
                        }
                    })
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            // Before the field is cleared, the shared options view is detached
                            // from the dialog's container, because an Android view can have only
                            // one parent and the next popup adds it again; clearing the field lets
                            // the popup open again.
                            log("showChangeImageOptionsPopup : onDismissed");

                            ((ViewGroup) llLayerImageOptionsDialogView.getParent()).removeView(llLayerImageOptionsDialogView);
                            imageOptionsPopup = null;
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));

            easyDialog.show();
        } else {
            log("Ignoring double click on show imageOptionsPopup popup ");
        }
    }

    /**
     * Moves the sliders to the stored values, mapping -50..50 onto 0..100 by adding 50; these
     * changes are not from the user, so the listeners only refresh the labels and do not reapply
     * the filter.
     */
    protected void onImageOptionsPopupShown() {
        // Sync the sliders with the selected values
        sbColorFilterBrightness.setProgress(selectedColorFilterBrightness + 50);

        sbColorFilterContrast.setProgress(selectedColorFilterContrast + 50);

        sbColorFilterSaturation.setProgress(selectedColorFilterSaturation + 50);

        sbColorFilterHue.setProgress(selectedColorFilterHue + 50);
    }

    /**
     * Containers built once by the initializers and handed to each new EasyDialog; the crop
     * container is filled by initializeButtonPanelControls_CropOptionItems.
     */
    protected LinearLayout llLayerImageOptionsDialogView = null, llLayerCropOptionsDialogView;

    SeekBar sbColorFilterHue,
            sbColorFilterContrast,
            sbColorFilterSaturation;
    protected SeekBar sbColorFilterBrightness = null;
    /**
     * Filter values from -50 to 50, where 0 is neutral and matches slider progress 50; this class
     * changes them only through setSelectedColorFilter.
     */
    protected int selectedColorFilterHue = 0,
            selectedColorFilterBrightness = 0,
            selectedColorFilterContrast = 0,
            selectedColorFilterSaturation = 0;

    /**
     * Fills the image options container with brightness, contrast, saturation and hue rows in that
     * order; each row has its own layout but the same child ids.
     */
    protected void initializeButtonPanelControls_ImageOptionItems() {
        llLayerImageOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater()
                .inflate(R.layout.dialog_ll_layer_image_options, null);

        initializeButtonPanelControls_ImageOptionItem_ColorFilterBrightness();
        initializeButtonPanelControls_ImageOptionItem_ColorFilterContrast();
        initializeButtonPanelControls_ImageOptionItem_ColorFilterSaturation();
        initializeButtonPanelControls_ImageOptionItem_ColorFilterHue();
    }

    /**
     * Wires the brightness row; the contrast, saturation and hue rows below follow the same
     * pattern and differ only in which of the four values they replace.
     */
    protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterBrightness() {
        final View llColorFilterBrightness = editor.parentActivity.getLayoutInflater()
                .inflate(R.layout.dialog_ll_layer_image_option_color_filter_brightness, null);
        final TextView tvDisplayNameAndValueLabel = llColorFilterBrightness.findViewById(R.id.tvDisplayNameAndValueLabel);
        // Keeps the label's original text in its tag before the listener starts writing values
        // into the label.
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbColorFilterBrightness = llColorFilterBrightness.findViewById(R.id.sbColorFilter);

        sbColorFilterBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // updates the textview to the right of the slider
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress - 50 + "");

                // Programmatic setProgress calls arrive with fromUser false and stop here, so
                // syncing the slider in onImageOptionsPopupShown does not reapply the filter, and
                // the reset and plus or minus handlers apply it themselves.
                if (!fromUser) {
                    return;
                }

                // Only brightness changes; the other three values are passed back unchanged from
                // the current fields.
                setSelectedColorFilter(progress - 50, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);

                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                // While the thumb is being dragged the popup is put in immersive mode around this
                // row, and it is set back to normal when tracking stops.
                setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilterBrightness);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilterBrightness);

            }
        });

        // Range 0..100 gives the -50..50 value once 50 is subtracted.
        sbColorFilterBrightness.setMax(100);
        sbColorFilterBrightness.incrementProgressBy(2);

        // Reset applies 0 directly, then moves the thumb to 50 so the label shows 0; that
        // setProgress call is not from the user, so it applies nothing itself.
        llColorFilterBrightness.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedColorFilter(0, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
                sbColorFilterBrightness.setProgress(50);
            }
        });

        // The minus and plus buttons step by the seek bar's key increment, do nothing at the ends,
        // and call setSelectedColorFilter themselves because setProgress alone only updates the
        // label.
        addPlusAndMinusButtonsToSeekBar(sbColorFilterBrightness, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbColorFilterBrightness.getProgress();

                if (progress == 0) return;

                progress = progress - sbColorFilterBrightness.getKeyProgressIncrement();

                sbColorFilterBrightness.setProgress(progress);

                setSelectedColorFilter(progress - 50, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbColorFilterBrightness.getProgress();

                if (progress == sbColorFilterBrightness.getMax()) return;

                progress = progress + sbColorFilterBrightness.getKeyProgressIncrement();

                sbColorFilterBrightness.setProgress(progress);

                setSelectedColorFilter(progress - 50, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
            }
        });
        llLayerImageOptionsDialogView.addView(llColorFilterBrightness);
    }

    /**
     * Contrast row, built like the brightness row; it replaces the second value passed to
     * setSelectedColorFilter.
     */
    protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterContrast() {
        final View llColorFilterContrast = editor.parentActivity.getLayoutInflater()
                .inflate(R.layout.dialog_ll_layer_image_option_color_filter_contrast, null);
        final TextView tvDisplayNameAndValueLabel = llColorFilterContrast.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbColorFilterContrast = llColorFilterContrast.findViewById(R.id.sbColorFilter);

        sbColorFilterContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // updates the textview to the right of the slider
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress - 50 + "");

                if (!fromUser) {
                    return;
                }

                setSelectedColorFilter(selectedColorFilterBrightness, progress - 50, selectedColorFilterSaturation, selectedColorFilterHue);

                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilterContrast);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilterContrast);

            }
        });

        sbColorFilterContrast.setMax(100);
        sbColorFilterContrast.incrementProgressBy(2);

        llColorFilterContrast.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedColorFilter(selectedColorFilterBrightness, 0, selectedColorFilterSaturation, selectedColorFilterHue);
                sbColorFilterContrast.setProgress(50);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbColorFilterContrast, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbColorFilterContrast.getProgress();

                if (progress == 0) return;

                progress = progress - sbColorFilterContrast.getKeyProgressIncrement();

                sbColorFilterContrast.setProgress(progress);

                setSelectedColorFilter(selectedColorFilterBrightness, progress - 50, selectedColorFilterSaturation, selectedColorFilterHue);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbColorFilterContrast.getProgress();

                if (progress == sbColorFilterContrast.getMax()) return;

                progress = progress + sbColorFilterContrast.getKeyProgressIncrement();

                sbColorFilterContrast.setProgress(progress);

                setSelectedColorFilter(selectedColorFilterBrightness, progress - 50, selectedColorFilterSaturation, selectedColorFilterHue);
            }
        });
        llLayerImageOptionsDialogView.addView(llColorFilterContrast);
    }

    /**
     * Saturation row, built like the brightness row; it replaces the third value passed to
     * setSelectedColorFilter.
     */
    protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterSaturation() {
        final View llColorFilterSaturation = editor.parentActivity.getLayoutInflater()
                .inflate(R.layout.dialog_ll_layer_image_option_color_filter_saturation, null);
        final TextView tvDisplayNameAndValueLabel = llColorFilterSaturation.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbColorFilterSaturation = llColorFilterSaturation.findViewById(R.id.sbColorFilter);

        sbColorFilterSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // updates the textview to the right of the slider
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress - 50 + "");

                if (!fromUser) {
                    return;
                }

                setSelectedColorFilter(selectedColorFilterBrightness,
                        selectedColorFilterContrast,
                        progress - 50, selectedColorFilterHue);

                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilterSaturation);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilterSaturation);

            }
        });

        sbColorFilterSaturation.setMax(100);
        sbColorFilterSaturation.incrementProgressBy(2);

        llColorFilterSaturation.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedColorFilter(selectedColorFilterBrightness,
                        selectedColorFilterContrast,
                        0, selectedColorFilterHue);
                sbColorFilterSaturation.setProgress(50);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbColorFilterSaturation, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbColorFilterSaturation.getProgress();

                if (progress == 0) return;

                progress = progress - sbColorFilterSaturation.getKeyProgressIncrement();

                sbColorFilterSaturation.setProgress(progress);

                setSelectedColorFilter(selectedColorFilterBrightness,
                        selectedColorFilterContrast,
                        progress - 50, selectedColorFilterHue);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbColorFilterSaturation.getProgress();

                if (progress == sbColorFilterSaturation.getMax()) return;

                progress = progress + sbColorFilterSaturation.getKeyProgressIncrement();

                sbColorFilterSaturation.setProgress(progress);

                setSelectedColorFilter(selectedColorFilterBrightness,
                        selectedColorFilterContrast,
                        progress - 50, selectedColorFilterHue);
            }
        });
        llLayerImageOptionsDialogView.addView(llColorFilterSaturation);
    }

    /**
     * Hue row, built like the brightness row; it replaces the fourth value passed to
     * setSelectedColorFilter.
     */
    protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterHue() {
        final View llColorFilterHue = editor.parentActivity.getLayoutInflater()
                .inflate(R.layout.dialog_ll_layer_image_option_color_filter_hue, null);
        final TextView tvDisplayNameAndValueLabel = llColorFilterHue.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbColorFilterHue = llColorFilterHue.findViewById(R.id.sbColorFilter);

        sbColorFilterHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // updates the textview to the right of the slider
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress - 50 + "");

                if (!fromUser) {
                    return;
                }

                setSelectedColorFilter(selectedColorFilterBrightness,
                        selectedColorFilterContrast,
                        selectedColorFilterSaturation, progress - 50);


                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilterHue);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilterHue);

            }
        });

        sbColorFilterHue.setMax(100);
        sbColorFilterHue.incrementProgressBy(2);

        llColorFilterHue.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedColorFilter(selectedColorFilterBrightness,
                        selectedColorFilterContrast,
                        selectedColorFilterSaturation, 0);
                sbColorFilterHue.setProgress(50);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbColorFilterHue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbColorFilterHue.getProgress();

                if (progress == 0) return;

                progress = progress - sbColorFilterHue.getKeyProgressIncrement();

                sbColorFilterHue.setProgress(progress);

                setSelectedColorFilter(selectedColorFilterBrightness,
                        selectedColorFilterContrast,
                        selectedColorFilterSaturation, progress - 50);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbColorFilterHue.getProgress();

                if (progress == sbColorFilterHue.getMax()) return;

                progress = progress + sbColorFilterHue.getKeyProgressIncrement();

                sbColorFilterHue.setProgress(progress);

                setSelectedColorFilter(selectedColorFilterBrightness,
                        selectedColorFilterContrast,
                        selectedColorFilterSaturation, progress - 50);
            }
        });
        llLayerImageOptionsDialogView.addView(llColorFilterHue);
    }

    /**
     * Stores all four values, which toJsonObject saves, then builds one ColorFilter from them and
     * sets it on the element view, replacing the earlier filter; the view must already exist,
     * which is why initialize creates it before parsing.
     */
    protected void setSelectedColorFilter(int brightness, int contrast, int saturation, int hue) {
        selectedColorFilterBrightness = brightness;
        selectedColorFilterContrast = contrast;
        selectedColorFilterSaturation = saturation;
        selectedColorFilterHue = hue;

        ColorFilter colorFilter = ColorFilterGenerator.adjustColor(brightness, contrast, saturation, hue);
        getElementView().setColorFilter(colorFilter);
    }

    /**
     * Adds the pencil sketch button to the layer's panel controls.
     */
    protected void initializeButtonPanelControls_DoSketchOnImageButton() {
        llButtonPanelDoSketchOnImageButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_image_layer_do_sketch_on_image, null);
        llLayerButtonPanelControls.addView(llButtonPanelDoSketchOnImageButton);

        llButtonPanelDoSketchOnImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the posted runnable runs on a later main-thread
                // pass, so a second tap delivered in the meantime does not open another sketch
                // dialog.
                llButtonPanelDoSketchOnImageButton.setEnabled(false);

                showDoSketchOnImageChooserDialog(ImageLayer.this);

                llButtonPanelDoSketchOnImageButton.post(new Runnable() {
                    @Override
                    public void run() {
                        llButtonPanelDoSketchOnImageButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Static and given the layer explicitly; it returns without a dialog when the layer has no
     * bitmap. Only the update callback changes the layer, swapping in the sketched bitmap; the
     * cancel, insert and always callbacks only log.
     */
    protected static void showDoSketchOnImageChooserDialog(final ImageLayer imageLayer) {
        if (imageLayer.bitmap == null) return;

        AddOrEditPencilSketchFragment.newInstance(AddOrEditPencilSketchFragment.Mode.UPDATE, imageLayer, imageLayer.bitmap, new AddOrEditPencilSketchFragment.AddOrEditPencilSketchFragmentListener() {
            @Override
            public void onAddOrEditPencilSketchFragmentCancelled() {
                FbbUtils.log("onAddOrEditTextFragmentCancelled");
            }

            @Override
            public void onAddOrEditPencilSketchFragmentInserted(Bitmap finalBitmapFromPencilSketch) {
                FbbUtils.log("onAddOrEditPencilSketchFragmentInserted : " + finalBitmapFromPencilSketch);
            }

            @Override
            public void onAddOrEditPencilSketchFragmentUpdated(Layer layer, Bitmap finalBitmapFromPencilSketch) {
                FbbUtils.log("onAddOrEditTextFragmentUpdated");

                imageLayer.bitmap = finalBitmapFromPencilSketch;
                imageLayer.elementView.setImageBitmap(finalBitmapFromPencilSketch);
            }

            @Override
            public void onAddOrEditPencilSketchFragmentAlways() {
                FbbUtils.log("onAddOrEditTextFragmentAlways");
            }
        }).show(imageLayer.getParentActivity().getSupportFragmentManager(), "fragment_add_or_edit_pencil_sketch");
    }

    /**
     * Open guard for the blur popup, used the same way as imageOptionsPopup.
     */
    EasyDialog blurOptionsPopup;

    /**
     * Unlike the image and crop popups, this one always anchors below the blur button on the
     * floating panel, with no check of free screen space.
     */
    protected void showChangeBlurOptionsPopup() {
        if (blurOptionsPopup == null) {
            EasyDialog easyDialog = null;
            easyDialog = blurOptionsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerBlurOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setLocationByAttachedView(editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_blurImage))
                    .setGravity(EasyDialog.GRAVITY_BOTTOM)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onBlurOptionsPopupShown();
                        }
                    })
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            // Detaches the shared blur container before clearing the field, for
                            // the same one-parent reason as in the image options popup.
                            log("showChangeBlurOptionsPopup : onDismissed");

                            ((ViewGroup) llLayerBlurOptionsDialogView.getParent()).removeView(llLayerBlurOptionsDialogView);
                            blurOptionsPopup = null;
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));


            easyDialog.show();
        } else {
            log("Ignoring double click on show blurOptionsPopup popup ");
        }
    }

    protected LinearLayout llLayerBlurOptionsDialogView = null;

    /**
     * The blur container reuses the image options layout as a plain holder; it is a separate
     * inflated instance, so rows added here do not mix with the color sliders.
     */
    protected void initializeButtonPanelControls_BlurOptionItems() {
        llLayerBlurOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater()
                .inflate(R.layout.dialog_ll_layer_image_options, null);

        initializeButtonPanelControls_BlurOptionItem_SimpleBlur();
        initializeButtonPanelControls_BlurOptionItem_AdvancedBlur();

    }
    /**
     * Tapping the simple blur row opens SimpleImageBlurFragment on the current bitmap.
     */
    protected void initializeButtonPanelControls_BlurOptionItem_SimpleBlur() {
        final View llBlurOptionItem_Simple = editor.parentActivity.getLayoutInflater()
                .inflate(R.layout.dialog_ll_layer_blur_option_simple_blur, null);

        llBlurOptionItem_Simple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSimpleBackgroundBlurDialog();
            }
        });
        llLayerBlurOptionsDialogView.addView(llBlurOptionItem_Simple);
    }


    /**
     * A blurred bitmap returned by the fragment replaces the current one and is shown; a cancel
     * only logs. The fragment is shown in normal style with the app theme.
     */
    protected void showSimpleBackgroundBlurDialog() {
        SimpleImageBlurFragment simpleImageBlurFragment = SimpleImageBlurFragment.newInstance(bitmap, new SimpleImageBlurFragment.SimpleImageBlurFragmentListener() {
            @Override
            public void onImageBlurred(Bitmap blurredBitmap) {
                FbbUtils.log("onImageBlurred Simple : " + blurredBitmap);

                bitmap = blurredBitmap;
                elementView.setImageBitmap(blurredBitmap);
            }

            @Override
            public void onImageBlurringCancelled() {
                log("onImageBlurringCancelled Simple");
            }
        });
        simpleImageBlurFragment.setStyle(SimpleImageBlurFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        simpleImageBlurFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_simple_image_blur");
    }

    protected void initializeButtonPanelControls_BlurOptionItem_AdvancedBlur() {
        final View llBlurOptionItem_Advanced = editor.parentActivity.getLayoutInflater()
                .inflate(R.layout.dialog_ll_layer_blur_option_advanced_blur, null);

        llBlurOptionItem_Advanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvancedBlurImageBackgroundDialog();
            }
        });
        llLayerBlurOptionsDialogView.addView(llBlurOptionItem_Advanced);
    }

    /**
     * Needs a bitmap; the background blur result replaces the layer's bitmap in the same way as
     * the simple blur.
     */
    protected void showAdvancedBlurImageBackgroundDialog() {
        if (bitmap == null) return;

        BackgroundBlurFragment backgroundBlurFragment = BackgroundBlurFragment.newInstance(bitmap, new BackgroundBlurFragment.BackgroundBlurFragmentListener() {
            @Override
            public void onImageBlurred(Bitmap blurredBitmap) {
                FbbUtils.log("onImageBlurred : " + blurredBitmap);

                bitmap = blurredBitmap;
                elementView.setImageBitmap(blurredBitmap);
            }

            @Override
            public void onBackgroundBlurFragmentCancelled() {
                FbbUtils.log("onBackgroundBlurrFragmentCancelled");
            }
        });
        backgroundBlurFragment.setStyle(BackgroundBlurFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        backgroundBlurFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_blur_image");
    }

    /**
     * Last effect the user chose; it is kept so a later UCrop result can have it applied again,
     * and it is written to JSON when set.
     */
    EffectOfImageType selectedEffectOfImageType;

    /**
     * The effect library is loaded first, and a failure ends with a toast before any dialog opens.
     * On selection the type is stored, then applied to the current bitmap.
     */
    protected void showEffectOfImageChooserDialog() {
        if (!ChooseEffectOfImageFragment.loadLibraryIfNecessary()) {
            FbbUtils.showShortToast(getParentActivity(), "Failed to load Image Filters");
            return;
        }
        ChooseEffectOfImageFragment.newInstance(bitmap, new ChooseEffectOfImageFragment.ChooseEffectOfImageFragmentListener() {
            @Override
            public void onEffectOfImageSelected(EffectOfImageType effectOfImageType) {
                FbbUtils.log("onEffectOfImageSelected : " + effectOfImageType);
                selectedEffectOfImageType = effectOfImageType;

                applyEffectOfImageToBitmap(bitmap);
            }

            @Override
            public void onEffectOfImageCancelled() {
                FbbUtils.log("onEffectOfImageCancelled : ");
            }
        }).show(getParentActivity().getSupportFragmentManager(), "fragment_choose_effect_of_image");
    }

    /**
     * Applies selectedEffectOfImageType to a mutable ARGB_8888 copy of the given bitmap, makes the
     * result the layer's bitmap, then recycles the given bitmap. The copy must come before
     * recycling because recycling frees the pixels, so callers must not use the passed bitmap
     * afterwards. Nothing changes when no effect is chosen, the bitmap is null or the library
     * fails to load.
     */
    protected void applyEffectOfImageToBitmap(final Bitmap bitmap) {
        if (selectedEffectOfImageType == null) return;
        if (bitmap == null) return;
        if (!ChooseEffectOfImageFragment.loadLibraryIfNecessary()) return;

        Bitmap copyOfOriginalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        this.bitmap = selectedEffectOfImageType.processFilter(getParentActivity(), copyOfOriginalBitmap);
        elementView.setImageBitmap(this.bitmap);

        // Any exception from recycle is printed and ignored; the new bitmap is already in place by
        // then.
        try {
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base class handles its buttons first; this class then maps its own floating panel ids to
     * their popups and dialogs and returns false for any other id.
     */
    @Override
    protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View v) {
        if (super.handleFloatingOverlayLayerButtonPanelButtonClick(v)) return true;
        boolean isHandled = false;
        switch (v.getId()) {
            case R.id.llLayerInlineCenteredButton_cropImage:
                showChangeCropOptionsPopup();
                isHandled = true;
                break;
            case R.id.llLayerInlineCenteredButton_showImageManualOptions:
                showChangeImageOptionsPopup();
                isHandled = true;
                break;
            case R.id.llLayerInlineCenteredButton_blurImage:
                showChangeBlurOptionsPopup();
                isHandled = true;
                break;
            case R.id.llLayerInlineCenteredButton_showImageFilters:
                showEffectOfImageChooserDialog();
                isHandled = true;
                break;
            // Changing the image goes through the same onDoubleTap callback used by the
            // change-image buttons.
            case R.id.llLayerInlineCenteredButton_changeImage:
                simpleLayerCallbacks.onDoubleTap(this);
                isHandled = true;
                break;
            case R.id.llLayerInlineCenteredButton_eraseBackground:
                showEraseImageBackgroundDialog();
                isHandled = true;
                break;
        }
        return isHandled;
    }

    /**
     * Decode size given to FileIconLoader by updateThumbnail and the cropped-file reload;
     * protected so subclasses can choose another size.
     */
    protected Size getDefaultBitmapSize() {
        return FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH;
    }

    /**
     * Makes both duplicate controls visible after the base class has set them up.
     */
    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Inserted at index 1 of the panel controls rather than appended, so it comes right after the
     * first existing control.
     */
    protected void initializeButtonPanelControls_ChangeImageButton() {
        llButtonPanelChangeImageButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_image_button, null);
        llLayerButtonPanelControls.addView(llButtonPanelChangeImageButton, 1);

        llButtonPanelChangeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDoubleTap(ImageLayer.this);
            }
        });
    }

    /**
     * Crop choices: the built-in cropper and UCrop, added in that order.
     */
    protected void initializeButtonPanelControls_CropOptionItems() {
        llLayerCropOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().
                inflate(R.layout.dialog_ll_layer_crop_options, null);

        initializeButtonPanelControls_CropOptionItem_Cropper();

        initializeButtonPanelControls_CropOptionItem_UCrop();
    }

    /**
     * Simple cropper: opens CropImageFragment on the in-memory bitmap.
     */
    protected void initializeButtonPanelControls_CropOptionItem_Cropper() {
        View llCropOptionItem_Cropper = LayoutInflater.from(context)
                .inflate(R.layout.dialog_ll_layer_crop_option_cropper, null);
        llLayerCropOptionsDialogView.addView(llCropOptionItem_Cropper);

        llCropOptionItem_Cropper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCropImageDialog_Simple();
            }
        });
    }


    /**
     * UCrop option, which crops from the file on disk rather than the bitmap.
     */
    protected void initializeButtonPanelControls_CropOptionItem_UCrop() {
        View llCropOptionItem_ImageBackground = LayoutInflater.from(context)
                .inflate(R.layout.dialog_ll_layer_crop_option_u_crop, null);
        llLayerCropOptionsDialogView.addView(llCropOptionItem_ImageBackground);

        llCropOptionItem_ImageBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCropImageDialog_Advanced();
            }
        });
    }


    /**
     * Open guard for the crop popup.
     */
    EasyDialog cropOptionsPopup;

    /**
     * Placement follows showChangeImageOptionsPopup but uses a 150 dp threshold; the built dialog
     * is passed to setEasyDialogGravityAndPosition with 140 dp before it is shown.
     */
    protected void showChangeCropOptionsPopup() {
        if (cropOptionsPopup == null) {
            EasyDialog easyDialog = null;
            View anchorView;
            int gravity;
            Rect rect = getRectPositionOnScreen();

            // Example: if 150 dp is 450 px, on a 2000 px screen a layer ending at 1500 has 500 px
            // below it, so the popup opens under the layer.
            if (FbbApplication.getDeviceScreenInfo().heightPixels - rect.bottom > FbbUtils.convertDpToPixels(getParentActivity(), 150)) {
                anchorView = getElementView();
                gravity = EasyDialog.GRAVITY_BOTTOM;
            } else if (rect.top > FbbUtils.convertDpToPixels(getParentActivity(), 150)) {
                anchorView = getElementView();
                gravity = EasyDialog.GRAVITY_TOP;
            } else {
                anchorView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_cropImage);
                gravity = EasyDialog.GRAVITY_BOTTOM;
            }

            cropOptionsPopup = easyDialog = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerCropOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setLocationByAttachedView(anchorView)
                    .setGravity(gravity)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onCropOptionsPopupShown();
                        }
                    })
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            // Detaches the shared crop container so the next popup can add it
                            // again, then clears the guard field.
                            log("showChangeOpacityPopup : onDismissed");

                            ((ViewGroup) llLayerCropOptionsDialogView.getParent()).removeView(llLayerCropOptionsDialogView);
                            cropOptionsPopup = null;
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));
            setEasyDialogGravityAndPosition(easyDialog, FbbUtils.convertDpToPixels(context, 140));
            easyDialog.show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Empty hook called when the crop popup appears; onBlurOptionsPopupShown below does the same
     * for the blur popup, and both can be overridden.
     */
    protected void onCropOptionsPopupShown() {

    }

    protected void onBlurOptionsPopupShown() {

    }

    /**
     * Crops the in-memory bitmap; the result replaces it, and the view is refitted to the new
     * bitmap when auto resize is on.
     */
    protected void showCropImageDialog_Simple() {
        if (bitmap == null) return;

        CropImageFragment cropImageFragment = CropImageFragment.newInstance(bitmap, new CropImageFragment.CropImageFragmentListener() {
            @Override
            public void onImageCropped(Bitmap croppedBitmap) {
                bitmap = croppedBitmap;
                elementView.setImageBitmap(bitmap);

                if (shallAutoResizeOnCropAndUpdateThumbnail) {
                    updateElementViewSizeInAccordanceWithNewBitmap();
                }
            }

            @Override
            public void onImageCroppingCancelled() {
                log("onImageCroppingCancelled");
            }
        });
        cropImageFragment.setStyle(CropImageFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        cropImageFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_crop_image");
    }

    /**
     * Fixed file name in the cache directory, so each crop overwrites the last one; UCrop writes
     * here and updateThumbnailBasedOnCroppedImageFile reads from here, which is how the two are
     * linked.
     */
    public static File getTempFileTargetForCroppedImage(Context context) {
        File tempFile = new File(FbbFileSystem.getCacheDirectoryForFiles(context), "_cropped.png");
        return tempFile;
    }

    /**
     * Crops the source file with UCrop rather than the bitmap, so it needs both a bitmap and a
     * non-empty filePath; the output is PNG in the shared temp file.
     */
    public void showCropImageDialog_Advanced() {
        if (bitmap == null) return;
        if (TextUtils.isEmpty(filePath)) return;

        File outFileTarget = getTempFileTargetForCroppedImage(getParentActivity());

        Uri sourceUri = Uri.fromFile(getFile());
        Uri outUri = Uri.fromFile(outFileTarget);

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        // UCrop takes the allowed gestures for its scale, rotate and aspect-ratio tabs in that
        // order; the rotate tab gets none.
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.SCALE);

        Size mSize = getSize();
        // Width over height of the layer as shown, used to preselect the nearest aspect ratio.
        float sizeRatio = (float) mSize.width / (float) mSize.height;

        int defaultAspectRatioIndex = 0;

        // Preselect the aspect ratio closest to the current layer size
        if (sizeRatio >= 0.85 && sizeRatio <= 1.15){
            defaultAspectRatioIndex = 0;
        }
        else
        if (mSize.width > mSize.height){ //Landscape
            // Indexes match the list passed to setAspectRatioOptions below: 0 is 1:1, 1 is 2:3, 2
            // is 3:4, 3 is 4:3 and 4 is 16:9. Example: 300 x 200 gives 1.5, landscape and at most
            // 1.5, so 4:3; 320 x 180 gives about 1.78, so 16:9.
            if (sizeRatio <= 1.5){
                defaultAspectRatioIndex = 3;
            } else {
                defaultAspectRatioIndex = 4;
            }
        } else {
            // Portrait examples: 200 x 400 gives 0.5, at most 0.66, so 2:3; 300 x 360 gives about
            // 0.83, so 3:4; ratios from 0.85 to 1.15 were already given 1:1.
            if (sizeRatio <= 0.66){
                defaultAspectRatioIndex = 1;
            } else {
                defaultAspectRatioIndex = 2;
            }
        }

        log("defaultAspectRatioIndex : "+defaultAspectRatioIndex+ " || for : "+sizeRatio);

        options.setAspectRatioOptions(defaultAspectRatioIndex,
                new AspectRatio("1:1", 1, 1),
                new AspectRatio("2:3", 2, 3),
                new AspectRatio("3:4", 3, 4),
                new AspectRatio("4:3", 4, 3),
                new AspectRatio("16:9", 16, 9));

        UCrop uCrop = UCrop.of(sourceUri, outUri)
                .withOptions(options);

        // The fragment gets the extras of the intent UCrop would use to start its own activity,
        // and is stored in the field so the callbacks can dismiss it.
        uCropFragmentV2 = UCropFragmentV2.newInstance(uCrop.getIntent(getParentActivity()).getExtras(), null, new UCropFragmentCallbackV2() {
            @Override
            public void loadingProgress(boolean showLoader) {
                log("onCropFinish loadingProgress : " + showLoader);
            }

            @Override
            public void onCropFinish(UCropFragmentV2.UCropResult result) {
                // An error only dismisses; success dismisses and reloads the bitmap from the temp
                // file with isFromInnerCrop true, so a chosen image effect is applied to the crop,
                // which was read from the file at filePath.
                if (result.mResultCode == UCrop.RESULT_ERROR) {
                    log("onCropFinish Error : " + result);

                    uCropFragmentV2.dismiss();
                } else {
                    log("onCropFinish Success : " + result);

                    uCropFragmentV2.dismiss();

                    updateThumbnailBasedOnCroppedImageFile(true);
                }

            }

            @Override
            public void onCroppingCancelled() {
                log("onCroppingCancelled : ");

                uCropFragmentV2.dismiss();

            }
        });

        uCropFragmentV2.show(getParentActivity().getSupportFragmentManager(), "fragment_u_crop");
    }

    /**
     * Current UCrop fragment, read by its own callbacks to dismiss it.
     */
    UCropFragmentV2 uCropFragmentV2;

    /**
     * Refits the view after a crop: FileIconLoader.getScaledSizeForBitmap derives a size from the
     * new bitmap and the old layer size, which becomes the view's layout size, and the size field
     * is then refreshed from the view.
     */
    public void updateElementViewSizeInAccordanceWithNewBitmap() {
        Size oldLayerSize = getSize();
        Size newBitmapSize = Size.from(bitmap);
        int newWidth = newBitmapSize.getWidth(), newHeight = newBitmapSize.getHeight();

        log("oldLayerSize : " + oldLayerSize);
        log("New : " + newWidth + ", " + newHeight);

        Size scaledSizeResult = FileIconLoader.getScaledSizeForBitmap(bitmap, oldLayerSize);
        int biggerWidth = scaledSizeResult.getWidth();
        int biggerHeight = scaledSizeResult.getHeight();

        log("Bigger than current view : " + biggerWidth + ", " + biggerHeight);

        log("scaledSize (" + scaledSizeResult + ") oldLayerSize : " + oldLayerSize + ", newBitmapSize : " + newBitmapSize);

        elementViewLayoutParams.width = biggerWidth;
        elementViewLayoutParams.height = biggerHeight;
        elementView.setLayoutParams(elementViewLayoutParams);
        updateSizeReferenceFromElementView();
    }

    /**
     * Background eraser on the in-memory bitmap; an erased result replaces the bitmap and is
     * shown, a cancel only logs.
     */
    protected void showEraseImageBackgroundDialog() {
        if (bitmap == null) return;

        BackgroundEraserFragment backgroundEraserFragment = BackgroundEraserFragment.newInstance(bitmap, new BackgroundEraserFragment.BackgroundEraserFragmentListener() {
            @Override
            public void onImageErased(Bitmap erasedBitmap) {
                FbbUtils.log("onImageErased : " + erasedBitmap);

                bitmap = erasedBitmap;
                elementView.setImageBitmap(erasedBitmap);
            }

            @Override
            public void onBackgroundEraserFragmentCancelled() {
                FbbUtils.log("onBackgroundEraserFragmentCancelled");
            }
        });
        backgroundEraserFragment.setStyle(BackgroundEraserFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        backgroundEraserFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_erase_image");
    }

    /**
     * The element view is built before parsing because parsing applies the color filter to it;
     * updateElementViewUi then loads the thumbnail from the parsed path, but only when no bitmap
     * was supplied. A JSONException from parsing is printed and whatever was parsed before it is
     * kept.
     */
    @Override
    protected void initialize() {
        super.initialize();
        initializeElementView();

        try {
            // Saved instance state takes priority; the template is parsed only when there is none.
            if (savedInstanceStateConfiguration != null) {
                parseSavedInstanceStateConfiguration();
            } else {
                parseTemplateConfiguration();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            updateElementViewUi();
        }
    }

    @Override
    public void showTutorialsIfNecessary() {

    }

    protected void initializeElementView() {
        // FIT_XY without view-bound adjustment stretches the bitmap to the view's size, so the
        // layout size alone decides the drawn shape.
        elementView = new ImageView(context);
        elementView.setScaleType(ImageView.ScaleType.FIT_XY);
        elementView.setAdjustViewBounds(false);

        // The placeholder is added to rootView before the element view, so it sits beneath it.
        addImageIconIfNoImageIsSelected();

        // Starts at DEFAULT_SIZE; updateThumbnail fits the view to the loaded bitmap only while
        // the view still has this exact size.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DEFAULT_SIZE.width, DEFAULT_SIZE.height);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        layoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.topMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();

        // Kept in elementViewLayoutParams so later resizes edit and reapply this same params
        // object.
        elementViewLayoutParams = layoutParams;
        elementView.setLayoutParams(layoutParams);

        // With a bitmap it is shown now; otherwise a background load starts from filePath, and
        // updateThumbnail returns at once if the path is empty.
        if (bitmap == null) {
            updateThumbnail();
        } else {
            elementView.setImageBitmap(bitmap);
        }

        rootView.addView(elementView);
    }

    ImageView imgIconWhenNoItemSelected = null;

    /**
     * Adds a centered placeholder icon only when there is neither a bitmap nor a path. A template
     * whose className is not ImageLayer gets none; a template without className prints the error
     * and still gets one. A second call while the icon exists does nothing.
     */
    protected void addImageIconIfNoImageIsSelected() {
        if (bitmap == null && TextUtils.isEmpty(filePath)) {
            if (templateConfiguration != null)
                try {
                    if (!templateConfiguration.getString("className").equals("ImageLayer")) return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            if (imgIconWhenNoItemSelected != null) return;
            log("addImageIconIfNoImageIsSelected");
            imgIconWhenNoItemSelected = new ImageView(context);
            imgIconWhenNoItemSelected.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgIconWhenNoItemSelected.setImageResource(R.drawable.bg_image_black_small);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;

            imgIconWhenNoItemSelected.setLayoutParams(layoutParams);
            rootView.addView(imgIconWhenNoItemSelected);


        }
    }

    /**
     * Returns at once when there is no icon, so repeated calls do nothing.
     */
    protected void removeImageIconIfNoImageIsSelected() {

        if (imgIconWhenNoItemSelected == null) return;

        rootView.removeView(imgIconWhenNoItemSelected);
        imgIconWhenNoItemSelected = null;
    }

    /**
     * Sizes the view to the loaded bitmap within the editor-size bound, halved for ClipArtLayer
     * and WatermarkLayer, using FileIconLoader.getScaledSizeForBitmap. Only the layout params
     * change; the size field is not refreshed here.
     */
    protected void setElementViewSizeBasedOnBitmap(final Bitmap bitmap) {
        int fixedWidth = 0;
        int fixedHeight = 0;
        final int currentWidth = elementView.getWidth(), currentHeight = elementView.getHeight();
        Size scaledSizeResult;

        if (this instanceof ClipArtLayer || this instanceof WatermarkLayer) {
            scaledSizeResult = FileIconLoader.getScaledSizeForBitmap(bitmap, Size.asHalf(getMaxElementViewSizeInDp()));
        } else {
            scaledSizeResult = FileIconLoader.getScaledSizeForBitmap(bitmap, getMaxElementViewSizeInDp());
        }

        fixedWidth = scaledSizeResult.getWidth();
        fixedHeight = scaledSizeResult.getHeight();
        elementViewLayoutParams.width = fixedWidth;
        elementViewLayoutParams.height = fixedHeight;
        elementView.setLayoutParams(elementViewLayoutParams);
    }

    /**
     * Loads the cropped temp file in the background at the default decode size. With
     * isFromInnerCrop and a chosen effect, applyEffectOfImageToBitmap shows the processed copy and
     * recycles the loaded bitmap; otherwise the loaded bitmap is shown as it is. A load error only
     * logs and leaves the current bitmap.
     */
    public void updateThumbnailBasedOnCroppedImageFile(final boolean isFromInnerCrop) {
        FileIconLoader fileIconLoader = new FileIconLoader(context, getTempFileTargetForCroppedImage(getParentActivity()), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(final Bitmap bitmap) {
                log("updateThumbnailBasedOnCroppedImageFile : new bitmap : " + Size.from(bitmap));

                ImageLayer.this.bitmap = bitmap;
                if (selectedEffectOfImageType != null && isFromInnerCrop) {
                    applyEffectOfImageToBitmap(bitmap);
                } else {
                    elementView.setImageBitmap(bitmap);
                }

                if (shallAutoResizeOnCropAndUpdateThumbnail) {
                    updateElementViewSizeInAccordanceWithNewBitmap();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                log("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + filePath);
            }
        }, true, getDefaultBitmapSize());
        fileIconLoader.executeOnPreferredExecutor();
    }

    /**
     * Decodes filePath in the background at the default decode size; nothing happens for an empty
     * path.
     */
    protected void updateThumbnail() {
        if (TextUtils.isEmpty(filePath)) return;

        log("updateThumbnail in ImageLayer : " + filePath);

        FileIconLoader fileIconLoader = new FileIconLoader(context, getFile(), new FileIconLoader.OnFileIconLoaderWithExifRotateListener() {
            // EXIF rotation is requested only while the view still has DEFAULT_SIZE, the same test
            // used when loading completes.
            @Override
            public boolean shallDoExifRotate() {
                return elementView.getHeight() == DEFAULT_SIZE.height && DEFAULT_SIZE.getWidth() == elementView.getWidth();
            }

            @Override
            public void onFileIconLoadingComplete(Bitmap loadedBitmap) {
                // Only fit the view to the bitmap while it still has the default size
                if (elementView.getHeight() == DEFAULT_SIZE.height && DEFAULT_SIZE.getWidth() == elementView.getWidth()) {
                    setElementViewSizeBasedOnBitmap(loadedBitmap);
                }
                // The placeholder is removed only after a bitmap has loaded, so a failed load
                // leaves it visible.
                bitmap = loadedBitmap;
                removeImageIconIfNoImageIsSelected();

                elementView.setImageBitmap(loadedBitmap);
            }

            @Override
            public void onFileIconLoadingError() {
                // On failure the view is cleared, but the bitmap field keeps its earlier value.
                elementView.setImageBitmap(null);
                log("onFileIconLoadingError in ImageLayer : " + filePath);
            }
        }, true, getDefaultBitmapSize());
        fileIconLoader.executeOnPreferredExecutor();

    }

    /**
     * Copies the view's current laid-out width and height, not its layout params, into the
     * inherited size field.
     */
    @Override
    protected void updateSizeReferenceFromElementView() {
        size = new Size(elementView.getWidth(), elementView.getHeight());
    }

    /**
     * Runs the base update, reloads the thumbnail from filePath and resyncs the size field from
     * the view.
     */
    @Override
    public void updateElementViewUi() {
        super.updateElementViewUi();
        updateThumbnail();
        updateSizeReferenceFromElementView();
    }

    /**
     * Templates use the same JSON as toJsonObject, with no image payload written.
     */
    @Override
    protected JSONObject toTemplateJsonObject() throws JSONException {
        return toJsonObject();
    }

    /**
     * Writes the current bitmap as a PNG named by getDraftPayloadFilename into the draft
     * directory, skipping a null or recycled bitmap, then returns the JSON. Any failure is logged
     * and gives null. When restoring from a base draft, parseSavedInstanceStateConfiguration
     * points filePath at a file of this name in that draft's directory.
     */
    @Override
    protected JSONObject toDraftJsonObject() {
        try {
            File draftFile = new File(editor.getDraftDirectory(), getDraftPayloadFilename());
            if (bitmap != null && !bitmap.isRecycled())
                FbbUtils.saveBitmapToFile(draftFile, bitmap, Bitmap.CompressFormat.PNG, 100);

            return toJsonObject();
        } catch (Exception e) {
            log("Failed to toDraftJsonObject : " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false when the base class rejects the state, leaving filePath and the filter values
     * unchanged.
     */
    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration()) return false;
        JSONObject jsonObject = savedInstanceStateConfiguration;

        if (jsonObject.has("filePath")) {
            filePath = jsonObject.getString("filePath");
        }
        // A base draft overrides the JSON path with that draft's PNG payload, the file
        // toDraftJsonObject writes.
        if (editor.hasBaseDraftTemplate()) {
            filePath = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename()).getAbsolutePath();
        }
        // Instant templates keep their view size after crops.
        if (jsonObject.optBoolean("isFromInstantTemplate", false)) {
            shallAutoResizeOnCropAndUpdateThumbnail = false;
        }

        // Missing keys mean 0, the neutral value. The reads share one try, so if one getInt
        // throws, that value and every one after it stay 0 while earlier ones are kept; the result
        // is applied to the view at once.
        int colorFilterBrightness = 0;
        int colorFilterContrast = 0;
        int colorFilterSaturation = 0;
        int colorFilterHue = 0;
        try {
            if (jsonObject.has("colorFilterBrightness"))
                colorFilterBrightness = jsonObject.getInt("colorFilterBrightness");
            if (jsonObject.has("colorFilterContrast"))
                colorFilterContrast = jsonObject.getInt("colorFilterContrast");
            if (jsonObject.has("colorFilterSaturation"))
                colorFilterSaturation = jsonObject.getInt("colorFilterSaturation");
            if (jsonObject.has("colorFilterHue"))
                colorFilterHue = jsonObject.getInt("colorFilterHue");
        } catch (Exception e) {
        }

        setSelectedColorFilter(colorFilterBrightness, colorFilterContrast, colorFilterSaturation, colorFilterHue);

        // Size.from reads a nested JSON object here; getJSONObject throws JSONException if the key
        // holds another type, which ends parsing in initialize.
        if (jsonObject.has("imageOriginalSize")) {
            imageOriginalSize = Size.from(jsonObject.getJSONObject("imageOriginalSize"));
        }
        return true;
    }

    /**
     * For a template of a class other than ImageLayer the path is taken whenever present, while an
     * ImageLayer template supplies it only when marked as an instant template, which also turns
     * off auto resize on crop.
     */
    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) return false;
        JSONObject jsonObject = templateConfiguration;
        if (!jsonObject.getString("className").equals("ImageLayer")) {
            if (jsonObject.has("filePath")) {
                filePath = jsonObject.getString("filePath");
            }
        }

        if (jsonObject.optBoolean("isFromInstantTemplate", false)) {
            shallAutoResizeOnCropAndUpdateThumbnail = false;

            if (jsonObject.has("filePath")) {
                filePath = jsonObject.getString("filePath");
            }
        }


        // Filter values are read the same way as in parseSavedInstanceStateConfiguration, with
        // missing keys as 0.
        int colorFilterBrightness = 0;
        int colorFilterContrast = 0;
        int colorFilterSaturation = 0;
        int colorFilterHue = 0;
        try {
            if (jsonObject.has("colorFilterBrightness"))
                colorFilterBrightness = jsonObject.getInt("colorFilterBrightness");
            if (jsonObject.has("colorFilterContrast"))
                colorFilterContrast = jsonObject.getInt("colorFilterContrast");
            if (jsonObject.has("colorFilterSaturation"))
                colorFilterSaturation = jsonObject.getInt("colorFilterSaturation");
            if (jsonObject.has("colorFilterHue"))
                colorFilterHue = jsonObject.getInt("colorFilterHue");
        } catch (Exception e) {
        }

        setSelectedColorFilter(colorFilterBrightness, colorFilterContrast, colorFilterSaturation, colorFilterHue);

        if (jsonObject.has("imageOriginalSize")) {
            imageOriginalSize = Size.from(jsonObject.getJSONObject("imageOriginalSize"));
        }
        return true;
    }

    /**
     * Adds the path, original size, the four filter values and, only when one is chosen, the
     * effect type to the base JSON; the filter key names match the ones both parse methods read.
     */
    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();

        jsonObject.put("filePath", filePath);
        jsonObject.put("imageOriginalSize", imageOriginalSize);

        jsonObject.put("colorFilterBrightness", selectedColorFilterBrightness);
        jsonObject.put("colorFilterContrast", selectedColorFilterContrast);
        jsonObject.put("colorFilterHue", selectedColorFilterHue);
        jsonObject.put("colorFilterSaturation", selectedColorFilterSaturation);
        if (selectedEffectOfImageType != null) {
            jsonObject.put("effectOfImageType", selectedEffectOfImageType);
        }
        return jsonObject;
    }

}
