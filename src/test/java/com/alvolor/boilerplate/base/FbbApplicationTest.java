/*
 * Reruns FbbApplication.onCreate against the local API server from ApiServerRule, then checks what
 * the start left behind: static fields, the root directory, shared preferences, files and the
 * requests the server recorded. The first test checks memory-based performance type, screen
 * metrics, registration and app-version sync, including an update from an older stored version.
 * The second test calls the uncaught-exception handler that the start installed, with System.exit
 * turned into an exception. It then checks the stored exception, the text log and the draft saved
 * from the open editor, and that the next start reports the crash and clears the stored entry.
 */
package com.alvolor.boilerplate.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ApiServerRule;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorLaunch;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectOwnDraftsAndTemplatesFragment;

import java.io.File;
import java.security.Permission;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Process start: FbbApplication.onCreate as a whole, and its uncaught-exception handler. The
 * runner starts the Application before the server rule runs, so each test starts it again with the
 * server up, as the next process start would.
 */
@RunWith(RobolectricTestRunner.class)
public class FbbApplicationTest {
    @Rule public ApiServerRule api = new ApiServerRule();
    FbbApplication app;

    @Before
    public void setUp() throws Exception {
        app = (FbbApplication) AppTestSupport.freshApp();
    }

    @Test
    public void startReadsTheDeviceSetsUpFilesRegistersAndSyncsTheVersion() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L * 1024 * 1024; // 2 GB: EXCELLENT (1800..2399 MB)
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Cleared here so the assertSame below can only pass if onCreate sets it again.
        FbbApplication.deviceScreenInfo = null;
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // With no handler set, the assertNotNull below can only pass if onCreate installs one. The
        // finally block restores the runner's own handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            app.onCreate();
            assertNotNull("the crash handler is installed", Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // amountOfRam is in megabytes: 2048 × 1024 × 1024 bytes ÷ 1024 ÷ 1024 = 2048.
        assertEquals(2048, FbbApplication.amountOfRam);
        assertEquals(FbbApplication.PhonePerformanceType.EXCELLENT, FbbApplication.getCurrentPhonePerformanceType());
        assertSame(app.getResources().getDisplayMetrics(), FbbApplication.deviceScreenInfo);
        assertTrue(FbbFileSystem.getRootDirectory().getPath(), FbbFileSystem.getRootDirectory().isDirectory());

        // first run: the device registers with the server
        UserRegistrationManager urm = UserRegistrationManager.getInstance(app);
        // Registration finishes asynchronously, so the test polls until it is done.
        AppTestSupport.waitUntil(urm::isUserRegistered);
        assertEquals("4.922", FbbUtils.getStringFromSharedPreferences(app, UserRegistrationManager.Constants.SYNCED_CURRENT_APP_VERSION, null));

        // an update from an older version: the next start reports the new version
        FbbUtils.saveToSharedPreferences(app, UserRegistrationManager.Constants.SYNCED_CURRENT_APP_VERSION, "4.900");
        app.onCreate();
        JSONObject sync = AppTestSupport.records(api, "updateCurrentAppVersionInErp", 1).getJSONObject(0);
        assertEquals(urm.getDeviceUniqueId(), sync.getString("deviceUniqueId"));
        assertEquals("4.922", sync.getString("currentAppVersion"));
        // After pending work settles, the server still holds exactly one sync, so the start sent
        // it only once.
        AppTestSupport.settle();
        assertEquals("synced once", 1, api.server.getState().getRecords("updateCurrentAppVersionInErp").length());
    }

    /** Stops System.exit, which the handler always ends with, and lets everything else through. */
    private static final class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // Turning the exit into an exception returns control to the test, where the status can
            // be checked.
            throw new SecurityException("exit " + status);
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }

    @Test
    public void crashIsStoredTheOpenEditorSavedAsDraftAndTheCrashReportedOnTheNextStart() throws Exception {
        // Registered first, so the crash report can carry the device id.
        AppTestSupport.register(app);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                EditorLaunch.withPreset(app, EditorLayoutPreset.BASIC_IMAGE_SQUARE)).setup().get();
        AppTestSupport.waitUntil(() -> Editor.getSharedInstance() != null);
        // No drafts yet, so the single draft counted later must come from the crash handling.
        assertEquals(0, SelectOwnDraftsAndTemplatesFragment.getDraftTemplateFolders().length);

        // The handler that freshApp's start installed.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            // Called directly on the test thread, so no thread has to actually die.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("layer went away"));
            fail("the handler ends the process");
        } catch (SecurityException exit) {
            // The handler asks to exit with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }

        JSONObject stored = new JSONObject(FbbUtils.getStringFromSharedPreferences(app, "LAST_EXCEPTION_SHARED_PREFS", null));
        assertEquals("java.lang.IllegalStateException", stored.getString("className"));
        assertFalse(stored.getBoolean("isCaught"));
        // Exactly one file with the "log_" prefix, and it must contain "onUncaughtException".
        File[] logs = FbbFileSystem.getRootDirectory().listFiles((dir, name) -> name.startsWith("log_"));
        assertTrue("a text log of the crash", logs.length == 1 && FbbUtils.getTextFromFile(logs[0]).contains("onUncaughtException"));
        assertEquals("the open editor saved as a draft", 1, SelectOwnDraftsAndTemplatesFragment.getDraftTemplateFolders().length);
        editor.finish();

        // This start finds the stored exception and sends it to the server. The stored entry is
        // cleared afterwards, which the final wait checks.
        app.onCreate(); // the next start
        JSONObject report = AppTestSupport.records(api, "reportAppCrash", 1).getJSONObject(0);
        assertEquals("layer went away", report.getString("message"));
        assertEquals(UserRegistrationManager.getInstance(app).getDeviceUniqueId(), report.getString("deviceUniqueId"));
        AppTestSupport.waitUntil(() -> FbbUtils.getStringFromSharedPreferences(app, "LAST_EXCEPTION_SHARED_PREFS", null) == null);
    }
}
