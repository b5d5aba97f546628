/*
 * Abstract base for one editor layer. A subclass supplies the element view, and this class wraps
 * it in a root frame whose left and top margins are the layer's position. It adds dragging, inline
 * rotate and resize handles, and popups for opacity, rotation, border, background, position, shape
 * and animation. Each setting lives in a selected* field, and its setter writes the field and
 * applies it again to the views; updateBackgroundAndBorder combines the gradient, pattern or color
 * with the border. A subclass calls initialize(), inline handles appear on the first setSelected
 * call, and toJsonObject and the two parse methods save and restore the state.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.framelayout.AdvancedFrameLayout;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ChooseShapeOfLayerFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.CreateGradientFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.PickColorFromImageFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectPatternFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.LayerAnimation;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.PatternItem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ShapeOfLayerType;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.GradientDrawableV2;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.colorpicker.AmbilWarnaDialogV2;
import com.github.florent37.shapeofview.ShapeOfViewV2;
import com.github.florent37.shapeofview.shapes.ArcViewV2;
import com.github.florent37.shapeofview.shapes.CircleViewV2;
import com.github.florent37.shapeofview.shapes.DiagonalViewV2;
import com.github.florent37.shapeofview.shapes.PolygonViewV2;
import com.github.florent37.shapeofview.shapes.StarViewV2;
import com.michael.easydialog.EasyDialog;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialogV1;

/**
 * Subclasses supply the element view, its size reference and the resize steps through the abstract
 * methods below. Every method here that calls getElementView() or uses elementViewLayoutParams
 * needs the subclass to have created them first, and that includes the setters that apply opacity,
 * rotation X/Y and background.
 */
public abstract class Layer implements FbbLogger {
    /**
     * Static and shared by all layers. setSelectedBorderColor writes it, and the
     * selectedBorderColor initializer reads it when a layer is created, so a new layer starts with
     * the border color most recently chosen on any layer.
     */
    public static int LATEST_BORDER_COLOR = Color.BLACK;
    /**
     * These three snapshot fields are filled just before the background color chooser opens and
     * copied back when it is cancelled. They are needed because the live preview changes the real
     * fields while the user drags the picker.
     */
    int valueBeforeShowingBgColorChooser_selectedBackgroundColor;
    String valueBeforeShowingBgColorChooser_selectedBackgroundPattern;
    GradientDrawableV2 valueBeforeShowingBgColorChooser_selectedBackgroundGradient;
    /**
     * Static, yet every constructor sets it again to 30dp converted to pixels for its context. It
     * stays 0 until the first Layer has been constructed, so no inline button may be sized before
     * then.
     */
    protected static int DEFAULT_SIZE_OF_INLINE_BUTTON ;
    /**
     * Holds the element view (directly, or inside a shape view at child index 0) plus the inline
     * handles added later. Drag, position and whole-layer rotation all act on this frame.
     */
    AdvancedFrameLayout rootView;
    protected LayerType layerType;
    protected Context context;
    /**
     * The leftMargin and topMargin are the layer's x and y inside the editor. getPosition reads
     * them and setPosition writes them, so nothing else should change these margins.
     */
    FrameLayout.LayoutParams rootViewLayoutParams;
    /**
     * Built once in initializeRootView. updateViewSelectionControls attaches it only while the
     * layer is selected and removes it on deselect, so an unselected layer cannot be dragged.
     */
    View.OnTouchListener rootViewOnTouchListener;
    /**
     * When true, doMovePositionTo skips the clamp to maxPosition. setPosition still raises
     * negative coordinates to 0, so the layer can pass only the right and bottom edges.
     */
    protected boolean canGoOutsideEditor = false;
    protected boolean isFramedLayer = false;
    /**
     * Starts as a random value from generateNewId and is replaced by the stored "id" when a
     * configuration is parsed. equals compares layers by this value alone.
     */
    protected int id;
    Editor editor;
    /**
     * When false, the root touch listener consumes every event and does nothing, so the layer
     * neither moves nor reports a click.
     */
    boolean isSelectable = true;
    SimpleLayerCallbacks simpleLayerCallbacks;
    protected FrameLayout.LayoutParams elementViewLayoutParams;
    /**
     * Cached element size in pixels, null until updateSizeReferenceFromElementView or
     * updateElementViewSize sets it. Drag limits, the fit checks and toJsonObject all read this
     * cache rather than measuring the view.
     */
    protected Size size;
    /**
     * Largest top-left allowed while clamping. updateMaxPosition recomputes it before each clamp,
     * and also on touch-down and when the move popup opens.
     */
    Point maxPosition = null;
    /**
     * Degrees applied to rootView. It is a float because the inline rotate handle stores
     * rootView.getRotation() here, while the seek bar and presets pass whole degrees.
     */
    float selectedRotation = 0;
    /**
     * A file name inside FbbFileSystem.BACKGROUND_PATTERNS. When it is non-empty and no gradient
     * is set, updateBackgroundAndBorder tiles this pattern instead of the plain color.
     */
    protected String selectedBackgroundPattern = null;
    protected Size maxElementViewSizeInDp;
    protected Size minElementViewSizeInDp;
    /**
     * Draft state handed to the second constructor. It is only read when
     * parseSavedInstanceStateConfiguration runs, and that has to be after the element view exists.
     */
    protected JSONObject savedInstanceStateConfiguration;
    /**
     * Template state handed to the second constructor. parseTemplateConfiguration reads it, and it
     * also needs editor.template to be non-null.
     */
    protected JSONObject templateConfiguration;
    /**
     * The last preset passed to setCurrentPreset. It is kept so getSelectedPreset can return it,
     * and it stays null until the first non-null preset arrives.
     */
    protected JSONObject selectedPreset;
    protected ImageView imgInlineRotateButton, imgInlineResizeButton;
    protected ImageView imgInlineCommonOptionsButton;
    protected View llLayerButtonPanel;
    // COMMON OPTIONS POPUP
    protected LinearLayout llLayerCommonOptionPopupControls;
    protected View imgCommonOptionsPopupControlsDeleteButton;
    protected View imgCommonOptionsPopupControlsDuplicateButton;


    // BORDER OPTIONS POPUP
    protected View imgButtonPanelBorderOptionsButton;
    /**
     * Each options dialog view is inflated once and used again every time its popup opens. The
     * popup's dismiss callback takes the view out of its parent so the next popup can add it
     * again, since a view can have only one parent.
     */
    protected LinearLayout llLayerBorderOptionsDialogView = null;
    protected SeekBar sbBorderWidth = null;
    /**
     * Border width in pixels. It is the stroke width and also the padding on all four sides of the
     * element view, and the border seek bar limits it to 0..24.
     */
    protected int selectedBorderWidth = 0;
    protected SeekBar sbBorderCornerRadius = null;
    /**
     * Corner radius in pixels for the border drawable. The seek bar limits it to 0..16.
     */
    protected int selectedBorderCornerRadius = 0;
    /**
     * Copied from the shared LATEST_BORDER_COLOR when the layer is created, and changed afterwards
     * only by the setters and the parse and preset methods.
     */
    protected int selectedBorderColor = LATEST_BORDER_COLOR;
    /**
     * Starting background color. showBackgroundColorChooserDialog compares against it to decide
     * whether the chooser opens on this value or on its own fixed starting color.
     */
    protected static final int DEFAULT_BACKGROUND_COLOR = 5838872;
    EasyDialog borderOptionsPopup;

    // BACKGROUND OPTIONS POPUP
    protected View imgButtonPanelBackgroundOptionsButton;
    protected LinearLayout llLayerBackgroundOptionsDialogView = null;
    EasyDialog backgroundOptionsPopup;

    // POSITION OPTIONS POPUP
    protected View imgButtonPanelPositionOptionsButton;
    EasyDialog positionOptionsPopup;
    protected LinearLayout llLayerPositionOptionsDialogView = null;

    /**
     * The handler, the runnable it keeps reposting and the flag together drive hold-to-move in the
     * position popup. The flag tells release and dismiss whether there is a loop to stop.
     */
    Handler moveLongClickHandler;
    Runnable moveLongClickRunnable;
    boolean isLongClickRunnableOngoing = false;


    // ROTATION OPTIONS POPUP
    protected View imgButtonPanelRotationOptionsButton;
    EasyDialog rotationOptionsPopup;
    protected LinearLayout llLayerRotationOptionsDialogView = null;
    /**
     * Rotation X/Y rows of the rotation popup, kept as fields so the seek bar callbacks can pass
     * them to the immersive and normal popup modes.
     */
    View llLayerCommonOptionRotationX, llLayerCommonOptionRotationY;
    View llLayerCommonOptionUseFullWidthOrHeight;
    /**
     * Null means the element view sits directly in rootView; otherwise it sits inside
     * shapeOfViewInstance. setSelectedShapeOfLayer changes both together.
     */
    public ShapeOfLayerType selectedShapeOfLayerType = null;
    protected String selectedShapeOfView = null;
    // ANIMATION SETTINGS
    View imgButtonPanelAnimationSettingsButton;
    /**
     * Created lazily by getSelectedAnimation. toJsonObject checks this field directly, so it
     * writes the animation only if one was set, read from a configuration, or requested once.
     */
    LayerAnimation selectedAnimation = null;

    /**
     * -1 means not resolved yet. getDefaultMarginOfElementViewInPx turns it into 0 on first use,
     * unless a subclass has set a value before that.
     */
    protected int defaultMarginOfElementViewInPx = -1;

    /**
     * The name depends on the current id, for example 4521 gives the editor-asset form of
     * "4521.png". It changes whenever generateNewId runs or a parsed configuration replaces the
     * id.
     */
    protected String getDraftPayloadFilename() throws JSONException {
        return FileIconLoader.changeFileExtensionToEditorAsset(id + ".png");
    }

    View imgButtonPanelDeleteButton;

    protected View llDuplicateLayerButton;
    View imgButtonPanelShapeOfLayerButton;

    protected LinearLayout llLayerCommonOptionsDialogView = null;

    // COMMON OPTIONS OPTIONS POPUP
    protected View imgButtonPanelCommonOptionsButton;
    protected LinearLayout llLayerButtonPanelControls;
    EasyDialog commonOptionsPopup;
    protected SeekBar sbOpacity = null;
    protected float selectedOpacity = 1.0f;
    protected SeekBar sbRotation = null;
    protected int selectedRotationX = 0;
    protected SeekBar sbRotationX = null;
    protected int selectedRotationY = 0;
    protected SeekBar sbRotationY = null;
    protected int selectedBackgroundColor = DEFAULT_BACKGROUND_COLOR;
    protected GradientDrawableV2 selectedBackgroundGradient = null;

    /**
     * editor must be assigned before generateNewId because that method asks the editor whether the
     * id is taken, and context comes from the editor. No views are built here, so a subclass must
     * call initialize() before anything touches rootView or the panels.
     */
    public Layer(Editor editor, LayerType layerType, SimpleLayerCallbacks simpleLayerCallbacks) {
        this.editor = editor;
        generateNewId();
        context = editor.getContext();
        this.layerType = layerType;
        this.simpleLayerCallbacks = simpleLayerCallbacks;
        this.canGoOutsideEditor = false;
        // Defaults for the animation order and timing mode. The parse methods overwrite them when
        // the configuration has these keys, and setAnimationIndexAndMode changes them later.
        this.animationIndex = 1000;
        this.animationTimingMode = 0;
        // Writes the shared static each time. Layers built on the same context get the same pixel
        // value, so the handles of older layers stay consistent.
        DEFAULT_SIZE_OF_INLINE_BUTTON = FbbUtils.convertDpToPixels(context, 30);
    }

    /**
     * Draws an id with FbbUtils.getRandomNumber(100, 10000). If the editor already holds a layer
     * with that id, it draws one more time, and that second draw is kept without another lookup.
     */
    public void generateNewId() {
        this.id = FbbUtils.getRandomNumber(100, 10000);
        if (editor.getLayerById(id) != null) {
            this.id = FbbUtils.getRandomNumber(100, 10000);
        }
    }

    /**
     * Only stores the two configurations. A subclass must call parseTemplateConfiguration or
     * parseSavedInstanceStateConfiguration itself, after initialize() and after its element view
     * exists, because both apply settings to the views straight away.
     */
    public Layer(Editor editor, LayerType layerType, JSONObject jsonObject, JSONObject savedInstanceStateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) {
        this(editor, layerType, simpleLayerCallbacks);
        this.templateConfiguration = jsonObject;
        this.savedInstanceStateConfiguration = savedInstanceStateConfiguration;
    }

