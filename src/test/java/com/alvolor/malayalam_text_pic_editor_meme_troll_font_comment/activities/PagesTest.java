/*
 * Robolectric tests of the Pages tab, built on the FeedsTestSupport helpers. The serverData
 * override seeds the stub server with 25 page posts and an extra GIF update, and beforeMainScreen
 * resets a static flag of FacebookPagePostsManager. Before each test, showPagesTab opens tab 0 and
 * waits until the manager's cache holds the first 20 posts. The tests then read that cache through
 * posts(), drive the RecyclerView, and open the swipe viewer from its rows, handing each viewer's
 * result back with returnResult.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;

import android.content.*;
import android.support.v7.widget.*;
import android.view.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** Pages tab: page posts with paging and the page list, and the swipe viewer's buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest extends FeedsTestSupport {
    /**
     * Set by showPagesTab before every test.
     */
    RecyclerView list;

    @Override
    File serverData() throws Exception {
        // Post i gets id 100+i, uniqueId fpp_i and postedHoursAgo i, so fpp_1 (id 101, one hour
        // old) sorts first and fpp_25 last.
        JSONArray posts = new JSONArray();
        for (int i = 1; i <= 25; i++) // the newest with a read-more link, the next with its own link, the fourth linked to a GIF update
            posts.put(new JSONObject("{id:" + (100 + i) + ",uniqueId:fpp_" + i + ",facebookPostId:'1_" + i + "',parentFacebookPage:1,caption:Post,"
                    + "captionLanguage:ENGLISH,hashtags:trollpage,isVerified:true,numberOfFavorites:2,postedHoursAgo:" + i
                    + ",originalImage:{url:'/uploads/facebook_posts/1.png'},thumbnailImage:{url:'/uploads/facebook_posts/1.png'}"
                    + (i == 1 ? ",readMoreButtonText:'Read more',readMoreUrlToOpen:'https://example.org/more'}" : i == 2 ? ",urlToOpen:'https://example.org/post'}"
                    : i == 4 ? ",linkedErpUpdate:1000000}" : "}")));
        // The stub file keeps its other keys, among them the page info the first test reads; only
        // its facebookPagePosts array is replaced by the generated posts.
        JSONObject pages = new JSONObject(new String(Files.readAllBytes(new File("stubs/server-data/facebookPagePosts.json").toPath()), "UTF-8"));
        File data = seedDataWith("facebookPagePosts.json", pages.put("facebookPagePosts", posts));
        // seedDataWith returns the data directory, so the updates file is edited in place there.
        Path updatesFile = new File(data, "erpUpdates.json").toPath();
        JSONObject updates = new JSONObject(new String(Files.readAllBytes(updatesFile), "UTF-8")); // the GIF update: older than the others, so never the latest
        // Copying through toString gives a separate object, so the first update in the array is
        // left untouched; id 1000000 matches the linkedErpUpdate of post 4.
        JSONObject gif = new JSONObject(updates.getJSONArray("erpUpdates").getJSONObject(0).toString()).put("id", 1000000);
        updates.getJSONArray("erpUpdates").put(gif.put("thumbnailImage", new JSONObject().put("url", "/uploads/erp_updates/1000000.gif")));
        Files.write(updatesFile, updates.toString().getBytes("UTF-8"));
        return data;
    }

    @Override
    void beforeMainScreen() throws Exception {
        // The field is static, so it is read and written through reflection with a null target.
        Field once = FacebookPagePostsManager.class.getDeclaredField("isLatestFacebookPagesReceivedOnce");
        once.setAccessible(true);
        once.set(null, false);
    }

    @Before
    public void showPagesTab() {
        selectTab(0);
        list = main.findViewById(R.id.rvFacebookPagePosts);
        // 20 is the first page; the 25 seeded posts leave 5 for a second page.
        waitFor("the first page", () -> posts().size() == 20);
    }

    private List<FacebookPagePost> posts() {
        return FacebookPagePostsManager.getInstance(app).getFacebookPagePostsInCache();
    }

    @Test
    public void pagesTabLoadsPostsPageByPageWithTheirFacebookPage() throws Exception {
        assertEquals("Troll Page", FacebookPagePostsManager.getInstance(app).getFacebookPageInfos().get(0).getDisplayName());
        assertEquals("fpp_1", posts().get(0).getUniqueId());
        List<String> inserted = new ArrayList<>();
        // Registered only after the first page is in, so only later insertions are recorded.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count + " of " + list.getAdapter().getItemCount());
            }
        });
        // Scrolling to the last row is what makes the list ask for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor("the second page", () -> posts().size() == 25);
        assertEquals("fpp_25", posts().get(24).getUniqueId());
        // The five posts of the second page produce no onItemRangeInserted call of their own, so
        // exactly one entry is recorded.
        assertEquals(Arrays.asList("20+1 of 21"), inserted); // the loading row, announced at its own index
    }

    @Test
    public void rowThatShowedAGifUpdateShowsThePictureOfThePlainPostBoundToItNext() throws Exception {
        // Adapter position 3 holds fpp_4, the post linked to the GIF update 1000000.
        waitFor("the GIF post's row", () -> list.findViewHolderForAdapterPosition(3) != null);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(3);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.imgPreview_Gif).getVisibility());
        // Rebinding the same holder to fpp_1, a plain post, mimics a recycled row: the GIF preview
        // must be hidden and the normal image shown again.
        list.getAdapter().onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.imgPreview_Gif).getVisibility());
    }

    @Test
    public void swipeViewerOpensThePostOrItsLinksFavouritesSharesAndEdits() throws Exception {
        // Expected target of the open button for rows 0 to 2: row 0 uses its read-more URL, row 1
        // its own urlToOpen, and row 2 has neither link.
        String[] opened = {"https://example.org/more", "https://example.org/post", "https://www.facebook.com"};
        for (int i = 0; i < 3; i++) {
            clickInItem(list, i, R.id.imageView);
            Intent started = nextStarted();
            ViewFacebookPagePostsInViewPagerActivity viewer = launch(ViewFacebookPagePostsInViewPagerActivity.class, started);
            viewer.findViewById(R.id.llOpenPostButton).performClick();
            assertEquals(opened[i], nextStarted().getDataString());
            // The viewer was opened on row i, so its cached fragment i is the shown post.
            View readMore = FeedsTestSupport.<FbbFragmentPagerAdapter>field(viewer, "facebookPagePostsViewPagerAdapter").getFragmentFromCache(i).getView()
                    .findViewById(R.id.btnReadMore);
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, readMore.getVisibility());
            readMore.performClick();
            // Only row 0 has a read-more link; for the other rows no activity starts, and null is
            // compared with null.
            assertEquals(i == 0 ? opened[0] : null, startedAny() ? nextStarted().getDataString() : null);
            // Rows 0 and 1 close the viewer and hand its result back to the main screen, so the
            // next loop starts from the list again.
            if (i < 2) {
                viewer.findViewById(R.id.imgBackButton).performClick();
                returnResult(viewer, started);
                continue;
            }
            // Row 2 alone goes on to favourite, share and edit, after its original image has been
            // downloaded.
            FacebookPagePost post = posts().get(2);
            waitFor("the image", () -> post.getOriginalImageFile().exists());
            viewer.findViewById(R.id.llAddOrRemoveFavoriteButton).performClick();
            waitFor("the favourite", () -> FavoriteWorksManager.getInstance(app).isInFavorites(post.getId()));
            viewer.findViewById(R.id.llShareButton).performClick();
            clickListItem("Other Apps");
            assertEquals("image/*", sharedIntent().getType());
            viewer.findViewById(R.id.llEditImageButton).performClick();
            // The editor is started by the main screen once it receives the viewer's result, so
            // the result has to be returned before the next started intent is read.
            returnResult(viewer, started);
            assertEquals(post.getOriginalImageFile().getAbsolutePath(), nextStarted().getStringExtra("BASE_IMAGE_FILE_PATH"));
        }
    }
}
