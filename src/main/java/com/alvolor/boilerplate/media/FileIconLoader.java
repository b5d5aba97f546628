/*
 * Produces bitmaps for files: on a task, onPreExecute reads the EXIF choice from the listener,
 * doInBackground checks the tagged memory cache, then decodes through loadBitmap (known images
 * directly, other files through the FbbFileSystem thumbnail disk cache first) and stores the
 * result under the tag, and onPostExecute passes it or an error to the listener. The static
 * helpers share loadBitmap, which picks a decoder by file extension and then scales the result
 * down to the requested bounds. The memory cache is one static LruCache shared by all tasks, sized
 * from the device memory class.
 */
package com.alvolor.boilerplate.media;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.LruCache;

import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.DraftWorkImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Loads a bitmap (or an icon) for a file off the main thread and reports it on the main thread.
 * The static helpers do the same work synchronously. Decoding always uses inSampleSize first and
 * then scales down so that the result fits inside the requested size.
 * <p>
 * When executed with a cache tag (executeOnPreferredExecutor(tag)) the result is kept in a shared
 * LruCache until destroyCacheForTag(tag) is called.
 */
public class FileIconLoader extends AsyncTaskV2<String, Void, Bitmap> {

    /**
     * Extension given to images stored by the app, so that gallery apps do not list them.
     */
    public static final String EDITOR_ASSET_EXTENSION = "mtmi";

    /**
     * Used only to read the memory class when the cache is first built.
     */
    private static Context applicationContext;
    /**
     * Created lazily on first use, by initialize or by any task.
     */
    private static LruCache<String, Bitmap> memoryCache;

    private final Context context;
    private final File file;
    private final OnFileIconLoaderListener listener;
    private final boolean isImageFile;
    private final Size preferredSize;
    /**
     * Set once in onPreExecute and read in doInBackground.
     */
    private boolean shallDoExifRotate = false;

    /**
     * For any kind of file (file browsers): images, videos, apks and audio files get a thumbnail,
     * which is also kept in the disk cache of FbbFileSystem. Other files report an error.
     */
    public FileIconLoader(Context context, File file, OnFileIconLoaderListener listener) {
        // The file-browser form: LOW bounds, the extension decides how the file is read, and no
        // EXIF rotation unless the listener asks for it.
        this(context, file, listener, false, THUMBNAIL_SIZE.LOW);
    }

