/*
 * Models one image exported from the editor, rebuilt from a database row by from() and backed by a
 * file in the exported-images directory whose name and encoding come from the uniqueId prefix. The
 * constructor derives orientation from the stored size and reads the category id from
 * categoryId.dat in a per-id folder; updateCategoryIdToFile keeps that file and the field in step.
 * Once createFilesAndFolders has written the image, the other methods read it back to build
 * thumbnails (cached only for the GOOD size), a padded 512 px WebP sticker, a PDF, or an encrypted
 * template archive. The async variants run the matching sync method on a background executor and
 * report through a listener.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dstukalov.libwebp.WebP;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.utils.Zipper;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.BuildConfig;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.AESHelper;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances compare by numeric id or by uniqueId string, as equals below shows.
 */
public class ExportedEditorImage {

    public static final int SHARE_TYPE_EDITABLE_TEMPLATE = 2;
    public static final int SHARE_TYPE_NORMAL_IMAGE = 1;

    /**
     * Row id from the first cursor column; it names the per-image template folder and, cast to
     * int, the sticker file.
     */
    protected long id;
    private String uniqueId;
    private String caption;
    private CustomFontLanguage captionLanguage;
    private int numberOfFavorites;
    private boolean isSharedAsTrending;
    private ArrayList<Hashtag> hashtags;
    /**
     * Stored pixel size from the row; it sets orientation here and decides WebP padding later,
     * independent of any decoded bitmap.
     */
    private Size imageSize;
    private Orientation imageOrientation;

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
     * Returns the value passed in, not the previous one, so callers can assign and test in one
     * expression.
     */
    public boolean setIsSharedAsTrending(boolean sharedAsTrending) {
        isSharedAsTrending = sharedAsTrending;
        return sharedAsTrending;
    }

    /**
     * Never returns null: a missing list, including one cleared by setHashtags(null), is replaced
     * by a new empty list kept on this instance.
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

    /**
     * Defaults to 1000 when categoryId.dat is absent or cannot be parsed; see initCategoryId.
     */
    protected int categoryId;

    public int getCategoryId() {
        return categoryId;
    }

    public ExportedEditorImage(long id, String uniqueId, String caption, CustomFontLanguage captionLanguage,
                               Size imageSize, int numberOfFavorites,
                               boolean isSharedAsTrending, String hashtagsCsv) {
        // id must be assigned before initCategoryId runs at the end, because the category file
        // path is built from it.
        this.id = id;
        this.uniqueId = uniqueId;
        this.caption = caption;
        this.captionLanguage = captionLanguage;
        this.numberOfFavorites = numberOfFavorites;
        this.isSharedAsTrending = isSharedAsTrending;
        this.hashtags = HashtagManager.fromCsvString(hashtagsCsv);


        this.imageSize = imageSize;

        // Only strictly wider sizes count as landscape: 1080x720 is landscape, while 720x720 and
        // 720x1080 are portrait.
        if (this.imageSize.width > this.imageSize.height) {
            this.imageOrientation = Orientation.LANDSCAPE;
        } else {
            this.imageOrientation = Orientation.PORTRAIT;
        }
        this.categoryId = initCategoryId();
    }

    /**
     * Resolves to the same per-id folder as getDraftTemplateFolder, so category data and draft
     * template files share a directory.
     */
    public File getTemplateFolder() {
        return new File(getWorkingFolder(), "" + id);
    }

    public File getDraftTemplateFolder() {
        return new File(getWorkingFolder(), "" + id);
    }

    public File getCategoryIdFile() {
        return new File(getTemplateFolder(), "categoryId.dat");
    }

    public File getConfigFile() {
        return new File(getTemplateFolder(), CONFIG_FILE_NAME);
    }

    /**
     * Returns null if the config text is not valid JSON or any put fails; the thumbnail key is
     * left out when no 200 px bitmap could be produced.
     */
    public JSONObject getDetailedJsonInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("config", new JSONObject(FbbUtils.getTextFromFile(getConfigFile())));
            json.put("id", id);
            json.put("uniqueId", uniqueId);
            json.put("categoryId", categoryId);


