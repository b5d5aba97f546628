/*
 * Manages the clip art categories in the same way: one lazily created instance holds a list that
 * is filled from cached JSON, seeded on first run from the bundled clip-art configuration.json.
 * The constructor also extracts clip art files from assets when their directory is empty.
 * getLatestClipArtDataFromServerIfRequired answers from memory while the last server check is
 * under 3 hours old. Otherwise getAllClipArtsDataFromServer fetches, saves and swaps in fresh
 * categories, stamps the check time and stores the server version. Results reach callers only
 * through GetAllClipArtsDataListener.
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
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtsManager implements FbbLogger {
    /**
     * Built by the first getInstance call; every later call returns it and ignores its context
     * argument.
     */
    public static ClipArtsManager sharedInstance;

    public Context applicationContext;

    /**
     * Never reassigned: a refresh clears and refills it, so lists returned earlier by
     * getClipArtCategories reflect the refresh.
     */
    ArrayList<ClipArtCategory> clipArtCategories;

    public ArrayList<ClipArtCategory> getClipArtCategories() {
        return clipArtCategories;
    }

    /**
     * Becomes true after the first parsed server response and is not set back to false here.
     */
    public static boolean isDataLoadedFromServerOnce = false;

    private ClipArtsManager(Context context) {
        // Holds the application context instead of an Activity so the singleton does not keep a
        // finished screen alive.
        this.applicationContext = (context instanceof Activity) ? context.getApplicationContext() : context;
        this.clipArtCategories = new ArrayList<>();
        this.clipArtCategories.addAll(getClipArtsFromSharedPrefs());
        // Runs after the categories are read; returns true only if files were extracted.
        initializeDirectoryAndDataIfRequired();
    }

    protected boolean initializeDirectoryAndDataIfRequired() {
        // A null result (missing or unreadable directory) and an empty listing both lead to
        // extraction from assets.
        String[] filesList = FbbFileSystem.getClipArtsDirectory().list();
        if (filesList == null || filesList.length == 0) {
            FbbFileSystem.extractClipArtsFromAssets(applicationContext);
            return true;
        }
        return false;
    }

    public static ClipArtsManager getInstance(Context context) {
        if (ClipArtsManager.sharedInstance != null) return ClipArtsManager.sharedInstance;
        return ClipArtsManager.sharedInstance = new ClipArtsManager(context);
    }

    /**
     * Returns the first category with a matching id, or null if none matches.
     */
    public ClipArtCategory getClipArtCategory(long categoryId) {
        for (ClipArtCategory category : this.clipArtCategories) {
            if (category.getId() == categoryId)
                return category;
        }

        return null;
    }

    private ArrayList<ClipArtCategory> getClipArtsFromSharedPrefs() {
        String jsonFromSharedPrefs = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.CLIP_ART_CATEGORIES_JSON_SHARED_PREFS, null);
        // With nothing saved, the asset JSON is read and saved so that later starts use
        // preferences until the server supplies newer data.
        if (TextUtils.isEmpty(jsonFromSharedPrefs)) {
            jsonFromSharedPrefs = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "clipArts" + File.separator + "configuration.json");
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.CLIP_ART_CATEGORIES_JSON_SHARED_PREFS, jsonFromSharedPrefs);
        }

        try {
            return convertJsonArrayOfClipArtCategoryToArrayList(new JSONArray(jsonFromSharedPrefs));
        } catch (JSONException e) {
            // Malformed saved JSON gives an empty category list rather than crashing the
            // constructor.
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private ArrayList<ClipArtCategory> convertJsonArrayOfClipArtCategoryToArrayList(JSONArray backgroundFrameCategoryJsonArray) {
        ArrayList<ClipArtCategory> list = new ArrayList<>();
        for (int i = 0; i < backgroundFrameCategoryJsonArray.length(); i++) {
            // Each element is parsed in its own try, so one bad entry is skipped and the rest
            // still load.
            try {
                JSONObject object = backgroundFrameCategoryJsonArray.getJSONObject(i);
                ClipArtCategory category = ClipArtCategory.from(object);
                list.add(category);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void resetSyncDataTimeout() {
        // Clearing the timestamp forces the next non-forced request to reach the server.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT);
    }

    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastCheckedTime = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT, 0);
        // A missing timestamp reads as 0, meaning never checked, so a fetch is needed.
        if (lastCheckedTime == 0) return false;
        Date currentDate = new Date();

        long diff = currentDate.getTime() - lastCheckedTime;
        // A check 2 hours ago gives 7,200,000 ms, within 10,800,000, so true; 4 hours ago gives
        // 14,400,000, so false. A negative diff from a clock set back also counts as recent.
        return diff <= Constants.VERSION_CHECK_DURATION;
    }

    /**
     * Returns the running task; callers receive data or errors only through the listener.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllClipArtsDataFromServer(final GetAllClipArtsDataListener listener) {
        FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject responseObject) {
                try {
                    ArrayList<ClipArtCategory> list;
                    // A missing or non-array clipArtCategories key throws and goes to the error
                    // callback, leaving the cache and timestamp unchanged.
                    JSONArray clipArtCategoriesJsonArray = responseObject.getJSONArray("clipArtCategories");

                    // An empty array keeps the existing categories and sends a copy of them; only
                    // a non-empty one overwrites the saved JSON and the in-memory list.
                    if (clipArtCategoriesJsonArray.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.CLIP_ART_CATEGORIES_JSON_SHARED_PREFS, clipArtCategoriesJsonArray.toString());
                        list = convertJsonArrayOfClipArtCategoryToArrayList(clipArtCategoriesJsonArray);
                        clipArtCategories.clear();
                        clipArtCategories.addAll(list);
                    } else {
                        list = new ArrayList<>();
                        list.addAll(clipArtCategories);
                    }

                    // Both branches restart the 3-hour window and save the server version,
                    // defaulting to 1, for the next payload.
                    isDataLoadedFromServerOnce = true;
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, responseObject.optLong("version", 1));

                    listener.onGetAllClipArtsDataSuccessful(list);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllClipArtsDataError(e.getMessage());
                }
            }

            @Override
            public void onApiRequestError(String message) {
                listener.onGetAllClipArtsDataError(message);
            }

            @Override
            public void onApiRequestAlways(String message) {
                ClipArtsManager.this.log("onApiRequestAlways :" + message);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject configObject = new JSONObject();
                // The payload carries the device id and the last saved version, 1 before any
                // response.
                configObject.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                configObject.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                return configObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_CLIP_ARTS_DATA;
            }
        });

        return executeApiRequestAsyncTask;
    }

    public void getLatestClipArtDataFromServerIfRequired(GetAllClipArtsDataListener listener) {
        // Same as passing forceUpdate false: the server is contacted only when no check lies
        // within the last 3 hours.
        getLatestClipArtDataFromServerIfRequired(false, listener);
    }

    public void getLatestClipArtDataFromServerIfRequired(boolean forceUpdate, GetAllClipArtsDataListener listener) {
        if (!forceUpdate && isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestClipArtDataFromServer: Checked already true");
            // Passes the live list field, whereas the server path passes a separately built list.
            listener.onGetAllClipArtsDataSuccessful(this.clipArtCategories);
        } else {
            getAllClipArtsDataFromServer(listener);
        }
    }

    public interface GetAllClipArtsDataListener {
        void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> clipArtCategories);

        void onGetAllClipArtsDataError(String errorMessage);
    }

    @Override
    public void log(String message) {
        // Each log line is tagged with the runtime class's simple name.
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
         * 3 × 60 × 60 × 1000 = 10,800,000 ms, a shorter window than the background frames' 24
         * hours.
         */
        public static final long VERSION_CHECK_DURATION = 3 * 60 * 60 * 1000; // 3hrs
        public static final String LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT = "LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT";
        /**
         * Keys carry a clip-art prefix so they do not share keys with BackgroundFramesManager's
         * stored values.
         */
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "CLIP_ART_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS";
        public static final String CLIP_ART_CATEGORIES_JSON_SHARED_PREFS = "CLIP_ART_CATEGORIES_JSON_SHARED_PREFS";
    }
}
