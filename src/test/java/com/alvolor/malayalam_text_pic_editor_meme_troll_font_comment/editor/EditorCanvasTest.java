/*
 * Robolectric tests of the editor-wide panels, each run on an EditorActivity opened by
 * EditorLaunch on a picture that is red on its left half and blue on its right. setUp first stores
 * two recent colours in AmbilWarnaDialogV2 so the colour dialog can pick one by tag. The tests
 * click the editor's panel buttons and dialogs. They then check the editor's fields, the canvas
 * size taken from the root view's layout params, and the background drawn alone by renderCanvas.
 * idle runs queued main-looper work; waitFor polls for asynchronous loading.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ApiServerRule;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorLaunch;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.colorpicker.AmbilWarnaDialogV2;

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

/** The editor-wide panels: canvas size and aspect ratio; background colour, picked colour, pattern, gradient. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorCanvasTest {
    /**
     * A stub server with its default data; the pattern catalogue test loads items from it.
     */
    @Rule public ApiServerRule api = new ApiServerRule();
    Application app;
    EditorActivity activity;
    Editor editor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // two colours the user picked before, so they sit in the colour picker's "recently selected" row
        AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(0xFFC80B0B);
        AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(0xFF0482C3);
        activity = EditorLaunch.openOnImage(app, EditorLaunch.picture(true)); // left half red, right half blue
        editor = EditorLaunch.editorOf(activity);
    }

    /**
     * Runs the main looper's queued tasks for up to one second of shadow time.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Polls up to 100 times, about 10 seconds, idling and sleeping between checks. It idles once
     * more before the final assert, so work queued by the last change is also run.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private DialogFragment fragment(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Clicks the view placed just before the bar in its parent, once per time.
     */
    private static void minus(SeekBar bar, int times) {
        ViewGroup parent = (ViewGroup) bar.getParent();
        for (int i = 0; i < times; i++) parent.getChildAt(parent.indexOfChild(bar) - 1).performClick();
    }

    /**
     * Taken from the layout params, which the editor sets directly, rather than from a measured
     * size.
     */
    private Size canvas() {
        ViewGroup.LayoutParams p = editor.rootView.getLayoutParams();
        return new Size(p.width, p.height);
    }

    /** The canvas background as drawn under the layers. */
    private Bitmap renderCanvas() {
        // Draws only the background drawable, stretched to the view's bounds, so layers are left
        // out. With no background the bitmap stays fully transparent.
        View v = editor.layerContainer;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        if (v.getBackground() != null) {
            v.getBackground().setBounds(0, 0, v.getWidth(), v.getHeight());
            v.getBackground().draw(new Canvas(b));
        }
        return b;
    }

    /** An option row of the editor's background popup, opened from the editor's bottom button (0 default, 1 transparent, 2 pattern, 3 gradient, 4 colour, 5 pick). */
    private void backgroundOption(int index) {
        editor.llButtonPanelBackgroundOptionsButton.performClick();
        idle();
        editor.llEditorBackgroundOptionsDialogView.getChildAt(index + 1).performClick(); // below the "current background" row
        idle();
    }

    @Test
    public void widthHeightAndAspectRatioResizeTheCanvas() {
        // The largest canvas size the editor allows, against which ratios and seek bar percentages
        // are checked.
        Size max = editor.getMaxSize();
        editor.llButtonPanelCommonOptionsButton.performClick();
        idle();
        RadioGroup ratios = editor.llEditorCommonOptionsDialogView.findViewById(R.id.sgAspectRatio);
        ratios.findViewWithTag("4:3").performClick();
        idle();
        assertEquals(max.getWidth(), canvas().getWidth());
        // At 4:3 the width is the full maximum and the height is three quarters of it; a maximum
        // width of 1000 gives a canvas of 1000 by 750.
        assertEquals((int) (max.getWidth() * 0.75), canvas().getHeight());
        // The width bar shows 100 because the width is the full maximum.
        assertEquals(100, editor.sbWidth.getProgress());

        ratios.findViewWithTag("3:4").performClick();
        idle();
        Size portrait = canvas();
        // 3:4 means 3 times the height equals 4 times the width; a delta of 8 allows for integer
        // rounding of both sides.
        assertEquals(3 * portrait.getHeight(), 4 * portrait.getWidth(), 8);
        assertTrue(portrait.getWidth() <= max.getWidth() && portrait.getHeight() <= max.getHeight());

        int height = canvas().getHeight();
        minus(editor.sbWidth, 2); // a manual width drops the chosen ratio
        idle();
        // Width follows the bar as an integer percentage of the maximum: progress 90 of a width of
        // 1000 gives 900.
        assertEquals(max.getWidth() * editor.sbWidth.getProgress() / 100, canvas().getWidth());
        assertEquals(height, canvas().getHeight());
        assertNull(editor.selectedAspectRatio);
        // -1 means no ratio button is checked any more.
        assertEquals(-1, ratios.getCheckedRadioButtonId());
        minus(editor.sbHeight, 1);
        idle();
        assertEquals(max.getHeight() * editor.sbHeight.getProgress() / 100, canvas().getHeight());
    }

    @Test
    public void backgroundColourTransparentAndDefault() {
        backgroundOption(4); // colour
        // The recent colour buttons are tagged with their colour value.
        ShadowDialog.getLatestDialog().findViewById(R.id.llRecentlySelectedColors).findViewWithTag(0xFFC80B0B).performClick();
        idle();
        assertEquals(0xFFC80B0B, ((ColorDrawable) editor.layerContainer.getBackground()).getColor());
        assertEquals(0xFFC80B0B, renderCanvas().getPixel(5, 5));

        backgroundOption(1); // transparent
        // Transparent leaves an alpha of 0 in the drawn background.
        assertEquals(0, Color.alpha(renderCanvas().getPixel(5, 5)));
        assertTrue(editor.isTransparentBackground());
        backgroundOption(0); // default
        assertEquals(Color.WHITE, renderCanvas().getPixel(5, 5));
    }

    @Test
    public void colourPickedFromTheEditorImageBecomesTheBackground() {
        backgroundOption(5); // pick colour from editor: a snapshot of the canvas, touched on its red half
        DialogFragment pick = fragment("fragment_pick_color_from_image");
        View image = pick.getDialog().findViewById(R.id.imageView);
        long t = SystemClock.uptimeMillis();
        // A touch 30 pixels left of the snapshot's centre lands on the red half; the positive
        // button confirms the pick.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, image.getWidth() / 2f - 30, image.getHeight() / 2f, 0);
        image.dispatchTouchEvent(down);
        ((AlertDialog) pick.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.RED, editor.backgroundColor);
        assertEquals(Color.RED, renderCanvas().getPixel(5, 5));
    }

    @Test
    public void whitePickedFromTheImageInTheColourDialogBecomesTheBackground() throws Exception {
        // The left/right picture is erased to plain white, so any point picked gives white.
        Bitmap white = EditorLaunch.picture(false);
        white.eraseColor(Color.WHITE);
        activity = EditorLaunch.openOnImage(app, white);
        editor = EditorLaunch.editorOf(activity);
        backgroundOption(1); // transparent first, so white has to come from the pick
        backgroundOption(4); // colour dialog, its "pick colour from editor" button
        // The colour dialog's own button opens the same pick-from-image fragment as the popup's
        // pick option.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPickColorFromEditor).performClick();
        idle();
        DialogFragment pick = fragment("fragment_pick_color_from_image");
        View image = pick.getDialog().findViewById(R.id.imageView);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() / 2f, 0));
        ((AlertDialog) pick.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.WHITE, editor.backgroundColor);
    }

    @Test
    public void patternFromTheCatalogueTilesTheBackground() throws Exception {
        backgroundOption(2);
        DialogFragment patterns = fragment("fragment_select_pattern");
        GridView grid = patterns.getView().findViewById(R.id.gvItems);
        // The catalogue loads asynchronously, so the test waits until the grid has items before
        // clicking the first.
        waitFor(() -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        // Choosing a pattern closes the dialog.
        assertNull(fragment("fragment_select_pattern"));
        assertNotNull(editor.backgroundPattern);
        assertTrue(editor.layerContainer.getBackground() instanceof BitmapDrawable);
        Bitmap tile = ((BitmapDrawable) editor.layerContainer.getBackground()).getBitmap();
        Bitmap drawn = renderCanvas();
        // A point at (tile width + 1, tile height + 1) lies in the second tile diagonally. It
        // matches the first tile's (1, 1) only if the bitmap is repeated at its own size.
        assertEquals(tile.getPixel(1, 1), drawn.getPixel(tile.getWidth() + 1, tile.getHeight() + 1)); // repeated, not stretched
    }

    @Test
    public void gradientFromTheGradientMakerFillsTheBackground() {
        backgroundOption(3);
        DialogFragment gradient = fragment("fragment_create_gradient");
        gradient.getView().findViewById(R.id.imgGradientDirection_TOP_BOTTOM).performClick();
        gradient.getView().findViewById(R.id.llOkButton).performClick();
        idle();
        // A gradient replaces any pattern, so the pattern field is cleared.
        assertNotNull(editor.getBackgroundGradient());
        assertNull(editor.backgroundPattern);
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, editor.getBackgroundGradient().orientation);
        Bitmap drawn = renderCanvas();
        // Top and bottom rows differ while the left and right ends of the top row match, so the
        // colour changes only vertically. Points sit a few pixels inside the edges.
        assertNotEquals(drawn.getPixel(drawn.getWidth() / 2, 2), drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() - 3));
        assertEquals(drawn.getPixel(2, 2), drawn.getPixel(drawn.getWidth() - 3, 2));
    }
}
