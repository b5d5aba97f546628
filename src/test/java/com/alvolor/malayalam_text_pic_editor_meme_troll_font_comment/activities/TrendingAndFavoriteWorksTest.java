/*
 * Robolectric tests of the Public tab, favouriting its works, and the Favorites tab, built on
 * FeedsTestSupport. The serverData override seeds 25 trending works. Before each test,
 * showPublicTab opens tab 1 and waits until the fragment's own list holds 20. Tests open the swipe
 * viewers from list rows and check the started intents, the favourites kept by
 * FavoriteWorksManager, and the files on the device. favouriteInTheListAndShowFavoritesTab
 * supplies the shared setup of the three Favorites-tab tests.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.*;
import java.io.*;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** Public tab, favourites of its works and the Favorites tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrendingAndFavoriteWorksTest extends FeedsTestSupport {
    /**
     * list is set before each test; favourites only after favouriteInTheListAndShowFavoritesTab
     * has run.
     */
    RecyclerView list, favourites;

    @Override
    File serverData() throws Exception {
        JSONArray works = new JSONArray();
        // Work i gets id i and uniqueId tw_i, so list row 1 is tw_2 with id 2, and every work
        // starts with 3 favourites.
        for (int i = 1; i <= 25; i++) // 25 works, one page more than the app asks for; the newest linked to an update
            works.put(new JSONObject("{id:" + i + ",uniqueId:tw_" + i + ",caption:Work,captionLanguage:ENGLISH,hashtags:funny,isVerified:true,"
                    + "numberOfFavorites:3,postedHoursAgo:" + i + ",originalImage:{url:'/uploads/trending/1.png'},thumbnailImage:{url:'/uploads/trending/1.png'}"
                    + (i == 1 ? ",linkedErpUpdate:1000001}" : "}")));
        return seedDataWith("trendingWorks.json", new JSONObject().put("trendingWorks", works));
    }

    @Before
    public void showPublicTab() {
        selectTab(1);
        list = main.findViewById(R.id.rvTrendingWorks);
        waitFor("the first page", () -> listed().size() == 20);
    }

    private List<TrendingWork> listed() {
        // The fragment's private list, read through reflection, is what the tab actually shows.
        return field(main.trendingWorksFragment, "trendingWorksToList");
    }

    private TrendingWork work(String uniqueId) {
        // Reads the manager's cache, which holds the downloaded image files.
        return TrendingWorksManager.getInstance(app).getTrendingWorkFromCache(uniqueId);
    }

    @Test
    public void publicTabLoadsTheFeedPageByPageAndAppliesTheRemoteConfigOfTheReply() throws Exception {
        assertEquals("tw_1", listed().get(0).getUniqueId());
        // Scrolling to the last row makes the fragment ask for the second page of 5.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor("the second page", () -> listed().size() == 25);
        assertEquals("tw_25", listed().get(24).getUniqueId());

        // Polled because the remote config arrives asynchronously with the trending reply; the
        // expected values are those in the stub server's profile data.
        waitFor("the remote config", () -> "Made with the Malayalam text editor".equals(SimpleShareMenuFactory.getShareMessageToAppend(app)));
        assertEquals(3, Editor.getMinExportedImagesToShowWatermark(app));
    }

    @Test
    public void swipeViewerFavouritesSharesAndEditsTheShownWork() throws Exception {
        // Row 1 is tw_2, a work with no linked update, so a viewer activity is started.
        clickInItem(list, 1, R.id.imageView);
        Intent intent = nextStarted();
        assertEquals(ViewTrendingWorksInViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        ViewTrendingWorksInViewPagerActivity viewer = launch(ViewTrendingWorksInViewPagerActivity.class, intent);
        // The button panel's loading overlay must also be gone, or the clicks below would land on
        // it.
        waitFor("the image", () -> work("tw_2").getOriginalImageFile().exists()
                && viewer.findViewById(R.id.flButtonPanelLoadingOverlay).getVisibility() != android.view.View.VISIBLE);

        ViewGroup favourite = viewer.findViewById(R.id.llAddOrRemoveFavoriteButton);
        favourite.performClick();
        // Child 1 of the button is its counter; it must read 4, which is the seeded 3 plus this
        // favourite.
        waitFor("the favourite", () -> FavoriteWorksManager.getInstance(app).isInFavorites(2)
                && FavoriteWorksManager.getInstance(app).getFavoriteWorkFromId(2).getOriginalImageFile().exists()
                && "4".contentEquals(((TextView) favourite.getChildAt(1)).getText()));

        viewer.findViewById(R.id.llShareButton).performClick();
        // Lets the share menu show before its "Other Apps" item is clicked.
        idle(300);
        clickListItem("Other Apps");
        assertEquals("image/*", sharedIntent().getType());

        viewer.findViewById(R.id.llEditImageButton).performClick();
        // The editor is started by the main screen after it gets the viewer's result, so the
        // result is returned first.
        returnResult(viewer, intent);
        assertEquals(work("tw_2").getOriginalImageFile().getAbsolutePath(), nextStarted().getStringExtra("BASE_IMAGE_FILE_PATH"));
    }

    @Test
    public void workLinkedToAnUpdateOpensTheUpdateInsteadOfTheViewer() throws Exception {
        // Row 0 is tw_1, which is linked to update 1000001.
        clickInItem(list, 0, R.id.imageView);
        idle(500);
        // No activity is started; the update is shown as a fragment on the main screen instead.
        assertEquals(null, nextStarted());
        assertNotNull(fragment(main, "fragment_erp_update"));
    }

    private void favouriteInTheListAndShowFavoritesTab() {
        // Row 1 is work id 2; tab 3 is Favorites, whose list should then hold just that work.
        clickInItem(list, 1, R.id.llAddOrRemoveFavoriteButton);
        waitFor("the favourite", () -> FavoriteWorksManager.getInstance(app).isInFavorites(2));
        selectTab(3);
        favourites = main.findViewById(R.id.rvFavoriteWorks);
        waitFor("the favourite listed", () -> FeedsTestSupport.<List<?>>field(main.favoriteWorksFragment, "favoriteWorks").size() == 1);
    }

    @Test
    public void favouriteInTheListIsListedOnFavoritesTabAndRemovedThereOnTheServerAndOnTheDevice() throws Exception {
        favouriteInTheListAndShowFavoritesTab();
        // The row's own work: the tab may have reloaded its list since it was first filled.
        waitFor("the row", () -> favourites.findViewHolderForAdapterPosition(0) != null);
        // The row holder's own favoriteWork, read through reflection, so the count checks below
        // follow the object the row shows.
        FavoriteWork favourite = FeedsTestSupport.field(favourites.findViewHolderForAdapterPosition(0), "favoriteWork");
        assertEquals(4, favourite.getNumberOfFavorites());
        clickInItem(favourites, 0, R.id.llAddOrRemoveFavoriteButton);
        waitFor("the removal", () -> !FavoriteWorksManager.getInstance(app).isInFavorites(2));
        // Removing the favourite deletes its image file from the device as well.
        assertFalse(favourite.getOriginalImageFile().exists());
        waitFor("the list emptied", () -> FeedsTestSupport.<List<?>>field(main.favoriteWorksFragment, "favoriteWorks").isEmpty());
        // The same object drops back from 4 to 3, so the removal updates the row's work in place.
        assertEquals(3, favourite.getNumberOfFavorites());
    }

    @Test
    public void favoritesSwipeViewerSharesTheFavouriteAndOpensItInTheEditor() throws Exception {
        favouriteInTheListAndShowFavoritesTab();
        clickInItem(favourites, 0, R.id.imageView);
        Intent intent = nextStarted();
        assertEquals(ViewFavoriteWorksInViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        ViewFavoriteWorksInViewPagerActivity viewer = launch(ViewFavoriteWorksInViewPagerActivity.class, intent);
        FavoriteWork favourite = FavoriteWorksManager.getInstance(app).getFavoriteWorkFromId(2);
        waitFor("the image", () -> favourite.getOriginalImageFile().exists());

        viewer.findViewById(R.id.llShareButton).performClick();
        idle(300);
        clickListItem("Other Apps");
        assertEquals("image/*", sharedIntent().getType());

        viewer.findViewById(R.id.llEditImageButton).performClick();
        returnResult(viewer, intent);
        Intent editor = nextStarted();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(favourite.getOriginalImageFile().getAbsolutePath(), editor.getStringExtra("BASE_IMAGE_FILE_PATH"));
        // Opening a favourite in the editor leaves its file in place.
        assertTrue(favourite.getOriginalImageFile().exists());
    }

    @Test
    public void favoritesSwipeViewerRemovesTheFavouriteOnTheServerAndOnTheDevice() throws Exception {
        favouriteInTheListAndShowFavoritesTab();
        clickInItem(favourites, 0, R.id.imageView);
        Intent intent = nextStarted();
        ViewFavoriteWorksInViewPagerActivity viewer = launch(ViewFavoriteWorksInViewPagerActivity.class, intent);
        FavoriteWork favourite = FavoriteWorksManager.getInstance(app).getFavoriteWorkFromId(2);
        waitFor("the image", () -> favourite.getOriginalImageFile().exists());

        ViewGroup button = viewer.findViewById(R.id.llAddOrRemoveFavoriteButton);
        button.performClick();
        waitFor("the removal", () -> !FavoriteWorksManager.getInstance(app).isInFavorites(2));
        assertFalse(favourite.getOriginalImageFile().exists());
        // The counter falls from 4 back to the seeded 3.
        assertEquals("3", ((TextView) button.getChildAt(1)).getText().toString());

        viewer.findViewById(R.id.imgBackButton).performClick();
        // The back button puts RELOAD_FAVORITES_ON_EXIT in the viewer's result; handing that
        // result to the main screen is what empties its list.
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra(ViewFavoriteWorksInViewPagerActivity.RELOAD_FAVORITES_ON_EXIT, false));
        returnResult(viewer, intent);
        waitFor("the list emptied", () -> FeedsTestSupport.<List<?>>field(main.favoriteWorksFragment, "favoriteWorks").isEmpty());
    }
}
