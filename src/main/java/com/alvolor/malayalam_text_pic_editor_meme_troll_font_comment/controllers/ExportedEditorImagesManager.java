/*
 * Manages images exported from the editor: it stores their records in a database, keeps their
 * files on disk, uploads them to a remote API and persists a few editor settings in shared
 * preferences. A single instance, created through getInstance, opens the data source once. On
 * first creation it rebuilds the database from the exported-images folder if the table is empty.
 * Exports run in two steps: the async method renders the editor to a bitmap, then the sync method
 * inserts a database row, writes the files and converts them to WebP. Trending toggles, deletion
 * and the one-time upload of work info all reuse the same data source and application context.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.database.DatabaseOpenHelper;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.database.ExportedEditorImagesDataSource;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImageCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the Fbb logging interface, so every log line from this class is tagged with the runtime
 * class's simple name.
 */
public class ExportedEditorImagesManager implements FbbLogger {
    /**
     * Shared-preferences key for the boolean read by useScalingIfRequired. It defaults to true
     * when the key is absent.
     */
    public static String USE_SCALING_IN_EDITOR = "USE_SCALING_IN_EDITOR";


    /**
     * Lazily created singleton held for the whole process. It is replaced only if it is still null
     * when getInstance runs.
     */
    public static ExportedEditorImagesManager sharedInstance;

    /**
     * Opened once in the constructor and used by every database call below. Export, delete and
     * backfill all go through this one handle.
     */
    public ExportedEditorImagesDataSource exportedEditorImagesDataSource = null;

    /**
     * Always an application-level context, so the singleton never keeps an Activity alive.
     */
    public Context applicationContext;

    /**
     * Callback for deleteSingleExportedEditorImageFromVaultAsync. It is invoked on the AsyncTaskV2
     * post-execute step.
     */
    public static interface DeleteSingleExportedEditorImageFromVaultListener {
        public void onExportedEditorImageDeleteSuccessful();

        public void onExportedEditorImageDeleteError();
    }

    /**
     * Callback for exportEditorInstanceAsync. It receives either the saved image or an error text
     * taken from the Object returned by the sync export.
     */
    public static interface ExportEditorInstanceListener {
        public void onEditorInstanceExportSuccessful(ExportedEditorImage exportedEditorImage);

        public void onEditorInstanceExportFailed(String error);
    }

    /**
     * The context passed on the first call decides which context the singleton keeps. Contexts
     * passed on later calls are ignored.
     */
    public static ExportedEditorImagesManager getInstance(Context applicationContext) {
        if(sharedInstance != null) {
            return sharedInstance;
        }

        sharedInstance = new ExportedEditorImagesManager(applicationContext);
        return sharedInstance;
    }

    /**
     * Private so that instances come only from getInstance. Construction opens the database and
     * may scan the exported-images folder, so the first call can be slow.
     */
    private ExportedEditorImagesManager(Context applicationContext) {
        // Unwraps an Activity to its application context. Any other Context is kept as passed.
        if(applicationContext instanceof Activity) {
            this.applicationContext = applicationContext.getApplicationContext();
        }else{
            this.applicationContext = applicationContext;
        }

        // The data source must be open before the backfill call below, because that call reads and
        // inserts rows through it.
        exportedEditorImagesDataSource = new ExportedEditorImagesDataSource(this.applicationContext);
        exportedEditorImagesDataSource.open();

        // Inserts existing my works into the database if it is empty
        this.getAllExportedEditorImages(-1);
    }

    /**
     * Looks up the system NotificationManager each time and cancels the notification with the
     * given id.
     */
    public void cancelNotification(int notificationId){
        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }


    /**
     * Passes straight through to the data source, which decides what comes back for an unknown id.
     */
    public ExportedEditorImage getExportedEditorImageFromId(long exportedEditorImageId){
        return exportedEditorImagesDataSource.getExportedEditorImageFromId(exportedEditorImageId);
    }

    /**
     * A categoryId of -1 means all images. Any other value filters the full list in memory by
     * exact category match. Only the -1 path can trigger the backfill from disk.
     */
    public ArrayList<ExportedEditorImage> getAllExportedEditorImages(int categoryId){
        ArrayList<ExportedEditorImage> allExportedEditorImages = exportedEditorImagesDataSource.getAllExportedEditorImages();
        log("getAllExportedEditorImages : " + categoryId + " | " + allExportedEditorImages.size());
        // The backfill runs only when the table is empty, so once any row exists the folder is
        // never rescanned. The list is re-read only if at least one row was inserted.
        if(allExportedEditorImages.size() == 0){
            if(categoryId == -1) {
                int i = doInsertExistingMyWorksToDatabase();
                if (i > 0) {
                    allExportedEditorImages = exportedEditorImagesDataSource.getAllExportedEditorImages();
                }
            }
        }

        // Returns the unfiltered list. It may still be empty if the folder had nothing usable.
        if(categoryId == -1){
            return allExportedEditorImages;
        }

        // Filtering keeps the database order. For example, rows with categories 1000, 5000, 1000
        // and a request for 1000 give the first and third rows.
        ArrayList<ExportedEditorImage> exportedEditorImages=  new ArrayList<ExportedEditorImage>();
        for(ExportedEditorImage exportedEditorImage : allExportedEditorImages){
            if(exportedEditorImage.getCategoryId() == categoryId){
                exportedEditorImages.add(exportedEditorImage);
            }
        }
        return exportedEditorImages;
    }

