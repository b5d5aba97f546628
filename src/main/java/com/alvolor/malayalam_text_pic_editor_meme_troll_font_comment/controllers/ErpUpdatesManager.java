/*
 * Caches the latest ERP update and per-timing daily updates as JSON strings in shared preferences,
 * and fetches fresh copies from the server through FbbApi. A single instance, holding an
 * application-level context, serves every caller. Server results are handed to listener callbacks.
 * A 12-hour timestamp gate, shared by getLatestErpUpdateFromServerIfRequired and
 * resetSyncDataTimeout, decides whether the main update is fetched again. A separate 12-hour
 * timestamp gate limits how often old thumbnail files are removed from the ERP updates directory.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import android.app.Activity;
import android.content.Context;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.BuildConfig;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FbbLogger so every log line is tagged with this class's simple name.
 */
public class ErpUpdatesManager implements FbbLogger {
    private static class Constants {
        // Shared preference data store

        private static final String LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY = "LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY";
        private static final String LATEST_DAILY_NOTIFICATION_DATA_SHARED_PREFS_KEY = "LATEST_DAILY_NOTIFICATION_DATA_SHARED_PREFS_KEY";
        /**
         * getCurrentErpUpdateVersion and getCurrentVersion both read this key but fall back to
         * different defaults, 1 and 1000000, while nothing has been stored yet.
         */
        private static final String ERP_UPDATES_VERSION_SHARED_PREFS_KEY = "ERP_UPDATES_VERSION_SHARED_PREFS_KEY";
        /**
         * Holds the wall-clock time in epoch milliseconds of the last server reply for the main
         * update; a value of 0 or no entry means no check has been recorded.
         */
        public static final String LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT = "LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT";
        public static final String ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT = "ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";

        // Caching Duration
        public static final long VERSION_CHECK_DURATION = (long) 60 * 1000 * 60 * 12;
        // 12 hrs
        public static final long ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION = (long) 60 * 1000 * 60 * 12;
        // 12 hrs
    }

    public Context applicationContext;

    /**
     * In-memory copy of the main update, filled lazily by getCurrentErpUpdate or directly by
     * setCurrentErpUpdate; once set, shared preferences are not read again for it.
     */
    ErpUpdate currentErpUpdate = null;

    public static ErpUpdatesManager sharedInstance;

