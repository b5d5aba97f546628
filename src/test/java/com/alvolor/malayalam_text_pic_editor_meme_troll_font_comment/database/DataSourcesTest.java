/*
 * Robolectric tests of the app database's two data sources, run against a fresh app for each test.
 * ExportedEditorImagesDataSource is exercised for inserts with new or given ids, listing, field
 * updates and deletes. FavoriteWorksDataSource stores a TrendingWork parsed from feed JSON and
 * reads it back as a FavoriteWork. Both sources are opened before use and closed at the end.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The create / insert / query path of the app database through both data sources. */
@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.freshApp();
        // This static category id outlives each test. Resetting it to -1 makes new rows go to the
        // first My Works tab, id 1000, as asserted below.
        MyWorksFragment.exportedEditorImageCategoryIdToUseForNewInsertion = -1;
    }

    @Test
    public void myWorksRowsAreInsertedQueriedUpdatedAndDeleted() throws Exception {
        ExportedEditorImagesDataSource source = new ExportedEditorImagesDataSource(app);
        source.open();
        // A 640 by 480 size reads back as LANDSCAPE, and a positive id is generated because 0 is
        // passed as the last argument.
        ExportedEditorImage first = source.insertExportedEditorImage("eipng_first", new Size(640, 480), false, 0, 0);
        assertTrue(first.getId() > 0);
        assertEquals(Orientation.LANDSCAPE, first.getImageOrientation());
        assertTrue(first.hasTransparency());
        // filed under the first My Works tab
        assertEquals(1000, source.getExportedEditorImageFromId(first.getId()).getCategoryId());

        // A non-zero last argument is used as the id itself. The true third argument makes the row
        // read back as shared as trending.
        assertEquals(500, source.insertExportedEditorImage("ei_chosen", new Size(300, 300), true, 0, 500).getId());
        // Inserts a row under the given id 600. The "eigif" unique id reads back with animation
        // and with the 100 by 200 size.
        assertTrue(source.insertExportedEditorImageForExistingImage(600, "eigif_found", new Size(100, 200)));
        ArrayList<Long> ids = new ArrayList<>();
        for (ExportedEditorImage image : source.getAllExportedEditorImages()) ids.add(image.getId());
        // Listed newest first, which here is descending id: 600, then 500, then the generated id.
        assertEquals("newest first", "[600, 500, " + first.getId() + "]", ids.toString());
        ExportedEditorImage found = source.getExportedEditorImageFromId(600);
        assertTrue(found.hasAnimation());
        assertEquals(new Size(100, 200), found.getImageSize());
        assertTrue(source.getExportedEditorImageFromId(500).isSharedAsTrending());

        source.setExportedEditorImageCaptionAndHashtags(first, "ഹലോ", CustomFontLanguage.MALAYALAM, HashtagManager.fromCsvString("troll,meme"));
        source.updateNumberOfFavorites("eipng_first", 7);
        source.setExportedEditorImageAsSharedAsTrending(first, true);
        ExportedEditorImage reread = source.getExportedEditorImageFromId(first.getId());
        assertEquals("ഹലോ", reread.getCaption());
        assertEquals(CustomFontLanguage.MALAYALAM, reread.getCaptionLanguage());
        assertEquals("troll,meme", HashtagManager.toCsvString(reread.getHashtags()));
        assertEquals(7, reread.getNumberOfFavorites());
        assertTrue(reread.isSharedAsTrending());
        // Passing nulls clears the caption, and the language falls back to ENGLISH.
        source.setExportedEditorImageCaptionAndHashtags(found, null, null, null);
        assertEquals(CustomFontLanguage.ENGLISH, source.getExportedEditorImageFromId(600).getCaptionLanguage());

        source.deleteExportedEditorImage(found);
        source.deleteExportedEditorImage(first);
        assertEquals(1, source.getAllExportedEditorImages().size());
        // After deleting 600 and the first row, the next generated id still exceeds 600.
        assertTrue("ids of deleted rows are not reused", source.insertExportedEditorImage("ei_next", new Size(10, 10), false, 0, 0).getId() > 600);
        source.close();
    }

    @Test
    public void favouritesStoreATrendingWorkFromTheFeedAndReadItBack() throws Exception {
        // A feed item as JSON. Its relative image urls are later read back prefixed with
        // FbbApi.ERP_TRIMMED_ROOT.
        TrendingWork work = TrendingWork.from(new JSONObject("{\"id\":4711,\"uniqueId\":\"twpng4711\",\"caption\":\"ചിരി\","
                + "\"captionLanguage\":\"MALAYALAM\",\"numberOfFavorites\":3,\"hashtags\":\"troll,meme\",\"hasTransparency\":true,"
                + "\"originalImage\":{\"url\":\"/uploads/trending/t.png\",\"orientation\":\"landscape\",\"width\":800,\"height\":600},"
                + "\"thumbnailImage\":{\"url\":\"/uploads/trending/t_thumb.png\"}}"), false);
        FavoriteWorksDataSource source = new FavoriteWorksDataSource(app);
        source.open();
        assertFalse(source.isInFavorites(4711));
        // The favourite keeps the work's own id, 4711.
        assertEquals(4711, source.insertFavoriteWork(work).getId());
        assertTrue(source.isInFavorites(4711));

        FavoriteWork reread = source.getFavoriteWorkFromUniqueId("twpng4711");
        assertEquals(4711, reread.getId());
        assertEquals("ചിരി", reread.getCaption());
        assertEquals(CustomFontLanguage.MALAYALAM, reread.getCaptionLanguage());
        assertEquals(3, reread.getNumberOfFavorites());
        assertEquals("troll,meme", HashtagManager.toCsvString(reread.getHashtags()));
        assertTrue(reread.hasTransparency());
        assertEquals(new Size(800, 600), reread.getImageSize());
        assertEquals(FbbApi.ERP_TRIMMED_ROOT + "/uploads/trending/t.png", reread.getOriginalImageUrl());
        assertEquals(FbbApi.ERP_TRIMMED_ROOT + "/uploads/trending/t_thumb.png", reread.getThumbnailUrl());

        // a work already among the favourites gives back the stored one
        assertEquals(4711, source.insertFavoriteWork(work).getId());
        // The repeated insert added no second row.
        assertEquals(1, source.getAllFavoriteWorks().size());
        source.updateNumberOfFavorites("twpng4711", 9);
        assertEquals(9, source.getFavoriteWorkFromId(4711).getNumberOfFavorites());

        // Deleting by the work removes the row, so the id is no longer among the favourites.
        source.deleteFavoriteWork(work);
        assertFalse(source.isInFavorites(4711));
        source.close();
    }
}