    /**
     * Rebuilds database rows from the exported-images folder and returns how many image files were
     * handled. The first pass maps folders to numeric ids, and the second pass inserts one row per
     * image file. Any exception in the outer block stops the scan and returns the count reached so
     * far.
     */
    private int doInsertExistingMyWorksToDatabase() {
        int insertedCount = 0;
        try {
            log("getAllExportedEditorImages  size is zero");
            // Check folder and insert
            File[] fileList = FbbFileSystem.getExportedImagesDirectory().listFiles();
            // A missing or unreadable folder (null list) and an empty folder both end the backfill
            // with 0.
            if (fileList == null || fileList.length == 0) {
                log("No files found to insert");
                return 0;
            }


            // Maps the text stored in a folder's uniqueId.dat to that folder's name parsed as an
            // integer id. Folders without that file go to unknownFiles and can still be matched
            // later by time.
            HashMap<String, Integer> knownMap = new HashMap<>(); // uniqueId to id
            ArrayList<File> unknownFiles = new ArrayList<>();
            // The first pass looks only at directories. Each directory name must parse as an int,
            // or Integer.parseInt throws and the outer catch ends the whole backfill.
            for (int i = 0; i < fileList.length; i++) {
                File f = fileList[i];

                if (f == null) {
                    continue;
                }

                if (!f.isDirectory()) {
                    continue;
                }

                // The marker file's whole contents are used as the unique id key, read through
                // getJsonFromFile.
                File configFile = new File(f, "uniqueId.dat");

                if (!configFile.exists()) {
                    unknownFiles.add(f);

                } else {
                    log("adding to knownIdMap : "+ FbbUtils.getJsonFromFile(configFile) + " | "+ f.getName());
                    knownMap.put(FbbUtils.getJsonFromFile(configFile), Integer.parseInt(f.getName()));
                }
            }

            // The second pass looks only at plain files and skips directories already handled
            // above.
            for (int i = 0; i < fileList.length; i++) {
                File f = fileList[i];

                if (f == null) {
                    continue;
                }

                if (f.isDirectory()) {
                    continue;
                }

                // Files with no extension are skipped before the type check.
                String fileExt = FbbUtils.getFileExtension(f);

                if (TextUtils.isEmpty(fileExt)) {
                    continue;
                }

                // This is a substring test against the literal list, so any extension that appears
                // inside "png,jpg,gif" passes. For example, "gif" passes and "webp" is skipped.
                if ("png,jpg,gif".indexOf(fileExt) == -1) {
                    continue;
                }

                // The file name without its extension is the unique id. It is used both to look up
                // the known map and as the inserted row's id.
                String uniqueId = FbbUtils.getFileNameWithoutExtension(f);
                final Size size = FileIconLoader.getSizeOfImageFile(f);

                // Check in known map
                int id = -1;

                // A folder with a matching uniqueId.dat wins. Otherwise the file is paired by
                // modification time with a folder that has no marker.
                if (knownMap.containsKey(uniqueId)) {
                    id = knownMap.get(uniqueId);
                } else {
                    long lastModifiedAt = f.lastModified();
                    // A lastModified of 0 means the time is unknown, so time matching is skipped
                    // and the image gets a new row.
                    if (lastModifiedAt > 0) {
                        // Check near the unknown file list
                        for (int j = 0; j < unknownFiles.size(); j++) {
                            File knownFile = unknownFiles.get(j);
                            long kfm = knownFile.lastModified();
                            if (kfm > 0) {
                                // The window is 2 * 10 * 1000 = 20,000 ms. For example, an image
                                // modified at 1,000,000 ms and a folder modified at 1,015,000 ms
                                // differ by 15,000, so they pair. The first matching folder in
                                // list order is taken.
                                if (Math.abs(kfm - lastModifiedAt) < 2 * 10
                                        * 1000) {
                                    log(knownFile.getName() + " : " + kfm + "," + lastModifiedAt);
                                    id = Integer.parseInt(knownFile.getName());
                                    break;
                                }
                            }

                        }
                    }
                }

                // The size is checked only after id matching. Images whose size cannot be read are
                // skipped and not counted.
                if (size == null) {
                    log("Size is null, so not adding to database");
                    continue;
                }

                log("For inserting : " + uniqueId + " | " + size + " | "+id);

                // Unpaired images become new rows in category 1000 (listed as "Mine" in the
                // default categories) with original id 0. Paired images are inserted under the
                // folder's existing id.
                if (id == -1) {
                    exportedEditorImagesDataSource.insertExportedEditorImage(
                            uniqueId, size, false, 1000, 0);
                } else {
                    try {
                        exportedEditorImagesDataSource
                                .insertExportedEditorImageForExistingImage(id,
                                        uniqueId, size);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Counted even if the paired insert above threw, because that exception is caught
                // locally.
                insertedCount++;
            }
        } catch (Exception e) {
            // Exceptions from the folder listing, id parsing or new-row inserts end up here. The
            // count from before the failure is still returned.
            e.printStackTrace();
        }

        return insertedCount;
    }


    /**
     * Each array entry must have "uniqueIdInDevice" and "numberOfFavorites". A missing key throws
     * JSONException to the caller, and entries already processed keep their update.
     */
    public void updateExportedEditorImageNumberOfFavorites(JSONArray jsonArray) throws JSONException {
        if(jsonArray == null || jsonArray.length() == 0){
            return;
        }

        // Processes entries in array order, one database update per entry, with no batching or
        // transaction shown here.
        for(int i=0;i<jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            updateExportedEditorImageNumberOfFavorites(jsonObject.getString("uniqueIdInDevice"), jsonObject.getInt("numberOfFavorites"));
        }
    }
    /**
     * Updates by unique id string rather than by an image object, which lets server responses
     * update rows without loading them first.
     */
    public void updateExportedEditorImageNumberOfFavorites(String uniqueId, int numberOfFavorites){
        exportedEditorImagesDataSource.updateNumberOfFavorites(uniqueId, numberOfFavorites);
    }

    public void updateExportedEditorImageNumberOfFavorites(ExportedEditorImage exportedEditorImage, int numberOfFavorites){
        exportedEditorImagesDataSource.updateNumberOfFavorites(exportedEditorImage, numberOfFavorites);
    }

    /**
     * Caption, language and hashtags are saved together in one data-source call.
     */
    public void setExportedEditorImageCaptionAndHashtags(ExportedEditorImage exportedEditorImage, String caption, CustomFontLanguage captionLanguage,
                                             ArrayList<Hashtag> hashtags){
        exportedEditorImagesDataSource.setExportedEditorImageCaptionAndHashtags(exportedEditorImage, caption, captionLanguage, hashtags);
    }

    /**
     * Callback for toggleTrendingStatusOfExportedEditorImageAsync. Exactly one of its two methods
     * runs per request, driven by the API's done or error callback.
     */
    public interface ToggleTrendingStatusOfExportedEditorImageListener {
        public void onToggleTrendingStatusOfExportedEditorImageSuccessful();

        public void onToggleTrendingStatusOfExportedEditorImageFailed(String error);
    }

    /**
     * Setting trending uploads the image and its metadata as a multipart form. Clearing trending
     * sends only ids in a JSON payload. In both cases the local trending flag changes only after
     * the API reports success, so a failed request leaves the database as it was.
     */
    public void toggleTrendingStatusOfExportedEditorImageAsync(final ExportedEditorImage exportedEditorImage, final boolean setAsTrending, final ToggleTrendingStatusOfExportedEditorImageListener listener){
        // The branch is chosen by the requested state, not by the image's current flag.
        if(setAsTrending) {
            FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestProgress(int progress) {
                    ExportedEditorImagesManager.this.log("onApiRequestProgress : " + progress);
                }

                @Override
                public void onApiRequestDone(JSONObject response) {
                    ExportedEditorImagesManager.this.log("onApiRequestDone : " + response);
                    // Writes the requested state, which is always true on this branch.
                    exportedEditorImagesDataSource.setExportedEditorImageAsSharedAsTrending(exportedEditorImage, setAsTrending);
                    listener.onToggleTrendingStatusOfExportedEditorImageSuccessful();
                }

                @Override
                public void onApiRequestError(String status) {
                    ExportedEditorImagesManager.this.log("onApiRequestError : " + status);
                    listener.onToggleTrendingStatusOfExportedEditorImageFailed(status);
                }

                @Override
                public void onApiRequestAlways(String status) {
                    ExportedEditorImagesManager.this.log("onApiRequestAlways : " + status);
                }

                @Override
                public RequestBody getApiRequestPayloadBody() {
                    // The quality value is also sent as a form field. It is 80 for an image not
                    // yet shared as trending and 6 for one already flagged.
                    int quality = 80;
                    if(exportedEditorImage.isSharedAsTrending()){
                        quality = 6;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Size imageSize = exportedEditorImage.getImageSize();
                    try {
                        // Animated images skip bitmap encoding here. Their original file bytes are
                        // read further down instead.
                        if (!exportedEditorImage.hasAnimation()) {
                            Bitmap imageBitmap = null;
                            // Transparent images are encoded as PNG so the alpha channel survives.
                            // Others are encoded as JPEG at a fixed 90. Both use the 1200 px
                            // thumbnail, and imageSize is replaced by the thumbnail's real
                            // dimensions.
                            if (exportedEditorImage.hasTransparency()) {
                                imageBitmap = exportedEditorImage.getThumbnailSync(applicationContext, FileIconLoader.THUMBNAIL_SIZE.PX_1200);
                                imageSize = Size.from(imageBitmap);
                                imageBitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
                            } else {
                                imageBitmap = exportedEditorImage.getThumbnailSync(applicationContext, FileIconLoader.THUMBNAIL_SIZE.PX_1200);
                                imageSize = Size.from(imageBitmap);
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // hashtags is the full list sent to the server. hashtagsToInsert keeps only
                    // the custom ones, which are also added to the local HashtagManager cache
                    // while the payload is built.
                    ArrayList<Hashtag>  hashtags = exportedEditorImage.getHashtags();
                    String hashtagsStr = HashtagManager.toCsvString(hashtags);

                    ArrayList<Hashtag>  hashtagsToInsert = new ArrayList<>();
                    for(Hashtag hashtag : hashtags){
                        if(hashtag.isCustom()){
                            hashtagsToInsert.add(hashtag);
                            HashtagManager.getInstance(applicationContext).addHashtagToCache(hashtag);
                        }
                    }
                    String hashtagsToInsertStr = HashtagManager.toCsvString(hashtagsToInsert);

                    // Width, height and orientation come from imageSize. If thumbnail loading
                    // threw above, they fall back to the stored image size and the file part stays
                    // empty. A square image counts as "portrait" because the test is a strict
                    // width > height.
                    MultipartBody.Builder builder= new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("hashtags", hashtagsStr)
                            .addFormDataPart("hashtagsToInsert", hashtagsToInsertStr)
                            .addFormDataPart("caption", exportedEditorImage.getCaption())
                            .addFormDataPart("captionLanguage", exportedEditorImage.getCaptionLanguage().toString())
                            .addFormDataPart("setAsTrending", String.valueOf(setAsTrending? 1 : 0))
                            .addFormDataPart("hasTransparency", String.valueOf(exportedEditorImage.hasTransparency()? 1 : 0))
                            .addFormDataPart("width", String.valueOf(imageSize.getWidth()))
                            .addFormDataPart("height", String.valueOf(imageSize.getHeight()))
                            .addFormDataPart("quality", String.valueOf(quality))
                            .addFormDataPart("orientation", imageSize.getWidth() > imageSize.getHeight()? "landscape" : "portrait")
                            .addFormDataPart("exportedEditorImageUniqueId", exportedEditorImage.getUniqueId())
                            .addFormDataPart("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId())
                    .addFormDataPart("deviceSecret", UserRegistrationManager.getInstance(applicationContext).getDeviceSecret())
                    .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));
                    // The animated original is read fully into memory, sized by the file length
                    // cast to int. It is labelled image.jpg with type image/jpeg, the same as the
                    // encoded bitmap branch.
                    if (exportedEditorImage.hasAnimation()) {
                        try {
                            byte[] imageBytes = new byte[(int) exportedEditorImage.getOriginalImageFile().length()];
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(exportedEditorImage.getOriginalImageFile()));
                            DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
                            dataInputStream.readFully(imageBytes);
                            builder.addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), imageBytes));

                            bufferedInputStream.close();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        // For non-animated images this is the PNG or JPEG bytes written into baos
                        // above.
                        builder.addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray()));
                    }

                    RequestBody requestBody = builder.build();
                    return requestBody;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    ExportedEditorImagesManager.this.log("getApiRequestEndPoint : " + FbbApi.ApiEndpoints.ADD_EXPORTED_IMAGE_AS_TRENDING.toString());
                    return FbbApi.ApiEndpoints.ADD_EXPORTED_IMAGE_AS_TRENDING;
                }
            });
        }else{
            // The removal request needs no image data, only the image's unique id and the device
            // identification fields.
            FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestDone(JSONObject response) {
                    ExportedEditorImagesManager.this.log("onApiRequestDone : " + response);
                    // Writes false directly, matching the only value this branch can request.
                    exportedEditorImagesDataSource.setExportedEditorImageAsSharedAsTrending(exportedEditorImage, false);
                    listener.onToggleTrendingStatusOfExportedEditorImageSuccessful();
                }

                @Override
                public void onApiRequestError(String status) {
                    ExportedEditorImagesManager.this.log("onApiRequestError : " + status);
                    listener.onToggleTrendingStatusOfExportedEditorImageFailed(status);
                }

                @Override
                public void onApiRequestAlways(String status) {
                    ExportedEditorImagesManager.this.log("onApiRequestAlways : " + status);
                }

                // This JSON object becomes the request body for the
                // REMOVE_EXPORTED_IMAGE_FROM_TRENDING endpoint.
                @Override
                public JSONObject getApiRequestPayloadConfig() throws JSONException {
                    JSONObject payloadConfig = new JSONObject();
                    payloadConfig.put("setAsTrending", false);
                    payloadConfig.put("exportedEditorImageUniqueId",  exportedEditorImage.getUniqueId());
                    payloadConfig.put("deviceUniqueId",  UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                    payloadConfig.put("deviceSecret",  UserRegistrationManager.getInstance(applicationContext).getDeviceSecret());
                    payloadConfig.put("deviceRegistrationCode",  String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));

                    return payloadConfig;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    return FbbApi.ApiEndpoints.REMOVE_EXPORTED_IMAGE_FROM_TRENDING;
                }
            });


        }
    }

    /**
     * Exports an animated or frame-based result that was already rendered to tempImageDataFile. It
     * returns the saved ExportedEditorImage on success, or a String error when the temp file is
     * null or missing. The caller tells the two apart with instanceof.
     */
    public Object exportEditorInstanceSync(File tempImageDataFile, Bitmap defaultThumbnailBitmap, boolean animation, Size imageSize, Editor editorInstance) {
        // The sticker pack id becomes the row's category argument in the insert below. The
        // getStickerPack result on the next line is not used.
        int stickerPackId = editorInstance.getParentStickerPackId();
        StickerPacksManager.getInstance(applicationContext).getStickerPack(stickerPackId);
        String uniqueId = null;
        int uniqueIdPrefixLength = 2;

        long newOriginalId = 0;
        // An id above 0 means an existing image is being edited. That id is kept as the new row's
        // original id and is the row deleted if the insert clashes.
        if (editorInstance.getStickerItemIdToEdit() > 0) {
            newOriginalId = editorInstance.getStickerItemIdToEdit();
            // Get the existing file
            ExportedEditorImage originalExportedEditorImage = getExportedEditorImageFromId(newOriginalId);
            originalExportedEditorImage.getCategoryId();
        }

        // The id is getNextUniqueId's result plus the current epoch seconds mod 100000, a number
        // from 0 to 99999. For example, 1,700,000,123,456 ms gives 1,700,000,123 s and a suffix of
        // 123. The prefix is "eimp4" for animation and "eigif" otherwise.
        uniqueId = FbbUtils.getNextUniqueId(animation ? "eimp4" : "eigif", uniqueIdPrefixLength) + ((FbbUtils.getCurrentTimestamp() / 1000l) % 100000);

        // The id is generated before this check, so a missing temp file still consumes
        // getNextUniqueId.
        if (tempImageDataFile != null && tempImageDataFile.exists()) {
            ExportedEditorImage exportedEditorImage;

            // If the insert throws, the image stored under newOriginalId is deleted from the
            // database and disk and the insert is retried once. A second failure propagates to the
            // caller.
            try {
                exportedEditorImage = exportedEditorImagesDataSource.insertExportedEditorImage(uniqueId, imageSize, false, stickerPackId, newOriginalId);
            } catch (Exception e) {
                e.printStackTrace();
                log("E Image with " + uniqueId + " already found : deleting ");
                deleteSingleExportedEditorImageFromVaultSync(getExportedEditorImageFromId(newOriginalId));
                exportedEditorImage = exportedEditorImagesDataSource.insertExportedEditorImage(uniqueId, imageSize, false, stickerPackId, newOriginalId);
            }

            // Files are created only after the row exists, so the record's paths are known when
            // the temp data is moved in.
            exportedEditorImage.createFilesAndFolders(tempImageDataFile);
            // The supplied thumbnail is saved to cache and then recycled. Callers must not use
            // that bitmap after this call.
            if (defaultThumbnailBitmap != null) {
                log("saving thumbnail image using last frame for Gif");
                try {
                    FbbFileSystem.saveExportedEditorImageThumbnailToCache(applicationContext, exportedEditorImage, defaultThumbnailBitmap);
                    defaultThumbnailBitmap.recycle();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Registers the new original with the media scanner so it shows up in galleries.
            scanFilesInMediaScanner(new String[]{exportedEditorImage.getOriginalImageFile().getAbsolutePath()});

            return exportedEditorImage;

        }else{
            // The error is returned as a String, not thrown. exportEditorInstanceAsync passes it
            // to onEditorInstanceExportFailed through toString.
            return "Error exporting editor file : ";
        }
    }

    /**
     * Keys and intervals used only by the thumbnail disk-cache trimming below.
     */
    private static class Constants {
        public static final String EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT = "EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";
        /**
         * 12 * 60 * 60 * 1000 = 43,200,000 ms, used both as the minimum gap between trims and as
         * the age beyond which cached files are deleted.
         */
        public static final long EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION = 12*60* 60* 1000; // 12 hours
    }

    /**
     * Preference key for the editor scale level. It is stored as a long, and 0 or absent means not
     * chosen yet.
     */
    public static String LAST_USED_SCALING_IN_EDITOR = "LAST_USED_SCALING_IN_EDITOR";

    /**
     * Returns the saved scale level. If none is saved, it picks one from the screen height and
     * saves it, so the height check runs only until a value is stored.
     */
    public long getLastUsedScalingInEditor(){
        int lastUsedScale = (int) FbbUtils.getLongFromSharedPreferences(applicationContext, LAST_USED_SCALING_IN_EDITOR, 0);
        if(lastUsedScale == 0){
            // Pick a default scale from the screen height
            int screenHeightInPx = FbbApplication.getDeviceScreenInfo().heightPixels;
            // Thresholds run from tall to short screens. For example, 1920 px gives 1, 1500 gives
            // 3, 1300 gives 4, 1100 gives 5 and 900 gives 6. Level 2 is never picked here, and
            // getFloatValueOfScaling turns each level into a factor.
            if (screenHeightInPx >= 850 * 2){
                lastUsedScale = 1;
            }else if (screenHeightInPx >= 700 * 2 && screenHeightInPx < 850 *2){
                lastUsedScale = 3;
            }else if (screenHeightInPx >= 600 * 2 && screenHeightInPx < 700 *2){
                lastUsedScale = 4;
            }else if (screenHeightInPx >= 500 * 2 && screenHeightInPx < 600 *2){
                lastUsedScale = 5;
            }else {
                lastUsedScale = 6;
            }

            // Saving the computed default means a later 0 can only come from an explicit
            // setLastUsedScalingInEditor(0).
            setLastUsedScalingInEditor(lastUsedScale);
            log("screenHeightInPx : " + screenHeightInPx + " => "  + lastUsedScale);
        }

        return lastUsedScale;
    }

    public void setLastUsedScalingInEditor(long scaling){
        FbbUtils.saveToSharedPreferences(applicationContext, LAST_USED_SCALING_IN_EDITOR, scaling);
    }

    /**
     * Defaults to true when the user never changed the setting.
     */
    public boolean useScalingIfRequired(){
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, USE_SCALING_IN_EDITOR, true);
    }

    /**
     * Turning scaling off while it is on also resets the saved level to 1, which
     * getFloatValueOfScaling maps to 1.0. Turning it on leaves the level unchanged.
     */
    public void setUseScalingIfRequired(boolean enabled){
        if(!enabled){
            if(useScalingIfRequired()){
                setLastUsedScalingInEditor(1);
            }
        }

        FbbUtils.saveToSharedPreferences(applicationContext, USE_SCALING_IN_EDITOR, enabled);
    }

    /**
     * Exports a still image from an already rendered bitmap. It inserts a database row, writes the
     * files, restores the edited image's category and converts to WebP. Like the other overload,
     * it returns either the ExportedEditorImage or a String error. It is called off the main
     * thread by exportEditorInstanceAsync.
     */
    public Object exportEditorInstanceSync(Editor editorInstance,
                                                           Bitmap finalImageBitmap) {
        // The sticker pack id is passed to the insert below, and getStickerPack's result is
        // unused.
        int stickerPackId = editorInstance.getParentStickerPackId();

        StickerPacksManager
                .getInstance(applicationContext)
                .getStickerPack(stickerPackId);

        String uniqueId = null;

        // Transparent backgrounds use prefix length 2 and prefix "eipng". Others use length 5 and
        // prefix "ei". The seconds suffix below is added the same way as in the animated export.
        int uniqueIdPrefixLength = 5;
        long newOriginalId = 0;
        int categoryId = 1000;// This is for Mine
        // When editing, the new image keeps the category of the image being replaced. A new image
        // starts in category 1000.
        if (editorInstance.isTransparentBackground()) {
            uniqueIdPrefixLength = 2;
        }
        // Requires getExportedEditorImageFromId to return a record for this id, since
        // getCategoryId is called on it directly.
        if (editorInstance.getStickerItemIdToEdit() > 0) {
            newOriginalId = editorInstance.getStickerItemIdToEdit();
            // Get the existing file
            ExportedEditorImage originalExportedEditorImage = getExportedEditorImageFromId(newOriginalId);
            categoryId = originalExportedEditorImage.getCategoryId();
        }

        // If existing image found with same id, then we remove it from anywhere
        // and continue

        uniqueId = FbbUtils.getNextUniqueId(
                editorInstance.isTransparentBackground() ? "eipng" : "ei",
                uniqueIdPrefixLength)
                + ((FbbUtils.getCurrentTimestamp() / 1000l) % 100000);

        // A null bitmap is rejected only after the unique id has been generated, and before any
        // database or file work.
        if (finalImageBitmap == null) {
            return "Error exporting editor as image";
        }
        ExportedEditorImage exportedEditorImage;

        // Same clash handling as the animated export: on an insert exception, the image under
        // newOriginalId is deleted and the insert retried once, using the bitmap's own size.
        try {
            exportedEditorImage = exportedEditorImagesDataSource
                    .insertExportedEditorImage(uniqueId,
                            Size.from(finalImageBitmap),
                            false,
                            stickerPackId, newOriginalId);

        } catch (Exception e) {
            e.printStackTrace();
            log("E Image with " + uniqueId + " already found : deleting ");
            deleteSingleExportedEditorImageFromVaultSync(getExportedEditorImageFromId(newOriginalId));

            exportedEditorImage = exportedEditorImagesDataSource
                    .insertExportedEditorImage(uniqueId,
                            Size.from(finalImageBitmap),
                            false,
                            stickerPackId, newOriginalId);
        }


        // Writes the bitmap and folders under the new row's paths. This must finish before the
        // category and WebP steps, which work on those files.
        exportedEditorImage.createFilesAndFolders(finalImageBitmap,
                applicationContext, uniqueId);
        // The category is written to the file only when it differs from the default 1000.
        if(categoryId != 1000)
            exportedEditorImage.updateCategoryIdToFile(categoryId);



        // A failed WebP conversion is logged and ignored. The export still succeeds with just the
        // original image.
        try {
            exportedEditorImage.doConvertOriginalImageToWebPImageSync(applicationContext );
        }catch (Exception e){
            e.printStackTrace();
        }


        scanFilesInMediaScanner(new String[]{exportedEditorImage.getOriginalImageFile().getAbsolutePath()});

        return exportedEditorImage;
    }





    /**
     * Renders the editor to a bitmap with optional scaling, then runs the sync export on
     * AsyncTaskV2's SERIAL_EXECUTOR and reports to the listener in onPostExecute. If the scaled
     * render reports an error, it falls back to an unscaled exportAsBitmap and follows the same
     * path.
     */
    public void exportEditorInstanceAsync(final Editor editorInstance, boolean useScrollingIfRequirement, final ExportEditorInstanceListener exportEditorInstanceListener) {
        // The scaled render is asynchronous. The export task starts only from its completion or
        // error callback.
        editorInstance.exportAsBitmapWithScale(useScrollingIfRequirement, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(final Bitmap bitmap) {
                // Database and file work runs in doInBackground on the same executor that
                // deleteSingleExportedEditorImageFromVaultAsync uses.
                new AsyncTaskV2<File, Integer, Object>() {


                    @Override
                    protected Object doInBackground(File... files) {
                        return exportEditorInstanceSync(editorInstance, bitmap);
                    }

                    @Override
                    public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                    }

                    @Override
                    protected Executor getPreferredExecutor() {
                        return SERIAL_EXECUTOR;
                    }

                    @Override
                    protected void onPostExecute(Object exportedEditorImageOrError) {
                        // A non-null result that is not an ExportedEditorImage is an error String
                        // from the sync export. Its toString becomes the failure message.
                        if (exportedEditorImageOrError != null) {
                            if (exportedEditorImageOrError instanceof ExportedEditorImage) {
                                exportEditorInstanceListener.onEditorInstanceExportSuccessful((ExportedEditorImage) exportedEditorImageOrError);
                            } else {
                                // its error
                                exportEditorInstanceListener.onEditorInstanceExportFailed(exportedEditorImageOrError.toString());
                            }
                        } else {
                            exportEditorInstanceListener.onEditorInstanceExportFailed("Error exporting image");
                        }
                    }

                }.executeOnPreferredExecutor();
            }

            @Override
            public void onFileIconLoadingError() {
                // The fallback renders synchronously on the callback's thread before the
                // background task starts. A null bitmap here makes the sync export return its
                // String error.
                final Bitmap bitmap = editorInstance.exportAsBitmap();
                new AsyncTaskV2<File, Integer, Object>() {


                    @Override
                    protected Object doInBackground(File... files) {
                        return exportEditorInstanceSync(editorInstance, bitmap);
                    }

                    @Override
                    public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                    }

                    @Override
                    protected Executor getPreferredExecutor() {
                        return SERIAL_EXECUTOR;
                    }

                    @Override
                    protected void onPostExecute(Object exportedEditorImageOrError) {
                        if (exportedEditorImageOrError != null) {
                            if (exportedEditorImageOrError instanceof ExportedEditorImage) {
                                exportEditorInstanceListener.onEditorInstanceExportSuccessful((ExportedEditorImage) exportedEditorImageOrError);
                            } else {
                                // its error
                                exportEditorInstanceListener.onEditorInstanceExportFailed(exportedEditorImageOrError.toString());
                            }
                        } else {
                            // The null case gets a separate message from the scaled path, so logs
                            // show which render path failed.
                            exportEditorInstanceListener.onEditorInstanceExportFailed("Error exporting image, bitmap is null");
                        }
                    }

                }.executeOnPreferredExecutor();
            }
        });
    }


    /**
     * Removes the database row first, then the WebP file, the original file and the draft template
     * folder, each only if it exists. It returns true regardless of whether the file deletions
     * succeed.
     */
    public boolean deleteSingleExportedEditorImageFromVaultSync(ExportedEditorImage exportedEditorImage){
        // The row is removed even if the file deletions below fail, so files can remain without a
        // record.
        exportedEditorImagesDataSource.deleteExportedEditorImage(exportedEditorImage);

        if (exportedEditorImage.getWebpImageFile().exists()) {
            exportedEditorImage.getWebpImageFile().delete();
        }
        if (exportedEditorImage.getOriginalImageFile().exists()) {
            exportedEditorImage.getOriginalImageFile().delete();
        }
        if (exportedEditorImage.getDraftTemplateFolder().exists()) {
            FbbFileSystem.deleteRecursive(exportedEditorImage.getDraftTemplateFolder(), true);
        }
        return true;
    }

    /**
     * Runs the sync delete on SERIAL_EXECUTOR and reports on post-execute. Since the sync delete
     * returns true whenever it does not throw, success is what reaches the listener.
     */
    public void deleteSingleExportedEditorImageFromVaultAsync(final ExportedEditorImage exportedEditorImage, final DeleteSingleExportedEditorImageFromVaultListener deleteSingleExportedEditorImageFromVaultListener){
        new AsyncTaskV2<File, Integer, Boolean>() {
            @Override
            public void cancelAsyncTask(boolean graceFully) {
                // Nothing to cancel
            }

            @Override
            protected Boolean doInBackground(File... params) {
                return deleteSingleExportedEditorImageFromVaultSync(exportedEditorImage);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return SERIAL_EXECUTOR;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if(result){
                    deleteSingleExportedEditorImageFromVaultListener.onExportedEditorImageDeleteSuccessful();
                }else{
                    deleteSingleExportedEditorImageFromVaultListener.onExportedEditorImageDeleteError();
                }
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Category definitions live as JSON next to the exported images, not in the database.
     */
    public File getExportedEditorImageCategoriesJsonFile(){
        return new File(FbbFileSystem.EXPORTED_IMAGES, "categories.json");
    }

    /**
     * Overwrites the whole categories file with the given list, in order, using each category's
     * toJsonObject.
     */
    public void updateExportedEditorImageCategories(ArrayList<ExportedEditorImageCategory> categories){
        JSONArray jsonArray = new JSONArray();
        for(ExportedEditorImageCategory category: categories){
            jsonArray.put(category.toJsonObject());
        }
        FbbUtils.createAndSaveFile(getExportedEditorImageCategoriesJsonFile().getAbsolutePath(), jsonArray.toString());
    }


    /**
     * Reads the categories file, or creates it from a built-in default list of nine categories the
     * first time, then parses each entry with ExportedEditorImageCategory.from.
     */
    public List<ExportedEditorImageCategory> getAllExportedEditorImageCategories(){
        List<ExportedEditorImageCategory> exportedEditorImageCategories=  new ArrayList<>();
        // The default list holds ids 1000 to 9000 in steps of 1000. Id 1000 is "Mine", the
        // category new exports get, and 5000 is "Imported".
        String jsonData = getExportedEditorImageCategoriesJsonFile().exists()? FbbUtils.getJsonFromFile(getExportedEditorImageCategoriesJsonFile()) : "[{\"id\":1000,\"displayName\":\"Mine\"},{\"id\":2000,\"displayName\":\"Cat 2\"},{\"id\":3000,\"displayName\":\"Cat 3\"},{\"id\":4000,\"displayName\":\"Cat 4\"},{\"id\":5000,\"displayName\":\"Imported\"},{\"id\":6000,\"displayName\":\"Cat 6\"},{\"id\":7000,\"displayName\":\"Cat 7\"},{\"id\":8000,\"displayName\":\"Cat 8\"},{\"id\":9000,\"displayName\":\"Cat 9\"}]";
        // Writing the default file here means later calls read it from disk, and
        // updateExportedEditorImageCategories can change it.
        if(!getExportedEditorImageCategoriesJsonFile().exists()){
            FbbUtils.createAndSaveFile(getExportedEditorImageCategoriesJsonFile().getAbsolutePath(), jsonData);
        }

        try{
            // If parsing fails partway, the categories parsed before the failing entry are still
            // returned.
            JSONArray categoriesJsonArray = new JSONArray(jsonData);
            for(int i=0; i < categoriesJsonArray.length(); i++){
                exportedEditorImageCategories.add(ExportedEditorImageCategory.from(categoriesJsonArray.getJSONObject(i)));
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        return exportedEditorImageCategories;
    }



    /**
     * Notified after the upload request finishes, from onApiRequestAlways. It is not called when
     * the upload was already done earlier.
     */
    public interface UploadCurrentMyWorksInfoToServerListener{
        void uploadCurrentMyWorksInfoToServerSuccessful();
    }

    /**
     * Sends details of saved images to the server at most once per customAppId, based on a
     * shared-preferences flag set after a successful response. Only images newer than the highest
     * id sent before are included.
     */
    public void uploadCurrentMyWorksInfoToServer(int customAppId, final UploadCurrentMyWorksInfoToServerListener  uploadCurrentMyWorksInfoToServerListener){
        // The key includes customAppId, so each custom app id keeps its own done flag.
        String sharedPrefsKeyForUpload = "UPLOAD_CURRENT_MY_WORKS_INFO_TO_SERVER__" + customAppId;
        // Returns early without calling the listener when the flag is already set.
        if(FbbUtils.getBooleanFromSharedPreferences(applicationContext, sharedPrefsKeyForUpload, false)){
            return ;
        }

        try {
            // The request and its callbacks are handled by FbbApi. The catch below covers
            // exceptions thrown while starting it.
            FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestDone(JSONObject response) {
                    ExportedEditorImagesManager.this.log("uploadCurrentMyWorksInfoToServer onApiRequestDone : " + response);


                    // So that we wont run again,
                    FbbUtils.saveToSharedPreferences(applicationContext, sharedPrefsKeyForUpload, true);

                }

                @Override
                public void onApiRequestError(String status) {
                    ExportedEditorImagesManager.this.log("uploadCurrentMyWorksInfoToServer onApiRequestError : " + status);
                }

                @Override
                public void onApiRequestAlways(String status) {
                    ExportedEditorImagesManager.this.log("uploadCurrentMyWorksInfoToServer onApiRequestAlways : " + status);
                    // The listener is notified here, not only in onApiRequestDone, so it runs even
                    // when the request reports an error.
                    uploadCurrentMyWorksInfoToServerListener.uploadCurrentMyWorksInfoToServerSuccessful();
                }

                // Builds the payload by scanning every image, which may trigger the disk backfill
                // if the table is empty.
                @Override
                public JSONObject getApiRequestPayloadConfig() throws JSONException {
                    JSONObject requestBodyJson = new JSONObject();
                    JSONObject myWorksInfo = new JSONObject();

                    // Highest image id included in an earlier payload, or 0 if none. Images at or
                    // below it are skipped.
                    long prevImageId= FbbUtils.getLongFromSharedPreferences(applicationContext, "UPLOAD_CURRENT_MY_WORKS_INFO_TO_SERVER__PREV_ID", 0);

                    ArrayList<ExportedEditorImage> existingExportedImages = getAllExportedEditorImages(-1);

                    long newMaxId = 0;
                    for(ExportedEditorImage exportedEditorImage : existingExportedImages){
                        // For example, with prevImageId 10 and images 8, 11 and 12 that all have
                        // config files, 11 and 12 are sent and 12 is saved as the new mark.
                        if(exportedEditorImage.getId() <= prevImageId){
                            continue;
                        }
                        // Images without a config file are skipped and do not move the high-water
                        // mark.
                        if(!exportedEditorImage.getConfigFile().exists()){
                            continue;
                        }
                        JSONObject jsonData = exportedEditorImage.getDetailedJsonInfo(applicationContext);

                        // A null detailed info also skips the image. Only images actually added
                        // can raise newMaxId.
                        if(jsonData != null) {
                            myWorksInfo.put(exportedEditorImage.getUniqueId(), jsonData);
                            if(exportedEditorImage.getId() > newMaxId) {
                                newMaxId = exportedEditorImage.getId();
                            }
                        }
                    }

                    requestBodyJson.put("myWorksInfo", myWorksInfo);
                    // The count covers all images, not just the ones added to myWorksInfo in this
                    // payload.
                    requestBodyJson.put("myWorksCount", existingExportedImages.size());
                    ExportedEditorImagesManager.this.log("uploadCurrentMyWorksInfoToServer" + requestBodyJson);
                    // The new mark is saved while the payload is built, before the server response
                    // is known. Nothing is saved when no image was added.
                    if(newMaxId > 0){
                        FbbUtils.saveToSharedPreferences(applicationContext, "UPLOAD_CURRENT_MY_WORKS_INFO_TO_SERVER__PREV_ID", newMaxId);
                    }

                    return requestBodyJson;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    return FbbApi.ApiEndpoints.UPLOAD_CURRENT_MY_WORKS_INFO_TO_SERVER;
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the media scanner to index the given paths. The completion callback only logs. Both
     * Exception and Error are caught, so a scanner failure never reaches the export that called
     * this.
     */
    public void scanFilesInMediaScanner(String filePaths[]) {
        // scan paths with media scanner
        try {
            // The null argument leaves the MIME type for the scanner to work out from each file.
            MediaScannerConnection.scanFile(applicationContext,
                    filePaths, null, new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            log("Scan Completed : " + path + " -- " + uri);

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            // Catching Error as well keeps failures such as linkage errors from ending the export
            // path.
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if a trim was recorded within the last 12 hours. A missing record (0) or
     * an older one both allow a new trim.
     */
    public boolean isDiskCacheTrimmingCheckedAlready(){
        long lastTime = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, 0);
        if(lastTime == 0){
            return false;
        }

        // For example, a trim recorded 13 hours ago gives a gap of 46,800,000 ms, which is above
        // 43,200,000, so this returns false.
        if(new Date().getTime() - lastTime > Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION){
            return false;
        }

        return true;

    }

    /**
     * Deletes cached files older than 12 hours, at most once per 12 hours, and records the time of
     * each check. Any exception is logged, and the time is not recorded in that case.
     */
    public void removePreviousDaysImagesFromDiskCacheIfRequired(){
        try{
            if(isDiskCacheTrimmingCheckedAlready()){
                log("isDiskCacheTrimmingCheckedAlready: Checked already true");
                return ;
            }

            // The cutoff is now minus 12 hours. Files last modified before it are deleted.
            long timeBefore = new Date().getTime() - Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
            File thumbnailsCacheDirectory = FbbFileSystem.getCacheDirectoryForFiles(applicationContext);
            File thumbnailsFiles[] = thumbnailsCacheDirectory.listFiles();
            // Nothing is deleted while the cache holds 10 files or fewer, but the check time below
            // is still saved.
            if(thumbnailsFiles != null && thumbnailsFiles.length > 10) {
                // More than 10 files
                for(int i=0;i<thumbnailsFiles.length;i++){
                    File thumbnailFile  = thumbnailsFiles[i];
                    // A failed delete is not retried until the next check 12 hours later.
                    if(thumbnailFile.lastModified()< timeBefore){
                        log("This file should be deleted : " + thumbnailFile.getName() + " : " + thumbnailFile.lastModified());
                        thumbnailFile.delete();
                    }
                }
            }

            // Saved even when no file was deleted, which starts the next 12-hour wait.
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, new Date().getTime());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Backup and import both use this fixed path under the app root directory.
     */
    public String getDbBackupFilePath() {
        return new File(FbbFileSystem.getRootDirectory(), "db.sqlite").getAbsolutePath();

    }

    /**
     * Overwrites the app database file with the backup at getDbBackupFilePath. It returns null on
     * success or the exception text on failure.
     */
    public String importDB() {
        try {
            // Both helpers are closed before the copy so open connections do not hold the database
            // file while it is overwritten. A failure to close is logged, and the copy still runs.
            exportedEditorImagesDataSource.dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FavoriteWorksManager.getInstance(applicationContext).favoriteWorksDataSource.dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The backup file is the input and the live database path is the output, the reverse of
        // backupDatabase.
        final String inFileName = getDbBackupFilePath();
        String outFileName = applicationContext.getDatabasePath(DatabaseOpenHelper.DATABASE_NAME).toString();


        try {
            File dbFile = new File(inFileName);
            FileInputStream fis = new FileInputStream(dbFile);

            // Open the empty db as the output stream
            OutputStream output = new FileOutputStream(outFileName);
            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at end of file. A read of 0 bytes
            // would also end the loop.
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            // Close the streams
            output.flush();
            output.close();
            fis.close();
            // null means success to the caller. Any non-null String describes the failure.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }

    }

    /**
     * Copies the live database file to the backup path and returns that File, or null if any step
     * throws.
     */
    public File backupDatabase() {
        final String inFileName = applicationContext.getDatabasePath(DatabaseOpenHelper.DATABASE_NAME).toString();
        final File outputFile = new File(getDbBackupFilePath());
        try {
            // Open your local db as the input stream

            File dbFile = new File(inFileName);
            log("db file : " + dbFile);
            log("db backup file : " + outputFile);
            FileInputStream fis = new FileInputStream(dbFile);

            // Open the empty db as the output stream
            OutputStream output = new FileOutputStream(outputFile);
            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // Uses the same chunked copy loop as importDB, in the opposite direction.
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            // Close the streams
            output.flush();
            output.close();
            fis.close();


            // The caller gets the backup File only after the streams have been flushed and closed.
            return outputFile;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each logging method forwards to FbbUtils with the runtime class's simple name as the tag.
     */
    @Override
    public void log(String message) {
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    @Override
    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    @Override
    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }

    /**
     * Turns a stored scale level into a multiplier of 1 + level / 20. For example, level 3 gives
     * 1.15 and level 6 gives 1.3.
     */
    public float getFloatValueOfScaling(int scaling) {
        float scalingFloat = 1f;
        // Levels of 1 or below, including 0 and negatives, map to 1.0, so level 1 means no
        // scaling.
        if(scaling > 1) {
            scalingFloat = 1.0f + (scaling / 20f);
        }

        return scalingFloat;

    }


}
