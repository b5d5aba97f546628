package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;

import android.content.*;
import android.os.*;
import android.support.v4.app.DialogFragment;
import android.view.*;
import android.widget.*;
import com.alvolor.boilerplate.utils.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import java.io.*;
import java.nio.file.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** My Drafts (J6.2) and importing an editable template file (J6.6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftsTest extends FeedsTestSupport {

    private GridView draftsGrid() {
        return main.findViewById(R.id.gvOwnDraftsAndTemplates);
    }

    @Test
    public void importEditableTemplateShowsItsAuthorAndAddsTheDraftUnderTheChosenCategory() throws Exception {
        ExportedEditorImage work = exportWork();
        nextStarted();
        ExportedEditorImage.CreateDraftTemplateResult made = work.createDraftTemplateToShare(app,
                new JSONObject().put("authorName", "Anu").put("description", "Onam wishes"), false);
        File received = new File(Environment.getExternalStorageDirectory(), "Download/Onam.mtmtem");
        received.getParentFile().mkdirs();
        Files.copy(made.zipFile.toPath(), received.toPath());

        for (int round = 0; round < 2; round++) {
            main.nvMain.getMenu().performIdentifierAction(R.id.menuImportEditableTemplate, 0);
            idle(600);
            pickFile(fragment(main, "fragment_import_editable_template"), received);
            DialogFragment verify = fragment(main, "fragment_verify_and_import_draft_template");
            View form = verify.getDialog().findViewById(R.id.tvTemplateAuthorName).getRootView();
            assertEquals("Anu", ((TextView) form.findViewById(R.id.tvTemplateAuthorName)).getText().toString());
            assertEquals("Onam wishes", ((TextView) form.findViewById(R.id.tvTemplateDescription)).getText().toString());
            if (round == 0) {
                ((Spinner) form.findViewById(R.id.spDraftTemplateCategoryToImportTo)).setSelection(2);
                form.findViewById(R.id.llConfirmImportTemplateButton).performClick();
                idle(1200);
                File draft = new File(FbbFileSystem.getDraftWorksDirectory(), "" + made.draftTemplateId);
                assertTrue(new File(draft, "config.dat").exists());
                assertEquals("3000", FbbUtils.getTextFromFile(new File(draft, "categoryId.dat")).trim());
                assertEquals(View.VISIBLE, main.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility());
                assertEquals(1, draftsGrid().getAdapter().getCount());
                main.findViewById(R.id.imgBackButtonOfStartNewEditor).performClick();
                idle(300);
            } else {
                // the same template again: it is there already, so it opens in the editor
                assertEquals(View.GONE, form.findViewById(R.id.llConfirmImportTemplateButton).getVisibility());
                form.findViewById(R.id.llOpenInEditorButton).performClick();
                idle(300);
                assertEquals(made.draftTemplateId, nextStarted().getLongExtra(EditorActivity.DRAFT_TEMPLATE_ID_TO_USE, -1));
            }
        }
    }

    @Test
    public void myDraftsOpensMovesAndDeletesADraft() throws Exception {
        File draft = saveDraft();
        openStartNew(1);
        waitFor("the draft listed", () -> draftsGrid().getAdapter() != null && draftsGrid().getAdapter().getCount() == 1);

        GridView grid = draftsGrid();
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle(300);
        assertEquals(Long.parseLong(draft.getName()), nextStarted().getLongExtra(EditorActivity.DRAFT_TEMPLATE_ID_TO_USE, -1));

        openStartNew(1);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgShowContextMenuOfDraftWorkImage).performClick();
        idle(300);
        clickListItem("Cat 2");
        idle(300);
        assertEquals("2000", FbbUtils.getTextFromFile(new File(draft, "categoryId.dat")).trim());
        assertEquals(0, draftsGrid().getAdapter().getCount());

        Object drafts = field(field(main, "startNewEditorFragment"), "selectOwnDraftsAndTemplatesFragment");
        FeedsTestSupport.<android.support.design.widget.TabLayout>field(drafts, "tlExportedEditorImageCategories").getTabAt(1).select();
        idle(300);
        assertEquals(1, draftsGrid().getAdapter().getCount());
        draftsGrid().getOnItemLongClickListener().onItemLongClick(draftsGrid(), null, 0, 0);
        idle(300);
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(draft.exists());
        assertEquals(0, draftsGrid().getAdapter().getCount());
    }
}
