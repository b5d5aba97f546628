/*
 * Robolectric tests of the editor's animation features: layer ordering, presets, preview playback,
 * GIF and MP4 export, and the server switches for those exports. Each test opens EditorActivity on
 * a picture whose image layer is animatable layer 0, with a local API server rule in place. The
 * helpers drive time in two ways. idle and advance move the main looper's clock, while runUntil
 * also sleeps in real time for the background render. Exports are checked by the result intent's
 * EXPORTED_EDITOR_IMAGE_ID, the stored file's name, and pixel or byte values read from that file.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ApiServerRule;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorLaunch;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.CustomEditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;

import java.io.File;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Animation order, presets and preview, and the animated exports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorAnimationExportTest {
    @Rule public ApiServerRule api = new ApiServerRule();
    Application app;
    EditorActivity activity;
    Editor editor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = EditorLaunch.openOnImage(app, EditorLaunch.picture(false));
        editor = EditorLaunch.editorOf(activity);
    }

    private static void idle() {
        // One second of the main looper's clock, enough for each click's work to settle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Runs the main looper in small real-time steps (the render thread sleeps between frames), for at most a minute. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // A deadline of 60,000 ms. Each pass advances the looper 50 ms and sleeps 20 ms of real
        // time so the render thread can progress. A final idle flushes results, and the assertion
        // fails with "timed out" if the condition never held.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Moves the clock frame by frame. */
    private static void advance(long millis) {
        // Steps the clock in 20 ms ticks, rounding up. For 50 ms, ticks start at t = 0, 20 and 40,
        // which moves the clock 60 ms.
        for (long t = 0; t < millis; t += 20) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private Dialog openExportDialog() {
        // The export options open as a dialog, which is taken as the latest dialog shown.
        editor.llButtonPanelExportButton.performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** A second animatable layer, typed in the add-layer drawer's "Add Text" screen. */
    private TextLayer addText(String text) {
        activity.findViewById(R.id.llAddText).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.etTextContent)).setText(text);
        activity.findViewById(R.id.llInsertButton).performClick();
        idle();
        // The inserted text becomes animatable layer 1, behind the image at index 0.
        editor.clearSelectedLayer();
        return (TextLayer) editor.getAnimatableLayers().get(1);
    }

    /** Drags the first row of the animation order list below the second by its handle. */
    private void dragFirstRowDown() {
        RecyclerView list = activity.findViewById(R.id.rvAnimationOrder);
        View row = list.getChildAt(0);
        View handle = row.findViewById(R.id.imgAnimationOrderDragHandle);
        int[] h = new int[2], l = new int[2];
        handle.getLocationInWindow(h);
        list.getLocationInWindow(l);
        // Both locations are in window coordinates. Subtracting the list's location and adding
        // half the handle gives the handle's centre in the list's own coordinates.
        float x = h[0] - l[0] + handle.getWidth() / 2f, y = h[1] - l[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 30 ms apart, carry the touch 1.5 row heights down. A 100 px row moves by
            // 15, 30 and so on up to 150 px, and the release happens at t + 400 ms.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 1.5f * i / 10, 0));
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.5f, 0));
        idle();
    }

    @Test
    public void animationOrderDraggedAndDoneSetsWhichLayerEntersFirst() {
        TextLayer text = addText("Hello");
        ImageLayer image = (ImageLayer) editor.getAnimatableLayers().get(0);
        editor.llButtonPanelAnimationOrderButton.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAnimationOrderContainer).getVisibility());
        // the first preset, "Fade In One By One", orders the layers as they are stacked
        assertEquals("Fade In One By One", editor.getSelectedEditorAnimationPreset().getFriendlyName());
        // Layers are spaced by 10 in stacking order: the image gets 0 and the text 10.
        assertEquals(0, image.getAnimationIndex());
        assertEquals(10, text.getAnimationIndex());

        dragFirstRowDown();
        // Any drag switches to a custom preset. Done then applies the dragged order, swapping the
        // two indices.
        assertTrue(editor.getSelectedEditorAnimationPreset() instanceof CustomEditorAnimationPreset);
        activity.findViewById(R.id.llSetAnimationOrderDoneButton).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.llAnimationOrderContainer).getVisibility());
        assertEquals(0, text.getAnimationIndex());
        assertEquals(10, image.getAnimationIndex());

        // a drag that is cancelled changes nothing
        editor.llButtonPanelAnimationOrderButton.performClick();
        idle();
        dragFirstRowDown();
        activity.findViewById(R.id.llSetAnimationOrderCancelButton).performClick();
        idle();
        assertEquals(0, text.getAnimationIndex());
        assertEquals(10, image.getAnimationIndex());
    }

    @Test
    public void previewPlaysTheLayersOneByOneWhileTouchesAreBlocked() {
        ShadowChoreographer.setPaused(true); // frames only as the clock moves, as on a device
        TextLayer text = addText("Hello");
        ImageLayer image = (ImageLayer) editor.getAnimatableLayers().get(0);
        editor.llButtonPanelAnimationOrderButton.performClick(); // the order screen applies "Fade In One By One"
        idle();
        activity.findViewById(R.id.llSetAnimationOrderDoneButton).performClick();
        idle();
        editor.llButtonPanelAnimationPreviewButton.performClick();
        View blocker = activity.findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations);
        // The total duration comes from the selected preset, so the checkpoints scale with it. 30%
        // of the way in, the first layer has started and the second has not.
        long total = editor.getSelectedEditorAnimationPreset().calculateTotalAnimationDuration();
        advance(total * 3 / 10); // the image is fading in, the text waits
        assertEquals(View.VISIBLE, blocker.getVisibility());
        assertTrue(image.getRootView().getAlpha() > 0f);
        assertEquals(0f, text.getRootView().getAlpha(), 0.001f);

        // A further full duration passes the end, so the blocker is gone and both layers are fully
        // opaque.
        advance(total);
        assertEquals(View.GONE, blocker.getVisibility());
        assertEquals(1f, image.getRootView().getAlpha(), 0.001f);
        assertEquals(1f, text.getRootView().getAlpha(), 0.001f);
    }

    @Test
    public void gifExportRendersTheAnimationIntoMyWorks() throws Exception {
        ShadowChoreographer.setPaused(true);
        Dialog export = openExportDialog();
        // the shipped switches: GIF on, MP4 off
        assertEquals(View.VISIBLE, export.findViewById(R.id.llSaveEditor_saveAsGifImage).getVisibility());
        assertEquals(View.GONE, export.findViewById(R.id.llSaveEditor_saveAsMp4Video).getVisibility());
        export.findViewById(R.id.llSaveEditor_saveAsGifImage).performClick();
        // Export finishes the activity. The result intent carries the new My Works row's id, from
        // which the file is found.
        runUntil(activity::isFinishing);

        long id = shadowOf(activity).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);
        ExportedEditorImage work = ExportedEditorImagesManager.getInstance(app).getExportedEditorImageFromId(id);
        File gif = work.getOriginalImageFile();
        assertTrue(gif.getName(), gif.getName().startsWith("eigif") && gif.getName().endsWith(".gif"));
        // The javax.imageio GIF reader. getNumImages(true) scans the whole file to count frames,
        // and more than two are required.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            int frames = reader.getNumImages(true);
            assertTrue("frames " + frames, frames > 2);
            // the last frame goes first too (the still a viewer shows); the capture starts on the white canvas
            java.awt.image.BufferedImage cover = reader.read(0), first = reader.read(1), last = reader.read(frames - 1);
            int w = first.getWidth(), h = first.getHeight();
            // Compares the centre pixel of frame 0 with that of the last frame.
            assertEquals(last.getRGB(w / 2, h / 2), cover.getRGB(w / 2, h / 2));
            // The low byte of an RGB int is blue, so a value above 200 here reads as the white
            // canvas, not the image.
            assertTrue(Integer.toHexString(first.getRGB(w / 2, h / 2)), (first.getRGB(w / 2, h / 2) & 0xFF) > 200);
            int end = last.getRGB(w / 2, h / 2);
            assertTrue(Integer.toHexString(end), (end >> 16 & 0xFF) > 200 && (end & 0xFF) < 60); // ends on the red image
        } finally {
            // Dispose releases the reader even when an assertion fails.
            reader.dispose();
        }
    }

    @Test
    public void serverSwitchesDecideWhichAnimatedExportsAreOffered() {
        // the setters TrendingWorksManager calls with profileData's isExportAsGifEnabled / isExportAsMp4Enabled
        Editor.setIsExportAsGifEnabled(app, false);
        Editor.setIsExportAsMp4Enabled(app, true);
        Dialog export = openExportDialog();
        assertEquals(View.GONE, export.findViewById(R.id.llSaveEditor_saveAsGifImage).getVisibility());
        assertEquals(View.VISIBLE, export.findViewById(R.id.llSaveEditor_saveAsMp4Video).getVisibility());
    }

    @Test
    public void mp4ExportEncodesTheAnimationFramesIntoMyWorks() throws Exception {
        ShadowChoreographer.setPaused(true);
        Editor.setIsExportAsMp4Enabled(app, true);
        openExportDialog().findViewById(R.id.llSaveEditor_saveAsMp4Video).performClick();
        runUntil(activity::isFinishing);

        long id = shadowOf(activity).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);
        ExportedEditorImage work = ExportedEditorImagesManager.getInstance(app).getExportedEditorImageFromId(id);
        File mp4 = work.getOriginalImageFile();
        assertTrue(mp4.getName(), work.hasVideoMp4() && mp4.getName().startsWith("eimp4") && mp4.getName().endsWith(".mp4"));
        byte[] video = java.nio.file.Files.readAllBytes(mp4.toPath());
        // One YUV 4:2:0 frame is a full Y plane plus two quarter-size chroma planes, so w*h*3/2
        // bytes. A 100 by 100 image gives 15,000 bytes, and the file must hold a whole number of
        // more than two such frames.
        int frameSize = work.getImageSize().width * work.getImageSize().height * 3 / 2;
        assertTrue(video.length + " / " + frameSize, video.length % frameSize == 0 && video.length / frameSize > 2);
        // the capture starts on the white canvas (Y near 235) and the last frame, written twice, is the red image (Y 81)
        assertTrue("first Y " + (video[0] & 0xFF), (video[0] & 0xFF) > 200);
        // video.length - frameSize is the start of the last frame, so this reads its first Y
        // value, allowing a tolerance of 2.
        assertEquals(81, video[video.length - frameSize] & 0xFF, 2);
    }
}
