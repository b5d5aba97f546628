/*
 * Manages the app's folder layout on device storage, copies bundled asset archives into editor
 * folders, caches thumbnails, and exports or restores full backups. initializePathVariables
 * derives every static path string from one root, and every getter, extractor and cache method
 * reads those strings, so it has to run before them; initialize calls it first. initialize and
 * createRequiredDirectories build the folders once and record that in a shared-preferences flag,
 * and a background task unpacks the frames archive. getExportDataZip packs five data folders plus
 * a preferences file and a database backup into a password-protected zip. restoreFromExportDataZip
 * moves those same five folders aside, extracts a backup over the root, and moves them back if the
 * extraction fails.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.FavoriteWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.DraftWorkImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.StickerContentProvider;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.AESHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONObject;

/**
 * Holds only static state and static methods. The path fields are mutable statics shared by all
 * callers and stay null until initializePathVariables has run.
 */
public class FbbFileSystem {
    /**
     * Shared-preferences key for the flag that marks the folder layout as built. initialize skips
     * setup while it is true. The frames-extraction task resets it to false when that task fails,
     * so the next initialize takes the setup branch again.
     */
    public static final String FILE_SYSTEM_INITIALIZED = "FILE_SYSTEM_INITIALIZED";
    /**
     * Extension added to the full backup archive that getExportDataZip names and writes.
     */
    public static final String FULL_BACKUP_FILE_EXTENSION = "mtmbak";

    /**
     * Base folder for every other path, built as the storage root plus File.separator plus the app
     * id. It is set only by initializePathVariables.
     */
    public static String ROOT_DIRECTORY;

    /**
     * Most of these are direct children of ROOT_DIRECTORY. A name that starts with a dot, such as
     * the drafts folder, makes a hidden entry by Unix convention.
     */
    public static String EXPORTED_IMAGES;
    public static String TRENDING_WORKS;
    public static String FAVORITE_WORKS;
    public static String SAVED_MEME_IMAGES;
    public static String LOG_FILE;
    public static String DRAFT_WORKS;
    public static String FACEBOOK_PAGE_INFOS_DIRECTORY;

    /**
     * EDITOR_ASSETS is the parent of the fonts, patterns, templates, frames, clip-art,
     * tagged-image, page-info, watermark and update folders. Moving or deleting it therefore
     * carries all of them along, and restore relies on this when it moves the whole tree aside.
     */
    public static String EDITOR_ASSETS;
    public static String CUSTOM_FONTS;
    public static String LOCAL_FONTS;
    public static String ERP_UPDATES;
    public static String BACKGROUND_PATTERNS;
    public static String TEMPLATES;
    public static String BACKGROUND_FRAMES;
    public static String CLIP_ARTS_DIRECTORY;
    public static String TAGGED_IMAGES_DIRECTORY;
    public static String STICKER_PACKS_DIRECTORY;
    public static String WATERMARKS_DIRECTORY;
    public static String TEMP_RESTORE_FILES;

    /**
     * Fallback folder under the root, shared by all three cache-directory getters when the
     * platform directory they prefer is null or missing. File thumbnails, exported-image
     * thumbnails and draft thumbnails can all land here together.
     */
    public static String CACHE_DIRECTORY_FOR_FALL_BACK;

    /**
     * Must run before any other member because it fills the path fields. Once the flag is set,
     * each later call only registers the sticker provider's matcher URIs, and only when
     * permissions are granted, then returns. The flag is written true only with permissions
     * granted, so setup is attempted again on each call until they are.
     */
    public static void initialize(Context context) {
        initializePathVariables(context);

        // The provider instance is fetched up front but used only on the already-initialized
        // branch.
        StickerContentProvider stickerContentProvider = StickerContentProvider.getSharedInstance();

        // initialize if necessary
        if (FbbUtils.getBooleanFromSharedPreferences(context, FILE_SYSTEM_INITIALIZED, false)) {
            // initialized already
            if (FbbApplication.arePermissionsAlreadyGranted(context)) {
                stickerContentProvider.addMatcherUris();
            }
            return;
        }

        try {
            createRequiredDirectories(context);

            // createRequiredDirectories may already have set the flag under the same condition.
            // Writing it again here also covers the case where the root already existed, because
            // that method then returns early without touching the flag.
            if (FbbApplication.arePermissionsAlreadyGranted(context)) {
                // initialize to true
                FbbUtils.saveToSharedPreferences(context, FILE_SYSTEM_INITIALIZED, true);
            } else {
                log("Permissions are not yet granted, so no setting " + FILE_SYSTEM_INITIALIZED + " to true");
            }
        } catch (Exception e) {
            // createRequiredDirectories catches its own exceptions, so this catch mainly covers
            // failures from the permission check and the preferences write.
            ExceptionManager.processCaughtException(context, e, "FileSystem initialize ");
        }

    }

    /**
     * The default storage type is tried first, and any exception from it switches to the fallback
     * branch. Example: with a storage root of /storage/emulated/0 and an app id of abc,
     * ROOT_DIRECTORY becomes /storage/emulated/0/abc and CUSTOM_FONTS becomes
     * /storage/emulated/0/abc/.Editor_Assets/Fonts.
     */
    public static void initializePathVariables(Context context) {
        try {
            DeviceStorageType deviceStorageType = DeviceStorageType.getDefaultStorageType(context);
            File rootFileObject = deviceStorageType.getRootFileObject();
            ROOT_DIRECTORY = rootFileObject.getAbsolutePath() + File.separator + FbbApplication.getAppId();
        } catch (Exception e) {
            File filesDirectory = null;

            boolean mExternalStorageAvailable = false;
            String state = Environment.getExternalStorageState();

            // Only MEDIA_MOUNTED counts as writable external storage. MEDIA_MOUNTED_READ_ONLY and
            // every other state fall back to the internal files directory.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = true;
            }

            if (mExternalStorageAvailable) {
                filesDirectory = context.getExternalFilesDir(null);
            } else {
                filesDirectory = context.getFilesDir();
            }

            // The fallback root still appends the app id, so the folder layout under it matches
            // the primary branch.
            ROOT_DIRECTORY = filesDirectory.getAbsolutePath() + File.separator + FbbApplication.getAppId();
        }

