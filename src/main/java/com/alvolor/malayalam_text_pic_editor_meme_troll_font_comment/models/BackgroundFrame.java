/*
 * Resolves one frame file inside its category's working folder and loads a thumbnail of it in the
 * background. The path is rebuilt from the category on every call, so it follows whatever folder
 * the category names. toJsonObject keeps only the file name and the category id, which is enough
 * to find the same file again through its category.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.Size;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame file of a background frame category, stored in the category's working folder.
 */
public class BackgroundFrame {
    String filename;
    BackgroundFrameCategory backgroundFrameCategory;

    public BackgroundFrame(String filename, BackgroundFrameCategory backgroundFrameCategory) {
        this.filename = filename;
        this.backgroundFrameCategory = backgroundFrameCategory;
    }

    /**
     * The file need not exist; this only joins the category folder and the stored name.
     */
    public File getFile() {
        return new File(backgroundFrameCategory.getWorkingFolder(), filename);
    }

    /**
     * Decodes the file at the requested size off the calling thread; a null bitmap reaches the
     * listener as an error, and a cancelled task reports nothing.
     */
    public void getThumbnailAsync(final Context context, final Size size, final FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                return FileIconLoader.getBitmapIcon(context, getFile(), true, size);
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
                if (isCancelled()) return;
                if (bitmap != null) listener.onFileIconLoadingComplete(bitmap);
                else listener.onFileIconLoadingError();
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Read back by BackgroundFrameLayer through "filename" and "backgroundFrameCategoryId".
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("filename", filename);
        jsonObject.put("backgroundFrameCategoryId", backgroundFrameCategory.getId());
        return jsonObject;
    }
}
