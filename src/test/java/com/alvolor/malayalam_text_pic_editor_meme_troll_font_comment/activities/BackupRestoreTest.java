/*
 * Drives backup and restore from the main screen's drawer. The first test backs up one exported
 * work and checks the single .mtmbak and its base64 JSON comment carrying the device id. It then
 * exports a second work and restores: the works list returns to the first work alone and its files
 * are back. The later work's image is left in the temporary restore folder under My_Works. The
 * second test restores a hand-built archive whose entry name climbs out of its folder and checks
 * that the error toast appears and the existing work is still listed.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;

import android.content.*;
import com.alvolor.boilerplate.utils.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.*;
import java.io.*;
import java.util.*;
import net.lingala.zip4j.core.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;

/** Back up all data to a .mtmbak and restore it from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupRestoreTest extends FeedsTestSupport {

    /**
     * Read fresh on every call, so the waits below see the restore's effect.
     */
    private List<ExportedEditorImage> works() {
        return ExportedEditorImagesManager.getInstance(app).getAllExportedEditorImages(-1);
    }

    @Test
    public void backupZipsTheUsersDataAndRestoreReplacesLaterChangesWithIt() throws Exception {
        ExportedEditorImage kept = exportWork();
        nextStarted();
        main.nvMain.getMenu().performIdentifierAction(R.id.menuBackupYourData, 0);
        idle(300);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the backup", () -> dialogMessage().startsWith("Backup file saved"));
        // Exactly one backup in the root folder: the one just made.
        File[] backups = FbbFileSystem.getRootDirectory().listFiles((dir, name) -> name.endsWith(".mtmbak"));
        assertEquals(1, backups.length);
        // The archive comment is base64 text of a JSON object.
        JSONObject about = new JSONObject(AESHelper.base64Decode(new ZipFile(backups[0]).getComment()));
        assertEquals(UserRegistrationManager.getInstance(app).getDeviceUniqueId(), about.getString("deviceUniqueId"));
        // The positive button of the saved dialog shares the file as a zip.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("application/zip", sharedIntent().getType());

        // A change made after the backup, which the restore must undo: two works now.
        ExportedEditorImage later = exportWork();
        nextStarted();
        assertEquals(2, works().size());

        main.nvMain.getMenu().performIdentifierAction(R.id.menuRestoreYourData, 0);
        idle(600);
        pickFile(fragment(main, "fragment_file_to_restore"), backups[0]);
        // The restore asks for confirmation, warning that current data will be deleted.
        assertTrue(dialogMessage().contains("delete all current user data"));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for both the later work's image to be gone and a single work to be listed, so it
        // does not stop halfway through the restore.
        waitFor("the restore", () -> !later.getOriginalImageFile().exists() && works().size() == 1);
        assertEquals(kept.getUniqueId(), works().get(0).getUniqueId());
        assertTrue(kept.getOriginalImageFile().exists());
        assertTrue(kept.getConfigFile().exists());
        // The replaced work's image is kept in the temporary restore folder rather than deleted.
        assertTrue(new File(FbbFileSystem.getTempRestoreDirectory(), "My_Works/" + later.getOriginalImageFile().getName()).exists());
    }

    @Test
    public void restoreThatFailsAfterMovingTheCurrentDataPutsTheUsersWorksBack() throws Exception {
        ExportedEditorImage kept = exportWork();
        nextStarted();
        File broken = new File(FbbFileSystem.getRootDirectory(), "broken.mtmbak");
        // Built with java.util.zip, unencrypted and without Zipper.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(broken))) {
            zip.setComment(AESHelper.base64Encode("{}"));
            zip.putNextEntry(new java.util.zip.ZipEntry("../escape.txt")); // passes the picker, fails the restore's entry check
        }

        main.nvMain.getMenu().performIdentifierAction(R.id.menuRestoreYourData, 0);
        idle(600);
        pickFile(fragment(main, "fragment_file_to_restore"), broken);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the restore error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Invalid entry in backup"));
        // The failed restore leaves the work's image and the single listed work in place.
        assertTrue(kept.getOriginalImageFile().exists());
        assertEquals(1, works().size());
    }
}
