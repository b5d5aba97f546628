package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;

import android.content.*;
import android.support.v7.widget.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** Favorites tab (J8.4): a trending work favourited on the Public tab, listed, removed, viewed, shared, edited. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest extends FeedsTestSupport {
    RecyclerView favourites;

    @Before
    public void favouriteATrendingWorkAndShowFavoritesTab() {
        selectTab(1);
        RecyclerView trending = main.findViewById(R.id.rvTrendingWorks);
        waitFor("the feed", () -> FeedsTestSupport.<List<?>>field(main.trendingWorksFragment, "trendingWorksToList").size() == 2);
        clickInItem(trending, 1, R.id.llAddOrRemoveFavoriteButton);
        waitFor("the favourite", () -> FavoriteWorksManager.getInstance(app).isInFavorites(2));
        selectTab(3);
        favourites = main.findViewById(R.id.rvFavoriteWorks);
        waitFor("the favourite listed", () -> FeedsTestSupport.<List<?>>field(main.favoriteWorksFragment, "favoriteWorks").size() == 1);
    }

    @Test
    public void removeOnTheFavoritesTabClearsItOnTheServerAndOnTheDevice() throws Exception {
        FavoriteWork favourite = FeedsTestSupport.<List<FavoriteWork>>field(main.favoriteWorksFragment, "favoriteWorks").get(0);
        assertEquals(8, favourite.getNumberOfFavorites());
        clickInItem(favourites, 0, R.id.llAddOrRemoveFavoriteButton);
        waitFor("the removal", () -> !FavoriteWorksManager.getInstance(app).isInFavorites(2));
        assertFalse(favourite.getOriginalImageFile().exists());
        waitFor("the list emptied", () -> FeedsTestSupport.<List<?>>field(main.favoriteWorksFragment, "favoriteWorks").isEmpty());
        assertEquals(7, favourite.getNumberOfFavorites());
    }

    @Test
    public void swipeViewerSharesTheFavouriteAndOpensItInTheEditor() throws Exception {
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
        assertTrue(favourite.getOriginalImageFile().exists());
    }
}
