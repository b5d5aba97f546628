/*
 * Describes one downloadable template pack built from server JSON and manages its local folder: it
 * caches the thumbnail, downloads and unpacks the archive, and loads the per-template
 * configurations. Every file path comes from getWorkingFolder, so the display name decides where
 * icon.png, configuration.json, temp.zip and each Template's thumbnail are stored. The usual order
 * is downloadArchiveFromServerAndExtract, whose success callback unzips temp.zip into the folder,
 * then getTemplates, which reads configuration.json into Template objects that keep a
 * back-reference to this category. The templates list is built lazily and cached, and
 * loadTemplatesFromDisk empties and refills that same list.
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateCategory {
    long id;
    String displayName;
    String archiveToDownloadUrl;
    String thumbnailImageUrl;
    /**
     * Minimum number of entries the working folder must contain before isDownloaded reports true.
     */
    int numberOfItems;
    int orderByIndex;
    long sizeOfArchiveFile;
    /**
     * Null until first requested; filled from configuration.json by loadTemplatesFromDisk.
     */
    ArrayList<Template> templates;
    /**
     * Clip-art pack this template pack depends on, taken from the first entry of the JSON's
     * clipArtCategories.
     */
    ClipArtCategory clipArtCategory;
    BackgroundFrameCategory backgroundFrameCategory;
    ArrayList<TaggedImage> taggedImages;
    /**
     * Read by Template when building layers; when true, clip-art layers become image layers.
     */
    boolean isInstantTemplate = false;

    public boolean isInstantTemplate() {
        return isInstantTemplate;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getArchiveToDownloadUrl() {
        return archiveToDownloadUrl;
    }

    public long getSizeOfArchiveFileInBytes() {
        return sizeOfArchiveFile;
    }

    public long getSizeOfArchiveFilePlusDependenciesInBytes() {
        // Adds the size of each dependency not yet on disk. Example: a 5,000,000-byte archive, a
        // 2,000,000-byte frame pack not downloaded and a downloaded clip-art pack give 7,000,000.
        long totalSize = this.sizeOfArchiveFile;
        if (!backgroundFrameCategory.isDownloaded()) {
            totalSize += backgroundFrameCategory.getSizeOfArchiveFileInBytes();
        }
        if (!clipArtCategory.isDownloaded()) {
            totalSize += clipArtCategory.getSizeOfArchiveFileInBytes();
        }

        return totalSize;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public ClipArtCategory getClipArtCategory() {
        return clipArtCategory;
    }

    public BackgroundFrameCategory getBackgroundFrameCategory() {
        return backgroundFrameCategory;
    }

    public ArrayList<TaggedImage> getTaggedImages() {
        return taggedImages;
    }

    public TemplateCategory(long id, String displayName, boolean isInstantTemplate, int numberOfItems, int orderByIndex, String thumbnailImage, String archiveToDownloadUrl, long numberOfBytes,
                            ClipArtCategory clipArtCategory, BackgroundFrameCategory backgroundFrameCategory, ArrayList<TaggedImage> taggedImages) {
        this.id = id;
        this.displayName = displayName;
        this.isInstantTemplate = isInstantTemplate;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderByIndex;
        // The thumbnail path is always prefixed with the server root, so the JSON value must be a
        // path relative to that root.
        thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + thumbnailImage;
        // A path starting with "/" is taken as relative to the server root and prefixed; anything
        // else is kept as a complete URL.
        if (archiveToDownloadUrl.startsWith("/")) {
            this.archiveToDownloadUrl = FbbApi.ERP_TRIMMED_ROOT + archiveToDownloadUrl;
        } else {
            this.archiveToDownloadUrl = archiveToDownloadUrl;
        }
        sizeOfArchiveFile = numberOfBytes;
        this.clipArtCategory = clipArtCategory;
        this.backgroundFrameCategory = backgroundFrameCategory;
        this.taggedImages = taggedImages;
    }

    /**
     * Every key read with get* is required, and a missing one throws. "isInstantTemplate" is
     * optional and defaults to false.
     */
    public static TemplateCategory from(JSONObject jsonObject) throws JSONException {
        long id = jsonObject.getLong("id");
        String displayName = jsonObject.getString("displayName");
        int numberOfItems = jsonObject.getInt("numberOfItems");
        int orderByIndex = jsonObject.getInt("orderByIndex");
        String thumbnailImage = jsonObject.getString("thumbnailImageUrl");
        String archiveDownloadUrl = jsonObject.getString("archiveToDownloadUrl");
        JSONArray clipArtCategories = jsonObject.getJSONArray("clipArtCategories");
        // Only the first clip-art category is used; an empty array throws JSONException.
        ClipArtCategory clipArtCategory = ClipArtCategory.from(clipArtCategories.getJSONObject(0));
        JSONArray backgroundFrameCategories = jsonObject.getJSONArray("backgroundFrameCategories");
        // Likewise, only the first background frame category is used.
        BackgroundFrameCategory backgroundFrameCategory = BackgroundFrameCategory.from(backgroundFrameCategories.getJSONObject(0));
        ArrayList<TaggedImage> taggedImages = new ArrayList<>();
        // Both a missing key and an explicit JSON null give an empty tagged-image list.
        if (jsonObject.has("taggedImages") && !jsonObject.isNull("taggedImages")) {
            JSONArray taggedImagesJson = jsonObject.getJSONArray("taggedImages");
            for (int i = 0; i < taggedImagesJson.length(); i++) {
                // Each tagged image is parsed on its own, so one malformed entry is skipped
                // without losing the rest.
                try {
                    taggedImages.add(TaggedImage.from(taggedImagesJson.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean isInstantTemplate = jsonObject.optBoolean("isInstantTemplate", false);
        long sizeInBytes = jsonObject.getLong("sizeInBytes");
        return new TemplateCategory(id, displayName, isInstantTemplate, numberOfItems, orderByIndex, thumbnailImage, archiveDownloadUrl, sizeInBytes, clipArtCategory, backgroundFrameCategory, taggedImages);
    }

    public void createFilesAndFolders(Bitmap thumbnailBitmap) {
        FileOutputStream out = null;
        try {
            // Creates the folder even when there is no bitmap, so a download can write temp.zip
            // into it.
            getWorkingFolder().mkdirs();

            if (thumbnailBitmap != null) {
                File imageFile = getThumbnailImageFile();
                out = new FileOutputStream(imageFile.getAbsolutePath());
                // PNG ignores the quality argument, so the cached icon is stored without loss.
                thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file handle even if compress fails part way.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public boolean isDownloaded() {
        // Counts every entry in the folder, including icon.png, configuration.json and, while
        // present, temp.zip, against numberOfItems.
        return getWorkingFolder().exists() && getWorkingFolder().list().length >= numberOfItems;
    }

    public File getWorkingFolder() {
        // Spaces become underscores, so "Movie Dialogs" maps to a "Movie_Dialogs" folder inside
        // the templates directory; two categories whose names differ only by space versus
        // underscore share one folder.
        File directory = new File(FbbFileSystem.getTemplatesDirectory().getAbsolutePath(), displayName.replace(" ", "_"));
        return directory;
    }

    public File getThumbnailImageFile() {
        File workingFolder = getWorkingFolder();
        File imageFile = new File(workingFolder.getAbsolutePath(), "icon.png");
        return imageFile;
    }

    public File getConfigurationFile() {
        File workingFolder = getWorkingFolder();
        File imageFile = new File(workingFolder.getAbsolutePath(), "configuration.json");
        return imageFile;
    }

    public File getDownloadedArchiveFile() {
        File workingFolder = getWorkingFolder();
        File imageFile = new File(workingFolder.getAbsolutePath(), "temp.zip");
        return imageFile;
    }

    /**
     * Blocks on network or disk I/O, which is why getThumbnailAsync runs it on a pool thread.
     */
    public Bitmap getThumbnailSync(final Context context) {
        // On a cache miss the image is fetched and saved as icon.png, so later calls read the
        // local file.
        if (!getThumbnailImageFile().exists()) {
            try {
                Bitmap bitmap = NetworkImageLoader.getBitmapSync(thumbnailImageUrl);
                if (bitmap != null) {
                    createFilesAndFolders(bitmap);
                }
                // The freshly fetched bitmap is returned as downloaded, not reduced to the LOW
                // thumbnail size used for the cached file.
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                // A network failure is reported as null, which getThumbnailAsync turns into
                // onFileIconLoadingError.
                return null;
            }
        }
        return FileIconLoader.getBitmapIcon(context, getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
    }

    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context);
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
                // Once cancelled, the listener is not called at all.
                if (isCancelled()) return;
                if (bitmap != null) {
                    listener.onFileIconLoadingComplete(bitmap);
                } else {
                    listener.onFileIconLoadingError();
                }
            }
        };
        asyncTask.executeOnPreferredExecutor();
    }


    public void loadTemplatesFromDisk() {
        // The existing list is cleared rather than replaced, so callers holding the list from
        // getTemplates see the reload.
        if (templates == null) {
            templates = new ArrayList<>();
        } else {
            templates.clear();
        }
        try {
            JSONObject rootJsonObject = new JSONObject(FbbUtils.getJsonFromFile(getConfigurationFile()));
            // configuration.json is a single object keyed by template filename, and each value is
            // that template's configuration.
            JSONArray jsonArray = rootJsonObject.names();
            for (int i = 0; i < jsonArray.length(); i++) {
                String filename = jsonArray.getString(i);
                JSONObject configuration = rootJsonObject.getJSONObject(filename);
                Template template = new Template(filename, configuration, this);
                templates.add(template);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Template> getTemplates() {
        if (templates == null) {
            templates = new ArrayList<>();
            // Before download this returns an empty list and caches it, so templates downloaded
            // later appear only after loadTemplatesFromDisk runs.
            if (isDownloaded()) loadTemplatesFromDisk();
        }
        return templates;
    }

    public Template getTemplate(String filename) {
        if (templates == null) {
            // Unlike getTemplates, this reads from disk without checking isDownloaded; a missing
            // file just leaves the list empty.
            loadTemplatesFromDisk();
        }
        Template foundTemplate = null;
        // A linear search by exact filename; null is returned when nothing matches.
        for (Template template : templates) {
            if (template.getFilename().equals(filename)) {
                foundTemplate = template;
                break;
            }
        }
        return foundTemplate;
    }


    public FbbApi.DownloadFileAsyncTask downloadArchiveFromServerAndExtract(final DownloadAndExtractArchiveListener listener) {
        // The folder must exist first because the archive is saved as temp.zip inside it.
        getWorkingFolder().mkdirs();
        // Returns the download task created by FbbApi so the caller can keep a handle on it.
        return FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {
                TemplateCategory.log("onBeforeStart");
            }

            @Override
            public String getDownloadUrl() {
                TemplateCategory.log("getDownloadUrl" + getArchiveToDownloadUrl());
                return getArchiveToDownloadUrl();
            }

            @Override
            public String getFilePathToSave() {
                TemplateCategory.log("getFilePathToSave");
                return getDownloadedArchiveFile().getAbsolutePath();
            }

            @Override
            public void onDownloadProgress(int progress) {
                TemplateCategory.log("onDownloadProgress : " + progress);
                // Progress values pass through to the caller unchanged.
                listener.onDownloadAndExtractArchiveProgress(progress);
            }

            @Override
            public void onDownloadSuccessful() {
                TemplateCategory.log("onDownloadSuccessful : ");
                // The listener reports success only when extraction succeeds.
                if (extractDownloadedArchiveFile()) {
                    listener.onDownloadAndExtractArchiveSuccess();
                } else {
                    listener.onDownloadAndExtractArchiveError("Failed to extract downloaded archive");
                }
            }

            @Override
            public int getFileLengthInBytes() {
                // The expected length comes from the server-reported archive size, cast from long
                // to int.
                return (int) sizeOfArchiveFile;
            }

            @Override
            public void onDownloadFailed(String errorMessage) {
                TemplateCategory.log("onDownloadFailed : " + errorMessage);
                // Download failures reach the same error callback as extraction failures, carrying
                // the downloader's message.
                listener.onDownloadAndExtractArchiveError(errorMessage);
            }

            @Override
            public void onDownloadAlways(String responseBody) {
                TemplateCategory.log("onDownloadAlways : " + responseBody);
            }
        });
    }

    public interface DownloadAndExtractArchiveListener {
        void onDownloadAndExtractArchiveSuccess();

        void onDownloadAndExtractArchiveError(String errorMessage);

        void onDownloadAndExtractArchiveProgress(int progress);
    }

    @Override
    public boolean equals(Object otherObj) {
        if (otherObj instanceof TemplateCategory) {
            // Equality rests on the id alone, so two objects with the same id but different names
            // or URLs are equal.
            TemplateCategory clipArtCategory = (TemplateCategory) otherObj;
            return clipArtCategory.id == id;
        } else {
            log("TemplateCategory equals, this should not happen");
            throw new RuntimeException("TemplateCategory equals, this should not happen : " + this + ",, " + otherObj);
        }
    }

    @Override
    public String toString() {
        return id + " --- " + displayName + " --  -- " + archiveToDownloadUrl + " ,, " + numberOfItems + " ,, " + sizeOfArchiveFile;
    }

    public static void log(String s) {
        FbbUtils.log("TemplateCategory", s);
    }

    /**
     * Unzips temp.zip into the working folder and deletes the archive afterwards. It returns true
     * only when every entry has been read without an IOException.
     */
    public boolean extractDownloadedArchiveFile() {
        try {
            File workingFolder = getWorkingFolder();
            log("extractTemplatesFromZip : " + getDownloadedArchiveFile().getAbsolutePath());
            FileInputStream fileInputStream = new FileInputStream(getDownloadedArchiveFile());
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry zipEntry;
            // Entries are copied in chunks of at most 1024 bytes.
            byte[] buffer = new byte[1024];
            // The trailing separator stops a sibling folder that shares the prefix, such as
            // "Movie_Dialogs2", from passing the containment check below.
            String workingFolderCanonicalPath = workingFolder.getCanonicalPath() + File.separator;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String itemName = zipEntry.getName();
                log("extracting Item : " + workingFolder.getAbsolutePath() + File.separator + itemName);
                // Any entry whose name contains icon.png or configuration.json keeps its name,
                // because other code opens those names directly; every other entry is renamed to
                // the editor-asset extension.
                if (!itemName.contains("icon.png") && !itemName.contains("configuration.json")) {
                    itemName = FileIconLoader.changeFileExtensionToEditorAsset(itemName);
                    log("extracting Item by changing name : " + workingFolder.getAbsolutePath() + File.separator + itemName);
                } else {
                    log(" ,,,,, not changing name : " + workingFolder.getAbsolutePath() + File.separator + itemName);
                }

                // skip entries whose path would resolve outside the working folder
                File destinationFile = new File(workingFolder.getAbsolutePath() + File.separator + itemName);
                // The check uses the renamed path, the same path the stream below writes to.
                if (!destinationFile.getCanonicalPath().startsWith(workingFolderCanonicalPath)) {
                    zipInputStream.closeEntry();
                    continue;
                }

                // Only the entry's file is opened here; no parent folders are created, so the
                // archive's entries are expected to sit directly in the folder.
                FileOutputStream destinationOutputStream = new FileOutputStream(workingFolder.getAbsolutePath() + File.separator + itemName);

                int count;
                while ((count = zipInputStream.read(buffer)) != -1) {
                    destinationOutputStream.write(buffer, 0, count);
                }

                destinationOutputStream.close();
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            // The archive is deleted only after every entry has been written; an IOException
            // returns false earlier and leaves temp.zip in place.
            getDownloadedArchiveFile().delete();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public long getId() {
        return id;
    }
}
