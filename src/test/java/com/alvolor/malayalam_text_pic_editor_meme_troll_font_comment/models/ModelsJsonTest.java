/*
 * Checks that the frame and meme-image models parse the stub API server's replies and that their
 * managers rebuild them from storage. Each request's listener adds its outcome to the shared heard
 * list, and the test waits until something arrives. A restart is simulated by nulling a manager's
 * shared instance and getting it again, so a new manager reads what the old one stored. The frames
 * test follows a category from the server through a restart, a reply with no new categories, and
 * the download and unpacking of its archive. One test restarts the server with a catalogue lacking
 * its categories array and expects the error path. The tagged-images test checks tags and meme
 * images, and that each image survives a JSON round trip.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ApiServerRule;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.BackgroundFramesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TaggedImagesManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models parse what the server sends, and read back the form the app stores them in. */
@RunWith(RobolectricTestRunner.class)
public class ModelsJsonTest {
    @Rule
    public ApiServerRule api = new ApiServerRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Filled by listener callbacks and cleared before each request; the first entry is the outcome
     * the tests check.
     */
    private final ArrayList<Object> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.freshApp();
    }

    /** What the manager's listener hears: the categories, or the error message. */
    private Object framesReply(BackgroundFramesManager manager) throws Exception {
        heard.clear();
        manager.getAllBackgroundFramesDataFromServer(new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {
            public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> categories) { heard.add(categories); }
            public void onGetAllBackgroundFramesDataError(String errorMessage) { heard.add(errorMessage); }
        });
        AppTestSupport.waitUntil(() -> !heard.isEmpty());
        return heard.get(0);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<BackgroundFrameCategory> syncFrames(BackgroundFramesManager manager) throws Exception {
        return (ArrayList<BackgroundFrameCategory>) framesReply(manager);
    }

    /**
     * Joins four fields with "|", e.g. "1|Simple Frames|2|" then the archive size, so whole
     * categories compare as one string.
     */
    private static String describe(BackgroundFrameCategory category) {
        return category.getId() + "|" + category.getDisplayName() + "|" + category.getNumberOfItems() + "|" + category.getSizeOfArchiveFileInBytes();
    }

    @Test
    public void frameCategoriesFromTheServerSurviveARestartAnEmptyReplyAndTheirDownload() throws Exception {
        ArrayList<BackgroundFrameCategory> fromServer = syncFrames(BackgroundFramesManager.getInstance(app));
        assertEquals(1, fromServer.size());
        BackgroundFrameCategory frames = fromServer.get(0);
        // The archive size is left unchecked; only id, name and item count are fixed.
        assertTrue(describe(frames), describe(frames).startsWith("1|Simple Frames|2|"));

        // With the shared instance gone, getInstance builds a new manager, which must find the
        // category in storage.
        BackgroundFramesManager.sharedInstance = null;
        BackgroundFramesManager restarted = BackgroundFramesManager.getInstance(app);
        assertEquals(describe(frames), describe(restarted.getBackgroundFrameCategory(1)));

        // the version sent back is current: the server sends no categories and the stored ones stay
        assertEquals(describe(frames), describe(syncFrames(restarted).get(0)));
        assertEquals(1, restarted.getBackgroundFrameCategories().size());

        // the archive URL read back from storage still downloads the frames
        BackgroundFrameCategory stored = restarted.getBackgroundFrameCategory(1);
        heard.clear();
        stored.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
            public void onDownloadAndExtractArchiveSuccess() { heard.add("done"); }
            public void onDownloadAndExtractArchiveError(String error) { heard.add(error); }
            public void onDownloadAndExtractArchiveProgress(int percent) { }
        });
        // The listener can report progress many times but adds to heard only on success or error.
        AppTestSupport.waitUntil(() -> !heard.isEmpty());
        assertEquals("done", heard.get(0));
        assertTrue(stored.isDownloaded());
        stored.loadBackgroundFramesFromDisk();
        ArrayList<String> frameJson = new ArrayList<>();
        for (BackgroundFrame frame : stored.getBackgroundFrames()) {
            // Only frames whose file exists after extraction are kept.
            if (frame.getFile().isFile()) frameJson.add(frame.toJsonObject().toString());
        }
        // Natural ordering of the JSON strings makes the check independent of the order frames are
        // read from disk.
        frameJson.sort(null);
        assertEquals("[{\"filename\":\"frame_blue.mtmi\",\"backgroundFrameCategoryId\":1}, {\"filename\":\"frame_red.mtmi\",\"backgroundFrameCategoryId\":1}]",
                frameJson.toString());
    }

    @Test
    public void frameCategoriesReplyWithoutItsCategoriesReachesTheErrorListener() throws Exception {
        api.server.stop(); // served again, with a newer frames catalogue that lacks its categories array
        // The new server serves a temporary folder whose backgroundFrames.json holds only a
        // version; the API root is pointed at it before the manager asks.
        FbbApi.WEB_API_ROOT = api.server.start(AppTestSupport.serverData(folder, "backgroundFrames.json", "{\"version\": 3}")) + "/apiV1";
        // The message is the one org.json gives for a missing key, passed on unchanged to the
        // listener.
        assertEquals("No value for backgroundFrameCategories", framesReply(BackgroundFramesManager.getInstance(app)));
    }

    @Test
    public void memeTagsAndMemeImagesFromTheServerReadBackFromTheirStoredForm() throws Exception {
        TaggedImagesManager manager = TaggedImagesManager.getInstance(app);
        heard.clear();
        manager.getAllTaggedImageTagsFromServer(new TaggedImagesManager.GetAllTaggedImageTagsListener() {
            public void onGetAllTaggedImageTagsSuccessful() { heard.add("tags"); }
            public void onGetAllTaggedImageTagsError(String reason) { heard.add(reason); }
        });
        AppTestSupport.waitUntil(() -> !heard.isEmpty());
        assertEquals("tags", heard.get(0));

        // Same restart as for frames: a new manager must read the tags back from storage.
        TaggedImagesManager.sharedInstance = null;
        TaggedImagesManager restarted = TaggedImagesManager.getInstance(app);
        // Categories, persons and keywords come back in the order the server listed them.
        assertEquals("[Comedy, Reaction]", restarted.getTaggedImageCategories().toString());
        assertEquals("[Hero, Sidekick]", restarted.getTaggedImagePersons().toString());
        assertEquals("[happy, sad, shock, laugh]", restarted.getTaggedImageKeywords().toString());

        // memes of one person; the related categories resolve to the stored ones
        heard.clear();
        // Asks for memes of the first stored person only, with no categories or keywords chosen.
        restarted.getTaggedImagesFromServer(new ArrayList<>(Arrays.asList(restarted.getTaggedImagePersons().get(0))),
                new ArrayList<TaggedImageCategory>(), new ArrayList<String>(), 10, 1, new TaggedImagesManager.GetTaggedImagesListener() {
                    public void onGetTaggedImagesSuccessful(ArrayList<TaggedImage> images, ArrayList<TaggedImageCategory> related, JSONObject pager) {
                        heard.add(images);
                        heard.add(related);
                    }

                    public void onGetTaggedImagesError(String reason) { heard.add(reason); }
                });
        AppTestSupport.waitUntil(() -> !heard.isEmpty());
        @SuppressWarnings("unchecked")
        ArrayList<TaggedImage> images = (ArrayList<TaggedImage>) heard.get(0);
        assertEquals(2, images.size());
        // The related categories come in the reply's order, not the stored order.
        assertEquals("[Reaction, Comedy]", heard.get(1).toString());
        for (TaggedImage image : images) {
            // Each image is rebuilt from the string form of its own JSON, as stored.
            TaggedImage copy = TaggedImage.from(new JSONObject(image.toJsonObject().toString()));
            assertEquals("Hero", copy.getPerson().getName());
            assertEquals(image.getCategory(), copy.getCategory());
            assertEquals(image.getKeywords(), copy.getKeywords());
            // The original image URL is rebuilt from ERP_TRIMMED_ROOT and the image id, not taken
            // from the server's host.
            assertEquals(FbbApi.ERP_TRIMMED_ROOT + "/uploads/tagged_images/" + image.getId() + ".png", copy.getOriginalImageUrl());
            assertEquals(image.getThumbnailUrl(), copy.getThumbnailUrl());
            Size size = Size.from(copy.getOriginalImageJsonObject());
            // Orientation must agree with the stored size: landscape only when wider than tall, so
            // a square image counts as portrait.
            assertEquals(size.getWidth() > size.getHeight() ? Orientation.LANDSCAPE : Orientation.PORTRAIT,
                    Orientation.from(copy.getOriginalImageJsonObject().getString("orientation")));
        }
    }
}
