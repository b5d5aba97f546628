/*
 * Exposes sticker packs through Android's ContentProvider interface, reading them from
 * contents.json and caching them in stickerPacks. query answers the metadata and sticker-list URIs
 * from that cache, and openAssetFile opens a pack file only when its exact URI was registered by
 * addMatcherUris, which runs on every reload. Other methods prepare the file:
 * createContentsJsonFileIfNotExists extracts the bundled files, reloads the shared instance and
 * can rebuild the default pack from My Works, and updateStickerPackJsonObjectToContentFile
 * rewrites one pack entry and can reload. Inserts, deletes and updates are refused.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.BuildConfig;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.StickerPacksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Serves the sticker packs to WhatsApp: the pack metadata and sticker lists from contents.json in
 * the sticker packs directory, and the tray and WebP files from each pack's folder.
 */
public class StickerContentProvider extends ContentProvider {

    private static final String AUTHORITY = BuildConfig.CONTENT_PROVIDER_AUTHORITY;
    private static final String METADATA = "metadata";
    private static final String STICKERS = "stickers";
    private static final String STICKERS_ASSET = "stickers_asset";
    /**
     * Codes returned by the matcher; query, getType and openAssetFile switch on them.
     */
    private static final int METADATA_CODE = 1;
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;
    private static final int STICKER_PACK_TRAY_ICON_CODE = 5;
    /**
     * WhatsApp asks for at least 3 stickers in a pack, so the default stickers fill up to this
     * count.
     */
    private static final int MIN_STICKERS_IN_PACK = 3;

    /**
     * Set by onCreate when the system creates the provider, or by getSharedInstance if that runs
     * first.
     */
    private static StickerContentProvider sharedInstance;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Null until the first getStickerPackList or reload; a reload replaces the whole list.
     */
    private ArrayList<StickerPack> stickerPacks;

    /**
     * Only the fixed URIs are registered here, so metadata/1000, for example, maps to the
     * single-pack code; file URIs are added for each pack by addMatcherUris.
     */
    public StickerContentProvider() {
        matcher.addURI(AUTHORITY, METADATA, METADATA_CODE);
        matcher.addURI(AUTHORITY, METADATA + "/*", METADATA_CODE_FOR_SINGLE_PACK);
        matcher.addURI(AUTHORITY, STICKERS + "/*", STICKERS_CODE);
    }

    /**
     * The system creates the provider before the application starts; the file paths are not set up
     * yet then, so nothing is read from disk here.
     */
    @Override
    public boolean onCreate() {
        sharedInstance = this;
        return true;
    }

    public static StickerContentProvider getSharedInstance() {
        // Returns the system-created instance once onCreate has run; otherwise an instance is
        // built here and kept, and a later onCreate replaces it.
        if (sharedInstance == null) {
            sharedInstance = new StickerContentProvider();
        }
        return sharedInstance;
    }

    /**
     * Registers the tray and sticker file URIs of every pack, so only files listed in contents.json
     * can be opened.
     */
    public void addMatcherUris() {
        for (StickerPack stickerPack : getStickerPackList()) {
            // A tray file named t.png in pack 1000, for example, registers
            // stickers_asset/1000/t.png. Every reload calls this again with the new list.
            matcher.addURI(AUTHORITY, STICKERS_ASSET + "/" + stickerPack.identifier + "/" + stickerPack.trayImageFile, STICKER_PACK_TRAY_ICON_CODE);
            for (String stickerImageFile : stickerPack.stickerImageFiles) {
                matcher.addURI(AUTHORITY, STICKERS_ASSET + "/" + stickerPack.identifier + "/" + stickerImageFile, STICKERS_ASSET_CODE);
            }
        }
    }

    public ArrayList<StickerPack> getStickerPackList() {
        if (stickerPacks == null) {
            reloadStickerPacksFromDisk();
        }
        return stickerPacks;
    }

