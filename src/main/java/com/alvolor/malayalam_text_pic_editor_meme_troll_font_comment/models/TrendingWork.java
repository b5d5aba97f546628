/*
 * Holds one trending post read from server JSON: identity, favorite count, caption and language,
 * display flags, hashtags, an optional read-more link, and the original and thumbnail image
 * addresses. from() reads the keys, using false or null for optional ones, and passes them to the
 * constructor, which resolves relative image paths against FbbApi.ERP_TRIMMED_ROOT. The image
 * loaders share one cache file named after uniqueId in the trending works directory.
 * getOriginalImageSync downloads and writes that file, createFilesAndFolders encodes a bitmap into
 * it, and getThumbnailSync prefers it over a network fetch. The async variants run the sync
 * loaders on a parallel executor and report to a listener.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model that holds all data that needs to be displayed on the trending grid
 *
 */
public class TrendingWork {

    /**
     * Server id; equals compares two works by this value alone.
     */
    protected long id;
    protected String uniqueId;

    protected int numberOfFavorites;
    protected boolean isAddedToFavorites;
    protected boolean isVerified;

    protected ArrayList<Hashtag> hashtags;

    private String caption;
    private CustomFontLanguage captionLanguage;
    protected boolean hasTransparency;
    /**
     * Filled from the "showInGifFeedOnly" key in from(). It makes getOriginalImageSync download
     * the raw file instead of decoding a bitmap.
     */
    protected boolean isGif;
    protected boolean isPinnedPost;
    /**
     * Null when the JSON key is absent or explicitly null.
     */
    protected ErpUpdate linkedErpUpdate;

    private String readMoreButtonText;
    private String readMoreUrlToOpen;

    /**
     * Both URLs are absolute once parsed. They stay null if the constructor's JSON parsing failed
     * before reaching them.
     */
    protected String originalImageUrl;
    protected String thumbnailImageUrl;
    protected Size imageSize;
    protected Orientation imageOrientation;
    protected JSONObject originalImageJsonObject;
    protected JSONObject thumbnailImageJsonObject;

    public JSONObject getOriginalImageJsonObject() {
        return originalImageJsonObject;
    }
    public JSONObject getThumbnailImageJsonObject() {
        return thumbnailImageJsonObject;
    }

