/*
 * Checks that registration details and the profile-data sync time read back after saving through
 * UserRegistrationManager and FbbApplication. It also checks that FbbFileSystem and FbbUtils build
 * the storage folders and copy and delete files as the backup, restore and export code expects.
 * Both tests start from AppTestSupport.freshApp, which clears cached storage roots and initializes
 * FbbFileSystem, so the folders are rebuilt under the app's root for each test.
 */
package com.alvolor.boilerplate.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Preference round trips and file helpers, through their callers in registration, sync, backup and export. */
@RunWith(RobolectricTestRunner.class)
public class FbbPreferencesAndFilesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.freshApp();
    }

    @Test
    public void registrationAndSyncTimesReadBackInTheTypesTheirCallersUse() throws Exception {
        // Built directly rather than through getInstance, so a second instance can later read only
        // what was stored.
        UserRegistrationManager urm = new UserRegistrationManager(app);
        // Before anything is saved, the user id reads back as -1.
        assertEquals(-1, urm.getUserId());
        // registerDevice's reply: the row id arrives as a JSON int and is read back as a long
        urm.saveUserDetailsToSharedPrefs(new JSONObject().put("rowId", 1042).put("secret", "5ec").put("uniqueId", "d42"));
        // A new instance stands for the app after a restart: its values can only come from the
        // saved preferences.
        UserRegistrationManager afterRestart = new UserRegistrationManager(app);
        assertTrue(afterRestart.isUserRegistered());
        assertEquals(1042L, afterRestart.getUserId());
        assertEquals("5ec", afterRestart.getDeviceSecret());
        assertEquals("d42", afterRestart.getDeviceUniqueId());
        afterRestart.setUserAsNotRegistered();
        // Checked on the first instance, which did the saving: it reads false only if it consults
        // the cleared preferences rather than what it saved itself.
        assertFalse(urm.isUserRegistered());
        assertNull(urm.getUserRegistrationDetails());

        // the profile-data sync time is saved as a long and reset by saving the int 0
        FbbApplication.setAsLatestProfileDataCacheAvailable(app);
        assertTrue(FbbApplication.getLatestProfileDataLastSyncedAt(app) > 0);
        FbbApplication.resetSyncLatestProfileDataTimeout(app);
        assertEquals(0L, FbbApplication.getLatestProfileDataLastSyncedAt(app));
    }

    @Test
    public void foldersTheBackupZipsAndTheHelpersThatCopyAndDelete() throws Exception {
        File root = FbbFileSystem.getRootDirectory();
        // The root folder is named after the app id.
        assertEquals(FbbApplication.getAppId(), root.getName());
        // Both folders exist without this test creating them, after the initialization in
        // freshApp.
        assertTrue(FbbFileSystem.getExportedImagesDirectory().isDirectory() && FbbFileSystem.getTemplatesDirectory().isDirectory());

        File source = new File(root, "a.txt"), copy = new File(root, "b.txt");
        Files.write(source.toPath(), "short".getBytes("UTF-8"));
        // The target starts with 27 bytes against the source's 5, so the byte comparison fails if
        // copyFile leaves any of the old tail behind.
        Files.write(copy.toPath(), "a much longer older content".getBytes("UTF-8"));
        FbbFileSystem.copyFile(source, copy);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));

        // a draft folder is copied one level deep (the editable-template export)
        File draft = new File(FbbFileSystem.getDraftWorksDirectory(), "77");
        // A subfolder holding a file next to a top-level file: after the copy only config.dat is
        // in the target, so nested folders are not copied.
        new File(draft, "nested").mkdirs();
        Files.write(new File(draft, "config.dat").toPath(), "{}".getBytes("UTF-8"));
        Files.write(new File(draft, "nested/x.png").toPath(), new byte[]{1});
        File target = new File(root, "copyOf77");
        assertTrue(FbbUtils.copyDirectoryOneLevel(draft, target));
        assertArrayEquals(new String[]{"config.dat"}, target.list());
        // A source folder that does not exist gives false.
        assertFalse(FbbUtils.copyDirectoryOneLevel(new File(root, "missing"), new File(root, "copyOfMissing")));

        // the restore empties its temporary folder but keeps it; a full delete removes it
        FbbFileSystem.deleteRecursive(draft, false);
        // With false, the folder stays, emptied of both its file and its nested folder.
        assertTrue(draft.isDirectory());
        assertEquals(0, draft.list().length);
        // With true, the folder itself is removed along with its contents.
        FbbFileSystem.deleteRecursive(FbbFileSystem.getDraftWorksDirectory(), true);
        assertFalse(FbbFileSystem.getDraftWorksDirectory().exists());
    }
}
