/*
 * Opens EditorActivity through each getIntentToStart overload and checks the canvas and layers
 * that result. Presets and collage layout types fix the canvas ratio and the slot positions. A
 * base image becomes the first layer, a downloaded template, quote category or clip-art category
 * opens with its content or picker, and passed text fills the add-text screen. Each test builds an
 * intent and hands it to the inherited open helper, which waits for activity.editor, then reads
 * editor() and layers(type). Tests that need a catalogue first run the real fetch against the
 * ApiServerRule server and poll with waitFor before opening the editor, because the managers fill
 * their caches asynchronously.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.QuotesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.ImageLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TextLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AddOrEditTextFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TemplateCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers.ConnectivityChangedBroadcastReceiver;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.LocaleTransliterator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The editor opened in each form EditorActivity.getIntentToStart offers (drafts and re-edits: EditorExportTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorActivityTest extends EditorTestSupport {

    @Test
    public void layoutPresetsSizeTheCanvas() {
        // A square preset must give equal width and height. With no layer added by the user, the
        // layers list holds a single entry and the no-layers placeholder container stays visible.
        open(EditorActivity.getIntentToStart(app, EditorLayoutPreset.BASIC_IMAGE_SQUARE));
        assertEquals(editor().getSize().getWidth(), editor().getSize().getHeight());
        assertEquals("only the default watermark", 1, editor().getLayers().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flNoLayersAddedYetContainer).getVisibility());

        // open replaces the activity and controller fields, so editor() now reads the new canvas.
        // Portrait is checked as a 3:4 width-to-height ratio within 1%, e.g. 360 wide needs about
        // 480 high.
        open(EditorActivity.getIntentToStart(app, EditorLayoutPreset.BASIC_IMAGE_PORTRAIT));
        assertEquals(0.75, editor().getSize().getWidth() / (double) editor().getSize().getHeight(), 0.01);
    }

    @Test
    public void collageLayoutTypesSplitTheCanvasIntoImageSlots() {
        // P_1X_1X_1X stacks three full-width slots. Slot i is expected at y = i * (height / 3)
        // with integer division, e.g. a 480-high canvas gives 0, 160 and 320.
        open(EditorActivity.getIntentToStart(app, Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P_1X_1X_1X));
        List<ImageLayer> slots = layers(ImageLayer.class);
        assertEquals(3, slots.size());
        int third = editor().getSize().getHeight() / 3;
        assertEquals(new Point(0, 0), slots.get(0).getPosition());
        assertEquals(new Point(0, third), slots.get(1).getPosition());
        assertEquals(new Point(0, 2 * third), slots.get(2).getPosition());

        // L_2X puts two slots side by side on a 4:3 landscape canvas. The second slot starts at
        // half the width, integer-divided, e.g. 480 wide puts it at x = 240.
        open(EditorActivity.getIntentToStart(app, Editor.EditorSizeType.LANDSCAPE, Editor.EditorLayoutType.L_2X));
        slots = layers(ImageLayer.class);
        assertEquals(2, slots.size());
        assertEquals(0.75, editor().getSize().getHeight() / (double) editor().getSize().getWidth(), 0.01);
        assertEquals(new Point(editor().getSize().getWidth() / 2, 0), slots.get(1).getPosition());
    }

    @Test
    public void baseImageBecomesTheFirstLayerAndSetsTheCanvasShape() throws Exception {
        // A 400 x 200 picture has a 2:1 ratio, which the canvas must copy within 2%. The base
        // layer must then span the whole canvas size.
        File photo = picture("shared/photo.jpg", 400, 200, Color.RED);
        open(EditorActivity.getIntentToStart(app, photo.getAbsolutePath()));
        ImageLayer base = layers(ImageLayer.class).get(0);
        assertEquals(photo.getAbsolutePath(), base.getFilePath());
        assertEquals(2.0, editor().getSize().getWidth() / (double) editor().getSize().getHeight(), 0.02);
        assertEquals(editor().getSize(), base.getSize());

        // A file name in the same folder that was never written exercises the fallback: opening
        // must still succeed, just with no image layer.
        open(EditorActivity.getIntentToStart(app, new File(photo.getParent(), "gone.jpg").getAbsolutePath()));
        assertTrue("an unreadable picture falls back to an empty portrait canvas", layers(ImageLayer.class).isEmpty());
    }

    @Test
    public void serverTemplateOpensWithItsLayers() {
        // Runs the app's sync so that TemplatesManager receives its catalogue. The wait also
        // requires the first category's archive URL to start with http before the download is
        // attempted.
        ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(app, false, null); // as the app does on start
        TemplatesManager templates = TemplatesManager.getInstance(app);
        waitFor("the templates catalogue", () -> templates.getTemplateCategories().size() > 0 && templates.getTemplateCategories().get(0).getArchiveToDownloadUrl().startsWith("http"));
        TemplateCategory category = templates.getTemplateCategories().get(0);
        // A one-element array lets the anonymous listener set a flag that the waitFor lambda
        // reads. An error callback calls fail with the reported message.
        boolean[] done = {false};
        category.downloadArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
            public void onDownloadAndExtractArchiveSuccess() {
                done[0] = true;
            }

            public void onDownloadAndExtractArchiveProgress(int progress) {
            }

            public void onDownloadAndExtractArchiveError(String error) {
                fail(error);
            }
        });
        waitFor("the template archive", () -> done[0]);
        // After extraction the templates are loaded from disk, so getTemplate can find the one
        // named hello_card.
        category.loadTemplatesFromDisk();

        // The first text layer and a 3:4 canvas together show that the editor took both its layers
        // and its size from the template.
        open(EditorActivity.getIntentToStart(app, category.getTemplate("hello_card")));
        TextLayer hello = layers(TextLayer.class).get(0);
        assertEquals("Hello", hello.getTextContentInUnicode());
        assertEquals(0.75, editor().getSize().getWidth() / (double) editor().getSize().getHeight(), 0.01);
    }

    @Test
    public void quoteCategoryOpensTheQuotePickerOnThatCategory() {
        // QuotesManager is created asynchronously, so the test waits for the shared instance
        // before asking for categories. The error listener is empty, so a failed fetch shows only
        // as the fetched flag never being set.
        QuotesManager.initSharedInstanceAsync(app, () -> {});
        waitFor("the quotes manager", QuotesManager::hasSharedInstance);
        boolean[] fetched = {false};
        QuotesManager.getInstance(app).getLatestQuoteCategoriesFromServerIfRequired(new QuotesManager.GetAllQuoteCategoriesListener() {
            public void onGetAllQuoteCategoriesSuccessful(ArrayList<QuoteCategory> categories) {
                fetched[0] = true;
            }

            public void onGetAllQuoteCategoriesError(String error) {
            }
        });
        waitFor("the quotes catalogue", () -> fetched[0]);
        // Category id 2 is read from the cache that this fetch filled. Its picker must list
        // exactly one quote.
        QuoteCategory friendship = QuotesManager.getInstance(app).getQuoteCategoryFromCache(2);

        open(EditorActivity.getIntentToStart(app, Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P, friendship));
        DialogFragment picker = waitForFragment("fragment_select_quote");
        GridView quotes = picker.getView().findViewById(R.id.gvItems);
        assertEquals(1, quotes.getAdapter().getCount());
        // Tapping the single quote, then idling, lets the editor insert it as the first text
        // layer.
        EditorLayersTest.tapItem(quotes, 0);
        idle(300);
        assertEquals("A friend in need is a friend indeed", layers(TextLayer.class).get(0).getTextContentInUnicode());
    }

    @Test
    public void clipArtCategoryOpensThePickerAndDownloadsThatCategory() {
        // Once the catalogue has arrived, category 1 is passed to the editor. The picker itself
        // fetches that category's archive, so the test waits for its grid to reach two items
        // before checking isDownloaded and the header name.
        ClipArtsManager clipArts = ClipArtsManager.getInstance(app);
        boolean[] fetched = {false};
        clipArts.getLatestClipArtDataFromServerIfRequired(true, new ClipArtsManager.GetAllClipArtsDataListener() {
            public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> categories) {
                fetched[0] = true;
            }

            public void onGetAllClipArtsDataError(String error) {
            }
        });
        waitFor("the clip-art catalogue", () -> fetched[0]);
        ClipArtCategory smileys = clipArts.getClipArtCategory(1);

        open(EditorActivity.getIntentToStart(app, Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P, smileys));
        DialogFragment picker = waitForFragment("fragment_select_clip_art");
        GridView items = picker.getView().findViewById(R.id.gvClipArts);
        waitFor("the Smileys archive", () -> items.getAdapter().getCount() == 2);
        assertTrue(clipArts.getClipArtCategory(1).isDownloaded());
        assertEquals("Smileys", ((TextView) picker.getView().findViewById(R.id.tvHeaderDisplayName)).getText().toString());
    }

    @Test
    public void processTextFillsTheAddTextScreen() throws Exception {
        // Spaces around the passed text must be trimmed in the add-text field, and the add-text
        // container must already be visible on open.
        open(EditorActivity.getIntentToStart(app, Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P, "  hello there  ", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flAddOrEditTextFragmentContainer).getVisibility());
        assertEquals("hello there", addTextScreen().etTextContent.getText().toString());

        // For the transliterating variant, the request URL is pointed at the test server and the
        // service is taught one mapping. The expected field text is the transliterated word
        // followed by a trailing space.
        LocaleTransliterator.setTransliterationRequestUrl(app, api.server.getRoot() + "/inputtools/request");
        EditorLayersTest.teachTransliterationService(api, "namaskaram", "നമസ്കാരം");
        open(EditorActivity.getIntentToStart(app, Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P, "namaskaram", true));
        waitFor("the transliterated text", () -> addTextScreen().etTextContent.getText().toString().equals("നമസ്കാരം "));
    }

    /**
     * Finds the fragment by its container id, so it returns whichever fragment currently fills
     * that container, or null.
     */
    private AddOrEditTextFragment addTextScreen() {
        return (AddOrEditTextFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flAddOrEditTextFragmentContainer);
    }
}
