/*
 * Represents one background pattern image in a PatternCategory. It builds its download URL from
 * its id and optional extension, and caches the image on disk as a file named from the category id
 * and the item id. fromFileName reverses that naming to rebuild an item from a cached file, using
 * the category held in the PatternsManager cache. getOriginalImageSync loads the image from disk
 * or from the network, and getOriginalImageAsync wraps it for listeners.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.PatternsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class PatternItem {

    long id;

    PatternCategory patternCategory;

    private String originalImageUrl;

    /**
     * Only "id" and an optional "extension" are read. For example, id 42 with no extension gives
     * ERP_TRIMMED_ROOT + "/uploads/patterns/patterns/42_originalImage.png".
     */
    public PatternItem(JSONObject object, PatternCategory patternCategory) throws JSONException {
        this.id = object.getLong("id");
        this.patternCategory = patternCategory;

        originalImageUrl = FbbApi.ERP_TRIMMED_ROOT + "/uploads/patterns/patterns/" + id + "_originalImage." + object.optString("extension", "png");
    }

    /**
     * Expects a name whose stem is categoryId_itemId, so "3_42" with an extension gives category 3
     * and item 42. It returns null when there is no underscore, when the category is not in the
     * cache, or when any exception occurs, such as a number that fails to parse.
     */
    public static PatternItem fromFileName(Context context, String fileName) {
        try {
            if (!fileName.contains("_")) {
                return null;
            }
            String s = FbbUtils.getFileNameWithoutExtension(fileName);
            String[] arr = s.split("_");
            long categoryId = Long.parseLong(arr[0]);
            PatternsManager pm = PatternsManager.getInstance(context);
            PatternCategory patternCategory = pm.getPatternCategoryFromCache(categoryId);
            if (patternCategory == null) {
                return null;
            }
            long itemId = Long.parseLong(arr[1]);
            // The minimal JSON holds only the id, so the rebuilt item's URL uses the default png
            // extension.
            JSONObject object = new JSONObject();
            object.put("id", itemId);

            PatternItem item = new PatternItem(object, patternCategory);
            return item;
        } catch (Exception e) {
            FbbUtils.log("Error @ fromFIleName pattern Item : " + e);
            e.printStackTrace();
            return null;
        }

    }


    public long getId() {
        return id;
    }

    public String getOriginalImageUrl() {
        return originalImageUrl;
    }

    public boolean isDownloaded() {
        return getOriginalImageFile().exists();
    }

    public File getOriginalImageFile() {
        // Category 3 and item 42 give "3_42.jpg", passed through changeFileExtensionToEditorAsset.
        // This is the stem that fromFileName parses.
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset(patternCategory.getId() + "_" + getId() + ".jpg"));
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getBackgroundPatternsDirectory();
    }

    /**
     * Items compare by id alone, across categories. Other objects are compared by text, so the
     * String "42" equals item 42.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PatternItem) {
            return id == ((PatternItem) o).getId();
        }
        return toString().equals(o.toString());
    }

    @Override
    public String toString() {
        return "" + id;
    }

    /**
     * Creates the folder only if it is missing, then writes the bitmap as PNG at quality 100. Any
     * IOException from opening, writing or closing is printed and swallowed.
     */
    public void createFilesAndFolders(Bitmap originalGeneratedImage) {

        try {
            if (!getWorkingFolder().exists()) {
                getWorkingFolder().mkdirs();
            }

            File originalImageFile = getOriginalImageFile();


            {

                FileOutputStream out = new FileOutputStream(originalImageFile.getAbsolutePath());

                try {
                    originalGeneratedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing file is decoded at PX_200 size. Otherwise the image is downloaded, cached when
     * non-null, and the downloaded bitmap is returned; an IOException returns null.
     */
    public Bitmap getOriginalImageSync(Context context) {
        if (!getOriginalImageFile().exists()) {
            try {
                Bitmap bitmap = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                if (bitmap != null) {
                    createFilesAndFolders(bitmap);
                }

                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            log("Getting getOriginalImageSync for " + getOriginalImageFile().getAbsolutePath());
            return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(),
                    true,
                    FileIconLoader.THUMBNAIL_SIZE.PX_200);
        }
    }

    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(final String... strings) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                // Unlike the other loaders, this one runs on the PARALLEL executor from
                // AsyncTaskV2 rather than AsyncTask.THREAD_POOL_EXECUTOR.
                return EXECUTORS.PARALLEL;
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

    /**
     * The log tag is the runtime class's simple name, so subclasses log under their own name.
     */
    public void log(String s) {
        FbbUtils.log(getClass().getSimpleName(), s);
    }

    public void logError(String s) {
        FbbUtils.logError(getClass().getSimpleName(), s);
    }

    public void logWarning(String s) {
        FbbUtils.logWarning(getClass().getSimpleName(), s);
    }

    public PatternCategory getPatternCategory() {
        return patternCategory;
    }
}
