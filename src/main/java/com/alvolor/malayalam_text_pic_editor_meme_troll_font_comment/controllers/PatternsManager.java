/*
 * Keeps an in-memory list of pattern categories built from a JSON array held in shared
 * preferences. The array is seeded from a bundled assets file and replaced by server data. The
 * private constructor, reached only through getInstance, runs the asset extraction step and then
 * fills the cache, so the first caller gets a populated list.
 * getLatestPatternCategoriesFromServerIfRequired either returns the cache or calls the server,
 * based on a saved timestamp and a 24-hour window. A successful server reply overwrites the stored
 * JSON, rebuilds the cache, and records the check time and a version code that is sent back as
 * currentVersion on the next request.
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
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.PatternCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternsManager implements FbbLogger {


    /**
     * Shared-preferences key for the boolean read by extractFromAssetsIfRequired. While it reads
     * false, which is the default, each call deletes the patterns directory and extracts it again.
     */
    public static final String IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER = "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER";
    public Context applicationContext;
    /**
     * getPatternCategories and the listener callbacks hand out this same object.
     * initPatternCategoriesFromSharedPrefs clears and refills it in place, so existing holders of
     * the reference see the new contents.
     */
    ArrayList<PatternCategory> patternCategoriesCache = new ArrayList<>();

    private static class Constants {
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "PATTERNS_CURRENT_VERSION_CODE_SHARED_PREFS";

        public static final String PATTERNS_DATA_JSON_SHARED_PREFS = "PATTERNS_DATA_JSON_SHARED_PREFS";

        public static final String LATEST_PATTERNS_VERSION_LAST_CHECKED_AT = "LATEST_PATTERNS_VERSION_LAST_CHECKED_AT_1";
        /**
         * 86,400,000 ms. It is compared with the time elapsed since the
         * LATEST_PATTERNS_VERSION_LAST_CHECKED_AT timestamp.
         */
        public static final long VERSION_CHECK_DURATION = 1000 * 60 * 60 * 24; //24 hours
    }


    /**
     * Set by the first getInstance call and reused after that, so the context passed to later
     * calls is ignored.
     */
    public static PatternsManager sharedInstance;

    private PatternsManager(Context context) {
        // An Activity is replaced by its application context so that the long-lived singleton does
        // not keep the Activity.
        if (context instanceof Activity)
            applicationContext = context.getApplicationContext();
        else
            applicationContext = context;


        // Extraction runs before the cache is built, but the cache reads its JSON from preferences
        // or assets, not from the extracted directory.
        extractFromAssetsIfRequired();
        //Master Data for all patterns
        initPatternCategoriesFromSharedPrefs();
    }


    public static PatternsManager getInstance(Context context) {
        if (sharedInstance != null)
            return sharedInstance;
        sharedInstance = new PatternsManager(context);
        return sharedInstance;
    }

    /*
     * Clears the patterns directory and extracts the bundled patterns from assets
     * unless the extraction flag is already set; failures are ignored.
     * */
    public void extractFromAssetsIfRequired() {
        File cachedBackgroundPatternDirectory = FbbFileSystem.getBackgroundPatternsDirectory();


        try {
            boolean extractedFromErrorSoUserCanExtractItAgain = FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER, false);
            // Any exception, including one thrown during extraction, is swallowed, and this method
            // does not change the flag.
            if (!extractedFromErrorSoUserCanExtractItAgain) {
                cachedBackgroundPatternDirectory.delete();
                FbbFileSystem.extractBackgroundPatternsFromAssets(applicationContext);
            }
        } catch (Exception e) {

        }


    }

    public void initPatternCategoriesFromSharedPrefs() {
        if (patternCategoriesCache == null)
            patternCategoriesCache = new ArrayList<>();

        patternCategoriesCache.clear();
        // Stored JSON takes priority. A null or empty value falls back to the bundled
        // configuration.json, which is also saved so that later calls read it from preferences.
        String json = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.PATTERNS_DATA_JSON_SHARED_PREFS, null);
        if (TextUtils.isEmpty(json)) {
            json = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "patterns" + File.separator + "configuration.json");
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.PATTERNS_DATA_JSON_SHARED_PREFS, json);
        }


        try {
            // A malformed top-level array throws here, and the cache stays empty because it was
            // cleared above.
            JSONArray jsonArray = new JSONArray(json);
            ArrayList<PatternCategory> categories = convertJsonArrayOfPatternCategoriesToArrayList(jsonArray);
            patternCategoriesCache.addAll(categories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries that PatternCategory.from rejects are skipped one at a time. For example, a
     * 3-element array whose second element is not an object gives a 2-element list.
     */
    private ArrayList<PatternCategory> convertJsonArrayOfPatternCategoriesToArrayList(JSONArray jsonArray) {
        ArrayList<PatternCategory> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                PatternCategory patternCategory = PatternCategory.from(jsonArray.getJSONObject(i));
                list.add(patternCategory);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns the live cache, not a copy.
     */
    public ArrayList<PatternCategory> getPatternCategories() {
        return patternCategoriesCache;
    }


    /**
     * Linear search by id. If ids repeat, the first match wins, and null means no cached category
     * has that id.
     */
    public PatternCategory getPatternCategoryFromCache(long requestedCategoryId) {
        for (PatternCategory category : patternCategoriesCache) {
            if (category.getId() == requestedCategoryId)
                return category;
        }
        return null;
    }

    public interface GetAllPatternCategoriesListener {
        void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> categoryList);

        void onGetAllPatternCategoriesError(String error);
    }

    /**
     * With forceRefresh set, the request always goes to the server. Otherwise the listener gets
     * the cached list synchronously on the calling thread while the last check is within 24 hours.
     */
    public void getLatestPatternCategoriesFromServerIfRequired(boolean forceRefresh, final GetAllPatternCategoriesListener listener) {
        if (!forceRefresh && isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestPatternCategoriesFromServerIfRequired : Checked already true");
            listener.onGetAllPatternCategoriesSuccessful(patternCategoriesCache);
        } else {
            getAllPatternCategoriesFromServer(listener);
        }
    }

    /**
     * Removing the timestamp makes isLatestAppVersionDetailsCheckedAlready return false, so the
     * next non-forced request contacts the server.
     */
    public void resetSyncDataTimeout() {
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_PATTERNS_VERSION_LAST_CHECKED_AT);
    }


    /**
     * Example: checked at T and now T + 23 h gives 82,800,000 ms, which is at most 86,400,000, so
     * it returns true; at T + 25 h it returns false. A missing key reads as 0 and counts as never
     * checked.
     */
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastShownLatestVersionAvailableAt = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_PATTERNS_VERSION_LAST_CHECKED_AT, 0);
        if (lastShownLatestVersionAvailableAt == 0)
            return false;
        else {
            long now = new Date().getTime();
            long timeElapsed = now - lastShownLatestVersionAvailableAt;
            return (timeElapsed <= Constants.VERSION_CHECK_DURATION);
        }

    }

    public FbbApi.ExecuteApiRequestAsyncTask getAllPatternCategoriesFromServer(final GetAllPatternCategoriesListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {
                try {
                    JSONArray data = result.getJSONArray("data");
                    // An empty data array keeps the stored JSON and the cache as they are, but the
                    // check time and version below are still recorded.
                    if (data.length() > 0) {

                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.PATTERNS_DATA_JSON_SHARED_PREFS, data.toString());
                        initPatternCategoriesFromSharedPrefs();//Update the in memory cache

                    }
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_PATTERNS_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // Defaults to 1 when the response has no version. The value is sent back as
                    // currentVersion on the next request.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1));
                    // If "data" is missing or not an array, this is never reached and the
                    // error listener method is called instead.
                    listener.onGetAllPatternCategoriesSuccessful(patternCategoriesCache);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllPatternCategoriesError(e.getMessage());
                }


            }

            @Override
            public void onApiRequestError(String error) {
                // Request failures go straight to the listener without touching the timestamp, so
                // the next call retries the server.
                listener.onGetAllPatternCategoriesError(error);
            }

            @Override
            public void onApiRequestAlways(String error) {
                PatternsManager.this.log("onApiRequestAlways :" + error);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = new JSONObject();
                payload.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // The default of 1 matches the fallback used when the version is saved.
                payload.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                return payload;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_PATTERNS_DATA;
            }

        });

    }


    @Override
    public void log(String msg) {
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
}