    public void reloadStickerPacksFromDisk() {
        // The list is replaced before parsing, so a failed read leaves only the packs parsed
        // before the failure, possibly none, and not the previous list.
        stickerPacks = new ArrayList<>();
        try {
            JSONArray packs = new JSONObject(FbbUtils.getJsonFromFile(getContentsJsonFile())).getJSONArray("sticker_packs");
            for (int i = 0; i < packs.length(); i++) {
                stickerPacks.add(StickerPack.from(packs.getJSONObject(i)));
            }
        } catch (Exception e) {
            // Any failure, such as a missing or malformed contents.json, is only logged.
            log("reloadStickerPacksFromDisk : " + e);
        }
        // File URIs are registered even after a failed read, for whatever packs were parsed.
        addMatcherUris();
    }

    private static File getContentsJsonFile() {
        return new File(FbbFileSystem.getStickerPacksDirectory(), "contents.json");
    }

    /**
     * Returns the entry of contents.json whose identifier is the pack id, or null if there is none.
     */
    public JSONObject getStickerPackJsonObjectFromContentFile(Context context, int stickerPackId) throws JSONException {
        // contents.json is read again on each call instead of using the cached list, and
        // identifiers are compared as strings, so pack 1000 matches "1000".
        JSONArray packs = new JSONObject(FbbUtils.getJsonFromFile(getContentsJsonFile())).getJSONArray("sticker_packs");
        for (int i = 0; i < packs.length(); i++) {
            if (packs.getJSONObject(i).getString("identifier").equals("" + stickerPackId)) {
                return packs.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Replaces the pack's entry in contents.json. With shallReloadStickerPacks the served packs are
     * read again at once; otherwise the caller reloads them when it is ready.
     */
    public boolean updateStickerPackJsonObjectToContentFile(Context context, int stickerPackId, JSONObject stickerPackJson, boolean shallReloadStickerPacks) throws JSONException {
        JSONObject contents = new JSONObject(FbbUtils.getJsonFromFile(getContentsJsonFile()));
        JSONArray packs = contents.getJSONArray("sticker_packs");
        for (int i = 0; i < packs.length(); i++) {
            if (packs.getJSONObject(i).getString("identifier").equals("" + stickerPackId)) {
                // Every entry with that identifier is replaced; if none matches, the file is
                // written back with the same packs.
                packs.put(i, stickerPackJson);
            }
        }
        boolean isSaved = FbbUtils.createAndSaveFile(getContentsJsonFile().getAbsolutePath(), contents.toString());
        // A failed save skips the reload, so the cached packs stay as they were.
        if (isSaved && shallReloadStickerPacks) {
            reloadStickerPacksFromDisk();
        }
        return isSaved;
    }

    /**
     * Adds the default stickers 1997.webp, 1998.webp and so on until the pack has the minimum
     * count. For example, a count of 1 adds 1997.webp and 1998.webp.
     */
    public static void addDefaultStickerEntriesIfNeeded(JSONArray stickers, int stickerCount) throws JSONException {
        // Nothing is added when the count is already 3 or more; for 0 the names are 1997.webp,
        // 1998.webp and 1999.webp.
        for (int i = stickerCount; i < MIN_STICKERS_IN_PACK; i++) {
            stickers.put(new JSONObject().put("image_file", (1997 + i - stickerCount) + ".webp"));
        }
    }

    /**
     * Makes sure contents.json exists, extracting the base zip of the assets (contents.json, the
     * tray icon and the default stickers of pack 1000) if needed. With shallAddMyWorks, My Works
     * images without a WebP copy are converted and the default pack's sticker list is rebuilt from
     * them.
     */
    public static void createContentsJsonFileIfNotExists(Context context, boolean shallAddMyWorks, CreateContentsJsonFileIfNotExistsProgressListener listener) throws JSONException {
        if (!getContentsJsonFile().exists()) {
            // The bundled files are extracted only when contents.json is missing, so an existing
            // file and its edits are kept.
            FbbFileSystem.extractStickerPacksFromAssets(context);
        }
        // The shared instance rereads the file either way, and onZipExtracted fires even when
        // nothing was extracted.
        getSharedInstance().reloadStickerPacksFromDisk();
        listener.onZipExtracted();
        if (!shallAddMyWorks) {
            return;
        }
        ArrayList<ExportedEditorImage> exportedEditorImages = ExportedEditorImagesManager.getInstance(context).getAllExportedEditorImages(-1);
        for (int i = 0; i < exportedEditorImages.size(); i++) {
            ExportedEditorImage exportedEditorImage = exportedEditorImages.get(i);
            // Works that already have a WebP copy are not converted again, but each work still
            // advances the progress count.
            if (!exportedEditorImage.getWebpImageFile().exists()) {
                // A work that cannot be converted is left out of the pack instead of failing it.
                try {
                    // The WebP folder is created first so the conversion has somewhere to write.
                    exportedEditorImage.getWebpImageFile().getParentFile().mkdirs();
                    exportedEditorImage.doConvertOriginalImageToWebPImageSync(context);
                } catch (Exception e) {
                    log("WebP conversion failed : " + exportedEditorImage + " : " + e);
                }
            }
            // Progress is one-based: with 5 works the listener sees 1 of 5 through 5 of 5.
            listener.onWepConversionProgress(i + 1, exportedEditorImages.size());
        }
        StickerPacksManager stickerPacksManager = StickerPacksManager.getInstance(context);
        // Runs only after a conversion has been tried for every work, so the rebuild sees each
        // WebP file written above.
        stickerPacksManager.updateContentsJsonFileBasedOnCurrentData(stickerPacksManager.getDefaultStickerPack());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any URI without a case here, including registered file URIs, ends in
        // IllegalArgumentException.
        switch (matcher.match(uri)) {
            case METADATA_CODE:
                return getStickerPacksCursor(getStickerPackList());
            case METADATA_CODE_FOR_SINGLE_PACK:
                ArrayList<StickerPack> singlePack = new ArrayList<>();
                for (StickerPack stickerPack : getStickerPackList()) {
                    // The last path segment is the pack identifier; an unknown identifier gives an
                    // empty cursor, not an error.
                    if (stickerPack.identifier.equals(uri.getLastPathSegment())) {
                        singlePack.add(stickerPack);
                    }
                }
                return getStickerPacksCursor(singlePack);
            case STICKERS_CODE:
                MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
                for (StickerPack stickerPack : getStickerPackList()) {
                    if (stickerPack.identifier.equals(uri.getLastPathSegment())) {
                        for (String stickerImageFile : stickerPack.stickerImageFiles) {
                            // Each row pairs a file name with an empty emoji string.
                            cursor.addRow(new Object[]{stickerImageFile, ""});
                        }
                    }
                }
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private Cursor getStickerPacksCursor(ArrayList<StickerPack> packs) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
                "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
                "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
                "sticker_pack_license_agreement_website", "image_data_version",
                "whatsapp_will_not_cache_stickers", "animated_sticker_pack"});
        for (StickerPack stickerPack : packs) {
            // Values follow the column order above; the last two columns are 0 for every pack.
            cursor.addRow(new Object[]{stickerPack.identifier, stickerPack.name, stickerPack.publisher, stickerPack.trayImageFile,
                    "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID, "", "", "", "", "",
                    // The version changes with the sticker list, so WhatsApp refreshes its copy.
                    "" + stickerPack.stickerImageFiles.hashCode(), 0, 0});
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        int code = matcher.match(uri);
        if (code != STICKERS_ASSET_CODE && code != STICKER_PACK_TRAY_ICON_CODE) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        // Segment 0 is stickers_asset, 1 the pack identifier and 2 the file name, so
        // stickers_asset/1000/1997.webp opens 1000/1997.webp in the sticker packs directory,
        // read-only.
        File file = new File(new File(FbbFileSystem.getStickerPacksDirectory(), uri.getPathSegments().get(1)), uri.getPathSegments().get(2));
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case METADATA_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + METADATA;
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + METADATA;
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + STICKERS;
            // File codes map to image types: stickers are WebP and tray icons PNG.
            case STICKERS_ASSET_CODE:
                return "image/webp";
            case STICKER_PACK_TRAY_ICON_CODE:
                return "image/png";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    private static void log(String message) {
        FbbUtils.log(StickerContentProvider.class.getSimpleName(), message);
    }

    /**
     * Callbacks of createContentsJsonFileIfNotExists, in order: onZipExtracted once, then
     * onWepConversionProgress once per work when My Works are added.
     */
    public interface CreateContentsJsonFileIfNotExistsProgressListener {
        void onZipExtracted();

        void onWepConversionProgress(int soFar, int outOf);
    }
}
