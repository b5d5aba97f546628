/*
 * Holds the watermark items in one in-memory list, rebuilt in place from a JSON array cached in
 * shared preferences at construction and after each non-empty server reply.
 * getLatestWatermarkItemsFromServerIfRequired contacts the server at most once a day unless
 * forced, and otherwise hands back the cached list. getDefaultWatermark decodes a bitmap from a
 * fixed file in the watermarks directory and keeps it. When the file is absent it starts a
 * download into that file and returns null for that call. getInstance creates one shared instance
 * lazily.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.WatermarkItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatermarksManager implements FbbLogger {
    /**
     * Set once by getInstance; later calls return it and ignore their context argument.
     */
    public static WatermarksManager sharedInstance = null;
    public Context applicationContext;
    /**
     * Reloads clear and refill this same list object, so a reference returned by
     * getWatermarkItems(false) sees later reloads.
     */
    ArrayList<WatermarkItem> allWatermarksCache = new ArrayList<>();
    /**
     * Static and set only on a successful download, so it blocks further default-watermark
     * downloads for the rest of the process.
     */
    public static boolean isWatermarkDownloadInThisSession;

    private static class Constants {
        public static final String WATERMARK_DATA_JSON_SHARED_PREFS = "WATERMARK_DATA_JSON_SHARED_PREFS";
        public static final String LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT = "LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "WATERMARK_CURRENT_VERSION_CODE_SHARED_PREFS";
        /**
         * 1 * 24 * 60 * 60 * 1000L = 86,400,000 ms; the L suffix makes the product a long.
         */
        public static final long VERSION_CHECK_DURATION = 1 * 24 * 60 * 60 * 1000L;//1 Day
    }

    /**
     * The decoded default watermark; it is dropped and reloaded from file once found recycled.
     */
    private Bitmap defaultWatermark = null;

    private WatermarksManager(Context context) {
        // An Activity context is swapped for the application context, because the shared instance
        // outlives screens.
        this.applicationContext = (context instanceof Activity) ? context.getApplicationContext() : context;
        initWatermarkItemsFromSharedPrefs();
    }

    public static WatermarksManager getInstance(Context context) {
        if (sharedInstance != null) {
            return sharedInstance;
        }
        sharedInstance = new WatermarksManager(context);
        return sharedInstance;
    }

    /**
     * Clears the cache before reading, so a reload replaces items rather than appending. A missing
     * or empty string leaves the cache empty, and so does an array that fails to parse as a whole.
     */
    public void initWatermarkItemsFromSharedPrefs() {
        if (allWatermarksCache == null) {
            allWatermarksCache = new ArrayList<>();
        }
        allWatermarksCache.clear();

        String json = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.WATERMARK_DATA_JSON_SHARED_PREFS, null);
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONArray watermarkItemsJsonArray = new JSONArray(json);
            ArrayList<WatermarkItem> watermarkItems = convertJsonArrayOfWatermarkItemsToArrayList(watermarkItemsJsonArray);
            allWatermarksCache.addAll(watermarkItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses entries one by one, skipping any malformed entry while keeping the rest in order.
     */
    private ArrayList<WatermarkItem> convertJsonArrayOfWatermarkItemsToArrayList(JSONArray jsonArray) {
        ArrayList<WatermarkItem> watermarkItems = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                WatermarkItem templateCategory = WatermarkItem.from(jsonArray.getJSONObject(i));
                watermarkItems.add(templateCategory);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return watermarkItems;
    }

    /**
     * When true, returns a new list of the items flagged for the default list; when false, returns
     * the live cache itself.
     */
    public ArrayList<WatermarkItem> getWatermarkItems(boolean onlyDefaultWatermarkListItems) {
        if (onlyDefaultWatermarkListItems) {
            ArrayList<WatermarkItem> defaultWatermarkListItems = new ArrayList<>();
            for (WatermarkItem watermarkItem : allWatermarksCache) {
                if (watermarkItem.isShownInDefaultWatermarkList()) {
                    defaultWatermarkListItems.add(watermarkItem);
                }
            }
            return defaultWatermarkListItems;
        } else {
            return allWatermarksCache;
        }
    }

    /**
     * Linear lookup by id; returns null when no cached item matches.
     */
    public WatermarkItem getWatermarkFromCache(long watermarkId) {
        for (WatermarkItem wmItem : allWatermarksCache) {
            if (wmItem.getId() == watermarkId) {
                return wmItem;
            }
        }
        return null;
    }

    public interface GetAllWatermarkItemsListener {
        void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> templateCategories);

        void onGetAllWatermarkItemsError(String errorMessage);
    }

    /**
     * Inside the one-day window the listener gets the cache synchronously; otherwise the server
     * request runs.
     */
    public void getLatestWatermarkItemsFromServerIfRequired(boolean forceUpdateList, final GetAllWatermarkItemsListener listener) {
        if (!forceUpdateList && isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestTemplateDataFromServer: Checked already true");
            listener.onGetAllWatermarkItemsSuccessful(allWatermarksCache);
            return;
        }
        getAllWatermarkItemsFromServer(listener);
    }

    /**
     * Removing the timestamp makes the next non-forced call go to the server.
     */
    public void resetSyncDataTimeout() {
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT);
    }
    /**
     * A stored 0 means no check has been recorded. For example, a check 20 hours ago gives
     * 72,000,000 ms, which is within 86,400,000, so the result is true; 25 hours ago gives false.
     */
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastVersionWasCheckedAt = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT, 0L);
        if (lastVersionWasCheckedAt == 0L) {
            return false;
        }
        long timeDifference = new Date().getTime() - lastVersionWasCheckedAt;
        if (timeDifference <= Constants.VERSION_CHECK_DURATION) {
            return true;
        } else {
            return false;
        }
    }

    public FbbApi.ExecuteApiRequestAsyncTask getAllWatermarkItemsFromServer(final GetAllWatermarkItemsListener listener) {

        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject jsonObject) {
                try {
                    JSONArray watermarkJsonArray = jsonObject.getJSONArray("watermarks");

                    // An empty array keeps the current cache, but the check time and version are
                    // still updated. A missing watermarks key is reported through
                    // onGetAllWatermarkItemsError.
                    if (watermarkJsonArray.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.WATERMARK_DATA_JSON_SHARED_PREFS, watermarkJsonArray.toString());
                        // Rebuilds the cache from the string just saved, so memory and shared
                        // preferences hold the same items.
                        initWatermarkItemsFromSharedPrefs();
                    }
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // Defaults to 1 when the reply has no version; the stored value goes out as
                    // currentVersion in the next payload.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, jsonObject.optLong("version", 1L));
                    listener.onGetAllWatermarkItemsSuccessful(allWatermarksCache);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllWatermarkItemsError(e.getMessage());
                }
            }

            @Override
            public void onApiRequestAlways(String s) {
                log("onApiRequestAlways :" + s);
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllWatermarkItemsError(errorMessage);

            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = new JSONObject();
                UserRegistrationManager urm = UserRegistrationManager.getInstance(applicationContext);
                payload.put("deviceUniqueId", urm.getDeviceUniqueId());
                // Falls back to 1 before any reply has stored a version.
                payload.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1L));
                return payload;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_WATERMARKS;
            }
        });
    }


    public Bitmap getDefaultWatermark() {
        try {
            if (this.defaultWatermark != null) {
                // A recycled bitmap can no longer be drawn, so it is dropped and decoded again
                // from the file below.
                if (!this.defaultWatermark.isRecycled()) {
                    return this.defaultWatermark;
                } else {
                    this.defaultWatermark = null;
                }
            }

            File watermarkDirectory = FbbFileSystem.getWatermarksDirectory();
            // Created before use, so both the existence check and the download's target path refer
            // to a real directory.
            if (!watermarkDirectory.exists()) {
                watermarkDirectory.mkdirs();
            }

            File defaultWatermarkFile = new File(watermarkDirectory, "mtm.mtmi");
            if (defaultWatermarkFile.exists()) {
                // Decoded through FileIconLoader at its PX_400 size, and kept for later calls.
                this.defaultWatermark = FileIconLoader.getBitmapIcon(applicationContext, defaultWatermarkFile, true, FileIconLoader.THUMBNAIL_SIZE.PX_400);
            } else {
                // Nothing is assigned on this path, so this call returns null; a later call finds
                // the file once the download has written it.
                downloadDefaultWatermark();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.defaultWatermark;
    }

    public void downloadDefaultWatermark() {
        // A failed download leaves the flag false, so a later getDefaultWatermark call tries
        // again.
        if (isWatermarkDownloadInThisSession) {
            return;
        }
        FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {

            }

            @Override
            public String getDownloadUrl() {
                // Fetched from FbbApi.ERP_TRIMMED_ROOT with a fixed file name.
                return FbbApi.ERP_TRIMMED_ROOT + "/" + "mtm_default_watermark_4800_plus.png";
            }

            @Override
            public String getFilePathToSave() {
                File watermarkDirectory = FbbFileSystem.getWatermarksDirectory();
                if (!watermarkDirectory.exists()) {
                    watermarkDirectory.mkdirs();
                }

                // The same mtm.mtmi name that getDefaultWatermark reads, which links the download
                // to the loader.
                File defaultWatermarkFile = new File(watermarkDirectory, "mtm.mtmi");
                return defaultWatermarkFile.getAbsolutePath();
            }

            @Override
            public int getFileLengthInBytes() {
                return 0;
            }

            @Override
            public void onDownloadProgress(int progress) {

            }

            @Override
            public void onDownloadAlways(String status) {

            }

            @Override
            public void onDownloadSuccessful() {
                // Setting this stops downloadDefaultWatermark from starting another download in
                // this process.
                isWatermarkDownloadInThisSession = true;
            }

            @Override
            public void onDownloadFailed(String error) {

            }
        });
    }


    @Override
    public void log(String text) {
        // Tags every entry with the runtime class's simple name.
        FbbUtils.log(getClass().getSimpleName(), text);
    }

    @Override
    public void logError(String text) {
        FbbUtils.logError(getClass().getSimpleName(), text);
    }

    @Override
    public void logWarning(String text) {
        FbbUtils.logWarning(getClass().getSimpleName(), text);
    }
}
