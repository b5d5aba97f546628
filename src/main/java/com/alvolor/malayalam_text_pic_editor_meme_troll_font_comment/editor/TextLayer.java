/*
 * Represents one text element of the image editor. It owns a MagicTextView that draws the text,
 * plus popups that edit its font, colour, outline, shadow, spacing, alignment, curve, fill pattern
 * and saved style presets. Both constructors end in initialize(), which builds the view, applies
 * either the saved-state JSON or the template JSON, and then calls updateElementViewUi() to push
 * every style field onto the view; most setters later repeat that push or a narrower part of it.
 * Static LATEST_* fields carry the last chosen colours, outline width and shadow across every
 * layer in the process, so the first constructor starts new layers from them. Presets are a static
 * JSON list kept in shared preferences and shown in one static grid that moves between layers'
 * popups, with the grid's tag naming the layer whose popup is open.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.widgets.textview.MagicTextView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.TextLayerPresetsAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.BrowseNewFontsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectFontFamilyFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectPatternFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.PatternItem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.UnicodeToAsciiConverter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.colorpicker.AmbilWarnaDialogV2;
import com.michael.easydialog.EasyDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialogV1;

/**
 * Fields such as editor, context, rootView, size, selectedOpacity, selectedAnimation,
 * canGoOutsideEditor and the inline button sizes are used here but not declared here, so they come
 * from Layer. This class adds only the text content, its styling and the popups that edit them.
 */
public class TextLayer extends Layer {
    /**
     * Shared-preferences key for the flag read by isDoUnicodeToAsciiInServerEnabled. When the key
     * has never been written, that method returns true.
     */
    public static final String IS_DO_UNICODE_TO_ASCII_IN_SERVER_ENABLED = "IS_DO_UNICODE_TO_ASCII_IN_SERVER_ENABLED";
    /**
     * Shared-preferences key that holds the whole preset list as one JSON array string. If this
     * key changes, presets saved under the old key are no longer read, and getListOfPresets seeds
     * the list again from the bundled asset file.
     */
    public static final String LIST_OF_TEXTVIEW_PRESETS = "LIST_OF_TEXTVIEW_PRESETS_V1";
    /**
     * Process-wide "last used" values. Setters such as setTextColor, setSelectedOutlineColor and
     * setSelectedOutlineWidth overwrite them on every call, including live colour previews and
     * parsing. The first constructor copies them, so a newly added layer starts with the style
     * most recently touched on any layer.
     */
    public static int LATEST_OUTLINE_COLOR = Color.BLACK;
    public static int LATEST_TEXT_COLOR = Color.BLACK;
    public static int LATEST_STROKE_WIDTH = 0;

    /**
     * Last-used outer shadow settings, written by the setSelectedOuterShadow* setters and copied
     * into new layers by the first constructor. A radius of 0 means new layers start with no
     * shadow, because updateShadowOfElement adds a shadow only when the radius is above 0.
     */
    public static int LATEST_OUTER_SHADOW_COLOR = Color.BLACK;
    public static int LATEST_OUTER_SHADOW_RADIUS = 0;
    public static int LATEST_OUTER_SHADOW_X = 0;
    public static int LATEST_OUTER_SHADOW_Y = 0;
    /**
     * A single grid is shared by every text layer of the same activity. onTextPresetsPopupShown
     * adds it to the opening popup and sets its tag to that layer. onTextPresetsPopupHide clears
     * the tag and removes the grid from its parent, so the next popup can add it again.
     */
    public static GridView gvTextPresetsGridView;
    /**
     * Set by the font chooser for the language of the font that was picked, so each language keeps
     * its own last choice.
     */
    public static CustomFont LATEST_CUSTOM_FONT_MALAYALAM;
    public static CustomFont LATEST_CUSTOM_FONT_ENGLISH;
    /**
     * Static so that the browse-new-fonts callback, which is created in a separate static method,
     * can reach the chooser to reload it. The chooser's cancel callback sets it back to null.
     */
    static SelectFontFamilyFragment selectFontFamilyFragment;
    /**
     * In-memory copy of the presets that the shared adapter displays. It is reloaded from
     * preferences only when the grid is rebuilt, and it is changed in place by
     * doSaveCurrentStyleToPresets and removeTextPresetConfiguration, each of which rewrites the
     * whole list to preferences.
     */
    public static ArrayList<JSONObject> listOfPresets;
    public static TextLayerPresetsAdapter textLayerPresetsAdapter;
    /**
     * Bounds for the text size in dp. The maximum becomes the size seek bar's max, and both bounds
     * clamp doResizeByDelta(int) and the size bar's minus button.
     */
    public static final int MIN_TEXT_SIZE_IN_DP = 14;
    public static final int MAX_TEXT_SIZE_IN_DP = 140;
    /**
     * Two forms of the same text. The unicode form is shown when the font supports unicode, and
     * the ascii form otherwise. setTextContent trims the ascii form, but the first constructor
     * stores it exactly as given.
     */
    protected String textContentInUnicode;
    protected String textContentInAscii;
    protected CustomFont customFont;
    /**
     * Text size in dp. updateElementViewUi applies it with COMPLEX_UNIT_DIP, and the size bar's
     * progress uses the same number.
     */
    protected int textSize;
    protected int textColor;
    MagicTextView elementView;
    protected View llButtonPanelTextPresetsButton;
    protected LinearLayout llLayerTextPresetsDialogView = null;
    EasyDialog textPresetsPopup;
    EasyDialog textOptionsPopup;
    protected LinearLayout llLayerTextOptionsDialogView = null;
    /**
     * Snapshot of the text colour taken just before the colour dialog opens. If the dialog is
     * cancelled, this value is restored, which undoes the live previews. Every dialog open
     * overwrites it, so the initial -1 is never applied by the shown code.
     */
    int colorBeforeShowingTextColorDialog = -1;
    /**
     * File name only, not a full path, of the pattern image that fills the text. A null value
     * means no pattern. It is written as "textPattern" only when it is not null, and it controls
     * whether the remove-pattern button is visible.
     */
    protected String textPattern = null;
    protected SeekBar sbTextSize = null;
    /**
     * Alignment strings that updateElementViewUi matches: "left", "center" or "right" here, and
     * "top", "center" or "bottom" for the vertical field. They are also the tags of the radio
     * buttons in the alignment groups, which onAdvancedTextOptionsPopupShown looks up by tag.
     */
    protected String selectedTextAlignmentHorizontal = "center";
    protected String selectedTextAlignmentVertical = "center";
    protected BitmapDrawable textPatternDrawable;
    protected boolean isTextPatternAnimationEnabled;
    /**
     * Stays null until the setter or getter first runs. The setter pads it to at least four
     * entries with zeros, and the getter, if it runs first, fills in 0, 90, 180 and 270.
     */
    protected ArrayList<Integer> textPatternAnimationSettings;
    EasyDialog advancedTextOptionsPopup;
    EasyDialog outerShadowOptionsPopup;
    ImageView imgInlineResizeWidthButton;
    ImageView imgInlineResizeWidthButton_Left;
    ImageView imgInlineResizeHeightButton;
    ImageView imgInlineResizeHeightButton_Top;
    protected LinearLayout llLayerOuterShadowOptionsDialogView = null;
    /**
     * Outer shadow colour, passed to addOuterShadow together with the radius and the x and y
     * offsets declared further down.
     */
    int outerShadowColor = Color.BLACK;
    int colorBeforeShowingTextShadowColorDialog = -1;
    int outerShadowRadius = 0;
    protected LinearLayout llLayerAdvancedTextOptionsDialogView = null;
    int colorBeforeShowingOutlineColorDialog = -1;
    /**
     * Field initializers run after Layer's constructor returns and before this class's constructor
     * body runs. So the first constructor replaces this value with LATEST_OUTLINE_COLOR, while the
     * restore constructor keeps LATEST_TEXT_COLOR until the JSON supplies "outlineColor".
     */
    int outlineColor = LATEST_TEXT_COLOR;
    protected View llButtonPanelChangeTextButton;
    /**
     * When true, showAllInlineButtons hides the generic resize button and shows only the four edge
     * handles.
     */
    boolean isForShapeLayer = false;

    public String getTextContentInUnicode() {
        return textContentInUnicode;
    }

    public String getTextContentInAscii() {
        return textContentInAscii;
    }

    /**
     * Stores the unicode text as given and the ascii text trimmed of surrounding whitespace. It
     * calls trim() on the ascii argument, so that argument must not be null. The view is not
     * refreshed here; callers call updateElementViewUi when the change must be drawn.
     */
    public void setTextContent(String textContentInUnicode, String textContentInAscii) {
        this.textContentInUnicode = textContentInUnicode;
        this.textContentInAscii = textContentInAscii.trim();
        log("setTextContent : " + textContentInUnicode + ", -- ; (" + textContentInAscii + ") ");
    }

    public CustomFont getCustomFont() {
        return customFont;
    }

    public void setCustomFont(CustomFont customFont) {
        this.customFont = customFont;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Besides setting this layer's colour, it also overwrites the static LATEST_TEXT_COLOR. As a
     * result, live previews, cancels and parsing all change the default colour for the next new
     * layer.
     */
    public void setTextColor(int textColor) {
        LATEST_TEXT_COLOR = textColor;
        this.textColor = textColor;
    }

    @Override
    public TextView getElementView() {
        return elementView;
    }

    /**
     * Takes the size from the view's current laid-out width and height. Before the first layout
     * pass both are 0.
     */
    @Override
    protected void updateSizeReferenceFromElementView() {
        size = new Size(elementView.getWidth(), elementView.getHeight());
    }

    /**
     * Applies the stored size to the element view after the base controls exist, then adds the
     * four edge handles. The handles must come after super, because they are added to rootView on
     * top of whatever the base class placed there.
     */
    @Override
    protected void initializeInlineControls() {
        super.initializeInlineControls();
        updateElementViewSize(getSize());

        initializeInlineControls_ResizeWidthAndHeightButtons();
    }

    /**
     * Shows the four edge handles together with the base buttons. For a shape layer it then hides
     * the inherited corner resize button, and this must run after super because super is what made
     * that button visible.
     */
    @Override
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.VISIBLE);
        imgInlineResizeWidthButton.setVisibility(View.VISIBLE);

        imgInlineResizeHeightButton_Top.setVisibility(View.VISIBLE);
        imgInlineResizeWidthButton_Left.setVisibility(View.VISIBLE);

        if (isForShapeLayer) {
            imgInlineResizeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the same four edge handles that showAllInlineButtons shows, so the two methods stay
     * symmetric.
     */
    @Override
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);

