/*
 * Models one downloadable clip-art category parsed from a server JSON record, and manages that
 * category's folder under the clip-arts directory. The path runs from from() through
 * downloadArchiveFromServerAndExtract, which saves a zip as temp.zip in the working folder, to
 * extractDownloadedArchiveFile, which unpacks it there and deletes the zip. After that,
 * loadClipArtsFromDisk turns the ".mtmi" files into ClipArt items. The thumbnail is fetched from
 * the network once, cached as icon.png, and read from disk on later calls. Every file path is
 * derived from displayName on each call, so downloaded content is found only while that name stays
 * the same.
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtCategory {

    /**
     * The only field equals compares.
     */
    long id;
    String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public String getArchiveToDownloadUrl() {
        return archiveToDownloadUrl;
    }

    public long getSizeOfArchiveFileInBytes() {
        return sizeOfArchiveFile;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    int numberOfItems;
    int orderByIndex;
    String thumbnailImageUrl;
    String archiveToDownloadUrl;
    long sizeOfArchiveFile;

    ArrayList<ClipArt> clipArts;

    public ClipArtCategory(long id, String displayName, int numberOfItems, int orderByIndex, String thumbnailImageUrl, String archiveToDownloadUrl, long sizeOfArchiveFile) {
        this.id = id;
        this.displayName = displayName;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderByIndex;
        // The thumbnail path always gets the root prefix, while the archive path gets it only when
        // it starts with "/", so "/zips/a.zip" becomes the root plus "/zips/a.zip" and a full URL
        // is kept as given.
        this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + thumbnailImageUrl;
        if (archiveToDownloadUrl.startsWith("/"))
            this.archiveToDownloadUrl = FbbApi.ERP_TRIMMED_ROOT + archiveToDownloadUrl;
        else
            this.archiveToDownloadUrl = archiveToDownloadUrl;
        this.sizeOfArchiveFile = sizeOfArchiveFile;
    }

    /**
     * Every key must be present or getLong/getInt/getString throws JSONException; the JSON key
     * "sizeInBytes" feeds sizeOfArchiveFile.
     */
    public static ClipArtCategory from(JSONObject clipArtCategory) throws JSONException {
        return new ClipArtCategory(clipArtCategory.getLong("id"),
                clipArtCategory.getString("displayName"),
                clipArtCategory.getInt("numberOfItems"),
                clipArtCategory.getInt("orderByIndex"),
                clipArtCategory.getString("thumbnailImageUrl"),
                clipArtCategory.getString("archiveToDownloadUrl"),
                clipArtCategory.getLong("sizeInBytes"));
    }

    /**
     * Always creates the working folder; with a null thumbnail that is all it does, and otherwise
     * the bitmap is written to icon.png as PNG.
     */
    public void createFilesAndFolders(Bitmap thumbnail) {

        FileOutputStream out = null;
        try {
            getWorkingFolder().mkdirs();
            File imageFile;
            if (thumbnail != null) {
                imageFile = getThumbnailImageFile();
                out = new FileOutputStream(imageFile.getAbsolutePath());
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isDownloaded() {
        // Counts every entry in the folder, icon.png and a leftover temp.zip included, so with
        // numberOfItems 10, nine clip arts plus icon.png already report true.
        return (getWorkingFolder().exists() && (getWorkingFolder().list().length >=numberOfItems));
    }

    public File getWorkingFolder() {
        // Spaces become underscores, so "Cute Cats" maps to the folder "Cute_Cats".
        return new File(FbbFileSystem.getClipArtsDirectory().getAbsolutePath(), displayName.replace(" ", "_"));
    }

    public File getThumbnailImageFile() {
        File workingFolder = getWorkingFolder();
        return new File(workingFolder.getAbsolutePath(), "icon.png");
    }

    public File getDownloadedArchiveFile() {
        File workingFolder = getWorkingFolder();
        return new File(workingFolder.getAbsolutePath(), "temp.zip");
    }

    public FbbApi.DownloadFileAsyncTask downloadArchiveFromServerAndExtract(final DownloadAndExtractArchiveListener listener) {
        // The folder must exist before the download starts, because the zip is saved inside it as
        // temp.zip.
        getWorkingFolder().mkdirs();
        return FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {
                log("onBeforeStart");
            }

            @Override
            public String getDownloadUrl() {
                log("getDownloadUrl" + getArchiveToDownloadUrl());
                return getArchiveToDownloadUrl();

            }

            @Override
            public String getFilePathToSave() {
                log("getFilePathToSave");

                return getDownloadedArchiveFile().getAbsolutePath();
            }

            @Override
            public void onDownloadProgress(int progress) {
                log("onDownloadProgress : " + progress);
                // Progress is passed through to the caller's listener unchanged.
                listener.onDownloadAndExtractArchiveProgress(progress);
            }

            @Override
            public void onDownloadSuccessful() {
                log("onDownloadSuccessful : ");
                // Extraction runs on this callback before the listener hears of success. The
                // listener hears of an error when extractDownloadedArchiveFile returns false.
                if (ClipArtCategory.this.extractDownloadedArchiveFile()) {
                    listener.onDownloadAndExtractArchiveSuccess();
                } else {
                    listener.onDownloadAndExtractArchiveError("Extraction failed");
                }

            }

            @Override
            public int getFileLengthInBytes() {
                // The long size is narrowed to int, which keeps its value only up to
                // Integer.MAX_VALUE bytes.
                return (int) sizeOfArchiveFile;
            }

            @Override
            public void onDownloadFailed(String report) {
                log("onDownloadFailed : " + report);
                // Download failures reach the listener with the downloader's report, while
                // extraction failures are reported as "Extraction failed".
                listener.onDownloadAndExtractArchiveError(report);
            }

            @Override
            public void onDownloadAlways(String report) {
                log("onDownloadAlways : " + report);
            }
        });

    }

    /**
     * Blocks while it loads, so it must run off the main thread. A null network image is not
     * cached, so the next call tries the network again, and an IOException makes it return null.
     */
    public Bitmap getThumbnailSync(Context context) {
        if (!getThumbnailImageFile().exists()) {
            try {
                Bitmap image = NetworkImageLoader.getBitmapSync(thumbnailImageUrl);
                log("getThumbnailSync : " + thumbnailImageUrl + " , " + image);
                if (image != null) {
                    createFilesAndFolders(image);
                }
                return image;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            log("Getting getThumbnailSync for " + getThumbnailImageFile().getAbsolutePath());
            return FileIconLoader.getBitmapIcon(context, getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        }
        return null;
    }

    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Executor getPreferredExecutor() {
                // The shared thread-pool executor lets several thumbnail loads run at once.
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                super.cancel(true);
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                return getThumbnailSync(context);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A cancelled task calls neither listener method.
                if (isCancelled()) return;
                if (result != null) {
                    listener.onFileIconLoadingComplete(result);
                } else {
                    listener.onFileIconLoadingError();
                }
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Adds to the current list without clearing it, so each extra call appends every file again.
     */
    public void loadClipArtsFromDisk() {
        if (clipArts == null) {
            clipArts = new ArrayList<>();
        }
        String[] files = getWorkingFolder().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches ".mtmi" anywhere in the name, not only as the ending.
                return (name != null && name.contains(".mtmi"));
            }
        });

        for (String f : files) {
            ClipArt clipArt = new ClipArt(f, this);
            clipArts.add(clipArt);
        }
    }

    public ArrayList<ClipArt> getClipArts() {
        // The list is built only on first access; later calls return the same list even if the
        // folder has since changed.
        if (clipArts == null) {
            clipArts = new ArrayList<>();
            loadClipArtsFromDisk();
        }
        return clipArts;
    }

    /**
     * Looks for an exact file-name match and returns null when no clip art has that name.
     */
    public ClipArt getClipArt(String icon) {
        if (clipArts == null) {
            loadClipArtsFromDisk();
        }
        ClipArt matchingClipArt = null;
        for (ClipArt clipArt : clipArts) {
            if (clipArt.getFile().getName().equals(icon)) {
                matchingClipArt = clipArt;
                break;
            }
        }
        return matchingClipArt;
    }

    @Override
    public boolean equals(Object o) {
        // Two categories are equal when their ids match. Any other argument, null included, throws
        // RuntimeException instead of returning false.
        if (o instanceof ClipArtCategory) {
            ClipArtCategory other = (ClipArtCategory) o;
            return other.id == id;
        } else {
            String m = "ClipArtCategory equals, this should not happen";
            log(m);
            throw new RuntimeException(m + " : " + this + ",, " + o);
        }
    }

    @Override
    public String toString() {
        return id + " --- " + displayName + " --  -- " + archiveToDownloadUrl + " ,, " + numberOfItems + " ,, " + sizeOfArchiveFile;
    }

    public static void log(String s) {
        FbbUtils.log("ClipArtCategory", s);
    }

    /**
     * Reads temp.zip entry by entry and copies each one into the working folder through a
     * 1024-byte buffer.
     */
    public boolean extractDownloadedArchiveFile() {
        try {
            File outputFolder = this.getWorkingFolder();
            String filePath = getDownloadedArchiveFile().getAbsolutePath();
            log("extractClipArtsFromAssets : " + filePath);
            FileInputStream inputStream = new FileInputStream(this.getDownloadedArchiveFile());
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(
                    inputStream));
            ZipEntry zipEntry;
            int size;
            byte[] buffer = new byte[1024];
            // The trailing separator stops a sibling folder such as "Cats_extra" from passing the
            // prefix check against "Cats".
            String outputFolderPath = outputFolder.getCanonicalPath() + File.separator;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                String fileName = zipEntry.getName();
                // This path uses the raw entry name and only feeds the log line.
                String itemExtractionPath = outputFolder.getAbsolutePath() + File.separator + fileName;
                log("extracting Item : " + itemExtractionPath);
                // icon.png keeps its name so it stays the file getThumbnailImageFile points to;
                // every other name goes through FileIconLoader.changeFileExtensionToEditorAsset
                // before it is written.
                if (!fileName.equalsIgnoreCase("icon.png")) {
                    fileName = FileIconLoader.changeFileExtensionToEditorAsset(fileName);
                }
                File outputFile = new File(outputFolder.getAbsolutePath() + File.separator + fileName);
                // Skip entries that would be written outside the working folder
                if (!outputFile.getCanonicalPath().startsWith(outputFolderPath)) {
                    zipInputStream.closeEntry();
                    continue;
                }
                // Parent folders inside the archive are not created, so an entry in a subfolder
                // throws here and the method returns false.
                FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                while ((size = zipInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, size);
                }
                fileOutputStream.close();
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            // The zip is deleted only after every entry is read; on failure temp.zip stays in the
            // folder.
            getDownloadedArchiveFile().delete();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any IOException ends extraction here, and files written before it stay on disk.
        return false;
    }

    /**
     * Progress comes from the download; success arrives only after extraction ends; errors carry
     * either the download report or "Extraction failed".
     */
    public interface DownloadAndExtractArchiveListener {
        void onDownloadAndExtractArchiveSuccess();

        void onDownloadAndExtractArchiveError(String error);

        void onDownloadAndExtractArchiveProgress(int percent);
    }

    public long getId() {
        return id;
    }
}