    /**
     * @param isImageFile true when the file is known to be an image whatever its extension (editor
     *                    assets), so it is decoded directly
     */
    public FileIconLoader(Context context, File file, OnFileIconLoaderListener listener, boolean isImageFile, Size preferredSize) {
        this.context = context;
        this.file = file;
        this.listener = listener;
        this.isImageFile = isImageFile;
        this.preferredSize = preferredSize;
    }

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
        // Building the cache here lets it be sized from the real memory class.
        getMemoryCache();
    }

    /**
     * One eighth of the memory class of the device, counted in kilobytes.
     */
    private static synchronized LruCache<String, Bitmap> getMemoryCache() {
        // Synchronized because background tasks may reach it at the same time.
        if (memoryCache == null) {
            // Fallback when initialize was not called: 32 MB gives a 4096 KB budget.
            int memoryClassInMb = 32;
            if (applicationContext != null) {
                ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    memoryClassInMb = activityManager.getMemoryClass();
                }
            }
            // For example, a 256 MB memory class gives 256 * 1024 / 8 = 32768 KB; sizeOf counts in
            // KB so the units match.
            memoryCache = new LruCache<String, Bitmap>(memoryClassInMb * 1024 / 8) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        return memoryCache;
    }

    public static void destroyCacheForTag(String tag) {
        LruCache<String, Bitmap> cache = getMemoryCache();
        // snapshot returns a copy, so removing entries during the loop is allowed.
        for (String key : cache.snapshot().keySet()) {
            // The trailing separator keeps tag "a" from removing entries of tag "ab".
            if (key.startsWith(tag + "|")) {
                cache.remove(key);
            }
        }
    }

    private String getCacheKey(String tag) {
        // The modification time and size are part of the key, so a changed file or another size
        // misses the cache instead of getting a stale bitmap.
        return tag + "|" + file.getAbsolutePath() + "|" + file.lastModified() + "|" + preferredSize.toWidthXHeightString();
    }

    @Override
    protected Executor getPreferredExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    @Override
    public void cancelAsyncTask(boolean forced) {
        cancel(forced);
    }

    @Override
    protected void onPreExecute() {
        // Asked on the main thread, since the listener may look at its views
        if (listener instanceof OnFileIconLoaderWithExifRotateListener) {
            shallDoExifRotate = ((OnFileIconLoaderWithExifRotateListener) listener).shallDoExifRotate();
        }
    }

    /**
     * @param params optional cache tag at index 0
     */
    @Override
    protected Bitmap doInBackground(String... params) {
        // Without a tag the memory cache is neither read nor written.
        String tag = params != null && params.length > 0 ? params[0] : null;
        if (tag != null) {
            Bitmap cached = getMemoryCache().get(getCacheKey(tag));
            // A bitmap recycled elsewhere is treated as a miss and decoded again.
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
        }

        Bitmap bitmap;
        // Known images skip the disk thumbnail cache and are always decoded from the file.
        if (isImageFile) {
            bitmap = loadBitmap(context, file, true, preferredSize, true, shallDoExifRotate);
        } else {
            bitmap = FbbFileSystem.getThumbnailOfFileFromCache(context, file);
            if (bitmap == null) {
                // isImageFile is false here, so loadBitmap chooses by extension.
                bitmap = loadBitmap(context, file, false, preferredSize, true, shallDoExifRotate);
                if (bitmap != null) {
                    FbbFileSystem.saveFileThumbnailToCache(context, file, bitmap);
                }
            }
        }

        // A cancelled task keeps its result out of the shared cache.
        if (tag != null && bitmap != null && !isCancelled()) {
            getMemoryCache().put(getCacheKey(tag), bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap, from an unreadable file, an unknown type or a missing file, is reported
        // as an error.
        if (bitmap != null) {
            listener.onFileIconLoadingComplete(bitmap);
        } else {
            listener.onFileIconLoadingError();
        }
    }

    // ----- synchronous loading -----

    public static Bitmap getBitmapIcon(Context context, File file, boolean isImageFile) {
        // DEFAULT is GOOD, so 480 x 480.
        return getBitmapIcon(context, file, isImageFile, THUMBNAIL_SIZE.DEFAULT);
    }

    public static Bitmap getBitmapIcon(Context context, File file, boolean isImageFile, Size preferredSize) {
        return getBitmapIcon(context, file, isImageFile, preferredSize, true);
    }

    /**
     * @param hasTransparency false decodes as RGB_565, which takes half the memory
     */
    public static Bitmap getBitmapIcon(Context context, File file, boolean isImageFile, Size preferredSize, boolean hasTransparency) {
        // Synchronous calls never rotate by EXIF.
        return loadBitmap(context, file, isImageFile, preferredSize, hasTransparency, false);
    }

    public static Bitmap getBitmapIcon(Context context, DraftWorkImage draftWorkImage) {
        return getBitmapIcon(context, draftWorkImage, THUMBNAIL_SIZE.GOOD);
    }

    public static Bitmap getBitmapIcon(Context context, DraftWorkImage draftWorkImage, Size preferredSize) {
        // The preview is stored under the editor asset extension, so its name is changed before it
        // is looked up in the template folder.
        File imageFile = new File(draftWorkImage.getTemplateFolder(), changeFileExtensionToEditorAsset(draftWorkImage.getPreviewImageFileName()));
        return getBitmapIcon(context, imageFile, true, preferredSize, draftWorkImage.hasTransparency());
    }

    public static Bitmap getBitmapIcon(Context context, ExportedEditorImage exportedEditorImage) {
        return getBitmapIcon(context, exportedEditorImage, THUMBNAIL_SIZE.GOOD);
    }

    public static Bitmap getBitmapIcon(Context context, ExportedEditorImage exportedEditorImage, Size preferredSize) {
        // mp4 works are loaded as videos, gif works give their first frame
        return getBitmapIcon(context, exportedEditorImage.getOriginalImageFile(), !exportedEditorImage.hasVideoMp4(),
                preferredSize, exportedEditorImage.hasTransparency());
    }

    /**
     * Extracts the editor image of the draft template zip into the cache directory and decodes it.
     */
    public static Bitmap getBitmapIconForDraftTemplate(Context context, ZipFile zipFile) {
        // The image is found by base name, wherever it sits in the zip; the first match is used.
        String imageName = changeFileExtensionToEditorAsset("editor.png");
        try {
            List fileHeaders = zipFile.getFileHeaders();
            for (Object object : fileHeaders) {
                FileHeader fileHeader = (FileHeader) object;
                if (!fileHeader.isDirectory() && new File(fileHeader.getFileName()).getName().equals(imageName)) {
                    File cacheDirectory = FbbFileSystem.getCacheDirectoryForFiles(context);
                    // A name with the current time, so two extractions do not collide in the
                    // shared cache directory.
                    String extractedName = "draft_template_" + System.currentTimeMillis() + "." + EDITOR_ASSET_EXTENSION;
                    zipFile.extractFile(fileHeader, cacheDirectory.getAbsolutePath(), null, extractedName);
                    File extractedFile = new File(cacheDirectory, extractedName);
                    Bitmap bitmap = getBitmapIcon(context, extractedFile, true, THUMBNAIL_SIZE.GOOD);
                    // The extracted copy is deleted once decoded, as the bitmap is already in
                    // memory.
                    extractedFile.delete();
                    return bitmap;
                }
            }
        } catch (Exception e) {
            // Any failure to read or extract the zip gives null.
            log("getBitmapIconForDraftTemplate : " + e);
        }
        return null;
    }

    /**
     * Icon of a web layer type, from "iconImageUrl". Downloaded once and kept in the cache
     * directory of files.
     */
    public static void getBitmapIconForWebLayerConfig(final Context context, final JSONObject webLayerTypeInfo, final OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                File iconFile = new File(FbbFileSystem.getCacheDirectoryForFiles(context),
                        "web_layer_icon_" + webLayerTypeInfo.optString("uniqueName") + ".png");
                // A cached icon that cannot be decoded is downloaded again and overwritten.
                if (iconFile.exists()) {
                    Bitmap bitmap = getBitmapIcon(context, iconFile, true, THUMBNAIL_SIZE.LOW);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
                try {
                    Bitmap bitmap = NetworkImageLoader.getBitmapSync(webLayerTypeInfo.optString("iconImageUrl"));
                    if (bitmap != null) {
                        // Saved only on success, so a failed download is tried again on the next
                        // call.
                        FbbUtils.saveBitmapToFile(iconFile, bitmap, Bitmap.CompressFormat.PNG, 100);
                    }
                    return bitmap;
                } catch (IOException e) {
                    // A network failure reaches the listener as an error.
                    return null;
                }
            }

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean forced) {
                cancel(forced);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    listener.onFileIconLoadingComplete(bitmap);
                } else {
                    listener.onFileIconLoadingError();
                }
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Like getBitmapIcon for an image, but the final fit is done by ThumbnailUtils.
     */
    public static Bitmap getThumbnailForImageUsingThumbnailUtils(File file, Size preferredSize, boolean hasTransparency) {
        Bitmap bitmap = decodeSampledBitmap(file, preferredSize, hasTransparency);
        // A bitmap that already fits is returned as it is.
        if (bitmap == null || (bitmap.getWidth() <= preferredSize.getWidth() && bitmap.getHeight() <= preferredSize.getHeight())) {
            return bitmap;
        }
        Size size = getScaledSizeForBitmap(bitmap, preferredSize);
        // The target size has the bitmap's own aspect ratio, so extractThumbnail's centre crop
        // removes at most rounding; OPTIONS_RECYCLE_INPUT recycles the sampled bitmap.
        return ThumbnailUtils.extractThumbnail(bitmap, size.getWidth(), size.getHeight(), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    private static Bitmap loadBitmap(Context context, File file, boolean isImageFile, Size preferredSize, boolean hasTransparency, boolean shallDoExifRotate) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            String path = file.getAbsolutePath();
            Bitmap bitmap;
            // isImageFile forces image decoding for names the extension test would not match, such
            // as editor assets with other extensions.
            if (isImageFile || isImageFileName(path)) {
                bitmap = decodeSampledBitmap(file, preferredSize, hasTransparency);
                if (bitmap != null && shallDoExifRotate) {
                    // Rotation comes after decoding, so the final fit below uses the rotated width
                    // and height.
                    bitmap = rotateBitmapAsPerExif(bitmap, path);
                }
            } else if (isVideoFileName(path)) {
                bitmap = new VideoThumbnailOptions(file).getThumbnailAtPercent(10);
            } else if (isAudioFileName(path)) {
                bitmap = getEmbeddedPictureOfAudio(path);
            } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                bitmap = getIconOfApk(context, path);
            } else {
                return null;
            }
            // Only scales down here; a bitmap smaller than the bounds is kept at its size.
            if (bitmap != null && (bitmap.getWidth() > preferredSize.getWidth() || bitmap.getHeight() > preferredSize.getHeight())) {
                bitmap = resizeBitmapToPreferredSize(bitmap, preferredSize);
            }
            return bitmap;
        } catch (OutOfMemoryError error) {
            log("OutOfMemoryError loading " + file + " : " + error);
            return null;
        }
    }

    private static Bitmap decodeSampledBitmap(File file, Size preferredSize, boolean hasTransparency) {
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(path, options);
            // Bounds of zero or less mean BitmapFactory could not read the file as an image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }

            // Halve while the image is still at least the preferred size on one side, e.g. a
            // 4000 x 1000 image for 500 x 500 gets a sample size of 8
            int inSampleSize = 1;
            // After the loop each side divided by twice the sample size is below the bound, so
            // each decoded side is below twice the bound and loadBitmap scales the rest.
            while (options.outWidth / (inSampleSize * 2) >= preferredSize.getWidth()
                    || options.outHeight / (inSampleSize * 2) >= preferredSize.getHeight()) {
                inSampleSize *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // RGB_565 has no alpha channel, so it is used only when the caller says the image has
            // no transparency.
            options.inPreferredConfig = hasTransparency ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, options);
        } catch (RuntimeException unreadable) {
            // a file still being written, at either read: unreadable for now, as BitmapFactory's null on a device
            return null;
        }
    }

    private static Bitmap rotateBitmapAsPerExif(Bitmap bitmap, String path) {
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only pure rotations are applied; mirrored orientations and unknown values return the
            // bitmap unchanged.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            } else {
                return bitmap;
            }
        } catch (IOException e) {
            // Unreadable EXIF data leaves the bitmap unchanged.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The input is recycled only when a new bitmap was made, never the one being returned.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private static Bitmap getEmbeddedPictureOfAudio(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release failures are ignored so they cannot hide the result.
            try {
                retriever.release();
            } catch (Exception e) {
                // pass
            }
        }
    }

    private static Bitmap getIconOfApk(Context context, String path) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return null;
        }
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // The package is not installed, so the paths tell loadIcon where to read the archive's
        // resources.
        applicationInfo.sourceDir = path;
        applicationInfo.publicSourceDir = path;
        Drawable drawable = applicationInfo.loadIcon(packageManager);
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic sizes can be -1 for drawables without one; at least 1 px keeps createBitmap
        // from failing.
        int width = Math.max(drawable.getIntrinsicWidth(), 1), height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A square icon (64dp) in a colour for the kind of file, with its extension written on it.
     */
    public static Bitmap getDefaultIconFromExtension(Context context, File file) {
        // 64 dp in pixels, e.g. 128 at density 2.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        String path = file.getAbsolutePath();
        String extension = getExtension(file.getName()).toUpperCase(Locale.ENGLISH);

        int color;
        String label;
        if (file.isDirectory()) {
            color = 0xFFFFA000;
            label = "DIR";
        } else {
            if (isImageFileName(path)) {
                color = 0xFF43A047;
            } else if (isVideoFileName(path)) {
                color = 0xFFE53935;
            } else if (isAudioFileName(path)) {
                color = 0xFF8E24AA;
            } else {
                color = 0xFF546E7A;
            }
            // Labels longer than four letters are cut, so "TORRENT" becomes "TORR"; a file without
            // extension shows "FILE".
            label = extension.isEmpty() ? "FILE" : (extension.length() > 4 ? extension.substring(0, 4) : extension);
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRoundRect(new RectF(0, 0, size, size), size / 8f, size / 8f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 4f);
        paint.setFakeBoldText(true);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the text vertically.
        canvas.drawText(label, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    // ----- sizes -----

    public static Size getSizeOfImageFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // An unreadable file gives -1 x -1, as BitmapFactory sets the bounds to -1 on failure.
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Largest size with the aspect ratio of the bitmap that fits inside maxSize.
     */
    public static Size getScaledSizeForBitmap(Bitmap bitmap, Size maxSize) {
        return getScaledSizeForBitmap(Size.from(bitmap), maxSize);
    }

    public static Size getScaledSizeForBitmap(Size size, Size maxSize) {
        double scale = getScaleFactorForDesiredSize(size.getWidth(), size.getHeight(), maxSize);
        // The factor may be above 1, so a small size grows to touch the bounds.
        return new Size(size.getWidth() * scale, size.getHeight() * scale);
    }

    /**
     * Factor that makes width x height fit inside desiredSize, e.g. 2000 x 1000 for 1000 x 1000
     * gives 0.5.
     */
    public static double getScaleFactorForDesiredSize(int width, int height, Size desiredSize) {
        return Math.min(desiredSize.getWidth() / (double) width, desiredSize.getHeight() / (double) height);
    }

    /**
     * Scales the bitmap up or down to the largest size that fits inside preferredSize, keeping its
     * aspect ratio. The same bitmap is returned when it already has that size.
     */
    public static Bitmap resizeBitmapToPreferredSize(Bitmap bitmap, Size preferredSize) {
        if (bitmap == null) {
            return null;
        }
        Size size = getScaledSizeForBitmap(bitmap, preferredSize);
        // Returning the same instance tells the caller no new bitmap was made.
        if (size.getWidth() == bitmap.getWidth() && size.getHeight() == bitmap.getHeight()) {
            return bitmap;
        }
        // At least 1 px per side, since a very thin bitmap can scale to 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(size.getWidth(), 1), Math.max(size.getHeight(), 1), true);
    }

    // ----- file names -----

    /**
     * "editor.png" becomes "editor.mtmi"; a name without extension gets ".mtmi" appended.
     */
    public static String changeFileExtensionToEditorAsset(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // This also covers a dot only in a folder name: "my.dir/file" becomes "my.dir/file.mtmi".
        if (dotIndex <= fileName.lastIndexOf('/')) {
            return fileName + "." + EDITOR_ASSET_EXTENSION;
        }
        return fileName.substring(0, dotIndex + 1) + EDITOR_ASSET_EXTENSION;
    }

    public static boolean isGifFile(String path) {
        // getExtension lowercases, so "GIF" matches too.
        return "gif".equals(getExtension(path));
    }

    public static boolean isWebpFile(String path) {
        return "webp".equals(getExtension(path));
    }

    private static boolean isImageFileName(String path) {
        String extension = getExtension(path);
        return extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("bmp")
                || extension.equals("gif") || extension.equals("webp") || extension.equals(EDITOR_ASSET_EXTENSION);
    }

    private static boolean isVideoFileName(String path) {
        String extension = getExtension(path);
        return extension.equals("mp4") || extension.equals("3gp") || extension.equals("mkv") || extension.equals("webm");
    }

    private static boolean isAudioFileName(String path) {
        String extension = getExtension(path);
        return extension.equals("mp3") || extension.equals("m4a") || extension.equals("aac") || extension.equals("ogg");
    }

    private static String getExtension(String path) {
        int dotIndex = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, so there is no extension; "photo."
        // gives an empty one.
        if (dotIndex < 0 || dotIndex < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dotIndex + 1).toLowerCase(Locale.ENGLISH);
    }

    private static void log(String message) {
        FbbUtils.log("FileIconLoader", message);
    }

    public interface OnFileIconLoaderListener {
        void onFileIconLoadingComplete(Bitmap bitmap);

        void onFileIconLoadingError();
    }

    /**
     * Asked on the main thread before loading whether the image is to be turned as per its EXIF
     * orientation.
     */
    public interface OnFileIconLoaderWithExifRotateListener extends OnFileIconLoaderListener {
        boolean shallDoExifRotate();
    }

    /**
     * Bounds for the loaded bitmaps; the bitmap fits inside, keeping its aspect ratio.
     */
    public static class THUMBNAIL_SIZE {
        public static final Size LOW = new Size(160, 160);
        public static final Size MEDIUM = new Size(320, 320);
        public static final Size GOOD = new Size(480, 480);
        public static final Size HIGH = new Size(1024, 1024);
        public static final Size VERY_HIGH = new Size(2048, 2048);
        /**
         * The size the short getBitmapIcon overload uses.
         */
        public static final Size DEFAULT = GOOD;

        public static final Size PX_200 = new Size(200, 200);
        public static final Size PX_300 = new Size(300, 300);
        public static final Size PX_400 = new Size(400, 400);
        public static final Size PX_512 = new Size(512, 512);
        public static final Size PX_768 = new Size(768, 768);
        public static final Size PX_1024 = new Size(1024, 1024);
        public static final Size PX_1080 = new Size(1080, 1080);
        public static final Size PX_1200 = new Size(1200, 1200);
    }
}
