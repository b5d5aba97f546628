/*
 * Robolectric tests that open the editor on a two-colour picture and drive each layer option
 * through the same taps, drags and popups a user would use, then check the layer's fields and the
 * pixels it draws. setUp seeds the colour picker's recent row, opens the activity and takes the
 * base image layer. The helpers tap views, step or drag seek bars, send touch gestures, render
 * views to bitmaps and read private fragment fields. After each action the main looper is idled so
 * that posted work finishes before any assertion. Text tests add their layer through the add-text
 * screen. Some tests also check static "latest" values and the shared preset grid on TextLayer and
 * Layer, which outlive one layer.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ApiServerRule;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorLaunch;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.colorpicker.AmbilWarnaDialogV2;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectInbuiltFontFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ShapeOfLayerType;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.UnicodeToAsciiConverter;
import com.github.florent37.shapeofview.shapes.CircleViewV2;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Layer options per type: each option opened from the layer's own buttons and popups in an editor
 * started on a base image (left half red, right half blue), as MainActivity opens it for a gallery pick.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LayerOptionsTest {
    /**
     * JUnit 4 builds a new test-class instance for each test method, so this rule and the fields
     * below start fresh each time.
     */
    @Rule public ApiServerRule api = new ApiServerRule();
    Application app;
    EditorActivity activity;
    Editor editor;
    /**
     * The base picture's layer. setUp fills it from the editor's first layer.
     */
    ImageLayer image;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The preset grid is static, so it must be cleared before the activity opens or it would
        // keep the last test's grid.
        TextLayer.gvTextPresetsGridView = null; // a new process: the shared preset grid is built by the first text layer
        // two colours the user picked before, so they sit in the colour picker's "recently selected" row
        AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(0xFFC80B0B);
        // pickRecentColour finds a swatch by this exact colour value, so a test can only pick
        // these two colours unless more are added here.
        AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(0xFF0482C3);
        // editorOf reaches the Editor inside the launched activity. All later layer lookups go
        // through it.
        activity = EditorLaunch.openOnImage(app, EditorLaunch.picture(true));
        editor = EditorLaunch.editorOf(activity);
        // The cast expects the picture to be the first layer. Any other layer type there makes
        // setUp throw ClassCastException.
        image = (ImageLayer) editor.getLayers().get(0);
    }

    // ---- helpers

    private static void idle() {
        // Moves the paused main looper's clock forward one second and runs every task due by then,
        // including postDelayed work within that second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Polls at most 100 times. Each pass idles the looper and sleeps 100 ms of real time, so
     * background threads (image loading, blurring) get about ten seconds, then one last idle and
     * check.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private void select(Layer layer) {
        // Taps only when another layer is selected, then asserts that the editor reports this
        // layer either way.
        if (editor.getSelectedLayer() != layer) layer.getRootView().performClick();
        idle();
        assertSame(layer, editor.getSelectedLayer());
    }

    /** A tap on a button of the floating layer-tools panel. */
    private void panel(int id) {
        // The lookup is scoped to the floating panel, so a button id that also appears elsewhere
        // resolves to the panel's copy.
        activity.findViewById(R.id.llEditorLayerFloatingOverlayButtonPanel).findViewById(id).performClick();
        idle();
    }

    private DialogFragment fragment(String tag) {
        // Returns null once no fragment holds the tag. The advanced-crop test waits on that to see
        // the dialog closed. The cast throws if the tag names a plain Fragment.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The "+" button that addPlusAndMinusButtonsToSeekBar puts right of a bar (the "-" button is left of it). */
    private static void plus(SeekBar bar, int times) {
        ViewGroup parent = (ViewGroup) bar.getParent();
        // Each tap is one key step. The "+" button is found by position, the child right after the
        // bar in the same parent.
        for (int i = 0; i < times; i++) parent.getChildAt(parent.indexOfChild(bar) + 1).performClick();
    }

    private static void minus(SeekBar bar, int times) {
        ViewGroup parent = (ViewGroup) bar.getParent();
        // Mirrors plus: the child just before the bar in its parent.
        for (int i = 0; i < times; i++) parent.getChildAt(parent.indexOfChild(bar) - 1).performClick();
    }

    /** A finger down at the first point, moved through the others, lifted at the last (view coordinates). */
    private static void touch(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        // The floats are x,y pairs: six floats give three points and last = 2, so DOWN is at point
        // 0, MOVE at points 1 and 2, and UP at point 2. Two floats give DOWN then UP at one spot,
        // which is a tap.
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Event times step by 20 ms from a shared down time, so the view sees one gesture.
            // Each event is recycled once dispatched.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, xy[2 * i], xy[2 * i + 1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        // UP repeats the last point 20 ms after the last move, so a lift adds no extra movement.
        MotionEvent up = MotionEvent.obtain(t, t + last * 20 + 20, MotionEvent.ACTION_UP, xy[2 * last], xy[2 * last + 1], 0);
        view.dispatchTouchEvent(up);
        up.recycle();
        idle();
    }

    /** A drag of the bar's thumb to a progress, ending the drag as the user lifts the finger. */
    private static void drag(SeekBar bar, int progress) {
        // Maps progress linearly across the track between paddings. For example, width 300,
        // paddings 16, max 100 and progress 20 give x = 16 + 268 × 0.2 = 69.6.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        // Down and a move on the same spot, then the lift, so the bar both sets its progress and
        // ends tracking.
        touch(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
    }

    private static Bitmap render(View view) {
        // Uses the view's laid-out size. An unmeasured view of width or height 0 would make
        // createBitmap throw IllegalArgumentException.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    private static int count(Bitmap b, int rgb) {
        int n = 0;
        // Matches RGB with alpha masked off, and counts a pixel only when its alpha is above 200,
        // so faint anti-aliased edges of that colour are left out.
        for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if ((b.getPixel(x, y) & 0xFFFFFF) == (rgb & 0xFFFFFF) && Color.alpha(b.getPixel(x, y)) > 200) n++;
        return n;
    }

    /** A view or value the fragment keeps to itself (the eraser's drawing view, the blur result, the sketch canvas). */
    private static Object readField(Object o, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses. A
            // missing field becomes an AssertionError and fails the test.
            java.lang.reflect.Field field = o.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds a text layer from the add-layer drawer's "Add Text" screen, as typed by the user. */
    private TextLayer addText(String text) throws Exception {
        // The count before inserting lets the wait below detect the new layer by growth rather
        // than by identity.
        int layers = editor.getLayers().size();
        activity.findViewById(R.id.llAddText).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.etTextContent)).setText(text);
        activity.findViewById(R.id.llInsertButton).performClick();
        idle();
        if (editor.getLayers().size() == layers) { // Malayalam: the converter page (a WebView) answers with the ASCII form
            UnicodeToAsciiConverter converter = UnicodeToAsciiConverter.getSharedInstance(app);
            // The converter's WebView is private, so it is read reflectively to reach the
            // JavaScript callback that the insert left pending.
            android.webkit.WebView page = (android.webkit.WebView) readField(converter, "webView");
            // Answers that callback with a JSON string {"result": ...} built from the converter's
            // Java conversion, as the page would. The insert then continues with the converted
            // text.
            shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(new org.json.JSONObject().put("result", converter.doConversionInJava(text)).toString());
        }
        // Both checks are needed: the layer list grows and the new text layer becomes the selected
        // one, which is what gets returned.
        waitFor(() -> editor.getLayers().size() > layers && editor.getSelectedLayer() instanceof TextLayer);
        return (TextLayer) editor.getSelectedLayer();
    }

    /** Taps a swatch of the colour picker's "recently selected" row. */
    private static void pickRecentColour(int colour) {
        // The latest dialog is the colour picker just opened by the caller. Swatches carry their
        // colour as an Integer tag, so findViewWithTag matches by value.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.llRecentlySelectedColors).findViewWithTag(colour).performClick();
        idle();
    }

    // ---- image layer

    @Test
    public void simpleCropKeepsTheChosenPartOfTheImage() {
        select(image);
        panel(R.id.llLayerInlineCenteredButton_cropImage);
        // Child 0 of the crop options popup opens the simple crop and child 1 opens the advanced
        // one.
        image.llLayerCropOptionsDialogView.getChildAt(0).performClick();
        idle();
        DialogFragment crop = fragment("fragment_crop_image");
        View cropView = crop.getView().findViewById(R.id.cropImageView);
        float midY = cropView.getHeight() / 2f;
        // drag the crop window's left edge from near the image's left side to three quarters across
        touch(cropView, cropView.getWidth() * 0.1f, midY, cropView.getWidth() * 0.5f, midY, cropView.getWidth() * 0.75f, midY);
        click(crop.getView(), R.id.llOkButton);

        Bitmap cropped = image.bitmap;
        assertTrue(cropped.getWidth() < 300);
        // The picture's left half is red, so no fully opaque red pixel left means the red half was
        // cut away.
        assertEquals(0, count(cropped, Color.RED));
        // The element view must show the very bitmap the layer holds, not an older one.
        assertSame(cropped, ((android.graphics.drawable.BitmapDrawable) image.getElementView().getDrawable()).getBitmap());
    }

    @Test
    public void advancedCropPreselectsTheRatioNearestTheLayerAndReplacesTheImage() throws Exception {
        select(image);
        panel(R.id.llLayerInlineCenteredButton_cropImage);
        image.llLayerCropOptionsDialogView.getChildAt(1).performClick();
        idle();
        DialogFragment uCrop = fragment("fragment_u_crop");
        click(uCrop.getView(), R.id.tvUCropV2DoneButton);
        // Waits first for the dialog to close and the bitmap width to change from 200, then for
        // the aspect check. Each wait polls separately because the crop finishes off the main
        // thread.
        waitFor(() -> fragment("fragment_u_crop") == null && image.bitmap.getWidth() != 200);
        // Width × 9 against height × 16 within 16 checks a 16:9 ratio with rounding slack. For
        // example, 178 × 100 gives 1602 against 1600, a gap of 2.
        waitFor(() -> Math.abs(image.bitmap.getWidth() * 9 - image.bitmap.getHeight() * 16) <= 16);
        // the 2:1 layer is wider than 3:2, so uCrop opens on 16:9 and cuts the image to it; the cut is centred
        assertTrue(ImageLayer.getTempFileTargetForCroppedImage(app).length() > 0);
        // Sampled 2 px in from the left and 3 px in from the right at mid height, so both colours
        // survive only if the cut keeps the middle of the picture.
        assertEquals(Color.RED, image.bitmap.getPixel(2, image.bitmap.getHeight() / 2));
        assertEquals(Color.BLUE, image.bitmap.getPixel(image.bitmap.getWidth() - 3, image.bitmap.getHeight() / 2));
    }

    @Test
    public void colourFilterSlidersTintTheDrawnImageAndResetClearsIt() {
        select(image);
        panel(R.id.llLayerInlineCenteredButton_showImageManualOptions);
        assertEquals(50, image.sbColorFilterBrightness.getProgress());
        plus(image.sbColorFilterBrightness, 5);
        // After five taps on "+" from the middle progress of 50, the layer stores 25.
        assertEquals(25, image.selectedColorFilterBrightness);
        int lighter = render(image.getElementView()).getPixel(10, 10);
        // The sample is in the red half. Red stays at 255 while green rises above 20, which means
        // the tint lightened the pixel.
        assertTrue(Color.green(lighter) > 20 && Color.red(lighter) == 255);

        minus(image.sbColorFilterSaturation, 10); // saturation -50: grey
        int grey = render(image.getElementView()).getPixel(10, 10);
        // Red and green within 20 of each other means the pixel lost its hue.
        assertTrue(Math.abs(Color.red(grey) - Color.green(grey)) < 20);

        ((ViewGroup) image.sbColorFilterSaturation.getParent().getParent()).findViewById(R.id.imgResetToDefaultValueButton).performClick();
        ((ViewGroup) image.sbColorFilterBrightness.getParent().getParent()).findViewById(R.id.imgResetToDefaultValueButton).performClick();
        // With brightness and saturation both reset, the drawn pixel is pure red again.
        assertEquals(Color.RED, render(image.getElementView()).getPixel(10, 10));
    }

    @Test
    public void effectChosenInThePreviewIsAppliedToTheImage() {
        // PhotoFilters' JNI half ("NativeImageProcessor") is replaced by the Java stand-in; its System.loadLibrary
        // is a no-op in the host (robolectric.properties instruments the fragment, as Robolectric does the framework)
        select(image);
        panel(R.id.llLayerInlineCenteredButton_showImageFilters);
        DialogFragment effects = fragment("fragment_choose_effect_of_image");
        GridView grid = effects.getView().findViewById(R.id.gvEffectOfImageTypes);
        // The grid lists the effects from position 1, one after the enum ordinal, so position =
        // ordinal + 1.
        int adele = 1 + com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.EffectOfImageType.ADELE.ordinal();
        // Builds the cell view for that position and clicks it as the grid would, which fires the
        // item click listener.
        grid.performItemClick(grid.getAdapter().getView(adele, null, grid), adele, 0);
        click(effects.getView(), R.id.llOkButton);

        int pixel = image.bitmap.getPixel(20, 50); // was pure red; ADELE is black and white
        // Red, green and blue within 2 of each other means the pixel came out grey.
        assertEquals(Color.red(pixel), Color.green(pixel), 2);
        assertEquals(Color.green(pixel), Color.blue(pixel), 2);
        // The same bitmap object is shown, so the view was updated with the filtered image.
        assertSame(image.bitmap, ((android.graphics.drawable.BitmapDrawable) image.getElementView().getDrawable()).getBitmap());
    }

    @Test
    public void backgroundEraserAutoModeErasesTheTappedColourRegion() throws Exception {
        select(image);
        panel(R.id.llLayerInlineCenteredButton_eraseBackground);
        DialogFragment eraser = fragment("fragment_erase_image");
        waitFor(() -> readField(eraser, "drawingView") != null); // the image loads on a thread behind a progress dialog
        View drawing = (View) readField(eraser, "drawingView");
        // the target ring sits the offset (75 dp) above the finger: the finger goes that far below the red half
        float below = drawing.getHeight() * 0.5f + (int) readField(drawing, "offset");
        // Two floats give a single tap, at 30% across, inside the red half once the ring offset is
        // allowed for.
        touch(drawing, drawing.getWidth() * 0.3f, below);
        // The auto mode works behind the drawing view's progress dialog. Saving before it closes
        // would store the image without the erase.
        waitFor(() -> !((android.app.ProgressDialog) readField(drawing, "pd")).isShowing());
        click(eraser.getView(), R.id.save_image_btn);

        Bitmap erased = image.bitmap;
        // A quarter across at mid height is in the red half and must be fully transparent, while
        // three quarters across stays opaque blue.
        assertEquals(0, Color.alpha(erased.getPixel(erased.getWidth() / 4, erased.getHeight() / 2)));
        assertEquals(Color.BLUE, erased.getPixel(erased.getWidth() * 3 / 4, erased.getHeight() / 2));
    }

    @Test
    public void simpleBlurSoftensTheEdgeBetweenTheHalves() throws Exception {
        select(image);
        panel(R.id.llLayerInlineCenteredButton_blurImage);
        image.llLayerBlurOptionsDialogView.getChildAt(0).performClick();
        idle();
        DialogFragment blur = fragment("fragment_simple_image_blur");
        // Dragging, not setProgress, ends the tracking, which the fragment needs before it
        // computes the blur.
        drag((SeekBar) blur.getDialog().findViewById(R.id.sbBlurRadius), 20);
        // Kept so the assertion below can show the layer got a new bitmap instead of keeping the
        // old one.
        Bitmap original = image.bitmap;
        // The blurred bitmap is built off the main thread. The positive button is only pressed
        // once it exists.
        waitFor(() -> !activity.isFinishing() && readField(blur, "blurredBitmap") != null);
        ((android.app.AlertDialog) blur.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNotSame(original, image.bitmap);
        int edge = image.bitmap.getPixel(image.bitmap.getWidth() / 2, image.bitmap.getHeight() / 2);
        // The centre pixel lies on the seam. Both red and blue above 40 means the halves were
        // mixed there. The hex value is shown if the check fails.
        assertTrue(Integer.toHexString(edge), Color.red(edge) > 40 && Color.blue(edge) > 40);
    }


    @Test
    public void advancedBlurBrushesBlurOntoTheImage() throws Exception {
        select(image);
        panel(R.id.llLayerInlineCenteredButton_blurImage);
        // Child 1 of the blur options popup opens the brush-based blur.
        image.llLayerBlurOptionsDialogView.getChildAt(1).performClick();
        idle();
        DialogFragment blur = fragment("fragment_blur_image");
        waitFor(() -> readField(blur, "blurringView") != null);
        View view = (View) readField(blur, "blurringView");
        click(blur.getView(), R.id.erase_btn);
        // The stroke runs from 30% to 70% across at mid height, so it crosses the seam between the
        // halves.
        touch(view, view.getWidth() * 0.3f, view.getHeight() * 0.5f, view.getWidth() * 0.5f, view.getHeight() * 0.5f, view.getWidth() * 0.7f, view.getHeight() * 0.5f);
        Bitmap original = image.bitmap;
        click(blur.getView(), R.id.save_image_btn);

        // The same seam check as the simple blur, applied to the brushed result.
        assertNotSame(original, image.bitmap);
        int edge = image.bitmap.getPixel(image.bitmap.getWidth() / 2, image.bitmap.getHeight() / 2);
        assertTrue(Integer.toHexString(edge), Color.red(edge) > 40 && Color.blue(edge) > 40);
    }

    @Test
    public void sketchOnImageDrawsTheStrokeIntoTheImage() {
        select(image);
        image.llButtonPanelDoSketchOnImageButton.performClick();
        idle();
        DialogFragment sketch = fragment("fragment_add_or_edit_pencil_sketch");
        View canvas = (View) readField(sketch, "dvCanvas");
        // A horizontal stroke along the middle from 10% to 90% across the canvas.
        touch(canvas, canvas.getWidth() * 0.1f, canvas.getHeight() * 0.5f, canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f, canvas.getWidth() * 0.9f, canvas.getHeight() * 0.5f);
        click(sketch.getView(), R.id.llUpdateButton);

        Bitmap b = image.bitmap;
        int stroke = b.getPixel(b.getWidth() / 4, b.getHeight() / 2);
        // A quarter across at mid height is on the stroke in the red half, so any colour other
        // than red there was drawn by the sketch.
        assertNotEquals(Color.RED, stroke);
        // Row 2 near the top is off the stroke and must still be red, so the sketch did not
        // repaint the whole image.
        assertEquals(Color.RED, b.getPixel(b.getWidth() / 4, 2));
        assertSame(b, ((android.graphics.drawable.BitmapDrawable) image.getElementView().getDrawable()).getBitmap());
    }

    // ---- every layer

    @Test
    public void borderWidthCornerAndColourFrameTheLayer() {
        select(image);
        image.imgButtonPanelBorderOptionsButton.performClick();
        idle();
        plus(image.sbBorderWidth, 6); // the bar's key step is 1 (max 24)
        plus(image.sbBorderCornerRadius, 4);
        assertEquals(6, image.selectedBorderWidth);
        assertEquals(4, image.selectedBorderCornerRadius);
        // The element view's padding equals the border width, so the border is drawn in the padded
        // band.
        assertEquals(6, image.getElementView().getPaddingLeft());
        // Child 2 of the border options popup opens the colour picker for the border.
        image.llLayerBorderOptionsDialogView.getChildAt(2).performClick();
        idle();
        pickRecentColour(0xFF0482C3);
        assertEquals(0xFF0482C3, image.getSelectedBorderColor());
        // The pick is also stored in the static latest border colour, which outlives this layer.
        assertEquals(0xFF0482C3, Layer.LATEST_BORDER_COLOR);
        Bitmap drawn = render(image.getElementView());
        // Two pixels down from the top, at the middle, lies inside the 6 px band, so it shows the
        // border colour. Twenty pixels in from the left at mid height is past the band and shows
        // the red image.
        assertEquals(0xFF0482C3, drawn.getPixel(drawn.getWidth() / 2, 2));
        assertEquals(Color.RED, drawn.getPixel(20, drawn.getHeight() / 2));
    }

    @Test
    public void opacityStepsAndResetFromTheCommonOptionsPopup() {
        select(image);
        image.imgButtonPanelCommonOptionsButton.performClick();
        idle();
        assertEquals(100, image.sbOpacity.getProgress());
        minus(image.sbOpacity, 3);
        // Three taps on "-" from 100 give 85, so the view's alpha is 0.85. Each tap is one step of
        // 5.
        assertEquals(0.85f, image.getElementView().getAlpha(), 0.001f);
        ((ViewGroup) image.sbOpacity.getParent().getParent()).findViewById(R.id.imgResetToDefaultValueButton).performClick();
        assertEquals(1f, image.getElementView().getAlpha(), 0.001f);
    }

    @Test
    public void circleShapeClipsTheLayerAndCancelRestoresThePreviousShape() {
        select(image);
        image.imgButtonPanelShapeOfLayerButton.performClick();
        idle();
        DialogFragment shape = fragment("fragment_choose_shape_of_layer");
        GridView grid = shape.getView().findViewById(R.id.gvShapeOfLayerTypes);
        // As with the effects grid, shapes start at position 1. Position 0 means no shape, as the
        // second half of the test checks.
        int circle = 1 + ShapeOfLayerType.CIRCLE.ordinal();
        grid.performItemClick(grid.getAdapter().getView(circle, null, grid), circle, 0);
        click(shape.getView(), R.id.imgDoneButton);

        assertEquals(ShapeOfLayerType.CIRCLE, image.getSelectedShapeOfLayerType());
        assertTrue(image.getElementView().getParent() instanceof CircleViewV2);
        // The shape view wraps only the element view. The layer's root stays directly in the
        // editor's layer container.
        assertSame(editor.layerContainer, image.getRootView().getParent());
        Bitmap drawn = render((View) image.getElementView().getParent());
        // The corner pixel is outside the circle, so it must be fully transparent.
        assertEquals(0, Color.alpha(drawn.getPixel(3, 3)));
        assertEquals(0, Color.alpha(drawn.getPixel(drawn.getWidth() - 3, drawn.getHeight() / 2))); // right of the circle
        // x = width/2 + height/4 lies inside the circle in the blue half. For a 400 × 200 view
        // that is x = 250, within radius 100 of the centre at 200.
        assertEquals(Color.BLUE, drawn.getPixel(drawn.getWidth() / 2 + drawn.getHeight() / 4, drawn.getHeight() / 2));

        // open again, pick "none", then back: the circle stays
        image.imgButtonPanelShapeOfLayerButton.performClick();
        idle();
        shape = fragment("fragment_choose_shape_of_layer");
        grid = shape.getView().findViewById(R.id.gvShapeOfLayerTypes);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Picking "none" applies at once as a preview. Only the back button below brings the
        // circle back.
        assertNull(image.getSelectedShapeOfLayerType());
        click(shape.getView(), R.id.imgBackButton);
        assertEquals(ShapeOfLayerType.CIRCLE, image.getSelectedShapeOfLayerType());
        assertTrue(image.getElementView().getParent() instanceof CircleViewV2);
    }

    // ---- text layer

    @Test
    public void textOptionsSizeAlignmentSpacingAndCurveChangeTheText() throws Exception {
        TextLayer text = addText("Hello world");
        select(text);
        panel(R.id.llLayerInlineCenteredButton_showChangeTextOptions);
        // The size bar's progress is the text size itself, so the bar and the field must agree
        // before any change.
        assertEquals(text.textSize, text.sbTextSize.getProgress());
        int before = text.textSize;
        plus(text.sbTextSize, 2); // key step 7 (max 140)
        assertEquals(before + 14, text.textSize);
        assertEquals(2f * (before + 14), text.getElementView().getTextSize(), 0.5f); // xhdpi: 2 px per dp

        panel(R.id.llLayerInlineCenteredButton_showAdvancedTextOptions);
        // Both alignment rows use the same group id, so each one is looked up inside its own row.
        RadioGroup horizontal = text.llLayerTextOption_SetTextAlignmentHorizontal.findViewById(R.id.sgTextAlignment);
        horizontal.findViewWithTag("right").performClick();
        RadioGroup vertical = text.llLayerTextOption_SetTextAlignmentVertical.findViewById(R.id.sgTextAlignment);
        vertical.findViewWithTag("top").performClick();
        // Right and top together give the combined gravity on the TextView.
        assertEquals(Gravity.RIGHT | Gravity.TOP, text.getElementView().getGravity());

        plus(text.sbLineSpacing, 1);
        // One tap raises the line spacing above 1 and the letter spacing above 0. Each value must
        // also reach the TextView.
        assertTrue(text.selectedLineSpacing > 1f);
        assertEquals(text.selectedLineSpacing, text.getElementView().getLineSpacingMultiplier(), 0.001f);
        plus(text.sbLetterSpacing, 1);
        assertTrue(text.selectedLetterSpacing > 0f);
        assertEquals(text.selectedLetterSpacing, text.getElementView().getLetterSpacing(), 0.001f);

        // The rendering without a curve, compared below with the curved one.
        Bitmap straight = render(text.getElementView());
        plus(text.sbCurvingAngle, 2);
        // The bar is offset by 360, so progress 360 means no curve and larger progress gives a
        // positive angle.
        assertEquals(text.sbCurvingAngle.getProgress() - 360, text.selectedCurvingAngle);
        assertTrue(text.selectedCurvingAngle > 0);
        assertFalse(straight.sameAs(render(text.getElementView())));
    }

    @Test
    public void outlineAndOuterShadowAreDrawnAroundTheText() throws Exception {
        TextLayer text = addText("HHH");
        select(text);
        panel(R.id.llLayerInlineCenteredButton_showChangeTextOptions);
        plus(text.sbOutlineWidth, 3);
        assertTrue(text.selectedOutlineWidth > 0);
        ((ViewGroup) text.sbOutlineWidth.getParent().getParent().getParent()).getChildAt(1).performClick(); // outline colour row
        idle();
        pickRecentColour(0xFFC80B0B);
        assertEquals(0xFFC80B0B, text.outlineColor);
        // More than 20 fully opaque pixels of exactly the outline colour show the outline was
        // drawn.
        assertTrue("outline pixels", count(render(text.getElementView()), 0xFFC80B0B) > 20);

        panel(R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions);
        plus(text.sbOuterShadowRadius, 4);
        plus(text.sbOuterShadowX, 4);
        plus(text.sbOuterShadowY, 4);
        // Radius, x offset and y offset must all be above zero, or no shadow would show beside the
        // text.
        assertTrue(text.outerShadowRadius > 0 && text.outerShadowX > 0 && text.outerShadowY > 0);
        text.llLayerOuterShadowOptionsDialogView.getChildAt(0).performClick(); // shadow colour row
        idle();
        pickRecentColour(0xFF0482C3);
        assertEquals(0xFF0482C3, text.outerShadowColor);
        Bitmap drawn = render(text.getElementView());
        int shadowish = 0;
        // The shadow is blurred, so pixels will not match the picked colour exactly. Any pixel
        // with alpha above 30 and blue more than 30 above red counts.
        for (int x = 0; x < drawn.getWidth(); x++) for (int y = 0; y < drawn.getHeight(); y++) {
            int p = drawn.getPixel(x, y);
            if (Color.alpha(p) > 30 && Color.blue(p) > Color.red(p) + 30) shadowish++;
        }
        assertTrue("shadow pixels", shadowish > 20);
    }

    @Test
    public void textColourFromThePickerAndCancelRestoresIt() throws Exception {
        TextLayer text = addText("HHH");
        select(text);
        panel(R.id.llLayerInlineCenteredButton_changeFontColor);
        pickRecentColour(0xFF0482C3);
        assertEquals(0xFF0482C3, text.getTextColor());
        assertEquals(0xFF0482C3, text.getElementView().getCurrentTextColor());
        // The pick also sets the static latest text colour, which outlives this layer.
        assertEquals(0xFF0482C3, TextLayer.LATEST_TEXT_COLOR);
        assertTrue(count(render(text.getElementView()), 0xFF0482C3) > 20);

        // the picker previews live as the colour square is touched; cancel puts the colour back
        panel(R.id.llLayerInlineCenteredButton_changeFontColor);
        Dialog picker = ShadowDialog.getLatestDialog();
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // Two floats make a tap near the top-right of the square. The picker previews the colour
        // on the layer before any confirm.
        touch(square, square.getWidth() - 2, 2f);
        assertNotEquals(0xFF0482C3, text.getTextColor());
        // During the preview the layer's colour field and the TextView stay in step.
        assertEquals(text.getTextColor(), text.getElementView().getCurrentTextColor());
        picker.findViewById(R.id.tvAmbilWarnaCancelButton).performClick();
        idle();
        // Cancel puts back the colour confirmed earlier, both in the field and on the view.
        assertEquals(0xFF0482C3, text.getTextColor());
        assertEquals(0xFF0482C3, text.getElementView().getCurrentTextColor());
    }

    @Test
    public void savedTextStyleIsAppliedToAnotherTextLayerFromThePresets() throws Exception {
        TextLayer styled = addText("One");
        select(styled);
        panel(R.id.llLayerInlineCenteredButton_showChangeTextOptions);
        plus(styled.sbTextSize, 3);
        panel(R.id.llLayerInlineCenteredButton_showAdvancedTextOptions);
        ((RadioGroup) styled.llLayerTextOption_SetTextAlignmentHorizontal.findViewById(R.id.sgTextAlignment)).findViewWithTag("left").performClick();
        // The size after three steps, compared below with the saved JSON and with the second
        // layer.
        int size = styled.textSize;
        styled.llButtonPanelTextPresetsButton.performClick();
        idle();
        // The preset count before saving. The new preset should take this index in the list.
        int presets = TextLayer.listOfPresets.size();
        styled.llLayerTextPresetsDialogView.getChildAt(1).performClick(); // "save current style" below the grid
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(presets + 1, TextLayer.listOfPresets.size());
        // The presets are also kept in shared preferences as JSON, so the saved size must appear
        // there.
        assertTrue(com.alvolor.boilerplate.utils.FbbUtils.getStringFromSharedPreferences(app, TextLayer.LIST_OF_TEXTVIEW_PRESETS, "").contains("\"textSize\":" + size));
        // Closes the first layer's presets popup before a second layer opens its own.
        styled.textPresetsPopup.dismiss();
        idle();

        TextLayer plain = addText("Two");
        select(plain);
        // The new layer must start at another size, or the equality checked after applying the
        // preset would prove nothing.
        assertNotEquals(size, plain.textSize);
        plain.llButtonPanelTextPresetsButton.performClick();
        idle();
        GridView grid = TextLayer.gvTextPresetsGridView;
        // The grid is shared by all text layers and tagged with the layer that opened it, so a tap
        // applies the preset to that layer.
        assertSame(plain, grid.getTag());
        // The saved preset was appended, so its cell sits at the old count.
        ViewGroup cell = (ViewGroup) grid.getAdapter().getView(presets, null, grid);
        ((ViewGroup) cell.getChildAt(0)).performClick(); // the preview layer of the saved style
        idle();
        assertEquals(size, plain.textSize);
        assertEquals(2f * size, plain.getElementView().getTextSize(), 0.5f);
        assertEquals("left", plain.selectedTextAlignmentHorizontal);
        // Applying a preset closes the popup and clears the layer's reference to it.
        assertNull(plain.textPresetsPopup);
    }

    @Test
    public void fontPickedFromTheInbuiltFontsReplacesTheTypeface() throws Exception {
        TextLayer text = addText("\u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02");
        select(text);
        // String.valueOf turns a null font into "null", so the comparison below works even when no
        // font is set.
        String before = String.valueOf(text.getCustomFont());
        panel(R.id.llLayerInlineCenteredButton_changeFontFamily);
        DialogFragment fonts = fragment("fragment_select_font_family");
        GridView inbuilt = null;
        // The inbuilt-font child fragment's root view is the GridView of fonts.
        for (Fragment f : fonts.getChildFragmentManager().getFragments()) if (f instanceof SelectInbuiltFontFragment) inbuilt = (GridView) f.getView();
        assertNotNull(inbuilt);
        int pick = -1;
        // Takes the last font that differs from the current one, so the pick changes the typeface.
        for (int i = 0; i < inbuilt.getAdapter().getCount(); i++) if (!before.equals(String.valueOf(inbuilt.getAdapter().getItem(i)))) pick = i;
        assertTrue(pick >= 0);
        Object chosen = inbuilt.getAdapter().getItem(pick);
        inbuilt.performItemClick(inbuilt.getAdapter().getView(pick, null, inbuilt), pick, 0);
        idle();
        assertSame(chosen, text.getCustomFont());
        // Malayalam text, so the pick is stored as the latest Malayalam font.
        assertSame(chosen, TextLayer.LATEST_CUSTOM_FONT_MALAYALAM);
        assertEquals(text.getCustomFont().getTypeface(app), text.getElementView().getTypeface());
        // Picking a font closes the font dialog.
        assertNull(fragment("fragment_select_font_family"));
    }

    @Test
    public void javaConversionOfTextBeginningWithAVowelSignWritesTheSignFirst() {
        // Calls the Java conversion directly, without the WebView round trip that addText answers
        // by hand.
        UnicodeToAsciiConverter converter = UnicodeToAsciiConverter.getSharedInstance(app);
        assertEquals("sI", converter.doConversionInJava("\u0d46\u0d15")); // െക
        assertEquals("tmI", converter.doConversionInJava("\u0d4b\u0d15")); // ോക
    }
}
