/*
 * Robolectric tests that drive MainActivity's Start New panel, which has tabs for My Drafts, Memes
 * and the template catalogue, and also test importing a shared editable template. The tests use
 * helpers inherited from FeedsTestSupport to open tabs, wait on conditions and take started
 * intents. The three fields are filled by openMemesTab, and search and select then read them, so
 * openMemesTab must run before either helper. Several tests check the work through the started
 * intent, the extras it carries and the files on disk, not only the UI. The draft and template
 * tests check a draft's category through the categoryId.dat file in its draft directory.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;

import android.content.*;
import android.os.*;
import android.support.v4.app.DialogFragment;
import android.view.*;
import android.widget.*;
import com.alvolor.boilerplate.utils.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Start New panel: My Drafts, Memes, the server's template catalogue, importing an editable template. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartNewPanelTest extends FeedsTestSupport {
    /**
     * Set only by openMemesTab and null until it runs. The memes fragment is taken from private
     * fields by name, so renaming those fields in the app breaks these helpers.
     */
    SelectTaggedImageInViewPagerFragment memes;
    GridView grid;
    TaggedImageFilterCompletionView filter;

    private void openMemesTab() {
        openStartNew(2);
        memes = field(field(main, "startNewEditorFragment"), "selectTaggedImageFragment");
        grid = main.findViewById(R.id.gvTaggedImages);
        filter = memes.taggedImageFilterCompletionView;
        // Blocks until the tag manager's person list has loaded, so no later search starts before
        // any tags exist.
        waitFor("the tags", () -> !FeedsTestSupport.<List<?>>field(field(memes, "taggedImagesManager"), "taggedImagePersons").isEmpty());
    }

    /**
     * Clears every filter token, types the text, and optionally adds one suggestion token. It then
     * presses search and waits for the pager info text to fill. It returns the grid's unique ids,
     * space-separated and in grid order. For example, typing "Hero" gives "ti_seed_2 ti_seed_1".
     */
    private String search(String typed, Object suggestion) {
        // Walks a copy, so removing tokens does not change the list being iterated.
        for (Object token : new ArrayList<>(filter.getObjects())) filter.removeObject(token);
        idle(100);
        filter.setText(typed);
        // A null suggestion searches on the typed text alone. A non-null one becomes a token, as
        // "sad" does below.
        if (suggestion != null) filter.addObject(suggestion);
        idle(100);
        memes.imgSearchButton.performClick();
        // The pager info is blanked after the ids are read. Each call's wait therefore needs fresh
        // text, not the previous search's.
        waitFor("the results", () -> !((TextView) main.findViewById(R.id.tvPagerInfo)).getText().toString().isEmpty());
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.append(((TaggedImage) grid.getAdapter().getItem(i)).getUniqueId()).append(' ');
        ((TextView) main.findViewById(R.id.tvPagerInfo)).setText("");
        return ids.toString().trim();
    }

    /**
     * Clicks the grid item at that position with no view. The full image has loaded once the
     * loading overlay is GONE.
     */
    private void select(int position) {
        grid.performItemClick(null, position, 0);
        waitFor("the full image", () -> main.findViewById(R.id.flLoadingOverlay).getVisibility() == View.GONE);
    }

    @Test
    public void memesAreSearchedByPersonCategoryAndKeywordSavedAndOpenedInTheEditor() throws Exception {
        openMemesTab();
        // The typed text "Hero" is itself turned into a filter token, and matching a person also
        // reveals the related categories row.
        assertEquals("ti_seed_2 ti_seed_1", search("Hero", null));
        assertEquals("Hero", filter.getObjects().get(0).toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flRelatedCategoriesContainer).getVisibility());
        assertEquals("ti_seed_3 ti_seed_2", search("Reaction", null));
        // Empty text plus the "sad" token narrows the results to ti_seed_3 alone.
        assertEquals("ti_seed_3", search("", "sad"));

        // Saves the first result to the device and confirms. The saved memes list is then opened;
        // its fragment is found by tag and its rootView grid should hold exactly that one image.
        select(0);
        main.findViewById(R.id.llSaveTaggedImageToDeviceButton).performClick();
        main.findViewById(R.id.llConfirmTaggedImageContainer).performClick();
        main.findViewById(R.id.tvViewSavedMemesButton).performClick();
        idle(300);
        GridView saved = field(memes.getFragmentManager().findFragmentByTag("fragment_list_saved_plain_memes"), "rootView");
        assertEquals(1, saved.getAdapter().getCount());
        saved.performItemClick(null, 0, 0);
        idle(300);
        // Opening a saved meme starts the editor with BASE_IMAGE_FILE_PATH set to a file that
        // exists.
        assertTrue(new File(nextStarted().getStringExtra("BASE_IMAGE_FILE_PATH")).exists());

        // This is the second route: the image is confirmed straight from the Memes tab, which also
        // hides the Start New container.
        openStartNew(2);
        select(0);
        main.findViewById(R.id.llConfirmImageButton).performClick();
        idle(300);
        assertTrue(new File(nextStarted().getStringExtra("BASE_IMAGE_FILE_PATH")).exists());
        assertEquals(View.GONE, main.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility());
    }

    private GridView draftsGrid() {
        return main.findViewById(R.id.gvOwnDraftsAndTemplates);
    }

    @Test
    public void importEditableTemplateShowsItsAuthorAndAddsTheDraftUnderTheChosenCategory() throws Exception {
        // nextStarted drains the intent started during exportWork, so later nextStarted calls
        // return the intents this test triggers.
        ExportedEditorImage work = exportWork();
        nextStarted();
        ExportedEditorImage.CreateDraftTemplateResult made = work.createDraftTemplateToShare(app,
                new JSONObject().put("authorName", "Anu").put("description", "Onam wishes"), false);
        // The shared zip is copied into Download under the .mtmtem name, as a received file would
        // be.
        File received = new File(Environment.getExternalStorageDirectory(), "Download/Onam.mtmtem");
        received.getParentFile().mkdirs();
        Files.copy(made.zipFile.toPath(), received.toPath());

        // Imports the same file twice. Round 0 picks the category at spinner position 2 and
        // imports. Round 1 finds the draft already present, so only opening it in the editor is
        // offered.
        for (int round = 0; round < 2; round++) {
            main.nvMain.getMenu().performIdentifierAction(R.id.menuImportEditableTemplate, 0);
            idle(600);
            pickFile(fragment(main, "fragment_import_editable_template"), received);
            DialogFragment verify = fragment(main, "fragment_verify_and_import_draft_template");
            // The author and description fields are reached through the dialog's root view.
            View form = verify.getDialog().findViewById(R.id.tvTemplateAuthorName).getRootView();
            assertEquals("Anu", ((TextView) form.findViewById(R.id.tvTemplateAuthorName)).getText().toString());
            assertEquals("Onam wishes", ((TextView) form.findViewById(R.id.tvTemplateDescription)).getText().toString());
            if (round == 0) {
                ((Spinner) form.findViewById(R.id.spDraftTemplateCategoryToImportTo)).setSelection(2);
                form.findViewById(R.id.llConfirmImportTemplateButton).performClick();
                idle(1200);
                // The draft directory is named by draftTemplateId. Spinner position 2 is stored as
                // category id 3000 in categoryId.dat.
                File draft = new File(FbbFileSystem.getDraftWorksDirectory(), "" + made.draftTemplateId);
                assertTrue(new File(draft, "config.dat").exists());
                assertEquals("3000", FbbUtils.getTextFromFile(new File(draft, "categoryId.dat")).trim());
                assertEquals(View.VISIBLE, main.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility());
                assertEquals(1, draftsGrid().getAdapter().getCount());
                // Closing Start New returns to the main screen, so round 1 opens the import from
                // the same state.
                main.findViewById(R.id.imgBackButtonOfStartNewEditor).performClick();
                idle(300);
            } else {
                // Once the draft exists, the confirm button is hidden. Opening it starts the
                // editor with the same draft template id.
                assertEquals(View.GONE, form.findViewById(R.id.llConfirmImportTemplateButton).getVisibility());
                form.findViewById(R.id.llOpenInEditorButton).performClick();
                idle(300);
                assertEquals(made.draftTemplateId, nextStarted().getLongExtra(EditorActivity.DRAFT_TEMPLATE_ID_TO_USE, -1));
            }
        }
    }

    @Test
    public void importEditableTemplateIntoTheCategoryShownOnMyDraftsListsItThere() throws Exception {
        // Opening My Drafts first shows its first category is empty. After the import is confirmed
        // into that same category, the visible grid should list one draft.
        File received = new File(Environment.getExternalStorageDirectory(), "Download/Onam.mtmtem");
        received.getParentFile().mkdirs();
        Files.copy(exportWork().createDraftTemplateToShare(app, new JSONObject().put("authorName", "Anu"), false).zipFile.toPath(), received.toPath());
        nextStarted();
        openStartNew(1); // My Drafts, on its first category, has no drafts yet
        assertEquals(0, draftsGrid().getAdapter().getCount());
        main.findViewById(R.id.imgBackButtonOfStartNewEditor).performClick();
        idle(300);

        main.nvMain.getMenu().performIdentifierAction(R.id.menuImportEditableTemplate, 0);
        idle(600);
        pickFile(fragment(main, "fragment_import_editable_template"), received);
        DialogFragment verify = fragment(main, "fragment_verify_and_import_draft_template");
        verify.getDialog().findViewById(R.id.llConfirmImportTemplateButton).performClick(); // into the first category
        idle(1200);
        assertEquals(1, draftsGrid().getAdapter().getCount());
    }

    @Test
    public void myDraftsOpensMovesAndDeletesADraft() throws Exception {
        // saveDraft returns the draft's directory, whose name parses as the draft id.
        File draft = saveDraft();
        openStartNew(1);
        // The adapter may still be null before the drafts load, so it is checked first.
        waitFor("the draft listed", () -> draftsGrid().getAdapter() != null && draftsGrid().getAdapter().getCount() == 1);

        GridView grid = draftsGrid();
        // Passes a real row view from the adapter, unlike select, which passes null.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle(300);
        assertEquals(Long.parseLong(draft.getName()), nextStarted().getLongExtra(EditorActivity.DRAFT_TEMPLATE_ID_TO_USE, -1));

        openStartNew(1);
        // The row's menu button lists categories. Choosing "Cat 2" rewrites categoryId.dat to 2000
        // and drops the draft from the tab being shown.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgShowContextMenuOfDraftWorkImage).performClick();
        idle(300);
        clickListItem("Cat 2");
        idle(300);
        assertEquals("2000", FbbUtils.getTextFromFile(new File(draft, "categoryId.dat")).trim());
        assertEquals(0, draftsGrid().getAdapter().getCount());

        Object drafts = field(field(main, "startNewEditorFragment"), "selectOwnDraftsAndTemplatesFragment");
        // Tab index 1 is the category the draft moved to. A long press there, followed by the
        // positive button, deletes its directory.
        FeedsTestSupport.<android.support.design.widget.TabLayout>field(drafts, "tlExportedEditorImageCategories").getTabAt(1).select();
        idle(300);
        assertEquals(1, draftsGrid().getAdapter().getCount());
        draftsGrid().getOnItemLongClickListener().onItemLongClick(draftsGrid(), null, 0, 0);
        idle(300);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(draft.exists());
        assertEquals(0, draftsGrid().getAdapter().getCount());
    }

    /**
     * Runs the catalogue sync on a new thread and sets a one-element flag from the completion
     * callback. The failure callback does nothing, so only a completed sync ends the wait.
     */
    private void syncCatalogues() {
        boolean[] done = {false};
        new Thread(() -> ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(app, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
            public void onSyncDataFromErpComplete() {
                done[0] = true;
            }

            public void onSyncDataFromErpFailed(String error) {
            }
        })).start();
        waitFor("the catalogue sync", () -> done[0]);
    }

    /**
     * Linear search by filename. An absent template fails the test with an AssertionError.
     */
    private static int positionOf(GridView templates, String filename) {
        for (int i = 0; i < templates.getAdapter().getCount(); i++)
            if (((Template) templates.getAdapter().getItem(i)).getFilename().equals(filename)) return i;
        throw new AssertionError("no template " + filename);
    }

    @Test
    public void templateCatalogueSyncsAndSelectTemplateActivityDownloadsTheCategoryAndReturnsThePickedTemplate() throws Exception {
        // The catalogue is synced first, so template category 1 is known when the picker opens.
        syncCatalogues();
        // The activity is started for result with request code 2004. The picker is then launched
        // by hand from the same intent, after nextStarted drains the queued one.
        Intent intent = SelectTemplateActivity.getIntentToStart(main, 1, true);
        main.startActivityForResult(intent, 2004);
        nextStarted();
        SelectTemplateActivity picker = launch(SelectTemplateActivity.class, intent);
        GridView templates = picker.findViewById(R.id.gvTemplates);
        // The grid fills once category 1 has downloaded, giving two templates. The downloading
        // dialog was shown and has since been dismissed.
        waitFor("the download", () -> templates.getAdapter() != null && templates.getAdapter().getCount() == 2);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown.findViewById(R.id.llDownloadingTemplate) != null && !shown.isShowing()));
        assertTrue(TemplatesManager.getInstance(app).getTemplateCategory(1).isDownloaded());
        templates.performItemClick(null, positionOf(templates, "hello_card"), 0);
        idle(300);
        picker.findViewById(R.id.llConfirmImageButton).performClick();
        // Hands the picker's result back to main. Main then starts the editor with the picked
        // category id and template filename as extras.
        returnResult(picker, intent);

        Intent editor = nextStarted();
        assertEquals(1L, editor.getLongExtra("TEMPLATE_CATEGORY_ID", 0));
        assertEquals("hello_card", editor.getStringExtra("TEMPLATE_FILENAME"));
    }
}