        imgInlineResizeHeightButton_Top.setVisibility(View.GONE);
        imgInlineResizeWidthButton_Left.setVisibility(View.GONE);
    }

    /**
     * Creates a new layer from explicit content and style. Outline, stroke and shadow values are
     * copied from the static LATEST_* fields rather than passed in. initialize() has to be the
     * last step because it builds the view and then reads every field set above; it also tries the
     * template parse, whose super check decides whether anything is applied.
     */
    public TextLayer(Editor editor, String textContentInUnicode, String textContentInAscii, int textColor, int textSize,
                     CustomFont customFont, Layer.SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, Layer.LayerType.TEXT, simpleLayerCallbacks);
        this.textColor = textColor;
        this.textSize = textSize;
        this.textContentInUnicode = textContentInUnicode;
        this.textContentInAscii = textContentInAscii;
        this.customFont = customFont;
        log("TextLayer textSize : " + textSize + " ,, " + textContentInAscii + " ,, " + textContentInUnicode);

        this.outlineColor = LATEST_OUTLINE_COLOR;
        this.selectedOutlineWidth = LATEST_STROKE_WIDTH;
        this.outerShadowRadius = LATEST_OUTER_SHADOW_RADIUS;
        this.outerShadowColor = LATEST_OUTER_SHADOW_COLOR;
        this.outerShadowX = LATEST_OUTER_SHADOW_X;
        this.outerShadowY = LATEST_OUTER_SHADOW_Y;

        initialize();
    }

    /**
     * Restores a layer from JSON. Style fields keep their declared initial values until
     * initialize() runs the saved-state parse (or, when there is no saved state, the template
     * parse), which overwrites whatever keys are present.
     */
    public TextLayer(Editor editor, JSONObject savedInstanceStateConfiguration, JSONObject templateConfiguration,
                     Layer.SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, Layer.LayerType.TEXT, savedInstanceStateConfiguration, templateConfiguration, simpleLayerCallbacks);
        initialize();
    }

    /**
     * Builds the right, left, bottom and top resize handles. For each one, addView comes before
     * getLayoutParams: inflating with a null parent leaves the view without layout params, and
     * adding it to rootView gives it default ones, which the casts assume are
     * FrameLayout.LayoutParams. Each handle is then sized to DEFAULT_SIZE_OF_INLINE_BUTTON and
     * centred on its edge through gravity.
     */
    protected void initializeInlineControls_ResizeWidthAndHeightButtons() {
        imgInlineResizeWidthButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(
                R.layout.partial_layer_inline_resize_width_button, null, false
        );
        rootView.addView(imgInlineResizeWidthButton);

        FrameLayout.LayoutParams inlineResizeWidthButtonLayoutParams = (FrameLayout.LayoutParams)
                imgInlineResizeWidthButton.getLayoutParams();
        inlineResizeWidthButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        inlineResizeWidthButtonLayoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        inlineResizeWidthButtonLayoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        inlineResizeWidthButtonLayoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeWidthButton.setLayoutParams(inlineResizeWidthButtonLayoutParams);

        // Uses raw screen coordinates because the handle moves along with the layer it resizes.
        // View-local coordinates would shift under the finger with every resize.
        imgInlineResizeWidthButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = motionEvent.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The delta is measured from the previous event, not from ACTION_DOWN, and
                        // the baseline is reset after each move. For example, a finger going from
                        // raw x 100 to 107 and then to 110 resizes by 7 and then by 3. Casting to
                        // int drops the fraction of each step.
                        int deltaX = (int) (motionEvent.getRawX() - lastTouchX);

                        doResizeByDelta(deltaX, 0);

                        lastTouchX = motionEvent.getRawX();
                        return true;
                    // When the finger lifts, the floating button panel is repositioned to match
                    // the layer's new bounds. Any other action, such as ACTION_CANCEL, returns
                    // false and is not consumed.
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        imgInlineResizeWidthButton_Left = (ImageView) editor.parentActivity.getLayoutInflater().inflate(
                R.layout.partial_layer_inline_resize_width_left_button, null, false
        );
        rootView.addView(imgInlineResizeWidthButton_Left);

        FrameLayout.LayoutParams imgInlineRotateButton_Top_LayoutParams = (FrameLayout.LayoutParams)
                imgInlineResizeWidthButton_Left.getLayoutParams();
        imgInlineRotateButton_Top_LayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        imgInlineRotateButton_Top_LayoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        imgInlineRotateButton_Top_LayoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        imgInlineRotateButton_Top_LayoutParams.bottomMargin = 0;
        imgInlineRotateButton_Top_LayoutParams.topMargin = 0;
        imgInlineResizeWidthButton_Left.setLayoutParams(imgInlineRotateButton_Top_LayoutParams);

        imgInlineResizeWidthButton_Left.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = motionEvent.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = (int) (motionEvent.getRawX() - lastTouchX);

                        // Negates the delta so that dragging the left handle leftward makes the
                        // layer wider. The inverted overload also moves the layer so its right
                        // edge stays where it was. For example, a drag from raw x 200 to 190 gives
                        // deltaX -10 and calls doResizeByDelta(10, 0, true).
                        doResizeByDelta(deltaX * -1, 0, true);

                        lastTouchX = motionEvent.getRawX();
                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        imgInlineResizeHeightButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(
                R.layout.partial_layer_inline_resize_height_button, null, false
        );
        rootView.addView(imgInlineResizeHeightButton);

        FrameLayout.LayoutParams imgInlineRotateButtonLayoutParams = (FrameLayout.LayoutParams)
                imgInlineResizeHeightButton.getLayoutParams();
        imgInlineRotateButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        imgInlineRotateButtonLayoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        imgInlineRotateButtonLayoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        imgInlineRotateButtonLayoutParams.bottomMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeHeightButton.setLayoutParams(imgInlineRotateButtonLayoutParams);

        imgInlineResizeHeightButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int deltaY = (int) (motionEvent.getRawY() - lastTouchY);

                        // The bottom handle grows downward without moving the layer: dragging down
                        // by 12 px gives deltaY 12 and adds 12 to the height, subject to the
                        // minimum and to the editor bound.
                        doResizeByDelta(0, deltaY);

                        lastTouchY = motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        imgInlineResizeHeightButton_Top = (ImageView) editor.parentActivity.getLayoutInflater().inflate(
                R.layout.partial_layer_inline_resize_height_top_button, null, false
        );
        rootView.addView(imgInlineResizeHeightButton_Top);

        FrameLayout.LayoutParams imgInlineRotateButton_Left_LayoutParams = (FrameLayout.LayoutParams)
                imgInlineResizeHeightButton_Top.getLayoutParams();
        imgInlineRotateButton_Left_LayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        imgInlineRotateButton_Left_LayoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        imgInlineRotateButton_Left_LayoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        imgInlineRotateButton_Left_LayoutParams.bottomMargin = 0;
        imgInlineRotateButton_Left_LayoutParams.topMargin = 0;
        imgInlineResizeHeightButton_Top.setLayoutParams(imgInlineRotateButton_Left_LayoutParams);

        imgInlineResizeHeightButton_Top.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int deltaY = (int) (motionEvent.getRawY() - lastTouchY);

                        // The top handle negates the vertical delta and uses the inverted
                        // overload, so dragging upward grows the layer and moves its top edge up
                        // while the bottom edge stays fixed.
                        doResizeByDelta(0, deltaY * -1, true);

                        lastTouchY = motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Minimum box of 40 by 40 dp. doResizeByDelta(int, int) converts it to pixels on every call.
     * It is cached in an inherited field on first use.
     */
    @Override
    protected Size getMinElementViewSizeInDp() {
        if (minElementViewSizeInDp == null) {
            minElementViewSizeInDp = new Size(40, 40);
        }
        return minElementViewSizeInDp;
    }

    /**
     * The maximum is copied from editor.getMaxSize() on the first call and cached, so later
     * changes to the editor's max size are not picked up by this layer.
     */
    @Override
    protected Size getMaxElementViewSizeInDp() {
        if (maxElementViewSizeInDp == null) {
            maxElementViewSizeInDp = new Size(editor.getMaxSize().getWidth(), editor.getMaxSize().getHeight());
        }
        return maxElementViewSizeInDp;
    }

    protected int getMaxTextSizeInDp() {
        return MAX_TEXT_SIZE_IN_DP;
    }

    protected int getMinTextSizeInDp() {
        return MIN_TEXT_SIZE_IN_DP;
    }

    /**
     * Ignores how large the delta is and changes the text size by one step per call: above 1 grows
     * it by 1, below -1 shrinks it by 1, and -1, 0 or 1 leave it as is. The result is clamped to
     * the dp bounds. For example, a size of 140 with delta 5 becomes 141 and is clamped back to
     * 140.
     */
    @Override
    protected void doResizeByDelta(int delta) {
        int minTextSizeInPx = getMinTextSizeInDp();
        int maxTextSizeInPx = getMaxTextSizeInDp();

        float newTextSize = textSize;
        if (delta > 1) {
            newTextSize = newTextSize + 1;
        } else if (delta < -1) {
            newTextSize = newTextSize - 1;
        }

        if (newTextSize < minTextSizeInPx) {
            newTextSize = minTextSizeInPx;
        } else if (newTextSize > maxTextSizeInPx) {
            newTextSize = maxTextSizeInPx;
        }
        this.textSize = (int) newTextSize;
        elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newTextSize);
    }

    /**
     * Used by the top and left handles, where a resize must also move the layer so the opposite
     * edge stays still. A vertical delta is handled first and returns, so the width branches run
     * only when deltaHeight is 0. With isInverted false, this is a plain resize.
     */
    @Override
    protected void doResizeByDelta(int deltaWidth, int deltaHeight, boolean isInverted) {
        if (isInverted) {
            Point point = getPosition();
            // Growing upward also moves the layer up by the same amount. It happens only when
            // point.y is at least deltaHeight, so the top never goes above the editor's origin;
            // otherwise the drag is ignored. For example, with y 5 and deltaHeight 8, nothing
            // happens.
            if (deltaHeight > 0) {
                if (point.y >= deltaHeight) {
                    doMovePositionTo(point.x - deltaWidth, point.y - deltaHeight);
                    doResizeByDelta(deltaWidth, deltaHeight);
                }
                return;
            } else if (deltaHeight < 0) {
                int oldHeight = getSize().height;
                doResizeByDelta(deltaWidth, deltaHeight);
                int newHeight = getSize().height;
                if (oldHeight != newHeight) {
                    doMovePositionTo(point.x - deltaWidth, point.y - (newHeight - oldHeight));
                }
                return;
            }

            // Growing leftward requires point.x to be greater than deltaWidth, which keeps the
            // left edge inside the editor. When it is not, the drag is dropped.
            if (deltaWidth > 0) {
                if (point.x > deltaWidth) {
                    doMovePositionTo(point.x - deltaWidth, point.y - deltaHeight);
                    doResizeByDelta(deltaWidth, deltaHeight);
                }
                return;
            } else if (deltaWidth < 0) {
                int oldWidth = getSize().width;
                doResizeByDelta(deltaWidth, deltaHeight);
                int newWidth = getSize().width;
                if (oldWidth != newWidth) {
                    doMovePositionTo(point.x - (newWidth - oldWidth), point.y - deltaHeight);
                }
                return;
            }

            // Reached only when both deltas are 0, so the move and the resize change nothing.
            doMovePositionTo(point.x - deltaWidth, point.y - deltaHeight);
            doResizeByDelta(deltaWidth, deltaHeight);
        } else {
            doResizeByDelta(deltaWidth, deltaHeight);
        }
    }

    /**
     * Adds the deltas to the current pixel size and raises each side to the minimum, converted
     * from dp. Unless the layer may leave the editor, it then caps the size at the space between
     * the layer's position and the editor's right and bottom edges. For example, with an editor
     * width of 1000, x at 900 and a requested width of 150, the width becomes 100.
     */
    @Override
    protected void doResizeByDelta(int deltaWidth, int deltaHeight) {
        int width = getSize().getWidth();
        int height = getSize().getHeight();
        int newWidth = width + deltaWidth;
        int newHeight = height + deltaHeight;

        if (newWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())) {
            newWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
        }
        if (newHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())) {
            newHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
        }

        // Layers that may go outside the editor have no upper bound here, only the minimum.
        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(newWidth, newHeight));
            return;
        } else {
            // The available-space cap runs after the minimum clamp, so near the right or bottom
            // edge it can leave the layer smaller than the minimum.
            Size availableSpace = new Size(
                    editor.getSize().getWidth() - getPosition().x,
                    editor.getSize().getHeight() - getPosition().y
            );
            if (newWidth > availableSpace.getWidth()) {
                newWidth = availableSpace.getWidth();
            }
            if (newHeight > availableSpace.getHeight()) {
                newHeight = availableSpace.getHeight();
            }
            updateElementViewSize(new Size(newWidth, newHeight));
            return;
        }
    }

    /**
     * Builds every options dialog once per layer, while the button panel is set up. The popups
     * reuse these same views each time they open. The shadow and advanced dialogs are created
     * before the text options dialog, and the panel buttons are added last.
     */
    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();

        initializeButtonPanelControls_OuterShadowOptionItems();
        initializeButtonPanelControls_AdvancedTextOptionItems();

        initializeButtonPanelControls_TextOptionItems();

        initializeButtonPanelControls_TextPresetsButton();  // text presets button must be added before the change text button
        initializeButtonPanelControls_ChangeTextButton();
    }

    /**
     * Text layers can be duplicated, so both the popup's duplicate icon and the duplicate row are
     * made visible after the base setup.
     */
    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    /**
     * The base class gets the click first. Returns true for the ids handled here and false for any
     * other id, so the caller can tell the click was not used.
     */
    @Override
    protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View view) {
        if (super.handleFloatingOverlayLayerButtonPanelButtonClick(view)) {
            return true;
        }

        switch (view.getId()) {
            case R.id.llLayerInlineCenteredButton_showChangeTextOptions:
                showChangeTextOptionsPopup();
                break;
            case R.id.llLayerInlineCenteredButton_showAdvancedTextOptions:
                showChangeAdvancedTextOptionsPopup();
                break;
            case R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions:
                showChangeOuterShadowOptionsPopup();
                break;
            case R.id.llLayerInlineCenteredButton_changeFontColor:
                showTextColorChooserDialog();
                break;
            case R.id.llLayerInlineCenteredButton_changeText:
                simpleLayerCallbacks.onDoubleTap(this);
                break;
            case R.id.llLayerInlineCenteredButton_changeFontFamily:
                showFontFamilyChooserDialog(this);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Also sets the inherited selectedOpacity to 1.0 while the panel is being built, before the
     * presets button and its dialog content are created.
     */
    protected void initializeButtonPanelControls_TextPresetsButton() {
        this.selectedOpacity = 1.0f;

        // Appended at the end of the panel. The change-text button added later is inserted at
        // index 1, so the order in which the two are added affects where each one ends up.
        llButtonPanelTextPresetsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_text_presets_button, null);
        llLayerButtonPanelControls.addView(llButtonPanelTextPresetsButton);

        llButtonPanelTextPresetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("imgButtonPanelTextPresetsButtonClicked : " + TextLayer.this);
                showChangeTextPresetsPopup();
            }
        });
        initializeButtonPanelControls_TextPresetItems();
    }

    /**
     * The popup reference doubles as a guard against double taps: while it is non-null, a second
     * tap only logs. The reference is cleared again in the dismiss callback.
     */
    protected void showChangeTextPresetsPopup() {
        if (textPresetsPopup == null) {

            textPresetsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerTextPresetsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarker))
                    .setLocationByAttachedView(llButtonPanelTextPresetsButton)
                    .setGravity(EasyDialog.GRAVITY_TOP)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onTextPresetsPopupShown();
                        }
                    })
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            // A view can have only one parent, so the dialog content is detached
                            // from the closed popup's container. That lets the next popup use the
                            // same content as its layout. Clearing textPresetsPopup re-enables the
                            // button, and the grid is released for other layers.
                            log("showChangeTextPresetsPopup : onDismissed");
                            ((ViewGroup) llLayerTextPresetsDialogView.getParent()).removeView(llLayerTextPresetsDialogView);
                            textPresetsPopup = null;
                            onTextPresetsPopupHide();
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent))
                    .show();
        } else {
            log("Ignoring double click on show textPresetsPopup  popup ");
        }
    }

    /**
     * Clearing the tag makes the shared adapter's select callback ignore taps while no layer's
     * presets popup is open. Removing the grid from its parent lets another layer's popup add it
     * without the view already having a parent.
     */
    protected void onTextPresetsPopupHide() {
        if (gvTextPresetsGridView != null && gvTextPresetsGridView.getParent() != null) {
            gvTextPresetsGridView.setTag(null);
            ((ViewGroup) gvTextPresetsGridView.getParent()).removeView(gvTextPresetsGridView);
        }
    }

    /**
     * Runs every time the popup opens, because the shared grid may have last been shown inside a
     * different layer's popup.
     */
    protected void onTextPresetsPopupShown() {
        log("onTextPresetsPopupShown textSize : " + textSize);

        // The grid height is the screen height divided by 1.75 and truncated: a 1920 px screen
        // gives a 1097 px grid, and the grid fills the popup's width.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (FbbApplication.getDeviceScreenInfo().heightPixels / 1.75));
        gvTextPresetsGridView.setLayoutParams(layoutParams);
        // Index 0 places the grid above the save-current-style row that was added when the dialog
        // was built. Setting the tag to this layer routes preset selections here.
        llLayerTextPresetsDialogView.addView(gvTextPresetsGridView, 0);
        gvTextPresetsGridView.setTag(this);
    }

    /**
     * Only the dialog shell and the save row belong to this layer. The grid is the shared static
     * one and is only attached when the popup opens.
     */
    protected void initializeButtonPanelControls_TextPresetItems() {
        llLayerTextPresetsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_presets, null
        );

        initializeButtonPanelControls_TextPresetItem_TextPresetsGridView();
        initializeButtonPanelControls_TextPresetItem_SaveCurrentStyle();
    }

    protected void initializeButtonPanelControls_TextPresetItem_TextPresetsGridView() {
        // Only the first text layer of each activity builds the grid and adapter. Later layers in
        // the same activity reuse the static instances and the shared preset list.
        if (gvTextPresetsGridView != null && gvTextPresetsGridView.getContext() == editor.parentActivity) {
            // Returning here also skips reloading listOfPresets, so layers in the same activity
            // keep sharing the list that is already in memory.
            return;
        }
        // Two columns with 2 dp gaps between cells, converted to pixels using the activity.
        gvTextPresetsGridView = new GridView(editor.parentActivity);
        gvTextPresetsGridView.setNumColumns(2);
        gvTextPresetsGridView.setHorizontalSpacing(FbbUtils.convertDpToPixels(editor.parentActivity, 2));
        gvTextPresetsGridView.setVerticalSpacing(FbbUtils.convertDpToPixels(editor.parentActivity, 2));
        // The preset list is read again from preferences each time the grid is rebuilt for a new
        // activity.
        listOfPresets = getListOfPresets(editor.parentActivity);

        // The adapter and its listener are static and shared, so the listener must not use the
        // layer that happened to create it. Selection uses the grid's tag, and removal calls only
        // static methods.
        textLayerPresetsAdapter = new TextLayerPresetsAdapter(editor.parentActivity, editor, listOfPresets,
                new TextLayerPresetsAdapter.TextLayerPresetsAdapterListener() {
                    @Override
                    public void onSelectClicked(JSONObject presetConfiguration) {
                        // The tag is the layer whose presets popup is currently open, and it is
                        // null when none is open. Applying the preset and closing the popup both
                        // go through that layer.
                        Object textLayerTagsObj = gvTextPresetsGridView.getTag();
                        if (textLayerTagsObj == null) {
                            return;
                        }
                        // If applying the preset throws, the error is printed and the popup stays
                        // open, because the dismiss call comes after it.
                        try {
                            ((TextLayer) textLayerTagsObj).setCurrentPreset(presetConfiguration);

                            if (((TextLayer) textLayerTagsObj).textPresetsPopup != null) {
                                ((TextLayer) textLayerTagsObj).textPresetsPopup.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Removal works on the shared static list and preferences, so it does not
                    // matter which layer's popup the tap came from.
                    @Override
                    public void onRemoveClicked(JSONObject presetConfiguration) {
                        try {
                            removeTextPresetConfiguration(editor.parentActivity, presetConfiguration);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        gvTextPresetsGridView.setAdapter(textLayerPresetsAdapter);
    }

    /**
     * The row is added right after the dialog is inflated, and the grid is later inserted above it
     * at index 0.
     */
    protected void initializeButtonPanelControls_TextPresetItem_SaveCurrentStyle() {
        View textPresetSaveCurrentStyle = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_preset_save_current_style, null
        );
        textPresetSaveCurrentStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveCurrentStyleDialog();
            }
        });
        llLayerTextPresetsDialogView.addView(textPresetSaveCurrentStyle);
    }

    /**
     * Writes the whole list as one JSON array string, replacing whatever was stored before. Each
     * save or remove therefore rewrites every preset.
     */
    protected static void saveListOfPresetsToDisk(Context context, ArrayList<JSONObject> listOfPresetsToUpdate)
    {
        JSONArray jsonArray = new JSONArray();
        for (JSONObject tempJsonObject :  listOfPresetsToUpdate) {
            jsonArray.put(tempJsonObject);
        }

        FbbUtils.saveToSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, jsonArray.toString());
    }

    /**
     * Reads the stored array. When nothing is stored yet, it seeds preferences from the bundled
     * editor/textPresets/configuration.json asset first. Any exception, such as a bad array entry,
     * stops the loop and returns the entries read so far, possibly none.
     */
    protected static ArrayList<JSONObject> getListOfPresets(Context context) {
        ArrayList<JSONObject> returnListOfPresets = new ArrayList<>();

        try {
            String savedJson = FbbUtils.getStringFromSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, null);
            if(TextUtils.isEmpty(savedJson))
            {
                savedJson = FbbUtils.getJsonFromAssets(context, "editor" + File.separator + "textPresets" + File.separator + "configuration.json");
                FbbUtils.saveToSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, savedJson);
            }
            JSONArray jsonArray = new JSONArray(savedJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject tempJsonObject = jsonArray.getJSONObject(i);
                // The "timestamp" field identifies a preset for removal. Entries without one get a
                // value from FbbUtils.getRandomNumber(100, 100000) in memory only, and it is
                // written to preferences on the next save or remove.
                if (!tempJsonObject.has("timestamp")) {
                    tempJsonObject.put("timestamp", FbbUtils.getRandomNumber(100, 100000));
                }
                returnListOfPresets.add(tempJsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnListOfPresets;
    }

    /**
     * Appends the layer's style JSON to the shared list, saves, and refreshes the grid. It depends
     * on listOfPresets and textLayerPresetsAdapter, which are set only when a grid has been built.
     */
    protected static void doSaveCurrentStyleToPresets(Context context, TextLayer textLayer) throws JSONException {
        JSONObject presetConfiguration = textLayer.toStyleJsonObject();
        FbbUtils.log("\n\nExported doSaveCurrentStyleToPresets : "+presetConfiguration);

        // The style JSON added here has no "timestamp" key in the code shown. The timestamp is
        // added when the list is loaded again from preferences.
        listOfPresets.add(presetConfiguration);
        saveListOfPresetsToDisk(context, listOfPresets);
        textLayerPresetsAdapter.notifyDataSetChanged();
    }

    /**
     * Looks for the first preset whose "timestamp" text matches, removes it, then saves and
     * refreshes even when nothing matched. getString turns numeric values into text, so numeric
     * and string timestamps with the same digits still match; a preset with no timestamp makes it
     * throw JSONException.
     */
    protected static void removeTextPresetConfiguration(Context context, JSONObject presetConfiguration) throws JSONException {
        FbbUtils.log("\n\n removeTextPresetConfiguration : "+presetConfiguration);
        int toRemoveIndex = -1;
        for(int i=0;i< listOfPresets.size();i++) {
            JSONObject temp = listOfPresets.get(i);
            if(temp.getString("timestamp").equals(presetConfiguration.getString("timestamp")))
            {
                toRemoveIndex = i;
                break;
            }
        }
        if(toRemoveIndex!=-1) {
            listOfPresets.remove(toRemoveIndex);
        }
        saveListOfPresetsToDisk(context, listOfPresets);
        textLayerPresetsAdapter.notifyDataSetChanged();
    }

    /**
     * At most 20 presets can be saved. When the list is already at 20, a toast replaces the
     * confirmation dialog. A null list skips the check.
     */
    protected void showSaveCurrentStyleDialog() {
        if(listOfPresets!=null && listOfPresets.size()>=20) {
            FbbUtils.showShortToast(editor.parentActivity,"Maximum 20 Styles are allowed. Please delete some styles you are not using often.");
            return;
        }
        // The style is saved only on "Yes", and it captures this layer's state at the moment of
        // the tap, not when the dialog opened. "Cancel" does nothing.
        FbbUtils.createSimpleAlertDialog(editor.parentActivity,
                "Save Current Style", "The current style will be saved to the presets.", true,
                "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        log("onClick save yes ");
                        try {
                            doSaveCurrentStyleToPresets(editor.parentActivity, TextLayer.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();
    }

    /**
     * Only one text-options popup can be open per layer: the null check ignores repeat taps until
     * the dismiss callback clears the reference.
     */
    protected void showChangeTextOptionsPopup() {
        if (textOptionsPopup == null) {
            final View viewToReferenceForPopup;
            int gravityForTextOptionsPopup;

            // The popup needs about 180 dp of room. It goes below the text when more than that is
            // free beneath the layer's on-screen bottom, above it when more than that is free over
            // its top, and otherwise it hangs below the panel's own text-options button.
            Rect positionRect = getRectPositionOnScreen();

            // For example, on a 1920 px screen where 180 dp converts to 540 px, a layer with
            // bottom 1600 has only 320 px below. If its top is 1200, the popup opens above the
            // text.
            if ((FbbApplication.getDeviceScreenInfo().heightPixels - positionRect.bottom) > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
                viewToReferenceForPopup = getElementView();
                gravityForTextOptionsPopup = EasyDialog.GRAVITY_BOTTOM;
            } else if (positionRect.top > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
                viewToReferenceForPopup = getElementView();
                gravityForTextOptionsPopup = EasyDialog.GRAVITY_TOP;
            } else
            {
                viewToReferenceForPopup = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showChangeTextOptions);
                gravityForTextOptionsPopup = EasyDialog.GRAVITY_BOTTOM;
            }

            // The same dialog view is used each time, and its values are refreshed in
            // onTextOptionsPopupShown. Clicks outside close it.
            textOptionsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerTextOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setLocationByAttachedView(viewToReferenceForPopup)
                    .setGravity(gravityForTextOptionsPopup)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onTextOptionsPopupShown();
                        }
                    })
            .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                @Override
                public void onDismissed() {
                    // Detaches the shared dialog content from the closed popup so the next popup
                    // can use it, then clears the reference to allow reopening.
                    log("showChangeTextOptionsPopup : onDismissed");
                    ((ViewGroup) llLayerTextOptionsDialogView.getParent()).removeView(llLayerTextOptionsDialogView);
                    textOptionsPopup = null;
                }
            })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent))
                    .show();
        } else {
            log("Ignoring double click on show textOptionsPopup  popup ");
        }
    }

    /**
     * Syncs the controls with this layer's current values every time the popup opens, since
     * presets and parsing change the fields without touching the bars. Setting progress in code
     * runs the listeners with fromUser false, which only refreshes their labels.
     */
    protected void onTextOptionsPopupShown() {
        log("onTextOptionsPopupShown textSize : " + textSize);

        sbOutlineWidth.setProgress(selectedOutlineWidth);

        sbTextSize.setProgress(textSize);

        // The remove-pattern button is shown only while a pattern is set. Its click handler hides
        // it again once the pattern is removed.
        if(textPattern==null) {
            llLayerTextOptionsDialogView.findViewById(R.id.tvRemoveSelectedTextPatternButton).setVisibility(View.GONE);
        } else {
            llLayerTextOptionsDialogView.findViewById(R.id.tvRemoveSelectedTextPatternButton).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The rows appear in the dialog in the order they are added: pattern, outline colour, outline
     * width, then size.
     */
    protected void initializeButtonPanelControls_TextOptionItems() {
        llLayerTextOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_options, null
        );
        initializeButtonPanelControls_TextOptionItem_TextPattern();

        initializeButtonPanelControls_TextOptionItem_OutlineColor();

        initializeButtonPanelControls_TextOptionItem_SetOutlineWidth();

        initializeButtonPanelControls_TextOptionItem_TextSize();

    }

    /**
     * Opens a colour dialog with live preview, so every change is applied to the layer at once.
     * The colour is saved first so that cancelling restores it. Because setTextColor also writes
     * LATEST_TEXT_COLOR, a cancel puts that static back to the saved colour too.
     */
    protected void showTextColorChooserDialog() {
        this.colorBeforeShowingTextColorDialog = textColor;
        new AmbilWarnaDialogV2(
                editor, getTextColor(), true, new AmbilWarnaDialogV1.OnAmbilWarnaListenerWithLivePreview() {
            @Override
            public void onColorSelectionChanged(AmbilWarnaDialogV1 dialog, int color) {
                log("onColorSelectionChanged : " + color);
                setTextColor(color);
                updateElementViewUi();
            }

            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                // Only a confirmed colour is added to the recent colours list; previewed colours
                // are not.
                AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
                setTextColor(color);
                updateElementViewUi();
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
                setTextColor(colorBeforeShowingTextColorDialog);
                updateElementViewUi();
            }
        }
        ).show();
    }

    public BitmapDrawable getTextPatternDrawable() {
        return textPatternDrawable;
    }

    /**
     * Builds the pattern row. Tapping the row opens the pattern chooser, and its inner button
     * removes the pattern.
     */
    protected void initializeButtonPanelControls_TextOptionItem_TextPattern() {
        View viewTextPattern = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_option_text_pattern, null
        );

        viewTextPattern.findViewById(R.id.tvRemoveSelectedTextPatternButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the colour to its current value changes nothing on the layer except that
                // it copies the colour into LATEST_TEXT_COLOR. The pattern is then removed, and
                // the button hides itself until onTextOptionsPopupShown shows it again.
                setTextColor(getTextColor());
                updateTextPattern(null);
                view.setVisibility(View.GONE);
            }
        });

        viewTextPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTextPatternChooserDialog(TextLayer.this);
            }
        });
        llLayerTextOptionsDialogView.addView(viewTextPattern);
    }

    /**
     * Static and given the layer explicitly, so the chooser callbacks hold only that layer. The
     * current pattern is preselected when one is set, a choice is applied through
     * updateTextPattern, and cancelling changes nothing.
     */
    protected static void showTextPatternChooserDialog(final TextLayer textLayer) {

        PatternItem selectedPatternItem = null;
        if(!TextUtils.isEmpty(textLayer.textPattern)) {
            selectedPatternItem = PatternItem.fromFileName(
                    textLayer.getParentActivity(),
                    textLayer.textPattern);
        }
        SelectPatternFragment selectPatternFragment = SelectPatternFragment.newInstance(
                selectedPatternItem,
                new SelectPatternFragment.SelectPatternFragmentListener() {
            @Override
            public void onPatternSelected(PatternItem patternItem) {
                textLayer.updateTextPattern(patternItem);
            }

            @Override
            public void onPatternCancelled() {

            }
        });
        selectPatternFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_select_pattern");
    }

    public void setTextPatternAnimationEnabled(boolean textPatternAnimationEnabled) {
        isTextPatternAnimationEnabled = textPatternAnimationEnabled;
    }

    public boolean isTextPatternAnimationEnabled() {
        return isTextPatternAnimationEnabled;
    }

    /**
     * Converts the JSON array into integers, using 0 for any entry that is not a number. A null
     * array yields an empty list, which the list overload pads to four zeros.
     */
    public void setTextPatternAnimationSettings(JSONArray textPatternAnimationSettingsJsonArray) {
        ArrayList<Integer> textPatternAnimationSettings = new ArrayList<>();
        if (textPatternAnimationSettingsJsonArray != null) {
            for (int i = 0; i < textPatternAnimationSettingsJsonArray.length(); i++) {
                textPatternAnimationSettings.add(textPatternAnimationSettingsJsonArray.optInt(i, 0));
            }
        }
        setTextPatternAnimationSettings(textPatternAnimationSettings);
    }

    /**
     * Copies the given values into the layer's own list rather than keeping the caller's list,
     * then pads it with zeros to at least four entries. For example, [45] becomes [45, 0, 0, 0],
     * and longer lists are kept whole.
     */
    public void setTextPatternAnimationSettings(ArrayList<Integer> textPatternAnimationSettings) {
        if (this.textPatternAnimationSettings == null) {
            this.textPatternAnimationSettings = new ArrayList<>();
        }
        this.textPatternAnimationSettings.clear();
        this.textPatternAnimationSettings.addAll(textPatternAnimationSettings);
        while (this.textPatternAnimationSettings.size() < 4) {
            this.textPatternAnimationSettings.add(0);
        }
    }

    /**
     * Fills in 0, 90, 180 and 270 only when no settings have been set yet. It returns the live
     * list, so a caller that changes it changes the layer's settings.
     */
    public ArrayList<Integer> getTextPatternAnimationSettings() {
        if (this.textPatternAnimationSettings == null) {
            this.textPatternAnimationSettings = new ArrayList<>();
            this.textPatternAnimationSettings.add(0);
            this.textPatternAnimationSettings.add(90);
            this.textPatternAnimationSettings.add(180);
            this.textPatternAnimationSettings.add(270);
        }
        return textPatternAnimationSettings;
    }

    public String getSelectedTextPattern() {
        return textPattern;
    }

    /**
     * Returns the bitmap of the drawable that is already in use. Otherwise it loads the image
     * named by textPattern synchronously, on the calling thread.
     */
    public Bitmap getSelectedTextPatternBitmap() {
        if(textPatternDrawable!=null) {
            return textPatternDrawable.getBitmap();
        }
        PatternItem patternItem =  PatternItem.fromFileName(
                getParentActivity(),
                getSelectedTextPattern());

        return patternItem.getOriginalImageSync(getParentActivity());
    }

    /**
     * A null or empty name removes the pattern. Otherwise the name is resolved to a PatternItem
     * and applied.
     */
    public void updateTextPatternUsingFilename(String filename) {
        if(TextUtils.isEmpty(filename)) {
            updateTextPattern(null);
            return;
        }
        updateTextPattern(PatternItem.fromFileName(context, filename));
    }

    /**
     * Passing null clears both the file name and the drawable and removes the foreground drawable
     * from the view, which restores the plain text colour.
     */
    public void updateTextPattern(PatternItem patternItem) {
        if (patternItem == null) {
            this.textPattern = null;
            this.textPatternDrawable = null;
            log("removed textPattern : " + patternItem);
            elementView.setForegroundDrawable(null); // simply remove the pattern
            return;
        }

        // Only the file name is kept, because that is what the JSON stores and what
        // PatternItem.fromFileName reads back.
        this.textPattern = patternItem.getOriginalImageFile().getName();
        // Loads the full image synchronously on the calling thread. The drawable repeats it on
        // both axes, so text of any size is covered.
        Bitmap textPatternBitmap = patternItem.getOriginalImageSync(getParentActivity());
        textPatternDrawable = new BitmapDrawable(getParentActivity().getResources(), textPatternBitmap);
        textPatternDrawable.setTileModeX(Shader.TileMode.REPEAT);
        textPatternDrawable.setTileModeY(Shader.TileMode.REPEAT);

        log("updateTextPattern textPattern : "+patternItem);

        elementView.setForegroundDrawable(this.textPatternDrawable);
    }

    /**
     * Builds the text-size row. Its slider, minus, plus and reset controls all write textSize in
     * dp and set the view's size in pixels.
     */
    protected void initializeButtonPanelControls_TextOptionItem_TextSize() {
        View viewTextSize = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_option_text_size, null
        );

        // The label's original text is kept in its tag before any progress change rewrites the
        // label, and setTvDisplayNameAndValueLabelText receives that view along with each value.
        final TextView tvDisplayNameAndValueLabel = (TextView) viewTextSize.findViewById(R.id.tvDisplayNameAndValueLabel);
        if(tvDisplayNameAndValueLabel!=null)
        {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbTextSize = (SeekBar) viewTextSize.findViewById(R.id.sbTextSize);

        sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The label is refreshed for every change, including changes made in code. The
                // layer is changed only for changes the user made.
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);

                if (!fromUser) {
                    return;
                }

                // Dragging below the minimum moves the bar back to it. That setProgress call is
                // not from the user, so this listener returns early and textSize keeps the last
                // value set above the minimum.
                if (progress < getMinTextSizeInDp()) {
                    sbTextSize.setProgress(getMinTextSizeInDp());
                } else {
                    // The dp value is stored, and the view gets the pixel equivalent. For example,
                    // progress 30 at density 2 stores 30 and sets 60 px.
                    int textSizeInPx = FbbUtils.convertDpToPixels(context, progress);

                    textSize = progress;

                    elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
                }

                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The popup switches to immersive mode while the thumb is dragged, so the text can
                // be seen under it. It returns to normal mode when the drag ends.
                setOptionsPopupToImmersiveMode(textOptionsPopup, viewTextSize);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(textOptionsPopup, viewTextSize);
            }
        });

        // The max is the dp maximum of 140. incrementProgressBy(2) only moves the current progress
        // by 2; the minus and plus buttons step by getKeyProgressIncrement(), which this call does
        // not set.
        sbTextSize.setMax(getMaxTextSizeInDp());
        sbTextSize.incrementProgressBy(2);

        // Resets to the current font's default size, which is read twice, once for the pixel value
        // and once for textSize. The bar is updated last, and since that change is made in code,
        // the listener only refreshes the label.
        viewTextSize.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int defaultTextSizeInPx = FbbUtils.convertDpToPixels(
                        context, getCustomFont().getDefaultFontSize());
                textSize = getCustomFont().getDefaultFontSize();
                elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSizeInPx);
                sbTextSize.setProgress(textSize);
            }
        });

        // Minus button: does nothing when the bar is at or below the minimum, otherwise lowers it
        // by one key increment. The size is applied directly because the setProgress call here
        // does not count as a user change.
        addPlusAndMinusButtonsToSeekBar(sbTextSize, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbTextSize.getProgress();
                if (oldTextSizeInDp <= getMinTextSizeInDp()) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp - sbTextSize.getKeyProgressIncrement();
                sbTextSize.setProgress(newTextSizeInDp);

                textSize = newTextSizeInDp;
                int textSizeInPx = FbbUtils.convertDpToPixels(context, newTextSizeInDp);
                elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plus button: does nothing when the bar is already at its max, otherwise raises
                // it by one key increment and applies the new size in dp and pixels.
                int oldTextSizeInDp = sbTextSize.getProgress();
                if (oldTextSizeInDp == sbTextSize.getMax()) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp + sbTextSize.getKeyProgressIncrement();

                sbTextSize.setProgress(newTextSizeInDp);

                textSize = newTextSizeInDp;
                int textSizeInPx = FbbUtils.convertDpToPixels(context, newTextSizeInDp);
                elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
            }
        });

        llLayerTextOptionsDialogView.addView(viewTextSize);
    }


    /**
     * Opens the font chooser for the language of the current font, using the layer's own text as
     * the preview. Any CharSequence longer than 40 characters is cut to its first 40 characters
     * followed by "..". For example, a 50-character line shows characters 0 to 39 and then "..".
     */
    protected static void showFontFamilyChooserDialog(final TextLayer textLayer) {
        CustomFontLanguage customFontLanguage = textLayer.customFont.getLanguage();
        CharSequence textContentInUnicode = textLayer.getTextContentInUnicode();
        CharSequence textContentInAscii = textLayer.getTextContentInAscii();
        {
            String textContentInUnicodeString = textContentInUnicode.toString();
            if(textContentInUnicodeString.length()>40) {
                textContentInUnicodeString = textContentInUnicodeString.substring(0, 40) + "..";
                textContentInUnicode = textContentInUnicodeString;
            }
            String textContentInAsciiString = textContentInAscii.toString();
            if(textContentInAsciiString.length()>40) {
                textContentInAsciiString = textContentInAsciiString.substring(0, 40) + "..";
                textContentInAscii = textContentInAsciiString;
            }
        }

        // The fragment is kept in a static field so the browse-fonts callback can reload its list
        // after new fonts are downloaded.
        selectFontFamilyFragment = SelectFontFamilyFragment.newInstance(
                customFontLanguage, textContentInUnicode.toString(),
                textContentInAscii.toString(),
                new SelectFontFamilyFragment.SelectFontFamilyFragmentListener() {
                    @Override
                    public void onFontFamilySelected(CustomFont customFont) {
                        // The chosen font is stored on the layer and recorded as the latest font
                        // for its language (Malayalam, or English for any other language), and
                        // then the view is refreshed to use the new typeface.
                        textLayer.setCustomFont(customFont);

                        if (customFont.getLanguage() == CustomFontLanguage.MALAYALAM) {
                            LATEST_CUSTOM_FONT_MALAYALAM = customFont;
                        } else {
                            LATEST_CUSTOM_FONT_ENGLISH = customFont;
                        }


                        textLayer.updateElementViewUi();
                    }

                    @Override
                    public void onGetMoreFontsClicked() {
                        showDownloadedFontsManagerDialog(textLayer);
                    }

                    @Override
                    public void onFontFamilyCancelled() {
                        // Cancelling clears the static reference, so a later browse-done callback
                        // will not try to reload a closed chooser.
                        selectFontFamilyFragment = null;
                    }
                }
        );
        selectFontFamilyFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_select_font_family");
    }

    /**
     * Shows the font browser full screen with the app theme. It cannot be cancelled by a tap
     * outside or by back. When it finishes, the font chooser reloads its list, but only if the
     * chooser is still open and visible.
     */
    protected static void showDownloadedFontsManagerDialog(final TextLayer textLayer) {
        BrowseNewFontsFragment browseNewFontsFragment = BrowseNewFontsFragment.newInstance(
                new BrowseNewFontsFragment.BrowseNewFontsFragmentListener() {
                    @Override
                    public void onBrowseNewFontsFragmentDone() {
                        if(selectFontFamilyFragment!=null && selectFontFamilyFragment.isVisible()) {
                            selectFontFamilyFragment.reloadDownloadedFonts();
                        }
                    }
                }
        );
        browseNewFontsFragment.setCancelable(false);
        browseNewFontsFragment.setStyle(0, R.style.Theme_FbbApp);
        browseNewFontsFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_browse_new_fonts");
    }

    SegmentedGroup sgTextAlignmentHorizontal;
    View llLayerTextOption_SetTextAlignmentHorizontal;

    /**
     * Builds the horizontal alignment group. Each radio button's tag holds the alignment string
     * that updateElementViewUi matches.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetTextAlignmentHorizontal() {
        llLayerTextOption_SetTextAlignmentHorizontal = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_option_set_text_alignment_horizontal, null
        );

        sgTextAlignmentHorizontal = (SegmentedGroup) llLayerTextOption_SetTextAlignmentHorizontal.findViewById(R.id.sgTextAlignment);
        sgTextAlignmentHorizontal.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // clearCheck() reports -1, which is skipped so that clearing the group does not
                // change the alignment.
                if (checkedId > -1) {
                    RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
                    if (radioButton != null) {
                        setSelectedTextAlignmentHorizontal(radioButton.getTag().toString());
                    }
                }
            }
        });
        llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_SetTextAlignmentHorizontal);
    }

    /**
     * Stores the alignment string and then refreshes the whole view, since gravity is set only in
     * updateElementViewUi.
     */
    protected void setSelectedTextAlignmentHorizontal(String selectedTextAlignmentHorizontal) {
        this.selectedTextAlignmentHorizontal = selectedTextAlignmentHorizontal;
        updateElementViewUi();
    }

    View llLayerTextOption_SetTextAlignmentVertical;
    SegmentedGroup sgTextAlignmentVertical;

    /**
     * Mirrors the horizontal group for top, center and bottom, and is added to the same advanced
     * dialog right after it.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetTextAlignmentVertical() {
        llLayerTextOption_SetTextAlignmentVertical = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_option_set_text_alignment_vertical, null
        );

        sgTextAlignmentVertical = (SegmentedGroup) llLayerTextOption_SetTextAlignmentVertical.findViewById(R.id.sgTextAlignment);
        sgTextAlignmentVertical.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId > -1) {
                    RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
                    if (radioButton != null) {
                        setSelectedTextAlignmentVertical(radioButton.getTag().toString());
                    }
                }
            }
        });
        llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_SetTextAlignmentVertical);
    }

    /**
     * Like the horizontal setter, this stores the string and refreshes the whole view, so the new
     * gravity combination takes effect.
     */
    protected void setSelectedTextAlignmentVertical(String selectedTextAlignmentVertical) {
        this.selectedTextAlignmentVertical = selectedTextAlignmentVertical;
        updateElementViewUi();
    }


    /**
     * Uses the same placement rule and 180 dp threshold as the text-options popup, falling back to
     * the panel's shadow button when the layer leaves no room above or below.
     */
    protected void showChangeOuterShadowOptionsPopup() {
        if (outerShadowOptionsPopup == null) {
            final View viewToReferenceForPopup;
            int gravityForOptionsPopup;

            Rect positionRect = getRectPositionOnScreen();

            if ((FbbApplication.getDeviceScreenInfo().heightPixels - positionRect.bottom) > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {

                viewToReferenceForPopup = getElementView();
                gravityForOptionsPopup = EasyDialog.GRAVITY_BOTTOM;

            } else if (positionRect.top > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
                viewToReferenceForPopup = getElementView();
                gravityForOptionsPopup = EasyDialog.GRAVITY_TOP;
            } else {
                viewToReferenceForPopup = editor.floatingOverlayLayerButtonPanel.findViewById(
                        R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions
                );
                gravityForOptionsPopup = EasyDialog.GRAVITY_BOTTOM;
            }

            outerShadowOptionsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerOuterShadowOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setLocationByAttachedView(viewToReferenceForPopup)
                    .setGravity(gravityForOptionsPopup)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            initializeButtonPanelControls_OuterShadowOptionsPopupShown();
                        }
                    })
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            log("outerShadowOptionsPopup : onDismissed");
                            ((ViewGroup) llLayerOuterShadowOptionsDialogView.getParent()).removeView(
                                    llLayerOuterShadowOptionsDialogView);
                            // Detaching the content and clearing the reference together allow the
                            // same dialog view to be shown again the next time the button is
                            // tapped.
                            outerShadowOptionsPopup = null;
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent))
                    .show();
        } else {
            log("Ignoring double click on show outerShadowOptionsPopup  popup ");
        }
    }

    /**
     * Moves the bars to this layer's shadow values each time the popup opens. The x and y bars
     * show offsets shifted by 20, so an offset of -5 appears as progress 15.
     */
    protected void initializeButtonPanelControls_OuterShadowOptionsPopupShown() {
        log("outerShadowOptionsPopup textSize : " + outerShadowRadius);

        sbOuterShadowRadius.setProgress(outerShadowRadius);
        sbOuterShadowX.setProgress(outerShadowX + 20);
        sbOuterShadowY.setProgress(outerShadowY + 20);
    }

    /**
     * Rows are added in order: colour, radius, x offset, y offset.
     */
    protected void initializeButtonPanelControls_OuterShadowOptionItems() {
        llLayerOuterShadowOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_outer_storke_options, null
        );

        initializeButtonPanelControls_OuterShadowOptionItem_ShadowColor();
        initializeButtonPanelControls_OuterShadowOptionItem_ShadowRadius();
        initializeButtonPanelControls_OuterShadowOptionItem_ShadowX();
        initializeButtonPanelControls_OuterShadowOptionItem_ShadowY();
    }

    /**
     * Stores the colour and records it as the latest shadow colour. Only the shadow is rebuilt,
     * not the whole view.
     */
    protected void setSelectedOuterShadowColor(int selectedOuterShadowColor) {
        this.outerShadowColor = selectedOuterShadowColor;
        LATEST_OUTER_SHADOW_COLOR = selectedOuterShadowColor;
        updateShadowOfElement();
    }

    protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowColor() {
        View shadowColorView = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_outer_shadow_option_shadow_color, null
        );
        shadowColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOuterShadowColorChooserDialog();
            }
        });
        llLayerOuterShadowOptionsDialogView.addView(shadowColorView);
    }

    /**
     * Same snapshot-and-preview pattern as the text colour dialog: each change is applied live,
     * and cancelling restores the colour saved here, including LATEST_OUTER_SHADOW_COLOR.
     */
    protected void showOuterShadowColorChooserDialog() {
        this.colorBeforeShowingTextShadowColorDialog = outerShadowColor;
        new AmbilWarnaDialogV2(
                editor, outerShadowColor, true, new AmbilWarnaDialogV1.OnAmbilWarnaListenerWithLivePreview() {
            @Override
            public void onColorSelectionChanged(AmbilWarnaDialogV1 dialog, int color) {
                setSelectedOuterShadowColor(color);
            }

            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
                setSelectedOuterShadowColor(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
                setSelectedOuterShadowColor(colorBeforeShowingTextShadowColorDialog);
            }
        }
        ).show();
    }

    /**
     * Unlike the colour and offset setters, this runs the full updateElementViewUi, which rebuilds
     * the shadow as one of its steps.
     */
    protected void setSelectedOuterShadowRadius(int selectedOuterShadowRadius) {
        this.outerShadowRadius = selectedOuterShadowRadius;
        LATEST_OUTER_SHADOW_RADIUS = outerShadowRadius;
        updateElementViewUi();
    }

    /**
     * Shadow radius bar, range 0 to 20. A radius of 0 means no shadow is drawn.
     */
    protected SeekBar sbOuterShadowRadius = null;

    /**
     * Builds the radius row. The label text is saved in the tag, and both the bar and the plus and
     * minus buttons apply the radius through setSelectedOuterShadowRadius.
     */
    protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowRadius() {
        final View viewOuterShadowOption_ShadowRadius = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_outer_shadow_option_shadow_radius, null
        );
        final TextView tvDisplayNameAndValueLabel = (TextView) viewOuterShadowOption_ShadowRadius.findViewById(R.id.tvDisplayNameAndValueLabel);
        if(tvDisplayNameAndValueLabel!=null)
        {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbOuterShadowRadius = (SeekBar) viewOuterShadowOption_ShadowRadius.findViewById(R.id.sbRadius);

        sbOuterShadowRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);

                if (!fromUser) {
                    return;
                }
                // Only changes made by the user reach the layer. Moving the bar in code, as the
                // popup does when it opens, only refreshes the label.
                setSelectedOuterShadowRadius(progress);
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(outerShadowOptionsPopup, viewOuterShadowOption_ShadowRadius);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(outerShadowOptionsPopup, viewOuterShadowOption_ShadowRadius);
            }
        });

        // updateShadowOfElement adds a shadow only when the radius is above 0, so radius 0 on this
        // 0 to 20 bar turns the shadow off.
        sbOuterShadowRadius.setMax(20);
        sbOuterShadowRadius.incrementProgressBy(1);

        viewOuterShadowOption_ShadowRadius.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset sets the radius to 0, which removes the shadow, then moves the bar to
                // match. The bar move counts as a code change, so it only refreshes the label.
                setSelectedOuterShadowRadius(0);
                sbOuterShadowRadius.setProgress(outerShadowRadius);
            }
        });

        // The minus button stops at 0 and the plus button at the bar's max. Each steps by the key
        // increment and applies the new radius directly, since its own setProgress call does not
        // count as a user change.
        addPlusAndMinusButtonsToSeekBar(sbOuterShadowRadius, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbOuterShadowRadius.getProgress();
                if (oldTextSizeInDp == 0) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp - sbOuterShadowRadius.getKeyProgressIncrement();
                sbOuterShadowRadius.setProgress(newTextSizeInDp);

                setSelectedOuterShadowRadius(newTextSizeInDp);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbOuterShadowRadius.getProgress();
                if (oldTextSizeInDp == sbOuterShadowRadius.getMax()) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp + sbOuterShadowRadius.getKeyProgressIncrement();

                sbOuterShadowRadius.setProgress(newTextSizeInDp);

                setSelectedOuterShadowRadius(newTextSizeInDp);
            }
        });
        llLayerOuterShadowOptionsDialogView.addView(viewOuterShadowOption_ShadowRadius);
    }

    /**
     * Stores the horizontal offset in pixels, from -20 to 20, records it as the latest, and
     * rebuilds only the shadow.
     */
    protected void setSelectedOuterShadowX(int selectedOuterShadowX) {
        this.outerShadowX = selectedOuterShadowX;
        LATEST_OUTER_SHADOW_X = outerShadowX;
        updateShadowOfElement();
    }

    /**
     * Builds the x-offset row. Every value passes between the layer and the bar with a shift of
     * 20: the layer's offset is the bar's progress minus 20.
     */
    protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowX() {
        final View viewOuterShadowOption_ShadowX = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_outer_shadow_option_shadow_x, null
        );

        final TextView mainTextViewDisplayDisplayNameAndValue = (TextView) viewOuterShadowOption_ShadowX.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (mainTextViewDisplayDisplayNameAndValue != null) {
            mainTextViewDisplayDisplayNameAndValue.setTag(mainTextViewDisplayDisplayNameAndValue.getText());
        }

        sbOuterShadowX = (SeekBar) viewOuterShadowOption_ShadowX.findViewById(R.id.sbValue);

        sbOuterShadowX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The label shows the real offset, not the raw progress, so the centre of the bar
                // reads 0.
                setTvDisplayNameAndValueLabelText(mainTextViewDisplayDisplayNameAndValue, progress - 20);
                log("sbOuterShadowX onProgressChanged : " + progress + " , " + fromUser);

                if (!fromUser) {
                    return;
                }
                setSelectedOuterShadowX(progress - 20);
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(outerShadowOptionsPopup, viewOuterShadowOption_ShadowX);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(outerShadowOptionsPopup, viewOuterShadowOption_ShadowX);
            }
        });

        // progress 0..40 maps to an offset of -20..20
        sbOuterShadowX.setMax(40);
        sbOuterShadowX.incrementProgressBy(1);

        viewOuterShadowOption_ShadowX.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An offset of 0 corresponds to progress 20, the centre of the bar.
                setSelectedOuterShadowX(0);
                sbOuterShadowX.setProgress(0 + 20);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbOuterShadowX, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The minus button stops at progress 0, which is an offset of -20. Otherwise it
                // steps down and applies the new progress minus 20.
                int oldWidth = sbOuterShadowX.getProgress();
                if (oldWidth == 0) {
                    return;
                }
                int newWidth = oldWidth - sbOuterShadowX.getKeyProgressIncrement();
                sbOuterShadowX.setProgress(newWidth);

                setSelectedOuterShadowX(newWidth - 20);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldWidth = sbOuterShadowX.getProgress();
                // The plus button stops at the max of 40, which is an offset of 20.
                if (oldWidth == sbOuterShadowX.getMax()) {
                    return;
                }
                int newWidth = oldWidth + sbOuterShadowX.getKeyProgressIncrement();

                sbOuterShadowX.setProgress(newWidth);

                setSelectedOuterShadowX(newWidth - 20);
            }
        });

        llLayerOuterShadowOptionsDialogView.addView(viewOuterShadowOption_ShadowX);
    }

    /**
     * Vertical counterpart of setSelectedOuterShadowX: it stores the offset, records it as the
     * latest, and rebuilds only the shadow.
     */
    protected void setSelectedOuterShadowY(int selectedOuterShadowY) {
        this.outerShadowY = selectedOuterShadowY;
        LATEST_OUTER_SHADOW_Y = outerShadowY;
        updateShadowOfElement();
    }

    /**
     * Declared here, but they are set before any constructor body runs, so they exist with value 0
     * before initialize() reads them.
     */
    int outerShadowY = 0;
    protected int outerShadowX = 0;

    protected SeekBar sbOuterShadowX = null;

    protected SeekBar sbOuterShadowY = null;

    /**
     * Same layout and 20-step shift as the x-offset row, applied to the vertical offset.
     */
    protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowY() {
        final View viewOuterShadowOption_ShadowY = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_outer_shadow_option_shadow_y, null
        );

        final TextView mainTextViewDisplayDisplayNameAndValue = (TextView) viewOuterShadowOption_ShadowY.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (mainTextViewDisplayDisplayNameAndValue != null) {
            mainTextViewDisplayDisplayNameAndValue.setTag(mainTextViewDisplayDisplayNameAndValue.getText());
        }

        sbOuterShadowY = (SeekBar) viewOuterShadowOption_ShadowY.findViewById(R.id.sbValue);

        sbOuterShadowY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Label shows progress minus 20, so progress 25 reads 5.
                setTvDisplayNameAndValueLabelText(mainTextViewDisplayDisplayNameAndValue, progress - 20);
                log("sbOuterShadowY onProgressChanged : " + progress + " , " + fromUser);

                if (!fromUser) {
                    return;
                }
                setSelectedOuterShadowY(progress - 20);
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(outerShadowOptionsPopup, viewOuterShadowOption_ShadowY);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(outerShadowOptionsPopup, viewOuterShadowOption_ShadowY);
            }
        });

        // progress 0..40 maps to an offset of -20..20
        sbOuterShadowY.setMax(40);
        sbOuterShadowY.incrementProgressBy(1);

        viewOuterShadowOption_ShadowY.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset sets the offset to 0 on the layer and moves the thumb to the centre,
                // progress 20.
                setSelectedOuterShadowY(0);
                sbOuterShadowY.setProgress(0 + 20);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbOuterShadowY, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Minus and plus stop at progress 0 and 40 and apply progress minus 20 as the
                // offset.
                int oldWidth = sbOuterShadowY.getProgress();
                if (oldWidth == 0) {
                    return;
                }
                int newWidth = oldWidth - sbOuterShadowY.getKeyProgressIncrement();
                sbOuterShadowY.setProgress(newWidth);

                setSelectedOuterShadowY(newWidth - 20);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldWidth = sbOuterShadowY.getProgress();
                if (oldWidth == sbOuterShadowY.getMax()) {
                    return;
                }
                int newWidth = oldWidth + sbOuterShadowY.getKeyProgressIncrement();

                sbOuterShadowY.setProgress(newWidth);

                setSelectedOuterShadowY(newWidth - 20);
            }
        });

        llLayerOuterShadowOptionsDialogView.addView(viewOuterShadowOption_ShadowY);
    }

    /**
     * Clears the view's shadows before adding one, so repeated calls never stack shadows. The
     * invalidate call is made only when a shadow is added.
     */
    protected void updateShadowOfElement() {
        elementView.clearOuterShadows();
        if (this.outerShadowRadius > 0) {
            elementView.addOuterShadow(this.outerShadowRadius, this.outerShadowX, this.outerShadowY, this.outerShadowColor);

            elementView.invalidate();
        }
    }

    // -- advanced text options
    protected void showChangeAdvancedTextOptionsPopup() {
        // The 260 dp threshold is larger than the 180 dp used by the other options popups.
        // Otherwise the placement rule is the same, with the advanced-options panel button as the
        // fallback anchor.
        if (advancedTextOptionsPopup == null) {
            final View viewToReferenceForPopup;
            int gravityForOptionsPopup;

            Rect positionRect = getRectPositionOnScreen();

            if ((FbbApplication.getDeviceScreenInfo().heightPixels - positionRect.bottom) > FbbUtils.convertDpToPixels(getParentActivity(), 260)) {

                viewToReferenceForPopup = getElementView();
                gravityForOptionsPopup = EasyDialog.GRAVITY_BOTTOM;

            } else if (positionRect.top > FbbUtils.convertDpToPixels(getParentActivity(), 260)) {
                viewToReferenceForPopup = getElementView();
                gravityForOptionsPopup = EasyDialog.GRAVITY_TOP;
            } else {
                viewToReferenceForPopup = editor.floatingOverlayLayerButtonPanel.findViewById(
                        R.id.llLayerInlineCenteredButton_showAdvancedTextOptions
                );
                gravityForOptionsPopup = EasyDialog.GRAVITY_BOTTOM;
            }

            advancedTextOptionsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerAdvancedTextOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setLocationByAttachedView(viewToReferenceForPopup)
                    .setGravity(gravityForOptionsPopup)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onAdvancedTextOptionsPopupShown();
                        }
                    })
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            log("showChangeAdvancedTextOptionsPopup : onDismissed");
                            ((ViewGroup) llLayerAdvancedTextOptionsDialogView.getParent()).removeView(
                                    llLayerAdvancedTextOptionsDialogView);
                            advancedTextOptionsPopup = null;
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent))
                    .show();
        } else {
            log("Ignoring double click on show advancedTextOptionsPopup  popup ");
        }
    }

    /**
     * clearCheck makes each group report -1, which its listener ignores. Checking the button whose
     * tag matches the stored alignment then makes the listener store that same value again and
     * refresh the view.
     */
    protected void onAdvancedTextOptionsPopupShown() {
        log("onAdvancedTextOptionsPopupShown textSize : " + textSize);

        sgTextAlignmentHorizontal.clearCheck();
        ((RadioButton) (sgTextAlignmentHorizontal.findViewWithTag(selectedTextAlignmentHorizontal))).setChecked(true);

        sgTextAlignmentVertical.clearCheck();
        ((RadioButton) (sgTextAlignmentVertical.findViewWithTag(selectedTextAlignmentVertical))).setChecked(true);

        // The checkboxes only show the state here; the underline and strike-through values
        // themselves change through the row click handlers.
        cbSetStrikeThrough.setChecked(isStrikeThrough);
        cbSetUnderline.setChecked(isUnderline);

        // Converts the stored values back to bar progress: line spacing 1.5 gives (0.5 × 10) + 10
        // = 15, and letter spacing 0.05 gives 5 + 10 = 15. Casting to int truncates any fraction.
        sbLineSpacing.setProgress((int) ((selectedLineSpacing - 1.0f) * 10.0f + 10));
        sbLetterSpacing.setProgress((int) (selectedLetterSpacing * 100.0f + 10));
    }

    /**
     * Rows are added in order: underline and strike-through, horizontal alignment, vertical
     * alignment, line spacing, letter spacing, curving angle. The letter-spacing row is hidden
     * before Lollipop, since setSelectedLetterSpacing applies the value only on 5.0 or later.
     */
    protected void initializeButtonPanelControls_AdvancedTextOptionItems() {
        llLayerAdvancedTextOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_advanced_text_options, null
        );

        initializeButtonPanelControls_TextOptionItem_SetUnderlinePlusStrikeThrough();
        initializeButtonPanelControls_TextOptionItem_SetTextAlignmentHorizontal();
        initializeButtonPanelControls_TextOptionItem_SetTextAlignmentVertical();

        initializeButtonPanelControls_TextOptionItem_SetLineSpacing();
        initializeButtonPanelControls_TextOptionItem_SetLetterSpacing();
        initializeButtonPanelControls_TextOptionItem_SetCurvingAngle();

        if(!FbbApplication.isAndroidLollipop5_0OrGreater) {
            llLayerTextOption_LetterSpacing.setVisibility(View.GONE);
        }
    }

    /**
     * Public flags that are serialized as "isUnderline" and "isStrikeThrough" and applied to the
     * view's paint flags in updateElementViewUi.
     */
    public boolean isUnderline = false;
    public boolean isStrikeThrough = false;
    protected CheckBox cbSetUnderline = null;
    protected CheckBox cbSetStrikeThrough = null;
    View llLayerTextOption_SetUnderline;
    View llLayerTextOption_SetStrikeThrough;

    /**
     * Builds the row that holds both toggles. Tapping anywhere in a row flips its flag, and each
     * sample text carries its effect so the user can see it before choosing.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetUnderlinePlusStrikeThrough() {
        View viewUnderlineStrikeThrough = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_option_set_underline_plus_strike_through, null
        );

        llLayerTextOption_SetUnderline = viewUnderlineStrikeThrough.findViewById(R.id.llLayerTextOption_SetUnderline);
        cbSetUnderline = (CheckBox) llLayerTextOption_SetUnderline.findViewById(R.id.cbSetUnderline);
        llLayerTextOption_SetUnderline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIsUnderline(!isUnderline);
            }
        });
        TextView tvSampleUnderlined = (TextView) llLayerTextOption_SetUnderline.findViewById(R.id.tvSampleUnderlined);
        tvSampleUnderlined.setPaintFlags(tvSampleUnderlined.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        llLayerTextOption_SetStrikeThrough = viewUnderlineStrikeThrough.findViewById(R.id.llLayerTextOption_SetStrikeThrough);
        cbSetStrikeThrough = (CheckBox) llLayerTextOption_SetStrikeThrough.findViewById(R.id.cbSetStrikeThrough);
        llLayerTextOption_SetStrikeThrough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIsStrikeThrough(!isStrikeThrough);
            }
        });
        TextView tvSampleStrikeThrough = (TextView) llLayerTextOption_SetStrikeThrough.findViewById(R.id.tvSampleStrikeThrough);
        tvSampleStrikeThrough.setPaintFlags(tvSampleStrikeThrough.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        llLayerAdvancedTextOptionsDialogView.addView(viewUnderlineStrikeThrough);
    }

    /**
     * Sets or clears only the underline bit and leaves the other paint flags as they are, then
     * syncs the checkbox. It needs cbSetUnderline to have been created already.
     */
    protected void setIsUnderline(boolean isUnderline) {
        this.isUnderline = isUnderline;

        if (isUnderline) {
            elementView.setPaintFlags(elementView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            elementView.setPaintFlags(elementView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        cbSetUnderline.setChecked(isUnderline);
    }

    /**
     * Works like setIsUnderline but for the strike-through bit, and syncs its own checkbox.
     */
    protected void setIsStrikeThrough(boolean isStrikeThrough) {
        this.isStrikeThrough = isStrikeThrough;

        if (isStrikeThrough) {
            elementView.setPaintFlags(elementView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            elementView.setPaintFlags(elementView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        cbSetStrikeThrough.setChecked(isStrikeThrough);
    }

    /**
     * The outline colour row only opens the colour dialog. The colour is applied by the dialog's
     * callbacks.
     */
    protected void initializeButtonPanelControls_TextOptionItem_OutlineColor() {
        View viewTextOptionOutlineColor = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_option_outline_color, null
        );
        viewTextOptionOutlineColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOutlineColorChooserDialog();
            }
        });
        llLayerTextOptionsDialogView.addView(viewTextOptionOutlineColor);
    }

    /**
     * Live preview with a saved colour for cancel, like the other colour dialogs. Each change
     * refreshes the whole view and the static LATEST_OUTLINE_COLOR.
     */
    protected void showOutlineColorChooserDialog() {
        this.colorBeforeShowingOutlineColorDialog = outlineColor;
        new AmbilWarnaDialogV2(editor, outlineColor, true, new AmbilWarnaDialogV1.OnAmbilWarnaListenerWithLivePreview() {
            @Override
            public void onColorSelectionChanged(AmbilWarnaDialogV1 dialog, int color) {
                setSelectedOutlineColor(color);
            }

            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
                setSelectedOutlineColor(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
                setSelectedOutlineColor(colorBeforeShowingOutlineColorDialog);
            }
        }).show();
    }

    /**
     * Stores the outline colour, records it as the latest, and refreshes the whole view. The
     * colour is visible only while the outline width is not 0, because width 0 strokes in the text
     * colour.
     */
    public void setSelectedOutlineColor(int selectedTextBackgroundColor) {
        LATEST_OUTLINE_COLOR = selectedTextBackgroundColor;

        this.outlineColor = selectedTextBackgroundColor;

        updateElementViewUi();
    }

    View llLayerTextOption_OutlineWidth;
    /**
     * Outline width in the bar's units, from 0 to 24. In updateElementViewUi, 0 gives a 0.1 stroke
     * in the text colour, and any other value strokes in outlineColor.
     */
    protected int selectedOutlineWidth = 0;
    protected SeekBar sbOutlineWidth = null;

    /**
     * Builds the outline width row. The bar, the minus and plus buttons, and reset all apply the
     * value through setSelectedOutlineWidth, which also updates LATEST_STROKE_WIDTH.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetOutlineWidth() {
        llLayerTextOption_OutlineWidth = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_option_set_outline_width, null
        );

        final TextView tvDisplayNameAndValueLabelForOutlineWidth;
        tvDisplayNameAndValueLabelForOutlineWidth = (TextView) llLayerTextOption_OutlineWidth.findViewById(R.id.tvDisplayNameAndValueLabel);
        if(tvDisplayNameAndValueLabelForOutlineWidth!=null)
        {
            tvDisplayNameAndValueLabelForOutlineWidth.setTag(tvDisplayNameAndValueLabelForOutlineWidth.getText());
        }

        sbOutlineWidth = (SeekBar) llLayerTextOption_OutlineWidth.findViewById(R.id.sbOutlineWidth);

        sbOutlineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is refreshed only for values of 0 or more, and a negative value from
                // the user sets the bar back to 0 instead of being applied.
                if (progress >= 0) {
                    setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabelForOutlineWidth, progress);
                }

                if (!fromUser) {
                    return;
                }

                if (progress < 0) {
                    sbOutlineWidth.setProgress(0);
                } else {

                    setSelectedOutlineWidth(progress);
                }
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(textOptionsPopup, llLayerTextOption_OutlineWidth);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(textOptionsPopup, llLayerTextOption_OutlineWidth);
            }
        });


        // The range is set and the bar placed at 0 once, when the row is built.
        // onTextOptionsPopupShown later moves it to the layer's stored width.
        sbOutlineWidth.setMax(24);
        sbOutlineWidth.incrementProgressBy(1);

        sbOutlineWidth.setProgress(0);

        llLayerTextOption_OutlineWidth.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset moves the bar to 0 and then applies 0 directly, because the bar move
                // counts as a code change and is ignored by the listener.
                sbOutlineWidth.setProgress(0);
                setSelectedOutlineWidth(0);
            }
        });

        // Minus stops at 0 and plus stops at the max of 24. Both step by the key increment and
        // apply the new width directly.
        addPlusAndMinusButtonsToSeekBar(sbOutlineWidth, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbOutlineWidth.getProgress();
                if (oldTextSizeInDp == 0) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp - sbOutlineWidth.getKeyProgressIncrement();
                sbOutlineWidth.setProgress(newTextSizeInDp);

                setSelectedOutlineWidth(newTextSizeInDp);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbOutlineWidth.getProgress();
                if (oldTextSizeInDp == sbOutlineWidth.getMax()) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp + sbOutlineWidth.getKeyProgressIncrement();

                sbOutlineWidth.setProgress(newTextSizeInDp);

                setSelectedOutlineWidth(newTextSizeInDp);

            }
        });

        llLayerTextOptionsDialogView.addView(llLayerTextOption_OutlineWidth);
    }

    /**
     * Stores the width, records it in LATEST_STROKE_WIDTH so new layers get it, and refreshes the
     * whole view.
     */
    public void setSelectedOutlineWidth(int selectedOutlineWidth) {
        LATEST_STROKE_WIDTH = selectedOutlineWidth;
        this.selectedOutlineWidth = selectedOutlineWidth;
        updateElementViewUi();
    }

    View llLayerTextOption_LineSpacing;
    protected SeekBar sbLineSpacing = null;
    /**
     * Line spacing multiplier passed to setLineSpacing with no added spacing; 1.0 is normal
     * spacing.
     */
    protected float selectedLineSpacing = 1.0f;

    /**
     * Progress 0 to 20 maps to the multiplier (p - 10) / 10 + 1. For example, 10 gives 1.0, 15
     * gives 1.5, and 1 gives 0.1.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetLineSpacing() {
        llLayerTextOption_LineSpacing = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_option_set_line_spacing, null
        );

        final TextView tvDisplayNameAndValueLabelForLineSpacing;
        tvDisplayNameAndValueLabelForLineSpacing = (TextView) llLayerTextOption_LineSpacing.findViewById(R.id.tvDisplayNameAndValueLabel);
        if(tvDisplayNameAndValueLabelForLineSpacing!=null)
        {
            tvDisplayNameAndValueLabelForLineSpacing.setTag(tvDisplayNameAndValueLabelForLineSpacing.getText());
        }

        sbLineSpacing = (SeekBar) llLayerTextOption_LineSpacing.findViewById(R.id.sbLineSpacing);

        sbLineSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is never shown or applied. A user drag to 0 moves the bar back to 1
                // in code, so the layer keeps the last value it applied.
                if (progress >= 1) {
                    setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabelForLineSpacing, ((progress - 10) / 10.0f) + 1.0f);
                }

                if (!fromUser) {
                    return;
                }

                if (progress < 1) {
                    sbLineSpacing.setProgress(1);
                } else {

                    setSelectedLineSpacing(((progress - 10) / 10.0f) + 1);
                }
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(advancedTextOptionsPopup, llLayerTextOption_LineSpacing);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(advancedTextOptionsPopup, llLayerTextOption_LineSpacing);
            }
        });


        // The bar starts at 10, which is a multiplier of 1.0. onAdvancedTextOptionsPopupShown
        // moves it to the layer's stored value when the popup opens.
        sbLineSpacing.setMax(20);
        sbLineSpacing.incrementProgressBy(1);

        sbLineSpacing.setProgress(10);

        llLayerTextOption_LineSpacing.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset returns to progress 10 and applies 1.0 directly, because the listener
                // ignores changes made in code.
                sbLineSpacing.setProgress(10);
                setSelectedLineSpacing(1.0f);
            }
        });

        // Minus stops at 1 (multiplier 0.1) and plus stops at 20 (multiplier 2.0). Each applies
        // the converted value directly.
        addPlusAndMinusButtonsToSeekBar(sbLineSpacing, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbLineSpacing.getProgress();
                if (oldTextSizeInDp == 1) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp - sbLineSpacing.getKeyProgressIncrement();
                sbLineSpacing.setProgress(newTextSizeInDp);

                setSelectedLineSpacing(((newTextSizeInDp - 10) / 10.0f) + 1);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbLineSpacing.getProgress();
                if (oldTextSizeInDp == sbLineSpacing.getMax()) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp + sbLineSpacing.getKeyProgressIncrement();

                sbLineSpacing.setProgress(newTextSizeInDp);

                setSelectedLineSpacing(((newTextSizeInDp - 10) / 10.0f) + 1);
            }
        });

        llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_LineSpacing);
    }

    /**
     * Stores the multiplier and applies it with no extra spacing. The view is not fully refreshed
     * here.
     */
    protected void setSelectedLineSpacing(float selectedLineSpacing) {
        this.selectedLineSpacing = selectedLineSpacing;

        elementView.setLineSpacing(0.0f, selectedLineSpacing);
    }

    View llLayerTextOption_LetterSpacing;
    protected SeekBar sbLetterSpacing = null;
    /**
     * Letter spacing as passed to setLetterSpacing. The stored value is kept and serialized on
     * every version, but it is applied to the view only on Lollipop or later.
     */
    protected float selectedLetterSpacing = 0.0f;

    /**
     * Progress 0 to 20 maps to (p - 10) / 100, from -0.10 to 0.10. Progress 10 is 0, and 15 is
     * 0.05.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetLetterSpacing() {
        llLayerTextOption_LetterSpacing = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_option_set_letter_spacing, null
        );

        final TextView tvDisplayNameAndValueLabelForLetterSpacing;
        tvDisplayNameAndValueLabelForLetterSpacing = (TextView) llLayerTextOption_LetterSpacing.findViewById(R.id.tvDisplayNameAndValueLabel);
        if(tvDisplayNameAndValueLabelForLetterSpacing!=null)
        {
            tvDisplayNameAndValueLabelForLetterSpacing.setTag(tvDisplayNameAndValueLabelForLetterSpacing.getText());
        }

        sbLetterSpacing = (SeekBar) llLayerTextOption_LetterSpacing.findViewById(R.id.sbLetterSpacing);

        sbLetterSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabelForLetterSpacing, ((progress - 10) / 100.0f));

                if (!fromUser) {
                    return;
                }

                // A user drag to 0 is moved back to 1 in code, and the layer keeps its previous
                // spacing. Progress 1 corresponds to -0.09.
                if (progress < 1) {
                    sbLetterSpacing.setProgress(1);
                } else {
                    setSelectedLetterSpacing(((progress - 10) / 100.0f));
                }
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(advancedTextOptionsPopup, llLayerTextOption_LetterSpacing);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(advancedTextOptionsPopup, llLayerTextOption_LetterSpacing);
            }
        });


        // The bar starts at the centre, progress 10, which means no extra spacing.
        sbLetterSpacing.setMax(20);
        sbLetterSpacing.incrementProgressBy(1);

        sbLetterSpacing.setProgress(10);

        llLayerTextOption_LetterSpacing.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset moves the bar to the centre and applies 0 directly.
                sbLetterSpacing.setProgress(10);
                setSelectedLetterSpacing(0.0f);
            }
        });

        // Minus stops at progress 1 and plus at 20. Each applies the converted spacing directly,
        // because its own setProgress call does not count as a user change.
        addPlusAndMinusButtonsToSeekBar(sbLetterSpacing, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbLetterSpacing.getProgress();
                if (oldTextSizeInDp == 1) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp - sbLetterSpacing.getKeyProgressIncrement();
                sbLetterSpacing.setProgress(newTextSizeInDp);

                setSelectedLetterSpacing(((newTextSizeInDp - 10) / 100.0f));
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbLetterSpacing.getProgress();
                if (oldTextSizeInDp == sbLetterSpacing.getMax()) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp + sbLetterSpacing.getKeyProgressIncrement();

                sbLetterSpacing.setProgress(newTextSizeInDp);

                setSelectedLetterSpacing(((newTextSizeInDp - 10) / 100.0f));
            }
        });

        llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_LetterSpacing);
    }

    /**
     * The value is always stored so it is saved. It reaches the view only on Lollipop or later,
     * where setLetterSpacing exists.
     */
    protected void setSelectedLetterSpacing(float selectedLetterSpacing) {
        this.selectedLetterSpacing = selectedLetterSpacing;

        if(FbbApplication.isAndroidLollipop5_0OrGreater) {
            elementView.setLetterSpacing(selectedLetterSpacing);
        }
    }

    View llLayerTextOption_CurvingAngle;
    protected SeekBar sbCurvingAngle = null;
    /**
     * Curving angle in degrees, from -360 to 360, with 0 meaning straight text.
     */
    protected int selectedCurvingAngle = 0;

    /**
     * Progress 0 to 720 maps to the angle p - 360, so 360 is straight text and 450 gives 90.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetCurvingAngle() {
        llLayerTextOption_CurvingAngle = editor.parentActivity.getLayoutInflater().inflate(
                R.layout.dialog_ll_layer_text_option_set_curving_angle, null
        );

        final TextView tvDisplayNameAndValueLabelForCurvingAngle;
        tvDisplayNameAndValueLabelForCurvingAngle = (TextView) llLayerTextOption_CurvingAngle.findViewById(R.id.tvDisplayNameAndValueLabel);
        if(tvDisplayNameAndValueLabelForCurvingAngle!=null)
        {
            tvDisplayNameAndValueLabelForCurvingAngle.setTag(tvDisplayNameAndValueLabelForCurvingAngle.getText());
        }

        sbCurvingAngle = (SeekBar) llLayerTextOption_CurvingAngle.findViewById(R.id.sbCurvingAngle);

        sbCurvingAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int curvingAngle = progress-360;
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabelForCurvingAngle, curvingAngle);

                if (!fromUser) {
                    return;
                }

                setSelectedCurvingAngle(curvingAngle);
                editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(advancedTextOptionsPopup, llLayerTextOption_CurvingAngle);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(advancedTextOptionsPopup, llLayerTextOption_CurvingAngle);
            }
        });


        // The bar starts at 360, the straight-text position.
        sbCurvingAngle.setMax(720);
        sbCurvingAngle.incrementProgressBy(10);

        sbCurvingAngle.setProgress(360);

        llLayerTextOption_CurvingAngle.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset moves the thumb to the centre and applies angle 0 directly.
                sbCurvingAngle.setProgress(360);
                setSelectedCurvingAngle(0);
            }
        });

        // Minus and plus step by the bar's key increment and apply the new progress minus 360 as
        // the angle.
        addPlusAndMinusButtonsToSeekBar(sbCurvingAngle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbCurvingAngle.getProgress();
                if (oldTextSizeInDp < 0) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp - sbCurvingAngle.getKeyProgressIncrement();
                sbCurvingAngle.setProgress(newTextSizeInDp);

                setSelectedCurvingAngle(newTextSizeInDp-360);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldTextSizeInDp = sbCurvingAngle.getProgress();
                if (oldTextSizeInDp > sbCurvingAngle.getMax()) {
                    return;
                }
                int newTextSizeInDp = oldTextSizeInDp + sbCurvingAngle.getKeyProgressIncrement();

                sbCurvingAngle.setProgress(newTextSizeInDp);

                setSelectedCurvingAngle(newTextSizeInDp-360);
            }
        });

        llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_CurvingAngle);
    }

    /**
     * Sets the angle on the view right away, then runs the full refresh, which sets it again as
     * its last step.
     */
    protected void setSelectedCurvingAngle(int selectedCurvingAngle) {
        this.selectedCurvingAngle = selectedCurvingAngle;

        elementView.setCurvingAngle(selectedCurvingAngle);

        updateElementViewUi();
    }

    // -- end of advanced text options

    protected void initializeButtonPanelControls_ChangeTextButton() {
        // Inserted at index 1 of the panel instead of appended, so its position depends on what
        // the panel already holds when this runs. Tapping it sends the same onDoubleTap callback
        // as the panel's change-text button.
        llButtonPanelChangeTextButton = LayoutInflater.from(context).inflate(
                R.layout.partial_ll_layer_change_text_button, null
        );
        llLayerButtonPanelControls.addView(llButtonPanelChangeTextButton, 1);

        llButtonPanelChangeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                simpleLayerCallbacks.onDoubleTap(TextLayer.this);
            }
        });
    }

    /**
     * Must be set before the inline buttons are shown to take effect, since only
     * showAllInlineButtons reads it.
     */
    public void setIsForShapeLayer(boolean isForShapeLayer) {
        this.isForShapeLayer = isForShapeLayer;
    }

    /**
     * Order matters: the base setup runs first, then the element view is created, because the
     * parsers call setters that use elementView. The final updateElementViewUi applies every
     * field, including ones the parsers only assigned.
     */
    @Override
    protected void initialize() {
        super.initialize();

        initializeElementView();

        // Saved state takes priority over the template. A JSONException stops the parse partway
        // through and is only printed, so the layer keeps whatever fields were set before the
        // failure.
        try {

            if (savedInstanceStateConfiguration != null) {
                parseSavedInstanceStateConfiguration();
            } else
            {
                parseTemplateConfiguration();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateElementViewUi();
    }

    @Override
    protected void initializeElementView() {
        // The view sizes itself to its text, sits at the top left of rootView, and uses the
        // default margin on all four sides (0 px in this class).
        elementView = new MagicTextView(context, this);

        FrameLayout.LayoutParams elementViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        elementViewLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        elementViewLayoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
        elementViewLayoutParams.topMargin = getDefaultMarginOfElementViewInPx();
        elementViewLayoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
        elementViewLayoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();
        // Kept in the inherited field as well, so other code can change these same params later.
        this.elementViewLayoutParams = elementViewLayoutParams;
        elementView.setLayoutParams(elementViewLayoutParams);

        rootView.addView(elementView);
    }

    /**
     * Chooses which text to show, then applies typeface, size, spacing, shadow, stroke, colour,
     * paint flags, gravity and curve, in that order. Every style field is reapplied, so calling it
     * after any change restores a consistent view.
     */
    @Override
    public void updateElementViewUi() {
        super.updateElementViewUi();

        // Fonts that support unicode show the unicode text, with Malayalam normalized and
        // uppercase-only fonts uppercased. Other fonts show the ascii text.
        if(customFont.isUnicodeSupported()) {
            if(customFont.getLanguage()==CustomFontLanguage.MALAYALAM)
            {
                // normalizes the different encodings of this conjunct to a single form
                String transformedUnicode = textContentInUnicode;
                // Each replace works on the result of the one before it, so changing their order
                // changes the final text.
                transformedUnicode = transformedUnicode.replace("\u0d7b\u0d31\u0d46", "\u0d28\u0d4d\u200d\u0d31\u0d46");
                transformedUnicode = transformedUnicode.replace("\u0d28\u0d4d\u0d31\u0d46", "\u0d28\u0d4d\u200d\u0d31\u0d46");
                transformedUnicode = transformedUnicode.replace("\u0d28\u0d4d\u200d\u0d31\u0d46", "\u0d28\u0d4d\u0d31\u0d46");
                elementView.setText(transformedUnicode);
            }
            else if(customFont.isUpperCaseOnly()) {
                // Uppercasing with the English locale keeps locale-specific case rules out of the
                // result.
                elementView.setText(textContentInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
            } else{
                elementView.setText(textContentInUnicode);
            }
        } else {
            // Fonts without unicode support show the ascii text, which
            // getAndUpdateAsciiTextFromServerContentIfNeeded may replace with a server conversion.
            elementView.setText(textContentInAscii);
        }
        elementView.setTypeface(customFont.getTypeface(context));
        // The size is applied in dp, matching how textSize is stored.
        elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        elementView.setLineSpacing(0.0f, selectedLineSpacing);

        if(FbbApplication.isAndroidLollipop5_0OrGreater) {
            elementView.setLetterSpacing(selectedLetterSpacing);
        }

        // The shadow is rebuilt from the current radius, offsets and colour before stroke and
        // colour are applied.
        updateShadowOfElement();
        // Width 0 still sets a stroke, 0.1 wide in the text colour. Any other width strokes the
        // outline in outlineColor.
        if (this.selectedOutlineWidth == 0) {
            elementView.setStroke(0.1f, textColor);
        } else {
            elementView.setStroke(this.selectedOutlineWidth, outlineColor);
        }
        elementView.setTextColor(textColor);

        // Each paint flag is set or cleared by itself, so the other paint flags stay as they are.
        if (isUnderline) {
            elementView.setPaintFlags(elementView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            elementView.setPaintFlags(elementView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }

        if (isStrikeThrough) {
            elementView.setPaintFlags(elementView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            elementView.setPaintFlags(elementView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Nine combinations of horizontal and vertical alignment. If either string matches no
        // case, the view keeps its previous gravity.
        switch(this.selectedTextAlignmentHorizontal)
        {
            case "center":
                switch(this.selectedTextAlignmentVertical)
                {
                    case "center" :
                        elementView.setGravity(Gravity.CENTER);
                        break;
                    case "top" :
                        elementView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
                        break;
                    case "bottom" :
                        elementView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
                        break;
                }
                break;
            case "left":
                switch(this.selectedTextAlignmentVertical)
                {
                    case "center" :
                        elementView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                        break;
                    case "top" :
                        elementView.setGravity(Gravity.LEFT|Gravity.TOP);
                        break;
                    case "bottom" :
                        elementView.setGravity(Gravity.LEFT|Gravity.BOTTOM);
                        break;
                }
                break;
            case "right":
                switch(this.selectedTextAlignmentVertical)
                {
                    case "center" :
                        elementView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                        break;
                    case "top" :
                        elementView.setGravity(Gravity.RIGHT|Gravity.TOP);
                        break;
                    case "bottom" :
                        elementView.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
                        break;
                }
                break;
        }
        // The curving angle is applied last, after text, size and gravity have been set.
        elementView.setCurvingAngle(this.selectedCurvingAngle);
    }

    /**
     * The default margin is set to 0 the first time it is needed, so the element view fills
     * rootView with no inset.
     */
    @Override
    protected int getDefaultMarginOfElementViewInPx() {
        if (defaultMarginOfElementViewInPx == -1) {
            defaultMarginOfElementViewInPx = 0;
        }
        return defaultMarginOfElementViewInPx;
    }

    /**
     * Returns false, without applying anything, when the base parse declines. The text and the
     * "customFont" object must be present, or getString and getJSONObject throw. Every other key
     * is optional, and a missing key leaves its field unchanged, except the curving angle, which
     * falls back to 0.
     */
    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }

        JSONObject savedInstanceStateConfiguration = this.savedInstanceStateConfiguration;
        setTextContent(savedInstanceStateConfiguration.getString("textContentInUnicode"), savedInstanceStateConfiguration.getString("textContentInAscii"));
        {
            // The font is looked up by id within its language. An unknown id falls back to that
            // language's default font, so restoring never leaves the layer without a font.
            JSONObject customFontJsonObject = savedInstanceStateConfiguration.getJSONObject("customFont");
            CustomFontLanguage newCustomFontLanguage = CustomFontLanguage.from(customFontJsonObject.getString("language"));
            CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(
                    editor.parentActivity,newCustomFontLanguage
            );
            CustomFont customFont = customFontsManager.getCustomFontFromId(customFontJsonObject.getString("id"));
            if (customFont == null) {
                customFont = customFontsManager.getDefaultCustomFont();
            }
            setCustomFont(customFont);
        }
        if (savedInstanceStateConfiguration.has("textSize")) {
            // Only this saved-state path scales the stored size through convertTextSizeUsingRatio.
            // Templates and presets use the stored number as it is.
            setTextSize(editor.draftTemplateHelper.convertTextSizeUsingRatio(savedInstanceStateConfiguration.getInt("textSize")));
        }

        if (savedInstanceStateConfiguration.has("selectedLineSpacing")) {
            setSelectedLineSpacing((float) savedInstanceStateConfiguration.getDouble("selectedLineSpacing"));
        }

        if (savedInstanceStateConfiguration.has("selectedLetterSpacing")) {
            setSelectedLetterSpacing((float) savedInstanceStateConfiguration.getDouble("selectedLetterSpacing"));
        }

        if (savedInstanceStateConfiguration.has("textColor")) {
            setTextColor(savedInstanceStateConfiguration.getInt("textColor"));
        }

        // The presence of "outerShadowRadius" is taken to mean the y, x and colour keys are
        // present too. If any of them is missing, the parse throws.
        if (savedInstanceStateConfiguration.has("outerShadowRadius")) {
            // These assignments bypass the setters, so the LATEST_* shadow statics are not changed
            // by loading.
            outerShadowRadius = (savedInstanceStateConfiguration.getInt("outerShadowRadius"));
            outerShadowY = (savedInstanceStateConfiguration.getInt("outerShadowY"));
            outerShadowX = (savedInstanceStateConfiguration.getInt("outerShadowX"));
            outerShadowColor = (savedInstanceStateConfiguration.getInt("outerShadowColor"));
            updateShadowOfElement();
        }

        if (savedInstanceStateConfiguration.has("outlineColor")) {
            setSelectedOutlineColor(savedInstanceStateConfiguration.getInt("outlineColor"));
        }

        if (savedInstanceStateConfiguration.has("isUnderline")) {
            setIsUnderline(savedInstanceStateConfiguration.getBoolean("isUnderline"));
        }

        if (savedInstanceStateConfiguration.has("isStrikeThrough")) {
            setIsStrikeThrough(savedInstanceStateConfiguration.getBoolean("isStrikeThrough"));
        }

        if (savedInstanceStateConfiguration.has("selectedOutlineWidth")) {
            // Accepts "none", "thin" and "thick" (0, 3 and 6) or an integer written as text.
            // getString also turns a stored number into text. An unparsable value is logged and
            // gives 0.
            String newOutlineWidthStringified = savedInstanceStateConfiguration.getString("selectedOutlineWidth");
            int newOutlineWidthParsed = 0;
            switch(newOutlineWidthStringified)
            {
                case "none":
                    newOutlineWidthParsed = 0;
                    break;
                case "thick":
                    newOutlineWidthParsed = 6;
                    break;
                case "thin":
                    newOutlineWidthParsed = 3;
                    break;
                default:
                    try {
                        newOutlineWidthParsed = Integer.parseInt(newOutlineWidthStringified);
                    } catch (Exception e) {
                        log("Error parsing newOutlineWidthParsed "+newOutlineWidthStringified);
                        e.printStackTrace();
                    }
                    break;
            }
            setSelectedOutlineWidth(newOutlineWidthParsed);
        }
        if (savedInstanceStateConfiguration.has("selectedTextAlignmentHorizontal")) {
            setSelectedTextAlignmentHorizontal(savedInstanceStateConfiguration.getString("selectedTextAlignmentHorizontal"));
        }
        if (savedInstanceStateConfiguration.has("selectedTextAlignmentVertical")) {
            setSelectedTextAlignmentVertical(savedInstanceStateConfiguration.getString("selectedTextAlignmentVertical"));
        }
        // Always applied, with 0 when the key is missing, so a saved layer without the key comes
        // back with straight text.
        setSelectedCurvingAngle(savedInstanceStateConfiguration.optInt("selectedCurvingAngle", 0));
        if (savedInstanceStateConfiguration.has("textPattern")) {
            updateTextPattern(PatternItem.fromFileName(context, savedInstanceStateConfiguration.getString("textPattern")));
        }

        if (savedInstanceStateConfiguration.has("isTextPatternAnimationEnabled")) {
            this.isTextPatternAnimationEnabled = savedInstanceStateConfiguration.getBoolean("isTextPatternAnimationEnabled");
        }

        // Settings are padded to four entries. They are also handed to the selected animation,
        // when the pattern animation is enabled and one is set.
        if (savedInstanceStateConfiguration.has("textPatternAnimationSettings")) {
            setTextPatternAnimationSettings(savedInstanceStateConfiguration.getJSONArray("textPatternAnimationSettings"));
            if(isTextPatternAnimationEnabled && selectedAnimation!=null) {
                selectedAnimation.setTextPattenAnimationSettings(getTextPatternAnimationSettings());
            }
        }

        return true;
    }

    /**
     * Templates use exactly the same JSON as a full save.
     */
    @Override
    protected JSONObject toTemplateJsonObject()  throws JSONException {
        return (toJsonObject());
    }

    /**
     * Same keys and rules as the saved-state parse, except the text size is taken as stored
     * instead of being scaled.
     */
    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) {
            return false;
        }

        JSONObject templateConfiguration = this.templateConfiguration;
        setTextContent(templateConfiguration.getString("textContentInUnicode"), templateConfiguration.getString("textContentInAscii"));
        {
            JSONObject customFontJsonObject = templateConfiguration.getJSONObject("customFont");
            CustomFontLanguage newCustomFontLanguage = CustomFontLanguage.from(customFontJsonObject.getString("language"));
            CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(
                    editor.parentActivity,newCustomFontLanguage
            );
            CustomFont customFont = customFontsManager.getCustomFontFromId(customFontJsonObject.getString("id"));
            if (customFont == null) {
                customFont = customFontsManager.getDefaultCustomFont();
            }
            setCustomFont(customFont);
        }
        if (templateConfiguration.has("textSize")) {
            setTextSize(templateConfiguration.getInt("textSize"));
        }

        if (templateConfiguration.has("selectedLineSpacing")) {
            setSelectedLineSpacing((float) templateConfiguration.getDouble("selectedLineSpacing"));
        }

        if (templateConfiguration.has("selectedLetterSpacing")) {
            setSelectedLetterSpacing((float) templateConfiguration.getDouble("selectedLetterSpacing"));
        }

        if (templateConfiguration.has("textColor")) {
            setTextColor(templateConfiguration.getInt("textColor"));
        }

        if (templateConfiguration.has("outerShadowRadius")) {
            outerShadowRadius = (templateConfiguration.getInt("outerShadowRadius"));
            outerShadowY = (templateConfiguration.getInt("outerShadowY"));
            outerShadowX = (templateConfiguration.getInt("outerShadowX"));
            outerShadowColor = (templateConfiguration.getInt("outerShadowColor"));
            updateShadowOfElement();
        }

        if (templateConfiguration.has("outlineColor")) {
            setSelectedOutlineColor(templateConfiguration.getInt("outlineColor"));
        }

        if (templateConfiguration.has("isUnderline")) {
            setIsUnderline(templateConfiguration.getBoolean("isUnderline"));
        }

        if (templateConfiguration.has("isStrikeThrough")) {
            setIsStrikeThrough(templateConfiguration.getBoolean("isStrikeThrough"));
        }

        if (templateConfiguration.has("selectedOutlineWidth")) {
            String newOutlineWidthStringified = templateConfiguration.getString("selectedOutlineWidth");
            int newOutlineWidthParsed = 0;
            switch(newOutlineWidthStringified)
            {
                case "none":
                    newOutlineWidthParsed = 0;
                    break;
                case "thick":
                    newOutlineWidthParsed = 6;
                    break;
                case "thin":
                    newOutlineWidthParsed = 3;
                    break;
                default:
                    try {
                        newOutlineWidthParsed = Integer.parseInt(newOutlineWidthStringified);
                    } catch (Exception e) {
                        log("Error parsing newOutlineWidthParsed "+newOutlineWidthStringified);
                        e.printStackTrace();
                    }
                    break;
            }
            setSelectedOutlineWidth(newOutlineWidthParsed);
        }
        if (templateConfiguration.has("selectedTextAlignmentHorizontal")) {
            setSelectedTextAlignmentHorizontal(templateConfiguration.getString("selectedTextAlignmentHorizontal"));
        }
        if (templateConfiguration.has("selectedTextAlignmentVertical")) {
            setSelectedTextAlignmentVertical(templateConfiguration.getString("selectedTextAlignmentVertical"));
        }
        setSelectedCurvingAngle(templateConfiguration.optInt("selectedCurvingAngle", 0));
        if (templateConfiguration.has("textPattern")) {
            updateTextPattern(PatternItem.fromFileName(context, templateConfiguration.getString("textPattern")));
        }

        if (templateConfiguration.has("isTextPatternAnimationEnabled")) {
            this.isTextPatternAnimationEnabled = templateConfiguration.getBoolean("isTextPatternAnimationEnabled");
        }

        if (templateConfiguration.has("textPatternAnimationSettings")) {
            setTextPatternAnimationSettings(templateConfiguration.getJSONArray("textPatternAnimationSettings"));
            if(isTextPatternAnimationEnabled && selectedAnimation!=null) {
                selectedAnimation.setTextPattenAnimationSettings(getTextPatternAnimationSettings());
            }
        }

        return true;
    }

    /**
     * Writes every field the parsers read, on top of the base JSON. The outline width is written
     * as a number, which the parsers read back through getString.
     */
    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject jSONObject = super.toJsonObject();

        jSONObject.put("textSize", textSize);
        jSONObject.put("textColor", textColor);
        jSONObject.put("outlineColor", outlineColor);
        jSONObject.put("isUnderline", isUnderline);
        jSONObject.put("isStrikeThrough", isStrikeThrough);
        jSONObject.put("selectedOutlineWidth", selectedOutlineWidth);

        jSONObject.put("selectedLineSpacing", selectedLineSpacing);
        jSONObject.put("selectedLetterSpacing", selectedLetterSpacing);

        jSONObject.put("outerShadowX", outerShadowX);
        jSONObject.put("outerShadowY", outerShadowY);
        jSONObject.put("outerShadowColor", outerShadowColor);
        jSONObject.put("outerShadowRadius", outerShadowRadius);

        jSONObject.put("selectedTextAlignmentHorizontal", selectedTextAlignmentHorizontal);
        jSONObject.put("selectedTextAlignmentVertical", selectedTextAlignmentVertical);

        jSONObject.put("textContentInUnicode", textContentInUnicode);
        jSONObject.put("textContentInAscii", textContentInAscii);
        jSONObject.put("customFont", customFont.toJsonObject());
        jSONObject.put("selectedCurvingAngle", selectedCurvingAngle);
        // "textPattern" is written only when a pattern is set, and "textPatternAnimationSettings"
        // only once the list exists, so both keys are optional when reading.
        if(textPattern!=null) {
            jSONObject.put("textPattern", textPattern);
        }
        {
            if(textPatternAnimationSettings!=null) {
                JSONArray textPatternAnimationSettingsArray = new JSONArray();
                for(Integer value : textPatternAnimationSettings) {
                    textPatternAnimationSettingsArray.put(value);
                }
                jSONObject.put("textPatternAnimationSettings", textPatternAnimationSettingsArray);
            }
        }

        // The animation-enabled flag is always written, even when no settings list exists.
        jSONObject.put("isTextPatternAnimationEnabled", isTextPatternAnimationEnabled);
        return jSONObject;
    }

    /**
     * Same keys as toJsonObject, minus the pattern animation keys. It still includes the text
     * itself, which setCurrentPreset never reads, so applying a style does not replace a layer's
     * text.
     */
    @Override
    protected JSONObject toStyleJsonObject() throws JSONException {
        JSONObject jSONObject = super.toStyleJsonObject();

        jSONObject.put("textSize", textSize);
        jSONObject.put("textColor", textColor);
        jSONObject.put("outlineColor", outlineColor);
        jSONObject.put("isUnderline", isUnderline);
        jSONObject.put("isStrikeThrough", isStrikeThrough);
        jSONObject.put("selectedOutlineWidth", selectedOutlineWidth);

        jSONObject.put("selectedLineSpacing", selectedLineSpacing);
        jSONObject.put("selectedLetterSpacing", selectedLetterSpacing);

        jSONObject.put("outerShadowX", outerShadowX);
        jSONObject.put("outerShadowY", outerShadowY);
        jSONObject.put("outerShadowColor", outerShadowColor);
        jSONObject.put("outerShadowRadius", outerShadowRadius);

        jSONObject.put("selectedTextAlignmentHorizontal", selectedTextAlignmentHorizontal);
        jSONObject.put("selectedTextAlignmentVertical", selectedTextAlignmentVertical);

        jSONObject.put("textContentInUnicode", textContentInUnicode);
        jSONObject.put("textContentInAscii", textContentInAscii);
        jSONObject.put("customFont", customFont.toJsonObject());
        jSONObject.put("selectedCurvingAngle", selectedCurvingAngle);
        if(textPattern!=null) {
            jSONObject.put("textPattern", textPattern);
        }
        return jSONObject;
    }

    /**
     * Applies a saved style to this layer through the same setters as the parsers, so LATEST_*
     * statics follow the preset. A "customFont" object is required, and missing optional keys keep
     * the current values, except the curving angle (reset to 0).
     */
    @Override
    public boolean setCurrentPreset(JSONObject configuration) throws JSONException {
        if (!super.setCurrentPreset(configuration)) {
            return false;
        }

        {
            JSONObject customFontJsonObject = configuration.getJSONObject("customFont");
            CustomFontLanguage newCustomFontLanguage = CustomFontLanguage.from(customFontJsonObject.getString("language"));
            CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(
                    editor.parentActivity,newCustomFontLanguage
            );
            CustomFont customFont = customFontsManager.getCustomFontFromId(customFontJsonObject.getString("id"));
            if (customFont == null) {
                customFont = customFontsManager.getDefaultCustomFont();
            }
            setCustomFont(customFont);
        }
        if (configuration.has("textSize")) {
            setTextSize(configuration.getInt("textSize"));
        }

        if (configuration.has("selectedLineSpacing")) {
            setSelectedLineSpacing((float) configuration.getDouble("selectedLineSpacing"));
        }

        if (configuration.has("selectedLetterSpacing")) {
            setSelectedLetterSpacing((float) configuration.getDouble("selectedLetterSpacing"));
        }

        if (configuration.has("textColor")) {
            setTextColor(configuration.getInt("textColor"));
        }

        if (configuration.has("outerShadowRadius")) {
            outerShadowRadius = (configuration.getInt("outerShadowRadius"));
            outerShadowY = (configuration.getInt("outerShadowY"));
            outerShadowX = (configuration.getInt("outerShadowX"));
            outerShadowColor = (configuration.getInt("outerShadowColor"));
            updateShadowOfElement();
        }

        if (configuration.has("outlineColor")) {
            setSelectedOutlineColor(configuration.getInt("outlineColor"));
        }

        if (configuration.has("isUnderline")) {
            setIsUnderline(configuration.getBoolean("isUnderline"));
        }

        if (configuration.has("isStrikeThrough")) {
            setIsStrikeThrough(configuration.getBoolean("isStrikeThrough"));
        }

        if (configuration.has("selectedOutlineWidth")) {
            String newOutlineWidthStringified = configuration.getString("selectedOutlineWidth");
            int newOutlineWidthParsed = 0;
            switch(newOutlineWidthStringified)
            {
                case "none":
                    newOutlineWidthParsed = 0;
                    break;
                case "thick":
                    newOutlineWidthParsed = 6;
                    break;
                case "thin":
                    newOutlineWidthParsed = 3;
                    break;
                default:
                    try {
                        newOutlineWidthParsed = Integer.parseInt(newOutlineWidthStringified);
                    } catch (Exception e) {
                        log("Error parsing newOutlineWidthParsed "+newOutlineWidthStringified);
                        e.printStackTrace();
                    }
                    break;
            }
            setSelectedOutlineWidth(newOutlineWidthParsed);
        }
        if (configuration.has("selectedTextAlignmentHorizontal")) {
            setSelectedTextAlignmentHorizontal(configuration.getString("selectedTextAlignmentHorizontal"));
        }
        if (configuration.has("selectedTextAlignmentVertical")) {
            setSelectedTextAlignmentVertical(configuration.getString("selectedTextAlignmentVertical"));
        }
        setSelectedCurvingAngle(configuration.optInt("selectedCurvingAngle", 0));
        // Without a "textPattern" key, the layer's current pattern is left as it is.
        if (configuration.has("textPattern")) {
            updateTextPattern(PatternItem.fromFileName(context, configuration.getString("textPattern")));
        }
        return true;
    }

    /**
     * Reads the preference, returning true when it has never been saved.
     */
    public static Boolean isDoUnicodeToAsciiInServerEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_DO_UNICODE_TO_ASCII_IN_SERVER_ENABLED, true);
    }

    public static void setIsDoUnicodeToAsciiInServerEnabled(Context context, boolean isDoUnicodeToAsciiInServerEnabled) {
        FbbUtils.saveToSharedPreferences(context, IS_DO_UNICODE_TO_ASCII_IN_SERVER_ENABLED, isDoUnicodeToAsciiInServerEnabled);
    }

    /**
     * Asks the server converter to turn the unicode text into ascii, but not when the app uses
     * unicode fonts only, when the font is English, when the feature is off, or when there is no
     * network. The result arrives in a callback.
     */
    public void getAndUpdateAsciiTextFromServerContentIfNeeded(Context context) {
        if(FbbApplication.isUsingUnicodeFontsOnly()) {
            return;
        }
        if(customFont!=null && customFont.getLanguage()==CustomFontLanguage.ENGLISH) {
            return;
        }

        if(!isDoUnicodeToAsciiInServerEnabled(context)) {
            return;
        }

        if(!BasicNetworkType.isConnectedToInternet(context)) {
            return;
        }

        UnicodeToAsciiConverter.getSharedInstance(context).doConversionInServer(
                this.textContentInUnicode, new UnicodeToAsciiConverter.DoConversionListener() {
            @Override
            public void onConverted(final String unicode, final String ascii) {
                try {
                    // The reply is dropped if the activity is gone or finishing, or if this layer
                    // is no longer in the editor.
                    if (editor.getParentActivity() == null || editor.getParentActivity().isFinishing()) {
                        return;
                    }
                    if (editor.getIndexOfLayer(TextLayer.this) == -1) {
                        return;
                    }

                    // The reply is used only if the layer still holds the text that was sent, so a
                    // slow reply cannot overwrite newer text. It is applied only when the ascii
                    // actually differs.
                    if (getTextContentInUnicode().equals(unicode)) {
                        if (!getTextContentInAscii().equals(ascii)) {
                            log("Different text layer content :  "+ascii+" - "+getTextContentInAscii());
                            setTextContent(unicode, ascii);
                            // Redrawing is needed only for fonts that show the ascii text, since
                            // unicode fonts do not display that form.
                            if (customFont != null && !customFont.isUnicodeSupported()) {
                                updateElementViewUi();
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Overridden with an empty body, so text layers show no tutorial from this hook.
     */
    @Override
    public void showTutorialsIfNecessary() {

    }

}
