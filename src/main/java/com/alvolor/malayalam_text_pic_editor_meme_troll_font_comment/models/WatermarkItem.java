/*
 * Describes one watermark logo read from server JSON: its id, its name, whether it appears in the
 * default watermark list, and the logo's URL, byte size and dimensions. from() reads the top-level
 * keys, and the constructor parses the nested logo object. The logo is cached as a file in the
 * watermarks directory, keyed by id. getOriginalImageSync downloads the logo when that file is
 * missing and decodes it. getOriginalImageAsync runs that on AsyncTask's thread pool and reports
 * to a listener.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkItem {

    long id;
    String name;
    Size imageSize;
    boolean isShownInDefaultWatermarkList;

    /**
     * Read from the logo object's "size" key; it is only stored and exposed through the getter.
     */
    long logoImageFileSize;     // TODO : what do we do with this value ?
    private String logoImageUrl;

    public long getId() {
        return id;
    }
    public String getName() {
        return name;
    }

    public boolean isShownInDefaultWatermarkList() {
        return isShownInDefaultWatermarkList;
    }

    /**
     * A JSONException from the logo object is only logged. A missing "url" leaves the URL, file
     * size and dimensions unset (null or 0).
     */
    public WatermarkItem(long id, String name, boolean isShownInDefaultWatermarkList, JSONObject logoImageJsonObject) {
        this.id = id;
        this.name = name;
        this.isShownInDefaultWatermarkList = isShownInDefaultWatermarkList;
        try {
            parseLogoImageJson(logoImageJsonObject);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    // getters

    public Size getImageSize() { return imageSize; }
    public long getLogoImageFileSize() { return logoImageFileSize; }
    public String getLogoImageUrl() { return logoImageUrl; }

    private void parseLogoImageJson(JSONObject logoImageJson) throws JSONException {
        // The url is always prefixed with ERP_TRIMMED_ROOT, with no leading-slash check.
        logoImageUrl = FbbApi.ERP_TRIMMED_ROOT + logoImageJson.getString("url");
        logoImageFileSize = logoImageJson.getLong("size");
        imageSize = Size.from(logoImageJson);
    }

    // filesystem based methods

    public File getOriginalImageFile() {
        // The base name is "mtm_" + id + ".png", for example "mtm_7.png" for id 7, before
        // FileIconLoader changes its extension.
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset("mtm_" + id + ".png"));
    }
    public File getWorkingFolder() {
        return FbbFileSystem.getWatermarksDirectory();
    }

    /**
     * Gets the Bitmap of the watermark logo image.
     * It first tries to load the image locally and if not found there, it downloads it from the server.
     * This method should not be called directly from the UI thread.
     *
     * @return The watermark logo image as Bitmap
     */
    public Bitmap getOriginalImageSync(Context context) {
        if (!getOriginalImageFile().exists()) {
            try {
                getWorkingFolder().mkdirs();
                JSONObject responseObject =
                        new JSONObject(FbbApi.downloadFileFromNetworkSync(getLogoImageUrl(),
                                getOriginalImageFile().getAbsolutePath()));
                if (!responseObject.has("success"))
                    return null;
            } catch (Exception e) { e.printStackTrace(); return null; }
        }
        return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true,
                FileIconLoader.THUMBNAIL_SIZE.MEDIUM);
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
            // Runs on the platform AsyncTask thread pool; cancelled tasks get no callback, and a
            // null result reports an error.
            protected Executor getPreferredExecutor() { return AsyncTask.THREAD_POOL_EXECUTOR; }
            public void cancelAsyncTask(boolean mayInterruptIfRunning) { cancel(true); }
            protected void onPostExecute(Bitmap result) {
                if (isCancelled())
                    return;
                if (result != null)
                    onFileIconLoaderListener.onFileIconLoadingComplete(result);
                else
                    onFileIconLoaderListener.onFileIconLoadingError();
            }
        }.executeOnPreferredExecutor();
    }

    public String toString() {
        return id + " ,, " + name;
    }
    /**
     * Another WatermarkItem matches by id. Any other argument, including null, falls back to
     * Object identity, so it returns false rather than throwing.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof  WatermarkItem)
            return getId() == ((WatermarkItem) object).getId();
        else
            return super.equals(object);
    }

    public static void log(String message) {
        FbbUtils.log("WatermarkItem", message);
    }

    /**
     * isShownInDefaultWatermarkList defaults to false when absent. id, name and logoImage are
     * required, and a missing one throws JSONException.
     */
    public static WatermarkItem from(JSONObject watermarkItemJson) throws JSONException {
        boolean isShownInDefaultWatermarkList = watermarkItemJson.has("isShownInDefaultWatermarkList")
                && watermarkItemJson.getBoolean("isShownInDefaultWatermarkList");
        return new WatermarkItem(watermarkItemJson.getLong("id"), watermarkItemJson.getString("name"),
                isShownInDefaultWatermarkList, watermarkItemJson.getJSONObject("logoImage"));
    }
}
