/*
 * Describes a downloadable set of background frames and manages its local copy: the working
 * folder, a cached icon.png thumbnail, the temporary temp.zip and the frame files unpacked from
 * it. A category parsed with from carries server URLs; downloadArchiveFromServerAndExtract saves
 * the archive as temp.zip, and after a successful download extractDownloadedArchiveFile unpacks it
 * and deletes the zip. Afterwards isDownloaded compares the folder's entry count with
 * numberOfItems, and getBackgroundFrames lists the unpacked files as BackgroundFrame objects, read
 * once and cached in backgroundFrames. Every local path is derived from displayName, so a
 * different name means a different folder.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downloadable group of background frames, kept in a working folder named after displayName.
 */
public class BackgroundFrameCategory {
    long id;
    String displayName;
    int numberOfItems;
    int orderByIndex;
    String thumbnailImageUrl;
    String archiveToDownloadUrl;
    long sizeOfArchiveFile;
    /**
     * Null until first read; loadBackgroundFramesFromDisk creates it once and later refreshes
     * clear and refill the same list.
     */
    ArrayList<BackgroundFrame> backgroundFrames;

    public BackgroundFrameCategory(long id, String displayName, int numberOfItems, int orderByIndex, String thumbnailImageUrl, String archiveToDownloadUrl, long sizeOfArchiveFile) {
        this.id = id;
        this.displayName = displayName;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderByIndex;
        // The thumbnail path is always taken as relative to the API root, while the archive URL is
        // prefixed only when it starts with a slash: "/frames/a.zip" becomes the root plus that
        // path, and a full URL is kept unchanged.
        this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + thumbnailImageUrl;
        this.archiveToDownloadUrl = archiveToDownloadUrl.startsWith("/") ? FbbApi.ERP_TRIMMED_ROOT + archiveToDownloadUrl : archiveToDownloadUrl;
        this.sizeOfArchiveFile = sizeOfArchiveFile;
    }

