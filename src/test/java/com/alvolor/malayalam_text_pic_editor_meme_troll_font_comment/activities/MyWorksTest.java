/*
 * Checks the My Works tab and the screens opened from it. The tests cover moving a work between
 * categories, renaming and reordering categories, deleting a work from the single viewer, and
 * reopening a work in the editor from the swipe viewer. They also count rows when in-stream ads
 * sit among the works. Most tests export one work, open tab 2 and watch the fragment's private
 * lists through reflection.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.content.*;
import android.support.design.widget.*;
import android.support.v7.widget.*;
import android.support.v7.widget.helper.*;
import android.view.*;
import android.widget.*;
import com.alvolor.boilerplate.utils.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.MyWorksRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** My Works tab and its viewers: works by category, categories, move, delete, edit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWorksTest extends FeedsTestSupport {

    /**
     * Reads the fragment's private myWorks list and returns its size, so a test can wait on a
     * reload without depending on which views are laid out.
     */
    private int listed() {
        return FeedsTestSupport.<List<?>>field(main.myWorksFragment, "myWorks").size();
    }

    /**
     * Tab 2 holds My Works. It waits until exactly one work is listed before it returns the
     * fragment's recycler view.
     */
    private RecyclerView showMyWorks() {
        selectTab(2);
        waitFor("the work listed", () -> listed() == 1);
        return field(main.myWorksFragment, "rvMyWorks");
    }

    @Test
    public void myWorksTabListsTheWorkUnderItsCategoryAndMovesItToAnother() throws Exception {
        ExportedEditorImage work = exportWork();
        clickInItem(showMyWorks(), 0, R.id.imgShowContextMenuOfExportedEditorImage);
        clickListItem("Cat 2");
        // The work has left the category on show, so that list reloads to zero items.
        waitFor("the list reloaded", () -> listed() == 0);
        // The work's category id file now holds the id of the category picked from the menu, 2000.
        assertEquals("2000", FbbUtils.getTextFromFile(work.getCategoryIdFile()).trim());
        // Switching to the second category tab lists the moved work there.
        FeedsTestSupport.<TabLayout>field(main.myWorksFragment, "tlExportedEditorImageCategories").getTabAt(1).select();
        waitFor("the work under Cat 2", () -> listed() == 1);
    }

    @Test
    public void manageCategoriesSavesTheDraggedOrderAndNewNamesOnDone() throws Exception {
        selectTab(2);
        main.findViewById(R.id.imgManageExportedEditorImageCategoryButton).performClick();
        idle(300);
        RecyclerView categories = main.findViewById(R.id.rvExportedEditorImageCategories);
        // Both first rows must be bound before their views can be edited or dragged.
        waitFor("the categories", () -> categories.findViewHolderForAdapterPosition(1) != null);
        RecyclerView.ViewHolder first = categories.findViewHolderForAdapterPosition(0), second = categories.findViewHolderForAdapterPosition(1);
        ((EditText) second.itemView.findViewById(R.id.etExportedEditorImageCategoryDisplayName)).setText("Family");
        // A touch on the drag handle comes first, and then the move is handed straight to the
        // touch helper's callback instead of being played out as a drag gesture.
        first.itemView.findViewById(R.id.imgExportedEditorImageCategoryDragHandle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        FeedsTestSupport.<ItemTouchHelper.Callback>field(field(main.myWorksFragment, "rvExportedEditorImageCategoriesItemTouchHelper"), "mCallback")
                .onMove(categories, first, second);
        // The new name and order are only expected to be saved once Done is pressed.
        main.findViewById(R.id.llManageExportedEditorImageCategoriesDoneButton).performClick();
        idle(300);

        assertEquals(View.GONE, main.findViewById(R.id.llManageExportedEditorImageCategoriesContainer).getVisibility());
        List<ExportedEditorImageCategory> saved = ExportedEditorImagesManager.getInstance(app).getAllExportedEditorImageCategories();
        // After the swap, the renamed second category, id 2000, is first. The category that was
        // first is now second, and the first tab shows the new name.
        assertEquals("Family", saved.get(0).getDisplayName());
        assertEquals(2000, saved.get(0).getId());
        assertEquals("Mine", saved.get(1).getDisplayName());
        assertEquals("Family", FeedsTestSupport.<TabLayout>field(main.myWorksFragment, "tlExportedEditorImageCategories").getTabAt(0).getText());
    }

    @Test
    public void exportedWorkOpensInTheSingleViewerWhoseDeleteRemovesFilesAndRow() throws Exception {
        ExportedEditorImage work = exportWork();
        // Exporting a work starts the single viewer for it, with the work's id as an extra.
        Intent viewer = nextStarted();
        assertEquals(ViewExportedImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(work.getId(), viewer.getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1));

        ViewExportedImageActivity activity = launch(ViewExportedImageActivity.class, viewer);
        activity.findViewById(R.id.imgDeleteExportedEditorImageButton).performClick();
        idle(300);
        // On the delete confirmation, the negative button is the one that goes ahead.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor("the delete", activity::isFinishing);
        assertFalse(work.getOriginalImageFile().exists());
        assertFalse(work.getDraftTemplateFolder().exists());
        assertTrue(ExportedEditorImagesManager.getInstance(app).getAllExportedEditorImages(-1).isEmpty());
        // The result tells the screen that opened the viewer that the work is gone.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("IS_EXPORTED_EDITOR_IMAGE_DELETED", false));
    }

    @Test
    public void swipeViewerEditReopensTheSavedLayersElseTheFlatImage() throws Exception {
        ExportedEditorImage work = exportWork();
        nextStarted();
        RecyclerView list = showMyWorks();
        // The first round keeps the work's saved layer config. The second round deletes the config
        // file first, so the editor has to fall back to the flat image.
        for (boolean editable : new boolean[]{true, false}) {
            if (!editable) assertTrue(work.getConfigFile().delete());
            clickInItem(list, 0, R.id.imageView);
            Intent viewer = nextStarted();
            ViewExportedImagesInViewPagerActivity activity = launch(ViewExportedImagesInViewPagerActivity.class, viewer);
            // With one work listed, the swipe viewer's status reads "1/1".
            assertEquals("1/1", ((TextView) activity.findViewById(R.id.tvCurrentItemPositionStatus)).getText().toString());
            activity.findViewById(R.id.llEditImageButton).performClick();
            // The viewer's result is passed back to the screen that started it, and that screen
            // then starts the editor.
            returnResult(activity, viewer);

            Intent editor = nextStarted();
            // With the config present, the editor gets the work id as its template. Without it,
            // the editor gets the path of the original image.
            if (editable) assertEquals(work.getId(), editor.getLongExtra(EditorActivity.EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, -1));
            else assertEquals(work.getOriginalImageFile().getAbsolutePath(), editor.getStringExtra("BASE_IMAGE_FILE_PATH"));
        }
    }

    @Test
    public void inStreamAdsAmongTwelveWorksStillListTheLastWork() throws Exception {
        // Ads are only mixed in for a device whose interstitial ads are not removed and that has
        // in-stream banners turned on.
        UserRegistrationManager.getInstance(app).setIsInterstitialRemoved(false);
        AdNetworkManager.setInStreamBannerAdsEnabled(app, true);
        ArrayList<ExportedEditorImage> twelve = new ArrayList<>();
        for (int id = 1; id <= 12; id++) twelve.add(new ExportedEditorImage(id, "work" + id, "", null, new Size(320, 240), 0, false, ""));
        MyWorksRecyclerAdapter adapter = new MyWorksRecyclerAdapter(main, twelve, new RecyclerView(main), -1, null);
        // There are 12 works and 2 ads, so the count is 14. Positions 0 and 1 are works 1 and 2,
        // position 2 is an ad, positions 3 to 11 are works 3 to 11, position 12 is an ad and
        // position 13 is work 12.
        assertEquals(14, adapter.getItemCount()); // ads at rows 2 and 12
        assertSame(twelve.get(11), adapter.getItemAtPosition(13));
    }
}
