package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;

import android.view.*;
import android.widget.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.*;
import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** Start New panel, Memes tab (J6.3): tagged images from the server searched, selected, saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemesTest extends FeedsTestSupport {
    SelectTaggedImageInViewPagerFragment memes;
    GridView grid;
    TaggedImageFilterCompletionView filter;

    @Before
    public void openMemesTab() {
        openStartNew(2);
        memes = field(field(main, "startNewEditorFragment"), "selectTaggedImageFragment");
        grid = main.findViewById(R.id.gvTaggedImages);
        filter = memes.taggedImageFilterCompletionView;
        waitFor("the tags", () -> !FeedsTestSupport.<List<?>>field(field(memes, "taggedImagesManager"), "taggedImagePersons").isEmpty());
    }

    private String search(String typed, Object suggestion) {
        for (Object token : new ArrayList<>(filter.getObjects())) filter.removeObject(token);
        idle(100);
        filter.setText(typed);
        if (suggestion != null) filter.addObject(suggestion);
        idle(100);
        memes.imgSearchButton.performClick();
        waitFor("the results", () -> !((TextView) main.findViewById(R.id.tvPagerInfo)).getText().toString().isEmpty());
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.append(((TaggedImage) grid.getAdapter().getItem(i)).getUniqueId()).append(' ');
        ((TextView) main.findViewById(R.id.tvPagerInfo)).setText("");
        return ids.toString().trim();
    }

    private void select(int position) {
        grid.performItemClick(null, position, 0);
        waitFor("the full image", () -> main.findViewById(R.id.flLoadingOverlay).getVisibility() == View.GONE);
    }

    @Test
    public void memesAreSearchedByPersonCategoryAndKeywordSavedAndOpenedInTheEditor() throws Exception {
        assertEquals("ti_seed_2 ti_seed_1", search("Hero", null));
        assertEquals("Hero", filter.getObjects().get(0).toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flRelatedCategoriesContainer).getVisibility());
        assertEquals("ti_seed_3 ti_seed_2", search("Reaction", null));
        assertEquals("ti_seed_3", search("", "sad"));

        select(0);
        main.findViewById(R.id.llSaveTaggedImageToDeviceButton).performClick();
        main.findViewById(R.id.llConfirmTaggedImageContainer).performClick();
        main.findViewById(R.id.tvViewSavedMemesButton).performClick();
        idle(300);
        GridView saved = field(memes.getFragmentManager().findFragmentByTag("fragment_list_saved_plain_memes"), "rootView");
        assertEquals(1, saved.getAdapter().getCount());
        saved.performItemClick(null, 0, 0);
        idle(300);
        assertTrue(new File(nextStarted().getStringExtra("BASE_IMAGE_FILE_PATH")).exists());

        openStartNew(2);
        select(0);
        main.findViewById(R.id.llConfirmImageButton).performClick();
        idle(300);
        assertTrue(new File(nextStarted().getStringExtra("BASE_IMAGE_FILE_PATH")).exists());
        assertEquals(View.GONE, main.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility());
    }
}
