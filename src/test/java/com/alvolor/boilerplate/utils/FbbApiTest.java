/*
 * Exercises the upload and error paths of the app's API calls against the local ApiServer. The api
 * rule starts that server before each test and stops it after. The first test registers the device
 * and gives a saved work a 300x200 JPEG. It then shares the work as trending through
 * ExportedEditorImagesManager and checks the listener, the stored shared flag and the image file
 * the server received. The second test checks the message a failure listener gets from an error
 * reply and from a stopped server. Callbacks append to heard, and each assertion removes the entry
 * it checks, so the next wait needs a new callback.
 */
package com.alvolor.boilerplate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ApiServerRule;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * FbbApi's multipart upload and the failures its listeners get, against the API stand-in. (Plain requests and
 * successful downloads are covered by RegistrationTest, ModelsJsonTest and the editor tests.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FbbApiTest {
    /**
     * JUnit needs a public rule field; the rule points FbbApi's roots at the server it starts for
     * each test.
     */
    @Rule
    public ApiServerRule api = new ApiServerRule();
    private Application app;
    /**
     * Shared by the listeners of a test; JUnit makes a new test instance per method, so it starts
     * empty each time.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.freshApp();
    }

    @Test
    public void multipartUploadSendsTheMyWorksImageAndMarksItShared() throws Exception {
        AppTestSupport.register(app);
        ExportedEditorImagesManager manager = ExportedEditorImagesManager.getInstance(app);
        ExportedEditorImage work = manager.exportedEditorImagesDataSource.insertExportedEditorImage("ei_upload_1", new Size(300, 200), false, 0, 0);
        // The working folder is created before the image is saved for the work.
        work.getWorkingFolder().mkdirs();
        // A 300x200 ARGB bitmap saved as JPEG at quality 90; its size is what the upload check
        // compares against.
        FbbUtils.saveBitmapToFile(work.getOriginalImageFile(), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG, 90);
        manager.setExportedEditorImageCaptionAndHashtags(work, "hello", CustomFontLanguage.MALAYALAM, new ArrayList<>());

        manager.toggleTrendingStatusOfExportedEditorImageAsync(work, true, new ExportedEditorImagesManager.ToggleTrendingStatusOfExportedEditorImageListener() {
            public void onToggleTrendingStatusOfExportedEditorImageSuccessful() { heard.add("shared"); }
            public void onToggleTrendingStatusOfExportedEditorImageFailed(String error) { heard.add("failed:" + error); }
        });
        // Waits at most 10 s for either listener; a failure then shows up in the assertion below
        // as "failed:<error>" instead of "shared".
        AppTestSupport.waitUntil(() -> !heard.isEmpty());
        assertEquals("shared", heard.remove(0));
        // Read back through the manager by id after the callback, so the flag checked is the one
        // the manager now holds.
        assertTrue(manager.getExportedEditorImageFromId(work.getId()).isSharedAsTrending());
        File[] uploads = new File(api.server.getWorkFolder(), "www/uploads/trending").listFiles();
        assertEquals(1, uploads.length);
        // Bounds-only decoding reads the stored image's width and height without its pixels;
        // joining them as "300x200" checks both in one assertion.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uploads[0].getPath(), bounds);
        assertEquals("300x200", bounds.outWidth + "x" + bounds.outHeight);

    }

    @Test
    public void errorRepliesCarryTheServersMessageAndADownServerTheAppsOwn() throws Exception {
        UserRegistrationManager urm = UserRegistrationManager.getInstance(app);
        // A device id the server does not know, so the version update gets an error reply, and the
        // listener must receive its message unchanged.
        urm.saveUserDetailsToSharedPrefs(new JSONObject().put("rowId", 5).put("secret", "s").put("uniqueId", "dnotknown"));
        urm.updateUserRegistrationCurrentAppVersion(new UserRegistrationManager.UpdateUserRegistrationCurrentAppVersionListener() {
            public void onUpdateUserRegistrationCurrentAppVersionSuccessful() { heard.add("synced"); }
            public void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMsg) { heard.add("failed:" + errorMsg); }
        });
        AppTestSupport.waitUntil(() -> !heard.isEmpty());
        assertEquals("failed:Unknown device dnotknown, please register again", heard.remove(0));

        // With the server stopped, the registration request cannot connect, and the listener gets
        // the app's network failure constant instead of a server message.
        api.server.stop();
        // Cleared first, so registerUser starts from an unregistered device and the last check
        // shows the failure left it that way.
        urm.setUserAsNotRegistered();
        urm.registerUser(new UserRegistrationManager.RegisterUserListener() {
            public void onUserRegistrationSuccessful() { heard.add("registered"); }
            public void onUserRegistrationFailed(String errorMsg) { heard.add("failed:" + errorMsg); }
        });
        AppTestSupport.waitUntil(() -> !heard.isEmpty());
        assertEquals("failed:" + ExceptionManager.Constants.E_NETWORK_FAILURE, heard.remove(0));
        assertFalse(urm.isUserRegistered());
    }
}