    /**
     * The root view is built first and then the hidden button panel, which is added to
     * editor.buttonPanel. Inline handles are not made here; setSelected creates them the first
     * time it runs.
     */
    protected void initialize() {
        initializeRootView();
        initializeButtonPanelControls();
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setIsSelectable(boolean isSelectable) {
        this.isSelectable = isSelectable;
    }

    /**
     * rootView is given WRAP_CONTENT params and no margins, so a new layer starts at the editor's
     * top-left until setPosition moves it.
     */
    protected void initializeRootView() {
        rootView = new AdvancedFrameLayout(context);
        rootViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(rootViewLayoutParams);
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);

        // Dragging uses raw screen coordinates, so moving rootView during the gesture does not
        // shift the reference point. For example, with the margins at (50,80) on touch-down and
        // the finger going from raw (300,400) to (330,390), doMovePositionTo receives (80,70).
        rootViewOnTouchListener = new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            long lastTouchDown = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true here consumes the whole gesture, so neither a drag nor the click
                // callback happens for a layer marked unselectable.
                if (!isSelectable) {
                    return true;
                }
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Margins and finger position are taken at touch-down, and every move
                        // event is measured from them rather than from the previous event.
                        initialX = rootViewLayoutParams.leftMargin;
                        initialY = rootViewLayoutParams.topMargin;
                        // Size and limits are refreshed here, so a resize made since the last drag
                        // is used when this drag is clamped.
                        updateSizeReferenceFromElementView();
                        updateMaxPosition();
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // The down time is wall-clock milliseconds. On release it decides whether
                        // the gesture was a tap or the end of a drag.
                        lastTouchDown = new Date().getTime();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Any release within 200 ms counts as a tap, even if the finger moved, and
                        // the layer may already have been moved a little by ACTION_MOVE.
                        long diff = new Date().getTime() - lastTouchDown;
                        // a short touch counts as a click, a longer one ends a drag
                        if (diff < 200) {
                            simpleLayerCallbacks.onClick(Layer.this);
                        } else {
                            // After a drag the editor repositions its floating button panel to
                            // follow the layer's new place.
                            editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The float finger offset is cut to a whole pixel before it is added to
                        // the start margin.
                        int x = initialX + (int) (event.getRawX() - initialTouchX);
                        int y = initialY + (int) (event.getRawY() - initialTouchY);
                        doMovePositionTo(x, y);
                        return true;
                }
                return false;
            }
        };


        // While the touch listener is attached it returns true for down, up and move, so the
        // view's own click handling does not run. This click listener therefore reports taps
        // mainly while the layer is unselected and the touch listener has been removed.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onClick(Layer.this);
            }
        });

        // Framing is checked once, one second after the root view is built, which lets a framed
        // flag set after construction (for example by parsing a configuration) take effect. A
        // layer marked framed later than that keeps its click handling.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isFramedLayer()){
                    rootView.setAsNotTouchable();
                    rootView.setOnClickListener(null);
                    rootView.setClickable(false);
                }
            }
        }, 1000);
    }


    /**
     * For example, an editor of 1080x1080, a layer of 400x200 and margin 0 give a maximum of
     * (680,880). A layer larger than the editor gets a negative maximum; the clamp then pulls the
     * coordinate down to it and setPosition raises it to 0.
     */
    protected void updateMaxPosition() {
        maxPosition = new Point(editor.getSize().getWidth() - getSize().getWidth() - getDefaultMarginOfElementViewInPx() * 2, editor.getSize().getHeight() - getSize().getHeight() - getDefaultMarginOfElementViewInPx() * 2);
    }

    /**
     * Limits are refreshed on every call, because the hold-to-move loop calls this without a
     * touch-down.
     */
    protected void doMovePositionTo(int x, int y) {
        updateMaxPosition();
        if (canGoOutsideEditor) {
            setPosition(new Point(x, y));
        } else {
            // Each axis is clamped on its own, first against the maximum and then against 0. For
            // example, x=700 with a maximum of 680 becomes 680, and y=-5 becomes 0.
            if (x > maxPosition.x) {
                x = maxPosition.x;
            } else if (x < 0) {
                x = 0;
            }
            if (y > maxPosition.y) {
                y = maxPosition.y;
            } else if (y < 0) {
                y = 0;
            }
            setPosition(new Point(x, y));
        }
    }


    public FbbAppCompatActivity getParentActivity() {
        return editor.getParentActivity();
    }

    public boolean isHiddenFromEditor() {
        return isHiddenFromEditor;
    }

    /**
     * Tracks only the visibility switch. GONE also removes the frame from layout, unlike
     * INVISIBLE.
     */
    protected boolean isHiddenFromEditor = false;

    public String getVisibilityStatusText() {
        return isHiddenFromEditor ? "Hidden" : "Visible";
    }

    public void toggleVisibility() {
        setHiddenFromEditorStatus(!isHiddenFromEditor);
    }

    /**
     * Keeps the flag and the view's visibility in step. toJsonObject saves this flag, and both
     * parse methods restore it when the key is present.
     */
    public void setHiddenFromEditorStatus(boolean shouldHide) {
        if (shouldHide) {
            isHiddenFromEditor = true;
            rootView.setVisibility(View.GONE);
        } else {
            isHiddenFromEditor = false;
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deselects first so the selection frame, handles and panel are hidden before the listeners
     * are removed. The element view's margins are zeroed, and every touch and click listener on
     * rootView and the element is cleared. The isSelectable flag itself is left as it is.
     */
    protected void setAsNonSelectable() {
        if (isSelected) {
            setSelected(false);
        }
        View elementView = getElementView();
        elementViewLayoutParams.leftMargin = 0;
        elementViewLayoutParams.topMargin = 0;
        elementViewLayoutParams.rightMargin = 0;
        elementViewLayoutParams.bottomMargin = 0;
        elementView.setLayoutParams(elementViewLayoutParams);

        rootView.setClickable(false);
        rootView.setFocusable(false);
        rootView.setFocusableInTouchMode(false);
        rootView.setOnTouchListener(null);
        rootView.setOnClickListener(null);

        elementView.setClickable(false);
        elementView.setFocusable(false);
        elementView.setFocusableInTouchMode(false);
        elementView.setOnTouchListener(null);
        elementView.setOnClickListener(null);
        rootView.setAsNotTouchable();
    }

    /**
     * Returns a new Point on each call, so callers such as the move runnables and the full-width
     * action may change it before passing it back.
     */
    public Point getPosition() {
        return new Point(rootViewLayoutParams.leftMargin, rootViewLayoutParams.topMargin);
    }

    /**
     * Uses the element view, not rootView, and only its visible part on screen. A partly
     * off-screen element gives a clipped rectangle.
     */
    Rect getRectPositionOnScreen() {
        Rect posViewAsRect = new Rect();
        View elementView = getElementView();
        elementView.getGlobalVisibleRect(posViewAsRect);
        return posViewAsRect;
    }

    /**
     * Negative coordinates are raised to 0 on the caller's Point itself, which the caller sees
     * after the call. No upper clamp is applied here; that is left to doMovePositionTo.
     */
    public void setPosition(Point point) {
        if (point.x < 0) {
            point.x = 0;
        }
        if (point.y < 0) {
            point.y = 0;
        }
        rootViewLayoutParams.leftMargin = point.x;
        rootViewLayoutParams.topMargin = point.y;
        rootView.setLayoutParams(rootViewLayoutParams);
    }

    /**
     * The handles are added to rootView in this order, after the element view, so they are drawn
     * above it.
     */
    protected void initializeInlineControls() {
        initializeInlineControls_CommonOptionsButton();
        initializeInlineControls_RotateButton();
        initializeInlineControls_ResizeButton();
    }

    /**
     * Only the resize and options handles are shown; the rotate handle has GONE in both the show
     * and hide methods.
     */
    protected void showAllInlineButtons() {
        imgInlineRotateButton.setVisibility(View.GONE);
        imgInlineResizeButton.setVisibility(View.VISIBLE);
        imgInlineCommonOptionsButton.setVisibility(View.VISIBLE);
    }

    protected void hideAllInlineButtons() {
        imgInlineRotateButton.setVisibility(View.GONE);
        imgInlineResizeButton.setVisibility(View.GONE);
        imgInlineCommonOptionsButton.setVisibility(View.GONE);
    }

    /**
     * The handle is 30dp (DEFAULT_SIZE_OF_INLINE_BUTTON), placed at the top-right corner of
     * rootView and drawn from the rotate icon resource.
     */
    protected void initializeInlineControls_RotateButton() {
        imgInlineRotateButton = new ImageView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DEFAULT_SIZE_OF_INLINE_BUTTON, DEFAULT_SIZE_OF_INLINE_BUTTON);
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        imgInlineRotateButton.setLayoutParams(layoutParams);
        imgInlineRotateButton.setBackgroundResource(R.drawable.ic_rotate_black);
        rootView.addView(imgInlineRotateButton);

        imgInlineRotateButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;
            private float lastTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int action = motionEvent.getAction();
                // Each move event changes the rotation by at most 3 degrees, following the larger
                // of the two finger offsets. An offset of -1, 0 or 1 on that axis counts as no
                // change, so a slow drag may not rotate at all.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = motionEvent.getRawX();
                        lastTouchY = motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float rotation = rootView.getRotation();
                        int deltaX = (int) (motionEvent.getRawX() - lastTouchX);
                        int deltaY = (int) (motionEvent.getRawY() - lastTouchY);
                        // rotate in 3 degree steps along the dominant drag direction
                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            if (deltaX <= 1) {
                                if (deltaX < -1) {
                                    rotation -= 3;
                                }
                            } else {
                                rotation += 3;
                            }
                        } else {
                            if (deltaY <= 1) {
                                if (deltaY < -1) {
                                    rotation -= 3;
                                }
                            } else {
                                rotation += 3;
                            }
                        }

                        log("ACTION_MOVE : " + rotation + " => " + deltaX + "," + deltaY);
                        // Keeps the value in 0..359. Reaching ±360 resets it to 0, and a negative
                        // angle is shifted up, so 0 minus 3 becomes 357.
                        if (rotation >= 360 || rotation <= -360) {
                            rotation = 0;
                        }
                        if (rotation < 0) {
                            rotation += 360;
                        }
                        rootView.setRotation(rotation);
                        // The stored value is read back from the view so that selectedRotation
                        // matches exactly what the view applied.
                        selectedRotation = rootView.getRotation();
                        // The reference point moves with every event, so each step is measured
                        // from the last event and not from touch-down.
                        lastTouchX = motionEvent.getRawX();
                        lastTouchY = motionEvent.getRawY();
                        return true;
                }
                return false;
            }

        });

    }

    /**
     * Inflated without a parent, so the view gets its layout params from addView. FrameLayout
     * gives default FrameLayout.LayoutParams, which is why the cast after addView works; the size
     * is then set to 24dp at the top-left.
     */
    protected void initializeInlineControls_CommonOptionsButton() {
        imgInlineCommonOptionsButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_common_options_button, null, false);
        rootView.addView(imgInlineCommonOptionsButton);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imgInlineCommonOptionsButton.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = FbbUtils.convertDpToPixels(context, 24);
        layoutParams.height = FbbUtils.convertDpToPixels(context, 24);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        imgInlineCommonOptionsButton.setLayoutParams(layoutParams);

        imgInlineCommonOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeCommonOptionsPopup();
            }
        });
    }

    /**
     * Uses the same inflate-then-add pattern as the options button, so the FrameLayout params
     * exist to be cast and resized to 30dp at the bottom-right.
     */
    protected void initializeInlineControls_ResizeButton() {
        imgInlineResizeButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_button, null, false);
        rootView.addView(imgInlineResizeButton);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imgInlineResizeButton.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        layoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        layoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 0);
        layoutParams.bottomMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeButton.setLayoutParams(layoutParams);

        imgInlineResizeButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;
            private float lastTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // On a move, only the larger finger offset is passed to doResizeByDelta, and a tie
                // goes to Y. For example, (4,-6) sends -6, so dragging up or left shrinks the
                // layer if the subclass treats a negative delta that way.
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = motionEvent.getRawX();
                        lastTouchY = motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = (int) (motionEvent.getRawX() - lastTouchX);
                        int deltaY = (int) (motionEvent.getRawY() - lastTouchY);
                        int delta = deltaX;
                        if (Math.abs(deltaX) <= Math.abs(deltaY)) {
                            delta = deltaY;
                        }
                        doResizeByDelta(delta);
                        lastTouchX = motionEvent.getRawX();
                        lastTouchY = motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Only image layers ask the editor to move the floating panel after a
                        // resize ends.
                        if (Layer.this instanceof ImageLayer) {
                            editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        }
                        return true;

                }
                return false;
            }

        });


    }

    /**
     * Order matters. The popup row must be inflated before the common options items, because that
     * dialog appends the row. The rotation, position, duplicate and delete buttons then fill the
     * row's second child in the order they are called. The finished panel starts hidden and is
     * added to editor.buttonPanel.
     */
    protected void initializeButtonPanelControls() {
        llLayerButtonPanel = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_button_panel, null);
        llLayerButtonPanel.setVisibility(View.GONE);
        llLayerButtonPanelControls = (LinearLayout) llLayerButtonPanel.findViewById(R.id.llLayerButtonPanelControls);
        llLayerCommonOptionPopupControls = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_common_option_popup_controls_, null,false);

        initializeButtonPanelControls_DeleteButton();
        initializeButtonPanelControls_DuplicateButton();
        initializeButtonPanelControls_CommonOptionsButton();
        initializeButtonPanelControls_BorderOptionsButton();
        initializeButtonPanelControls_ShapeOfLayerButton();
        initializeButtonPanelControls_AnimationSettingsButton();
        initializeButtonPanelControls_BackgroundOptionItems();
        initializeCommonOptionsPopupControls_RotationOptionsButton();
        initializeCommonOptionsPopupControls_PositionOptionsButton();
        initializeCommonOptionsPopupControls_DuplicateButton();
        initializeCommonOptionsPopupControls_DeleteButton();
        editor.buttonPanel.addView(llLayerButtonPanel);
    }

    /**
     * A width of 0 with weight 1/4 makes the four popup buttons share the row equally, whatever
     * their content.
     */
    protected void initializeCommonOptionsPopupControls_DeleteButton() {
        imgCommonOptionsPopupControlsDeleteButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_delete_button_inside_popup, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f / 4);
        imgCommonOptionsPopupControlsDeleteButton.setLayoutParams(layoutParams);

        // Depends on the layout having a LinearLayout as the row's second child; any other
        // structure fails at this cast.
        LinearLayout parent = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);

        parent.addView(imgCommonOptionsPopupControlsDeleteButton);


        imgCommonOptionsPopupControlsDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The common popup is dismissed before the callback, so its dialog view is
                // detached before the layer can be deleted.
                hideChangeCommonOptionsPopupIfVisible();
                simpleLayerCallbacks.onDeleteButtonClicked(Layer.this);
            }
        });
    }

    /**
     * The duplicate button starts GONE, so it takes no room in the row unless something makes it
     * visible.
     */
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        imgCommonOptionsPopupControlsDuplicateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button_inside_popup, null);
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f / 4);
        layoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 5);
        imgCommonOptionsPopupControlsDuplicateButton.setLayoutParams(layoutParams);

        LinearLayout parent = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
        parent.addView(imgCommonOptionsPopupControlsDuplicateButton);

        imgCommonOptionsPopupControlsDuplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChangeCommonOptionsPopupIfVisible();
                simpleLayerCallbacks.onDuplicateButtonClicked(Layer.this);
            }
        });
    }


    /**
     * Static so it can open the chooser for any layer passed in. The current pattern is
     * preselected only when the name is non-empty; otherwise the fragment gets null.
     */
    public static void showBackgroundPatternChooserDialog(final Layer layer) {
        SelectPatternFragment selectPatternFragment = SelectPatternFragment.newInstance(!TextUtils.isEmpty(layer.selectedBackgroundPattern) ? PatternItem.fromFileName(layer.context, layer.selectedBackgroundPattern) : null, new SelectPatternFragment.SelectPatternFragmentListener() {
            @Override
            public void onPatternSelected(PatternItem patternItem) {
                // Only the file name is kept. updateBackgroundAndBorder looks it up again inside
                // BACKGROUND_PATTERNS each time it runs.
                layer.setSelectedBackgroundPattern(patternItem.getOriginalImageFile().getName());
            }

            @Override
            public void onPatternCancelled() {

            }
        });
        selectPatternFragment.show(layer.getParentActivity().getSupportFragmentManager(), "fragment_select_pattern");
    }

    /**
     * The gradient is cleared because it would win over the pattern. The color field is kept, so
     * emptying the pattern later shows that color again.
     */
    protected void setSelectedBackgroundPattern(String selectedBackgroundPattern) {
        this.selectedBackgroundPattern = selectedBackgroundPattern;
        selectedBackgroundGradient = null;
        updateBackgroundAndBorder();
    }

    /**
     * Sets opacity back to 1.0. Any parse that restores opacity therefore has to run after
     * initialize(), or the field and the element's alpha would differ.
     */
    protected void initializeButtonPanelControls_CommonOptionsButton() {
        selectedOpacity = 1.0f;
        imgButtonPanelCommonOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_common_options_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelCommonOptionsButton);

        imgButtonPanelCommonOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("imgButtonPanelOpacityButtonClicked : " + Layer.this);
                showChangeCommonOptionsPopup();
            }
        });
        initializeButtonPanelControls_CommonOptionItems();
    }

    /*
     * LAYER COMMON OPTION ITEMS
     * */

    protected void initializeButtonPanelControls_CommonOptionItems() {
        // The dialog is filled in this order: opacity, bring to front and send to back, full width
        // and height, then the shared row of popup buttons at the bottom.
        llLayerCommonOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_options, null);


        initializeButtonPanelControls_CommonOptionItem_Opacity();
        initializeButtonPanelControls_CommonOptionItem_BringToFrontAndSendToBack();
        initializeButtonPanelControls_CommonOptionItem_UseFullWidthOrHeight();

        llLayerCommonOptionsDialogView.addView(llLayerCommonOptionPopupControls);

    }

    protected void initializeButtonPanelControls_CommonOptionItem_BringToFrontAndSendToBack() {
        View llBringToFrontAndSendToBack = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_bring_to_front_and_send_to_back, null);
        llBringToFrontAndSendToBack.findViewById(R.id.tvLayerOptionItemBringToFront).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bringToFront();
            }
        });

        llBringToFrontAndSendToBack.findViewById(R.id.tvLayerOptionItemSendToBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToBack();
            }
        });
        llLayerCommonOptionsDialogView.addView(llBringToFrontAndSendToBack);
    }

    public int getAnimationIndex() {
        return animationIndex;
    }

    public int getAnimationTimingMode() {
        return animationTimingMode;
    }

    /**
     * Besides storing the pair, this sets an editor flag that records that an animation order has
     * been chosen at least once.
     */
    public void setAnimationIndexAndMode(int animationIndex, int animationTimingMode) {
        this.animationIndex = animationIndex;
        this.animationTimingMode = animationTimingMode;
        editor.isSetAnimationIndexDoneAtLeaseOnce = true;
    }

    protected int animationIndex;
    protected int animationTimingMode;
    public int getIndex(){
        return editor.getIndexOfLayer(this);
    }
    /**
     * Moves the layer one step up the editor's list by removing it and inserting it back one index
     * higher. It stops at index size-2, or at size-3 when the editor has a framed layer, so it
     * never enters the top one or two slots. For example, with 5 layers, index 2 moves to 3 and
     * index 3 stays.
     */
    public void bringToFront() {
        int indexOfLayer = editor.getIndexOfLayer(Layer.this);
        if(indexOfLayer == editor.layers.size()-2){
            return;
        }
        if(editor.hasFramedLayer() && indexOfLayer == editor.layers.size()-3){
            return;
        }

        editor.removeLayer(Layer.this);
        editor.addLayer(Layer.this, indexOfLayer+1);
        editor.setSelectedLayer(Layer.this);
    }


    /**
     * Moves the layer one step down in the same way and stops at index 0. For example, index 2 is
     * removed and inserted again at 1, so it swaps with the layer below it.
     */
    public void sendToBack() {
        int indexOfLayer = editor.getIndexOfLayer(Layer.this);
        if(indexOfLayer == 0){
            return; // already back
        }
        editor.removeLayer(Layer.this);
        editor.addLayer(Layer.this, indexOfLayer-1);
        editor.setSelectedLayer(Layer.this);
    }


    /*
     * Opacity common option item
     * */
    protected void initializeButtonPanelControls_CommonOptionItem_Opacity() {
        // The seek bar range 0..100 maps to an alpha of progress/100, so 35 gives 0.35. The
        // label's original text is saved in its tag so every update can rebuild "name (value)".
        View llOpacity = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_opacity, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llOpacity.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbOpacity = (SeekBar) llOpacity.findViewById(R.id.sbOpacity);
        sbOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change, but only changes made by the user apply the
                // opacity here. When the popup opens or the reset and +/- buttons set progress in
                // code, they apply it themselves.
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress / 100.0f));
                if (!fromUser) {
                    return;
                }

                setSelectedOpacity(progress / 100.0f);
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is dragged the popup fades so the layer behind it stays visible;
                // normal mode is restored on release.
                setOptionsPopupToImmersiveMode(commonOptionsPopup, llOpacity);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(commonOptionsPopup, llOpacity);

            }
        });
        sbOpacity.setMax(100);
        sbOpacity.incrementProgressBy(5);
        llOpacity.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbOpacity.setProgress(100);
                setSelectedOpacity(1.0f);
            }
        });

        // Plus and minus move by the seek bar's key progress increment. Each button checks its end
        // value, 0 for minus and the max for plus, and does nothing there.
        addPlusAndMinusButtonsToSeekBar(sbOpacity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbOpacity.getProgress();
                if (progress == 0) {
                    return;
                }
                progress = progress - sbOpacity.getKeyProgressIncrement();
                sbOpacity.setProgress(progress);
                setSelectedOpacity(progress / 100.0f);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbOpacity.getProgress();
                if (progress == sbOpacity.getMax()) {
                    return;
                }
                progress = progress + sbOpacity.getKeyProgressIncrement();
                sbOpacity.setProgress(progress);
                setSelectedOpacity(progress / 100.0f);

            }
        });


        llLayerCommonOptionsDialogView.addView(llOpacity);
    }

    /**
     * Alpha goes on the element view, not on rootView, so the selection frame and the inline
     * handles stay fully opaque.
     */
    protected void setSelectedOpacity(float selectedOpacity) {
        this.selectedOpacity = selectedOpacity;
        log("Setting new alpha (" + selectedOpacity + ") : " + this.selectedOpacity);
        getElementView().setAlpha(this.selectedOpacity);
    }