            Bitmap bmp = getThumbnailSync(context, FileIconLoader.THUMBNAIL_SIZE.PX_200);
            if (bmp != null) {

                String b64 = FbbUtils.bitmapToBase64(bmp);

                json.put("thumbnail", b64);
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any failure while reading or parsing (e.g. text "abc") is logged and swallowed, leaving the
     * default 1000.
     */
    private int initCategoryId() {
        int _categoryId = 1000;
        try {
            if (getCategoryIdFile().exists()) {
                String jsonStr = FbbUtils.getJsonFromFile(getCategoryIdFile());
                _categoryId = Integer.parseInt(jsonStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _categoryId;
    }

    public void updateCategoryIdToFile(int categoryId) {
        log("updateCategoryIdToFile : " + getCategoryIdFile().getAbsolutePath() + " : " + categoryId);
        // Creates the folder first because the category file lives inside it and may not exist yet
        // for a new image.
        getTemplateFolder().mkdirs();
        FbbUtils.createAndSaveFile(getCategoryIdFile().getAbsolutePath(), "" + categoryId);
        // The field changes only after the write call, so a throw from the save leaves the
        // in-memory value unchanged.
        this.categoryId = categoryId;
    }

    /**
     * Reads columns strictly by position: id, uniqueId, caption, language, size string,
     * favourites, trending flag, hashtag CSV. The query must select them in that order.
     */
    public static ExportedEditorImage from(Cursor cursor) throws JSONException {
        int count = 0;

        long id = cursor.getLong(count++);
        String uniqueId = cursor.getString(count++);
        String caption = cursor.getString(count++);
        // A null or empty language column falls back to ENGLISH rather than being passed to
        // CustomFontLanguage.from.
        CustomFontLanguage customFontLanguage = CustomFontLanguage.ENGLISH;
        if (!TextUtils.isEmpty(cursor.getString(count))) {
            customFontLanguage = CustomFontLanguage.from(
                    cursor.getString(count));
        }
        // Advanced outside the if so the language column is skipped whether or not it was parsed.
        count++;
        return new ExportedEditorImage(id, uniqueId,
                caption,
                customFontLanguage,
                Size.from(cursor.getString(count++)),
                cursor.getInt(count++),
                cursor.getInt(count++) == 1,
                cursor.getString(count++)
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExportedEditorImage) {
            // Two instances are equal when their ids match, regardless of caption, hashtags or
            // other fields.
            return ((ExportedEditorImage) obj).getId() == getId();
        } else if (obj instanceof String) {
            log("ExportedEditorImage equals, String must be unique Id");
            // A String argument is compared with uniqueId, so list lookups by uniqueId string work
            // through this method.
            return uniqueId.equals("" + obj);
        }
        log("ExportedEditorImage equals, this should not happen");
        // Comparing with null or any other type throws instead of returning false.
        throw new RuntimeException("ExportedEditorImage equals, this should not happen : " + this + ",, " + obj);
    }

    @Override
    public String toString() {
        return id + " --- " + uniqueId + " -- " + caption + " ,, " + captionLanguage + isSharedAsTrending + " -- " + hashtags + " ,, " + imageSize + " ,, " + imageOrientation;
    }

    /**
     * The uniqueId prefix is the only record of the format: "eipng" marks PNG output, "eigif"
     * animation and "eimp4" video.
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
     * Tries a cheap rename first and falls back to FbbUtils.moveFile when rename returns false or
     * throws, e.g. across storage volumes.
     */
    public void createFilesAndFolders(File gifFile) {
        getWorkingFolder().mkdirs();
        File outFile = getOriginalImageFile();
        try {
            boolean success = gifFile.renameTo(outFile);
            log("rename gifFile status : " + success);
            if (!success) {
                FbbUtils.moveFile(gifFile, outFile);
            }
        } catch (Exception e) {
            FbbUtils.moveFile(gifFile, outFile);
        }

    }

    /**
     * The uniqueId parameter feeds only the EXIF image id; the output path still comes from this
     * instance's own uniqueId.
     */
    public void createFilesAndFolders(Bitmap bmp, Context context, String uniqueId) {
        try {

            getWorkingFolder().mkdirs();

            File outFile = getOriginalImageFile();

            FileOutputStream fos = new FileOutputStream(outFile.getAbsolutePath());

            try {
                // PNG keeps the alpha channel for "eipng" ids; everything else is encoded as JPEG
                // at quality 100.
                if (hasTransparency()) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
            } finally {
                // The stream is closed before ExifInterface opens the same path, so the compressed
                // bytes are on disk when the tags are rewritten.
                fos.close();
            }
            try {
                Date date = new Date();
                // Colon-separated date layout required by the EXIF DateTime tags.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                ExifInterface exifInterface = new ExifInterface(outFile.getAbsolutePath());
                exifInterface.setAttribute(ExifInterface.TAG_MAKE, context.getString(R.string.app_name_latest_standard) + " ( 4.922)");
                exifInterface.setAttribute(ExifInterface.TAG_MODEL, context.getString(R.string.app_download_url_standard));
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(date));
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, sdf.format(date));
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, sdf.format(date));
                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID, "mtm_" + uniqueId);
                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "" + bmp.getHeight());
                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "" + bmp.getWidth());
                // EXIF orientation 1 means the pixels are already upright, so viewers apply no
                // rotation.
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
                exifInterface.saveAttributes();
            } catch (Exception e) {
                log("Error saving exif attributes " + e);
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getExportedImagesDirectory();
    }

