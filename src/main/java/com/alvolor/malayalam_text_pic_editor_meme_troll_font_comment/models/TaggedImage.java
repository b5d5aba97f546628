/*
 * Models one downloadable picture described by server JSON and manages its two local copies: a
 * working copy in the tagged-images directory and a public JPEG in the saved-meme-images
 * directory. The constructor and from() parse the URLs, orientation and size out of the image
 * JSON. Loading tries the public copy, then the working copy, then the network. A downloaded
 * original is written to the working copy, so later loads and saveToDiskAsPublic can find it.
 * saveToDiskAsPublic needs that working copy to exist first; it writes the JPEG, caches this
 * item's JSON in shared preferences, then stamps EXIF tags.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class TaggedImage {

    long id;
    String uniqueId;
    String keywords;
    TaggedImageCategory category;
    TaggedImagePerson person;
    /**
     * The raw JSON is kept so that toJsonObject can write it back unchanged and getFileSizeInBytes
     * can read "size" from it.
     */
    JSONObject originalImageJson, thumbnailImageJson;
    protected Orientation imageOrientation;
    /**
     * Both URLs are built by putting FbbApi.ERP_TRIMMED_ROOT in front of the relative "url" value
     * from their JSON.
     */
    private String originalImageUrl, thumbnailImageUrl;
    protected Size imageSize;

    public long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getKeywords() {
        return keywords;
    }

    public TaggedImageCategory getCategory() {
        return category;
    }


    public TaggedImagePerson getPerson() {
        return person;
    }

    /**
     * Both parses run inside one try block. If the original-image JSON lacks a key, the exception
     * is only printed, the fields set so far stay, and the thumbnail is never parsed.
     */
    public TaggedImage(long id, String uniqueId, TaggedImageCategory category, TaggedImagePerson person, String keywords, JSONObject originalImage, JSONObject thumbnailImage) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.keywords = keywords;
        this.category = category;
        this.person = person;
        try {
            parseOriginalImageJson(originalImage);
            parseThumbnailImageJson(thumbnailImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public String getThumbnailUrl() {
        return thumbnailImageUrl;
    }


    public String getOriginalImageUrl() {
        return originalImageUrl;
    }

    /**
     * Orientation and size come only from the original image's JSON, never from the thumbnail's.
     */
    private void parseOriginalImageJson(JSONObject originalImageJson) throws JSONException {
        this.originalImageUrl = FbbApi.ERP_TRIMMED_ROOT + originalImageJson.getString("url");
        this.originalImageJson = originalImageJson;
        this.imageOrientation = Orientation.from(originalImageJson.getString("orientation"));
        this.imageSize = Size.from(originalImageJson);
    }

    private void parseThumbnailImageJson(JSONObject thumbnailImageJson) throws JSONException {
        this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + thumbnailImageJson.getString("url");
        this.thumbnailImageJson = thumbnailImageJson;
    }

    public JSONObject getOriginalImageJsonObject() {
        return originalImageJson;
    }

    public JSONObject getThumbnailImageJsonObject() {
        return thumbnailImageJson;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    /**
     * Returns 0 in every unusable case: no JSON, no "size" key, a JSON null, or a value that
     * cannot be read as a long.
     */
    public long getFileSizeInBytes() {
        if(originalImageJson==null)
            return 0;

        if(!originalImageJson.has("size") || originalImageJson.isNull("size"))
            return 0;

        try {
            return originalImageJson.getLong("size");
        } catch (JSONException e) {
            return 0;
        }
    }


    /**
     * Another TaggedImage matches by id. A String matches against uniqueId, so a list lookup by
     * uniqueId works. Anything else falls back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TaggedImage) {
            TaggedImage other = (TaggedImage) obj;
            return other.getId() == this.id;
        } else if (obj instanceof String) {
            return this.uniqueId.equals(obj);
        } else
            return super.equals(obj);
    }


    public boolean isDownloaded() {
        return getOriginalImageFile().exists();
    }


    /**
     * The working copy is named after uniqueId with ".jpg", passed through FileIconLoader's
     * editor-asset extension change.
     */
    public File getOriginalImageFile() {
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset(getUniqueId() + ".jpg"));
    }

    /**
     * Prefers the working copy. Otherwise it returns the public file's path, which may not exist
     * either.
     */
    public File getAvailableFullSizeImageFile() {
        File originalImageFile = getOriginalImageFile();
        if (originalImageFile.exists())
            return originalImageFile;
        else {
            return getSavedPublicImageFile();
        }
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getTaggedImagesDirectory();
    }

    /**
     * Writes the bitmap as PNG at quality 100 into the working-copy path. Errors are only printed,
     * so callers cannot tell whether the write succeeded.
     */
    public void createFilesAndFolders(Bitmap bitmap) {

        try {
            getWorkingFolder().mkdirs();
            File originalImageFile = getOriginalImageFile();
            FileOutputStream out = new FileOutputStream(originalImageFile.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the public copy, then the working copy, both at LOW thumbnail size, and only then
     * downloads the thumbnail URL. A network IOException gives null.
     */
    public Bitmap getThumbnailSync(Context context) {
        if (getSavedPublicImageFile().exists()) {
            log("Getting getThumbnailSync for " + getSavedPublicImageFile().getAbsolutePath());
            return FileIconLoader.getBitmapIcon(context, getSavedPublicImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        } else if (getOriginalImageFile().exists()) {
            log("Getting getThumbnailSync for " + getOriginalImageFile().getAbsolutePath());
            return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        } else {
            try {
                return NetworkImageLoader.getBitmapSync(getThumbnailUrl());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Runs getThumbnailSync on AsyncTask's thread pool. The listener gets the error callback when
     * the result is null and no callback at all if the task was cancelled.
     */
    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {

        new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            // mayInterruptIfRunning is ignored; cancel is always called with true.
            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (isCancelled())
                    return;
                if (bitmap != null)
                    listener.onFileIconLoadingComplete(bitmap);
                else
                    listener.onFileIconLoadingError();
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Uses the same lookup order as getThumbnailSync, but at HIGH size and with the original URL.
     * A successful download is saved as the working copy, so the next call reads from disk.
     */
    public Bitmap getOriginalImageSync(Context context) {

        if (getSavedPublicImageFile().exists()) {
            log("Getting getThumbnailSync for " + getSavedPublicImageFile().getAbsolutePath());
            return FileIconLoader.getBitmapIcon(context, getSavedPublicImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.HIGH);
        } else if (getOriginalImageFile().exists()) {
            log("Getting getOriginalImageSync for " + getOriginalImageFile().getAbsolutePath());
            Bitmap bitmap = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.HIGH);
            return bitmap;
        } else {
            try {
                Bitmap bitmap = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                if (bitmap != null)
                    createFilesAndFolders(bitmap);
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Runs getOriginalImageSync on the thread pool. Listener behaviour matches getThumbnailAsync.
     */
    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {

        new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getOriginalImageSync(context);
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
                if (isCancelled())
                    return;
                if (bitmap != null)
                    listener.onFileIconLoadingComplete(bitmap);
                else
                    listener.onFileIconLoadingError();
            }
        }.executeOnPreferredExecutor();
    }


    @Override
    public String toString() {
        return id + " ,, " + uniqueId;
    }

    /**
     * Writes the same keys that from() reads, so the output can be parsed back. The category and
     * person must be non-null here.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("category", category.toJsonObject());
        jsonObject.put("person", person.toJsonObject());
        jsonObject.put("keywords", keywords);
        jsonObject.put("originalImage", originalImageJson);
        jsonObject.put("thumbnailImage", thumbnailImageJson);
        return jsonObject;
    }

    /**
     * The public file is named from the id in hexadecimal. For example, id 255 gives
     * "ff-Troll_Meme_Images_android.jpg".
     */
    public File getSavedPublicImageFile() {
        return new File(FbbFileSystem.getSavedMemeImagesDirectory(), Long.toHexString(id) + "-Troll_Meme_Images_android.jpg");
    }

    public boolean isSavedToDiskAsPublic() {
        return getSavedPublicImageFile().exists();
    }

    public void removeFromDiskAsPublic() {
        File savedFile = getSavedPublicImageFile();
        if (savedFile.exists())
            savedFile.delete();
    }

    /**
     * Shared-preference keys are this prefix plus the public file name. For example, id 255 gives
     * "TI_ff-Troll_Meme_Images_android.jpg".
     */
    private static final String PREF_PREFIX = "TI_";

    /**
     * A missing key comes back as null, which TextUtils.isEmpty treats like "", so the result is
     * false.
     */
    public boolean isJsonSavedInCache(Context context) {
        String key = PREF_PREFIX + getSavedPublicImageFile().getName();
        String json = FbbUtils.getStringFromSharedPreferences(context,
                key, null);
        return !TextUtils.isEmpty(json);
    }

    /**
     * The value stored is toJsonObject's output, so the item can be rebuilt with from() later.
     */
    public void saveJsonToCache(Context context) {
        File savedFile = getSavedPublicImageFile();
        try {
            String key = PREF_PREFIX + savedFile.getName();
            FbbUtils.saveToSharedPreferences(context,
                    key, toJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an existing public file at once, without re-encoding it or refreshing the cached
     * JSON.
     */
    public File saveToDiskAsPublic(Context context) {

        File savedFile = getSavedPublicImageFile();
        if (savedFile.exists())
            return savedFile;

        Bitmap bitmap = null;
        try {
            File originalFile = getOriginalImageFile();
            // This needs the working copy already on disk, for example from an earlier
            // getOriginalImageSync download. If it is missing, the method logs the error and
            // returns null.
            if (!originalFile.exists())
                throw new Exception("Failed to download Original Image");

            // The public file does not exist yet, so this decodes the working copy at HIGH size
            // rather than downloading.
            bitmap = getOriginalImageSync(context);
            FbbFileSystem.getSavedMemeImagesDirectory().mkdirs();

            FileOutputStream out = new FileOutputStream(savedFile.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // The JSON is cached only after the JPEG is closed, so a failed write leaves no cache
            // entry.
            saveJsonToCache(context);
        } catch (Exception e) {
            log("Error in saveToDiskAsPublic : " + e);
            e.printStackTrace();
            return null;
        }

        // EXIF tagging runs in its own try block. A failure here is logged, but the
        // already-written file is still returned.
        try {
            Date now = new Date();
            // This pattern matches the EXIF date-time layout, for example "2000:01:31 13:05:09".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            ExifInterface exif = new ExifInterface(savedFile.getAbsolutePath());

            exif.setAttribute(ExifInterface.TAG_MAKE, context.getString(R.string.app_name_latest_standard) + " For Android ( 4.922) ");
            exif.setAttribute(ExifInterface.TAG_MODEL, context.getString(R.string.app_download_url_standard));
            exif.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(now));
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, sdf.format(now));
            exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, sdf.format(now));
            exif.setAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID, "mtmi_" + uniqueId);
            exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, bitmap.getHeight() + "");
            exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, bitmap.getWidth() + "");
            // The orientation tag is written as "1" only for portrait images. Other orientations
            // keep whatever tag the JPEG encoder produced.
            if (getImageOrientation() == Orientation.PORTRAIT)
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
            exif.saveAttributes();
        } catch (Exception e) {
            log("Error saving exif attributes " + e);
            e.printStackTrace();
        }
        return savedFile;
    }


    public static void log(String log) {
        FbbUtils.log(TaggedImage.class.getSimpleName(), log);
    }

    /**
     * A top-level key that is missing throws here. Problems inside the two image objects are
     * swallowed by the constructor instead.
     */
    public static TaggedImage from(JSONObject taggedImageJson) throws JSONException {
        long id = taggedImageJson.getLong("id");
        String uniqueId = taggedImageJson.getString("uniqueId");
        TaggedImageCategory category = TaggedImageCategory.from(taggedImageJson.getJSONObject("category"));
        TaggedImagePerson person = TaggedImagePerson.from(taggedImageJson.getJSONObject("person"));
        String keywords = taggedImageJson.getString("keywords");
        JSONObject originalImageJson = taggedImageJson.getJSONObject("originalImage");
        JSONObject thumbnailImageJson = taggedImageJson.getJSONObject("thumbnailImage");
        return new TaggedImage(id, uniqueId, category, person, keywords, originalImageJson, thumbnailImageJson);
    }




}
