/*
 * Walks a storage root recursively and reports, through the listener, each folder that directly
 * holds at least one file with a wanted extension. Each such folder is reported as its path paired
 * with the names of all its entries. The two start methods choose main or external storage, and
 * cancelRunning sets a flag that the walk checks on entering each folder. It then throws
 * InterruptedException, which unwinds to the start method and is reported as onCancelled. Folders
 * containing ".nomedia", and hidden folders, are skipped together with everything below them.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import android.content.Context;

import com.alvolor.boilerplate.utils.DeviceStorageType;
import com.alvolor.boilerplate.utils.FbbUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilesAndFoldersLoader {
    /**
     * Checked at the start of every folder visit; once true, the walk cannot be restarted on this
     * instance.
     */
    public boolean isCancelled = false;
    /**
     * Extensions without the dot, compared case-sensitively, so "jpg" does not match "photo.JPG".
     */
    List<String> extensionsToFilter;
    private Context context;
    private FileFilter fileFilter;
    private FilesAndFoldersLoaderListener parentListener;

    public FilesAndFoldersLoader(Context context, List<String> extensionsToFilter,
                                 FilesAndFoldersLoaderListener parentListener) {
        this.context = context;
        this.fileFilter = fileFilter;
        this.extensionsToFilter = extensionsToFilter;
        this.parentListener = parentListener;
        this.isCancelled = false;
    }

    /**
     * Runs synchronously on the calling thread until the whole tree has been walked or the walk is
     * cancelled.
     */
    public void startLoadingFilesFromExternalStorage() {
        try {
            getAllFilesInFolder_New(DeviceStorageType.MAIN_STORAGE.getRootFileObject(),
                    DeviceStorageType.MAIN_STORAGE.getRootFileObject().getAbsolutePath());
        } catch (InterruptedException e) {
            log("InterruptedException called startLoadingFilesFromExternalStorage");
            parentListener.onCancelled();
        }
    }

    public void startLoadingFilesFromSecondaryStorage() {
        try {
            getAllFilesInFolder_New(DeviceStorageType.EXTERNAL_STORAGE.getRootFileObject(),
                    DeviceStorageType.EXTERNAL_STORAGE.getRootFileObject().getAbsolutePath());
        } catch (InterruptedException e) {
            log("InterruptedException called startLoadingFilesFromSecondaryStorage");
            parentListener.onCancelled();
        }
    }

    public void cancelRunning() {
        if (isCancelled)
            return;
        isCancelled = true;
    }

    /**
     * Recurses into subfolders whether or not this folder matches. The returned entry is not used
     * by callers, and the report goes through postOnSingleFolderLoadingComplete.
     */
    private MapEntry<String, String[]> getAllFilesInFolder_New(final File rootFolderFile, final String rootFolderFilePath)
            throws InterruptedException {
        if (isCancelled)
            throw new InterruptedException();

        String folderFiles[] = rootFolderFile.list();
        if (folderFiles == null)
            return null;

        int length = folderFiles.length;
        String parent = rootFolderFile.getAbsolutePath();
        if (folderFiles == null || folderFiles.length <= 0) {
            return null;
        }

        for (String filename : folderFiles) {
            // The check runs before recursion, so a ".nomedia" folder hides its whole subtree.
            if (filename.equalsIgnoreCase(".nomedia")) {
                return null;
            }
        }

        //if no matching files found, don't add this folder
        boolean matchingFilesFound = false;
        for (String filename : folderFiles) {
            String path = parent + File.separator + filename;
            File folderFile = new File(path);

            if (folderFile.isDirectory()) {
                if (!FbbUtils.isFolderHidden(folderFile)) {
                    getAllFilesInFolder_New(folderFile, folderFile.getAbsolutePath());
                }

            } else {
                // Once one match is found, later files skip the extension check, but subfolders
                // are still visited.
                if(!matchingFilesFound){
                    //extract the file extension out of the filepath and compare down here
                    if (filename.lastIndexOf('.') != -1) {
                        int lastIndex = filename.lastIndexOf('.');
                        String fileExtension = filename.substring(lastIndex + 1);
                        if (extensionsToFilter.contains(fileExtension)) {
                            matchingFilesFound = true;
                        }
                    }
                }
            }
        }

        if (!matchingFilesFound) {
            return null;
        }

        MapEntry<String, String[]> entry = new MapEntry<>();

        entry.setKey(rootFolderFilePath);
        // The value lists every name in the folder, including subfolders and non-matching files,
        // so the listener must filter again.
        entry.setValue(folderFiles);

        postOnSingleFolderLoadingComplete(entry);

        return entry;
    }

    private void postOnSingleFolderLoadingComplete(final MapEntry<String, String[]> entry) {
        if (entry == null)
            return;
        if (entry.getValue().length > 0)
            parentListener.onSingleFolderLoadingComplete(entry);
    }

    /**
     * Returns the accepted entries of f that are not directories, without recursing.
     */
    public static ArrayList<File> getAllFilesInFolder(final File f,
                                                      FileFilter fileFilter) {
        File[] allFiles = f.listFiles(fileFilter);
        ArrayList<File> filteredFiles = new ArrayList<File>();
        for (File file :
                allFiles) {
            if (!file.isDirectory()) {
                filteredFiles.add(file);
            }

        }
        return filteredFiles;
    }

    /**
     * Logs to a text file.
     */
    private static void logToTextFile(String str) {
        FbbUtils.logToTextFile("FilesAndFoldersLoader", str);
    }

    /**
     * Logs to shell.
     */
    private void log(String str) {
        FbbUtils.log(getClass().getSimpleName(), str);
    }

    public interface FilesAndFoldersLoaderListener {
        void onAllFoldersLoadingComplete(HashMap<String, ArrayList<File>> mapOfAllFolders);

        void onSingleFolderLoadingComplete(MapEntry<String, String[]> folderNameToFolderImagesMap);

        void onCancelled();
    }
}
