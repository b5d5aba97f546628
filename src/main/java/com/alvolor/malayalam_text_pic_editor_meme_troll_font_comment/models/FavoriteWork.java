/*
 * Represents a saved favourite built from a database row. Its image files live in the favourite
 * works directory under getFileName. The sync getters download a missing file, cache it and decode
 * it from disk. GIF entries are only downloaded as files: the original-image path returns no
 * bitmap, and the async listener judges success by whether the file exists. Each async method
 * wraps its sync counterpart in an AsyncTaskV2 on AsyncTask.THREAD_POOL_EXECUTOR.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteWork extends TrendingWork {


    /**
     * Passes fileName and uniqueId as the superclass's second and third arguments, and fixes
     * favoritable and verified to true. A fileName starting "twpng" sets the transparency flag,
     * and one starting "twgif" sets the gif-feed-only flag. The entry is never pinned and has no
     * linked update, button text or button url.
     */
    public FavoriteWork(long id,
                        String fileName,
                        String uniqueId,
                        CustomFontLanguage captionLanguage,
                        int numberOfFavorites,
                        JSONObject originalImageJson,
                        JSONObject thumbnailImageJson,
                        String hasTags) {
        super(id,
                fileName,
                uniqueId,
                captionLanguage,
                numberOfFavorites,
                true,
                true,
                fileName.startsWith("twpng"),
                fileName.startsWith("twgif"),
                false,
                null,

                originalImageJson,
                thumbnailImageJson,
                hasTags, null, null);
    }

    @Override
    public File getWorkingFolder() {
        return FbbFileSystem.getFavoriteWorksDirectory();
    }


    @Override
    public File getOriginalImageFile() {
        // Uses the stored file name as it is, with no extension rewrite.
        return new File(FbbFileSystem.getFavoriteWorksDirectory().getAbsolutePath(), getFileName());
    }

    @Override
    public Bitmap getThumbnailSync(Context context) {
        // GIF branch: if the file is missing it is fetched straight to disk, then the file is
        // checked again, so a failed download returns null.
        if (isGif()) {
            if (!getOriginalImageFile().exists()) {
                createFilesAndFolders(null);
                FbbApi.downloadFileFromNetworkSync(getOriginalImageUrl(), getOriginalImageFile().getAbsolutePath());
            }
            if (!getOriginalImageFile().exists()) {
                return null;
            } else {
                return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(),
                        true,
                        FileIconLoader.THUMBNAIL_SIZE.MEDIUM);
            }
        }

        // Non-GIF branch: a missing file is downloaded and cached. An IOException returns null. A
        // null download is not saved, and the code still goes on to decode from disk.
        if (!getOriginalImageFile().exists()) {
            try {
                Bitmap bitmap = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                if (bitmap != null) {
                    createFilesAndFolders(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        }
        // The result is always decoded from the file at MEDIUM size, not taken from the downloaded
        // bitmap.
        return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(),
                true,
                FileIconLoader.THUMBNAIL_SIZE.MEDIUM);
    }

    @Override
    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(final String... strings) {
                return getThumbnailSync(context);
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

    @Override
    public Bitmap getOriginalImageSync(Context context) {
        if (isGif()) {
            // GIFs are only downloaded to disk; no bitmap is decoded
            if (!getOriginalImageFile().exists()) {
                createFilesAndFolders(null);
                FbbApi.downloadFileFromNetworkSync(getOriginalImageUrl(), getOriginalImageFile().getAbsolutePath());
            }
            return null;
        }

        // A missing file returns the downloaded bitmap directly. An IOException falls through to
        // the final null.
        if (!getOriginalImageFile().exists()) {
            try {
                Bitmap bitmap = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                if (bitmap != null) {
                    createFilesAndFolders(bitmap);
                }
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            log("Getting getOriginalImageSync for " + getOriginalImageFile().getAbsolutePath());
            // An existing file is decoded at HIGH size, with the transparency flag passed to the
            // decoder.
            return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(),
                    true,
                    FileIconLoader.THUMBNAIL_SIZE.HIGH,
                    hasTransparency);
        }
        return null;
    }

    @Override
    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(final String... strings) {
                return getOriginalImageSync(context);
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
                // GIF success means the file exists. The listener then receives the null bitmap
                // that getOriginalImageSync returns for GIFs.
                if (isGif()) {
                    if (getOriginalImageFile().exists()) {
                        listener.onFileIconLoadingComplete(
                                bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                } else {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(
                                bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };
        asyncTask.executeOnPreferredExecutor();
    }

    /**
     * Column order must be id, file name, uniqueId, caption language, favourites count,
     * original-image JSON text, thumbnail JSON text and hashtags. Columns 5 and 6 throw
     * JSONException if their text is not a JSON object.
     */
    public static FavoriteWork from(Cursor cursor) throws JSONException {
        return new FavoriteWork(cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                CustomFontLanguage.from(cursor.getString(3)),
                cursor.getInt(4),
                new JSONObject(cursor.getString(5)),
                new JSONObject(cursor.getString(6)),
                cursor.getString(7));
    }

    public static void log(String s) {
        FbbUtils.log("FavoriteWork", s);
    }

}
