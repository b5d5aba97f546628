/*
 * Exercises each way of adding a layer to the editor, and then editing layers, by driving the real
 * EditorActivity views under Robolectric. Before every test, openSquareCanvas empties the static
 * gallery image list, registers its content provider under the MediaStore authority and opens a
 * square editor, so pictures a test adds become the gallery's images. Tests go through the add
 * drawer, wait for the named dialog fragment and tap its items with tapItem, which first measures
 * and lays out the list so its rows exist. drag feeds one DOWN, five MOVE and one UP event, while
 * call and field reach private members by reflection. Results are read back from the editor's
 * layer list by layer type.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.QuotesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TaggedImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.BackgroundFrameLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.CharacterLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.ClipArtLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.DefaultWatermarkLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.ImageLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.PencilSketchLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TaggedImageLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TextLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.WatermarkLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.WebLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AddOrEditTextFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.LayerAnimation;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteItem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.LocaleTransliterator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The layout qualifiers fix the screen at 360×640 dp and xhdpi, so sizes and drag distances in
 * pixels are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorLayersTest extends EditorTestSupport {

    @Before
    public void openSquareCanvas() {
        // IMAGES is static, so it is cleared before each test; otherwise pictures added by an
        // earlier test would still be listed in the picker.
        MediaStoreStandIn.IMAGES.clear();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Each test starts on a square basic-image canvas; a test that needs another canvas calls
        // open again.
        open(EditorActivity.getIntentToStart(app, EditorLayoutPreset.BASIC_IMAGE_SQUARE));
    }

    /** Adding text: typed in English letters, transliterated by the input-tools service, converted to the legacy font's ASCII. */
    @Test
    public void addTextTransliteratesAndConvertsToAscii() throws Exception {
        // Teaches the server one word and points the transliterator at the server's request path,
        // so typing that word can be answered.
        teachTransliterationService(api, "malayalam", "മലയാളം");
        LocaleTransliterator.setTransliterationRequestUrl(app, api.server.getRoot() + "/inputtools/request");

        addFromDrawer(R.id.llAddText);
        AddOrEditTextFragment fragment = (AddOrEditTextFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flAddOrEditTextFragmentContainer);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flAddOrEditTextFragmentContainer).getVisibility());
        EditText text = fragment.etTextContent;
        // Typed key by key with a trailing space; the wait below passes once the field contains
        // the Malayalam word from the server.
        type(text, "malayalam ");
        waitFor("transliteration", () -> text.getText().toString().contains("മലയാളം"));

        fragment.getView().findViewById(R.id.llInsertButton).performClick();
        waitFor("the text layer", () -> layers(TextLayer.class).size() == 1);
        TextLayer layer = layers(TextLayer.class).get(0);
        // The layer keeps both forms: the Unicode text and the ASCII form for the legacy font.
        assertEquals("മലയാളം", layer.getTextContentInUnicode());
        assertEquals("aebmfw", layer.getTextContentInAscii()); // the converter page's output
        assertEquals(View.GONE, activity.findViewById(R.id.flAddOrEditTextFragmentContainer).getVisibility());
        idle(300);
        // After the idle, the inserted layer is the editor's selected layer.
        assertSame("the new layer is selected", layer, editor().getSelectedLayer());

        addFromDrawer(R.id.llAddText); // typed in Malayalam
        // Reuses the fragment reference from the first add, so this relies on the drawer showing
        // the same fragment instance again.
        type(fragment.etTextContent, "കേരളം");
        fragment.getView().findViewById(R.id.llInsertButton).performClick();
        waitFor("the second text layer", () -> layers(TextLayer.class).size() == 2);
        assertEquals("tIcfw", layers(TextLayer.class).get(1).getTextContentInAscii());
    }

    /** Adding a quote: the quotes catalogue from the server, a tapped quote becomes a text layer. */
    @Test
    public void addQuote() {
        // The shared QuotesManager is built asynchronously, and the wait below must pass before
        // getInstance is used.
        QuotesManager.initSharedInstanceAsync(app, () -> {});
        waitFor("the quotes manager", QuotesManager::hasSharedInstance);
        // A one-element array lets the anonymous listener set a flag that the wait's lambda can
        // read, since captured locals must be effectively final.
        boolean[] fetched = {false};
        // The listener only marks success; an error leaves the flag false, and the wait below then
        // fails.
        QuotesManager.getInstance(app).getLatestQuoteCategoriesFromServerIfRequired(new QuotesManager.GetAllQuoteCategoriesListener() {
            public void onGetAllQuoteCategoriesSuccessful(java.util.ArrayList<com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteCategory> categories) {
                fetched[0] = true;
            }

            public void onGetAllQuoteCategoriesError(String error) {
            }
        });
        // Waiting here makes the picker open only after the catalogue has come back from the
        // server.
        waitFor("the quotes catalogue from the server", () -> fetched[0]);
        addFromDrawer(R.id.llAddTextQuote);
        DialogFragment dialog = waitForFragment("fragment_select_quote");
        GridView grid = dialog.getView().findViewById(R.id.gvItems);
        waitFor("quotes", () -> grid.getAdapter().getCount() > 0);
        // The first quote in the grid becomes the only text layer, carrying that quote's Unicode
        // text.
        tapItem(grid, 0);
        idle(300);
        TextLayer layer = layers(TextLayer.class).get(0);
        assertEquals("Good morning", layer.getTextContentInUnicode());
    }

    /** The picker open while the quotes arrive from the server: the list that it shows changes on the main thread only. */
    @Test
    public void quotesArrivingWhileThePickerIsOpenChangeItsListOnTheMainThread() throws Exception {
        QuotesManager.initSharedInstanceAsync(app, () -> {});
        waitFor("the quotes manager", QuotesManager::hasSharedInstance);
        QuotesManager quotes = QuotesManager.getInstance(app);
        // Under Robolectric the test thread is the main looper thread, so any other thread counts
        // as off the main thread.
        Thread main = Thread.currentThread();
        java.util.List<String> changedOffMain = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A copy of the cached categories whose clear and addAll record their name whenever they
        // run off the main thread; it is put into the manager's private cache field by reflection
        // below.
        java.util.ArrayList<QuoteCategory> watched = new java.util.ArrayList<QuoteCategory>(quotes.getQuoteCategories()) {
            @Override
            public void clear() {
                if (Thread.currentThread() != main) changedOffMain.add("clear");
                super.clear();
            }

            @Override
            public boolean addAll(java.util.Collection<? extends QuoteCategory> categories) {
                if (Thread.currentThread() != main) changedOffMain.add("addAll");
                return super.addAll(categories);
            }
        };
        // The reflection depends on this exact field name; if the field is renamed in
        // QuotesManager, getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field cache = QuotesManager.class.getDeclaredField("quoteCategoriesCache");
        cache.setAccessible(true);
        cache.set(quotes, watched);

        addFromDrawer(R.id.llAddTextQuote); // the picker asks the server as it opens
        DialogFragment dialog = waitForFragment("fragment_select_quote");
        Spinner categories = dialog.getView().findViewById(R.id.spSelectedQuoteCategory);
        // Item 1 of the category spinner becoming the server's Friendship category shows the
        // refresh reached the list; the empty record then shows neither clear nor addAll ran off
        // the main thread.
        waitFor("the server's categories", () -> "Friendship".equals(((QuoteCategory) categories.getAdapter().getItem(1)).getDisplayName()));
        assertEquals("[]", changedOffMain.toString());
        // Selecting that category fills the grid with its quotes, and the first one must be the
        // server's friendship quote.
        categories.setSelection(1);
        idle(300);
        GridView grid = dialog.getView().findViewById(R.id.gvItems);
        assertEquals("A friend in need is a friend indeed", ((QuoteItem) grid.getAdapter().getItem(0)).getTextContentInUnicode());
    }

    /** Adding an image from the gallery, then a double tap (change image): picked again and cropped with uCrop. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // uCrop places its crop rectangle with real Matrix maths
    public void addImageThenReplaceItWithACroppedPicture() throws Exception {
        // A 300×200 red JPEG, added as the gallery's only image, so it is the first clickable
        // image in the picker.
        File first = picture("Camera/first.jpg", 300, 200, Color.RED);
        MediaStoreStandIn.IMAGES.add(first);
        addFromDrawer(R.id.llAddImage);
        pickFromGallery();
        waitFor("the image layer", () -> layers(ImageLayer.class).size() == 1);
        ImageLayer layer = layers(ImageLayer.class).get(0);
        assertEquals(first.getAbsolutePath(), layer.getFilePath());

        File second = picture("Camera/second.jpg", 200, 300, Color.BLUE);
        // The second picture goes in at index 0, so it is the first image the picker shows when
        // the image is changed.
        MediaStoreStandIn.IMAGES.add(0, second);
        ((View) field(layer, "llButtonPanelChangeImageButton")).performClick();
        // Changing an image goes through the picker and then through the crop dialog, which the
        // first add did not.
        pickFromGallery();
        DialogFragment crop = waitForFragment("fragment_u_crop");
        // Gives the crop view time to set up before Done is pressed.
        idle(500);
        crop.getView().findViewById(R.id.tvUCropV2DoneButton).performClick();
        // The existing layer takes the new file path, and no second image layer is added.
        waitFor("the cropped picture", () -> second.getAbsolutePath().equals(layer.getFilePath()));
        assertEquals(1, layers(ImageLayer.class).size());
    }

    /** Adding a meme image: the server's tagged images, searched by a tag once the tags have come, downloaded and confirmed. */
    @Test
    public void addMemeImage() {
        addFromDrawer(R.id.llAddTaggedImage);
        DialogFragment dialog = waitForFragment("fragment_select_tagged_image");
        // The tags are awaited before the filter text is typed and the search is run.
        waitFor("the tags", () -> !TaggedImagesManager.getInstance(app).getTaggedImagePersons().isEmpty());
        GridView grid = dialog.getView().findViewById(R.id.gvTaggedImages);
        ((EditText) dialog.getView().findViewById(R.id.taggedImageFilterCompletionView)).setText("Hero");
        // Searching for Hero loads matching images into the grid.
        dialog.getView().findViewById(R.id.imgSearchButton).performClick();
        waitFor("meme images", () -> grid.getAdapter().getCount() > 0);
        tapItem(grid, 0);
        View confirm = dialog.getView().findViewById(R.id.llConfirmImageButton);
        // The confirm button is only shown after an image has been tapped, so the test waits for
        // it.
        waitFor("the confirm button", () -> confirm.isShown());
        confirm.performClick();
        waitFor("the meme layer", () -> layers(TaggedImageLayer.class).size() == 1);
    }

    /** Adding a character: a glyph of the default font. */
    @Test
    public void addCharacter() {
        addFromDrawer(R.id.llAddCharacter);
        DialogFragment dialog = waitForFragment("fragment_select_character");
        GridView grid = dialog.getView().findViewById(R.id.gvItems);
        // The glyph is read from the adapter before the tap, so the check below does not depend on
        // which character sits at position 1.
        Character glyph = (Character) grid.getAdapter().getItem(1);
        tapItem(grid, 1);
        idle(300);
        CharacterLayer layer = layers(CharacterLayer.class).get(0);
        assertEquals(String.valueOf(glyph), layer.getTextContentInUnicode());
    }

    /** Adding clip art and a background frame: each category archive downloaded from the server on demand, then an item placed. */
    @Test
    public void addClipArtAndBackgroundFrameFromDownloadedArchives() {
        addFromDrawer(R.id.llAddClipArt);
        DialogFragment clipArts = waitForFragment("fragment_select_clip_art");
        // One helper serves both pickers: it picks the first category, downloads its archive and
        // places its first item.
        pickFromDownloadedCategory(clipArts, R.id.lvClipArtCategories, R.id.gvClipArts);
        waitFor("the clip art layer", () -> layers(ClipArtLayer.class).size() == 1);

        addFromDrawer(R.id.llAddBackgroundFrame);
        DialogFragment frames = waitForFragment("fragment_select_background_frame");
        pickFromDownloadedCategory(frames, R.id.lvBackgroundFrameCategories, R.id.gvBackgroundFrames);
        waitFor("the frame layer", () -> layers(BackgroundFrameLayer.class).size() == 1);
        // Index 0 is the bottom of the layer list, and the frame is found there even though it was
        // added after the clip art.
        assertTrue("a frame goes to the bottom", editor().getLayers().get(0) instanceof BackgroundFrameLayer);
    }

    /** Adding a pencil sketch: a stroke size typed digit by digit, drawn with the finger, inserted as a layer. */
    @Test
    public void addPencilSketch() {
        addFromDrawer(R.id.llAddPencilSketch);
        DialogFragment dialog = waitForFragment("fragment_add_or_edit_pencil_sketch");
        assertNull(field(dialog, "dvCanvas")); // made half a second after the dialog opens
        // Undo and Insert are pressed while the canvas does not yet exist, and pressing them then
        // does not throw.
        dialog.getView().findViewById(R.id.llUndoButton).performClick();
        dialog.getView().findViewById(R.id.llInsertButton).performClick();
        // Waits past the half-second delay so that dvCanvas exists.
        idle(500);
        EditText size = dialog.getView().findViewById(R.id.etStrokeSize);
        // Set and then append, so the size field goes through the partial value 3 before reaching
        // 35.
        size.setText("3");
        size.append("5");
        assertEquals("35", size.getText().toString());
        assertEquals(36f, EditorLayersTest.<Float>field(dialog, "selectedStrokeSize"), 0f); // sizes are even
        View canvas = field(dialog, "dvCanvas");
        // A diagonal stroke from (20,20) to (120,120) on the canvas, so the inserted layer has
        // something drawn on it.
        drag(canvas, 20, 20, 120, 120);
        dialog.getView().findViewById(R.id.llInsertButton).performClick();
        idle(300);
        PencilSketchLayer layer = layers(PencilSketchLayer.class).get(0);
        Bitmap sketch = layer.getBitmap();
        assertNotNull(sketch);
        addFromDrawer(R.id.llAddPencilSketch);
        this.<DialogFragment>waitForFragment("fragment_add_or_edit_pencil_sketch").getDialog().onBackPressed(); // closed before its canvas is made
        // The wait runs past the canvas delay, showing that a dialog closed early adds no second
        // sketch layer.
        idle(600);
        assertEquals(1, layers(PencilSketchLayer.class).size());
    }

    /** Adding a watermark: the Online tab (server list, downloaded) and the In Device tab (small PNGs on the device). */
    @Test
    public void addWatermarkOnlineAndInDevice() throws Exception {
        addFromDrawer(R.id.llAddWatermark);
        DialogFragment dialog = waitForFragment("fragment_select_watermark_image");
        // The Online grid may not exist yet, so the wait checks for it before counting its items.
        waitFor("online watermarks", () -> onlineWatermarkGrid(dialog) != null && onlineWatermarkGrid(dialog).getAdapter().getCount() > 0);
        GridView online = onlineWatermarkGrid(dialog);
        Object item = online.getAdapter().getItem(0);
        // The item's class is not named here, so getOriginalImageFile is reached by reflection;
        // the tap comes only after that file exists on disk.
        File file = (File) item.getClass().getMethod("getOriginalImageFile").invoke(item);
        waitFor("the watermark download", file::exists);
        tapItem(online, 0);
        waitFor("the online watermark layer", () -> layers(WatermarkLayer.class).size() == 1);

        // A 60×60 green PNG added to the gallery list gives the In Device tab a small PNG to show.
        File logo = picture("Pictures/logo.png", 60, 60, Color.GREEN);
        MediaStoreStandIn.IMAGES.add(logo);
        addFromDrawer(R.id.llAddWatermark);
        DialogFragment again = waitForFragment("fragment_select_watermark_image");
        GridView local = again.getView().findViewById(R.id.gvWatermarkImages);
        // The device grid's adapter can still be null, so it is checked before its count.
        waitFor("device PNGs", () -> local.getAdapter() != null && local.getAdapter().getCount() > 0);
        tapItem(local, 0);
        // Both watermarks end up as WatermarkLayer instances, so the count reaches 2.
        waitFor("the in-device watermark layer", () -> layers(WatermarkLayer.class).size() == 2);
    }

    /** Adding a shape: an empty white box with a black border, then the shape chooser; cancelling it takes the box away again. */
    @Test
    public void addShapeAndCancelIt() {
        addFromDrawer(R.id.llAddShape);
        DialogFragment chooser = waitForFragment("fragment_choose_shape_of_layer");
        // Adding a shape inserts the box as a text layer at once, before the chooser is answered.
        TextLayer box = layers(TextLayer.class).get(0);
        assertEquals(Color.WHITE, (int) field(box, "selectedBackgroundColor"));
        assertEquals(Color.BLACK, box.getSelectedBorderColor());
        // Done keeps the box; Back on the second chooser removes that chooser's box, which leaves
        // one.
        chooser.getView().findViewById(R.id.imgDoneButton).performClick();
        idle(300);
        assertEquals(1, layers(TextLayer.class).size());

        addFromDrawer(R.id.llAddShape);
        DialogFragment second = waitForFragment("fragment_choose_shape_of_layer");
        assertEquals(2, layers(TextLayer.class).size());
        second.getView().findViewById(R.id.imgBackButton).performClick();
        idle(300);
        assertEquals(1, layers(TextLayer.class).size());
    }

    /** Adding a web layer: the configure screen loads the layer's page, sends links to other hosts to the browser; the page saves through the app's JS bridge. */
    @Test
    public void addWebLayerThroughItsConfigureScreen() throws Exception {
        ViewGroup webLayers = activity.findViewById(R.id.llAddWebLayerContainer);
        // Opens the add-layer panel; the last child of its web-layer container is expected to open
        // the pie chart page checked below.
        activity.findViewById(R.id.llAddNewLayer).performClick();
        idle(300);
        webLayers.getChildAt(webLayers.getChildCount() - 1).performClick();
        DialogFragment dialog = waitForFragment("fragment_configure_web_layer");
        WebView page = dialog.getView().findViewById(R.id.wvMain);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/web_layers/pie_chart.html?sdkVersion=35"));

        // The page's own URL stays in the WebView; another host returns true and starts an intent
        // with that URL as its data.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, shadowOf(page).getLastLoadedUrl()));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/page.html")); // opens in the browser
        assertEquals("https://elsewhere.example/page.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // The bridge object registered under the name Android; call invokes its methods by name
        // and argument count.
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        // A new layer has no config yet, so the bridge returns an empty string.
        assertEquals("", call(bridge, "getCurrentWebLayerConfig"));
        // An 80×60 magenta PNG, Base64-encoded without line wraps and sent as base64Image together
        // with a pie config, plays the page's rendered chart.
        Bitmap chart = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        chart.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        chart.compress(Bitmap.CompressFormat.PNG, 100, png);
        call(bridge, "doSaveAndRender", "{\"type\":\"pie\",\"values\":[1,2]}",
                new JSONObject().put("base64Image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).toString());
        waitFor("the web layer", () -> layers(WebLayer.class).size() == 1);
        WebLayer layer = layers(WebLayer.class).get(0);
        // The layer keeps the config the page sent and the type info of the page it came from.
        assertEquals("pie", layer.getWebLayerConfig().getString("type"));
        assertEquals("pie_chart", layer.getWebLayerTypeInfo().getString("uniqueName"));
    }

    /** Editing a layer: tap to select, drag to move, the resize handle, duplicate, delete (after confirming); the default watermark stays. */
    @Test
    public void selectMoveResizeDuplicateAndDeleteALayer() throws Exception {
        // Starting from a picture path opens the editor with that picture in an image layer,
        // replacing the square canvas from setup.
        open(EditorActivity.getIntentToStart(app, picture("Camera/photo.jpg", 300, 300, Color.RED).getAbsolutePath()));
        ImageLayer slot = layers(ImageLayer.class).get(0);
        // Clicking the layer's root view selects it and shows its button panel.
        slot.getRootView().performClick();
        idle(200);
        assertSame(slot, editor().getSelectedLayer());
        assertEquals(View.VISIBLE, ((View) field(slot, "llLayerButtonPanel")).getVisibility());

        int width = slot.getSize().getWidth();
        // Dragging the resize handle 100 px up and to the left shrinks the layer.
        drag((View) field(slot, "imgInlineResizeButton"), 0, 0, -100, -100);
        idle(200);
        assertTrue("smaller after dragging the handle in", slot.getSize().getWidth() < width);

        android.graphics.Point before = slot.getPosition();
        // The drag goes from (50,50) to (90,80); the position must grow in both x and y, and the
        // right edge must stay within the editor's width.
        drag(slot.getRootView(), 50, 50, 90, 80);
        android.graphics.Point after = slot.getPosition();
        assertTrue("moved along the drag", after.x > before.x && after.y > before.y);
        assertTrue("but kept inside the canvas", after.x + slot.getSize().getWidth() <= editor().getSize().getWidth());
        slot.getRootView().performClick(); // the quick lift counted as a tap: select it again
        idle(200);
        assertSame(slot, editor().getSelectedLayer());

        ((View) field(slot, "llDuplicateLayerButton")).performClick();
        // Duplicating adds a second image layer and selects the copy rather than the original.
        idle(300);
        assertEquals(2, layers(ImageLayer.class).size());
        assertNotSame(slot, editor().getSelectedLayer());

        Layer copy = editor().getSelectedLayer();
        ((View) field(copy, "imgButtonPanelDeleteButton")).performClick();
        // Delete asks first, and only the positive button removes the copy.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertEquals(1, layers(ImageLayer.class).size());
        assertFalse(editor().getLayers().contains(copy));

        // The default watermark refuses deletion with a toast and stays in the layer list.
        DefaultWatermarkLayer watermark = layers(DefaultWatermarkLayer.class).get(0);
        activity.onDeleteButtonClicked(watermark);
        assertEquals("Can't delete this watermark. Thanks", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(editor().getLayers().contains(watermark));
    }

    /** A layer's entry animation, and the manage-layers panel hiding a layer. */
    @Test
    public void entryAnimationAndManageLayersPanel() {
        // A character layer is added and selected so that its animation button can be reached.
        addFromDrawer(R.id.llAddCharacter);
        DialogFragment characters = waitForFragment("fragment_select_character");
        tapItem((GridView) characters.getView().findViewById(R.id.gvItems), 0);
        idle(300);
        CharacterLayer layer = layers(CharacterLayer.class).get(0);
        assertSame(layer, editor().getSelectedLayer());

        ((View) field(layer, "imgButtonPanelAnimationSettingsButton")).performClick();
        idle(300);
        DialogFragment animations = fragment("fragment_show_available_gif_animations");
        // Spinner index 2 is expected to be SlideInFromLeft; confirming it also switches the
        // editor's preset to a custom one.
        android.widget.Spinner choice = animations.getDialog().findViewById(R.id.spAnimation);
        choice.setSelection(2);
        ((android.app.AlertDialog) animations.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertTrue(layer.getSelectedAnimation() instanceof LayerAnimation.SlideInFromLeft);
        assertTrue(editor().getSelectedEditorAnimationPreset() instanceof com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.CustomEditorAnimationPreset);

        // Clearing the selection first shows the editor's own button panel, which holds the
        // manage-layers button.
        editor().clearSelectedLayer();
        ((View) field(editor(), "llButtonPanelManageLayersButton")).performClick();
        idle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llManageLayerContainer).getVisibility());
        RecyclerView rows = activity.findViewById(R.id.rvManageLayer);
        // The list has one row, for the character layer, because the default watermark is left
        // out.
        assertEquals("the default watermark is not listed", 1, rows.getAdapter().getItemCount());
        // The RecyclerView is measured and laid out by hand so that its first row exists to be
        // clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 1000);
        // The row's visibility toggle marks the layer hidden and sets its root view to GONE.
        rows.getChildAt(0).findViewById(R.id.llManagerLayerVisibilityToggleButton).performClick();
        assertTrue(layer.isHiddenFromEditor());
        assertEquals(View.GONE, layer.getRootView().getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private void pickFromGallery() {
        // Shared by adding and changing an image: waits for the picker, taps the first clickable
        // image in its recent list, then confirms once the preview shows.
        DialogFragment picker = waitForFragment("fragment_select_image");
        RecyclerView recent = picker.getView().findViewById(R.id.rvImageInfos);
        waitFor("recent images", () -> clickableImage(recent) != null);
        clickableImage(recent).performClick();
        View confirm = picker.getView().findViewById(R.id.llConfirmImageButton);
        waitFor("the preview", confirm::isShown);
        confirm.performClick();
        idle(300);
    }

    /**
     * Depth-first search for the first ImageView that has a click listener, whatever the row
     * layout; it returns null when none is found, and the wait above keeps retrying until one is.
     */
    private static View clickableImage(View view) {
        if (view instanceof android.widget.ImageView && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Picks the first category, presses its download button, waits until the archive's items fill
     * the grid, taps the first item and confirms once the preview shows.
     */
    private void pickFromDownloadedCategory(DialogFragment dialog, int categoriesId, int itemsId) {
        AdapterView<?> categories = dialog.getView().findViewById(categoriesId);
        waitFor("categories", () -> categories.getAdapter().getCount() > 0);
        tapItem(categories, 0);
        dialog.getView().findViewById(R.id.llDownloadArchiveFileButton).performClick();
        GridView items = dialog.getView().findViewById(itemsId);
        waitFor("the downloaded archive", () -> items.getAdapter().getCount() > 0);
        tapItem(items, 0);
        View confirm = dialog.getView().findViewById(R.id.llConfirmImageButton);
        waitFor("the preview", confirm::isShown);
        confirm.performClick();
        idle(300);
    }

    private GridView onlineWatermarkGrid(DialogFragment dialog) {
        // Can return null while the Online tab's view is not built yet, so callers check for that.
        return dialog.getView().findViewById(R.id.gvWatermarkItems);
    }

    static void tapItem(AdapterView<?> list, int position) {
        // Lays out the list at 720×1280 px so the adapter's rows become child views; if position
        // has no child, the click still fires with a null view.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View row = list.getChildCount() > position ? list.getChildAt(position) : null;
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // All events share the down time t. The five moves are 20 ms apart and step evenly toward
        // the end point; for example, from (0,0) to (-100,-100) they land at -20, -40, -60, -80
        // and -100. The up event comes at t+300 ms on the end point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Invokes the first declared method that matches the name and argument count, without checking
     * parameter types, after making it accessible. Inherited methods are not searched; with no
     * match it throws NoSuchMethodException.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Types at the cursor, key by key. */
    private static void type(EditText field, String keys) {
        // Clears the field, then inserts each key at the cursor, so text watchers see one
        // character at a time.
        field.setText("");
        for (char key : keys.toCharArray())
            field.getText().insert(field.getSelectionStart(), String.valueOf(key));
    }

    /** The input-tools stand-in answers with the words it has learnt from the app's uploads. */
    static void teachTransliterationService(com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ApiServerRule api, String word, String malayalam) throws Exception {
        // Posts the word pair as the form field source, holding URL-encoded JSON of the form
        // config.words.word = malayalam, to the upload path; any response other than 200 fails the
        // test.
        HttpURLConnection connection = (HttpURLConnection) new URL(api.server.getRoot() + "/apiV1/uploadCurrentTranliterationCacheToServer").openConnection();
        connection.setDoOutput(true);
        String source = new JSONObject().put("config", new JSONObject().put("words", new JSONObject().put(word, malayalam))).toString();
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("source=" + URLEncoder.encode(source, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
