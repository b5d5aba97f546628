/*
 * Runs the My Works to WhatsApp flow on a fresh app: work() writes My Works items with JPEG
 * pictures, addToWhatsApp opens the main screen and captures the ENABLE_STICKER_PACK request, and
 * query reads the provider by its authority. Each test then feeds a WhatsApp result back to the
 * captured request through the shadow activity and checks the pack's add-button flag, and for a
 * failure also the dialog text. main is only set once addToWhatsApp has run.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas;

import static com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;

import com.alvolor.boilerplate.utils.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.MainActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;

/** My Works offered to WhatsApp as a sticker pack that StickerContentProvider serves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickerPackTest {
  /**
   * Written out literally, unlike the BuildConfig value the provider test uses, so a changed
   * provider authority must be copied here.
   */
  static final String AUTHORITY = "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.stickercontentprovider";
  Application app;
  MainActivity main;

  @Before
  public void setUp() throws Exception {
    app = freshApp();
  }

  /** A My Works item with its picture; returns the name of its sticker file. */
  private String work(int n) {
    // Registers a 300x200 item and writes only its JPEG original; the returned WebP name is what
    // the provider is expected to list.
    ExportedEditorImage w = ExportedEditorImagesManager.getInstance(app).exportedEditorImagesDataSource.insertExportedEditorImage("ei_sticker_" + n, new Size(300, 200), false, 0, 0);
    Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
    // The red part grows with n (n=1 gives 40, n=4 gives 160), so each picture differs; it stays
    // within 0 to 255 up to n=6.
    bmp.eraseColor(Color.rgb(40 * n, 90, 200));
    w.getOriginalImageFile().getParentFile().mkdirs();
    FbbUtils.saveBitmapToFile(w.getOriginalImageFile(), bmp, Bitmap.CompressFormat.JPEG, 90);
    return w.getWebpImageFile().getName();
  }

  /** Opens the main screen (My Works made), taps the drawer item; returns the add-pack request sent to WhatsApp. */
  private ShadowActivity.IntentForResult addToWhatsApp() throws Exception {
    main = startMain(app);
    drawerItem(main, R.id.menuAddToWhatsApp);
    // The request is not started at once, so this polls; peek leaves it queued for getNext to
    // take.
    waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
    return shadowOf(main).getNextStartedActivityForResult();
  }

  private List<String> query(String path, String column) {
    List<String> out = new ArrayList<>();
    try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + path), null, null, null, null)) {
      while (c.moveToNext()) {
        out.add(c.getString(c.getColumnIndexOrThrow(column)));
      }
    }
    return out;
  }

  private boolean addButtonUsed() {
    StickerPacksManager spm = StickerPacksManager.getInstance(app);
    // True once a RESULT_OK has come back for the default pack.
    return spm.isAddToWhatsAppButtonClickedAtLeastOnce(spm.getDefaultStickerPack());
  }

  @Test
  public void myWorksBecomeAPackThatWhatsAppCanRead() throws Exception {
    List<String> newestFirst = new ArrayList<>();
    for (int i = 1; i <= 4; i++) {
      // Inserting at the front reverses creation order: works 1 to 4 give [4, 3, 2, 1], the order
      // the provider must serve.
      newestFirst.add(0, work(i));
    }
    ShadowActivity.IntentForResult sent = addToWhatsApp();
    assertEquals(MainActivity.ADD_PACK, sent.requestCode);
    assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.intent.getAction());
    assertEquals("1000", sent.intent.getStringExtra("sticker_pack_id"));
    assertEquals(AUTHORITY, sent.intent.getStringExtra("sticker_pack_authority"));

    // Four works need no filler, so exactly these four names come back.
    assertEquals(newestFirst, query("stickers/1000", "sticker_file_name")); // what WhatsApp then reads
    try (InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://" + AUTHORITY + "/stickers_asset/1000/" + newestFirst.get(0)))) {
      byte[] head = new byte[12];
      in.read(head);
      // A WebP starts with "RIFF", four size bytes (the dots), then "WEBP".
      assertTrue(new String(head, "US-ASCII").matches("RIFF....WEBP"));
    }
    shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, new Intent()); // WhatsApp added the pack
    assertTrue(addButtonUsed());
  }

  @Test
  public void fewerThanThreeWorksAreFilledUpAndAValidationErrorIsShown() throws Exception {
    String only = work(1);
    ShadowActivity.IntentForResult sent = addToWhatsApp();
    // One work is padded to three with the bundled 1997.webp and 1998.webp.
    assertEquals(List.of(only, "1997.webp", "1998.webp"), query("stickers/1000", "sticker_file_name"));
    shadowOf(main).receiveResult(sent.intent, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", "Pack has 2 stickers"));
    String text = latestDialogText();
    // The dialog must show its title, the three-image hint and the error text WhatsApp sent back.
    assertTrue(text, text.contains("Add To WhatsApp Failed") && text.contains("at least 3 images") && text.contains("Pack has 2 stickers"));
    // A cancelled add leaves the flag false.
    assertFalse(addButtonUsed());
  }
}