    public long getId() {
        return id;
    }
    public boolean isAddedToFavorites() {
        return isAddedToFavorites;
    }
    public void setIsAddedToFavorites(boolean isAddedToFavorites) {
        this.isAddedToFavorites = isAddedToFavorites;
    }
    public int getNumberOfFavorites() {
        return numberOfFavorites;
    }
    public void setNumberOfFavorites(int numberOfFavorites) {
        this.numberOfFavorites = numberOfFavorites;
    }
    public boolean isVerified() {
        return isVerified;
    }
    public void setIsVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }
    public String getUniqueId() {
        return uniqueId;
    }
    public String getCaption() {
        return caption;
    }
    public CustomFontLanguage getCaptionLanguage() {
        return captionLanguage;
    }
    public boolean hasTransparency() {
        return hasTransparency;
    }
    public boolean isGif() {
        return isGif;
    }
    public boolean isPinnedPost() {
        return isPinnedPost;
    }
    public ErpUpdate getLinkedErpUpdate() {
        return linkedErpUpdate;
    }
    public String getOriginalImageUrl() {
        return originalImageUrl;
    }
    public String getThumbnailUrl() {
        return thumbnailImageUrl;
    }
    public Size getImageSize() {
        return imageSize;
    }
    public Orientation getImageOrientation() {
        return imageOrientation;
    }
    /**
     * Never returns null: a null list is replaced by a stored empty list, so items added to the
     * result persist.
     */
    public ArrayList<Hashtag> getHashtags() {
        if (hashtags == null)
            hashtags = new ArrayList<>();
        return hashtags;
    }
    public void setHashtags(ArrayList<Hashtag> hashtags) {
        this.hashtags = hashtags;
    }
    /**
     * False for both a null and an empty button text.
     */
    public boolean hasReadMoreButtonText() {
        return !TextUtils.isEmpty(readMoreButtonText);
    }
    public String getReadMoreButtonText() {
        return readMoreButtonText;
    }
    public String getReadMoreUrlToOpen() {
        return readMoreUrlToOpen;
    }

    public TrendingWork(long id, String uniqueId,
                        String caption, CustomFontLanguage captionLanguage,
                        int numberOfFavorites, boolean isAddedToFavorites, boolean isVerified,
                        boolean hasTransparency, boolean isGif, boolean isPinnedPost, ErpUpdate linkedErpUpdate,
                        JSONObject originalImageJson, JSONObject thumbnailImageJson, String hashtagsCsv,
                        String readMoreButtonText, String readMoreUrlToOpen) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.caption = caption;
        this.captionLanguage = captionLanguage;
        this.numberOfFavorites = numberOfFavorites;

        // A JSONException is only logged. If the original image object lacks "url", the thumbnail
        // is never parsed and the URL, size and orientation fields stay null. A failure after
        // "url" leaves originalImageUrl set but orientation or size null.
        try {
            parseOriginalImageJson(originalImageJson);
            parseThumbnailImageJson(thumbnailImageJson);
        } catch (JSONException e) { e.printStackTrace(); }

        // Hashtags arrive as one comma-separated string and are split by HashtagManager.
        this.hashtags = HashtagManager.fromCsvString(hashtagsCsv);

        this.isAddedToFavorites = isAddedToFavorites;
        this.hasTransparency = hasTransparency;
        this.isGif = isGif;
        this.isPinnedPost = isPinnedPost;
        this.linkedErpUpdate = linkedErpUpdate;
        this.isVerified = isVerified;

        this.readMoreButtonText = readMoreButtonText;
        this.readMoreUrlToOpen = readMoreUrlToOpen;
    }
    /**
     * Keeps the raw JSON and reads url, orientation and size from it. A url such as "/media/a.jpg"
     * becomes ERP_TRIMMED_ROOT + "/media/a.jpg"; a value not starting with "/" is kept unchanged.
     */
    protected void parseOriginalImageJson(JSONObject originalImageJson) throws JSONException {
        originalImageJsonObject = originalImageJson;
        String baseUrl = originalImageJson.getString("url");
        if (baseUrl.startsWith("/"))
            originalImageUrl = FbbApi.ERP_TRIMMED_ROOT + baseUrl;
        else
            originalImageUrl = baseUrl;
        imageOrientation = Orientation.from(originalImageJson.getString("orientation"));
        imageSize = Size.from(originalImageJson);
    }
    /**
     * Only the url is read from the thumbnail object, using the same leading-slash rule as the
     * original image.
     */
    protected void parseThumbnailImageJson(JSONObject thumbnailImageJson) throws JSONException {
        thumbnailImageJsonObject = thumbnailImageJson;
        String baseUrl = thumbnailImageJson.getString("url");
        if (baseUrl.startsWith("/"))
            thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + baseUrl;
        else
            thumbnailImageUrl = baseUrl;
    }

    /**
     * Required keys are id, uniqueId, caption, captionLanguage, numberOfFavorites, originalImage,
     * thumbnailImage and hashtags, and a missing one throws JSONException. isAddedToFavorites
     * comes from the caller, not the JSON.
     */
    public static TrendingWork from(JSONObject json, boolean isAddedToFavorites) throws JSONException {
        boolean isVerified = json.has("isVerified") && json.getBoolean("isVerified");
        boolean hasTransparency = json.has("hasTransparency") && json.getBoolean("hasTransparency");
        // Both a missing key and an explicit JSON null give no linked update.
        ErpUpdate linkedErpUpdate = json.has("linkedErpUpdate") && !json.isNull("linkedErpUpdate")
                ? ErpUpdate.from(json.optJSONObject("linkedErpUpdate")) : null;

        // A missing key yields null here, so hasReadMoreButtonText reports false.
        String readMoreButtonText = json.optString("readMoreButtonText", null);
        String readMoreUrlToOpen = json.optString("readMoreUrlToOpen", null);

        return new TrendingWork(json.getLong("id"), json.getString("uniqueId"),
                                json.getString("caption"), CustomFontLanguage.from(json.getString("captionLanguage")),
                                json.getInt("numberOfFavorites"),
                                isAddedToFavorites, isVerified, hasTransparency,
                                json.optBoolean("showInGifFeedOnly", false), json.optBoolean("isPinnedPost", false),
                                linkedErpUpdate,
                                json.getJSONObject("originalImage"), json.getJSONObject("thumbnailImage"),
                                json.getString("hashtags"), readMoreButtonText, readMoreUrlToOpen);
    }

    /**
     * Another TrendingWork matches by id, and a String matches by uniqueId. Any other argument,
     * including null, is logged and then throws RuntimeException.
     */
    @Override
    public boolean equals(Object object) {      // TODO : do edge cases need to be handled ? compare uniqueId ?
        if (object instanceof TrendingWork)
            return ((TrendingWork) object).getId() == getId();
        else if (object instanceof String)
            return getUniqueId().equals(object);
        else {
            log("TrendingWork equals, this should not happen");
            throw new RuntimeException("TrendingWork equals, this should not happen : " + this + ",, " + object);
        }
    }
    public String toString() {
        return id + " --- " + uniqueId + " --  -- " + hashtags + " ,, "
                + imageSize + " ,, " + imageOrientation + ", " + isGif + ", " + hasTransparency
                + " -- " + isPinnedPost + " :: " + linkedErpUpdate;
    }

    // filesystem based methods

    /**
     * Saves the image locally to re-use the image statically
     *
     * @param defaultImage bitmap to save locally
     */
    public void createFilesAndFolders(Bitmap defaultImage) {
        FileOutputStream fileOutputStream = null;
        try {
            getWorkingFolder().mkdirs();
            File destinationFile = getOriginalImageFile();
            if (defaultImage != null) {
                // If the file cannot be opened, FileNotFoundException is only logged and nothing
                // is written.
                fileOutputStream = new FileOutputStream(destinationFile.getAbsolutePath());
                if (hasTransparency())
                    defaultImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                else
                    defaultImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            }
        } catch (FileNotFoundException e) { e.printStackTrace(); }
        finally {
            // The stream is closed in finally so it is released even when compress fails. A close
            // error is only logged.
            if (fileOutputStream != null)
                try { fileOutputStream.close(); }
                catch (IOException e) { e.printStackTrace(); }
        }
    }
    public File getWorkingFolder() {
        return FbbFileSystem.getTrendingWorksDirectory();
    }
    public File getOriginalImageFile() {
        return new File(FbbFileSystem.getTrendingWorksDirectory().getAbsolutePath(), getFileName());
    }
    /**
     * The extension is ".jpg" whatever the content is: PNG, JPEG or a downloaded GIF all go to,
     * for example, "abc.jpg" for uniqueId "abc".
     */
    public String getFileName() { return uniqueId + ".jpg"; }

    /**
     * Gets the downscaled Bitmap of the trending work image.
     * It first tries to load the image locally and if not found there, it loads it from the server
     *
     * @return The trending work image as Bitmap
     */
    public Bitmap getThumbnailSync(Context context) {
        Bitmap bitmap = null;
        if (!getOriginalImageFile().exists()) {
            try {
                bitmap = NetworkImageLoader.getBitmapSync(getThumbnailUrl());
            } catch (IOException e) { e.printStackTrace(); }    // TODO : handle this
        } else {
            bitmap = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(),
                            true, FileIconLoader.THUMBNAIL_SIZE.MEDIUM);    // use hasTransparency flag?
        }
        return bitmap;
    }
    /**
     * Performs the same operation as getThumbnailSync in a parallel thread
     *
     * @param context context to be used
     * @param onFileIconLoaderListener listener to be invoked after the load is complete
     */
    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener) {
        new AsyncTaskV2<String, String, Bitmap>() {
            protected Bitmap doInBackground(String...params) { return getThumbnailSync(context); }
            protected Executor getPreferredExecutor() { return EXECUTORS.PARALLEL; }
            // Ignores its argument and always requests interruption.
            public void cancelAsyncTask(boolean mayInterruptIfRunning) { cancel(true); }
            protected void onPostExecute(Bitmap result) {
                // A cancelled task delivers no callback at all.
                if (isCancelled())
                    return;
                if (result != null)
                    onFileIconLoaderListener.onFileIconLoadingComplete(result);
                else
                    onFileIconLoaderListener.onFileIconLoadingError();
            }
        }.executeOnPreferredExecutor();
    }
    /**
     * Gets the Bitmap of the trending work image.
     * It first tries to load the image locally and if not found there, it loads it from the server.
     * This method should not be called directly from the UI thread.
     *
     * @return The trending work image as Bitmap
     */
    public Bitmap getOriginalImageSync(Context context) {
        Bitmap bitmap = null;
        if (isGif()) {
            if (!getOriginalImageFile().exists()) {
                // Passing null only creates the folder, so the download has a directory to write
                // into.
                createFilesAndFolders(null);
                FbbApi.downloadFileFromNetworkSync(getOriginalImageUrl(), getOriginalImageFile().getAbsolutePath());
            }
        } else if (!getOriginalImageFile().exists()) {
            try {
                bitmap = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());  // TODO : need to cache these bitmaps?
                // Only a successfully fetched bitmap is cached; a null result leaves no file, so
                // the next call retries the network.
                if (bitmap != null)
                    createFilesAndFolders(bitmap);
            } catch (IOException e) { e.printStackTrace(); }
        } else {
            bitmap = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true,
                    FileIconLoader.THUMBNAIL_SIZE.HIGH, hasTransparency);
        }
        return bitmap;
    }
    /**
     * Performs the same operation as getOriginalImageSync in a parallel thread
     *
     * @param context context to be used
     * @param onFileIconLoaderListener listener to be invoked after the load is complete
     */
    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener) {
        new AsyncTaskV2<String, String, Bitmap>() {
            protected Bitmap doInBackground(String...params) { return getOriginalImageSync(context); }
            protected Executor getPreferredExecutor() { return EXECUTORS.PARALLEL; }
            public void cancelAsyncTask(boolean mayInterruptIfRunning) { cancel(true); }
            protected void onPostExecute(Bitmap result) {
                if (isCancelled())
                    return;
                // GIF loads always return a null bitmap, so success is judged by the cached file's
                // presence, and the listener gets null on success.
                if (isGif()) {
                    if (getOriginalImageFile().exists())
                        onFileIconLoaderListener.onFileIconLoadingComplete(result);
                    else
                        onFileIconLoaderListener.onFileIconLoadingError();
                } else {
                    if (result != null)
                        onFileIconLoaderListener.onFileIconLoadingComplete(result);
                    else
                        onFileIconLoaderListener.onFileIconLoadingError();
                }
            }
        }.executeOnPreferredExecutor();
    }

    public String getSharingMessage() {     // TODO : is this the neat way of adding @uniqueId@ to the shared message ?
        String message = "";
        if (!TextUtils.isEmpty(getCaption()))
            message += getCaption() + "\n";
        message += SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());
        message = message.replace("@" + "uniqueId" + "@", uniqueId);
        return message;
    }

    /**
     * Tags every log line with "TrendingWork".
     */
    public static void log(String message) {
        FbbUtils.log("TrendingWork", message);
    }
}