    public File getOriginalImageFile() {
        return new File(FbbFileSystem.getExportedImagesDirectory().getAbsolutePath(), getFileName());
    }

    /**
     * Prefixes are tested in order PNG, GIF, MP4, with JPEG as the fallback, e.g. "eigif42" gives
     * "eigif42.gif".
     */
    public String getFileName() {
        if (hasTransparency()) {
            return uniqueId + ".png";
        } else if (hasAnimation()) {
            return uniqueId + ".gif";
        } else if (hasVideoMp4()) {
            return uniqueId + ".mp4";
        } else {
            return uniqueId + ".jpg";
        }
    }

    public Bitmap getThumbnailSync(Context context, Size previewDimension) {
        // Reference comparison with the GOOD constant: only that size goes through the thumbnail
        // cache, and other sizes are decoded fresh on each call.
        if (previewDimension == FileIconLoader.THUMBNAIL_SIZE.GOOD) {
            Bitmap bitmap = FbbFileSystem.getThumbnailOfExportedEditorImageFromCache(context, this);
            if (bitmap == null) {
                bitmap = FileIconLoader.getBitmapIcon(context, this);
                if (bitmap != null) {
                    // Only non-null bitmaps are cached, so a failed decode is retried on the next
                    // call.
                    FbbFileSystem.saveExportedEditorImageThumbnailToCache(context, this, bitmap);
                } else {
                    log("Bitmap is null for " + this + " - " + getOriginalImageFile().getAbsolutePath() + " -- ");
                }
            }
            return bitmap;
        } else {
            return FileIconLoader.getBitmapIcon(context, this, previewDimension);
        }
    }