        // Only strings are assigned here and nothing is created on disk. createRequiredDirectories
        // and the extractors make the folders.
        TEMP_RESTORE_FILES = ROOT_DIRECTORY + File.separator + ".TEMP_RESTORE_FILES";
        EXPORTED_IMAGES = ROOT_DIRECTORY + File.separator + "My_Works";
        TRENDING_WORKS = ROOT_DIRECTORY + File.separator + "Trending_Works";
        FAVORITE_WORKS = ROOT_DIRECTORY + File.separator + "Favorite_Works";
        DRAFT_WORKS = ROOT_DIRECTORY + File.separator + ".DRAFT_WORKS";
        STICKER_PACKS_DIRECTORY = ROOT_DIRECTORY + File.separator + ".STICKER_PACKS";
        EDITOR_ASSETS = ROOT_DIRECTORY + File.separator + ".Editor_Assets";
        CUSTOM_FONTS = EDITOR_ASSETS + File.separator + "Fonts";
        LOCAL_FONTS = EDITOR_ASSETS + File.separator + "Local_Fonts";
        BACKGROUND_PATTERNS = EDITOR_ASSETS + File.separator + "Background_Patterns";
        TEMPLATES = EDITOR_ASSETS + File.separator + "Templates";
        CLIP_ARTS_DIRECTORY = EDITOR_ASSETS + File.separator + "Clip_Arts";
        TAGGED_IMAGES_DIRECTORY = EDITOR_ASSETS + File.separator + "Tagged_Images";
        SAVED_MEME_IMAGES = ROOT_DIRECTORY + File.separator + "Saved_Meme_Images";
        FACEBOOK_PAGE_INFOS_DIRECTORY = EDITOR_ASSETS + File.separator + "Fabook_Page_Infos";
        BACKGROUND_FRAMES = EDITOR_ASSETS + File.separator + "Background_Frames";
        WATERMARKS_DIRECTORY = EDITOR_ASSETS + File.separator + "Watermarks";
        ERP_UPDATES = EDITOR_ASSETS + File.separator + "Erp_Updates";
        CACHE_DIRECTORY_FOR_FALL_BACK = ROOT_DIRECTORY + File.separator + ".CACHE";

