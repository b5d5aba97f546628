/*
 * Checks when each layer of the editor appears under animation presets, stepping the main looper
 * frame by frame. Setup opens the editor on a blank 200x100 PNG and adds two image layers from the
 * same file, giving three animatable layers. The first test runs Fade In One By One with the
 * middle layer at double speed and samples alphas at set times, then switches to Zoom In played
 * all at once and stops it. The second round-trips a preset through JSON, checks reverse ordering
 * and the fallback for an unknown name, and checks that the capture interval is kept apart for GIF
 * and MP4.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorLaunch;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.ImageLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** When each layer of the editor enters under an animation preset, as the preview and the GIF/MP4 capture run it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorAnimationPresetTest {
    private Application app;
    private Editor editor;
    private ArrayList<Layer> layers;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.freshApp();
        File image = new File(app.getCacheDir(), "base.png");
        // A transparent ARGB bitmap is enough, since the tests only read the layers' view
        // properties.
        FbbUtils.saveBitmapToFile(image, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG, 100);
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, EditorLaunch.withBaseImage(app, image.getAbsolutePath())).setup().get();
        ShadowLooper.idleMainLooper();
        editor = EditorLaunch.editorOf(activity);
        editor.addLayer(new ImageLayer(editor, image.getAbsolutePath(), activity));
        editor.addLayer(new ImageLayer(editor, image.getAbsolutePath(), activity));
        // Lets the added layers finish attaching before the animatable list is read.
        ShadowLooper.idleMainLooper();
        layers = editor.getAnimatableLayers();
        assertEquals("the base image and two added layers; the watermark does not animate", 3, layers.size());
    }

    /**
     * Looks a preset up by friendly name; a name with no match fails the test, with that name as
     * the message.
     */
    private static EditorAnimationPreset preset(Editor editor, String name) {
        for (EditorAnimationPreset preset : EditorAnimationPreset.getAllAvailableEditorAnimationPresets(editor)) {
            if (preset.getFriendlyName().equals(name)) return preset;
        }
        throw new AssertionError(name);
    }

    /** Runs the next milliseconds of animation frames one by one (idling the looper would run them to the end). */
    private static void runFrames(long millis) {
        // Robolectric's paused looper runs delayed frame callbacks only when asked, so each task
        // is run on its own.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        // Stops when time reaches end, when nothing is queued (a zero next-task time), or when the
        // next task is due after end, so a later call picks up where this one stopped.
        while (SystemClock.uptimeMillis() < end && !looper.getNextScheduledTaskTime().isZero()
                && looper.getNextScheduledTaskTime().toMillis() <= end) {
            looper.runOneTask();
        }
    }

    private static float alpha(Layer layer) {
        return layer.getRootView().getAlpha();
    }

    @Test
    public void oneByOneRunsTheLayersInTurnAndAllAtOnceTogether() throws Exception {
        EditorAnimationPreset oneByOne = preset(editor, "Fade In One By One");
        oneByOne.setAnimationOrderToAllLayers();
        oneByOne.setAnimationToAllLayers(true);
        ArrayList<Layer> ordered = editor.getAnimatableLayers();
        assertEquals(layers, ordered);
        ordered.get(1).getSelectedAnimation().setSpeed(2);
        // One by one adds the layers' durations; speed 2 halves the middle layer's 1000 ms to 500,
        // giving 2500.
        assertEquals(1000 + 500 + 1000, oneByOne.calculateTotalAnimationDuration());

        oneByOne.beginLayerAnimations(false);
        // beginLayerAnimations applies the start state at once, before any frame runs.
        for (Layer layer : ordered) assertEquals(0f, alpha(layer), 0f);
        // At 1250 ms layer 0 (0–1000) is done, layer 1 (1000–1500) is half way and layer 2 (from
        // 1500) has not begun.
        runFrames(1250);
        assertEquals(1f, alpha(ordered.get(0)), 0f);
        assertTrue("the fast second layer is half way", alpha(ordered.get(1)) > 0.1f && alpha(ordered.get(1)) < 0.9f);
        assertEquals(0f, alpha(ordered.get(2)), 0f);
        // At 2000 ms layer 1 has ended and layer 2 is 500 ms into its 1000.
        runFrames(750);
        assertEquals(1f, alpha(ordered.get(1)), 0f);
        assertTrue(alpha(ordered.get(2)) > 0.1f && alpha(ordered.get(2)) < 0.9f);
        // At 2600 ms every layer is past the 2500 ms total.
        runFrames(600);
        for (Layer layer : ordered) assertEquals(1f, alpha(layer), 0f);

        // a changed speed is carried over to the next preset's animations
        EditorAnimationPreset allAtOnce = preset(editor, "Zoom In One By One");
        allAtOnce.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.ALL_AT_ONCE);
        allAtOnce.setAnimationOrderToAllLayers();
        allAtOnce.setAnimationToAllLayers(true);
        assertTrue(layers.get(1).getSelectedAnimation() instanceof LayerAnimation.ZoomIn);
        // All at once the total is the longest layer, 1000 ms, since the 500 ms middle layer runs
        // alongside.
        assertEquals(1000, allAtOnce.calculateTotalAnimationDuration());
        allAtOnce.beginLayerAnimations(false);
        runFrames(600);
        // After 600 ms only the 500 ms middle layer has reached full scale.
        assertEquals(1f, layers.get(1).getRootView().getScaleX(), 0f);
        assertTrue(layers.get(0).getRootView().getScaleX() < 1f && layers.get(2).getRootView().getScaleX() < 1f);
        // Stopping returns every layer to scale 1, including those cut off part way.
        allAtOnce.stopLayerAnimations();
        for (Layer layer : layers) assertEquals(1f, layer.getRootView().getScaleX(), 0f);
    }

    @Test
    public void theChosenPresetAndTheCaptureIntervalAreKept() throws Exception {
        EditorAnimationPreset chosen = preset(editor, "Slide In One By One");
        chosen.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.IN_REVERSE_ORDER_OF_LAYERS);
        // Restored from the string form, as the app stores it, not from the live object.
        EditorAnimationPreset restored = EditorAnimationPreset.from(editor, new JSONObject(chosen.toJsonObject().toString()));
        assertEquals(chosen.toJsonObject().toString(), restored.toJsonObject().toString());
        restored.setAnimationOrderToAllLayers();
        // Reverse order of layers puts the last-added layer first.
        assertEquals(layers.get(2), editor.getAnimatableLayers().get(0));
        // A name matching no preset falls back to Fade In One By One.
        assertEquals("Fade In One By One", EditorAnimationPreset.from(editor, new JSONObject().put("friendlyName", "gone")).getFriendlyName());

        // the server tunes the interval between captured frames, separately for GIF and MP4
        assertEquals(40, restored.getSleepTimeoutForMainWhileLoop(app, true));
        // Setting the GIF interval leaves the MP4 one at its default, as the next assertion
        // checks.
        EditorAnimationPreset.setSleepTimeoutForMainWhileLoop_Gif(app, 65);
        assertEquals(65, restored.getSleepTimeoutForMainWhileLoop(app, true));
        assertEquals(40, restored.getSleepTimeoutForMainWhileLoop(app, false));
    }
}
