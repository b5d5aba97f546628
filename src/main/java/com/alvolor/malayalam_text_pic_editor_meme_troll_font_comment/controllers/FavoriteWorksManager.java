/*
 * Keeps the device's favourite works in a database, reached through one shared instance, and links
 * that store to the server and to image files on disk. Reads go straight to the data source. An
 * empty result is the exception: it triggers a rebuild from image files already in the favourites
 * directory. Adding a trending work inserts its row first and then copies or re-encodes its image.
 * Deleting removes the image file first and drops the row only if that worked. The async variants
 * wrap the sync methods in AsyncTaskV2 and report through the listener interfaces. The server
 * toggle posts the wanted favourite flag with device identity fields and writes the returned count
 * back onto the TrendingWork.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.database.FavoriteWorksDataSource;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteWorksManager implements FbbLogger {

    /**
     * Set once by getInstance and then returned to every later caller, so the first caller's
     * context decides which application context is kept.
     */
    public static FavoriteWorksManager sharedInstance;

    public Context applicationContext;
    /**
     * Opened in the constructor and never closed here; every query and write in this class goes
     * through it.
     */
    public FavoriteWorksDataSource favoriteWorksDataSource = null;

    /**
     * Boxed so that null means the preference has not been read yet; see isBitmapRecyclingEnabled.
     */
    protected Boolean isBitmapRecyclingEnabled;

    private FavoriteWorksManager(Context context) {
        // An Activity is swapped for its application context so the long-lived singleton does not
        // keep a reference to a screen that may be destroyed.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        applicationContext = context;

        favoriteWorksDataSource = new FavoriteWorksDataSource(applicationContext);
        favoriteWorksDataSource.open();
    }

    /**
     * Creates the instance lazily on first call; once it exists, the context argument is ignored.
     */
    public static FavoriteWorksManager getInstance(Context context) {
        if (sharedInstance != null) {
            return sharedInstance;
        }
        sharedInstance = new FavoriteWorksManager(context);
        return sharedInstance;
    }

    public boolean isInFavorites(TrendingWork trendingWork) {
        return favoriteWorksDataSource.isInFavorites(trendingWork.getId());
    }

    public boolean isInFavorites(long trendingWorkId) {
        return favoriteWorksDataSource.isInFavorites(trendingWorkId);
    }

    public FavoriteWork getFavoriteWorkFromId(long id) {
        return favoriteWorksDataSource.getFavoriteWorkFromId(id);
    }

    /**
     * On an empty table, rows are rebuilt from image files on disk. The query runs again only if
     * at least one row was inserted, so an empty directory returns the original empty list without
     * a second query.
     */
    public ArrayList<FavoriteWork> getAllFavoriteWorks() {
        ArrayList<FavoriteWork> favoriteWorks = favoriteWorksDataSource.getAllFavoriteWorks();
        if (favoriteWorks.size() == 0) {
            int numberOfWorksInserted = doInsertExistingFavoriteWorksToDatabase();
            if (numberOfWorksInserted > 0) {
                favoriteWorks = favoriteWorksDataSource.getAllFavoriteWorks();
            }
        }
        return favoriteWorks;
    }

    /**
     * Returns how many rows it inserted. An exception from any file ends the loop and returns the
     * count so far, and rows inserted before the failure stay.
     */
    private int doInsertExistingFavoriteWorksToDatabase() {
        int cntToInsert = 0;
        try {
            log("getAllFavoriteWorks  size is zero");
            File favoriteWorksDirectory = FbbFileSystem.getFavoriteWorksDirectory();
            // listFiles returns null when the path is not a readable directory, and that is
            // handled the same as an empty folder.
            File files[] = favoriteWorksDirectory.listFiles();
            if (files == null || files.length == 0) {
                log("No files found to insert");
                return 0;
            }

            String uniqueId;
            File origFile;
            Size origSize;
            JSONObject fullImage;
            JSONObject thumbImage;
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file == null) {
                    continue;
                }
                if (file.isDirectory()) {
                    continue;
                }

                // The file name without its extension becomes the unique id. For example,
                // "abc123.jpg" is stored as "abc123", with URLs ending
                // "/getTrendingWorkImage/abc123/full" and "/getTrendingWorkImage/abc123/thumb".
                uniqueId = FbbUtils.getFileNameWithoutExtension(file);
                origFile = file;
                origSize = FileIconLoader.getSizeOfImageFile(origFile);

                fullImage = origSize.toJsonObject();
                fullImage.put("orientation", Orientation.from(origSize));
                fullImage.put("url", FbbApi.WEB_API_ROOT + "/getTrendingWorkImage/" + uniqueId + "/full");
                // The thumb entry takes its size from Size.asHalf of the original, but its
                // orientation is still computed from the original size.
                thumbImage = Size.asHalf(origSize).toJsonObject();
                thumbImage.put("orientation", Orientation.from(origSize));
                thumbImage.put("url", FbbApi.WEB_API_ROOT + "/getTrendingWorkImage/" + uniqueId + "/thumb");

                log("toInsert : " + uniqueId);
                favoriteWorksDataSource.insertFavoriteWorkForExistingImage(uniqueId, fullImage, thumbImage);
                cntToInsert++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cntToInsert;
    }

    public ArrayList<FavoriteWork> getFavoriteWorksInCache() {
        return favoriteWorksDataSource.getAllFavoriteWorks();
    }

    public FavoriteWork getFavoriteWorkFromCache(String uniqueId) {
        return favoriteWorksDataSource.getFavoriteWorkFromUniqueId(uniqueId);
    }

    /**
     * Each element must be an object with "uniqueId" and "numberOfFavorites". A missing key or
     * non-object element throws JSONException partway through, after earlier rows are already
     * updated. A null or empty array does nothing.
     */
    public void updateFavoriteWorkNumberOfFavorites(JSONArray tuples) throws JSONException {
        if (tuples == null || tuples.length() == 0) {
            return;
        }
        JSONObject tuple;
        for (int i = 0; i < tuples.length(); i++) {
            tuple = tuples.getJSONObject(i);
            updateFavoriteWorkNumberOfFavorites(tuple.getString("uniqueId"), tuple.getInt("numberOfFavorites"));
        }
    }

    public void updateFavoriteWorkNumberOfFavorites(String uniqueId, int numberOfFavorites) {
        favoriteWorksDataSource.updateNumberOfFavorites(uniqueId, numberOfFavorites);
    }

    /**
     * Sends the wanted state instead of flipping it locally; the TrendingWork's flag changes only
     * after the server answers with success.
     */
    public void toggleFavoriteStatusOfTrendingWorkInServer(final TrendingWork trendingWork, final boolean newSetAsFavorite, final ToggleFavoriteStatusOfTrendingWorkInServerListener listener) {
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject jsonResp) {
                log("onApiRequestDone : " + jsonResp);
                trendingWork.setIsAddedToFavorites(newSetAsFavorite);
                try {
                    // A response without "numberOfFavorites" still counts as success: the flag is
                    // set, the count keeps its old value, and the success callback runs.
                    int numberOfFavorites = jsonResp.getInt("numberOfFavorites");
                    trendingWork.setNumberOfFavorites(numberOfFavorites);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onToggleFavoriteStatusOfTrendingWorkInServerSuccessful();
            }

            @Override
            public void onApiRequestError(String errorMsg) {
                log("onApiRequestError : " + errorMsg);
                listener.onToggleFavoriteStatusOfTrendingWorkInServerFailed(errorMsg);
            }

            @Override
            public void onApiRequestAlways(String status) {
                log("onApiRequestAlways : " + status);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("setAsFavorite", newSetAsFavorite);
                // The work is identified by both its unique id and its numeric id, along with the
                // device fields read from UserRegistrationManager.
                jsonObject.put("trendingWorkUniqueId", trendingWork.getUniqueId());
                jsonObject.put("trendingWorkId", trendingWork.getId());
                jsonObject.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                jsonObject.put("deviceSecret", UserRegistrationManager.getInstance(applicationContext).getDeviceSecret());
                jsonObject.put("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));
                return jsonObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK;
            }
        });
    }

    /**
     * Returns either the new FavoriteWork or, for a null work, an error String; the async wrapper
     * tells the two apart by type.
     */
    public Object addTrendingWorkToFavoriteWorksSync(TrendingWork trendingWork) {
        if (trendingWork == null) {
            return "Error addTrendingWorkToFavoriteWork ";
        }

        // The row is inserted before any file work, so it exists even when the original file is
        // absent or the copy below fails.
        FavoriteWork newFavoriteWork = favoriteWorksDataSource.insertFavoriteWork(trendingWork);
        log("addTrendingWorkToFavoriteWorksSync from : " + trendingWork);
        log("addTrendingWorkToFavoriteWorksSync to : " + newFavoriteWork);
        // Image files are made only when the trending work's original file exists; otherwise the
        // favourite ends up with a row and no files from this method.
        if (trendingWork.getOriginalImageFile().exists()) {
            // GIFs are copied as files, which keeps every frame. An IOException during the copy is
            // printed, and the FavoriteWork is still returned as a success.
            if (trendingWork.isGif()) {
                newFavoriteWork.createFilesAndFolders(null);
                try {
                    FbbFileSystem.copyFile(trendingWork.getOriginalImageFile(), newFavoriteWork.getOriginalImageFile());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                log("createFilesAndFolders getOriginalImageFile not exist ");
                // Other images are loaded into a Bitmap on the calling thread, which is the
                // background thread when reached through the async variant.
                Bitmap originalImage = trendingWork.getOriginalImageSync(applicationContext);
                newFavoriteWork.createFilesAndFolders(originalImage);
            }
        }

        return newFavoriteWork;
    }

    public void addTrendingWorkToFavoriteWorksAsync(final TrendingWork trendingWork, final AddTrendingWorkToFavoriteWorksListener listener) {
        // A null work fails at once on the caller's thread, and no task is started.
        if (trendingWork == null) {
            listener.onAddTrendingWorkToFavoriteWorksFailed("Error addTrendingWorkToFavoriteWork  ");
            return;
        }

        AsyncTaskV2 task = new AsyncTaskV2<File, Integer, Object>() {

            @Override
            protected Object doInBackground(File... params) {
                return addTrendingWorkToFavoriteWorksSync(trendingWork);
            }

            @Override
            protected Executor getPreferredExecutor() {
                // Adds use THREAD_POOL_EXECUTOR, while deletes below use SERIAL_EXECUTOR.
                return THREAD_POOL_EXECUTOR;
            }

            @Override
            protected void onPostExecute(Object obj) {
                // A FavoriteWork means success. Any other non-null object is the error text from
                // the sync method, and null falls back to a fixed message.
                if (obj != null) {
                    if (obj instanceof FavoriteWork) { // success
                        FavoriteWork newFavoriteWork = (FavoriteWork) obj;
                        listener.onAddTrendingWorkToFavoriteWorksSuccessful(newFavoriteWork);
                    } else { // error
                        listener.onAddTrendingWorkToFavoriteWorksFailed(obj.toString());
                    }
                } else {
                    listener.onAddTrendingWorkToFavoriteWorksFailed("Error adding to favorite images ");
                }
            }

            @Override
            public void cancelAsyncTask(boolean allowMayInterruptIfRunning) {

            }
        };

        // doInBackground never reads its File parameters, so an empty array is passed.
        task.executeOnPreferredExecutor(new File[0]);
    }

    /**
     * If the file exists but cannot be deleted, the row is kept and false is returned. A missing
     * file still lets the row be removed, and the method returns true.
     */
    public boolean deleteSingleFavoriteWorkFromVaultSync(FavoriteWork favoriteWork) {
        File trendingWorkImage = favoriteWork.getOriginalImageFile();
        if (trendingWorkImage.exists()) {
            boolean deleted = trendingWorkImage.delete();
            if (!deleted) {
                return false;
            }
        }
        favoriteWorksDataSource.deleteFavoriteWork(favoriteWork);
        return true;
    }

    public void deleteSingleFavoriteWorkFromVaultAsync(final FavoriteWork favoriteWork, final DeleteSingleFavoriteWorkFromVaultListener listener) {
        AsyncTaskV2 task = new AsyncTaskV2<File, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(File... params) {
                return deleteSingleFavoriteWorkFromVaultSync(favoriteWork);
            }

            @Override
            protected Executor getPreferredExecutor() {
                // Serial execution makes deletes run one after another.
                return SERIAL_EXECUTOR;
            }

            @Override
            protected void onPostExecute(Boolean isDeleteSuccessful) {
                if (isDeleteSuccessful) {
                    listener.onFavoriteWorkDeleteSuccessful();
                } else {
                    listener.onFavoriteWorkDeleteError();
                }
            }

            @Override
            public void cancelAsyncTask(boolean allowMayInterruptIfRunning) {

            }
        };

        task.executeOnPreferredExecutor(new File[0]);
    }

    public boolean isBitmapRecyclingEnabled() {
        // The preference is read once and cached, defaulting to true when the key is absent; later
        // changes to the stored value are not seen by this instance.
        if (isBitmapRecyclingEnabled == null) {
            isBitmapRecyclingEnabled = FbbUtils.getBooleanFromSharedPreferences(applicationContext,
                    "isBitmapRecyclingEnabled", true);
        }
        return isBitmapRecyclingEnabled;
    }

    @Override
    public void log(String msg) {
        // Uses the runtime class's simple name as the log tag.
        FbbUtils.log(getClass().getSimpleName(), msg);
    }

    @Override
    public void logError(String msg) {
        FbbUtils.logError(getClass().getSimpleName(), msg);
    }

    @Override
    public void logWarning(String msg) {
        FbbUtils.logWarning(getClass().getSimpleName(), msg);
    }

    public interface AddTrendingWorkToFavoriteWorksListener {
        public void onAddTrendingWorkToFavoriteWorksSuccessful(FavoriteWork newFavoriteWork);

        public void onAddTrendingWorkToFavoriteWorksFailed(String failureMessage);
    }

    public interface DeleteSingleFavoriteWorkFromVaultListener {

        public void onFavoriteWorkDeleteSuccessful();

        public void onFavoriteWorkDeleteError();
    }

    public interface ToggleFavoriteStatusOfTrendingWorkInServerListener {
        void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful();

        void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMsg);
    }
}