// ROTATION OPTION ITEMS

    /**
     * Rotation common option item
     * */
    protected void initializeButtonPanelControls_RotationOptionItem_Rotation() {
        // Progress 0..360 stands for -180..180 degrees; for example, progress 225 shows and
        // applies 45. Reset puts the thumb at 180, which is 0 degrees.
        final View llRotation = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llRotation.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbRotation = (SeekBar) llRotation.findViewById(R.id.sbRotation);
        sbRotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = progress - 180;
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
                if (!fromUser) {
                    return;
                }
                setSelectedRotation(progress);
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(rotationOptionsPopup, llRotation);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(rotationOptionsPopup, llRotation);

            }
        });
        sbRotation.setMax(360);
        sbRotation.incrementProgressBy(2);
        llRotation.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbRotation.setProgress(180);
                setSelectedRotation(0);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbRotation, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbRotation.getProgress();
                if (progress == 0) {
                    return;
                }
                // Plus and minus change the angle by a single degree; 180 is subtracted again
                // because the value is stored as a signed angle.
                progress = progress - 1;
                sbRotation.setProgress(progress);
                setSelectedRotation(progress - 180);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbRotation.getProgress();
                if (progress == sbRotation.getMax()) {
                    return;
                }
                progress = progress + 1;
                sbRotation.setProgress(progress);
                setSelectedRotation(progress - 180);
            }
        });
        // This row goes into the rotation popup, not the common options popup, and that popup is
        // what the seek bar's immersive mode acts on.
        llLayerRotationOptionsDialogView.addView(llRotation);
    }

    /**
     * Rotates rootView, so the handles and the selection frame turn with the element. Rotation
     * around X and Y acts on the element view only.
     */
    protected void setSelectedRotation(int rotation) {
        selectedRotation = rotation;
        log("Setting new rotation (" + rotation + ") : " + rotation);
        rootView.setRotation(selectedRotation);
    }

    /*
     * Rotation X common option item
     * */
    protected void initializeButtonPanelControls_RotationOptionItem_RotationX() {
        // Uses the same offset of 180 as the main rotation, so progress 90 tilts the element by
        // -90 degrees around its horizontal axis.
        llLayerCommonOptionRotationX = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation_x, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llLayerCommonOptionRotationX.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbRotationX = (SeekBar) llLayerCommonOptionRotationX.findViewById(R.id.sbRotationX);
        sbRotationX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = progress - 180;
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
                if (!fromUser) {
                    return;
                }
                setSelectedRotationX(progress);
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(rotationOptionsPopup, llLayerCommonOptionRotationX);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(rotationOptionsPopup, llLayerCommonOptionRotationX);

            }
        });
        sbRotationX.setMax(360);
        llLayerCommonOptionRotationX.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbRotationX.setProgress(180);
                setSelectedRotationX(0);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbRotationX, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbRotationX.getProgress();
                if (progress == 0) {
                    return;
                }
                progress = progress - 1;
                sbRotationX.setProgress(progress);
                setSelectedRotationX(progress - 180);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbRotationX.getProgress();
                if (progress == sbRotationX.getMax()) {
                    return;
                }
                progress = progress + 1;
                sbRotationX.setProgress(progress);
                setSelectedRotationX(progress - 180);
            }
        });
        llLayerRotationOptionsDialogView.addView(llLayerCommonOptionRotationX);
    }

    /**
     * The tilt is applied to the element view, and the value is stored so that toJsonObject and
     * the popup's seek bar can read it.
     */
    protected void setSelectedRotationX(int newRotationX) {
        this.selectedRotationX = newRotationX;
        log("Setting new newRotationX (" + newRotationX + ") : " + newRotationX);
        getElementView().setRotationX(newRotationX);
    }

    /*
     * Rotation Y common option item
     * */
    protected void initializeButtonPanelControls_RotationOptionItem_RotationY() {
        llLayerCommonOptionRotationY = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation_y, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llLayerCommonOptionRotationY.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        // Same mapping as rotation X, but the turn is around the vertical axis.
        sbRotationY = (SeekBar) llLayerCommonOptionRotationY.findViewById(R.id.sbRotationY);
        sbRotationY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = progress - 180;
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
                if (!fromUser) {
                    return;
                }
                setSelectedRotationY(progress);
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(rotationOptionsPopup, llLayerCommonOptionRotationY);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(rotationOptionsPopup, llLayerCommonOptionRotationY);

            }
        });
        sbRotationY.setMax(360);
        sbRotationY.incrementProgressBy(2);
        llLayerCommonOptionRotationY.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbRotationY.setProgress(180);
                setSelectedRotationY(0);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbRotationY, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbRotationY.getProgress();
                if (progress == 0) {
                    return;
                }
                progress = progress - 1;
                sbRotationY.setProgress(progress);
                setSelectedRotationY(progress - 180);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbRotationY.getProgress();
                if (progress == sbRotationY.getMax()) {
                    return;
                }
                progress = progress + 1;
                sbRotationY.setProgress(progress);
                setSelectedRotationY(progress - 180);
            }
        });
        llLayerRotationOptionsDialogView.addView(llLayerCommonOptionRotationY);
    }

    /**
     * The Y tilt is likewise applied to the element view only, which leaves the handles and the
     * selection frame square.
     */
    protected void setSelectedRotationY(int newRotationY) {
        this.selectedRotationY = newRotationY;
        log("Setting new newRotationX (" + newRotationY + ") : " + newRotationY);
        getElementView().setRotationY(newRotationY);
    }


    /*
     * setPositionAndSizeToUseFullWidth() common option item
     * */
    protected void initializeButtonPanelControls_CommonOptionItem_UseFullWidthOrHeight() {
        // Both actions resize through updateElementViewSize and move through setPosition, so the
        // cached size and the margins stay in step.
        llLayerCommonOptionUseFullWidthOrHeight = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_use_full_width_or_height, null);
        llLayerCommonOptionUseFullWidthOrHeight.findViewById(R.id.tvLayerOptionItemUseFullWidth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPositionAndSizeToUseFullWidth();
            }
        });
        llLayerCommonOptionUseFullWidthOrHeight.findViewById(R.id.tvLayerOptionItemUseFullHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPositionAndSizeToUseFullHeight();
            }
        });
        llLayerCommonOptionsDialogView.addView(llLayerCommonOptionUseFullWidthOrHeight);
    }

    /**
     * Set the x = 0 and width = editor width
     */
    public void setPositionAndSizeToUseFullWidth() {
        {
            // The size is refreshed first so the kept height is current. x becomes 0 and the width
            // becomes the editor's width; y and the height stay as they were.
            updateSizeReferenceFromElementView();
            Point newPoint = getPosition();
            newPoint.x = 0;
            setPosition(newPoint);
            Size oldSize = getSize();
            updateElementViewSize(new Size(editor.getSize().getWidth(), oldSize.getHeight()));
        }
    }


    /**
     * Same as the full-width action on the other axis: y becomes 0, the height becomes the
     * editor's height, and x and the width stay.
     */
    public void setPositionAndSizeToUseFullHeight() {
        updateSizeReferenceFromElementView();
        Point newPoint = getPosition();
        newPoint.y = 0;
        setPosition(newPoint);
        Size oldSize = getSize();
        updateElementViewSize(new Size(oldSize.getWidth(), editor.getSize().getHeight()));
    }


    /**
     * The live preview calls setSelectedBackgroundColor, which also clears the pattern and the
     * gradient. All three are saved here so a cancel can restore whichever background was there
     * before.
     */
    public void showBackgroundColorChooserDialog() {
        // The chooser opens on its own fixed starting color while the field still holds the
        // default value; otherwise it opens on the layer's current color.
        int initialColor = selectedBackgroundColor;
        if (initialColor == DEFAULT_BACKGROUND_COLOR) {
            initialColor = 0xFF2E94B8;
        }
        valueBeforeShowingBgColorChooser_selectedBackgroundColor = selectedBackgroundColor;
        valueBeforeShowingBgColorChooser_selectedBackgroundPattern = selectedBackgroundPattern;
        valueBeforeShowingBgColorChooser_selectedBackgroundGradient = selectedBackgroundGradient;
        AmbilWarnaDialogV1.OnAmbilWarnaListener listener = new AmbilWarnaDialogV1.OnAmbilWarnaListenerWithLivePreview() {

            @Override
            public void onColorSelectionChanged(AmbilWarnaDialogV1 dialog, int color) {
                // the placeholder initial color is ignored
                if (color == 0xFF2E94B8) {
                    return;
                }
                // Any other color is applied at once as a preview, and onCancel undoes it.
                setSelectedBackgroundColor(color);
            }

            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                log("Color : " + color);
                if (color == 0xFF2E94B8) {
                    return;
                }
                // Only a confirmed color is added to the recent-colors list; preview changes are
                // not.
                AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
                setSelectedBackgroundColor(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
                // Restores the values saved just before the chooser opened and then draws again.
                // The restore goes around the setters because they would clear the other two
                // fields.
                selectedBackgroundColor = valueBeforeShowingBgColorChooser_selectedBackgroundColor;
                selectedBackgroundPattern = valueBeforeShowingBgColorChooser_selectedBackgroundPattern;
                selectedBackgroundGradient = valueBeforeShowingBgColorChooser_selectedBackgroundGradient;
                updateBackgroundAndBorder();
            }
        };
        AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, initialColor, true, listener);
        dialog.show();
    }

    /**
     * The gradient fragment gets the editor and this layer. A finished gradient replaces the
     * pattern, and a cancel changes nothing.
     */
    public void showBackgroundGradientChooserDialog() {
        CreateGradientFragment createGradientFragment = CreateGradientFragment.newInstance(editor, this, new CreateGradientFragment.CreateGradientFragmentListener() {
            @Override
            public void onCreateGradientDone(GradientDrawableV2 gradient) {
                FbbUtils.log("onCreateGradientDone Simple : " + gradient);
                setSelectedBackgroundGradient(gradient);
            }

            @Override
            public void onCreateGradientCancelled() {
                log("onCreateGradientCancelled Simple");

            }
        });
        createGradientFragment.setStyle(0, R.style.Theme_FbbApp);
        createGradientFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_create_gradient");
    }

    /**
     * Clears the pattern and the gradient because both take precedence over a plain color in
     * updateBackgroundAndBorder.
     */
    public void setSelectedBackgroundColor(int selectedBackgroundColor) {
        this.selectedBackgroundColor = selectedBackgroundColor;
        selectedBackgroundPattern = null;
        selectedBackgroundGradient = null;
        updateBackgroundAndBorder();
    }

    public GradientDrawableV2 getSelectedBackgroundGradient() {
        return selectedBackgroundGradient;
    }

    /**
     * The color field is kept, so setting the gradient to null later shows that color again unless
     * a pattern has been set meanwhile.
     */
    protected void setSelectedBackgroundGradient(GradientDrawableV2 selectedBackgroundGradient) {
        this.selectedBackgroundGradient = selectedBackgroundGradient;
        selectedBackgroundPattern = null;
        updateBackgroundAndBorder();
    }


    /**
     * A non-null field means the popup is showing, because its dismiss callback sets the field
     * back to null.
     */
    protected boolean hideChangeCommonOptionsPopupIfVisible() {
        if (commonOptionsPopup != null) {
            commonOptionsPopup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * The null check turns a second tap into a no-op while the popup is open. The floating overlay
     * panel is hidden before the popup appears.
     */
    protected void showChangeCommonOptionsPopup() {
        if (commonOptionsPopup == null) {
            editor.hideFloatingOverlayLayerButtonPanel();
            commonOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerCommonOptionsDialogView).setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onCommonOptionsPopupShown();
                }
            }).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                @Override
                public void onDismissed() {
                    log("showChangeOpacityPopup : onDismissed");
                    ((ViewGroup) llLayerCommonOptionsDialogView.getParent()).removeView(llLayerCommonOptionsDialogView);
                    // Nulling the field here is what lets the next tap open the popup again; the
                    // options view was detached just before.
                    commonOptionsPopup = null;
                }
            }).setMarginLeftAndRight(0, 0).setMarginTopAndBottom(0, 0).setOutsideColor(context.getResources().getColor(R.color.transparent));

            // The popup expects about 240dp of free room to sit next to the layer; otherwise it
            // falls back to a fixed spot.
            setEasyDialogGravityAndPosition(commonOptionsPopup, FbbUtils.convertDpToPixels(context, 240));
            commonOptionsPopup.show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Room below rootView is checked first, then room above, each against heightPadding. For
     * example, with a screen of 2000 px, a layer from 300 to 1900 and padding 600, neither fits,
     * so the popup is placed at x = the layer's left margin plus 2 button sizes and y = padding
     * plus 1 button size.
     */
    protected void setEasyDialogGravityAndPosition(EasyDialog easyDialog, int heightPadding) {

        // attach to the element when there is enough room below or above it
        Rect rect = new Rect();
        rootView.getGlobalVisibleRect(rect);
        int bottomSpace = FbbApplication.getDeviceScreenInfo().heightPixels - rect.bottom;
        if (bottomSpace > heightPadding) {
            easyDialog.setGravity(1);
            easyDialog.setLocationByAttachedView(getElementView());
            return;
        }

        if (rect.top > heightPadding) {
            easyDialog.setGravity(0);
            easyDialog.setLocationByAttachedView(getElementView());
            return;
        }

        easyDialog.setGravity(1);
        int[] location = new int[2];
        location[0] = getPosition().x + DEFAULT_SIZE_OF_INLINE_BUTTON * 2;
        location[1] = heightPadding + DEFAULT_SIZE_OF_INLINE_BUTTON;
        easyDialog.setLocation(location);
    }

    /**
     * Splits the screen at half its height. A layer wholly in the lower half uses gravity 0 and
     * one wholly in the upper half uses gravity 1, both attached to the element. For example, with
     * height 2000 a top of 1200 counts as lower; a layer across the middle is placed at y 1000.
     */
    protected void setEasyDialogGravityAndPositionUsingScreenSize(EasyDialog easyDialog) {
        Rect rect = new Rect();
        rootView.getGlobalVisibleRect(rect);

        int screenHeight = FbbApplication.getDeviceScreenInfo().heightPixels / 2;
        if (rect.top >= screenHeight) {
            easyDialog.setGravity(0);
            easyDialog.setLocationByAttachedView(getElementView());
        } else if (rect.bottom <= screenHeight) {
            easyDialog.setGravity(1);
            easyDialog.setLocationByAttachedView(getElementView());
        } else {
            easyDialog.setGravity(1);
            int[] location = new int[2];
            location[0] = getPosition().x + DEFAULT_SIZE_OF_INLINE_BUTTON * 2;
            location[1] = screenHeight;
            easyDialog.setLocation(location);
        }
    }

    /**
     * Moves the thumb to the stored opacity, for example 0.35 to 35. The change comes from code,
     * so the listener only refreshes the label.
     */
    protected void onCommonOptionsPopupShown() {
        log("sbOpacity : onShow : " + ((int) (selectedOpacity * 100)));
        sbOpacity.setProgress((int) (selectedOpacity * 100));
    }



    /*
     * BORDER OPTIONS
     * */

    protected void initializeButtonPanelControls_BorderOptionsButton() {
        // The border button opens its popup, and the border items are built right after so the
        // popup has content on first use.
        imgButtonPanelBorderOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_border_options_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelBorderOptionsButton);

        imgButtonPanelBorderOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("showChangeBorderOptionsPopup : " + Layer.this);
                showChangeBorderOptionsPopup();
            }
        });
        initializeButtonPanelControls_BorderOptionItems();
    }

    /*
     * LAYER BORDER OPTION ITEMS
     * */

    protected void initializeButtonPanelControls_BorderOptionItems() {
        // Items are added in this order: width, corner radius, then color.
        llLayerBorderOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_options, null);
        initializeButtonPanelControls_BorderOptionItem_Width();
        initializeButtonPanelControls_BorderOptionItem_CornerRadius();
        initializeButtonPanelControls_BorderOptionItem_Color();
    }

    public int getSelectedBorderWidth() {
        return selectedBorderWidth;
    }

    /*
     * Width border option item
     * */
    protected void initializeButtonPanelControls_BorderOptionItem_Width() {
        // Border width from 0 to 24 pixels. The value is used both as the stroke width and as the
        // element's padding.
        final View llBorderWidth = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_option_width, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llBorderWidth.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbBorderWidth = (SeekBar) llBorderWidth.findViewById(R.id.sbBorderWidth);
        sbBorderWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // As with opacity, the label always updates, but the width is applied only for
                // user changes.
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
                if (!fromUser) {
                    return;
                }
                setSelectedBorderWidth(progress);
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(borderOptionsPopup, llBorderWidth);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(borderOptionsPopup, llBorderWidth);

            }
        });
        sbBorderWidth.setMax(24);
        sbBorderWidth.incrementProgressBy(2);
        llBorderWidth.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbBorderWidth.setProgress(0);
                setSelectedBorderWidth(0);
            }
        });


        addPlusAndMinusButtonsToSeekBar(sbBorderWidth, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbBorderWidth.getProgress();
                if (progress == 0) {
                    return;
                }
                progress = progress - sbBorderWidth.getKeyProgressIncrement();
                sbBorderWidth.setProgress(progress);
                setSelectedBorderWidth(progress);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbBorderWidth.getProgress();
                if (progress == sbBorderWidth.getMax()) {
                    return;
                }
                progress = progress + sbBorderWidth.getKeyProgressIncrement();
                sbBorderWidth.setProgress(progress);
                setSelectedBorderWidth(progress);

            }
        });

        llLayerBorderOptionsDialogView.addView(llBorderWidth);
    }

    /**
     * Every change redraws the whole background, because the border is drawn as part of the
     * background drawable.
     */
    public void setSelectedBorderWidth(int newBorderWidth) {
        selectedBorderWidth = newBorderWidth;
        log("Setting newBorderWidth (" + newBorderWidth + ") : " + newBorderWidth);
        updateBackgroundAndBorder();
    }

    /*
     * Corner radius border option item
     * */
    protected void initializeButtonPanelControls_BorderOptionItem_CornerRadius() {
        // Corner radius from 0 to 16 pixels. It is only visible when the border width is above 0,
        // since the plain-color path uses no drawable.
        final View llBorderCornerRadius = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_option_corner_radius, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llBorderCornerRadius.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbBorderCornerRadius = (SeekBar) llBorderCornerRadius.findViewById(R.id.sbBorderCornerRadius);
        sbBorderCornerRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
                if (!fromUser) {
                    return;
                }
                setSelectedBorderCornerRadius(progress);
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(borderOptionsPopup, llBorderCornerRadius);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(borderOptionsPopup, llBorderCornerRadius);

            }
        });
        sbBorderCornerRadius.setMax(16);
        sbBorderCornerRadius.incrementProgressBy(2);
        llBorderCornerRadius.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbBorderCornerRadius.setProgress(0);
                setSelectedBorderCornerRadius(0);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbBorderCornerRadius, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbBorderCornerRadius.getProgress();
                if (progress == 0) {
                    return;
                }
                progress = progress - sbBorderCornerRadius.getKeyProgressIncrement();
                sbBorderCornerRadius.setProgress(progress);
                setSelectedBorderCornerRadius(progress);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sbBorderCornerRadius.getProgress();
                if (progress == sbBorderCornerRadius.getMax()) {
                    return;
                }
                progress = progress + sbBorderCornerRadius.getKeyProgressIncrement();
                sbBorderCornerRadius.setProgress(progress);
                setSelectedBorderCornerRadius(progress);

            }
        });
        llLayerBorderOptionsDialogView.addView(llBorderCornerRadius);
    }


    /**
     * Stores the radius and redraws. Without a border, the radius is not used unless a gradient is
     * set.
     */
    protected void setSelectedBorderCornerRadius(int newBorderCornerRadius) {
        selectedBorderCornerRadius = newBorderCornerRadius;
        log("Setting newBorderWidth (" + newBorderCornerRadius + ") : ");
        updateBackgroundAndBorder();

    }

    /**
     * Precedence is gradient, then pattern, then plain color, and each has a branch for width 0
     * and one with a stroke. The last step sets padding equal to the border width, so content sits
     * inside the stroke; for example, width 4 gives 4 px on each side.
     */
    private void updateBackgroundAndBorder() {
        // The gradient object is changed in place, so the stroke, shape and radius set here stay
        // on it for later calls and in its saved JSON.
        if (selectedBackgroundGradient != null) {
            if (selectedBorderWidth == 0) {
                // With no border, any stroke or corner radius left on the gradient by an earlier
                // call is cleared before it is applied.
                selectedBackgroundGradient.setStroke(0, selectedBorderColor);
                selectedBackgroundGradient.setCornerRadius(0);
                selectedBackgroundGradient.onBackgroundOf(getElementView());
            } else {
                // The shape is forced to a rectangle only when a border is drawn.
                selectedBackgroundGradient.setShape(GradientDrawable.RECTANGLE);
                selectedBackgroundGradient.setStroke(selectedBorderWidth, selectedBorderColor);
                selectedBackgroundGradient.setCornerRadius(selectedBorderCornerRadius);
                selectedBackgroundGradient.onBackgroundOf(getElementView());
            }
        } else if (TextUtils.isEmpty(selectedBackgroundPattern)) {
            // Without a border a plain color is enough. With one, a GradientDrawable filled with
            // the same color carries the stroke and the corner radius.
            if (selectedBorderWidth == 0) {
                getElementView().setBackgroundColor(selectedBackgroundColor);
            } else {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setStroke(selectedBorderWidth, selectedBorderColor);
                drawable.setCornerRadius(selectedBorderCornerRadius);
                drawable.setColor(selectedBackgroundColor);
                getElementView().setBackground(drawable);

            }
        } else {
            // A missing file triggers a fresh extraction of the bundled patterns, and the lookup
            // is tried once more before the bitmap is loaded.
            File file1 = new File(FbbFileSystem.BACKGROUND_PATTERNS, selectedBackgroundPattern);
            if (!file1.exists()) {
                FbbFileSystem.extractBackgroundPatternsFromAssets(getParentActivity());
                file1 = new File(FbbFileSystem.BACKGROUND_PATTERNS, selectedBackgroundPattern);
            }

            Bitmap bitmap = FileIconLoader.getBitmapIcon(context, file1, true);
            BitmapDrawable backgroundPatternDrawable = new BitmapDrawable(context.getResources(), bitmap);
            // Tiling on both axes fills an element of any size with the small pattern image.
            backgroundPatternDrawable.setTileModeX(Shader.TileMode.REPEAT);
            backgroundPatternDrawable.setTileModeY(Shader.TileMode.REPEAT);

            if (selectedBorderWidth == 0) {
                getElementView().setBackground(backgroundPatternDrawable);

            } else {
                // With a border, a transparent stroked rectangle is layered over the tiled
                // pattern, so the pattern shows through and the stroke is drawn on top.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setStroke(selectedBorderWidth, selectedBorderColor);
                drawable.setCornerRadius(selectedBorderCornerRadius);
                drawable.setColor(Color.TRANSPARENT);
                Drawable[] layers = new Drawable[2];
                layers[0] = backgroundPatternDrawable;
                layers[1] = drawable;
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                getElementView().setBackground(layerDrawable);
            }
        }
        getElementView().setPadding(selectedBorderWidth, selectedBorderWidth, selectedBorderWidth, selectedBorderWidth);


    }



    /*
     * Color border option item
     * */
    protected void initializeButtonPanelControls_BorderOptionItem_Color() {
        // Tapping the row opens the border color chooser. The row has no seek bar, so there is no
        // immersive mode here.
        View llBorderColor = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_border_option_color, null);
        llLayerBorderOptionsDialogView.addView(llBorderColor);

        llBorderColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBorderColorChooserDialog();
            }
        });
    }

    /**
     * Unlike the background chooser, there is no live preview here, so cancelling has nothing to
     * undo. OK adds the color to the recent list and applies it.
     */
    protected void showBorderColorChooserDialog() {

        final int initialColor = selectedBorderColor;
        AmbilWarnaDialogV1.OnAmbilWarnaListener listener = new AmbilWarnaDialogV1.OnAmbilWarnaListener() {

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
                setSelectedBorderColor(color);
            }
        };
        AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, initialColor, true, listener);
        dialog.show();
    }
    public int getSelectedBorderColor() {
        return selectedBorderColor;
    }

    /**
     * Also updates the shared last border color, so layers created afterwards start with this
     * color.
     */
    public void setSelectedBorderColor(int selectedBorderColor) {
        this.selectedBorderColor = selectedBorderColor;
        LATEST_BORDER_COLOR = selectedBorderColor;
        updateBackgroundAndBorder();
    }

    /**
     * Same single-instance guard and detach-on-dismiss pattern as the common popup, with 24 side
     * margins and a height allowance of 140dp.
     */
    protected void showChangeBorderOptionsPopup() {
        if (borderOptionsPopup == null) {
            borderOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerBorderOptionsDialogView).setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                @Override
                public void onDismissed() {
                    log("showChangeOpacityPopup : onDismissed");
                    ((ViewGroup) llLayerBorderOptionsDialogView.getParent()).removeView(llLayerBorderOptionsDialogView);
                    borderOptionsPopup = null;
                }
            }).setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));
            // The show callback is set before show() so the seek bars are filled from the fields
            // as soon as the popup appears.
            borderOptionsPopup = borderOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onBorderOptionsPopupShown();
                }
            });
            setEasyDialogGravityAndPosition(borderOptionsPopup, FbbUtils.convertDpToPixels(context, 140));
            borderOptionsPopup.show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Both thumbs are set from code, so only their labels refresh; the border is not drawn again.
     */
    protected void onBorderOptionsPopupShown() {
        log("sbOpacity : onShow : " + selectedBorderWidth);
        sbBorderWidth.setProgress(selectedBorderWidth);
        log("sbRotation : onShow : " + selectedBorderCornerRadius);
        sbBorderCornerRadius.setProgress(selectedBorderCornerRadius);
    }

    /*
     * LAYER BACKGROUND OPTION ITEMS
     * */
    protected void initializeButtonPanelControls_BackgroundOptionItems() {
        // Rows are added in this order: color, gradient, pattern, pick from editor, transparent.
        llLayerBackgroundOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_background_options, null);
        initializeButtonPanelControls_BackgroundOptionItem_Color();
        initializeButtonPanelControls_BackgroundOptionItem_Gradient();
        initializeButtonPanelControls_BackgroundOptionItem_Pattern();
        initializeButtonPanelControls_BackgroundOptionItem_PickFromEditor();
        initializeButtonPanelControls_BackgroundOptionItem_Transparent();
    }

    /**
     * Transparent goes through setSelectedBackgroundColor, so it also clears any pattern or
     * gradient.
     */
    protected void initializeButtonPanelControls_BackgroundOptionItem_Transparent() {
        View llBackgroundColor = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_transparent, null);
        llLayerBackgroundOptionsDialogView.addView(llBackgroundColor);

        llBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Color() {
        View llBackgroundColor = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_color, null);
        llLayerBackgroundOptionsDialogView.addView(llBackgroundColor);

        llBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundColorChooserDialog();
            }
        });
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Gradient() {
        View llBackgroundColor = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_gradient, null);
        llLayerBackgroundOptionsDialogView.addView(llBackgroundColor);

        llBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundGradientChooserDialog();
            }
        });
    }


    protected void initializeButtonPanelControls_BackgroundOptionItem_PickFromEditor() {
        View llBackgroundColor = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_pick_from_editor, null);
        llLayerBackgroundOptionsDialogView.addView(llBackgroundColor);

        llBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickColorFromImageToSetAsEditorBackgroundFragment();
            }
        });
    }


    /**
     * The selection frame is switched off so it does not appear in the half-scale export used for
     * picking. Any Error or Exception during export ends the method before the fragment opens.
     */
    protected void showPickColorFromImageToSetAsEditorBackgroundFragment() {
        setRootViewBackgroundForSelection(false);
        Bitmap exportAsBitmap = null;
        try {
            exportAsBitmap = editor.exportAsBitmapForTemporaryUse(0.5f); // export all layers only for processing
        } catch (Error e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The frame comes back before the fragment opens, since it was only needed off for the
        // export.
        setRootViewBackgroundForSelection(true);



        PickColorFromImageFragment colorFromImageAndSetAsBackgroundFragment = PickColorFromImageFragment.newInstance(exportAsBitmap, new PickColorFromImageFragment.PickColorFromImageFragmentListener() {
            @Override
            public void onColorPickedFromImage(int color) {
                // Color.TRANSPARENT is "nothing picked"; a picked color is always opaque.
                if(color == Color.TRANSPARENT){
                    return;
                }
                setSelectedBackgroundColor(color);
            }

            @Override
            public void onPickColorFromImageCancelled() {
                log("onPickColorFromImageCancelled");
            }
        });
        colorFromImageAndSetAsBackgroundFragment.setStyle(0, R.style.Theme_FbbApp);
        colorFromImageAndSetAsBackgroundFragment.show(getParentActivity().getSupportFragmentManager(), "fragment_pick_color_from_image");
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Pattern() {
        View llBackgroundPattern = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_pattern, null);
        llLayerBackgroundOptionsDialogView.addView(llBackgroundPattern);

        llBackgroundPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundPatternChooserDialog(Layer.this);
            }
        });
    }

    /**
     * Anchors to the element if more than 150dp is free below it or above it; otherwise it uses
     * the overlay panel's background button with gravity 1. setEasyDialogGravityAndPosition is
     * then applied with a height of 140dp before the popup shows.
     */
    protected void showChangeBackgroundOptionsPopup() {
        if (backgroundOptionsPopup == null) {
            Rect rect = getRectPositionOnScreen();
            int heightPadding =         FbbApplication.getDeviceScreenInfo().heightPixels - rect.bottom;
            int yPadding =FbbUtils.convertDpToPixels(getParentActivity(), 150);
            View gravityView = null;int gravity = 0;
            if (heightPadding > yPadding) {
               gravityView = getElementView();
                gravity = 1;
            } else if(rect.top > yPadding){
                gravityView = getElementView();
                gravity = 0;

            }else {
                gravityView =  editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showBackgroundOptions);
                gravity = 1;

            }
            backgroundOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerBackgroundOptionsDialogView).setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setLocationByAttachedView(gravityView).setGravity(gravity).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                @Override
                public void onDismissed() {
                    log("showChangeOpacityPopup : onDismissed");
                    ((ViewGroup) llLayerBackgroundOptionsDialogView.getParent()).removeView(llLayerBackgroundOptionsDialogView);
                    backgroundOptionsPopup = null;
                }
            }).setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));
            backgroundOptionsPopup = backgroundOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onBackgroundOptionsPopupShown();
                }
            });
            setEasyDialogGravityAndPosition(backgroundOptionsPopup, FbbUtils.convertDpToPixels(context, 140));
            backgroundOptionsPopup.show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Empty hook that subclasses may override to refresh their background items when the popup
     * opens.
     */
    protected void onBackgroundOptionsPopupShown() {
    }


    /*
     * ROTATION OPTIONS
     * */

    protected void initializeCommonOptionsPopupControls_RotationOptionsButton() {
        // This button lives in the common popup's row. Tapping it closes that popup and then opens
        // the rotation popup, so only one popup is open at a time.
        imgButtonPanelRotationOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_rotation_options_button, null);


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f / 4);
        layoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 5);
        imgButtonPanelRotationOptionsButton.setLayoutParams(layoutParams);
        LinearLayout parent = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
        parent.addView(imgButtonPanelRotationOptionsButton);

        imgButtonPanelRotationOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChangeCommonOptionsPopupIfVisible();
                showChangeRotationOptionsPopup();
            }
        });
        initializeButtonPanelControls_RotationOptionItems();
    }

    /*
     * LAYER ROTATION OPTION ITEMS
     * */

    protected void initializeButtonPanelControls_RotationOptionItems() {
        // The three rotation items (rotation, X, Y) share this dialog and the rotation popup's
        // immersive mode.
        llLayerRotationOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_rotation_options, null);
        initializeButtonPanelControls_RotationOptionItem_Rotation();
        initializeButtonPanelControls_RotationOptionItem_RotationX();
        initializeButtonPanelControls_RotationOptionItem_RotationY();
    }

    /**
     * Asks for about 180dp of free room, more than the border popup, to fit three seek-bar rows.
     */
    protected void showChangeRotationOptionsPopup() {
        if (rotationOptionsPopup == null) {
            rotationOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerRotationOptionsDialogView).setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                @Override
                public void onDismissed() {
                    log("showChangeOpacityPopup : onDismissed");
                    ((ViewGroup) llLayerRotationOptionsDialogView.getParent()).removeView(llLayerRotationOptionsDialogView);
                    rotationOptionsPopup = null;
                }
            }).setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));
            rotationOptionsPopup = rotationOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onRotationOptionsPopupShown();
                }
            });
            setEasyDialogGravityAndPosition(rotationOptionsPopup, FbbUtils.convertDpToPixels(context, 180));
            rotationOptionsPopup.show();
        } else {
            log("Ignoring double click on show rotation options popup ");
        }
    }

    /**
     * Each stored angle is turned into a thumb position by adding 180; for example, a rotation of
     * -30 puts the thumb at 150.
     */
    protected void onRotationOptionsPopupShown() {
        // rotation
        sbRotation.setProgress((int) (selectedRotation + 180));

        // rotation x
        sbRotationX.setProgress(selectedRotationX + 180);

        // rotation y
        sbRotationY.setProgress(selectedRotationY + 180);
    }



    /*
     * POSITION OPTIONS (MOVE)
     * */

    protected void initializeCommonOptionsPopupControls_PositionOptionsButton() {
        // Tapping the button closes the common popup and the floating overlay panel, then opens
        // the move popup.
        imgButtonPanelPositionOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_position_options_button, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f / 4);
        layoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 5);
        imgButtonPanelPositionOptionsButton.setLayoutParams(layoutParams);
        LinearLayout parent = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
        parent.addView(imgButtonPanelPositionOptionsButton);
        imgButtonPanelPositionOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChangeCommonOptionsPopupIfVisible();
                editor.hideFloatingOverlayLayerButtonPanel();
                showChangePositionOptionsPopup();
            }
        });
        initializeButtonPanelControls_PositionOptionItems();
    }

    /*
     * LAYER POSITION OPTION ITEMS
     * */

    protected void initializeButtonPanelControls_PositionOptionItems() {
        // The one handler holds the active runnable. Each touch-down on an arrow replaces the
        // runnable with one that moves the layer by one pixel in that direction.
        llLayerPositionOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_position_options, null);
        moveLongClickHandler = new Handler();
        // while a move button is held, the layer keeps moving one pixel every 10 ms
        View.OnTouchListener moveButtonTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        moveLongClickRunnable = null;
                        switch (view.getId()) {
                            case R.id.imgMoveButton_Up:
                                moveLongClickRunnable = new Runnable() {
                                    public void run() {
                                        Point position = getPosition();
                                        position.y--;
                                        // Each step schedules the next one before moving, so the
                                        // loop runs until removeCallbacks is called on release or
                                        // on dismiss.
                                        moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
                                        doMovePositionTo(position.x, position.y);
                                    }
                                };
                                break;
                            case R.id.imgMoveButton_Down:
                                moveLongClickRunnable = new Runnable() {
                                    public void run() {
                                        Point position = getPosition();
                                        position.y++;
                                        moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
                                        doMovePositionTo(position.x, position.y);
                                    }
                                };
                                break;
                            case R.id.imgMoveButton_Left:
                                moveLongClickRunnable = new Runnable() {
                                    public void run() {
                                        Point position = getPosition();
                                        position.x--;
                                        moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
                                        doMovePositionTo(position.x, position.y);
                                    }
                                };
                                break;
                            case R.id.imgMoveButton_Right:
                                moveLongClickRunnable = new Runnable() {
                                    public void run() {
                                        Point position = getPosition();
                                        position.x++;
                                        moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
                                        doMovePositionTo(position.x, position.y);
                                    }
                                };
                                break;

                        }
                        // post runs the first step at once, so a quick tap still moves the layer
                        // by one pixel.
                        isLongClickRunnableOngoing = true;
                        moveLongClickHandler.post(moveLongClickRunnable);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isLongClickRunnableOngoing) {
                            log("isLongClickRunnableOngoing is true : removing callbacks " + moveLongClickRunnable);
                            isLongClickRunnableOngoing = false;
                            // The runnable is removed from the queue by reference, which is why
                            // the field has to hold the same instance that was posted.
                            moveLongClickHandler.removeCallbacks(moveLongClickRunnable);
                            moveLongClickRunnable = null;
                        }
                        break;
                }
                // Returning true for every event consumes the whole gesture on the arrow buttons,
                // so they have no click handling of their own.
                return true;
            }
        };
        llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Up).setOnTouchListener(moveButtonTouchListener);
        llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Down).setOnTouchListener(moveButtonTouchListener);
        llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Left).setOnTouchListener(moveButtonTouchListener);
        llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Right).setOnTouchListener(moveButtonTouchListener);
    }

    /**
     * The popup is anchored at the position button with gravity 0, and
     * setEasyDialogGravityAndPosition is then applied with 140dp.
     */
    protected void showChangePositionOptionsPopup() {
        if (positionOptionsPopup == null) {
            positionOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerPositionOptionsDialogView).setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setLocationByAttachedView(imgButtonPanelPositionOptionsButton).setGravity(0).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                @Override
                public void onDismissed() {
                    log("showChangePositionOptionsPopup (move) : onDismissed");
                    ((ViewGroup) llLayerPositionOptionsDialogView.getParent()).removeView(llLayerPositionOptionsDialogView);
                    positionOptionsPopup = null;
                    // Dismissing with a finger still down stops the move loop here, so the layer
                    // does not keep moving after the popup is gone.
                    if (isLongClickRunnableOngoing) {
                        log("isLongClickRunnableOngoing is true : removing callbacks " + moveLongClickRunnable);
                        isLongClickRunnableOngoing = false;
                        moveLongClickHandler.removeCallbacks(moveLongClickRunnable);
                    }

                }
            }).setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));
            positionOptionsPopup = positionOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onPositionOptionsPopupShown();
                }
            });
            setEasyDialogGravityAndPosition(positionOptionsPopup, FbbUtils.convertDpToPixels(context, 140));
            positionOptionsPopup.show();
        } else {
            log("Ignoring double click on show position (move) options popup ");
        }
    }

    /**
     * The limits are refreshed when the popup opens, although each step of the loop computes them
     * again anyway.
     */
    protected void onPositionOptionsPopupShown() {
        log("onPositionOptionsPopupShown (move) : onShow : ");
        updateMaxPosition();
    }

    /*
     * REMOVE OPTIONS (Delete)
     * */
    protected void initializeButtonPanelControls_DeleteButton() {
        // The panel's delete button passes the request straight to the callbacks; removing the
        // layer is up to them.
        imgButtonPanelDeleteButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_delete_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelDeleteButton);

        imgButtonPanelDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDeleteButtonClicked(Layer.this);
            }
        });
    }


    /**
     * Like the popup version, this duplicate button starts GONE.
     */
    protected void initializeButtonPanelControls_DuplicateButton() {
        llDuplicateLayerButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button, null);
        llDuplicateLayerButton.setVisibility(View.GONE);
        llLayerButtonPanelControls.addView(llDuplicateLayerButton);

        llDuplicateLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDuplicateButtonClicked(Layer.this);
            }
        });
    }


    /*
     * SHAPE OF LAYER OPTIONS
     * */

    protected void initializeButtonPanelControls_ShapeOfLayerButton() {
        imgButtonPanelShapeOfLayerButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_shape_of_layer_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelShapeOfLayerButton);

        imgButtonPanelShapeOfLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for the tap and enabled again on the next pass of the
                // message queue, so a quick double tap cannot open two choosers.
                imgButtonPanelShapeOfLayerButton.setEnabled(false);
                showShapeOfLayerChooserDialog(Layer.this);
                imgButtonPanelShapeOfLayerButton.post(new Runnable() {
                    @Override
                    public void run() {
                        imgButtonPanelShapeOfLayerButton.setEnabled(true);
                    }
                });
            }
        });
    }


    public ShapeOfLayerType getSelectedShapeOfLayerType() {
        return selectedShapeOfLayerType;
    }

    public ShapeOfViewV2 getShapeOfViewInstance() {
        return shapeOfViewInstance;
    }
    ShapeOfViewV2 shapeOfViewInstance;
    /**
     * Uses a shape view built by the caller. Any earlier shape view is removed from rootView
     * first, which also takes the element view out of rootView. Null puts the element back at
     * index 0 of rootView. Otherwise the new shape view is inserted at index 0, under the handles,
     * with the default margin on each side, and the element is moved into it.
     */
    public void setSelectedShapeOfLayer(ShapeOfLayerType shapeOfLayerType,ShapeOfViewV2 shapeOfViewV2Instance) {
        this.selectedShapeOfLayerType = shapeOfLayerType;
        if(shapeOfViewInstance!=null){
            ((ViewGroup) shapeOfViewInstance.getParent()).removeView(shapeOfViewInstance);
        }
        if(shapeOfLayerType == null){
            if(this.shapeOfViewInstance != null){
                if(getElementView().getParent() != null){
                    ((ViewGroup) getElementView().getParent()).removeView(getElementView());
                }

                rootView.addView(getElementView(), 0);
                this.shapeOfViewInstance = null;
            }
            this.selectedShapeOfLayerType = null;
            return;
        }
        shapeOfViewInstance = shapeOfViewV2Instance;
        rootView.addView(shapeOfViewInstance, 0);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.topMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();
        shapeOfViewInstance.setLayoutParams(layoutParams);

        if(getElementView().getParent() != null){
            ((ViewGroup) getElementView().getParent()).removeView(getElementView());
        }
        shapeOfViewInstance.addView(getElementView());
    }

    /**
     * Builds the default shape for the type and then applies the stored settings to the new shape
     * view. That order matters because the next method replaces shapeOfViewInstance.
     */
    public void setSelectedShapeOfLayerWithConfiguration(ShapeOfLayerType shapeOfLayerType,JSONObject shapeOfViewPayload) {
        setSelectedShapeOfLayer(shapeOfLayerType);
        shapeOfViewInstance.parseConfiguration(shapeOfViewPayload);
    }
    /**
     * This method replaces shapeOfViewInstance, so update any configuration on it after calling this
     */
    public void setSelectedShapeOfLayer(ShapeOfLayerType shapeOfLayerType) {
        // Same removal and null handling as the method above, but here a new shape view is created
        // with fixed defaults for each type. A circle takes the layer's current border width and
        // color.
        this.selectedShapeOfLayerType = shapeOfLayerType;
        if(shapeOfViewInstance!=null){
            ((ViewGroup) shapeOfViewInstance.getParent()).removeView(shapeOfViewInstance);
        }
        if(shapeOfLayerType == null){
            if(this.shapeOfViewInstance != null){
                if(getElementView().getParent() != null){
                    ((ViewGroup) getElementView().getParent()).removeView(getElementView());
                }

                rootView.addView(getElementView(), 0);
                this.shapeOfViewInstance = null;
            }
            this.selectedShapeOfLayerType = null;
            return;
        }
        if(getElementView().getParent() != null){
            ((ViewGroup) getElementView().getParent()).removeView(getElementView());
        }
        switch (shapeOfLayerType){
            case ARC:
                shapeOfViewInstance = new ArcViewV2(context);
                ((ArcViewV2) shapeOfViewInstance).setArcHeight(40);
                ((ArcViewV2) shapeOfViewInstance).setCropDirection(2);
                ((ArcViewV2) shapeOfViewInstance).setArcPosition(1);
                break;
            case CIRCLE:
                shapeOfViewInstance = new CircleViewV2(context);
                ((CircleViewV2) shapeOfViewInstance).setBorderWidthPx(selectedBorderWidth);
                ((CircleViewV2) shapeOfViewInstance).setBorderColor(selectedBorderColor);
                break;
            case DIAGONAL:
                shapeOfViewInstance = new DiagonalViewV2(context);
                ((DiagonalViewV2) shapeOfViewInstance).setDiagonalAngle(20);
                ((DiagonalViewV2) shapeOfViewInstance).setDiagonalDirection(1);
                ((DiagonalViewV2) shapeOfViewInstance).setDiagonalPosition(1);
                break;
            case POLYGON:
                shapeOfViewInstance = new PolygonViewV2(context);
                ((PolygonViewV2) shapeOfViewInstance).setNoOfSides(4);
                break;
            case STAR:
                shapeOfViewInstance = new StarViewV2(context);
                ((StarViewV2) shapeOfViewInstance).setNoOfPoints(5);
                break;
        }
        // The shape view goes in at index 0 so the inline handles stay above it, and it gets the
        // same margins as in the method above.
        rootView.addView(shapeOfViewInstance, 0);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.topMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();
        shapeOfViewInstance.setLayoutParams(layoutParams);

        shapeOfViewInstance.addView(getElementView());
    }


    /**
     * The listener only logs. Any change of shape comes from the fragment, which is given the
     * layer itself.
     */
    protected static void showShapeOfLayerChooserDialog(final Layer asset) {
        ChooseShapeOfLayerFragment shapeOfLayerFragment = ChooseShapeOfLayerFragment.newInstance(asset, new ChooseShapeOfLayerFragment.ChooseShapeLayerFragmentListener() {
            @Override
            public void onShapeOfLayerSelected() {
                FbbUtils.log("onShapeOfLayerSelected : " + asset);
            }

            @Override
            public void onShapeOfLayerCancelled() {
                FbbUtils.log("onShapeOfLayerCancelled : " + asset);
            }
        });
        shapeOfLayerFragment.show(asset.getParentActivity().getSupportFragmentManager(), "fragment_choose_shape_of_layer");
    }


    /**
     * Stores the name and redraws the background and border.
     */
    protected void setSelectedShapeOfView(String selectedShapeOfView) {
        this.selectedShapeOfView = selectedShapeOfView;
        updateBackgroundAndBorder();

    }



    /*
     * ANIMATION SETTINGS
     * */

    protected void initializeButtonPanelControls_AnimationSettingsButton() {
        imgButtonPanelAnimationSettingsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_animation_settings_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelAnimationSettingsButton);

        imgButtonPanelAnimationSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same debounce as the shape button: disabled during the click and
                // enabled again on the next queue pass.
                imgButtonPanelAnimationSettingsButton.setEnabled(false);
                simpleLayerCallbacks.onAnimationSettingsButtonClicked(Layer.this);
                imgButtonPanelAnimationSettingsButton.post(new Runnable() {
                    @Override
                    public void run() {
                        imgButtonPanelAnimationSettingsButton.setEnabled(true);
                    }
                });
            }
        });
    }


    /**
     * Creates the default animation on first request, so this getter does not return null.
     */
    public LayerAnimation getSelectedAnimation() {
        if(selectedAnimation == null){
            selectedAnimation = LayerAnimation.createDefault(this);
        }
        return selectedAnimation;
    }

    public void setSelectedAnimation(LayerAnimation selectedAnimation) {
        this.selectedAnimation = selectedAnimation;

    }

    protected void setTvDisplayNameAndValueLabelText(TextView tvDisplayNameAndValueLabel, int progress) {
        setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress + "");
    }


    /**
     * Cuts the decimal text to 4 characters, so 0.35 stays "0.35" and 1.0 stays "1.0". A longer
     * float string is truncated, not rounded.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView tvDisplayNameAndValueLabel, float progress) {
        String progressString = progress + "";
        if(progressString.length() > 4){
            progressString = progressString.substring(0, 4);
        }
        setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progressString);
    }

    protected void setTvDisplayNameAndValueLabelText(TextView tvDisplayNameAndValueLabel, String progress) {
        // A layout without a label row passes null here and nothing happens.
        if(tvDisplayNameAndValueLabel==null){
            return;
        }
        // the tag holds the original label text; the value is appended in a smaller size
        String newText = tvDisplayNameAndValueLabel.getTag() + "";
        SpannableString s1 = new SpannableString(newText);
        // Both span sizes are dp converted to pixels, 7 for the name and 6 for the value. The
        // value text also carries a leading space and a trailing one.
        s1.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 7)), 0, newText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        newText = " (".concat(progress + "").concat(") ");
        SpannableString s2 = new SpannableString(newText);
        s2.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 6)), 0, newText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tvDisplayNameAndValueLabel.setText(TextUtils.concat(s1, " ", s2));
    }

    /*
     * POPUP
     *
     * */

    protected void showButtonPanel() {
        // Each layer owns its panel inside editor.buttonPanel, and selection only switches its
        // visibility.
        llLayerButtonPanel.setVisibility(View.VISIBLE);
    }

    protected void hideButtonPanel() {
        llLayerButtonPanel.setVisibility(View.GONE);
    }


    /**
     * Returns false for any other id, which tells the caller that this layer did not handle the
     * tap.
     */
    protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View view) {
        boolean isHandled = true;
        switch (view.getId()) {
            case R.id.llLayerInlineCenteredButton_showBackgroundOptions:
                showChangeBackgroundOptionsPopup();
                break;
            case R.id.llLayerInlineCenteredButton_showCommonOptions:
                showChangeCommonOptionsPopup();
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled;
    }

    /**
     * Returns the cached size, which is null until it has been measured or set, and is not
     * measured again here.
     */
    public Size getSize() {
        return size;
    }

    protected void setSize(Size size) {
        this.size = size;
    }


    /**
     * The cache and the layout params are written together, so getSize matches the new size before
     * the next layout pass. elementViewLayoutParams must already be set by the subclass.
     */
    public void updateElementViewSize(Size newSize) {
        size = newSize;
        elementViewLayoutParams.width = newSize.getWidth();
        elementViewLayoutParams.height = newSize.getHeight();
        getElementView().setLayoutParams(elementViewLayoutParams);
    }

    /**
     * The test is strict on both axes. For example, in an editor of 1000 px, x 600, width 400 and
     * margin 0 reach exactly 1000, which counts as not inside.
     */
    protected boolean isCompletelyInsideEditor() {
        Size parentSize = editor.getSize();
        Size layerSize = getSize();
        Point layerPosition = getPosition();
        int x = layerPosition.x + layerSize.getWidth() + getDefaultMarginOfElementViewInPx() * 2;
        int y = layerPosition.y + layerSize.getHeight() + getDefaultMarginOfElementViewInPx() * 2;
        return x < parentSize.getWidth() && y < parentSize.getHeight();
    }

    /**
     * Moves each axis back only if the far edge is past the editor, with nothing below 0. For
     * example, with an editor of 1000x1000 and a layer of 400x300 at (700,100), the right edge
     * 1100 moves x to 600 and y stays 100.
     */
    protected void adjustPositionToFitInsideEditor() {
        Size parentSize = editor.getSize();
        Size layerSize = getSize();
        Point layerPosition = getPosition();
        int x = layerPosition.x + layerSize.getWidth() + getDefaultMarginOfElementViewInPx() * 2;
        int y = layerPosition.y + layerSize.getHeight() + getDefaultMarginOfElementViewInPx() * 2;
        int adjustedX = layerPosition.x;
        int adjustedY = layerPosition.y;
        log(" \n\n================================ ");
        log("editor size : " + parentSize + ", Layer size : " + layerSize);
        if (x > parentSize.getWidth()) {
            adjustedX = parentSize.getWidth() - layerSize.getWidth() - getDefaultMarginOfElementViewInPx() * 2;
            if(adjustedX < 0){
                adjustedX = 0;
            }
            log(" new X : " + x + " , " + parentSize.getWidth() + " -- " + adjustedX);
        } else {
            log(" old X : " + x + "");
        }
        if (y > parentSize.getHeight()) {
            adjustedY = parentSize.getHeight() - layerSize.getHeight() - getDefaultMarginOfElementViewInPx() * 2;
            if(adjustedY < 0){
                adjustedY = 0;
            }
            log(" new Y : " + y + " , " + parentSize.getHeight() + " -- " + adjustedY);
        } else {
            log(" old Y : " + y + "");
        }

        setPosition(new Point(adjustedX, adjustedY));
    }


    public LayerType getLayerType() {
        return layerType;
    }

    public void setLayerType(LayerType layerType) {
        this.layerType = layerType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SimpleLayerCallbacks getSimpleLayerCallbacks() {
        return simpleLayerCallbacks;
    }

    public void setSimpleLayerCallbacks(SimpleLayerCallbacks simpleLayerCallbacks) {
        this.simpleLayerCallbacks = simpleLayerCallbacks;
    }

    /**
     * Equality is by id only, which is why generateNewId checks the editor for an existing layer
     * with the same id.
     */
    @Override
    public boolean equals(Object obj) {
        return id == ((Layer) obj).getId();
    }

    @Override
    public String toString() {
        String s = "---" + layerType + " (" + id + ") ---" + getClass().getSimpleName();
        return s + "";
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    protected abstract View getElementView();

    protected abstract void updateSizeReferenceFromElementView();

    /**
     * Only empties rootView; rootView and llLayerButtonPanel stay attached to their parents.
     */
    public void destroy() {
        rootView.removeAllViews();
    }

    /**
     * The size reference is refreshed only when selecting. Inline handles are built on the first
     * call, whichever value is passed, and a null resize handle is what marks that first call.
     */
    public void setSelected(boolean isSelected) {
        if(isSelected) {
            updateSizeReferenceFromElementView();
        }
        if(imgInlineResizeButton== null){
            initializeInlineControls();
        }
        this.isSelected = isSelected;
        updateViewSelectionControls();
    }

    /**
     * Selecting attaches the drag listener and shows the frame, the handles and the panel;
     * deselecting reverses all four.
     */
    protected void updateViewSelectionControls() {
        if (isSelected) {
            setRootViewBackgroundForSelection(true);
            rootView.setOnTouchListener(rootViewOnTouchListener);
            showAllInlineButtons();
            showButtonPanel();
        } else {
            setRootViewBackgroundForSelection(false);
            rootView.setOnTouchListener(null);
            hideAllInlineButtons();
            hideButtonPanel();
        }
    }


    /**
     * Fades rootView in over 500 ms with acceleration and deceleration. Only the visible alpha is
     * animated, not the view's own alpha value.
     */
    public void showOnAddedAnimation() {
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(500);
        rootView.startAnimation(anim);
    }

    protected boolean isSelected;

    /**
     * The selection frame is the root view's background, so clearing it with resource 0 also lets
     * the background color chooser's export see a clean layer.
     */
    public void setRootViewBackgroundForSelection(boolean selected) {
        if (selected) {
            rootView.setBackgroundResource(R.drawable.bg_selection_layer);
        } else {
            rootView.setBackgroundResource(0);
        }
    }


    protected abstract void initializeElementView();

    /**
     * Three resize forms. The inline handle uses the single-delta form with the larger finger
     * offset.
     */
    protected abstract void doResizeByDelta(int delta);

    protected abstract void doResizeByDelta(int deltaX, int deltaY, boolean isProportional);

    protected abstract void doResizeByDelta(int deltaX, int deltaY);

    public enum LayerType {
        IMAGE,
        TEXT,
        SMILEY,
        MEME
    }

    /**
     * Resolves the -1 placeholder to 0 on first use and keeps returning that value afterwards.
     */
    protected int getDefaultMarginOfElementViewInPx() {
        if(defaultMarginOfElementViewInPx == -1){
            defaultMarginOfElementViewInPx = 0;
        }
        return defaultMarginOfElementViewInPx;
    }

    /**
     * Public entry point for redrawing after fields such as the color or border were changed
     * directly.
     */
    public void updateElementViewUi() {
        updateBackgroundAndBorder();
    }

    protected abstract Size getMaxElementViewSizeInDp();

    protected abstract Size getMinElementViewSizeInDp();

    /**
     * Takes the margin off both sides of each axis. For example, 1080x1920 with a margin of 10
     * gives 1060x1900.
     */
    public Size calculateMaxSizeForElementView(Size elementViewMaxSize) {
        elementViewMaxSize = new Size(elementViewMaxSize.getWidth() - getDefaultMarginOfElementViewInPx() - getDefaultMarginOfElementViewInPx(), elementViewMaxSize.getHeight() - getDefaultMarginOfElementViewInPx() - getDefaultMarginOfElementViewInPx());
        return elementViewMaxSize;
    }


    /**
     * Only sets the flag. initializeRootView's one-second check and bringToFront's limit (through
     * the editor) are where framing takes effect.
     */
    public void setAsFramedLayer() {
        isFramedLayer = true;
        log("setAsFramedLayer : "+templateConfiguration);
    }


    public void setAsNonFramedLayer() {
        isFramedLayer = false;

    }


    public boolean isFramedLayer() {
        return isFramedLayer;
    }

    /**
     * The first instanceof that matches wins, so a class listed here that extends another listed
     * class must come before it.
     */
    public String getFriendlyName() {
        if (this instanceof ClipArtLayer) {
            return "Clip Art Layer";
        } else if (this instanceof WatermarkLayer) {
            return "Watermark Layer";
        } else if (this instanceof BackgroundFrameLayer) {
            return "Background Layer";
        } else if (this instanceof ImageLayer) {
            return "Image Layer";
        } else if (this instanceof CharacterLayer) {
            return "Icon Layer";
        } else if (this instanceof PencilSketchLayer) {
            return "Sketch Layer";
        } else if (this instanceof TextLayer) {
            return "Text Layer";
        }
        return "Layer";
    }

    /**
     * Tags each line with the runtime subclass name, so subclass logs can be told apart.
     */
    @Override
    public void log(String s) {
        FbbUtils.log(getClass().getSimpleName(), s);
    }

    @Override
    public void logError(String s) {
        FbbUtils.logError(getClass().getSimpleName(), s);
    }

    @Override
    public void logWarning(String s) {
        FbbUtils.logWarning(getClass().getSimpleName(), s);
    }

    public void showTutorialsIfNecessary() {
    }

    /**
     * Both export forms use toJsonObject here; a subclass can override either one to store
     * something different in templates or drafts.
     */
    protected JSONObject toTemplateJsonObject() throws JSONException {
        return toJsonObject();
    }

    protected JSONObject toDraftJsonObject() throws JSONException {
        return toJsonObject();
    }

    public JSONObject getSelectedPreset() {
        return selectedPreset;
    }

    /**
     * Applies only the keys the preset has. Background and border fields are set directly and
     * drawn once, then opacity and rotations go through their setters so the views update. A null
     * preset leaves everything unchanged and returns false.
     */
    protected boolean setCurrentPreset(JSONObject selectedPreset) throws JSONException {
        log("setCurrentPreset : "+selectedPreset);
        if(selectedPreset==null){
            return false;
        }
        this.selectedPreset = selectedPreset;

        // parse the common
        if (this.selectedPreset.has("selectedBackgroundColor")) {
            this.selectedBackgroundColor = this.selectedPreset.getInt("selectedBackgroundColor");
        }
        if (this.selectedPreset.has("selectedBackgroundPattern") ) {
            this.selectedBackgroundPattern = this.selectedPreset.getString("selectedBackgroundPattern");
        }
        if (this.selectedPreset.has("selectedBorderCornerRadius")) {
            this.selectedBorderCornerRadius = this.selectedPreset.getInt("selectedBorderCornerRadius");
        }
        if (this.selectedPreset.has("selectedBorderColor")) {
            this.selectedBorderColor = this.selectedPreset.getInt("selectedBorderColor");
        }
        if (this.selectedPreset.has("selectedBorderWidth")) {
            this.selectedBorderWidth = this.selectedPreset.getInt("selectedBorderWidth");
        }
        updateBackgroundAndBorder();
        // common options
        if (this.selectedPreset.has("selectedOpacity")) {
            setSelectedOpacity((float) this.selectedPreset.getDouble("selectedOpacity"));
        }
        if (this.selectedPreset.has("selectedRotation")) {
            setSelectedRotation(this.selectedPreset.getInt("selectedRotation"));
        }
        if (this.selectedPreset.has("selectedRotationX")) {
            setSelectedRotationX(this.selectedPreset.getInt("selectedRotationX"));
        }
        if (this.selectedPreset.has("selectedRotationY")) {
            setSelectedRotationY(this.selectedPreset.getInt("selectedRotationY"));
        }
        return true;
    }

    /**
     * "id", "size" and "position" are required, and a missing one throws JSONException partway
     * through. Size and position are rescaled through editor.draftTemplateHelper, so a draft saved
     * on another editor size fits this one.
     */
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        log("parseSavedInstanceStateConfiguration : "+savedInstanceStateConfiguration);
        if(savedInstanceStateConfiguration==null){
            return false;
        }
        // The stored id replaces the random one, so a draft layer keeps its identity and its
        // payload file name.
        this.id = savedInstanceStateConfiguration.getInt("id");

        // parse the common
        if (this.savedInstanceStateConfiguration.has("selectedBackgroundColor")) {
            this.selectedBackgroundColor = this.savedInstanceStateConfiguration.getInt("selectedBackgroundColor");
        }
        if (this.savedInstanceStateConfiguration.has("selectedBackgroundPattern") ) {
            this.selectedBackgroundPattern = this.savedInstanceStateConfiguration.getString("selectedBackgroundPattern");
        }
        if (this.savedInstanceStateConfiguration.has("selectedBorderCornerRadius")) {
            this.selectedBorderCornerRadius = this.savedInstanceStateConfiguration.getInt("selectedBorderCornerRadius");
        }
        if (this.savedInstanceStateConfiguration.has("selectedBorderColor")) {
            this.selectedBorderColor = this.savedInstanceStateConfiguration.getInt("selectedBorderColor");
        }
        if (this.savedInstanceStateConfiguration.has("selectedBorderWidth")) {
            this.selectedBorderWidth = this.savedInstanceStateConfiguration.getInt("selectedBorderWidth");
        } if (this.savedInstanceStateConfiguration.has("selectedBackgroundGradient")  && !this.savedInstanceStateConfiguration.isNull("selectedBackgroundGradient")) {
            this.selectedBackgroundGradient = GradientDrawableV2.from(this.savedInstanceStateConfiguration.getJSONObject("selectedBackgroundGradient"));
        }
        // Background fields are set directly above and drawn once here, instead of once per field.
        updateBackgroundAndBorder();
        // common options
        if (this.savedInstanceStateConfiguration.has("selectedOpacity")) {
            setSelectedOpacity((float) this.savedInstanceStateConfiguration.getDouble("selectedOpacity"));
        }
        if (this.savedInstanceStateConfiguration.has("selectedRotation")) {
            setSelectedRotation(this.savedInstanceStateConfiguration.getInt("selectedRotation"));
        }
        if (this.savedInstanceStateConfiguration.has("selectedRotationX")) {
            setSelectedRotationX(this.savedInstanceStateConfiguration.getInt("selectedRotationX"));
        }
        if (this.savedInstanceStateConfiguration.has("selectedRotationY")) {
            setSelectedRotationY(this.savedInstanceStateConfiguration.getInt("selectedRotationY"));
        }
        if (this.savedInstanceStateConfiguration.has("canGoOutsideEditor")) {
            canGoOutsideEditor = this.savedInstanceStateConfiguration.getBoolean("canGoOutsideEditor");
        }
        if (this.savedInstanceStateConfiguration.has("animationIndex")) {
            this.animationIndex = this.savedInstanceStateConfiguration.getInt("animationIndex");
        }
        if (this.savedInstanceStateConfiguration.has("animationTimingMode")) {
            this.animationTimingMode = this.savedInstanceStateConfiguration.getInt("animationTimingMode");
        }
        if (this.savedInstanceStateConfiguration.has("selectedAnimation")) {
            this.selectedAnimation = LayerAnimation.from(this, this.savedInstanceStateConfiguration.getJSONObject("selectedAnimation"));
        }
        // The size is applied before the position, so the cached size is current when the layer is
        // placed.
        updateElementViewSize(editor.draftTemplateHelper.convertSizeUsingRatio(Size.from(this.savedInstanceStateConfiguration.getJSONObject("size"))));
        JSONObject positionJsonObject = this.savedInstanceStateConfiguration.getJSONObject("position");

        setPosition(new Point(editor.draftTemplateHelper.convertWidthUsingRatio(positionJsonObject.getInt("x")),editor.draftTemplateHelper.convertHeightUsingRatio(positionJsonObject.getInt("y"))));
        if (this.savedInstanceStateConfiguration.has("selectedShapeOfLayerType")) {
            // The shape is built after a delay chosen by the editor and run on the element view's
            // queue. A JSON error there is only printed.
            getElementView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setSelectedShapeOfLayerWithConfiguration(ShapeOfLayerType.from(savedInstanceStateConfiguration.getString("selectedShapeOfLayerType")), savedInstanceStateConfiguration.optJSONObject("selectedShapeOfLayerConfiguration"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, Editor.getCustomDelayWhenMakingShapeOfLayerFromConfiguration(getParentActivity()));
        }
        // A missing flag counts as false, so this call always sets the flag one way or the other.
        if (this.savedInstanceStateConfiguration.optBoolean("isFramedLayer", false)) {
            setAsFramedLayer();
        } else {
            setAsNonFramedLayer();
        }


        if(savedInstanceStateConfiguration.has("isHiddenFromEditor")){
            setHiddenFromEditorStatus(savedInstanceStateConfiguration.getBoolean("isHiddenFromEditor"));
        }
        return true;
    }
    /**
     * Returns false without reading anything if there is no template configuration or the editor
     * has no template. It reads the same keys as the draft parser except
     * selectedBackgroundPattern, and rescales through editor.template.
     */
    protected boolean parseTemplateConfiguration() throws JSONException {
        if(templateConfiguration==null || editor.template==null){
            return false;
        }
        this.id = templateConfiguration.getInt("id");

        // parse the common
        if (this.templateConfiguration.has("selectedBackgroundColor")) {
            this.selectedBackgroundColor = this.templateConfiguration.getInt("selectedBackgroundColor");
        }
        if (this.templateConfiguration.has("selectedBorderCornerRadius")) {
            this.selectedBorderCornerRadius = this.templateConfiguration.getInt("selectedBorderCornerRadius");
        }
        if (this.templateConfiguration.has("selectedBorderColor")) {
            this.selectedBorderColor = this.templateConfiguration.getInt("selectedBorderColor");
        }
        if (this.templateConfiguration.has("selectedBorderWidth")) {
            this.selectedBorderWidth = this.templateConfiguration.getInt("selectedBorderWidth");
        } if (this.templateConfiguration.has("selectedBackgroundGradient") && !this.templateConfiguration.isNull("selectedBackgroundGradient")) {
            this.selectedBackgroundGradient = GradientDrawableV2.from(this.templateConfiguration.getJSONObject("selectedBackgroundGradient"));
        }
        updateBackgroundAndBorder();
        // common options
        if (this.templateConfiguration.has("selectedOpacity")) {
            setSelectedOpacity((float) this.templateConfiguration.getDouble("selectedOpacity"));
        }
        if (this.templateConfiguration.has("selectedRotation")) {
            setSelectedRotation(this.templateConfiguration.getInt("selectedRotation"));
        }
        if (this.templateConfiguration.has("selectedRotationX")) {
            setSelectedRotationX(this.templateConfiguration.getInt("selectedRotationX"));
        }
        if (this.templateConfiguration.has("selectedRotationY")) {
            setSelectedRotationY(this.templateConfiguration.getInt("selectedRotationY"));
        }
        if (this.templateConfiguration.has("canGoOutsideEditor")) {
            canGoOutsideEditor = this.templateConfiguration.getBoolean("canGoOutsideEditor");
        }
        if (this.templateConfiguration.has("animationIndex")) {
            this.animationIndex = this.templateConfiguration.getInt("animationIndex");
        }
        if (this.templateConfiguration.has("animationTimingMode")) {
            this.animationTimingMode = this.templateConfiguration.getInt("animationTimingMode");
        }
        if (this.templateConfiguration.has("selectedAnimation")) {
            this.selectedAnimation = LayerAnimation.from(this, this.templateConfiguration.getJSONObject("selectedAnimation"));
        }
        // Size and position are converted with the template's ratios. Both "size" and "position"
        // are required.
        updateElementViewSize(editor.template.convertSizeUsingRatio(Size.from(this.templateConfiguration.getJSONObject("size"))));
        JSONObject positionJsonObject = this.templateConfiguration.getJSONObject("position");
        setPosition(new Point(editor.template.convertWidthUsingRatio(positionJsonObject.getInt("x")),editor.template.convertHeightUsingRatio(positionJsonObject.getInt("y"))));
        if (this.templateConfiguration.has("selectedShapeOfLayerType")) {
            getElementView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setSelectedShapeOfLayerWithConfiguration(ShapeOfLayerType.from(templateConfiguration.getString("selectedShapeOfLayerType")), templateConfiguration.optJSONObject("selectedShapeOfLayerConfiguration"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, Editor.getCustomDelayWhenMakingShapeOfLayerFromConfiguration(getParentActivity()));
        }
        // As in the draft parser, a missing flag marks the layer as not framed.
        if (templateConfiguration.optBoolean("isFramedLayer", false)) {
            setAsFramedLayer();
        } else {
            setAsNonFramedLayer();
        }

        if(templateConfiguration.has("isHiddenFromEditor")){
            setHiddenFromEditorStatus(templateConfiguration.getBoolean("isHiddenFromEditor"));
        }
        return true;
    }

    /**
     * The size is refreshed first so the saved size is current. The position is stored as the raw
     * margins, and the parsers rescale it on load. The shape is written only when both its type
     * and its view exist, and the gradient only when it is set.
     */
    protected JSONObject toJsonObject() throws JSONException {
        updateSizeReferenceFromElementView();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("layerType", layerType);
        jsonObject.put("selectedBackgroundColor", selectedBackgroundColor);
        jsonObject.put("selectedBackgroundPattern", selectedBackgroundPattern);
        jsonObject.put("selectedBorderCornerRadius", selectedBorderCornerRadius);
        jsonObject.put("selectedBorderColor", selectedBorderColor);
        jsonObject.put("selectedBorderWidth", selectedBorderWidth);
        jsonObject.put("selectedOpacity", selectedOpacity);
        jsonObject.put("selectedRotation", selectedRotation);
        jsonObject.put("selectedRotationX", selectedRotationX);
        jsonObject.put("selectedRotationY", selectedRotationY);
        jsonObject.put("size", getSize().toJsonObject());
        jsonObject.put("canGoOutsideEditor", canGoOutsideEditor);
        jsonObject.put("className", getClass().getSimpleName());
        JSONObject position = new JSONObject();
        position.put("x", getPosition().x);
        position.put("y", getPosition().y);
        jsonObject.put("position", position);
        if (selectedShapeOfLayerType != null && shapeOfViewInstance != null) {
            jsonObject.put("selectedShapeOfLayerType", selectedShapeOfLayerType.toString());
            jsonObject.put("selectedShapeOfLayerConfiguration", shapeOfViewInstance.toJsonObject());
        }
        jsonObject.put("animationIndex", animationIndex);
        jsonObject.put("animationTimingMode", animationTimingMode);
        if (selectedAnimation != null) {
            jsonObject.put("selectedAnimation", selectedAnimation.toJsonObject());
        }
        if (selectedBackgroundGradient != null) {
            jsonObject.put("selectedBackgroundGradient", selectedBackgroundGradient.toJsonObject());
        }
        jsonObject.put("isFramedLayer", isFramedLayer);
        jsonObject.put("isHiddenFromEditor", isHiddenFromEditor);
        return jsonObject;
    }

    /**
     * Saves only style values plus a timestamp, with no id, size or position, using the key names
     * that setCurrentPreset reads.
     */
    protected JSONObject toStyleJsonObject() throws JSONException {
        updateSizeReferenceFromElementView();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("selectedBackgroundColor", selectedBackgroundColor);
        jsonObject.put("selectedBackgroundPattern", selectedBackgroundPattern);
        jsonObject.put("selectedBorderCornerRadius", selectedBorderCornerRadius);
        jsonObject.put("selectedBorderColor", selectedBorderColor);
        jsonObject.put("selectedBorderWidth", selectedBorderWidth);
        jsonObject.put("selectedOpacity", selectedOpacity);
        jsonObject.put("selectedRotation", selectedRotation);
        jsonObject.put("selectedRotationX", selectedRotationX);
        jsonObject.put("selectedRotationY", selectedRotationY);
        jsonObject.put("timestamp", new Date().getTime());
        jsonObject.put("layerType", layerType);
        if (selectedBackgroundGradient != null) {
            jsonObject.put("selectedBackgroundGradient", selectedBackgroundGradient.toJsonObject());
        }
        return jsonObject;
    }

    /**
     * Looks up llContent inside the popup window and lightens its background, darkens the row
     * being dragged and sets the whole window to half alpha. The cast expects llContent's
     * background, when present, to be a GradientDrawable.
     */
    protected void setOptionsPopupToImmersiveMode(EasyDialog optionsPopup, View view) {
        if (optionsPopup == null) {
            return;
        }
        LinearLayout llContent = (LinearLayout) optionsPopup.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
        GradientDrawable backgroundShape = (GradientDrawable) llContent.getBackground();
        if (backgroundShape != null) {
            backgroundShape.setColor(context.getResources().getColor(R.color.blackWithOpacity));
        } else {
            llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity));
        }
        view.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
        optionsPopup.getDialog().getWindow().getDecorView().setAlpha(0.5f);
    }

    /**
     * Reverses immersive mode: the darkest background again, a transparent row and a fully opaque
     * window.
     */
    protected void setOptionsPopupToNormalMode(EasyDialog optionsPopup, View view) {
        if (optionsPopup == null) {
            return;
        }
        LinearLayout llContent = (LinearLayout) optionsPopup.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
        GradientDrawable backgroundShape = (GradientDrawable) llContent.getBackground();
        if (backgroundShape != null) {
            backgroundShape.setColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
        } else {
            llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
        }
        view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        optionsPopup.getDialog().getWindow().getDecorView().setAlpha(1);
    }

    /**
     * The seek bar is narrowed by 48dp for two 24dp buttons. Plus is inserted after it first, then
     * minus at the seek bar's old index, which pushes the seek bar and plus along so the order
     * becomes minus, seek bar, plus.
     */
    protected void addPlusAndMinusButtonsToSeekBar(SeekBar sbOpacity, View.OnClickListener minusButtonClick, View.OnClickListener plusButtonClick) {
        ViewGroup parent = (ViewGroup) sbOpacity.getParent();
        int indexOfChild = parent.indexOfChild(sbOpacity);
        ViewGroup.LayoutParams layoutParams = sbOpacity.getLayoutParams();
        layoutParams.width -= FbbUtils.convertDpToPixels(context, 48);
        sbOpacity.setLayoutParams(layoutParams);


        View childAt = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_plus_button, null, false);
        childAt.setOnClickListener(plusButtonClick);
        parent.addView(childAt, indexOfChild + 1);
        layoutParams = childAt.getLayoutParams();
        layoutParams.width = FbbUtils.convertDpToPixels(context, 24);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        childAt.setLayoutParams(layoutParams);


        childAt = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_minus_button, null, false);
        childAt.setOnClickListener(minusButtonClick);
        parent.addView(childAt, indexOfChild);
        layoutParams = childAt.getLayoutParams();
        layoutParams.width = FbbUtils.convertDpToPixels(context, 24);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        childAt.setLayoutParams(layoutParams);
    }

    /**
     * onClick comes from taps on the root view, delete and duplicate from the panel and popup
     * buttons, and animation settings from its panel button.
     */
    public interface SimpleLayerCallbacks {
        void onClick(Layer layer);

        void onDeleteButtonClicked(Layer layer);

        void onDuplicateButtonClicked(Layer layer);

        void onDoubleTap(Layer layer);

        void onAnimationSettingsButtonClicked(Layer layer);

    }

    /**
     * Draws the whole rootView at full size, including the handles and the selection frame if they
     * are showing. createBitmap throws if the root view has zero width or height.
     */
    public Bitmap exportAsBitmap() {
        Bitmap b = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        rootView.layout(0, 0, rootView.getWidth(), rootView.getHeight());
        rootView.draw(c);
        return b;
    }

    /**
     * Draws only the element view, laid out to the root view's size and scaled. For example, a
     * scale of 0.5 on an 800x600 root gives a 400x300 bitmap. Any exception, such as a zero size,
     * returns null.
     */
    public Bitmap exportAsBitmap(float exportAsBitmapScale) {
        try {
            int rootViewWidth = rootView.getWidth();
            int rootViewHeight = rootView.getHeight();
            Bitmap b = Bitmap.createBitmap((int) (rootViewWidth * exportAsBitmapScale), (int) (rootViewHeight * exportAsBitmapScale), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            View elementView = getElementView();
            elementView.layout(0, 0, rootViewWidth, rootViewHeight);
            c.scale(exportAsBitmapScale, exportAsBitmapScale);
            elementView.draw(c);
            return b;
        } catch (Exception e) {
            return null;
        }
    }
}
