/*
 * A layer that shows a fixed bitmap in a stretchable ImageView, with four edge handles for
 * resizing it inside the editor. The constructor stores the bitmap and its pixel size, then runs
 * initialize, which builds the view and syncs the cached size. Each handle's touch listener turns
 * finger movement into a width or height delta. Right and bottom handles call the two-delta resize
 * directly. Left and top handles call the three-argument variant, which also moves the layer so
 * the opposite edge stays put.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

public class PencilSketchLayer extends Layer {
    /**
     * Created only in initializeElementView, so it is null until initialize has run; the
     * single-delta resize reads its on-screen size directly.
     */
    protected ImageView elementView;
    protected Bitmap bitmap;
    public Bitmap getBitmap(){
        return bitmap;
    }
    /**
     * Only replaces the field; the displayed image changes when updateThumbnail or
     * updateElementViewUi runs next.
     */
    public void setBitmap(Bitmap bitmap){
        this.bitmap=bitmap;
    }


    /**
     * Pixel dimensions of the bitmap passed to the constructor, used as the view's initial layout
     * size; setBitmap does not update it.
     */
    protected Size imageOriginalSize;
    public Size getImageOriginalSize() {
        return imageOriginalSize;
    }
    public void setImageOriginalSize(Size imageOriginalSize) {
        this.imageOriginalSize = imageOriginalSize;
    }


    @Override
    public ImageView getElementView() {
        return elementView;
    }


    @Override
    protected Size getMinElementViewSizeInDp() {
        // 40x40 dp floor, created on first use; the resize methods convert it to pixels on every
        // call with FbbUtils.convertDpToPixels.
        if (minElementViewSizeInDp == null) {
            minElementViewSizeInDp = new Size(40, 40);
        }
        return minElementViewSizeInDp;
    }

    @Override
    protected Size getMaxElementViewSizeInDp() {
        // Copied from editor.getMaxSize() on the first call and cached, so later changes to the
        // editor's maximum are not seen by this layer.
        if (maxElementViewSizeInDp == null) {
            maxElementViewSizeInDp = new Size(editor.getMaxSize().getWidth(), editor.getMaxSize().getHeight());
        }
        return maxElementViewSizeInDp;
    }

    @Override
    protected void doResizeByDelta(int deltaChange) {
        int preferredWidth = elementView.getWidth();
        int preferredHeight = elementView.getHeight();
        // smallest multiplier so that one step changes each side by at least one pixel
        int multiplier = 1;
        // One unit is 1% of a side, and both sides share the multiplier so they change by the same
        // percentage. Example: 50 px high gives 0.5, so the multiplier becomes 2. At 200 px wide a
        // unit is 2 and needs no raise. A growing step then adds ceil(1.0)=1 to the height and
        // ceil(4.0)=4 to the width.
        float oneUnitHeight = preferredHeight / 100f;
        if (multiplier * oneUnitHeight < 1f) {
            multiplier++;
            while (multiplier * oneUnitHeight < 1f) {
                multiplier++;
            }
        }
        float oneUnitWidth = preferredWidth / 100f;
        if (multiplier * oneUnitWidth < 1f) {
            while (multiplier * oneUnitWidth < 1f) {
                multiplier++;
            }
        }
        // Only the sign matters: any delta above 1 grows by one step, any below -1 shrinks by one
        // step, and -1, 0 or 1 leave the size as it was.
        if (deltaChange > 1) {
            preferredHeight += Math.ceil(oneUnitHeight * multiplier);
            preferredWidth += Math.ceil(oneUnitWidth * multiplier);
        } else if (deltaChange < -1) {
            preferredHeight -= Math.ceil(oneUnitHeight * multiplier);
            preferredWidth -= Math.ceil(oneUnitWidth * multiplier);
        }
        // A step that would go under the minimum is dropped entirely and nothing is applied,
        // unlike the two-delta version, which clamps up to the floor.
        if (preferredWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())) {
            return;
        }
        if (preferredHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())) {
            return;
        }
        // When the layer may leave the editor, no upper bound is applied at all.
        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(preferredWidth, preferredHeight));
            return;
        }
        // The room left is the editor size minus the layer's position. With an editor 1080 wide
        // and x at 900, width is capped at 180. Each side is capped on its own, so capping can
        // change the aspect ratio.
        Size permissibleDimension = new Size(editor.getSize().getWidth() - getPosition().x, editor.getSize().getHeight() - getPosition().y);
        preferredWidth = (preferredWidth > permissibleDimension.getWidth()) ? permissibleDimension.getWidth() : preferredWidth;
        preferredHeight = (preferredHeight > permissibleDimension.getHeight()) ? permissibleDimension.getHeight() : preferredHeight;
        updateElementViewSize(new Size(preferredWidth, preferredHeight));
    }


    @Override
    protected void doResizeByDelta(int deltaChangeInWidth, int deltaChangeInHeight) {
        // Starts from the cached size, which updateSizeReferenceFromElementView refreshes from
        // elementView, rather than from the view itself.
        int preferredWidth = this.getSize().getWidth();
        int preferredHeight = this.getSize().getHeight();
        preferredWidth += deltaChangeInWidth;
        preferredHeight += deltaChangeInHeight;
        // Raises the value to the minimum instead of rejecting the step, so a fast shrinking drag
        // stops exactly at the floor.
        if (preferredWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())) {
            preferredWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
        }
        if (preferredHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())) {
            preferredHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
        }
        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(preferredWidth, preferredHeight));
            return;
        }
        // Same right and bottom edge cap as the single-delta version; only the far edges are
        // limited, from the current position.
        Size permissibleDimension = new Size(editor.getSize().getWidth() - getPosition().x, editor.getSize().getHeight() - getPosition().y);
        preferredWidth = (preferredWidth > permissibleDimension.getWidth()) ? permissibleDimension.getWidth() : preferredWidth;
        preferredHeight = (preferredHeight > permissibleDimension.getHeight()) ? permissibleDimension.getHeight() : preferredHeight;
        updateElementViewSize(new Size(preferredWidth, preferredHeight));
    }

    /**
     * The left and top handles pass negated deltas, so a positive value means growth toward the
     * moving edge. The layer is shifted against that growth so the opposite edge keeps its place.
     */
    @Override
    protected void doResizeByDelta(int deltaChangeInWidth, int deltaChangeInHeight, boolean isMoveByResize) {
        if (isMoveByResize) {
            Point preLayerPosition = this.getPosition();
            // Growing upward is allowed only if y is at least the delta, so the top edge cannot
            // pass the editor's origin. Otherwise the whole step is ignored.
            if (deltaChangeInHeight > 0) {
                if (preLayerPosition.y >= deltaChangeInHeight) {
                    doMovePositionTo(preLayerPosition.x - deltaChangeInWidth, preLayerPosition.y - deltaChangeInHeight);
                    this.doResizeByDelta(deltaChangeInWidth, deltaChangeInHeight);
                }
            } else if (deltaChangeInHeight < 0) {
                // When shrinking, the resize runs first and the layer shifts by the size actually
                // applied. Example: height 120, floor 100 px, delta -30 gives 100. The shift is
                // then y+20 rather than y+30, so the bottom edge stays fixed even when clamped.
                int preHeight = this.getSize().height;
                this.doResizeByDelta(deltaChangeInWidth, deltaChangeInHeight);
                int postHeight = this.getSize().height;
                if (preHeight != postHeight) {
                    doMovePositionTo(preLayerPosition.x - deltaChangeInWidth, preLayerPosition.y - (postHeight - preHeight));
                }
            } else if (deltaChangeInWidth > 0) {
                // The width check is strict: with x equal to the delta, growth is refused. The
                // height branch above accepts equality.
                if (preLayerPosition.x > deltaChangeInWidth) {
                    doMovePositionTo(preLayerPosition.x - deltaChangeInWidth, preLayerPosition.y - deltaChangeInHeight);
                    this.doResizeByDelta(deltaChangeInWidth, deltaChangeInHeight);
                }
            } else if (deltaChangeInWidth < 0) {
                // Mirrors the height-shrink branch: the shift uses the measured width change, so
                // clamping to the minimum does not drift the right edge.
                int preWidth = this.getSize().width;
                this.doResizeByDelta(deltaChangeInWidth, deltaChangeInHeight);
                int postWidth = this.getSize().width;
                if (preWidth != postWidth) {
                    doMovePositionTo(preLayerPosition.x - (postWidth - preWidth), preLayerPosition.y - deltaChangeInHeight);
                }
            } else {
                // Reached only when both deltas are zero, so the move and the resize are both by
                // zero.
                doMovePositionTo(preLayerPosition.x - deltaChangeInWidth, preLayerPosition.y - deltaChangeInHeight);
                this.doResizeByDelta(deltaChangeInWidth, deltaChangeInHeight);
            }
        } else {
            this.doResizeByDelta(deltaChangeInWidth, deltaChangeInHeight);
        }
    }

    /**
     * Steps are a fixed 6 px per axis when a delta passes ±1, and values are clamped up to the
     * minimum. If the result exceeds the room left in the editor, the whole change is abandoned
     * rather than capped.
     */
    protected void doResizeByDelta_Old(int deltaChangeInWidth, int deltaChangeInHeight) {
        int preferredWidth = elementView.getWidth();
        int preferredHeight = elementView.getHeight();
        if (deltaChangeInWidth > 1) {
            preferredWidth += 6;
        } else if (deltaChangeInWidth < -1) {
            preferredWidth -= 6;
        }
        if (deltaChangeInHeight > 1) {
            preferredHeight += 6;
        } else if (deltaChangeInHeight < -1) {
            preferredHeight -= 6;
        }
        if (preferredWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())) {
            preferredWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
        }
        if (preferredHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())) {
            preferredHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
        }
        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(preferredWidth, preferredHeight));
            return;
        }
        Size permissibleDimension = new Size(editor.getSize().getWidth() - getPosition().x, editor.getSize().getHeight() - getPosition().y);
        if (preferredWidth > permissibleDimension.getWidth()) {
            return;
        }
        if (preferredHeight > permissibleDimension.getHeight()) {
            return;
        }
        updateElementViewSize(new Size(preferredWidth, preferredHeight));
    }

    @Override
    protected void initializeInlineControls() {
        // The handles are added to rootView after the base controls, and a FrameLayout draws later
        // children on top.
        super.initializeInlineControls();
        initializeInlineControls_ResizeWidthAndHeightButtons();
    }

    /**
     * Assigned in initializeInlineControls_ResizeWidthAndHeightButtons, which must have run before
     * showAllInlineButtons or hideAllInlineButtons touch them.
     */
    ImageView imgInlineResizeHeightButton;
    ImageView imgInlineResizeHeightButton_Top;
    ImageView imgInlineResizeWidthButton;
    ImageView imgInlineResizeWidthButton_Left;
    protected void initializeInlineControls_ResizeWidthAndHeightButtons() {
        // Inflated with no parent, so the view has no layout params until addView. rootView then
        // supplies default ones, and the cast to FrameLayout.LayoutParams depends on rootView
        // producing that type.
        imgInlineResizeWidthButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);
        rootView.addView(imgInlineResizeWidthButton);
        FrameLayout.LayoutParams tmpLayoutParams = (FrameLayout.LayoutParams) imgInlineResizeWidthButton.getLayoutParams();
        tmpLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        tmpLayoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        tmpLayoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        tmpLayoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeWidthButton.setLayoutParams(tmpLayoutParams);
        imgInlineResizeWidthButton.setOnTouchListener(new View.OnTouchListener() {
            // Last raw X seen by this handle; it is reset after each move so every MOVE yields
            // only the change since the previous event.
            private float mLastTouchX;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on DOWN is what lets this listener receive the following
                        // MOVE and UP events.
                        mLastTouchX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the handle moves with the layer
                        // as it resizes; view-relative coordinates would shift under the finger.
                        // The int cast truncates toward zero.
                        final float x = event.getRawX();
                        final int XChange = (int) (x - mLastTouchX);
                        doResizeByDelta(XChange, 0);
                        mLastTouchX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // On release the editor's floating button panel is repositioned to the
                        // layer's new bounds; any other action, such as cancel, returns false.
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                }
                return false;
            }
        });


        imgInlineResizeWidthButton_Left = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_left_button, null, false);
        rootView.addView(imgInlineResizeWidthButton_Left);
        FrameLayout.LayoutParams tmpLayoutParams1 = (FrameLayout.LayoutParams) imgInlineResizeWidthButton_Left.getLayoutParams();
        tmpLayoutParams1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        tmpLayoutParams1.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        tmpLayoutParams1.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        tmpLayoutParams1.bottomMargin = 0;
        tmpLayoutParams1.topMargin = 0;
        imgInlineResizeWidthButton_Left.setLayoutParams(tmpLayoutParams1);
        imgInlineResizeWidthButton_Left.setOnTouchListener(new View.OnTouchListener() {
            private float mLastTouchX;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        final float x = event.getRawX();
                        final int XChange = (int) (x - mLastTouchX);
                        // Negated so that dragging left grows the width. Example: a drag of -12 px
                        // becomes +12, the layer moves 12 px left, and its right edge stays put.
                        doResizeByDelta(XChange * -1, 0, true);
                        mLastTouchX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                }
                return false;
            }
        });

        imgInlineResizeHeightButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);
        rootView.addView(imgInlineResizeHeightButton);
        FrameLayout.LayoutParams tmpLayoutParam_ResizeHeight = (FrameLayout.LayoutParams) imgInlineResizeHeightButton.getLayoutParams();
        tmpLayoutParam_ResizeHeight.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        tmpLayoutParam_ResizeHeight.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        tmpLayoutParam_ResizeHeight.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        tmpLayoutParam_ResizeHeight.bottomMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeHeightButton.setLayoutParams(tmpLayoutParam_ResizeHeight);
        imgInlineResizeHeightButton.setOnTouchListener(new View.OnTouchListener() {
            private float mLastTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        final float y = event.getRawY();
                        final int YChange = (int) (y - mLastTouchY);
                        // Dragging down grows the height directly; no move is needed because the
                        // top edge stays fixed.
                        doResizeByDelta(0, YChange);
                        mLastTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                }
                return false;
            }
        });


        imgInlineResizeHeightButton_Top = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_top_button, null, false);
        rootView.addView(imgInlineResizeHeightButton_Top);
        FrameLayout.LayoutParams tmpLayoutParam_ResizeHeight_Top = (FrameLayout.LayoutParams) imgInlineResizeHeightButton_Top.getLayoutParams();
        tmpLayoutParam_ResizeHeight_Top.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        tmpLayoutParam_ResizeHeight_Top.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        tmpLayoutParam_ResizeHeight_Top.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        tmpLayoutParam_ResizeHeight_Top.bottomMargin = 0;
        tmpLayoutParam_ResizeHeight_Top.topMargin = 0;
        imgInlineResizeHeightButton_Top.setLayoutParams(tmpLayoutParam_ResizeHeight_Top);
        imgInlineResizeHeightButton_Top.setOnTouchListener(new View.OnTouchListener() {
            private float mLastTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        final float y = event.getRawY();
                        final int YChange = (int) (y - mLastTouchY);
                        // Negated so that dragging up grows the height while the three-argument
                        // resize moves the layer up by the same amount.
                        doResizeByDelta(0, YChange * -1, true);
                        mLastTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                }
                return false;
            }
        });
    }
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
        // GONE rather than INVISIBLE, so hidden handles take no layout space in rootView.
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
        imgInlineResizeHeightButton_Top.setVisibility(View.GONE);
        imgInlineResizeWidthButton_Left.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        initializeButtonPanelControls_EditPencilSketchButton();
    }


    protected View llButtonPanelEditPencilSketchButton;
    protected void initializeButtonPanelControls_EditPencilSketchButton() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and then appended to the base class's button panel, after the
        // controls super has already added.
        llButtonPanelEditPencilSketchButton = inflater.inflate(R.layout.partial_ll_layer_edit_pencil_sketch_button, null);
        llLayerButtonPanelControls.addView(llButtonPanelEditPencilSketchButton);

        llButtonPanelEditPencilSketchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit button takes the same callback path as a double-tap on the layer.
                PencilSketchLayer.this.simpleLayerCallbacks.onDoubleTap(PencilSketchLayer.this);
            }
        });

    }


    /**
     * The bitmap must not be null, because its size is read here. Both fields are set before
     * initialize because initializeElementView reads them.
     */
    public PencilSketchLayer(Editor editor, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, LayerType.TEXT, simpleLayerCallbacks);
        this.bitmap=bitmap;
        imageOriginalSize = new Size(bitmap.getWidth(),bitmap.getHeight());
        this.initialize();
    }
    @Override
    protected void initialize() {
        // Order matters: the base setup provides rootView and context, the view must exist before
        // updateElementViewUi, and that call then syncs the cached size.
        super.initialize();
        initializeElementView();
        updateElementViewUi();
    }
    @Override
    protected void initializeElementView() {
        elementView = new ImageView(context);
        // FIT_XY stretches the bitmap to whatever size the handles set, ignoring its aspect ratio;
        // turning off adjustViewBounds stops the drawable from reshaping the view.
        elementView.setScaleType(ImageView.ScaleType.FIT_XY);
        elementView.setAdjustViewBounds(false);
        updateThumbnail();
        // Starts at the bitmap's pixel size, pinned top-left, with the default margin on all four
        // sides.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(imageOriginalSize.width, imageOriginalSize.height);
        frameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        frameLayoutParams.leftMargin = this.getDefaultMarginOfElementViewInPx();
        frameLayoutParams.topMargin = this.getDefaultMarginOfElementViewInPx();
        frameLayoutParams.rightMargin = this.getDefaultMarginOfElementViewInPx();
        frameLayoutParams.bottomMargin = this.getDefaultMarginOfElementViewInPx();
        elementViewLayoutParams = frameLayoutParams;
        elementView.setLayoutParams(frameLayoutParams);
        rootView.addView(elementView);
    }
    protected void updateThumbnail() {
        // Redraws whatever bitmap the field holds now; a null bitmap leaves the view empty.
        elementView.setImageBitmap(bitmap);
    }
    @Override
    protected void updateSizeReferenceFromElementView() {
        // An ImageView reports 0 for width and height before its first layout pass, so the cached
        // size can be 0x0 right after construction.
        this.size = new Size(elementView.getWidth(), elementView.getHeight());
    }

    @Override
    public void updateElementViewUi() {
        super.updateElementViewUi();
        updateThumbnail();
        updateSizeReferenceFromElementView();
    }
}
