/*
 * Exercises the save panel of EditorActivity on a red 400 x 300 JPEG photo created before each
 * test: a JPG/PNG export, an HD export, the watermark rule tied to a number of free exports, and
 * saving a draft. The export helper clicks the export button reached through field(), picks an
 * option in the dialog that appears, waits until the activity finishes, and looks up the saved
 * work in ExportedEditorImagesManager by the id in the result intent. Re-editing and drafts are
 * checked by opening a new EditorActivity on the saved work or the session id and comparing its
 * layers and files with what was saved.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.DefaultWatermarkLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.ImageLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TextLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AddOrEditTextFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.AESHelper;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Exporting a still image to My Works, saving as draft, and reopening both in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the exported pixels are checked
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorExportTest extends EditorTestSupport {
    File photo;

    @Before
    public void aRedPhoto() throws Exception {
        photo = picture("Camera/red.jpg", 400, 300, Color.RED);
    }

    @Test
    public void exportWritesTheImageTheRowTheStickerCopyAndTheEditableConfig() throws Exception {
        // The sticker packs are extracted before the editor opens; the test later expects the
        // export to have written a non-empty WebP file.
        FbbFileSystem.extractStickerPacksFromAssets(app); // the WhatsApp sticker pack set up before
        open(EditorActivity.getIntentToStart(app, photo.getAbsolutePath()));
        addEnglishText("Hello");
        // export returns only after the activity is finishing, so the result code and intent
        // checked below are final.
        ExportedEditorImage exported = export(R.id.llSaveEditor_saveAsJpgOrPngImage);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the new row's id under EXPORTED_EDITOR_IMAGE_ID. The default
        // of 0 means a missing extra would not match a real id.
        assertEquals(exported.getId(), shadowOf(activity).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", 0));
        assertTrue(exported.getUniqueId().startsWith("ei"));
        File image = exported.getOriginalImageFile();
        assertEquals(FbbFileSystem.getExportedImagesDirectory(), image.getParentFile());
        Bitmap pixels = BitmapFactory.decodeFile(image.getAbsolutePath());
        // The saved image must have the same width as the canvas; the HD test covers the larger
        // output.
        assertEquals(editor().getSize().getWidth(), pixels.getWidth());
        assertTrue("the WebP sticker copy", exported.getWebpImageFile().length() > 0);
        // Called with -1, the manager must return exactly one row after one export.
        assertEquals(1, ExportedEditorImagesManager.getInstance(app).getAllExportedEditorImages(-1).size());

        // Each work has a folder named after its numeric id inside the exported-images directory.
        // uniqueId.dat holds the ei-prefixed id as UTF-8 text. config.dat is decrypted with the id
        // as a string and the file itself before it is parsed as JSON.
        File folder = new File(FbbFileSystem.getExportedImagesDirectory(), String.valueOf(exported.getId()));
        assertEquals(exported.getUniqueId(), new String(java.nio.file.Files.readAllBytes(new File(folder, "uniqueId.dat").toPath()), "UTF-8").trim());
        JSONObject config = new JSONObject(AESHelper.doDecryption(new String(java.nio.file.Files.readAllBytes(new File(folder, "config.dat").toPath()), "UTF-8"), exported.getId() + "", new File(folder, "config.dat")));
        assertEquals(2, config.getJSONArray("layers").length());

        // re-edit: the editor comes back with the layers, and its export replaces the same My Works item
        open(EditorActivity.getIntentToStart(app, exported));
        // The reopened editor's image layer points inside the work's folder, so re-editing does
        // not depend on the original photo file. A second export must keep the same id and leave
        // one row, which means the same item is replaced.
        assertEquals("Hello", layers(TextLayer.class).get(0).getTextContentInUnicode());
        assertTrue("the work keeps its own copy of the picture", layers(ImageLayer.class).get(0).getFilePath().startsWith(folder.getAbsolutePath()));
        ExportedEditorImage again = export(R.id.llSaveEditor_saveAsJpgOrPngImage);
        assertEquals(exported.getId(), again.getId());
        assertEquals(1, ExportedEditorImagesManager.getInstance(app).getAllExportedEditorImages(-1).size());
    }

    @Test
    public void hdExportIsLargerThanTheCanvas() throws Exception {
        // The canvas width is read before exporting, because export leaves the activity finishing.
        // The HD output only has to be strictly wider than it, and the assertion message shows
        // both numbers.
        open(EditorActivity.getIntentToStart(app, photo.getAbsolutePath()));
        int canvasWidth = editor().getSize().getWidth();
        Bitmap hd = BitmapFactory.decodeFile(export(R.id.llSaveEditor_saveAsJpgOrPngImageHD).getOriginalImageFile().getAbsolutePath());
        assertTrue(hd.getWidth() + " > " + canvasWidth, hd.getWidth() > canvasWidth);
    }

    /** The default watermark: not drawn during the trial of the first exports, drawn once it is over. */
    @Test
    public void defaultWatermarkIsDrawnOnlyAfterTheTrial() throws Exception {
        // With the default threshold the watermark layer exists but is hidden, and every pixel of
        // the export must stay under notRedPixels' threshold.
        open(EditorActivity.getIntentToStart(app, photo.getAbsolutePath()));
        assertTrue(layers(DefaultWatermarkLayer.class).get(0).isHidden());
        assertEquals("trial export is all photo", 0, notRedPixels(export(R.id.llSaveEditor_saveAsJpgOrPngImage)));

        // After the threshold is set to 1, static state is reset so that the reopened editor
        // applies the new value. Its watermark layer must be visible, and more than 100 non-red
        // pixels are required in the export.
        Editor.setMinExportedImagesToShowWatermark(app, 1); // the server's number of free exports
        startAsAFreshProcessForTest();
        open(EditorActivity.getIntentToStart(app, photo.getAbsolutePath()));
        assertFalse(layers(DefaultWatermarkLayer.class).get(0).isHidden());
        assertTrue("the watermark is drawn", notRedPixels(export(R.id.llSaveEditor_saveAsJpgOrPngImage)) > 100);
    }

    @Test
    public void saveAsDraftAndReopenIt() throws Exception {
        open(EditorActivity.getIntentToStart(app, photo.getAbsolutePath()));
        addEnglishText("Draft");
        // The session id is read by reflection before saving, because the draft folder under
        // getDraftWorksDirectory is named after it.
        long session = field(editor(), "sessionId");
        // Saving as a draft does not finish the activity, so this test waits for config.dat
        // instead of using export().
        exportDialog().findViewById(R.id.llSaveEditor_saveAsTemplate).performClick();
        File draft = new File(FbbFileSystem.getDraftWorksDirectory(), String.valueOf(session));
        waitFor("the draft", () -> new File(draft, "config.dat").exists());
        assertFalse("the editor stays open", activity.isFinishing());
        // The preview file name comes from passing editor.png through
        // changeFileExtensionToEditorAsset, so the test follows whatever extension that helper
        // returns.
        assertTrue("the preview beside the config", new File(draft, com.alvolor.boilerplate.media.FileIconLoader.changeFileExtensionToEditorAsset("editor.png")).length() > 0);

        // Reopening by session id must restore the text and an image layer copied into the draft
        // folder. Pixel (10, 10) is checked with loose bounds to allow for JPEG rounding of the
        // red.
        open(EditorActivity.getIntentToStart(app, session));
        assertEquals("Draft", layers(TextLayer.class).get(0).getTextContentInUnicode());
        ImageLayer restored = layers(ImageLayer.class).get(0);
        assertTrue("the draft keeps its own copy of the picture", restored.getFilePath().startsWith(draft.getAbsolutePath()));
        int pixel = BitmapFactory.decodeFile(restored.getFilePath()).getPixel(10, 10);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 20);
    }

    // ------------------------------------------------------------------ helpers

    private Dialog exportDialog() {
        // After the click, a 200 ms idle lets the dialog show. ShadowDialog.getLatestDialog
        // returns the most recently created dialog, which must be showing.
        View exportButton = field(editor(), "llButtonPanelExportButton");
        exportButton.performClick();
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Waits on isFinishing, so only options that end the activity can use this helper; saving a
     * draft is handled separately.
     */
    private ExportedEditorImage export(int optionId) {
        exportDialog().findViewById(optionId).performClick();
        waitFor("the export", activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull("exported", result);
        return ExportedEditorImagesManager.getInstance(app).getExportedEditorImageFromId(result.getLongExtra("EXPORTED_EDITOR_IMAGE_ID", 0));
    }

    private void addEnglishText(String text) {
        // Follows the user's path: the + button, then Add Text, then typing into etTextContent and
        // pressing Insert. waitFor expects exactly one text layer, so the helper suits a canvas
        // with no text yet, and the final idle lets the editor settle after the layer appears.
        activity.findViewById(R.id.llAddNewLayer).performClick();
        idle(300);
        activity.findViewById(R.id.llAddText).performClick();
        idle(300);
        AddOrEditTextFragment screen = (AddOrEditTextFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flAddOrEditTextFragmentContainer);
        EditText field = screen.etTextContent;
        field.setText(text);
        screen.getView().findViewById(R.id.llInsertButton).performClick();
        waitFor("the text layer", () -> layers(TextLayer.class).size() == 1);
        idle(700);
    }

    /**
     * Scores each pixel by its distance from pure red as (255 - r) + g + b, and counts it when the
     * score is above 60. For example, (230, 20, 20) scores 65 and counts, while (250, 10, 10)
     * scores 25 and does not. Every pixel is scanned, row by row.
     */
    private static int notRedPixels(ExportedEditorImage exported) {
        Bitmap bitmap = BitmapFactory.decodeFile(exported.getOriginalImageFile().getAbsolutePath());
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (255 - Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 60) count++;
            }
        return count;
    }
}