    /**
     * An Activity is swapped for its application context so the singleton does not keep the
     * Activity alive; any other Context is stored as passed.
     */
    private ErpUpdatesManager(Context context) {
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        } else {
            this.applicationContext = context;
        }
    }

    /**
     * The context from the first call is kept for the instance's whole life, and contexts passed
     * on later calls are ignored.
     */
    public static ErpUpdatesManager getInstance(Context context) {
        if (ErpUpdatesManager.sharedInstance != null) {
            return ErpUpdatesManager.sharedInstance;
        } else {
            ErpUpdatesManager.sharedInstance = new ErpUpdatesManager(context);
            return ErpUpdatesManager.sharedInstance;
        }
    }

    /**
     * Persists the raw JSON, stores the update's id as the current version and replaces the
     * in-memory copy, in that order; always returns true. The server fetch does not call this, so
     * callers must pass its result here to keep it.
     */
    public boolean setCurrentErpUpdate(ErpUpdate newErpUpdate, JSONObject erpUpdateJson) {
        FbbUtils.saveToSharedPreferences(this.applicationContext, Constants.LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY,
                erpUpdateJson.toString());
        setCurrentErpUpdateVersion(newErpUpdate.getId());
        this.currentErpUpdate = newErpUpdate;
        return true;
    }

    public ErpUpdate getCurrentErpUpdate() {

        // Reads shared preferences only while nothing is cached. If the stored JSON fails to
        // parse, the error is printed, null is returned, and the next call tries again.
        if (this.currentErpUpdate == null) {
            String currentErpUpdateFileData = FbbUtils.getStringFromSharedPreferences(this.applicationContext,
                    Constants.LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY, null);

            if (currentErpUpdateFileData != null) {
                try {
                    JSONObject fileDataJsonObject = new JSONObject(currentErpUpdateFileData);

                    this.currentErpUpdate = ErpUpdate.from(fileDataJsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return this.currentErpUpdate;
    }

    public long getCurrentErpUpdateVersion() {
        return FbbUtils.getLongFromSharedPreferences(this.applicationContext,
                Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY, 1L);
    }

    public void setCurrentErpUpdateVersion(long version) {
        FbbUtils.saveToSharedPreferences(this.applicationContext, Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY,
                version);
    }

    /**
     * Builds a request listener that FbbApi calls back; the returned task lets callers keep or
     * manage the asynchronous request. The fetched update is only passed to the listener, not
     * stored.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getLatestErpUpdateFromServer(GetLatestErpUpdateListener listener) {
        FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = FbbApi
                .executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

                    @Override
                    public void onApiRequestDone(JSONObject apiResponseObject) {
                        try {
                            // The check time is saved before the response is inspected, so a reply
                            // without an erpUpdate also restarts the 12-hour window.
                            FbbUtils.saveToSharedPreferences(ErpUpdatesManager.this.applicationContext,
                                    Constants.LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT, new Date().getTime());

                            if (apiResponseObject.has("erpUpdate")) {
                                JSONObject erpUpdateJsonObject = apiResponseObject.getJSONObject("erpUpdate");
                                ErpUpdate fetchedErpUpdate = ErpUpdate.from(erpUpdateJsonObject);

                                listener.onGetLatestErpUpdateSuccessful(fetchedErpUpdate, erpUpdateJsonObject);
                            } else {
                                // A reply without an erpUpdate key is reported as an error with a
                                // null message.
                                listener.onGetLatestErpUpdateError(null);
                            }

                        } catch (Exception error) {
                            // Any failure while parsing or inside the listener's success callback
                            // ends here, so the listener gets no error callback for it.
                            error.printStackTrace();
                        }
                    }

                    @Override
                    public void onApiRequestError(String errorMessage) {

                        listener.onGetLatestErpUpdateError(errorMessage);
                    }

                    @Override
                    public void onApiRequestAlways(String resultStatus) {
                        ErpUpdatesManager.this.log("onApiRequestAlways :" + resultStatus);
                    }

                    @Override
                    public JSONObject getApiRequestPayloadConfig() throws JSONException {
                        JSONObject apiRequestPayloadConfig = new JSONObject();

                        // Sends the value read with the 1000000 fallback, so a device that has
                        // never stored a version reports 1000000.
                        apiRequestPayloadConfig.put("localVersion", ErpUpdatesManager.this.getCurrentVersion());
                        // Device identifiers are added only for registered users; unregistered
                        // devices send just the version fields.
                        if (UserRegistrationManager.getInstance(ErpUpdatesManager.this.applicationContext).isUserRegistered()) {
                            apiRequestPayloadConfig.put("deviceUniqueId",
                                    UserRegistrationManager.getInstance(ErpUpdatesManager.this.applicationContext)
                                            .getDeviceUniqueId());
                            apiRequestPayloadConfig.put("deviceRegistrationCode",
                                    UserRegistrationManager.getInstance(ErpUpdatesManager.this.applicationContext)
                                            .getUserId());
                        }
                        try {
                            apiRequestPayloadConfig.put("appVersionCode", BuildConfig.VERSION_CODE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return apiRequestPayloadConfig;
                    }

                    @Override
                    public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                        return FbbApi.ApiEndpoints.GET_LATEST_ERP_UPDATE;
                    }

                });

        return executeApiRequestAsyncTask;
    }

    /**
     * When not forced and a check happened within the last 12 hours, the listener's success
     * callback runs at once with both arguments null, so listeners must handle null values.
     */
    public void getLatestErpUpdateFromServerIfRequired(boolean isForcedUpdate,
            GetLatestErpUpdateListener listener) {
        if (!isForcedUpdate && this.isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestErpUpdateFromServerIfRequired: Checked already true");
            listener.onGetLatestErpUpdateSuccessful(null, null);
        } else {
            this.getLatestErpUpdateFromServer(listener);
        }
    }

    /**
     * Storing version 1 and dropping the check timestamp makes the next non-forced call reach the
     * server and report localVersion 1.
     */
    public void resetSyncDataTimeout() {
        setCurrentErpUpdateVersion(1L);

        FbbUtils.removeFromSharedPreferences(this.applicationContext,
                Constants.LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT);
    }

    /**
     * Example: a check 11 hours ago gives 39,600,000 ms elapsed, which is at most 43,200,000, so
     * the result is true; after 13 hours it is false. A stored time later than now gives a
     * negative elapsed value, which also counts as checked.
     */
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        boolean haveCheckedAlready = false;

        long lastCheckedAtMillis = FbbUtils.getLongFromSharedPreferences(this.applicationContext,
                Constants.LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT, 0L);

        if (lastCheckedAtMillis == 0) {
            haveCheckedAlready = false;
        } else {
            Date now = new Date();
            long timeElapsedExpression = now.getTime() - lastCheckedAtMillis;
            if (timeElapsedExpression <= Constants.VERSION_CHECK_DURATION) {
                haveCheckedAlready = true;
            }

        }

        return haveCheckedAlready;
    }

    /**
     * Same 12-hour comparison as the update check, but against the time of the last trimming pass.
     */
    public boolean isDiskCacheTrimmingCheckedAlready() {
        boolean isCheckedAlready = false;

        long lastCheckedAtMillis = FbbUtils.getLongFromSharedPreferences(this.applicationContext,
                Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, 0L);

        if (lastCheckedAtMillis == 0) {
            isCheckedAlready = false;
        } else {
            Date now = new Date();
            long timeElapsedExpression = now.getTime() - lastCheckedAtMillis;
            if (timeElapsedExpression <= Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION) {
                isCheckedAlready = true;
            }

        }

        return isCheckedAlready;
    }

    /**
     * Runs at most one trimming pass per 12 hours. Any exception is discarded, and if it is thrown
     * before the timestamp is saved, the next call tries again.
     */
    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        try {

            if (this.isDiskCacheTrimmingCheckedAlready()) {
                log("isDiskCacheTrimmingCheckedAlready: Checked already true");
            } else {
                // 1000 * 60 * 60 * 12 = 43,200,000 fits in an int, so the int product does not
                // overflow before it is subtracted from the long time.
                long lastDaysTimeStampMs = new Date().getTime() - 1000 * 60 * 60 * 12;
                // 12 Hours
                File erpUpdatesDirectory = FbbFileSystem.getErpUpdatesDirectory();
                // iterating through all the files in the erp updates folder
                File[] listFiles = erpUpdatesDirectory.listFiles();
                // listFiles returns null when the path is not a readable directory. Nothing is
                // deleted unless there are more than 10 entries, so up to 10 files are kept
                // whatever their age.
                if (listFiles != null && listFiles.length > 10) {
                    for (File file : listFiles) {
                        // Only entries last modified more than 12 hours ago are deleted; the
                        // boolean result of delete is not checked.
                        if (file.lastModified() < lastDaysTimeStampMs) {
                            this.log("This file should be deleted : " + file.getName() + " : " + file.lastModified());
                            file.delete();
                        }
                    }
                }

                // Recorded even when no file was removed, for example when 10 or fewer entries
                // existed, so the next pass waits another 12 hours.
                FbbUtils.saveToSharedPreferences(this.applicationContext,
                        Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, new Date().getTime());
            }

        } catch (Exception e) {
        }

    }

    /**
     * Unlike getCurrentErpUpdateVersion, falls back to 1000000 when nothing is stored; this is the
     * value sent to the server as localVersion.
     */
    public long getCurrentVersion() {
        long version = FbbUtils.getLongFromSharedPreferences(this.applicationContext,
                Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY, 1000000L);

        return version;
    }

    @Override
    public void log(String resultStatus) {

        FbbUtils.log(this.getClass().getSimpleName(), resultStatus);
    }

    @Override
    public void logError(String errorMessage) {
        FbbUtils.logError(this.getClass().getSimpleName(), errorMessage);
    }

    @Override
    public void logWarning(String resultStatus) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), resultStatus);
    }

    /**
     * Each timing method has its own preference key, the base key plus "_" plus the enum's
     * toString. Nothing is cached in memory: the JSON is parsed again on every call, and the
     * method returns null when nothing is stored or parsing fails.
     */
    public ErpUpdate getCurrentDailyErpUpdate(ErpUpdate.TimingMethod timingMethod) {

        String currentErpUpdateFileData = FbbUtils.getStringFromSharedPreferences(this.applicationContext,
                Constants.LATEST_DAILY_NOTIFICATION_DATA_SHARED_PREFS_KEY + "_" + timingMethod, null);

        ErpUpdate currentDailyErpUpdate = null;

        if (currentErpUpdateFileData != null) {
            try {
                JSONObject fileDataJsonObject = new JSONObject(currentErpUpdateFileData);

                currentDailyErpUpdate = ErpUpdate.from(fileDataJsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return currentDailyErpUpdate;
    }

    /**
     * Unlike the main fetch, this one stores the received JSON itself under the timing-specific
     * key and records no check time, so no 12-hour gate applies.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getLatestDailyErpUpdateFromServer(ErpUpdate.TimingMethod timingMethod,
            GetLatestDailyErpUpdateListener listener) {
        FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = FbbApi
                .executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

                    @Override
                    public void onApiRequestDone(JSONObject apiResponseObject) {
                        try {

                            if (apiResponseObject.has("erpUpdate")) {
                                JSONObject erpUpdateJsonObject = apiResponseObject.getJSONObject("erpUpdate");

                                // Saved before ErpUpdate.from runs, so JSON that fails to convert
                                // is still stored and later read by getCurrentDailyErpUpdate.
                                FbbUtils.saveToSharedPreferences(ErpUpdatesManager.this.applicationContext,
                                        Constants.LATEST_DAILY_NOTIFICATION_DATA_SHARED_PREFS_KEY + "_" + timingMethod,
                                        erpUpdateJsonObject.toString());

                                ErpUpdate fetchedErpUpdate = ErpUpdate.from(erpUpdateJsonObject);

                                listener.onGetLatestDailyErpUpdateSuccessful(fetchedErpUpdate, erpUpdateJsonObject);
                            } else {
                                listener.onGetLatestDailyErpUpdateError(null);
                            }

                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }

                    @Override
                    public void onApiRequestError(String errorMessage) {

                        listener.onGetLatestDailyErpUpdateError(errorMessage);
                    }

                    @Override
                    public void onApiRequestAlways(String resultStatus) {
                        ErpUpdatesManager.this.log("onApiRequestAlways :" + resultStatus);
                    }

                    @Override
                    public JSONObject getApiRequestPayloadConfig() throws JSONException {
                        JSONObject apiRequestPayloadConfig = new JSONObject();

                        // The timing method is sent by its toString value, the same text used in
                        // the preference key.
                        apiRequestPayloadConfig.put("timingMethod", timingMethod.toString());

                        if (UserRegistrationManager.getInstance(ErpUpdatesManager.this.applicationContext).isUserRegistered()) {
                            apiRequestPayloadConfig.put("deviceUniqueId",
                                    UserRegistrationManager.getInstance(ErpUpdatesManager.this.applicationContext)
                                            .getDeviceUniqueId());
                            apiRequestPayloadConfig.put("deviceRegistrationCode",
                                    UserRegistrationManager.getInstance(ErpUpdatesManager.this.applicationContext)
                                            .getUserId());
                        }
                        try {
                            apiRequestPayloadConfig.put("appVersionCode", BuildConfig.VERSION_CODE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return apiRequestPayloadConfig;
                    }

                    @Override
                    public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                        return FbbApi.ApiEndpoints.GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION;
                    }

                });

        return executeApiRequestAsyncTask;
    }

    /**
     * The success callback gets both the converted update and the raw JSON it came from; the error
     * callback may get a null message when the reply lacks an erpUpdate.
     */
    public interface GetLatestDailyErpUpdateListener {
        void onGetLatestDailyErpUpdateSuccessful(ErpUpdate updatedErpUpdate, JSONObject erpUpdateJsonObject);

        void onGetLatestDailyErpUpdateError(String errorMessage);
    }

    /**
     * The success callback also receives two nulls when getLatestErpUpdateFromServerIfRequired
     * skips the server; the error callback gets null when the reply has no erpUpdate key.
     */
    public interface GetLatestErpUpdateListener {
        void onGetLatestErpUpdateSuccessful(ErpUpdate updatedErpUpdate, JSONObject erpUpdateJsonObject);

        void onGetLatestErpUpdateError(String errorMessage);

    }
}
