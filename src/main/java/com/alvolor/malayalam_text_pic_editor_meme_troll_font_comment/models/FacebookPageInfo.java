/*
 * Holds one Facebook page's id, display name, uniqueId, hashtag, url and logo image, and converts
 * it to and from JSON. from reads the keys that toJsonObject writes, so a page can be stored and
 * restored. The logo is cached as a file in the Facebook page infos directory. getLogoImageSync
 * uses that file when it exists; otherwise it downloads the logo from logoImageUrl and writes it
 * there through createFilesAndFolders. getLogoImageAsync runs the same sync path on a background
 * executor and reports the result to a listener.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPageInfo {

    long id;
    String displayName;

    String uniqueId;
    String hashtag;
    String url;

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getHashtag() {
        return hashtag;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Every plain field is assigned before the logo JSON is parsed. If the logo object has no
     * "url" key, the JSONException is printed, and logoImageUrl and logoImageJson stay null.
     */
    public FacebookPageInfo(long id, String displayName, String uniqueId, String url, String hashtag, JSONObject logoImageJson) {
        this.id = id;
        this.displayName = displayName;
        this.uniqueId = uniqueId;
        this.hashtag = hashtag;
        this.url = url;

        try {
            parseThumbnailImageJson(logoImageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String logoImageUrl;

    public String getLogoImageUrl() {
        return logoImageUrl;
    }

    /**
     * The raw logo object is kept so that toJsonObject can write it back unchanged under
     * "logoImage".
     */
    JSONObject logoImageJson;

    private void parseThumbnailImageJson(JSONObject object) throws JSONException {
        // The relative url is appended to the API root. For example, "url": "/logos/p.png" gives
        // ERP_TRIMMED_ROOT followed by "/logos/p.png". If getString throws, the next line does not
        // run.
        logoImageUrl = FbbApi.ERP_TRIMMED_ROOT + object.getString("url");

        logoImageJson = object;
    }


    /**
     * Checks only whether the cache file exists. getLogoImageSync uses the same check to choose
     * between the disk and the network.
     */
    public boolean isDownloaded(){
        return getOriginalImageFile().exists();
    }

    public File getOriginalImageFile() {
        // The cache name is uniqueId plus ".jpg", passed through changeFileExtensionToEditorAsset
        // inside the working folder. Two pages with the same uniqueId share one file.
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset(getUniqueId() + ".jpg"));
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getFacebookPageInfosDirectory();
    }

    /**
     * Creates the folder, then writes the bitmap as PNG at quality 100 into the cache file. If the
     * file cannot be opened, the FileNotFoundException is printed and nothing is written. The
     * stream is closed in the finally block even if compress fails.
     */
    public void createFilesAndFolders(Bitmap originalGeneratedImage) {
        try {
            getWorkingFolder().mkdirs();

            File originalImageFile = getOriginalImageFile();

            {

                FileOutputStream out = new FileOutputStream(originalImageFile.getAbsolutePath());

                try {
                    originalGeneratedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the calling thread; getLogoImageAsync calls it from a background task. On a cache
     * miss it returns the freshly downloaded bitmap and caches it only if it is non-null. An
     * IOException yields null. On a cache hit it decodes the stored file at HIGH thumbnail size.
     */
    public Bitmap getLogoImageSync(Context context) {
        if (!getOriginalImageFile().exists()) {
            try {
                Bitmap bitmap = NetworkImageLoader.getBitmapSync(getLogoImageUrl());
                if (bitmap != null) {
                    createFilesAndFolders(bitmap);
                }

                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(),
                    true,
                    FileIconLoader.THUMBNAIL_SIZE.HIGH
            );
        }
    }

    /**
     * The listener gets onFileIconLoadingComplete for a non-null bitmap, otherwise
     * onFileIconLoadingError. Nothing is reported once the task has been cancelled.
     */
    public void getLogoImageAsync(final Context context,final FileIconLoader.OnFileIconLoaderListener listener){
        AsyncTaskV2<String,String, Bitmap> asyncTask =  new AsyncTaskV2<String, String, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(final String... strings) {

                        return getLogoImageSync(context);
                    }

                    @Override
                    protected Executor getPreferredExecutor() {
                        return AsyncTask.THREAD_POOL_EXECUTOR;
                    }

                    @Override
                    public void cancelAsyncTask(boolean arg0) {
                        cancel(true);
                    }

                    @Override
                    protected void onPostExecute(final Bitmap bitmap) {
                        if (isCancelled()) {
                            return;
                        }
                        if (bitmap != null) {
                            listener.onFileIconLoadingComplete(
                                    bitmap);
                        } else {
                            listener.onFileIconLoadingError();
                        }
                    }
                };
        asyncTask.executeOnPreferredExecutor();
    }

    public static void log(String s) {
        FbbUtils.log("FacebookPageInfo", s);
    }

    @Override
    public String toString() {
        // For example, id 7 with uniqueId "abc" prints "7 ,, abc".
        return id + " ,, " + uniqueId;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        jo.put("displayName", displayName);
        jo.put("uniqueId", uniqueId);
        jo.put("hashtag", hashtag);
        jo.put("url", url);
        jo.put("logoImage", logoImageJson);
        return jo;
    }

    public static FacebookPageInfo from(JSONObject o) throws JSONException {
        return new FacebookPageInfo(o.getLong("id"),
                o.getString("displayName"),
                o.getString("uniqueId"),
                o.optString("url", "https://facebook.com/"),
                o.getString("hashtag"),
                o.getJSONObject("logoImage"));
    }
}