    /**
     * Every key is required, and a missing or mistyped one throws JSONException. The server's
     * "sizeInBytes" becomes sizeOfArchiveFile.
     */
    public static BackgroundFrameCategory from(JSONObject jsonObject) throws JSONException {
        return new BackgroundFrameCategory(jsonObject.getLong("id"),
                jsonObject.getString("displayName"),
                jsonObject.getInt("numberOfItems"),
                jsonObject.getInt("orderByIndex"),
                jsonObject.getString("thumbnailImageUrl"),
                jsonObject.getString("archiveToDownloadUrl"),
                jsonObject.getLong("sizeInBytes"));
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public long getSizeOfArchiveFileInBytes() {
        return sizeOfArchiveFile;
    }

    /**
     * Counts every entry in the folder, icon.png included, against numberOfItems.
     */
    public boolean isDownloaded() {
        return getWorkingFolder().exists() && getWorkingFolder().list().length >= numberOfItems;
    }

    public File getWorkingFolder() {
        // Spaces in the display name become underscores, so "Love Frames" uses the folder
        // Love_Frames under the background frames directory. The folder is not created here.
        return new File(FbbFileSystem.getBackgroundFramesDirectory().getAbsolutePath(), displayName.replace(" ", "_"));
    }

    public File getThumbnailImageFile() {
        return new File(getWorkingFolder(), "icon.png");
    }

    public File getDownloadedArchiveFile() {
        return new File(getWorkingFolder(), "temp.zip");
    }

    /**
     * The folder is created even when there is no thumbnail; the PNG is written at full quality,
     * and a write failure is only logged, leaving the folder in place.
     */
    public void createFilesAndFolders(Bitmap thumbnail) {
        getWorkingFolder().mkdirs();
        if (thumbnail == null) return;
        try {
            FileOutputStream out = new FileOutputStream(getThumbnailImageFile());
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call fetches the thumbnail from the network and caches it as icon.png.
     */
    public Bitmap getThumbnailSync(Context context) {
        // A cached icon is decoded at the low thumbnail size, while a freshly downloaded image is
        // returned at the size it arrived in. Null comes back when the download fails or yields no
        // image, and then nothing is cached, so the next call tries the network again.
        if (getThumbnailImageFile().exists()) {
            return FileIconLoader.getBitmapIcon(context, getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        }
        try {
            Bitmap image = NetworkImageLoader.getBitmapSync(thumbnailImageUrl);
            if (image != null) createFilesAndFolders(image);
            return image;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs getThumbnailSync in the background, so the first call for a category may go to the
     * network; a null result reaches the listener as an error, and a cancelled task reports
     * nothing.
     */
    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                cancel(true);
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                return getThumbnailSync(context);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (isCancelled()) return;
                if (result != null) listener.onFileIconLoadingComplete(result);
                else listener.onFileIconLoadingError();
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Rebuilds the list from the ".mtmi" files of the working folder.
     */
    public void loadBackgroundFramesFromDisk() {
        // The existing list object is cleared and refilled, so callers already holding it from
        // getBackgroundFrames see the new contents.
        if (backgroundFrames == null) backgroundFrames = new ArrayList<>();
        backgroundFrames.clear();
        String[] files = getWorkingFolder().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Any name containing ".mtmi" passes, not only names ending in it; icon.png and
                // temp.zip are never listed.
                return name.contains(".mtmi");
            }
        });
        // A missing working folder makes list return null, which leaves the list empty.
        if (files == null) return;
        // File.list promises no order, so the frames follow whatever order the file system
        // returns.
        for (String f : files) {
            backgroundFrames.add(new BackgroundFrame(f, this));
        }
    }

    public ArrayList<BackgroundFrame> getBackgroundFrames() {
        // Only the first call reads the disk; files that appear later show up only after
        // loadBackgroundFramesFromDisk runs again.
        if (backgroundFrames == null) loadBackgroundFramesFromDisk();
        return backgroundFrames;
    }

    public FbbApi.DownloadFileAsyncTask downloadArchiveFromServerAndExtract(final DownloadAndExtractArchiveListener listener) {
        // The folder has to exist before the download so that temp.zip can be written inside it.
        getWorkingFolder().mkdirs();
        return FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {
                log("onBeforeStart");
            }

            @Override
            public String getDownloadUrl() {
                return archiveToDownloadUrl;
            }

            @Override
            public String getFilePathToSave() {
                return getDownloadedArchiveFile().getAbsolutePath();
            }

            @Override
            public void onDownloadProgress(int progress) {
                listener.onDownloadAndExtractArchiveProgress(progress);
            }

            @Override
            public void onDownloadSuccessful() {
                // A finished download counts as success only once the archive unpacks; an
                // extraction failure becomes an error with a fixed message.
                if (extractDownloadedArchiveFile()) listener.onDownloadAndExtractArchiveSuccess();
                else listener.onDownloadAndExtractArchiveError("Failed to extract archive");
            }

            @Override
            public int getFileLengthInBytes() {
                // The expected length is the server's sizeInBytes, cast to int.
                return (int) sizeOfArchiveFile;
            }

            @Override
            public void onDownloadFailed(String report) {
                log("onDownloadFailed : " + report);
                listener.onDownloadAndExtractArchiveError(report);
            }

            @Override
            public void onDownloadAlways(String report) {
                log("onDownloadAlways : " + report);
            }
        });
    }

    /**
     * Unpacks temp.zip into the working folder, giving every entry but icon.png the editor-asset
     * extension, then deletes temp.zip.
     */
    public boolean extractDownloadedArchiveFile() {
        try {
            File outputFolder = getWorkingFolder();
            // The trailing separator keeps the prefix test exact: with the folder Love_Frames, a
            // path inside Love_Frames2 does not start with "Love_Frames/" and is skipped.
            String outputFolderPath = outputFolder.getCanonicalPath() + File.separator;
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(getDownloadedArchiveFile())));
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];
            int size;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                // The comparison ignores case, so ICON.PNG also keeps its original name.
                if (!fileName.equalsIgnoreCase("icon.png")) {
                    fileName = FileIconLoader.changeFileExtensionToEditorAsset(fileName);
                }
                File outputFile = new File(outputFolder, fileName);
                // Directory entries, and entries whose resolved path lands outside the working
                // folder (for example a name starting with ../), are skipped without writing
                // anything.
                if (zipEntry.isDirectory() || !outputFile.getCanonicalPath().startsWith(outputFolderPath)) {
                    zipInputStream.closeEntry();
                    continue;
                }
                // A file that already has the same name is overwritten.
                FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                while ((size = zipInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, size);
                }
                fileOutputStream.close();
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            // temp.zip is deleted only after every entry has been read; on an IOException the
            // method returns false and the zip stays in the folder.
            getDownloadedArchiveFile().delete();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public interface DownloadAndExtractArchiveListener {
        void onDownloadAndExtractArchiveSuccess();

        void onDownloadAndExtractArchiveError(String error);

        void onDownloadAndExtractArchiveProgress(int percent);
    }

    @Override
    public String toString() {
        return id + " --- " + displayName + " ,, " + archiveToDownloadUrl + " ,, " + numberOfItems + " ,, " + sizeOfArchiveFile;
    }

    public static void log(String s) {
        FbbUtils.log("BackgroundFrameCategory", s);
    }
}
