/*
 * Loads bitmaps from URL strings either on the calling thread or on an AsyncTaskV2, storing each
 * result in a static map keyed by the URL. Both paths check the cache before downloading. A
 * recycled bitmap found in the cache is removed on read and treated as a miss. Every failure ends
 * as a null result on the synchronous path and as onNetworkImageLoadingFailed on the asynchronous
 * one. Entries stay until clearCache runs or the recycled check removes them.
 */
package com.alvolor.boilerplate.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.alvolor.boilerplate.utils.AsyncTaskV2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class NetworkImageLoader {

    // Synchronized, because parallel loads and the main thread read and write it at once.
    public static Map<String, Bitmap> imagesCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Goes through the recycled check, so a recycled entry is removed here and reported as absent.
     */
    public static boolean hasImageUrlInCache(String imageUrl) {
        return getBitmapFromImageUrlInCache(imageUrl) != null;
    }

    public static Bitmap getBitmapFromImageUrlInCache(String imageUrl) {
        Bitmap bitmap = imagesCache.get(imageUrl);

        // A recycled bitmap can no longer be drawn, so dropping it makes the caller download the
        // image again.
        if (bitmap != null && bitmap.isRecycled()) {
            imagesCache.remove(imageUrl);
            return null;
        }

        return bitmap;
    }

    /**
     * Blocks on the network. Android's NetworkOnMainThreadException on the main thread is caught
     * below like any other exception, so that call simply returns null.
     */
    public static Bitmap getBitmapSync(String imageUrl) throws IOException {
        try {
            if (hasImageUrlInCache(imageUrl)) {
                return getBitmapFromImageUrlInCache(imageUrl);
            } else {
                URL url = new URL(imageUrl);
                // try-with-resources closes the stream even when decoding throws.
                try (InputStream inputStream = url.openStream()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses 2 bytes per pixel and has no alpha. A 1000x1000 image takes
                    // about 2 MB instead of 4 MB with ARGB_8888.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    // decodeStream returns null for undecodable data. A stored null counts as a
                    // miss in hasImageUrlInCache, so the next call downloads again.
                    imagesCache.put(imageUrl, bitmap);
                    return bitmap;
                }
            }
        } catch (Exception e) {
            return null;
        } catch (Error e) {
            return null;
        }
    }

    /**
     * Returns the started task so the caller can stop it with cancelAsyncTask. The listener is
     * called from onPostExecute, and only if the task was not cancelled.
     */
    public static AsyncTaskV2 getBitmapAsync(final String imageUrl, final NetworkImageLoaderListener listener) {
        AsyncTaskV2<String, Integer, Bitmap> imageTask = new AsyncTaskV2<String, Integer, Bitmap>() {
            // Kept in a field, not a local, so cancelAsyncTask on another thread can close the
            // stream that doInBackground is reading.
            InputStream inputStream;

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // A finished task has no download left to abort, so both the stream close and
                // cancel are skipped.
                if (getStatus() == AsyncTask.Status.FINISHED)
                    return;
                // Close the stream off the calling thread to abort a pending download
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (inputStream != null)
                                inputStream.close();
                        } catch (Exception ex) {
                        }
                    }
                };
                // Closing the stream makes a read blocked in doInBackground throw, and the catch
                // there returns null.
                new Thread(runnable).start();
                cancel(mayInterruptIfRunning);
            }

            @Override
            protected Bitmap doInBackground(String... params) {

                // Skips all work if the task was cancelled before it started.
                if (isCancelled())
                    return null;

                try {
                    if (hasImageUrlInCache(imageUrl))
                        return getBitmapFromImageUrlInCache(imageUrl);
                    else {
                        URL url = new URL(imageUrl);
                        inputStream = url.openStream();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        imagesCache.put(imageUrl, bitmap);
                        return bitmap;
                    }
                } catch (Exception e) {
                    return null;
                } catch (Error e) {
                    return null;
                } finally {
                    // Runs on every path. On a cache hit the stream is still null, so nothing is
                    // closed.
                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Bitmap result) {

                // Cancelled loads never reach the listener, neither as success nor as failure.
                if (isCancelled())
                    return;
                if (result == null)
                    listener.onNetworkImageLoadingFailed();
                else {
                    // Stores the same bitmap again, overwriting any entry another load wrote for
                    // this URL in the meantime.
                    imagesCache.put(imageUrl, result);
                    listener.onNetworkImageLoadingCompleted(result);
                }
            }
        };
        // The boolean result is ignored. If the PARALLEL pool rejects the task, it never runs and
        // the listener is never called.
        imageTask.executeOnPreferredExecutor();
        return imageTask;
    }

    public static void clearCache() {
        if (imagesCache != null)
            imagesCache.clear();
    }

    public interface NetworkImageLoaderListener {
        public void onNetworkImageLoadingCompleted(Bitmap bitmap);

        public void onNetworkImageLoadingFailed();
    }
}