    public void getThumbnailAsync(Context context, Size previewDimension, FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {

            @Override
            protected Executor getPreferredExecutor() {
                // Uses the shared thread pool so several thumbnails can load at once.
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context, previewDimension);
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmapIcon) {
                // A cancelled task reports to neither callback; a null bitmap goes to
                // onFileIconLoadingError.
                if (isCancelled()) {
                    return;
                } else if (bitmapIcon != null) {
                    listener.onFileIconLoadingComplete(bitmapIcon);
                } else {
                    listener.onFileIconLoadingError();
                }
            }
        }.executeOnPreferredExecutor(new String[]{});
    }

    public String getSharingMessage() {
        String msg = "";
        // The caption and a newline are added only when non-empty; otherwise the message is just
        // the appended share text.
        if (!TextUtils.isEmpty(getCaption())) {
            msg += getCaption() + "\n";
        }
        return msg + SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());
    }

    public File getParentStickerPackFolder() {
        return new File(FbbFileSystem.getStickerPacksDirectory(), "" + getParentStickerPackId());
    }

    /**
     * Every exported image reports the same sticker pack id 1000, so all WebP files land in one
     * pack folder.
     */
    public int getParentStickerPackId() {
        return 1000;
    }

    public int getStickerItemId() {
        // Narrowing cast keeps only the low 32 bits of the id.
        return (int) id;
    }

    public File getWebpImageFile() {
        return new File(getParentStickerPackFolder(), getStickerItemId() + ".webp");
    }

    /**
     * Grows the canvas by the given amounts and centres the original using integer halves: a
     * 512x384 bitmap with diffHeight 128 is drawn at y=64; an odd diff of 3 gives offset 1,
     * leaving the extra pixel on the bottom or right.
     */
    public Bitmap addPaddingToBitmap(Bitmap original, int diffWidth, int diffHeight) {

        Bitmap output = Bitmap.createBitmap(original.getWidth() + diffWidth,
                original.getHeight() + diffHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        // Alpha 0 leaves the padding fully transparent.
        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawBitmap(original, diffWidth / 2, diffHeight / 2, null);

        return output;
    }

    public String doConvertOriginalImageToWebPImageSync(Context context) throws FileNotFoundException {
        // Deletes any earlier sticker first so a failed conversion does not leave an older file in
        // place.
        getWebpImageFile().delete();
        Bitmap bitmap = FileIconLoader.getThumbnailForImageUsingThumbnailUtils(getOriginalImageFile(), FileIconLoader.THUMBNAIL_SIZE.HIGH, true);
        bitmap = FileIconLoader.resizeBitmapToPreferredSize(bitmap, FileIconLoader.THUMBNAIL_SIZE.PX_512);
        Size size = Size.from(bitmap);
        log("doConvertOriginalImageToWebPImageSync size : " + size);
        log("doConvertOriginalImageToWebPImageSync file : " + getOriginalImageFile());
        // Square-ness is judged from the stored imageSize, not from the resized bitmap. A 512x288
        // result is padded by 0 and 224 to reach 512x512, with the image drawn at y=112.
        if (!getImageSize().isSquareImage()) {
            int padWidth = 512 - size.width;
            int padHeight = 512 - size.height;
            log("doConvertOriginalImageToWebPImageSync pad : " + padWidth + " , " + padHeight);
            bitmap = addPaddingToBitmap(bitmap, padWidth, padHeight);
        }
        // The returned string is read by the async caller: empty or null means success, other text
        // is the error.
        return WebP.doConvert(bitmap, getWebpImageFile());
    }

    public void doConvertOriginalImageToWebPImageAsync(final Context context, final DoConvertOriginalImageToWebPImageAsyncListener listener) {
        new AsyncTaskV2<String, String, String>() {

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            protected String doInBackground(String... strings) {
                try {
                    return doConvertOriginalImageToWebPImageSync(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                } catch (Error e) {
                    e.printStackTrace();
                    return e.toString();
                }
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            }

            @Override
            protected void onPostExecute(String s) {
                if (TextUtils.isEmpty(s)) {
                    listener.onConvertSuccess();
                } else {
                    listener.onConvertError("Failed : " + s);
                }
            }
        }.executeOnPreferredExecutor(new String[]{});
    }

    public interface DoConvertOriginalImageToWebPImageAsyncListener {
        void onConvertSuccess();

        void onConvertError(String error);
    }

    /**
     * The first page is sized to the 1080-class thumbnail. An optional second page carries a
     * banner scaled to that width within a 300 px high box, with its page height matching the
     * banner.
     */
    public File createPdfDocumentToShare(Context context) throws Exception {

        Bitmap bmp = getThumbnailSync(context, FileIconLoader.THUMBNAIL_SIZE.PX_1080);
        File pdfFile = new File(FbbFileSystem.getCacheDirectoryForFiles(context), getUniqueId() + ".pdf");
        FileOutputStream fos = new FileOutputStream(pdfFile);
        PdfDocument pdfDocument = new PdfDocument();
        try {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bmp.getWidth(), bmp.getHeight(), 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Fills the page white before drawing, so transparent PNG areas print as white.
        canvas.drawPaint(paint);

        canvas.drawBitmap(Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true), 0, 0, null);
        pdfDocument.finishPage(page);
        FbbUtils.recycleBitmap(bmp);


        // The banner page is added only when the editor setting for it is on.
        if (Editor.isMadeUsingMtmEnabledInPdfExport(context)) {
            Bitmap bmpMade = FbbUtils.loadBitmapFromResources(context, R.drawable.img_made_using_pdf_about);
            Bitmap bmpSuitable = FileIconLoader.resizeBitmapToPreferredSize(bmpMade, new Size(bmp.getWidth(), 300));
            PdfDocument.PageInfo pageInfoMade = new PdfDocument.PageInfo.Builder(bmp.getWidth(), bmpSuitable.getHeight(), 1).create();
            PdfDocument.Page pageMade = pdfDocument.startPage(pageInfoMade);
            Canvas canvasMade = pageMade.getCanvas();
            Paint paintMade = new Paint();
            paintMade.setColor(Color.WHITE);
            canvasMade.drawPaint(paintMade);

            // Centre the banner horizontally on the page
            canvasMade.drawBitmap(bmpSuitable, (bmp.getWidth() / 2) - (bmpSuitable.getWidth() / 2), 0, null);
            pdfDocument.finishPage(pageMade);
            FbbUtils.recycleBitmap(bmpMade);
            FbbUtils.recycleBitmap(bmpSuitable);
        }

        pdfDocument.writeTo(fos);
        } finally {
            pdfDocument.close();
            fos.close();
        }
        return pdfFile;
    }

    public static final String CONFIG_FILE_NAME = "config.dat";

    public static final String EDITABLE_TEMPLATE_BACKUP_FILE_EXTENSION = "mtmtem";


    /**
     * Copies the draft folder into a temporary cache folder and adds author, device and
     * edit-history data to the copied config. It then adds the image as editor.mtmi and zips the
     * folder into a password-protected archive with base64 metadata. The caller's _authorInfo
     * object is changed in place.
     */
    public CreateDraftTemplateResult createDraftTemplateToShare(Context context, JSONObject _authorInfo, boolean isCommunityTemplate) throws Exception {
        long currentTimestamp = FbbUtils.getCurrentTimestamp();
        String fileName = "";
        if (isCommunityTemplate) {
            fileName = "Template_" + currentTimestamp;
        } else {
            String description = _authorInfo.optString("description", "Template_" + currentTimestamp);
            // Descriptions over 24 characters are cut to their first 22; one of exactly 24 is kept
            // whole, then illegal filename characters are replaced.
            if(description.length() > 24) {
                description = description.substring(0, 22);
            }

            fileName = FbbUtils.replaceIllegalCharsInFileName(description);
        }
        File outputFile = new File(FbbFileSystem.getCacheDirectoryForFiles(context), fileName + "." + EDITABLE_TEMPLATE_BACKUP_FILE_EXTENSION);
        File tmpFolder = new File(FbbFileSystem.getCacheDirectoryForFiles(context), "" + currentTimestamp);
        // Edits below go to the copy only, so the stored draft folder is left untouched.
        if (!FbbUtils.copyDirectoryOneLevel(getDraftTemplateFolder(), tmpFolder)) {
            throw new Exception("Failed copy : " + tmpFolder + " | " + getDraftTemplateFolder());
        }

        UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(context);

        File configFile = new File(tmpFolder, CONFIG_FILE_NAME);
        JSONObject config = new JSONObject(FbbUtils.getTextFromFile(configFile));
        config.put("sessionId", currentTimestamp);
        config.put("isCommunityTemplate", isCommunityTemplate);
        // Initial author fields are written only on the first export; re-exported templates keep
        // the first author's identity.
        if (!config.has("initialAuthorUniqueId")) {
            config.put("initialAuthorCode", userRegistrationManager.getUserId());
            config.put("initialAuthorUniqueId", userRegistrationManager.getDeviceUniqueId());
            config.put("initialAuthorInfo", _authorInfo);
        }
        _authorInfo.put("deviceBrand", userRegistrationManager.getDeviceBrand());
        _authorInfo.put("deviceModelNo", userRegistrationManager.getDeviceModelNo());
        _authorInfo.put("deviceAndroidVersion", userRegistrationManager.getDeviceAndroidVersion());
        _authorInfo.put("exportedEditorImageId", getId());
        _authorInfo.put("exportedEditorImageUniqueId", getUniqueId());

        config.put("authorInfo", _authorInfo);

        try {
            DisplayMetrics dm = FbbApplication.getDeviceScreenInfo();
            if (dm != null) {
                config.put("deviceScreenWidthInPixels", dm.widthPixels);
                config.put("deviceScreenHeightInPixels", dm.heightPixels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONArray editHistory = new JSONArray();
        // Appends one entry per export to any history already in the config, so earlier entries
        // survive.
        if (config.has("editHistory")) {
            editHistory = config.getJSONArray("editHistory");
        }
        JSONObject history = new JSONObject();
        history.put("timestamp", FbbUtils.getCurrentTimestamp());
        history.put("deviceRegistrationCode", userRegistrationManager.getUserId());
        history.put("deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
        history.put("_appVersionCode", BuildConfig.VERSION_CODE);
        editHistory.put(history);
        config.put("editHistory", editHistory);

        // Deletes the copied config first so the save replaces its contents instead of mixing old
        // and new text.
        configFile.delete();
        FbbUtils.saveToTextFile(configFile, config.toString(), false);


        File originalImageFile = new File(tmpFolder, "editor.mtmi");
        FbbUtils.copyFile(getOriginalImageFile(), originalImageFile);

        JSONObject metadata = new JSONObject();
        metadata.put("timestampInUtc", FbbUtils.getCurrentTimestamp());
        metadata.put("timestampStr", FbbUtils.formatDate(FbbUtils.DATE_FORMATS.DDD_dd_MMM_hh_mm_a, new Date()));
        metadata.put("draftTemplateId", currentTimestamp);
        metadata.put("deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
        metadata.put("_appVersionCode", BuildConfig.VERSION_CODE);
        metadata.put("deviceRegistrationCode", userRegistrationManager.getUserId());
        metadata.put("packageName", "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
        metadata.put("exportedEditorImageId", getId());
        metadata.put("exportedEditorImageUniqueId", getUniqueId());
        JSONObject authorInfo = new JSONObject();
        authorInfo.put("authorName", _authorInfo.optString("authorName"));
        authorInfo.put("description", _authorInfo.optString("description"));
        authorInfo.put("deviceBrand", userRegistrationManager.getDeviceBrand());
        authorInfo.put("deviceModelNo", userRegistrationManager.getDeviceModelNo());
        authorInfo.put("deviceAndroidVersion", userRegistrationManager.getDeviceAndroidVersion());
        try {
            DisplayMetrics dm = FbbApplication.getDeviceScreenInfo();
            if (dm != null) {
                authorInfo.put("deviceScreenWidthInPixels", dm.widthPixels);
                authorInfo.put("deviceScreenHeightInPixels", dm.heightPixels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        metadata.put("authorInfo", authorInfo);
        metadata.put("isCommunityTemplate", isCommunityTemplate);
        config.put("description", _authorInfo.optString("description"));
        log("config: " + metadata);
        ArrayList<File> files = new ArrayList<>();
        ArrayList<File> folders = new ArrayList<>();
        folders.add(tmpFolder);
        String password = Editor.getPasswordToUseForDataBackup(context);
        // Community templates from a Facebook-connected user use a password derived from that user
        // and this export's timestamp; all others use the editor's backup password.
        if (isCommunityTemplate) {
            if (userRegistrationManager.isConnectedWithFacebook()) {
                password = userRegistrationManager.getFacebookUserEmailHashForPassword(currentTimestamp);
            }
        }
        Zipper zipper = new Zipper(outputFile, password);
        // Passes an empty file list; everything in the archive comes from the temporary folder.
        zipper.pack(files, folders, AESHelper.base64Encode(metadata.toString()));

        CreateDraftTemplateResult draftTemplateResult = new CreateDraftTemplateResult();

        draftTemplateResult.zipFile = outputFile;
        draftTemplateResult.authorInfo = _authorInfo;
        draftTemplateResult.draftTemplateId = currentTimestamp;
        // getJSONObject throws JSONException if initialAuthorInfo is absent from the config, and
        // that propagates to the caller.
        draftTemplateResult.initialAuthorInfo = config.getJSONObject("initialAuthorInfo");


        return draftTemplateResult;
    }

    public static void log(String msg) {
        FbbUtils.log("ExportedEditorImage", msg);
    }

    /**
     * Inner (non-static) class, so creating one needs an enclosing ExportedEditorImage instance.
     */
    public class CreateDraftTemplateResult {
        public File zipFile;
        public JSONObject authorInfo;
        public JSONObject initialAuthorInfo;
        public long draftTemplateId;

        public CreateDraftTemplateResult() {

        }
    }

}