        // initialize Log file, can be used at any point of the code
        LOG_FILE = ROOT_DIRECTORY + File.separator + "log.dat";
    }

    /**
     * Returns a files folder inside the external cache directory, created on demand, and uses
     * CACHE_DIRECTORY_FOR_FALL_BACK when that cache directory is null or missing. The fallback
     * needs initializePathVariables to have run, because new File with a null string throws
     * NullPointerException. The mkdirs result is ignored, so the folder may be returned even if
     * creating it failed.
     */
    public static File getCacheDirectoryForFiles(Context context) {
        File cache = context.getExternalCacheDir();
        if (cache != null && cache.exists()) {
            String path = cache.getAbsolutePath() + File.separator + "files";
            File fileDirectoryInsideCache = new File(path);
            fileDirectoryInsideCache.mkdirs();

            return fileDirectoryInsideCache;
        }

        // following should be called only when cache is not available
        File file = new File(CACHE_DIRECTORY_FOR_FALL_BACK);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * Returns an absolute path for a removable card, or null. The environment variable wins over
     * the fixed paths, and a candidate counts only if it can be read.
     */
    public static String getSdCardDirectoryPath() {
        String path = null;

        // first find using secondary storage environment variable
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondaryStorage)) {
            // SECONDARY_STORAGE holds mount points separated by colons. The first entry that is an
            // existing directory is taken and the rest are ignored.
            String[] paths = secondaryStorage.split(":");
            for (String location : paths) {
                File file = new File(location);
                if (file.isDirectory()) {
                    path = file.getAbsolutePath();
                    break;
                }
            }
        }

        // other approaches
        if (path == null) {
            // Both fixed paths are checked in turn, so when both exist /storage/sdcard1/
            // overwrites the earlier match.
            File file = new File("/storage/extSdCard/");
            if (file.exists()) {
                path = "/storage/extSdCard/";
            }

            file = new File("/storage/sdcard1/");
            if (file.exists()) {
                path = "/storage/sdcard1/";
            }
        }

        // A path that was found but cannot be read still gives null. getAbsolutePath drops the
        // trailing slash of the fixed paths, because File normalizes separators.
        if (path != null) {
            File file = new File(path);
            if (file.canRead()) {
                return file.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Each getter here returns a new File over the current path string. None of them checks or
     * creates the folder, and each throws NullPointerException if called before
     * initializePathVariables.
     */
    public static File getRootDirectory() {
        return new File(ROOT_DIRECTORY);
    }

    public static File getTempRestoreDirectory() {
        return new File(TEMP_RESTORE_FILES);
    }

    public static File getExportedImagesDirectory() {
        return new File(EXPORTED_IMAGES);
    }

    public static File getEditorAssetsDirectory() {
        return new File(EDITOR_ASSETS);
    }

    public static File getLocalFontsDirectory() {
        return new File(LOCAL_FONTS);
    }

    public static File getCustomFontsDirectory() {
        return new File(CUSTOM_FONTS);
    }

    public static File getBackgroundPatternsDirectory() {
        return new File(BACKGROUND_PATTERNS);
    }

    public static File getTemplatesDirectory() {
        return new File(TEMPLATES);
    }

    public static File getClipArtsDirectory() {
        return new File(CLIP_ARTS_DIRECTORY);
    }

    public static File getTaggedImagesDirectory() {
        return new File(TAGGED_IMAGES_DIRECTORY);
    }

    public static File getSavedMemeImagesDirectory() {
        return new File(SAVED_MEME_IMAGES);
    }

    public static File getFacebookPageInfosDirectory() {
        return new File(FACEBOOK_PAGE_INFOS_DIRECTORY);
    }

    public static File getWatermarksDirectory() {
        return new File(WATERMARKS_DIRECTORY);
    }

    public static File getBackgroundFramesDirectory() {
        return new File(BACKGROUND_FRAMES);
    }

    public static File getStickerPacksDirectory() {
        return new File(STICKER_PACKS_DIRECTORY);
    }

    public static File getTrendingWorksDirectory() {
        return new File(TRENDING_WORKS);
    }

    public static File getFavoriteWorksDirectory() {
        return new File(FAVORITE_WORKS);
    }

    public static File getDraftWorksDirectory() {
        return new File(DRAFT_WORKS);
    }

    public static File getErpUpdatesDirectory() {
        return new File(ERP_UPDATES);
    }

    /**
     * Existence of the root alone counts as done, so a missing subfolder under an existing root is
     * not recreated here. Returns true when the root exists or once the folders are requested and
     * the frames task is started, and false only when an exception is caught.
     */
    public static boolean createRequiredDirectories(final Context context) {
        // first create root directory
        File rootFile = getRootDirectory();

        if (rootFile.exists()) {
            // already created, root directory, no need to create other directories
            return true;
        }

        try {
            // mkdir creates a single level and its result is only logged. The mkdirs calls below
            // create any missing parents, the root included, so a failed mkdir here does not stop
            // them.
            boolean createdRoot = rootFile.mkdir();

            log("createRequiredDirectories ROOT_DIRECTORY  (" + ROOT_DIRECTORY + " == " + rootFile.exists() + ") :  - " + createdRoot);

            // Each mkdirs result is ignored. Local fonts, tagged images, page infos, the cache
            // fallback and the temp restore folder are not created in this list.
            getExportedImagesDirectory().mkdirs();
            getTrendingWorksDirectory().mkdirs();
            getFavoriteWorksDirectory().mkdirs();
            getDraftWorksDirectory().mkdirs();
            getSavedMemeImagesDirectory().mkdirs();
            getStickerPacksDirectory().mkdirs();
            getWatermarksDirectory().mkdirs();

            getEditorAssetsDirectory().mkdirs();
            getCustomFontsDirectory().mkdirs();
            getBackgroundPatternsDirectory().mkdirs();
            getBackgroundFramesDirectory().mkdirs();
            getClipArtsDirectory().mkdirs();
            getTemplatesDirectory().mkdirs();
            getErpUpdatesDirectory().mkdirs();

            // Set only when permissions are granted. The task below may reset the flag to false
            // afterwards.
            if (FbbApplication.arePermissionsAlreadyGranted(context)) {
                FbbUtils.saveToSharedPreferences(context, FILE_SYSTEM_INITIALIZED, true);
            }

            final Context _context = context;
            // Only the frames archive is unpacked here. extractBackgroundFramesFromAssets catches
            // IOException itself and returns false, so only other exceptions reach this catch and
            // reset the flag. A false return leaves the flag unchanged.
            AsyncTaskV2<Object, Object, Object> extractingAssetsTask = new AsyncTaskV2<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        FbbFileSystem.extractBackgroundFramesFromAssets(_context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // mark the initialization as false if the extraction failed
                        ExceptionManager.processCaughtException(_context, e, "During initialize Fbb Extracting from assets ");
                        FbbUtils.saveToSharedPreferences(_context, FILE_SYSTEM_INITIALIZED, false);
                    }
                    return null;
                }

                @Override
                public void cancelAsyncTask(boolean interruptThread) {

                }

                @Override
                protected Executor getPreferredExecutor() {
                    // Returns null here, while the clip-art tasks ask for EXECUTORS.PARALLEL.
                    return null;
                }
            };
            // The method returns without waiting for the task, so its true result does not mean
            // the frames have been extracted.
            extractingAssetsTask.executeOnPreferredExecutor();

            return true;
        } catch (Exception e) {
            ExceptionManager.processCaughtException(null, e, "FbbFileSystem createRequiredDirectories ");
        }

        return false;
    }

    /**
     * Unzips editor/patterns/patterns.zip into BACKGROUND_PATTERNS, then sets the
     * IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER preference. Unlike the other
     * extractors it has no directory-entry branch, so each entry is written as a file at its name
     * under the folder.
     */
    public static boolean extractBackgroundPatternsFromAssets(Context context) {
        getBackgroundPatternsDirectory().mkdirs();

        try {
            InputStream is;
            log("extractBackgroundPatternsFromAssets : " + "editor" + File.separator + "patterns" + File.separator + "configuration.json");
            is = context.getAssets().open("editor" + File.separator + "patterns" + File.separator + "patterns.zip");
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze;
            int count;
            // Reading with a 1 KB buffer continues until read returns -1, which ZipInputStream
            // does at the end of the current entry, not of the whole archive. closeEntry then
            // moves on to the next entry.
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // icons keep their name, everything else gets the editor asset extension
                if (!filename.equalsIgnoreCase("icon.png")) {
                    // equalsIgnoreCase compares the whole entry name, so only a top-level
                    // icon.png, in any letter case, keeps its name.
                    filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
                }

                FileOutputStream fout = new FileOutputStream(BACKGROUND_PATTERNS + File.separator + filename);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();

            // Reached only after every entry is copied. An IOException returns false before this
            // line, so the flag stays unset and files already written remain on disk.
            FbbUtils.saveToSharedPreferences(context, "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER", true);
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Copies stickers/initial_stickers.zip into STICKER_PACKS_DIRECTORY and keeps every name and
     * the folder structure; no entry is renamed. Returns false on IOException and true otherwise.
     */
    public static boolean extractStickerPacksFromAssets(Context context) {
        getStickerPacksDirectory().mkdirs();

        try {
            InputStream is;
            log("extractStickerPacksFromAssets : " + "stickers" + File.separator + "initial_stickers.zip");
            is = context.getAssets().open("stickers" + File.separator + "initial_stickers.zip");
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String extractedFileName = ze.getName();

                log("extracting Item : " + STICKER_PACKS_DIRECTORY + File.separator + extractedFileName);

                // A directory entry becomes a folder and is skipped. A file entry is opened
                // directly, so its parent folder must already exist, which holds when the archive
                // lists a directory before the files inside it.
                if (ze.isDirectory()) {
                    File file = new File(STICKER_PACKS_DIRECTORY + File.separator + extractedFileName);
                    file.mkdirs();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(STICKER_PACKS_DIRECTORY + File.separator + extractedFileName);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Same as the sticker extractor for editor/backgroundFrames/frames.zip into BACKGROUND_FRAMES,
     * plus renaming every non-icon file. createRequiredDirectories runs it on a background task.
     */
    public static boolean extractBackgroundFramesFromAssets(Context context) {
        getBackgroundFramesDirectory().mkdirs();

        try {
            InputStream is;
            log("extractBackgroundFramesFromAssets : " + "editor" + File.separator + "backgroundFrames" + File.separator + "frames.zip");
            is = context.getAssets().open("editor" + File.separator + "backgroundFrames" + File.separator + "frames.zip");
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String extractedFileName = ze.getName();

                log("extracting Item : " + BACKGROUND_FRAMES + File.separator + extractedFileName);

                if (ze.isDirectory()) {
                    File file = new File(BACKGROUND_FRAMES + File.separator + extractedFileName);
                    file.mkdirs();
                    continue;
                }

                // icons keep their name, everything else gets the editor asset extension
                if (!extractedFileName.equalsIgnoreCase("icon.png")) {
                    // The match uses the whole entry name, folders included, so an icon inside a
                    // subfolder, such as pack/icon.png, is renamed as well.
                    extractedFileName = FileIconLoader.changeFileExtensionToEditorAsset(extractedFileName);
                }

                FileOutputStream fout = new FileOutputStream(BACKGROUND_FRAMES + File.separator + extractedFileName);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * More than five entries already in Clip_Arts/General count as extracted, and the method then
     * returns false. Example: with 5 children it extracts again and overwrites; with 6 it skips.
     * Otherwise it makes the folder, starts the background task and returns true at once. Failures
     * inside the task are only printed, so the caller cannot see them.
     */
    public static boolean extractGeneralClipArtsFromAssetsIfRequired(final Context context) {
        final String generalClipArtsDirPath = FbbFileSystem.CLIP_ARTS_DIRECTORY + File.separator + "General";

        File generalClipArtsDir = new File(generalClipArtsDirPath);
        log("extractGeneralClipArtsFromAssetsIfRequired : " + generalClipArtsDirPath);

        // list() returns null for an unreadable folder, and a null skips the count check, so
        // extraction goes ahead.
        if (generalClipArtsDir.exists()) {
            String[] children = generalClipArtsDir.list();
            if (children != null && children.length > 5) {
                return false;
            }
        }

        generalClipArtsDir.mkdirs();

        // The task captures the caller's context and the final folder path. Names get the same
        // icon rule as the frames extractor.
        AsyncTaskV2<String, String, String> extractClipArtsTask = new AsyncTaskV2<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    InputStream is;
                    FbbFileSystem.log("extractGeneralClipArtsFromAssetsIfRequired : " + "editor" + File.separator + "clipArts" + File.separator + "general_cliparts.zip");
                    is = context.getAssets().open("editor" + File.separator + "clipArts" + File.separator + "general_cliparts.zip");
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

                    ZipEntry ze;
                    int count;
                    byte[] buffer = new byte[1024];
                    while ((ze = zis.getNextEntry()) != null) {
                        String extractedFileName = ze.getName();

                        FbbFileSystem.log("extracting Item : " + generalClipArtsDirPath + File.separator + extractedFileName);

                        if (ze.isDirectory()) {
                            File file = new File(generalClipArtsDirPath + File.separator + extractedFileName);
                            file.mkdirs();
                            continue;
                        }

                        // icons keep their name, everything else gets the editor asset extension
                        if (!extractedFileName.equalsIgnoreCase("icon.png")) {
                            extractedFileName = FileIconLoader.changeFileExtensionToEditorAsset(extractedFileName);
                        }

                        FileOutputStream fout = new FileOutputStream(generalClipArtsDirPath + File.separator + extractedFileName);

                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }

                        fout.close();
                        zis.closeEntry();
                    }

                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean b) {

            }
        };

        extractClipArtsTask.executeOnPreferredExecutor();

        return true;
    }

    /**
     * Same check-and-extract pattern as the general clip arts, using the Change_Image_Bases folder
     * and the changeImageBases.zip archive with the same five-entry threshold.
     */
    public static boolean extractChangeImageBasesClipArtsFromAssetsIfRequired(final Context context) {
        final String changeimageBaseClipArtsDirPath = FbbFileSystem.CLIP_ARTS_DIRECTORY + File.separator + "Change_Image_Bases";

        File changeImageBasesDir = new File(changeimageBaseClipArtsDirPath);
        log("extractChangeImageBasesClipArtsFromAssetsIfRequired : " + changeimageBaseClipArtsDirPath);

        // A null listing, as with the general folder, skips the threshold and leads to extraction.
        if (changeImageBasesDir.exists()) {
            String[] children = changeImageBasesDir.list();
            if (children != null && children.length > 5) {
                return false;
            }
        }

        changeImageBasesDir.mkdirs();

        AsyncTaskV2<String, String, String> extractClipArtsTask = new AsyncTaskV2<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    InputStream is;
                    FbbFileSystem.log("extractChangeImageBasesClipArtsFromAssetsIfRequired : " + "editor" + File.separator + "clipArts" + File.separator + "changeImageBases.zip");
                    is = context.getAssets().open("editor" + File.separator + "clipArts" + File.separator + "changeImageBases.zip");
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

                    ZipEntry ze;
                    int count;
                    byte[] buffer = new byte[1024];
                    while ((ze = zis.getNextEntry()) != null) {
                        String extractedFileName = ze.getName();

                        FbbFileSystem.log("extracting Item : " + changeimageBaseClipArtsDirPath + File.separator + extractedFileName);

                        if (ze.isDirectory()) {
                            File file = new File(changeimageBaseClipArtsDirPath + File.separator + extractedFileName);
                            file.mkdirs();
                            continue;
                        }

                        // icons keep their name, everything else gets the editor asset extension
                        if (!extractedFileName.equalsIgnoreCase("icon.png")) {
                            extractedFileName = FileIconLoader.changeFileExtensionToEditorAsset(extractedFileName);
                        }

                        FileOutputStream fout = new FileOutputStream(changeimageBaseClipArtsDirPath + File.separator + extractedFileName);

                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }

                        fout.close();
                        zis.closeEntry();
                    }

                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean b) {

            }
        };

        extractClipArtsTask.executeOnPreferredExecutor();

        return true;
    }

    /**
     * Runs on the calling thread, unlike the two IfRequired clip-art methods, and unpacks
     * clipArts.zip straight into CLIP_ARTS_DIRECTORY. It keeps directory entries and renames
     * non-icon files.
     */
    public static boolean extractClipArtsFromAssets(Context context) {
        getClipArtsDirectory().mkdirs();

        try {
            InputStream is;
            log("extractClipArtsFromAssets : " + "editor" + File.separator + "clipArts" + File.separator + "clipArts.zip");
            is = context.getAssets().open("editor" + File.separator + "clipArts" + File.separator + "clipArts.zip");
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String extractedFileName = ze.getName();

                log("extracting Item : " + CLIP_ARTS_DIRECTORY + File.separator + extractedFileName);

                if (ze.isDirectory()) {
                    File file = new File(CLIP_ARTS_DIRECTORY + File.separator + extractedFileName);
                    file.mkdirs();
                    continue;
                }

                // icons keep their name, everything else gets the editor asset extension
                if (!extractedFileName.equalsIgnoreCase("icon.png")) {
                    extractedFileName = FileIconLoader.changeFileExtensionToEditorAsset(extractedFileName);
                }

                FileOutputStream fout = new FileOutputStream(CLIP_ARTS_DIRECTORY + File.separator + extractedFileName);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Every message from this class, including those from background tasks, goes to FbbUtils.log
     * under the tag FbbFileSystem.
     */
    public static void log(String message) {
        FbbUtils.log("FbbFileSystem", message);
    }


    ///// ++++++++++++ caching related operations ++++++++++++
    public static boolean saveFileThumbnailToCache(Context context, File fileObject, Bitmap bitmap) {
        // The cache name comes from the source file's extension, name, size and parent folder
        // name. Catching Error as well as Exception means an OutOfMemoryError during compress
        // gives false instead of ending the app.
        try {
            String cacheId = getCacheIdOfFile(fileObject);
            File cacheDirectory = getCacheDirectoryForFiles(context);

            String cachePath = cacheDirectory.getAbsolutePath() + File.separator + cacheId;
            FileOutputStream outPut = new FileOutputStream(cachePath);
            String fileExtension = FbbUtils.getFileExtension(fileObject);
            try {
                // PNG sources and apk icons are stored as PNG, which keeps transparency and
                // ignores the quality value; everything else is JPEG at quality 50. The cache name
                // still ends in .jpg, which is harmless because BitmapFactory decodes by content,
                // not by name.
                if ("png".equalsIgnoreCase(fileExtension) || "apk".equalsIgnoreCase(fileExtension))
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, outPut);
                else
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outPut);
            } finally {
                // Closing in finally releases the file even when compress throws.
                outPut.close();
            }

            return true;
        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static Bitmap getThumbnailOfFileFromCache(Context context, File fileObject) {
        // Returns null when no cached file exists, when decodeFile cannot decode it, or when any
        // Error or Exception is thrown.
        try {
            String cacheId = getCacheIdOfFile(fileObject);
            File cacheDirectory = getCacheDirectoryForFiles(context);
            String cachePath = cacheDirectory.getAbsolutePath() + File.separator + cacheId;
            File cacheFile = new File(cachePath);
            if (!cacheFile.exists()) {
                return null;
            }

            return BitmapFactory.decodeFile(cachePath);
        } catch (Error error) {
            // pass
        } catch (Exception e) {
            // pass
        }

        return null;
    }

    public static boolean doesThumbnailExistInCacheForFile(Context context, File fileObject) {
        // Uses the same id and folder as the save and get methods, so the three agree.
        // getCacheDirectoryForFiles may create the folder as a side effect even for a simple
        // check.
        String cacheId = getCacheIdOfFile(fileObject);
        File cacheDirectory = getCacheDirectoryForFiles(context);
        String cachePath = cacheDirectory.getAbsolutePath() + File.separator + cacheId;
        File cacheFile = new File(cachePath);

        return cacheFile.exists();
    }

    /**
     * mp3 ids leave out the file size, while all other ids include length(), so a change in size
     * gives a new id and the old thumbnail is no longer found. Only the parent folder's name is
     * used, not its full path. Example: /sdcard/Music/song.mp3 gives mp3_song_Music.jpg, and a
     * 2048-byte /sdcard/Pics/cat.png gives png_cat_2048_Pics.jpg.
     */
    private static String getCacheIdOfFile(File fileObject) {
        File parentFile = fileObject.getParentFile();

        String fileExtension = FbbUtils.getFileExtension(fileObject);
        String fileNameWithOutExtension = FbbUtils.getFileNameWithoutExtension(fileObject.getName());

        String cacheId;
        if (fileExtension.equalsIgnoreCase("mp3")) {
            // A file with no parent, such as a bare relative name, uses nullParent in place of the
            // folder name.
            if (parentFile != null) {
                cacheId = fileExtension + "_" + fileNameWithOutExtension + "_" + parentFile.getName() + ".jpg";
            } else {
                cacheId = fileExtension + "_" + fileNameWithOutExtension + "_" + "nullParent" + ".jpg";
            }
        } else {
            if (parentFile != null) {
                cacheId = fileExtension + "_" + fileNameWithOutExtension + "_" + fileObject.length() + "_" + parentFile.getName() + ".jpg";
            } else {
                cacheId = fileExtension + "_" + fileNameWithOutExtension + "_" + fileObject.length() + "_" + "nullParent" + ".jpg";
            }
        }

        return cacheId;
    }

    // Exported editor image cache
    public static File getCacheDirectoryForExportedEditorImage(Context context) {
        // Uses the app's external files directory instead of the cache directory, so the system
        // does not clear these thumbnails when space runs low. They are removed with the app's
        // data. Falls back to the shared fallback folder when that directory is unavailable.
        File cache = context.getExternalFilesDir(null);
        if (cache != null && cache.exists()) {
            File fileDirectoryInsideCache = new File(cache.getAbsolutePath(), "exportedEditorImages");
            fileDirectoryInsideCache.mkdirs();

            return fileDirectoryInsideCache;
        }

        // following should be called only when cache is not available
        File file = new File(CACHE_DIRECTORY_FOR_FALL_BACK);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    public static boolean saveExportedEditorImageThumbnailToCache(Context context, ExportedEditorImage exportedEditorImage, Bitmap bitmap) {
        // Stored as JPEG at quality 60 under the image's unique id. Errors and exceptions are
        // printed and give false.
        try {
            String cacheId = getCacheIdOfExportedEditorImage(exportedEditorImage);
            File cacheDirectory = getCacheDirectoryForExportedEditorImage(context);

            String cachePath = cacheDirectory.getAbsolutePath() + File.separator + cacheId;
            FileOutputStream outPut = new FileOutputStream(cachePath);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outPut);
            } finally {
                outPut.close();
            }

            return true;
        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static Bitmap getThumbnailOfExportedEditorImageFromCache(Context context, ExportedEditorImage exportedEditorImage) {
        // Same lookup rules as the file-thumbnail getter: null when the file is missing, cannot be
        // decoded, or throws.
        try {
            String cacheId = getCacheIdOfExportedEditorImage(exportedEditorImage);
            File cacheDirectory = getCacheDirectoryForExportedEditorImage(context);
            String cachePath = cacheDirectory.getAbsolutePath() + File.separator + cacheId;
            File cacheFile = new File(cachePath);
            if (!cacheFile.exists()) {
                return null;
            }

            return BitmapFactory.decodeFile(cachePath);
        } catch (Error error) {
            // pass
        } catch (Exception e) {
            // pass
        }

        return null;
    }

    public static boolean doesThumbnailExistInCacheForVaultItem(Context context, ExportedEditorImage exportedEditorImage) {
        // Takes an ExportedEditorImage and checks the same path that the save and get methods for
        // exported images use.
        String cacheId = getCacheIdOfExportedEditorImage(exportedEditorImage);
        File cacheDirectory = getCacheDirectoryForExportedEditorImage(context);
        String cachePath = cacheDirectory.getAbsolutePath() + File.separator + cacheId;
        File cacheFile = new File(cachePath);

        return cacheFile.exists();
    }

    private static String getCacheIdOfExportedEditorImage(ExportedEditorImage exportedEditorImage) {
        // Only the unique id plus .jpg, so the thumbnail stays valid whatever happens to the
        // image's file on disk.
        return exportedEditorImage.getUniqueId() + ".jpg";
    }

    // Draft work image cache
    public static File getCacheDirectoryForDraftWorkImage(Context context) {
        // Draft thumbnails use a draftWorkImages subfolder of the external files directory, with
        // the same fallback rule as exported images.
        File cache = context.getExternalFilesDir(null);
        if (cache != null && cache.exists()) {
            File fileDirectoryInsideCache = new File(cache.getAbsolutePath(), "draftWorkImages");
            fileDirectoryInsideCache.mkdirs();

            return fileDirectoryInsideCache;
        }

        // following should be called only when cache is not available
        File file = new File(CACHE_DIRECTORY_FOR_FALL_BACK);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    public static boolean saveDraftWorkImageThumbnailToCache(Context context, long draftId, Bitmap bitmap) {
        // Keyed by the raw draft id. It pairs with the long overload of
        // getThumbnailOfDraftWorkImageFromCache.
        try {
            String cacheId = getCacheIdOfDraftWorkImage(draftId);
            File cacheDirectory = getCacheDirectoryForDraftWorkImage(context);

            String cachePath = cacheDirectory.getAbsolutePath() + File.separator + cacheId;
            FileOutputStream outPut = new FileOutputStream(cachePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outPut);

            return true;
        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean saveDraftWorkImageThumbnailToCache(Context context, DraftWorkImage draftWorkImage, Bitmap bitmap) {
        // Keyed by draftWorkImage.getId(). It produces the same file as the long overload when the
        // ids match.
        try {
            String cacheId = getCacheIdOfDraftWorkImage(draftWorkImage);

            File cacheDirectory = getCacheDirectoryForDraftWorkImage(context);

            String cachePath = cacheDirectory.getAbsolutePath() + File.separator + cacheId;
            FileOutputStream outPut = new FileOutputStream(cachePath);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outPut);
            } finally {
                outPut.close();
            }

            return true;
        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static Bitmap getThumbnailOfDraftWorkImageFromCache(Context context, long draftId) {
        // Looks up a draft thumbnail by raw id; null when it is missing or cannot be decoded.
        try {
            String cacheId = getCacheIdOfDraftWorkImage(draftId);
            File cacheDirectory = getCacheDirectoryForDraftWorkImage(context);
            String cachePath = cacheDirectory.getAbsolutePath() + File.separator + cacheId;
            File cacheFile = new File(cachePath);
            if (!cacheFile.exists()) {
                return null;
            }

            return BitmapFactory.decodeFile(cachePath);
        } catch (Error error) {
            // pass
        } catch (Exception e) {
            // pass
        }

        return null;
    }

    public static Bitmap getThumbnailOfDraftWorkImageFromCache(Context context, DraftWorkImage draftWorkImage) {
        // Looks up a draft thumbnail by the object's id; null when it is missing or cannot be
        // decoded.
        try {
            String cacheId = getCacheIdOfDraftWorkImage(draftWorkImage);
            File cacheDirectory = getCacheDirectoryForDraftWorkImage(context);
            String cachePath = cacheDirectory.getAbsolutePath() + File.separator + cacheId;
            File cacheFile = new File(cachePath);
            if (!cacheFile.exists()) {
                return null;
            }

            return BitmapFactory.decodeFile(cachePath);
        } catch (Error error) {
            // pass
        } catch (Exception e) {
            // pass
        }

        return null;
    }

    public static String getCacheIdOfDraftWorkImage(DraftWorkImage draftWorkImage) {
        // Both overloads give the id followed by .jpg; for example, id 42 gives 42.jpg.
        return draftWorkImage.getId() + ".jpg";
    }

    public static String getCacheIdOfDraftWorkImage(long draftId) {
        return draftId + ".jpg";
    }

    /**
     * Children are always deleted, and removeSelf decides only whether the top folder or file goes
     * too. Passing false empties a folder and keeps it, which restore uses on the temp folder.
     * Results of delete are not checked.
     */
    public static void deleteRecursive(File fileOrDirectory, boolean removeSelf) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child, true);
            }
        }

        if (removeSelf) {
            fileOrDirectory.delete();
        }
    }

    /**
     * Creates or overwrites the destination and copies with a 1 KB buffer until read signals the
     * end of the source.
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        OutputStream out = new FileOutputStream(destinationFile);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        out.close();
    }

    /**
     * Depth-first search that stops at the first match. Folders are only descended into and never
     * passed to the filter; each file is tested with the folder being listed and the file's name.
     * Returns false for an empty or unreadable tree.
     */
    public static boolean checkContainsRecursive(File rootFile, FilenameFilter filenameFilter) {
        File[] filesAndFolders = rootFile.listFiles();
        if (filesAndFolders != null) {
            for (int i = 0; i < filesAndFolders.length; i++) {
                if (filesAndFolders[i] != null) {
                    if (filesAndFolders[i].isDirectory()) {
                        boolean found = checkContainsRecursive(filesAndFolders[i], filenameFilter);
                        if (found) {
                            return true;
                        }
                    } else {
                        boolean matched = filenameFilter.accept(rootFile, filesAndFolders[i].getName());
                        if (matched) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Extracts templates.zip into TEMPLATES on every call and overwrites files of the same name;
     * nothing in the method checks whether extraction is needed. It does not create TEMPLATES, so
     * that folder or the archive's directory entries must exist first.
     */
    public static boolean extractInitialTemplatesIfRequired(Context context) {
        try {
            InputStream is;
            log("extractTemplatesFromAssets : " + "editor" + File.separator + "templates" + File.separator + "templates.zip");
            is = context.getAssets().open("editor" + File.separator + "templates" + File.separator + "templates.zip");
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                if (ze.isDirectory()) {
                    File file = new File(TEMPLATES + File.separator + filename);
                    file.mkdirs();
                    continue;
                }

                // icons and configurations keep their name, everything else gets the editor asset extension
                if (!filename.contains("icon.png") && !filename.contains("configuration.json")) {
                    // Because contains is used and is case-sensitive, any entry name holding
                    // icon.png or configuration.json keeps its name at any depth, such as
                    // t1/icon.png. The frames and clip-art extractors instead use a full-name,
                    // case-insensitive match.
                    filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
                    log("extracting Item by changing name : " + TEMPLATES + File.separator + filename);
                } else {
                    log(" ,,,,, not changing name : " + TEMPLATES + File.separator + filename);
                }

                FileOutputStream fout = new FileOutputStream(TEMPLATES + File.separator + filename);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    ////////////////////////// Restore and export

    static final String SHARED_PREFS_BACKUP_FILE_NAME = "s_prefs.bak";

    /**
     * Class names accepted while deserializing the preferences backup. Number is listed because
     * the Integer, Long and Float descriptors bring in their superclass, and HashSet is listed
     * because string-set values may appear in the map.
     */
    private static final Set<String> SHARED_PREFS_BACKUP_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.String",
            "java.lang.Boolean",
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float"));

    /**
     * @param context : Context of the app, from which to pull the shared preferences.
     * @return The backup file, or null on failure.
     */
    public static File makeSharedPreferencesBackup(Context context) {
        // Written into the root folder under the same name the restore looks for after extraction,
        // overwriting any earlier copy.
        File output = new File(FbbFileSystem.getRootDirectory(), SHARED_PREFS_BACKUP_FILE_NAME);

        boolean isSharedPrefStoredSuccessfully = true;
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(output));
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            // The whole getAll() map is serialized as one object. On restore, resolveClass must
            // accept the map's class and every value class inside it, or loading fails.
            objectOutputStream.writeObject(pref.getAll());

        } catch (FileNotFoundException e) {
            isSharedPrefStoredSuccessfully = false;
            e.printStackTrace();
        } catch (IOException e) {
            isSharedPrefStoredSuccessfully = false;
            e.printStackTrace();
        } finally {
            // Flush and close run even after a failed write. A failure in close is printed but
            // does not change the result flag.
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.flush();
                    objectOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isSharedPrefStoredSuccessfully ? output : null;
    }

    /**
     * @param context    : Context of the app, whose default shared preferences are replaced.
     * @param sharedPrefs: The serialized backup file from which to read the shared prefs.
     * @return Boolean indicating success or failure.
     */
    private static boolean loadSharedPreferencesFromFile(Context context, File sharedPrefs) {
        // Returns false when the file is missing, unreadable, or holds a class outside
        // SHARED_PREFS_BACKUP_CLASSES.
        boolean result = true;
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(new FileInputStream(sharedPrefs)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // InvalidClassException is an IOException, so a rejected class lands in the
                    // IOException catch and the method returns false.
                    if (!SHARED_PREFS_BACKUP_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
                    }
                    return super.resolveClass(desc);
                }
            };
            // clear() and the puts are only staged in the editor, and nothing changes on disk
            // until commit. A failed read therefore leaves the current preferences untouched.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.clear();
            @SuppressWarnings("unchecked")
            Map<String, ?> entries = (Map<String, ?>) objectInputStream.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                // A value of any other type, such as a set of strings, matches no branch and is
                // not put back. Because of the earlier clear(), its key is gone after commit.
                if (v instanceof Boolean)
                    editor.putBoolean(key, (Boolean) v);
                else if (v instanceof Float)
                    editor.putFloat(key, (Float) v);
                else if (v instanceof Integer)
                    editor.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    editor.putLong(key, (Long) v);
                else if (v instanceof String)
                    editor.putString(key, ((String) v));
            }
            // commit writes synchronously before returning, and its boolean result is not checked.
            editor.commit();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Restores a full backup by first moving the current exported images, drafts, editor assets,
     * sticker packs and saved memes into TEMP_RESTORE_FILES, then extracting the zip over the root
     * directory. Returns null on success or the exception text on failure; a failure before the
     * extraction completes puts the moved folders back from the temp restore directory.
     */
    public static String restoreFromExportDataZip(Context context, File dataFileToRestore, ZipFile zipFile, JSONObject metadata) {
        // Marks the window in which the user's folders sit inside the temp folder; only then does
        // the catch move them back.
        boolean currentDataInTemp = false;
        try {
            final ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(context);

            // The database backup file made here is deleted near the end of a successful restore
            // through getDbBackupFilePath.
            exportedEditorImagesManager.backupDatabase();

            File tempRestoreDirectory = getTempRestoreDirectory();

            // An existing temp folder is emptied but kept, so the rollback later sees only folders
            // moved by this run.
            if (tempRestoreDirectory.exists()) {
                deleteRecursive(tempRestoreDirectory, false);
            } else {
                if (!tempRestoreDirectory.mkdirs()) {
                    throw new Exception("Cannot create temp restore folder : " + tempRestoreDirectory);
                }
            }

            // Set before the first rename so a partial move is rolled back. A folder not yet moved
            // has no copy in the temp folder, and moveBackFromTempRestoreDirectory leaves it
            // alone.
            currentDataInTemp = true;

            // now move current data to temp restore directory before saving the zip data

            // move exported images
            if (getExportedImagesDirectory().exists()) {
                File newFile = new File(tempRestoreDirectory, getExportedImagesDirectory().getName());
                // renameTo reports failure by returning false instead of throwing, so the explicit
                // throw is what triggers the rollback.
                if (!getExportedImagesDirectory().renameTo(newFile)) {
                    throw new Exception("Cannot move to " + newFile);
                }
            }

            // draft works
            if (getDraftWorksDirectory().exists()) {
                File newFile = new File(tempRestoreDirectory, getDraftWorksDirectory().getName());
                if (!getDraftWorksDirectory().renameTo(newFile)) {
                    throw new Exception("Cannot move to " + newFile);
                }
            }

            // editor assets
            if (getEditorAssetsDirectory().exists()) {
                File newFile = new File(tempRestoreDirectory, getEditorAssetsDirectory().getName());
                if (!getEditorAssetsDirectory().renameTo(newFile)) {
                    throw new Exception("Cannot move to " + newFile);
                }
            }

            // stickers
            if (getStickerPacksDirectory().exists()) {
                File newFile = new File(tempRestoreDirectory, getStickerPacksDirectory().getName());
                if (!getStickerPacksDirectory().renameTo(newFile)) {
                    throw new Exception("Cannot move to " + newFile);
                }
            }

            // memes
            if (getSavedMemeImagesDirectory().exists()) {
                File newFile = new File(tempRestoreDirectory, getSavedMemeImagesDirectory().getName());
                if (!getSavedMemeImagesDirectory().renameTo(newFile)) {
                    throw new Exception("Cannot move to " + newFile);
                }
            }

            log("progress : rename done");

            // The backup password has to be set on the zip before extractAll can decrypt its
            // entries.
            zipFile.setPassword(Editor.getPasswordToUseForDataBackup(context));

            // Every entry must resolve inside the root before anything is written. Example: with a
            // root of /data/r, the entry ../x resolves to /data/x, which lacks the /data/r/
            // prefix, so the restore stops and rolls back.
            String rootCanonicalPath = getRootDirectory().getCanonicalPath();
            for (Object header : zipFile.getFileHeaders()) {
                String entryName = ((FileHeader) header).getFileName();
                String entryCanonicalPath = new File(rootCanonicalPath, entryName).getCanonicalPath();
                if (!entryCanonicalPath.startsWith(rootCanonicalPath + File.separator)) {
                    throw new Exception("Invalid entry in backup : " + entryName);
                }
            }

            // After extractAll the flag is cleared, so a later failure does not roll back, and the
            // old folders stay in the temp folder.
            zipFile.extractAll(getRootDirectory().getAbsolutePath());
            currentDataInTemp = false;

            log("progress : extract all done");

            // keep the current user registration details
            UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(context);
            // Read before loading the backup because that load clears all default preferences. The
            // line after the load writes these details back.
            JSONObject userRegistrationDetails = userRegistrationManager.getUserRegistrationDetails();

            // restore prefs from the extracted backup file
            File f = new File(getRootDirectory(), FbbFileSystem.SHARED_PREFS_BACKUP_FILE_NAME);
            // The boolean result is not checked. A missing or rejected file leaves the preferences
            // as they were, since commit is never reached, and the restore carries on.
            loadSharedPreferencesFromFile(context, f);

            // restore sharedPrefs to maintain this user registration details.
            userRegistrationManager.saveUserDetailsToSharedPrefs(userRegistrationDetails);
            log("progress : imported shared prefs");

            log("progress : imported db falling back ");

            // delete existing data

            exportedEditorImagesManager.exportedEditorImagesDataSource.deleteAllExportedEditorImages();
            // Both data sources are emptied, then getAllExportedEditorImages(-1) is called and the
            // static MyWorksFragment flag is set.
            FavoriteWorksManager.getInstance(context).favoriteWorksDataSource.deleteAllFavoriteWorks();

            exportedEditorImagesManager.getAllExportedEditorImages(-1);
            MyWorksFragment.reloadMyWorksOnShow = true;

            // Removes the extracted preferences file and the database backup. The results of
            // delete are ignored.
            f.delete();
            new File(exportedEditorImagesManager.getDbBackupFilePath()).delete();
        } catch (Exception e) {
            e.printStackTrace();
            if (currentDataInTemp) {
                // The same five folders moved aside above, in the same order.
                moveBackFromTempRestoreDirectory(getExportedImagesDirectory());
                moveBackFromTempRestoreDirectory(getDraftWorksDirectory());
                moveBackFromTempRestoreDirectory(getEditorAssetsDirectory());
                moveBackFromTempRestoreDirectory(getStickerPacksDirectory());
                moveBackFromTempRestoreDirectory(getSavedMemeImagesDirectory());
            }
            // The failure text is e.toString(), that is, the class name followed by any message.
            return  e.toString();
        }

        return null;
    }


    /**
     * If this run left a copy in the temp folder, whatever now sits at the original path, such as
     * partly extracted content, is deleted and the copy is renamed back. The renameTo result is
     * ignored. If there is no temp copy, the original is left untouched.
     */
    private static void moveBackFromTempRestoreDirectory(File originalDirectory) {
        File movedDirectory = new File(getTempRestoreDirectory(), originalDirectory.getName());
        if (movedDirectory.exists()) {
            if (originalDirectory.exists()) {
                deleteRecursive(originalDirectory, true);
            }
            movedDirectory.renameTo(originalDirectory);
        }
    }

    //// export to zip file
    public static File getExportDataZip(Context context) {
        // Returns the archive file, or null when any step throws.
        try {
            ArrayList<File> fileArrayList = new ArrayList<>();
            ArrayList<File> folderToBeBackedUpList = new ArrayList<>();

            // Named export_<device id>___<date>.mtmbak in the root folder, with the date in
            // DD_MMM_YYYY form. Two exports on the same day share a name, which is why an existing
            // file is deleted first.
            File exportFile = new File(getRootDirectory(), "export_" + UserRegistrationManager.getInstance(context).getDeviceUniqueId()
                    + "___" + FbbUtils.formatDate(FbbUtils.DATE_FORMATS.DD_MMM_YYYY, new Date()) + "" + "."
                    + FULL_BACKUP_FILE_EXTENSION);

            if (exportFile.exists()) {
                exportFile.delete();
            }

            // These five folders must match the five that restore moves aside and moves back. A
            // folder added here alone would be overwritten by a restore without any rollback.
            folderToBeBackedUpList.add(getExportedImagesDirectory());
            folderToBeBackedUpList.add(getDraftWorksDirectory());
            folderToBeBackedUpList.add(getEditorAssetsDirectory());
            folderToBeBackedUpList.add(getStickerPacksDirectory());
            folderToBeBackedUpList.add(FbbFileSystem.getSavedMemeImagesDirectory());

            // backup and add to list
            File preferencesBackup = FbbFileSystem.makeSharedPreferencesBackup(context);
            log("preferencesBackup: " + preferencesBackup);
            // Both single files are optional. If the preferences or database backup fails, the
            // export goes on without that file.
            if (preferencesBackup != null && preferencesBackup.exists()) {
                fileArrayList.add(preferencesBackup);
            }

            ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(context);
            File dbBackup = exportedEditorImagesManager.backupDatabase();
            if (dbBackup != null && dbBackup.exists()) {
                fileArrayList.add(dbBackup);
            }

            log("dbBackup: " + dbBackup);
            log("logFiles: " + folderToBeBackedUpList);

            // Metadata holds timestamps, the package name and device identifiers, including the
            // device secret. It is pretty-printed with an indent of 2 and passed through
            // AESHelper.base64Encode to become the zip description.
            JSONObject metaData = new JSONObject();

            metaData.put("timestampInUtc", FbbUtils.getCurrentTimestamp());
            metaData.put("timestampStr", FbbUtils.formatDate(FbbUtils.DATE_FORMATS.DDD_dd_MMM_hh_mm_a, new Date()));

            UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(context);
            metaData.put("deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
            metaData.put("deviceSecret", userRegistrationManager.getDeviceSecret());
            metaData.put("deviceRegistrationCode", String.valueOf(userRegistrationManager.getUserId()));
            metaData.put("packageName", "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");

            String fileDescription = AESHelper.base64Encode(metaData.toString(2));

            // Uses the same password that restoreFromExportDataZip sets before extracting.
            Zipper zipper = new Zipper(exportFile, Editor.getPasswordToUseForDataBackup(context));
            zipper.pack(fileArrayList, folderToBeBackedUpList, fileDescription);

            // delete temps
            if (preferencesBackup != null && preferencesBackup.exists()) {
                // The temporary files are removed only after packing succeeds; if pack throws,
                // they stay in the root folder.
                preferencesBackup.delete();
            }

            if (dbBackup != null && dbBackup.exists()) {
                dbBackup.delete();
            }

            return exportFile;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //// export log files to zip file
    public static File getLogFilesAsZip(Context context) {
        // Collects root files whose names start with log_ and contain the current date formatted
        // with the MMM pattern. Returns null when none match. If listFiles returns null, the loop
        // throws and the catch also returns null.
        try {
            ArrayList<File> fileArrayList = new ArrayList<>();

            File[] rootFiles = getRootDirectory().listFiles();
            for (File file : rootFiles) {
                if (file != null && file.getName().startsWith("log_") && file.getName().contains(FbbUtils.formatDate(FbbUtils.DATE_FORMATS.MMM, new Date()))) {
                    fileArrayList.add(file);
                }
            }

            log("logFiles: " + fileArrayList);
            if (fileArrayList.size() == 0) {
                return null;
            }

            // Written as log_<device id>.zip in the root folder, and any existing file with that
            // name is deleted first.
            File exportFile = new File(getRootDirectory(), "log_" + UserRegistrationManager.getInstance(context).getDeviceUniqueId() + ".zip");

            if (exportFile.exists()) {
                exportFile.delete();
            }

            // Uses a fixed password built from the app id. The description is the current
            // timestamp, and no folders are added.
            Zipper zipper = new Zipper(exportFile, FbbApplication.getAppId() + "_LOG_ZIP_PASSWORD");
            zipper.pack(fileArrayList, new ArrayList<File>(), "" + FbbUtils.getCurrentTimestamp());

            return exportFile;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
