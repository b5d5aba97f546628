/*
 * Keeps the editor's template categories in memory as two lists, split by each category's
 * instant-template flag. At construction the lists are filled from a JSON array cached in shared
 * preferences; on first run that array is seeded from a bundled assets file.
 * getLatestTemplateDataFromServerIfRequired asks the server for a fresh array only when the last
 * successful check is older than three hours, or when forced; a non-empty reply replaces both the
 * cache and the lists. downloadRequiredInstantTemplates fetches archives for instant categories
 * not yet downloaded and counts both successes and errors to detect the last callback. getInstance
 * creates one shared instance lazily.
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
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TemplateCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatesManager implements FbbLogger {

    /**
     * Set once by getInstance and returned on every later call, so the context passed to later
     * calls is ignored.
     */
    public static TemplatesManager sharedInstance = null;
    public Context applicationContext;
    /**
     * Non-instant categories only; together with instantTemplateCategories it holds every parsed
     * category exactly once.
     */
    ArrayList<TemplateCategory> templateCategories;
    ArrayList<TemplateCategory> instantTemplateCategories;
    /**
     * Static, and set to true after any server reply whose templateCategories array parses,
     * including an empty one.
     */
    public static boolean isDataLoadedFromServerOnce = false;



    public ArrayList<TemplateCategory> getTemplateCategories() {
        return templateCategories;
    }
    public ArrayList<TemplateCategory> getInstantTemplateCategories() {
        return instantTemplateCategories;
    }

    private TemplatesManager(Context context) {
        // The shared instance outlives any single screen, so an Activity context is swapped for
        // the application context before being kept.
        this.applicationContext = (context instanceof Activity) ? context.getApplicationContext() : context;
        templateCategories = new ArrayList<>();
        instantTemplateCategories = new ArrayList<>();
        initializeDirectoryAndDataIfRequired();
        ArrayList<TemplateCategory> temporaryTemplateCategories = new ArrayList<>();
        temporaryTemplateCategories = getTemplatesFromSharedPrefs();


        // Each parsed category goes into exactly one of the two lists according to
        // isInstantTemplate, keeping the order of the JSON array.
        for (TemplateCategory tc : temporaryTemplateCategories) {
            if (tc.isInstantTemplate()) {
                instantTemplateCategories.add(tc);
            } else {
                templateCategories.add(tc);
            }
        }


    }

    // True when the templates directory is missing or empty.
    protected boolean initializeDirectoryAndDataIfRequired() {

        // File.list returns null when the path does not exist or cannot be listed as a directory,
        // and that case counts as missing here.
        String list[] = FbbFileSystem.getTemplatesDirectory().list();

        return list == null || list.length == 0;
    }

    public static TemplatesManager getInstance(Context context) {
        // Lazy creation: the first caller's context builds the instance, which loads and splits
        // the cached categories.
        if (sharedInstance != null) {
            return sharedInstance;
        }
        sharedInstance = new TemplatesManager(context);
        return sharedInstance;
    }



    /**
     * Linear search over the non-instant list only, so the id of an instant category returns null
     * here.
     */
    public TemplateCategory getTemplateCategory(long categoryId) {

        for (TemplateCategory tc : templateCategories) {
            if (tc.getId() == categoryId)
                return tc;
        }
        return null;
    }
    /**
     * Mirror of getTemplateCategory over the instant list; returns null when no category has the
     * id.
     */
    public TemplateCategory getInstantTemplateCategory(long categoryId) {

        for (TemplateCategory tc : instantTemplateCategories) {
            if (tc.getId() == categoryId)
                return tc;
        }
        return null;
    }
    /**
     * Reads the cached JSON string. When it is null or empty, the assets configuration.json is
     * used instead and is written to the cache, so later launches skip the asset. Any parse
     * failure yields an empty list rather than an exception, so construction always finishes.
     */
    private ArrayList<TemplateCategory> getTemplatesFromSharedPrefs() {

        JSONArray configJsonArray = null;
        ArrayList<TemplateCategory> templateCategories;
        String json;
        json = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, null);

        if (TextUtils.isEmpty(json)) {
            log("Is Empty, getting from assets");

            //To Read from assets.
            json = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "templates" + File.separator + "configuration.json");
            // Saved before parsing, so the next launch reads the cache even if parsing below
            // fails.
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, json);
            try {
                configJsonArray = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Still null when the cached string was non-empty, or when the asset parse above
            // failed; in both cases the string is parsed here.
            if (configJsonArray == null) {
                configJsonArray = new JSONArray(json);
            }
            templateCategories = convertJsonArrayOfTemplateCategoryToArrayList(configJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            templateCategories = new ArrayList<>();
        }
        return templateCategories;
    }


    /**
     * Entries are parsed one by one and a malformed entry is skipped without stopping the loop.
     * For example, three entries with a bad middle one give a two-item list holding the first and
     * third.
     */
    private ArrayList<TemplateCategory> convertJsonArrayOfTemplateCategoryToArrayList(JSONArray jsonArray) {
        ArrayList<TemplateCategory> templateCategories = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                TemplateCategory templateCategory = TemplateCategory.from(jsonArray.getJSONObject(i));
                templateCategories.add(templateCategory);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return templateCategories;
    }

    /**
     * Guards against overlapping runs; cleared when the last callback arrives or when there is
     * nothing to download.
     */
    boolean isDownloadingInstantTemplatesInProgress = false;
    /**
     * Counts callbacks of both kinds, successes and errors, for the current run.
     */
    int currentDownloadedInstantTemplateCount = 0;

    /**
     * Returns without calling the listener when a run is already in progress or when no instant
     * category needs downloading. Otherwise the listener is called once, after the callback count
     * reaches the number of archives started.
     */
    public void downloadRequiredInstantTemplates(final DownloadRequiredInstantTemplatesListener listener) {
        if (isDownloadingInstantTemplatesInProgress) {
            return;
        }
        isDownloadingInstantTemplatesInProgress = true;
        currentDownloadedInstantTemplateCount = 0;

        // The first pass fixes the total before any download starts, so callbacks can tell which
        // one is last. For example, three instant categories with one already downloaded give 2,
        // and the run ends after any two callbacks.
        int numberOfItemsToDownload = 0;
        for (TemplateCategory templateCategory : instantTemplateCategories) {
            if (templateCategory.isDownloaded())
                continue;
            numberOfItemsToDownload++;
        }
        log("numberOfItemsToDownload : " + numberOfItemsToDownload);
        if (numberOfItemsToDownload == 0) {
            isDownloadingInstantTemplatesInProgress = false;
            return;
        }

        for (final TemplateCategory templateCategory : instantTemplateCategories) {
            if (templateCategory.isDownloaded())
                continue;
            try {
                // An effectively final copy, so the anonymous listener can capture the total.
                final int finalNumberOfItemsToDownload = numberOfItemsToDownload;
                templateCategory.downloadArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        currentDownloadedInstantTemplateCount++;
                        log("onDownloadAndExtractArchiveSuccess : " + currentDownloadedInstantTemplateCount);
                        if (currentDownloadedInstantTemplateCount == finalNumberOfItemsToDownload) {
                            log("Done downloading instant templates :)");
                            isDownloadingInstantTemplatesInProgress = false;

                            ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(applicationContext);
                            // A forced clip-art refresh runs only when the final callback is a
                            // success; its result is only logged.
                            clipArtsManager.getLatestClipArtDataFromServerIfRequired(true, new ClipArtsManager.GetAllClipArtsDataListener() {
                                @Override
                                public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> clipArtCategories) {
                                    log("onGetAllClipArtsDataSuccessful : After downloading of instant templates");
                                }

                                @Override
                                public void onGetAllClipArtsDataError(String errorMessage) {
                                    log("onGetAllClipArtsDataError : After downloading of instant templates");
                                }
                            });

                            listener.onDownloadRequiredInstantTemplatesDone();

                        }
                    }

                    @Override
                    public void onDownloadAndExtractArchiveProgress(int progress) {

                    }

                    @Override
                    public void onDownloadAndExtractArchiveError(String error) {
                        // Errors also advance the count, so one failed archive does not stop the
                        // run from finishing. The listener gets the same done call with no error
                        // detail.
                        currentDownloadedInstantTemplateCount++;

                        log("onDownloadAndExtractArchiveError : " + error);
                        log("onDownloadAndExtractArchiveError : " + currentDownloadedInstantTemplateCount);
                        if (currentDownloadedInstantTemplateCount == finalNumberOfItemsToDownload) {
                            log("Done downloading instant templates :)");
                            isDownloadingInstantTemplatesInProgress = false;

                            listener.onDownloadRequiredInstantTemplatesDone();

                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface DownloadRequiredInstantTemplatesListener {
        void onDownloadRequiredInstantTemplatesDone();
    }

    public interface GetAllTemplatesDataListener {
        void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> templateCategories);

        void onGetAllTemplatesDataError(String errorMessage);
    }

    /**
     * An empty templateCategories array keeps the current lists and cached JSON, but still updates
     * the check time and version. A response without the array, or with a malformed value, is
     * reported through onGetAllTemplatesDataError.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllTemplatesDataFromServer(final GetAllTemplatesDataListener listener) {

        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject jsonObject) {
                try {
                    JSONArray templateCategoriesJsonArray = jsonObject.getJSONArray("templateCategories");
                    if (templateCategoriesJsonArray.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, templateCategoriesJsonArray.toString());
                        ArrayList<TemplateCategory> tempArrayListForCategories = convertJsonArrayOfTemplateCategoryToArrayList(templateCategoriesJsonArray);

                        templateCategories.clear();
                        instantTemplateCategories.clear();


                        for (TemplateCategory tc : tempArrayListForCategories) {
                            if (tc.isInstantTemplate()) {
                                instantTemplateCategories.add(tc);
                            } else {
                                templateCategories.add(tc);
                            }
                        }
                    }

                    // The caller gets a new list of only the non-instant categories, so changing
                    // it does not alter the manager's list.
                    ArrayList<TemplateCategory> allTemplateCategories = new ArrayList<>();
                    allTemplateCategories.addAll(templateCategories);
                    SelectTemplateFragment.reloadGlobalTemplatesOnShow = true;

                    isDataLoadedFromServerOnce = true;
                    // This timestamp makes isLatestAppVersionDetailsCheckedAlready return true for
                    // the next three hours, so non-forced calls skip the server.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // Defaults to 1 when the reply has no version; the stored value is sent back
                    // as currentVersion in the next request.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, jsonObject.optLong("version", 1L));
                    listener.onGetAllTemplatesDataSuccessful(allTemplateCategories);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllTemplatesDataError(e.getMessage());
                }
            }

            @Override
            public void onApiRequestAlways(String s) {
                log("onApiRequestAlways :" + s);
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllTemplatesDataError(errorMessage);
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
                return FbbApi.ApiEndpoints.GET_ALL_TEMPLATES_DATA;
            }
        });
    }


    /**
     * Same as passing forceUpdateList as false.
     */
    public void getLatestTemplateDataFromServerIfRequired(final GetAllTemplatesDataListener listener) {
        getLatestTemplateDataFromServerIfRequired(false, listener);

    }
    /**
     * Inside the check window the listener is called synchronously with the live non-instant list
     * itself, not a copy as on the server path.
     */
    public void getLatestTemplateDataFromServerIfRequired(boolean forceUpdateList, final GetAllTemplatesDataListener listener) {
        if (!forceUpdateList && isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestTemplateDataFromServer: Checked already true");
            listener.onGetAllTemplatesDataSuccessful(templateCategories);
            return;
        }
        getAllTemplatesDataFromServer(listener);
    }

    /**
     * With the timestamp removed, isLatestAppVersionDetailsCheckedAlready returns false, so the
     * next non-forced call goes to the server.
     */
    public void resetSyncDataTimeout() {
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT);
    }


    private static class Constants {
        /**
         * 60 * 60 * 3 * 1000 = 10,800,000 ms, computed in int arithmetic, which fits without
         * overflow.
         */
        public static final long VERSION_CHECK_DURATION = 60 * 60 * 3 * 1000;// 3 hours
        public static final String LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT = "LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT";

        public static final String TEMPLATE_CATEGORIES_JSON_SHARED_PREFS = "TEMPLATE_CATEGORIES_JSON_SHARED_PREFS_WITH_LAYOUTS_1";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "TEMPLATE_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS";
    }

    /**
     * A stored 0 means no check has been recorded. Otherwise the result is true while the elapsed
     * time is at most 10,800,000 ms. For example, a check two hours ago gives 7,200,000, which is
     * true; four hours ago gives 14,400,000, which is false. A clock set back makes the difference
     * negative, which also counts as true.
     */
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastVersionWasCheckedAt = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT, 0L);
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
