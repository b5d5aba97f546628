/*
 * Base class for the editor tests. Before each test it clears static state that a real app start
 * would not have, grants storage permissions and initializes FbbFileSystem, while ApiServerRule
 * serves requests. open builds and sets up an EditorActivity from an intent and waits until its
 * editor exists, replacing the controller and activity fields. editor(), layers() and the fragment
 * helpers therefore read the most recently opened editor. picture writes test images under the
 * app's external files directory.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ApiServerRule;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared start for the editor tests: storage allowed and the file system set up as MainActivity does, the API stand-in running. */
abstract class EditorTestSupport extends ScreenTestSupport {
    /**
     * A JUnit rule, so the server is started and stopped around every test in each subclass.
     */
    @Rule public ApiServerRule api = new ApiServerRule();
    Application app;
    ActivityController<EditorActivity> controller;
    EditorActivity activity;

    @Before
    public void allowStorageAndInitializeFileSystem() {
        // Setting the EDITOR_LOG environment variable sends Robolectric's log output to stdout.
        if (System.getenv("EDITOR_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // The reset nulls the DeviceStorageType paths, so it has to come before initialize, as it
        // also does in startAsAFreshProcessForTest.
        startAsAFreshProcess();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FbbFileSystem.initialize(app); // MainActivity.onAllPermissionGranted
    }

    /** Robolectric keeps the app's static singletons between tests; a real start has none (and its own storage root). */
    void startAsAFreshProcessForTest() {
        // Lets a test reset partway through and then re-run initialize in the same order as the
        // @Before step.
        startAsAFreshProcess();
        FbbFileSystem.initialize(app);
    }

    private static void startAsAFreshProcess() {
        // Names without a com. prefix are resolved against the app package; the two boilerplate
        // classes are listed fully qualified.
        String app = "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.";
        String[] holders = {"controllers.ClipArtsManager", "controllers.BackgroundFramesManager", "controllers.QuotesManager",
                "controllers.WatermarksManager", "controllers.TaggedImagesManager", "controllers.TemplatesManager",
                "controllers.PatternsManager", "controllers.ExportedEditorImagesManager", "controllers.ErpUpdatesManager",
                "controllers.StickerPacksManager", "controllers.TrendingWorksManager", "controllers.FavoriteWorksManager",
                "controllers.HashtagManager", "controllers.FacebookPagePostsManager", "utils.UnicodeToAsciiConverter",
                "utils.LocaleTransliterator", "utils.CustomFontsManager", "editor.Editor",
                "com.alvolor.boilerplate.utils.UserRegistrationManager", "com.alvolor.boilerplate.utils.DeviceStorageType"};
        try {
            for (String holder : holders) {
                Class<?> type = Class.forName(holder.startsWith("com.") ? holder : app + holder);
                // Only static, non-final, non-primitive fields are set to null. Finals cannot be
                // reassigned this way, primitives cannot hold null, and enum constants must
                // remain.
                for (Field f : type.getDeclaredFields())
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive() && !f.isEnumConstant()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
            }
            // Enum constants are skipped by the loop above, so each DeviceStorageType constant's
            // fullPath field is nulled here one by one.
            for (Object storage : Class.forName("com.alvolor.boilerplate.utils.DeviceStorageType").getEnumConstants()) {
                Field fullPath = storage.getClass().getDeclaredField("fullPath");
                fullPath.setAccessible(true);
                fullPath.set(storage, null);
            }
        } catch (Exception e) {
            // Any reflection failure, such as a listed class or field not being found, fails the
            // test setup as an AssertionError.
            throw new AssertionError(e);
        }
    }

    EditorActivity open(Intent intent) {
        // setup() runs the lifecycle through resume. The helper then waits for activity.editor to
        // be set and idles 800 ms so that later work queued on the looper can run.
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        activity = controller.get();
        waitFor("the editor", () -> activity.editor != null);
        idle(800);
        return activity;
    }

    Editor editor() {
        return activity.editor;
    }

    /** The editor's own "+" button, then a drawer item, as the user taps them. */
    void addFromDrawer(int drawerItemId) {
        View addButton = activity.findViewById(com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R.id.llAddNewLayer);
        assertNotNull(addButton);
        addButton.performClick();
        idle(400);
        activity.findViewById(drawerItemId).performClick();
        idle(400);
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T fragment(String tag) {
        // Pending transactions are run first, so that a fragment committed just before can be
        // found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    <T extends Fragment> T waitForFragment(String tag) {
        // A fragment counts as ready only once it is both found and inflated, so callers can look
        // up views inside getView.
        waitFor("fragment " + tag, () -> fragment(tag) != null && fragment(tag).getView() != null);
        return fragment(tag);
    }

    @SuppressWarnings("unchecked")
    <T extends Layer> List<T> layers(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Layer layer : editor().getLayers())
            if (layer.getClass() == type) found.add((T) layer);
        return found;
    }

    /** A picture file as a gallery would hold it. */
    File picture(String name, int width, int height, int color) throws Exception {
        // The extension of name decides between PNG and JPEG, and missing parent folders are
        // created first. At JPEG quality 95, decoded colours come close to the fill but may not
        // match it exactly.
        File file = new File(app.getExternalFilesDir(null), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static int red() {
        return Color.RED;
    }
}
