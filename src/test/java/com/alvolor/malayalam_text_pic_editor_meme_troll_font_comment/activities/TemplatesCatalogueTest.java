package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;

import android.content.*;
import android.widget.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** The server's template catalogue (J6.5): synced, then downloaded with its progress and picked in SelectTemplateActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesCatalogueTest extends FeedsTestSupport {

    @Before
    public void syncCatalogues() {
        final boolean[] done = {false};
        new Thread(() -> ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(app, false,
                new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    public void onSyncDataFromErpComplete() {
                        done[0] = true;
                    }

                    public void onSyncDataFromErpFailed(String error) {
                        throw new AssertionError(error);
                    }
                })).start();
        waitFor("the catalogue sync", () -> done[0]);
        assertEquals("Greetings", TemplatesManager.getInstance(app).getTemplateCategory(1).getDisplayName());
    }

    private static int positionOf(GridView templates, String filename) {
        for (int i = 0; i < templates.getAdapter().getCount(); i++)
            if (((Template) templates.getAdapter().getItem(i)).getFilename().equals(filename)) return i;
        throw new AssertionError("no template " + filename);
    }

    @Test
    public void selectTemplateActivityDownloadsTheCategoryAndReturnsThePickedTemplateToTheEditor() throws Exception {
        Intent intent = SelectTemplateActivity.getIntentToStart(main, 1, true);
        main.startActivityForResult(intent, 2004);
        nextStarted();
        SelectTemplateActivity picker = launch(SelectTemplateActivity.class, intent);
        GridView templates = picker.findViewById(R.id.gvTemplates);
        waitFor("the download", () -> templates.getAdapter() != null && templates.getAdapter().getCount() == 2);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown.findViewById(R.id.llDownloadingTemplate) != null && !shown.isShowing()));
        assertTrue(TemplatesManager.getInstance(app).getTemplateCategory(1).isDownloaded());
        templates.performItemClick(null, positionOf(templates, "hello_card"), 0);
        idle(300);
        picker.findViewById(R.id.llConfirmImageButton).performClick();
        returnResult(picker, intent);

        Intent editor = nextStarted();
        assertEquals(1L, editor.getLongExtra("TEMPLATE_CATEGORY_ID", 0));
        assertEquals("hello_card", editor.getStringExtra("TEMPLATE_FILENAME"));
    }
}
