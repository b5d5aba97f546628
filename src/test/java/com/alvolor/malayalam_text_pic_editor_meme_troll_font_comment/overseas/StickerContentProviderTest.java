/*
 * Builds a fresh app and unpacks the bundled sticker contents once in setUp, then reads the
 * provider only through a ContentResolver. It checks the pack and sticker rows, the MIME types and
 * the tray file's bytes, and that an unknown path is refused. Last, it rewrites pack 1000's entry
 * in the contents file and checks that the rows and image_data_version change without a restart.
 * The resolver and the heard list are filled in setUp and shared by the helper and the test.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.BuildConfig;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The provider's side of WhatsApp's sticker contract: the metadata and sticker columns, the MIME types and the tray
 * file. (Making the pack from My Works is tested in StickerPackTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {
    /**
     * Ends with a slash, so paths such as "metadata/1000" are appended as they are.
     */
    private static final String ROOT = "content://" + BuildConfig.CONTENT_PROVIDER_AUTHORITY + "/";
    private ContentResolver resolver;
    /**
     * Records, in order, each progress callback fired during setUp.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = AppTestSupport.freshApp();
        resolver = app.getContentResolver();
        StickerContentProvider.createContentsJsonFileIfNotExists(app, false, new StickerContentProvider.CreateContentsJsonFileIfNotExistsProgressListener() {
            public void onZipExtracted() { heard.add("extracted"); }
            public void onWepConversionProgress(int soFar, int outOf) { heard.add("converted"); }
        });
        // Exactly one zip-extraction callback and no conversion progress are expected; any
        // "converted" entry or a second extraction fails setup.
        assertEquals("[extracted]", heard.toString());
    }

    /**
     * Returns one column's value for each row, in cursor order; getColumnIndexOrThrow throws if
     * the provider does not expose that column.
     */
    private List<String> rows(String path, String column) {
        List<String> out = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse(ROOT + path), null, null, null, null)) {
            while (cursor.moveToNext()) out.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        return out;
    }

    @Test
    public void packQueriesAnswerInWhatsAppsColumnsAndFollowTheContentsFile() throws Exception {
        try (Cursor pack = resolver.query(Uri.parse(ROOT + "metadata"), null, null, null, null)) {
            // The exact column order matters: the reads below go by index (0 id, 1 name, 3 icon, 4
            // store link, 11 cache flag, 12 animated).
            assertArrayEquals(new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
                    "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website",
                    "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website", "image_data_version",
                    "whatsapp_will_not_cache_stickers", "animated_sticker_pack"}, pack.getColumnNames());
            assertEquals(1, pack.getCount());
            pack.moveToFirst();
            assertEquals("1000", pack.getString(0));
            assertEquals("My Works", pack.getString(1));
            assertEquals("tray.png", pack.getString(3));
            assertTrue(pack.getString(4).endsWith("id=" + BuildConfig.APPLICATION_ID));
            assertEquals(0, pack.getInt(11));
            assertEquals(0, pack.getInt(12));
        }
        assertEquals("[1000]", rows("metadata/1000", "sticker_pack_identifier").toString());
        // An unknown pack id gives an empty cursor, not an exception, unlike the unknown path
        // "packs" below.
        assertEquals("[]", rows("metadata/7", "sticker_pack_identifier").toString());
        // Rows follow the sticker order in the contents file.
        assertEquals("[1997.webp, 1998.webp, 1999.webp]", rows("stickers/1000", "sticker_file_name").toString());

        assertEquals("vnd.android.cursor.item/vnd." + BuildConfig.CONTENT_PROVIDER_AUTHORITY + ".metadata", resolver.getType(Uri.parse(ROOT + "metadata/1000")));
        assertEquals("image/webp", resolver.getType(Uri.parse(ROOT + "stickers_asset/1000/1997.webp")));
        assertEquals("image/png", resolver.getType(Uri.parse(ROOT + "stickers_asset/1000/tray.png")));
        try (InputStream tray = resolver.openInputStream(Uri.parse(ROOT + "stickers_asset/1000/tray.png"))) {
            // Only the PNG signature's ASCII letters are checked: bytes 1 to 3 must read "PNG".
            byte[] head = new byte[4];
            assertEquals(4, tray.read(head));
            assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
        }
        try {
            resolver.query(Uri.parse(ROOT + "packs"), null, null, null, null);
            fail("an unknown URI is refused");
        } catch (IllegalArgumentException expected) {
        }

        // a changed sticker list is served at once, under a new data version so WhatsApp reloads it
        String version = rows("metadata", "image_data_version").get(0);
        StickerContentProvider provider = StickerContentProvider.getSharedInstance();
        JSONObject entry = provider.getStickerPackJsonObjectFromContentFile(null, 1000);
        // Puts two entries in reverse order and drops 1998.webp, so both the order and the count
        // must change in the rows below.
        entry.put("stickers", new JSONArray().put(new JSONObject().put("image_file", "1999.webp")).put(new JSONObject().put("image_file", "1997.webp")));
        assertTrue(provider.updateStickerPackJsonObjectToContentFile(null, 1000, entry, true));
        assertEquals("[1999.webp, 1997.webp]", rows("stickers/1000", "sticker_file_name").toString());
        // Compared with the value read before the update, so any new version passes, whatever its
        // form.
        assertNotEquals(version, rows("metadata", "image_data_version").get(0));
    }
}
