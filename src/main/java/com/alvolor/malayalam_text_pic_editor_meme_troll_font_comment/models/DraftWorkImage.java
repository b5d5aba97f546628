/*
 * Models one saved draft image: its ids, caption, hashtags and size, plus the files kept for it
 * under the draft works directory. The constructor works out orientation from the size and reads
 * the category id from a categoryId.dat file in a folder named after the id.
 * updateCategoryIdToFile writes that file and the cached field together. createFilesAndFolders
 * stores the picture, either by moving a given file or by compressing a bitmap and adding EXIF
 * tags, and the thumbnail methods read it back through a cache. importFromZipFile checks every
 * entry path of a zip before extracting it into the draft works directory.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class DraftWorkImage {

    protected long id;
    private String uniqueId;
    private String caption;
    private CustomFontLanguage captionLanguage;
    private int numberOfFavorites;
    private boolean isSharedAsTrending;
    private ArrayList<Hashtag> hashtags;
    private Size imageSize;
    private Orientation imageOrientation;
    protected int categoryId;

    public long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CustomFontLanguage getCaptionLanguage() {
        return captionLanguage;
    }

    public void setCaptionLanguage(CustomFontLanguage captionLanguage) {
        this.captionLanguage = captionLanguage;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    public int getNumberOfFavorites() {
        return numberOfFavorites;
    }

    public void setNumberOfFavorites(int numberOfFavorites) {
        this.numberOfFavorites = numberOfFavorites;
    }

    public boolean isSharedAsTrending() {
        return isSharedAsTrending;
    }

    /**
     * Returns the value just assigned, not the previous one.
     */
    public boolean setIsSharedAsTrending(boolean isSharedAsTrending) {
        return this.isSharedAsTrending = isSharedAsTrending;
    }

    /**
     * Creates an empty list on first use, so callers never get null. The returned list is the
     * field itself, so adding to it changes this object's hashtags.
     */
    public ArrayList<Hashtag> getHashtags() {
        if (hashtags == null) {
            hashtags = new ArrayList<>();
        }
        return hashtags;
    }

    public void setHashtags(ArrayList<Hashtag> hashtags) {
        this.hashtags = hashtags;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public DraftWorkImage(long id, String uniqueId, String caption, CustomFontLanguage captionLanguage,
                          Size imageSize, int numberOfFavorites, boolean isSharedAsTrending, String hashtagsCSV) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.caption = caption;
        this.captionLanguage = captionLanguage;
        this.numberOfFavorites = numberOfFavorites;
        this.isSharedAsTrending = isSharedAsTrending;
        this.hashtags = HashtagManager.fromCsvString(hashtagsCSV);
        this.imageSize = imageSize;
        // Only a strictly wider image is landscape: 800x600 gives LANDSCAPE, while a square
        // 600x600 gives PORTRAIT.
        if (this.imageSize.width > this.imageSize.height) {
            imageOrientation = Orientation.LANDSCAPE;
        } else {
            imageOrientation = Orientation.PORTRAIT;
        }
        // Reads from disk during construction, so every new instance touches the file system.
        this.categoryId = initCategoryId();
    }

    public File getTemplateFolder() {
        return new File(FbbFileSystem.getDraftWorksDirectory(), id + "");
    }

    public File getCategoryIdFile() {
        return new File(getTemplateFolder(), "categoryId.dat");
    }

    public static final int DEFAULT_CATEGORY_ID_TO_USE = 4000;

    private int initCategoryId() {
        return readCategoryIdFromFile(id);
    }

    /**
     * Has three outcomes. A missing file gives DEFAULT_CATEGORY_ID_TO_USE (4000). A readable file
     * gives its parsed number. Any exception, such as non-numeric text in the file, prints a stack
     * trace and gives 1000.
     */
    public static int readCategoryIdFromFile(long id) {
        try {
            File folder = new File(FbbFileSystem.getDraftWorksDirectory(), id + "");
            File categoryIdFile = new File(folder, "categoryId.dat");
            if (categoryIdFile.exists())
                return Integer.parseInt(FbbUtils.getTextFromFile(categoryIdFile));
            else {
                return DEFAULT_CATEGORY_ID_TO_USE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 1000;
    }

    /**
     * Writes the file first and then updates the field, so the cached value matches what was
     * stored, provided the write returns normally.
     */
    public void updateCategoryIdToFile(int categoryId) {
        DraftWorkImage.updateCategoryIdToFile(id, categoryId);
        this.categoryId = categoryId;
    }

    /**
     * Stores the id as decimal text, the form readCategoryIdFromFile parses back. No instance is
     * needed.
     */
    public static void updateCategoryIdToFile(long draftWorkImageId, int categoryId) {
        log("updateCategoryIdToFile draftWorkImage : " + draftWorkImageId + " : " + categoryId);
        File folder = new File(FbbFileSystem.getDraftWorksDirectory(), draftWorkImageId + "");
        File categoryIdFile = new File(folder, "categoryId.dat");
        FbbUtils.createAndSaveFile(categoryIdFile.getAbsolutePath(), categoryId + "");
    }

    /**
     * A draft counts as existing only when its folder, config.dat and the editor asset file named
     * from editor.png are all present.
     */
    public static boolean exists(long draftWorkImageId) {
        log("exists draftWorkImage : " + draftWorkImageId + " : ");
        File folder = new File(FbbFileSystem.getDraftWorksDirectory(), draftWorkImageId + "");
        boolean status = folder.exists() &&
                new File(folder, "config.dat").exists() &&
                new File(folder, FileIconLoader.changeFileExtensionToEditorAsset("editor.png")).exists();
        return status;
    }

    /**
     * Applies the same three checks as exists, but returns the folder when they pass and null
     * otherwise.
     */
    public static File getFolderFor(long draftWorkImageId) {
        log("exists draftWorkImage : " + draftWorkImageId + " : ");
        File folder = new File(FbbFileSystem.getDraftWorksDirectory(), draftWorkImageId + "");
        boolean status = folder.exists() &&
                new File(folder, "config.dat").exists() &&
                new File(folder, FileIconLoader.changeFileExtensionToEditorAsset("editor.png")).exists();
        return status ? folder : null;
    }

    /**
     * Another DraftWorkImage is equal when the ids match, and a String is compared with uniqueId.
     * Any other argument, null included, throws a RuntimeException.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DraftWorkImage) {
            return ((DraftWorkImage) o).getId() == getId();
        }

        if (!(o instanceof String)) {

            log("DraftWorkImage equals, this should not happen");
            throw new RuntimeException("DraftWorkImage equals, this should not happen : " + this + ",, " + o);
        }
        log("DraftWorkImage equals, String must be unique Id");

        return uniqueId.equals(o + "");
    }

    @Override
    public String toString() {
        return id + " --- " + uniqueId + " -- " + caption + " ,, " + captionLanguage + isSharedAsTrending + " -- " + hashtags + " ,, " + imageSize
                + " ,, " + imageOrientation;
    }

    /**
     * The media kind is read from the prefix of uniqueId. A null uniqueId throws
     * NullPointerException here and in the two checks below.
     */
    public boolean hasTransparency() {
        return uniqueId.startsWith("eipng");
    }

    public boolean hasAnimation() {
        return uniqueId.startsWith("eigif");
    }

    public boolean hasVideoMp4() {
        return uniqueId.startsWith("eimp4");
    }

    /**
     * Tries a cheap renameTo first and falls back to FbbUtils.moveFile when the rename returns
     * false or throws.
     */
    public void createFilesAndFolders(File gifFile) {
        getTemplateFolder().mkdirs();

        File originalImageFile = getOriginalImageFile();
        boolean status = false;
        try {
            status = gifFile.renameTo(originalImageFile);
            log("rename gifFile status : " + status);
            if (!status) {
                FbbUtils.moveFile(gifFile, originalImageFile);
            }
        } catch (Exception e) {
            FbbUtils.moveFile(gifFile, originalImageFile);
        }
    }

    /**
     * Writes a PNG at quality 100 when hasTransparency is true and a JPEG otherwise, then reopens
     * the written file to add EXIF tags. The EXIF unique id comes from the uniqueId parameter, not
     * the field.
     */
    public void createFilesAndFolders(Bitmap imageToUse, Context context, String uniqueId) {
        try {
            getTemplateFolder().mkdirs();
            File originalImageFile = getOriginalImageFile();
            FileOutputStream fOut = new FileOutputStream(originalImageFile.getAbsolutePath());
            if (hasTransparency()) {
                imageToUse.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            } else {
                imageToUse.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            }

            // EXIF failures are logged and swallowed, so the picture stays saved without tags. A
            // FileNotFoundException from opening the stream is only printed.
            try {
                Date now = new Date();
                // EXIF date form, for example "2020:01:31 14:05:09". The same instant is used for
                // all three date tags.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                ExifInterface ei = new ExifInterface(
                        originalImageFile.getAbsolutePath());
                ei.setAttribute(ExifInterface.TAG_MAKE, context.getString(R.string.app_name_latest_standard) + " ( 4.922)");
                ei.setAttribute(ExifInterface.TAG_MODEL, context.getString(R.string.app_download_url_standard));
                ei.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(now));
                ei.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, sdf.format(now));
                ei.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, sdf.format(now));
                ei.setAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID, "mtm_" + uniqueId);
                ei.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, imageToUse.getHeight() + "");
                ei.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, imageToUse.getWidth() + "");
                // EXIF orientation 1 means the pixels are stored upright, with no rotation to
                // apply.
                ei.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
                ei.saveAttributes();
            } catch (Exception e) {
                log("Error saving exif attributes " + e);
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves to editor.png directly inside the draft works directory.
     */
    public File getOriginalImageFile() {
        return new File(FbbFileSystem.getDraftWorksDirectory().getAbsolutePath(), getPreviewImageFileName());
    }

    public String getPreviewImageFileName() {
        return "editor.png";
    }

    /**
     * Only the GOOD size goes through the cache: a cache hit returns at once, while a miss loads
     * the icon and caches it if loading succeeded. Other sizes are loaded fresh on every call. The
     * result is null when loading fails.
     */
    public Bitmap getThumbnailSync(Context context, Size size) {
        if (size == FileIconLoader.THUMBNAIL_SIZE.GOOD) {
            Bitmap b = FbbFileSystem.getThumbnailOfDraftWorkImageFromCache(context, this);
            if (b == null) {
                b = FileIconLoader.getBitmapIcon(context, this);
                if (b != null) {
                    FbbFileSystem.saveDraftWorkImageThumbnailToCache(context, this, b);
                } else {
                    log("Bitmap is null for " + this + " - " + getOriginalImageFile().getAbsolutePath() + " -- ");
                }
            }
            return b;
        } else {
            return FileIconLoader.getBitmapIcon(context, this, size);
        }
    }

    /**
     * Runs getThumbnailSync on the AsyncTask thread pool and reports the result to the listener
     * from onPostExecute.
     */
    public void getThumbnailAsync(final Context context, final Size size, final FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                return getThumbnailSync(context, size);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task calls neither listener method.
                if (isCancelled()) {
                    return;
                }
                if (bitmap != null) {
                    listener.onFileIconLoadingComplete(bitmap);
                } else {
                    listener.onFileIconLoadingError();
                }
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * A non-empty caption is followed by a newline before the shared message, so caption "Hi"
     * gives "Hi\n" plus that message. An empty or null caption gives the message alone.
     */
    public String getSharingMessage() {
        return (!TextUtils.isEmpty(getCaption()) ? getCaption() + "\n" : "") + SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());
    }

    public static void log(String message) {
        FbbUtils.log("DraftWorkImage", message);
    }

    /**
     * categoryId is only logged. Every entry is validated before extractAll, so one bad path
     * throws ZipException before this method extracts anything. Success returns true, and failures
     * come out as exceptions.
     */
    public static boolean importFromZipFile(long categoryId, ZipFile zipFile) throws ZipException {
        log("importFromZipFile : " + categoryId);
        File draftWorksDirectory = FbbFileSystem.getDraftWorksDirectory();
        List fileHeaders = zipFile.getFileHeaders();
        if (fileHeaders != null) {
            for (Object fileHeader : fileHeaders) {
                ensureEntryInsideDirectory(draftWorksDirectory, ((FileHeader) fileHeader).getFileName());
            }
        }
        zipFile.extractAll(draftWorksDirectory.getAbsolutePath());
        return true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. With base /d, entry "12/editor.png" becomes
     * /d/12/editor.png and passes, while "../x" becomes /x and is rejected. The separator is added
     * to the prefix so that a sibling such as /dother does not pass as being under /d.
     */
    private static void ensureEntryInsideDirectory(File directory, String entryName) throws ZipException {
        String basePath;
        String entryPath;
        try {
            basePath = directory.getCanonicalPath();
            entryPath = new File(directory, entryName).getCanonicalPath();
        } catch (IOException e) {
            // Turns the IOException into a ZipException, so callers deal with a single exception
            // type.
            throw new ZipException(e.getMessage());
        }
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
            throw new ZipException("Zip entry is outside of the target directory: " + entryName);
        }
    }
}
