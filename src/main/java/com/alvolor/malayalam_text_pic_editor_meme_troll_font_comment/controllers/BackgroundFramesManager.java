/*
 * Keeps one shared in-memory list of background frame categories in step with shared preferences,
 * bundled assets and a server endpoint. getInstance builds a single instance. Its constructor
 * fills the list from the cached JSON, seeding that cache from the asset configuration.json on
 * first run, and extracts frame files from assets when their directory is empty.
 * getLatestBackgroundFrameDataFromServerIfRequired returns the cached list if the last server
 * check is within 24 hours. Otherwise it calls getAllBackgroundFramesDataFromServer, whose
 * callback rewrites the cache, the list, the check timestamp and the stored version. Callers get
 * results through GetAllBackgroundFramesDataListener.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrameCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFramesManager implements FbbLogger {
    /**
     * Created lazily by getInstance and returned on every later call; the context given on later
     * calls is ignored.
     */
    public static BackgroundFramesManager sharedInstance;

    public Context applicationContext;

    /**
     * The same list object for the manager's lifetime: server refreshes clear and refill it rather
     * than replace it, so references taken from getBackgroundFrameCategories see those changes.
     */
    ArrayList<BackgroundFrameCategory> backgroundFrameCategories;

    /**
     * Set true once a server response has been parsed; nothing in this class sets it back to
     * false.
     */
    public static boolean isDataLoadedFromServerOnce = false;

    public ArrayList<BackgroundFrameCategory> getBackgroundFrameCategories() {
        return backgroundFrameCategories;
    }

    private BackgroundFramesManager(Context context) {
        // An Activity is swapped for its application context so the long-lived singleton does not
        // hold the activity; other contexts are stored as given.
        this.applicationContext = (context instanceof Activity) ? context.getApplicationContext() : context;
        this.backgroundFrameCategories = new ArrayList<>();
        // Filled from the cached JSON, so the list is usable before any server call finishes.
        this.backgroundFrameCategories.addAll(getBackgroundFramesFromSharedPrefs());
        initializeDirectoryAndDataIfRequired();
    }

    protected boolean initializeDirectoryAndDataIfRequired() {
        // File.list() gives null when the directory is missing or unreadable, so null and empty
        // both trigger extraction; returns true only when extraction ran.
        String[] filesList = FbbFileSystem.getBackgroundFramesDirectory().list();
        if (filesList == null || filesList.length == 0) {
            FbbFileSystem.extractBackgroundFramesFromAssets(applicationContext);
            return true;
        }
        return false;
    }

    public static BackgroundFramesManager getInstance(Context context) {
        if (BackgroundFramesManager.sharedInstance != null) return BackgroundFramesManager.sharedInstance;
        return BackgroundFramesManager.sharedInstance = new BackgroundFramesManager(context);
    }

    /**
     * Linear scan returning the first category whose id matches, or null when none does, so
     * callers must check for null.
     */
    public BackgroundFrameCategory getBackgroundFrameCategory(long categoryId) {
        for (BackgroundFrameCategory category : this.backgroundFrameCategories) {
            if (category.getId() == categoryId)
                return category;
        }

        return null;
    }

    private ArrayList<BackgroundFrameCategory> getBackgroundFramesFromSharedPrefs() {
        String jsonFromSharedPrefs = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS, null);
        // On first run or after the value is cleared, seeds from the bundled asset file and saves
        // it, so later launches read preferences until a server response overwrites them.
        if (TextUtils.isEmpty(jsonFromSharedPrefs)) {
            jsonFromSharedPrefs = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "backgroundFrames" + File.separator + "configuration.json");
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS, jsonFromSharedPrefs);
        }

        try {
            return convertJsonArrayOfBackgroundFrameCategoryToArrayList(new JSONArray(jsonFromSharedPrefs));
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private ArrayList<BackgroundFrameCategory> convertJsonArrayOfBackgroundFrameCategoryToArrayList(JSONArray backgroundFrameCategoryJsonArray) {
        ArrayList<BackgroundFrameCategory> list = new ArrayList<>();
        for (int i = 0; i < backgroundFrameCategoryJsonArray.length(); i++) {
            // The try sits inside the loop, so a malformed element is logged and skipped while the
            // rest are kept; three elements with a bad second one give a two-item list.
            try {
                JSONObject object = backgroundFrameCategoryJsonArray.getJSONObject(i);
                BackgroundFrameCategory category = BackgroundFrameCategory.from(object);
                list.add(category);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void resetSyncDataTimeout() {
        // Removing the timestamp makes isLatestAppVersionDetailsCheckedAlready return false, so
        // the next non-forced request goes to the server.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_BACKGROUND_FRAMES_VERSION_LAST_CHECKED_AT);
    }

    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastCheckedTime = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_BACKGROUND_FRAMES_VERSION_LAST_CHECKED_AT, 0);
        // 0 is the default for a missing timestamp and means no check has been recorded.
        if (lastCheckedTime == 0) return false;
        Date currentDate = new Date();

        long diff = currentDate.getTime() - lastCheckedTime;
        // A check 10 hours ago gives 36,000,000 ms, within 86,400,000, so true; 25 hours ago gives
        // 90,000,000, so false. A clock moved backward gives a negative diff, which also returns
        // true.
        return diff <= Constants.VERSION_CHECK_DURATION;
    }

    /**
     * Starts the request and returns its task; results arrive only through the listener callbacks.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllBackgroundFramesDataFromServer(final GetAllBackgroundFramesDataListener listener) {
        FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject responseObject) {
                try {
                    ArrayList<BackgroundFrameCategory> list;
                    // getJSONArray throws if the key is missing or is not an array; that goes to
                    // the error callback without touching the cache or the timestamp.
                    JSONArray backgroundFrameCategoriesJsonArray = responseObject.getJSONArray("backgroundFrameCategories");

                    // Only a non-empty array replaces the cached JSON and the in-memory list; an
                    // empty one keeps the current data and returns a copy, so a blank response
                    // cannot wipe the categories.
                    if (backgroundFrameCategoriesJsonArray.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS, backgroundFrameCategoriesJsonArray.toString());
                        list = convertJsonArrayOfBackgroundFrameCategoryToArrayList(backgroundFrameCategoriesJsonArray);
                        backgroundFrameCategories.clear();
                        backgroundFrameCategories.addAll(list);
                    } else {
                        list = new ArrayList<>();
                        list.addAll(backgroundFrameCategories);
                    }

                    // Runs for both branches: the 24-hour window restarts, and the server's
                    // version is saved (1 if absent) for the next request's currentVersion.
                    isDataLoadedFromServerOnce = true;
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_BACKGROUND_FRAMES_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, responseObject.optLong("version", 1));

                    listener.onGetAllBackgroundFramesDataSuccessful(list);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllBackgroundFramesDataError(e.getMessage());
                }
            }

            @Override
            public void onApiRequestError(String message) {
                listener.onGetAllBackgroundFramesDataError(message);
            }

            @Override
            public void onApiRequestAlways(String message) {
                BackgroundFramesManager.this.log("onApiRequestAlways :" + message);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject configObject = new JSONObject();
                // Sends the device id and the version saved from the last response, which is 1
                // before any response.
                configObject.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                configObject.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                return configObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_BACKGROUND_FRAMES_DATA;
            }
        });

        return executeApiRequestAsyncTask;
    }

    public void getLatestBackgroundFrameDataFromServerIfRequired(boolean forceUpdate, GetAllBackgroundFramesDataListener listener) {
        if (!forceUpdate && isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestBackgroundFrameDataFromServer: Checked already true");
            // Hands over the live field itself, while the server path passes a separate list.
            listener.onGetAllBackgroundFramesDataSuccessful(this.backgroundFrameCategories);
        } else {
            getAllBackgroundFramesDataFromServer(listener);
        }
    }

    public interface GetAllBackgroundFramesDataListener {
        void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> backgroundFrameCategories);

        void onGetAllBackgroundFramesDataError(String errorMessage);
    }

    @Override
    public void log(String message) {
        // Tags messages with the runtime class's simple name.
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    @Override
    public void logError(String errorMessage) {
        FbbUtils.logError(getClass().getSimpleName(), errorMessage);
    }

    @Override
    public void logWarning(String warningMessage) {
        FbbUtils.logWarning(getClass().getSimpleName(), warningMessage);
    }

    private static class Constants {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int before it is widened to long.
         */
        public static final long VERSION_CHECK_DURATION = 24 * 60 * 60 * 1000; //24hrs
        public static final String LATEST_BACKGROUND_FRAMES_VERSION_LAST_CHECKED_AT = "LATEST_BACKGROUND_FRAMES_VERSION_LAST_CHECKED_AT";
        /**
         * Key names carry a background-frame prefix so they do not share keys with
         * ClipArtsManager's stored values.
         */
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "BACKGROUND_FRAME_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS";
        public static final String BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS = "BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS";
    }
}
