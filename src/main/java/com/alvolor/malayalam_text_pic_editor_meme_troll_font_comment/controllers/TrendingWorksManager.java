/*
 * Fetches pages of trending works from the server, keeps them in an in-memory cache, and applies
 * the per-device settings that the server returns with the first page.
 * getAllTrendingWorksFromServer requests page one with a filter set, and only when the response
 * arrives does it record those filters, reset the page counter and replace the cache.
 * getNextPageFromServer then reuses the recorded filters and counters to append later pages, so it
 * returns null until a first page has loaded. A first-page response carrying profileData is handed
 * to a background task that writes each key present into its matching store. Other members trim
 * old image files from the trending-works directory at most once per 12 hours and persist two
 * display flags.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.MainActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdNetworkManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.AdmobInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads.PollfishInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TextLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AddOrEditTextFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.CreateGradientFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectCommunityTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.VerifyAndExportAsCommunityTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.EditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers.ConnectivityChangedBroadcastReceiver;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.services.MyFirebaseMessagingService;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.LocaleTransliterator;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance. Its paging fields are written from the API
 * callbacks and read when the next payload is built, so they describe the most recent successful
 * response rather than the most recent request.
 */
public class TrendingWorksManager {
    /**
     * Sent as pageSize in both first-page and next-page requests, so every page asks the server
     * for up to 20 works.
     */
    public static final int PAGE_SIZE = 20;
    /**
     * Set once by getInstance and never cleared, so the context passed on the first call is the
     * one kept for the life of the process.
     */
    public static TrendingWorksManager sharedInstance;

    /**
     * These four filter fields are assigned only in the first-page success callback and are then
     * read by getNextPageFromServer. Until a first page succeeds, selectedOrderByType and
     * selectedFilterDateRange stay null; hasNextPage is false in that state, which keeps the
     * next-page payload from being built without them.
     */
    ArrayList<Hashtag> currentHashTagsToFilter = new ArrayList<>();
    FilterDateRange selectedFilterDateRange;
    OrderByType selectedOrderByType;
    boolean selectedShowOnlyVerifiedPosts;
    /**
     * Holds every work loaded since the last successful first-page request: cleared there, then
     * appended to by each later page. getTrendingWorksInCache returns this same list object.
     */
    ArrayList<TrendingWork> trendingWorksCache = new ArrayList<>();
    /**
     * Zero-based index of the last page received, while the server counts pages from 1. A
     * first-page response leaves it at 0, and a next-page response sets it to the server's
     * pageIndex minus 1.
     */
    int currentPageIndex = 0;
    int totalNumberOfRows = 0;
    /**
     * Copied from the server's pager object on each response, and compared with currentPageIndex
     * by hasNextPage. It starts at 0, which makes hasNextPage false before any response arrives.
     */
    int totalNumberOfPages = 0;

    public Context applicationContext;

    /**
     * Only an Activity is swapped for its application context, so the singleton does not keep the
     * activity alive after it is gone. Any other Context, such as a Service or the application
     * itself, is stored exactly as passed.
     */
    private TrendingWorksManager(Context context) {
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        } else {
            this.applicationContext = context;
        }

        initialize();
    }

    /**
     * Makes sure the trending-works directory exists and holds an empty .nomedia file, which tells
     * the Android media scanner to leave the cached images out of the device gallery. Any failure,
     * such as a missing directory or no write permission, is only printed, and construction still
     * completes.
     */
    private void initialize() {
        try {
            File trendingWorksDirectory = FbbFileSystem.getTrendingWorksDirectory();

            // mkdirs also creates any missing parent directories; its boolean result is not
            // checked, so a failed creation only shows up when the .nomedia file cannot be
            // created.
            if (!trendingWorksDirectory.exists()) {
                trendingWorksDirectory.mkdirs();
            }

            File noMediaFile = new File(trendingWorksDirectory.getAbsolutePath(), ".nomedia");

            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lazily creates the singleton on the first call. On every later call the context argument is
     * ignored and the existing instance is returned unchanged.
     */
    public static TrendingWorksManager getInstance(Context context) {
        if (sharedInstance != null) {
            return sharedInstance;
        }

        sharedInstance = new TrendingWorksManager(context);
        return sharedInstance;
    }

    /**
     * Worked example: if the server reports 3 pages, then after page 1 the index is 0 and 0 < 2 is
     * true; after page 3 the index is 2 and 2 < 2 is false. Before any response, 0 < -1 is false.
     */
    public boolean hasNextPage() {
        return currentPageIndex < (totalNumberOfPages - 1);
    }

    /**
     * Appends the page after the last one received, using the filters recorded by the last
     * successful first-page call. It returns null, and never calls the listener, when hasNextPage
     * is false. Otherwise it returns the running request task, whose callbacks deliver either the
     * new page or an error to the listener.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getNextPageFromServer(final GetAllTrendingWorksListener listener) {
        if (!hasNextPage()) {
            return null;
        }
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {
                try {
                    // The server's pager values replace the local counters before the works are
                    // parsed. A response that lacks pager therefore leaves the counters and the
                    // cache unchanged and is reported through the error callback.
                    JSONObject pagerJsonObject = result.getJSONObject("pager");
                    // Converts the server's 1-based pageIndex back to the local 0-based index. For
                    // example, a response for page 2 stores 1.
                    currentPageIndex = pagerJsonObject.getInt("pageIndex") - 1;
                    totalNumberOfRows = pagerJsonObject.getInt("totalNumberOfRows");
                    totalNumberOfPages = pagerJsonObject.getInt("totalNumberOfPages");

                    JSONArray trendingWorksJsonArray = result.getJSONArray("trendingWorks");

                    ArrayList<TrendingWork> trendingWorks = convertJsonArrayOfTrendingWorksToArrayList(trendingWorksJsonArray);

                    // Only the newly received works are passed to the listener, while the cache
                    // keeps the whole accumulated list in server order.
                    trendingWorksCache.addAll(trendingWorks);
                    listener.onGetAllTrendingWorksSuccessful(trendingWorks, totalNumberOfRows, totalNumberOfPages);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    listener.onGetAllTrendingWorksError(ex.getMessage());
                }
            }

            @Override
            public void onApiRequestError(String error) {
                log("onApiRequestError :" + error);
                listener.onGetAllTrendingWorksError(error);
            }

            @Override
            public void onApiRequestAlways(String requestStatus) {

            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = new JSONObject();
                // The first +1 turns the stored 0-based index into the 1-based number of the page
                // already held, and the second +1 asks for the page after it. With
                // currentPageIndex 0, after the first page, this sends 2.
                payload.put("pageIndex", currentPageIndex + 1 + 1);
                payload.put("pageSize", PAGE_SIZE);
                payload.put("showOnlyVerifiedPosts", selectedShowOnlyVerifiedPosts);
                // Both enums return their constant names from toString, such as FAVORITES_FIRST or
                // TODAY. The values therefore match what the from methods of those enums parse
                // back.
                payload.put("orderByType", selectedOrderByType.toString());
                payload.put("filterDateRange", selectedFilterDateRange.toString());
                // The hashtags recorded at the last successful first-page call are serialised by
                // HashtagManager, so every later page is filtered the same way as the first.
                payload.put("hashtags", HashtagManager.toCsvString(currentHashTagsToFilter));
                return payload;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_TRENDING_WORKS;
            }
        });

    }

    /**
     * Returns the live cache list rather than a copy, so changes made by a caller change the
     * cache, and later page loads or a new first-page request change what the caller sees.
     */
    public ArrayList<TrendingWork> getTrendingWorksInCache() {
        return trendingWorksCache;
    }

    /**
     * Linear scan that returns the first cached work whose getUniqueId equals the argument, or
     * null when none matches, including when the cache is empty.
     */
    public TrendingWork getTrendingWorkFromCache(String uniqueId) {
        TrendingWork trendingWorkFound = null;
        for (TrendingWork trendingWork : trendingWorksCache) {
            if (trendingWork.getUniqueId().equals(uniqueId)) {
                trendingWorkFound = trendingWork;
                break;
            }
        }
        return trendingWorkFound;
    }

    // used only to refresh the profile data; the results are just logged
    public FbbApi.ExecuteApiRequestAsyncTask getAllTrendingWorksFromServerMockForGettingProfileData() {
        // Requests page one with no hashtags, today's range, favorites first and verified posts
        // only, mainly so that the first-page payload asks for profile data. Because it goes
        // through getAllTrendingWorksFromServer, a successful response also replaces the stored
        // filters, resets paging and refills the cache with these fixed filters.
        return getAllTrendingWorksFromServer(new ArrayList<Hashtag>(),
                FilterDateRange.TODAY,
                OrderByType.FAVORITES_FIRST,
                true, new GetAllTrendingWorksListener() {
                    @Override
                    public void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> trendingWorks, int totalNumberOfRows, int totalNumberOfPages) {
                        log("onGetAllTrendingWorksSuccessful");
                    }

                    @Override
                    public void onGetAllTrendingWorksError(String error) {
                        log("onGetAllTrendingWorksError : " + error);
                    }
                });
    }

    /**
     * Starts a new listing from page 1. The filters passed in are sent at once but committed to
     * the fields only when a response arrives, so a failed request leaves the previous filters and
     * cache untouched. After the listener has been told of success, the same response drives
     * profile-data handling and an update check.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllTrendingWorksFromServer(final ArrayList<Hashtag> hashtags,
                                                           final FilterDateRange filterDateRange,
                                                           final OrderByType orderByType,
                                                           final boolean showOnlyVerifiedPosts,
                                                           final GetAllTrendingWorksListener listener) {

        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {
                // Committing the filters here, rather than when the request is built, keeps
                // getNextPageFromServer in step with the first page that was actually received.
                currentHashTagsToFilter = hashtags;
                selectedFilterDateRange = filterDateRange;
                selectedOrderByType = orderByType;
                selectedShowOnlyVerifiedPosts = showOnlyVerifiedPosts;

                // The index and cache are reset before parsing, so a response missing its pager or
                // works array ends with an empty cache and an index of 0. The row and page totals
                // keep their earlier values in that case.
                currentPageIndex = 0;
                trendingWorksCache.clear();

                boolean listenerCalled = false;
                try {
                    JSONObject pagerJsonObject = result.getJSONObject("pager");
                    totalNumberOfRows = pagerJsonObject.getInt("totalNumberOfRows");
                    totalNumberOfPages = pagerJsonObject.getInt("totalNumberOfPages");

                    JSONArray trendingWorksJsonArray = result.getJSONArray("trendingWorks");

                    ArrayList<TrendingWork> trendingWorks = convertJsonArrayOfTrendingWorksToArrayList(trendingWorksJsonArray);
                    // No pageIndex is read here: the request always asks for page 1, so the index
                    // of 0 set above already describes the page that was received.
                    trendingWorksCache.addAll(trendingWorks);

                    listenerCalled = true;
                    listener.onGetAllTrendingWorksSuccessful(trendingWorks, totalNumberOfRows, totalNumberOfPages);

                    // Runs only after the listener has been told of success. An exception thrown
                    // from here, or from the update check below, is caught by the block that
                    // follows but is not reported to the listener.
                    handleReceivedProfileData(result);

                    ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(applicationContext);
                    // Passes false as the first argument to ErpUpdatesManager's check. A null
                    // update is only logged, and an update that is received is passed to the
                    // connectivity receiver, where any exception is printed and dropped.
                    erpUpdatesManager.getLatestErpUpdateFromServerIfRequired(false, new ErpUpdatesManager.GetLatestErpUpdateListener() {
                        @Override
                        public void onGetLatestErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject results) {
                            if (erpUpdate == null) {
                                FbbUtils.log("onGetLatestErpUpdateSuccessful : erpUpdate is null so ignoring");
                                return;
                            }
                            try {
                                ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(applicationContext, erpUpdate, results);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onGetLatestErpUpdateError(String error) {
                            FbbUtils.log("onGetLatestErpUpdateError : " + error);
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failure after the success call must not also report an error.
                    if (!listenerCalled) {
                        listener.onGetAllTrendingWorksError(ex.getMessage());
                    }
                }
            }

            @Override
            public void onApiRequestError(String error) {
                listener.onGetAllTrendingWorksError(error);
            }

            @Override
            public void onApiRequestAlways(String requestStatus) {

            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = new JSONObject();
                UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(applicationContext);
                int pageIndex = 1;
                payload.put("pageIndex", pageIndex);
                payload.put("pageSize", PAGE_SIZE);
                payload.put("showOnlyVerifiedPosts", showOnlyVerifiedPosts);
                payload.put("orderByType", orderByType.toString());
                payload.put("filterDateRange", filterDateRange.toString());
                payload.put("hashtags", HashtagManager.toCsvString(hashtags));

                try {
                    // Screen size is optional. A null DisplayMetrics, or any exception while
                    // reading it, simply leaves the two size keys out of the payload.
                    DisplayMetrics displayMetrics = FbbApplication.getDeviceScreenInfo();

                    if (displayMetrics != null) {
                        payload.put("deviceScreenWidthInPixels", displayMetrics.widthPixels);
                        payload.put("deviceScreenHeightInPixels", displayMetrics.heightPixels);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (userRegistrationManager.isUserRegistered()) {
                    payload.put("deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
                    payload.put("deviceSecret", userRegistrationManager.getDeviceSecret());
                    payload.put("deviceRegistrationCode", String.valueOf(userRegistrationManager.getUserId()));
                    // Asks the server for profile data only while FbbApplication reports no
                    // current profile data in cache. handleReceivedProfileData sets that flag once
                    // profileData arrives, so later first-page requests stop asking for it.
                    payload.put("getLatestProfileData", !FbbApplication.isLatestProfileDataInCache());

                    if (!FbbApplication.isLatestProfileDataInCache()) {
                        try {
                            // The fields in this try block go only with a profile-data request. An
                            // exception partway through, for example while reading the token,
                            // leaves out the keys that follow it but still sends the request.
                            long latestProfileDataLastSyncedAt =
                                    FbbApplication.getLatestProfileDataLastSyncedAt(applicationContext);
                            payload.put("latestProfileDataLastSyncedAt",
                                    latestProfileDataLastSyncedAt);

                            String firebaseTokenFromSharedPrefs = MyFirebaseMessagingService.getTokenFromSharedPrefs(applicationContext);

                            // TextUtils.isEmpty is true for both null and an empty string, so
                            // either case falls back to asking FirebaseInstanceId for the token
                            // directly.
                            String firebaseToken = TextUtils.isEmpty(firebaseTokenFromSharedPrefs) ?
                                    FirebaseInstanceId.getInstance().getToken() :
                                    firebaseTokenFromSharedPrefs;

                            payload.put("firebaseToken", firebaseToken);
                            if (userRegistrationManager.isConnectedWithFacebook()) {
                                payload.put("facebookUserId", userRegistrationManager.getFacebookUserId());
                            } else {
                                // A value of -1 tells the server that no linked account exists, in
                                // place of a real user id.
                                payload.put("facebookUserId", -1);
                            }

                            // For both keys, the length of the currently stored initialize-code
                            // string is sent as its version value. A changed string of the same
                            // length therefore sends the same number.
                            payload.put("initializeCodeForIndexHtmlVersion", SelectCommunityTemplateFragment.getInitializeCodeForIndexHtml(applicationContext).length());
                            payload.put("initializeCodeForIndexFallbackHtmlVersion", SelectCommunityTemplateFragment.getInitializeCodeForIndexFallbackHtml(applicationContext).length());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                log("Sending 1st page req : " + payload);
                // hashtagsVersion is added after the log line above, so the logged payload does
                // not include it. It is sent whether or not the user is registered.
                payload.put("hashtagsVersion", HashtagManager.getCurrentVersion(applicationContext));
                log("getApiRequestPayloadConfig : 7 ");

                return payload;

            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_TRENDING_WORKS;
            }
        });

    }

    /**
     * Does nothing when the response has no profileData key. In that case the hashtags, shortcut
     * and app-version fields that the background task also reads from the response are not
     * processed either.
     */
    private void handleReceivedProfileData(JSONObject result) throws JSONException {
        if (!result.has("profileData")) {
            return;
        }

        JSONObject profileData = result.getJSONObject("profileData");

        log("profileData : \n\n" + profileData + " \n\n");


        // The cache flag is set before the background task has written anything. The next
        // first-page payload therefore stops requesting profile data even if that task later fails
        // partway.
        FbbApplication.setAsLatestProfileDataCacheAvailable(applicationContext);
        // The full response is passed on, not just profileData, because the task also reads the
        // top-level hashtags, taggedImagesToShowInShortcut and latestAppVersionDetails keys.
        new HandleProfileDataAsyncTaskV2(this, result).executeOnPreferredExecutor();
    }

    /**
     * Background task that copies each profileData key present into the store that owns it, then
     * processes the top-level hashtag, shortcut and app-version fields. A key that is absent
     * leaves the stored value unchanged.
     */
    private static class HandleProfileDataAsyncTaskV2 extends AsyncTaskV2<String, String, String> {
        Context applicationContext;
        JSONObject result;
        JSONObject profileData;
        UserRegistrationManager userRegistrationManager;
        TrendingWorksManager trendingWorksManager;

        /**
         * Reads profileData again from the response, so the constructor throws JSONException if
         * that key is not an object. handleReceivedProfileData has already read the same key, so
         * in practice it is present there.
         */
        public HandleProfileDataAsyncTaskV2(TrendingWorksManager trendingWorksManager, JSONObject result) throws JSONException {
            this.trendingWorksManager = trendingWorksManager;

            this.applicationContext = trendingWorksManager.applicationContext;
            this.result = result;
            this.profileData = this.result.getJSONObject("profileData");
            userRegistrationManager = UserRegistrationManager.getInstance(applicationContext);
        }

        @Override
        protected Executor getPreferredExecutor() {
            // Uses AsyncTaskV2's PARALLEL executor, so this task does not wait behind other tasks
            // that use the library's default executor.
            return AsyncTaskV2.EXECUTORS.PARALLEL;
        }

        @Override
        protected String doInBackground(String... strings) {


            // A single try block covers every key. If one typed read fails, such as getBoolean on
            // a value that is not a boolean, every later key is skipped, including hashtags and
            // app-version details, and the exception is only printed.
            try {
                if (profileData != null) {
                    if (profileData.has("disableFbbWebsiteInAboutUs")) {
                        // optBoolean with a default of true is reached only when the key exists,
                        // so the true default applies when its value is JSON null or cannot be
                        // read as a boolean.
                        FbbUtils.saveToSharedPreferences(applicationContext,
                                "disableFbbWebsiteInAboutUs",
                                profileData.optBoolean("disableFbbWebsiteInAboutUs", true));
                    }

                    if (profileData.has("useEnglishFontIfTextIsAllAsciiInAddTextLayerLogic")) {
                        boolean value = profileData.getBoolean("useEnglishFontIfTextIsAllAsciiInAddTextLayerLogic");
                        AddOrEditTextFragment.setUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic(applicationContext, value);
                    }

                    if (profileData.has("isWatchVideoToRemoveWatermarkDisabled")) {
                        boolean value = profileData.getBoolean("isWatchVideoToRemoveWatermarkDisabled");
                        UserRegistrationManager.getInstance(applicationContext).setIsWatchVideoToRemoveWatermarkDisabled(value);
                    }

                    if (profileData.has("isQuotesDisabled")) {
                        boolean value = profileData.getBoolean("isQuotesDisabled");
                        Editor.setIsQuotesDisabled(applicationContext, value);
                    }
                    if (profileData.has("sampleGradients")) {
                        JSONArray value = profileData.getJSONArray("sampleGradients");
                        CreateGradientFragment.setSampleGradients(applicationContext, value);
                    }


                    // Both has and isNull are checked, so an explicit JSON null skips the
                    // favorites-count update rather than throwing on getJSONArray.
                    if (profileData.has("trendingWorksInfo") && !profileData.isNull("trendingWorksInfo")) {
                        JSONArray jsonArray = profileData.getJSONArray("trendingWorksInfo");
                        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(applicationContext);
                        exportedEditorImagesManager.updateExportedEditorImageNumberOfFavorites(jsonArray);
                    }

                    if (profileData.has("interstitialAdNetworkToUse")) {
                        String interstitialAdNetworkToUseString = profileData.getString("interstitialAdNetworkToUse");
                        AdNetworkManager.setInterstitialAdNetworkToUse(applicationContext, interstitialAdNetworkToUseString);
                    }

                    if (profileData.has("bannerAdNetworkToUse")) {
                        String bannerAdNetworkToUseString = profileData.getString("bannerAdNetworkToUse");
                        AdNetworkManager.setBannerAdNetworkToUse(applicationContext, bannerAdNetworkToUseString);
                    }

                    if (profileData.has("bannerInsideEditorAdNetworkToUse")) {
                        String bannerInsideEditorAdNetworkToUse = profileData.getString("bannerInsideEditorAdNetworkToUse");
                        AdNetworkManager.setBannerInsideEditorAdNetworkToUse(applicationContext, bannerInsideEditorAdNetworkToUse);
                    }

                    if (profileData.has("bannerInsideStartNewEditorAdNetworkToUse")) {
                        String bannerInsideStartNewEditorAdNetworkToUse = profileData.getString("bannerInsideStartNewEditorAdNetworkToUse");
                        AdNetworkManager.setBannerInsideStartNewEditorAdNetworkToUse(applicationContext, bannerInsideStartNewEditorAdNetworkToUse);
                    }

                    if (profileData.has("admobInfoJsonObjectToUse")) {
                        JSONObject adMobInfoJsonObjectToUse = profileData.getJSONObject("admobInfoJsonObjectToUse");
                        AdmobInfo.setCustomAdmobInfoToUse(applicationContext, adMobInfoJsonObjectToUse);
                    }

                    if (profileData.has("areInStreamBannerAdsEnabled")) {
                        boolean areInStreamBannerAdsEnabled = profileData.getBoolean("areInStreamBannerAdsEnabled");
                        AdNetworkManager.setInStreamBannerAdsEnabled(applicationContext, areInStreamBannerAdsEnabled);
                    }

                    if (profileData.has("isBannerInsideEditorEnabled")) {
                        boolean isBannerInsideEditorEnabled = profileData.getBoolean("isBannerInsideEditorEnabled");
                        AdNetworkManager.setBannerInsideEditorEnabled(applicationContext, isBannerInsideEditorEnabled);
                    }

                    if (profileData.has("isBannerInsideStartNewEditorFragmentEnabled")) {
                        boolean isBannerInsideStartNewEditorFragmentEnabled = profileData.getBoolean("isBannerInsideStartNewEditorFragmentEnabled");
                        AdNetworkManager.setBannerInsideStartNewEditorFragmentEnabled(applicationContext, isBannerInsideStartNewEditorFragmentEnabled);
                    }

                    if (profileData.has("pollfishApiKey")) {
                        String apiKey = profileData.getString("pollfishApiKey");
                        PollfishInfo.setApiKey(applicationContext, apiKey);
                    }

                    if (profileData.has("setIsSimpleIntegrationEnabled")) {
                        boolean value = profileData.getBoolean("setIsSimpleIntegrationEnabled");
                        PollfishInfo.setIsSimpleIntegrationEnabled(applicationContext, value);
                    }

                    if (profileData.has("setIsRewardedIntegrationEnabled")) {
                        boolean value = profileData.getBoolean("setIsRewardedIntegrationEnabled");
                        PollfishInfo.setIsRewardedIntegrationEnabled(applicationContext, value);
                    }

                    if (profileData.has("requiredScalingFactor")) {
                        float value = (float) profileData.getDouble("requiredScalingFactor");
                        Editor.setRequiredScalingFactor(applicationContext, value);
                    }

                    if (profileData.has("requiredScalingFactorForGifCanvas")) {
                        float value = (float) profileData.getDouble("requiredScalingFactorForGifCanvas");
                        Editor.setRequiredScalingFactorForGifCanvas(applicationContext, value);
                    }
                    if (profileData.has("lastGifFrameDelay")) {
                        int value = profileData.getInt("lastGifFrameDelay");
                        Editor.setLastGifFrameDelay(applicationContext, value);
                    }

                    if (profileData.has("normalGifFrameDelay")) {
                        int value = profileData.getInt("normalGifFrameDelay");
                        Editor.setNormalGifFrameDelay(applicationContext, value);
                    }

                    if (profileData.has("threadIndexLimitForCachingBitmapInMemory")) {
                        int value = profileData.getInt("threadIndexLimitForCachingBitmapInMemory");
                        Editor.setThreadIndexLimitForCachingBitmapInMemory(applicationContext, value);
                    }

                    if (profileData.has("sleepTimeoutForMainWhileLoop_Gif")) {
                        int sleepTimeoutForMainWhileLoop_Gif = profileData.getInt("sleepTimeoutForMainWhileLoop_Gif");
                        EditorAnimationPreset.setSleepTimeoutForMainWhileLoop_Gif(applicationContext, sleepTimeoutForMainWhileLoop_Gif);
                    }

                    if (profileData.has("sleepTimeoutForMainWhileLoop_Mp4")) {
                        int sleepTimeoutForMainWhileLoop_Mp4 = profileData.getInt("sleepTimeoutForMainWhileLoop_Mp4");
                        EditorAnimationPreset.setSleepTimeoutForMainWhileLoop_Mp4(applicationContext, sleepTimeoutForMainWhileLoop_Mp4);
                    }

                    if (profileData.has("isFacebookLoginDisabled")) {
                        boolean isFacebookLoginDisabled = profileData.getBoolean("isFacebookLoginDisabled");
                        userRegistrationManager.setIsFacebookLoginDisabled(isFacebookLoginDisabled);
                    }

                    if (profileData.has("isMemeImagesDisabled")) {
                        boolean isMemeImagesDisabled = profileData.getBoolean("isMemeImagesDisabled");
                        Editor.setIsMemeImagesDisabled(applicationContext, isMemeImagesDisabled);
                    }
                    if (profileData.has("shallShowInterstitialAdOnLoad")) {
                        boolean shallShowInterstitialAdOnLoad = profileData.getBoolean("shallShowInterstitialAdOnLoad");
                        MainActivity.setShallShowInterstitialAdOnLoadValue(applicationContext, shallShowInterstitialAdOnLoad);
                    }

                    if (profileData.has("isExportAsGifEnabled")) {
                        boolean isExportAsGifEnabled = profileData.getBoolean("isExportAsGifEnabled");
                        Editor.setIsExportAsGifEnabled(applicationContext, isExportAsGifEnabled);
                    }

                    if (profileData.has("isExportAsMp4Enabled")) {
                        boolean isExportAsMp4Enabled = profileData.getBoolean("isExportAsMp4Enabled");
                        Editor.setIsExportAsMp4Enabled(applicationContext, isExportAsMp4Enabled);
                    }

                    if (profileData.has("isAnimationRepeatCountEnabled")) {
                        boolean isAnimationRepeatCountEnabled = profileData.getBoolean("isAnimationRepeatCountEnabled");
                        Editor.setAnimationRepeatCountEnabled(applicationContext, isAnimationRepeatCountEnabled);
                    }

                    if (profileData.has("isMadeUsingMtmEnabledInPdfExport")) {
                        boolean isMadeUsingMtmEnabledInPdfExport = profileData.getBoolean("isMadeUsingMtmEnabledInPdfExport");
                        Editor.setIsMadeUsingMtmEnabledInPdfExport(applicationContext, isMadeUsingMtmEnabledInPdfExport);
                    }

                    if (profileData.has("transliterationRequestUrl")) {
                        String transliterationRequestUrl = profileData.getString("transliterationRequestUrl");
                        LocaleTransliterator.setTransliterationRequestUrl(applicationContext, transliterationRequestUrl);
                    }

                    if (profileData.has("toggleScaleTypeOfRecyclerViewImages")) {
                        boolean shallUseFitCenter = profileData.getBoolean("toggleScaleTypeOfRecyclerViewImages");
                        // Stores the flag only in shared preferences.
                        // getScaleTypeToUseInRecyclerViewImages caches its result in a static
                        // field, so the new value takes effect once that field is empty again,
                        // such as in a new process.
                        trendingWorksManager.setToggleScaleTypeOfRecyclerViewImages(shallUseFitCenter);
                    }

                    if (profileData.has("favoriteWorksInfo") && !profileData.isNull("favoriteWorksInfo")) {
                        JSONArray jsonArray = profileData.getJSONArray("favoriteWorksInfo");
                        FavoriteWorksManager favoriteWorksManager = FavoriteWorksManager.getInstance(applicationContext);
                        favoriteWorksManager.updateFavoriteWorkNumberOfFavorites(jsonArray);
                    }

                    if (profileData.has("visitWebsiteForRDWText") && !profileData.isNull("visitWebsiteForRDWText")) {
                        FbbUtils.saveToSharedPreferences(applicationContext, "VISIT_WEBSITE_FOR_RDW_TEXT", profileData.getString("visitWebsiteForRDWText"));
                    }

                    // Only the key's presence matters and its value is never read. Any value
                    // resets the sync timeouts of all five managers, so each is free to fetch
                    // again.
                    if (profileData.has("resetSyncDataFromServerTimeouts")) {
                        TemplatesManager templatesManager = TemplatesManager.getInstance(applicationContext);
                        ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(applicationContext);
                        BackgroundFramesManager backgroundFramesManager = BackgroundFramesManager.getInstance(applicationContext);
                        ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(applicationContext);
                        TaggedImagesManager taggedImagesManager = TaggedImagesManager.getInstance(applicationContext);

                        templatesManager.resetSyncDataTimeout();
                        clipArtsManager.resetSyncDataTimeout();
                        backgroundFramesManager.resetSyncDataTimeout();
                        erpUpdatesManager.resetSyncDataTimeout();
                        taggedImagesManager.resetSyncDataTimeout();

                    }

                    // A restore timestamp is applied only when the matching isWatermarkRemoved
                    // flag arrives in the same response. A timestamp sent on its own is ignored.
                    // The interstitial pair below follows the same rule.
                    if (profileData.has("isWatermarkRemoved")) {
                        userRegistrationManager.setIsWatermarkRemoved(profileData.getBoolean("isWatermarkRemoved"));

                        if (profileData.has("watermarkRestoreAtTimestampInUtc")) {
                            userRegistrationManager.setWatermarkRestoreAtTimestampInUtc(profileData.getLong("watermarkRestoreAtTimestampInUtc"));
                        }
                    }

                    if (profileData.has("isInterstitialRemoved")) {
                        userRegistrationManager.setIsInterstitialRemoved(profileData.getBoolean("isInterstitialRemoved"));

                        if (profileData.has("interstitialRestoreAtTimestampInUtc")) {
                            userRegistrationManager.setInterstitialRestoreAtTimestampInUtc(profileData.getLong("interstitialRestoreAtTimestampInUtc"));
                        }
                    }

                    if (profileData.has("inAppBillingData")) {
                        JSONObject inAppBillingData = profileData.getJSONObject("inAppBillingData");
                        userRegistrationManager.setInAppBillingData(inAppBillingData);
                    }

                    if (profileData.has("useScalingInEditor")) {
                        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(applicationContext);
                        exportedEditorImagesManager.setUseScalingIfRequired(profileData.optBoolean("useScalingInEditor", true));
                    }

                    if (profileData.has("isBitmapRecyclingEnabled")) {
                        // Goes through the manager's setter, so both shared preferences and the
                        // in-memory Boolean are updated and isBitmapRecyclingEnabled returns the
                        // new value straight away.
                        trendingWorksManager.setIsBitmapRecyclingEnabled(profileData.optBoolean("isBitmapRecyclingEnabled", true));
                    }

                    if (profileData.has("shareMessageToAppend")) {
                        SimpleShareMenuFactory.setShareMessageToAppend(applicationContext, profileData.getString("shareMessageToAppend"));
                    }

                    if (profileData.has("morningDailyNotificationHour")) {
                        // 7 and 19 are used only when the key exists but its value cannot be read
                        // as an int, for example JSON null.
                        ConnectivityChangedBroadcastReceiver.setMorningDailyNotificationHour(applicationContext, profileData.optInt("morningDailyNotificationHour", 7));
                    }

                    if (profileData.has("eveningDailyNotificationHour")) {
                        ConnectivityChangedBroadcastReceiver.setEveningDailyNotificationHour(applicationContext, profileData.optInt("eveningDailyNotificationHour", 19));
                    }

                    if (profileData.has("disableEndasysInAboutUs")) {
                        FbbUtils.saveToSharedPreferences(applicationContext,
                                "disableEndasysInAboutUs",
                                profileData.optBoolean("disableEndasysInAboutUs", true));
                    }

                    if (profileData.has("primarySupportPhoneNumber")) {
                        // An unreadable value stores an empty string, not the earlier number. The
                        // secondary number below is handled the same way.
                        FbbUtils.setPrimarySupportPhoneNumber(applicationContext,
                                profileData.optString("primarySupportPhoneNumber", ""));
                    }

                    if (profileData.has("secondarySupportPhoneNumber")) {
                        FbbUtils.setSecondarySupportPhoneNumber(applicationContext,
                                profileData.optString("secondarySupportPhoneNumber", ""));
                    }

                    // Sets the local flag only when it is not yet set and the server reports true.
                    // Because of the short-circuit order, getBoolean is called only after has has
                    // confirmed the key, and a later false from the server never clears the local
                    // flag.
                    if (!userRegistrationManager.isConnectWithFacebookToRemoveWatermarkDone() &&
                            profileData.has("isConnectWithFacebookToRemoveWatermarkUsedAlready") &&
                            profileData.getBoolean("isConnectWithFacebookToRemoveWatermarkUsedAlready")) {
                        userRegistrationManager.setAsConnectWithFacebookToRemoveWatermarkDone(null);
                    }

                    if (profileData.has("uploadCurrentTranliterationCache")) {
                        // The integer is passed straight to the uploader, which decides what it
                        // means. The listener handles only success and just logs it.
                        int uploadCurrentTranliterationCacheToServer = profileData.getInt("uploadCurrentTranliterationCache");

                        LocaleTransliterator localeTransliterator = LocaleTransliterator.getSharedInstance(applicationContext);
                        localeTransliterator.uploadCurrentTranliterationCacheToServer(uploadCurrentTranliterationCacheToServer,
                                new LocaleTransliterator.UploadCurrentTranliterationCacheToServerListener() {
                                    @Override
                                    public void onUploadCurrentTranliterationCacheToServerSuccessful() {
                                        log("onUploadCurrentTranliterationCacheToServerSuccessful");
                                    }
                                });
                    }

                    if (profileData.has("uploadMyWorksInfo")) {
                        // Like the transliteration key above, the integer goes straight to
                        // ExportedEditorImagesManager's upload, and only success is logged.
                        int uploadMyWorksInfo = profileData.getInt("uploadMyWorksInfo");

                        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(applicationContext);
                        exportedEditorImagesManager.uploadCurrentMyWorksInfoToServer(uploadMyWorksInfo,
                                new ExportedEditorImagesManager.UploadCurrentMyWorksInfoToServerListener() {
                                    @Override
                                    public void uploadCurrentMyWorksInfoToServerSuccessful() {
                                        log("uploadCurrentMyWorksInfoToServerSuccessful");
                                    }
                                });
                    }

                    if (profileData.has("purchasePremiumVersionDescription")) {
                        String purchasePremiumVersionDescription = profileData.getString("purchasePremiumVersionDescription");
                        Editor.setPleasePurchasePremiumVersionDescription(applicationContext, purchasePremiumVersionDescription);
                    }
                    
                    if (profileData.has("contactUsToResolveIssuesDialogMessage")) {
                        String contactUsToResolveIssuesDialogMessage = profileData.getString("contactUsToResolveIssuesDialogMessage");
                        Editor.setContactUsToResolveIssuesDialogMessage(applicationContext, contactUsToResolveIssuesDialogMessage);
                    }

                    if (profileData.has("minExportedImagesToShowWatermark")) {
                        int minExportedImagesToShowWatermark = profileData.getInt("minExportedImagesToShowWatermark");
                        Editor.setMinExportedImagesToShowWatermark(applicationContext, minExportedImagesToShowWatermark);
                    }

                    if (profileData.has("adRemovalPriceText")) {
                        String adRemovalPriceText = profileData.getString("adRemovalPriceText");
                        Editor.setAdRemovalPriceText(applicationContext, adRemovalPriceText);
                    }

                    if (profileData.has("aboutUsMessageInEditor")) {
                        String aboutUsMessageInEditor = profileData.getString("aboutUsMessageInEditor");
                        Editor.setAboutUsMessageInEditor(applicationContext, aboutUsMessageInEditor);
                    }

                    if (profileData.has("infoMessageBeforeSharingShareAsOnlineTemplate")) {
                        String infoMessageBeforeSharingShareAsOnlineTemplate = profileData.getString("infoMessageBeforeSharingShareAsOnlineTemplate");
                        VerifyAndExportAsCommunityTemplateFragment.setInfoMessageBeforeSharingShareAsOnlineTemplate(applicationContext, infoMessageBeforeSharingShareAsOnlineTemplate);
                    }

                    if (profileData.has("contestMessageToShow")) {
                        String contestMessageToShow = profileData.getString("contestMessageToShow");
                        VerifyAndExportAsCommunityTemplateFragment.setContestMessageToShow(applicationContext, contestMessageToShow);
                    }

                    if (profileData.has("enabledWebLayers")) {
                        JSONArray enabledWebLayers = profileData.getJSONArray("enabledWebLayers");
                        Editor.setEnabledWebLayers(applicationContext, enabledWebLayers);
                    }

                    if (profileData.has("passwordToUseForDataBackup")) {
                        String passwordToUseForDataBackup = profileData.getString("passwordToUseForDataBackup");
                        Editor.setPasswordToUseForDataBackup(applicationContext, passwordToUseForDataBackup);
                    }

                    if (profileData.has("communityTemplateGeneralMessage")) {
                        String communityTemplateGeneralMessage = profileData.getString("communityTemplateGeneralMessage");
                        Editor.setCommunityTemplateGeneralMessage(applicationContext, communityTemplateGeneralMessage);
                    }

                    if (profileData.has("templateInfoViewCustomButtonText")) {
                        String templateInfoViewCustomButtonText = profileData.getString("templateInfoViewCustomButtonText");
                        Editor.setTemplateInfoViewCustomButtonText(applicationContext, templateInfoViewCustomButtonText);
                    }

                    if (profileData.has("templateInfoViewCustomButtonLink")) {
                        String templateInfoViewCustomButtonLink = profileData.getString("templateInfoViewCustomButtonLink");
                        Editor.setTemplateInfoViewCustomButtonLink(applicationContext, templateInfoViewCustomButtonLink);
                    }

                    // These two strings are read back as length values in the next first-page
                    // payload, so storing them here changes the versions reported to the server.
                    if (profileData.has("initializeCodeForIndexHtml")) {
                        String initializeCodeForIndexHtml = profileData.getString("initializeCodeForIndexHtml");
                        SelectCommunityTemplateFragment.setInitializeCodeForIndexHtml(applicationContext, initializeCodeForIndexHtml);
                    }

                    if (profileData.has("initializeCodeForIndexFallbackHtml")) {
                        String initializeCodeForIndexFallbackHtml = profileData.getString("initializeCodeForIndexFallbackHtml");
                        SelectCommunityTemplateFragment.setInitializeCodeForIndexFallbackHtml(applicationContext, initializeCodeForIndexFallbackHtml);
                    }

                    if (profileData.has("shallUseLayerTypeSoftwareForWebview")) {
                        boolean value = profileData.getBoolean("shallUseLayerTypeSoftwareForWebview");
                        Editor.setShallUseLayerTypeSoftwareForWebview(applicationContext, value);
                    }

                    if (profileData.has("isSponsorInfoEnabled")) {
                        boolean isSponsorInfoEnabled = profileData.getBoolean("isSponsorInfoEnabled");
                        MainActivity.setIsSponsorInfoEnabled(applicationContext, isSponsorInfoEnabled);
                    }

                    if (profileData.has("sponsorCompanyName")) {
                        String sponsorCompanyName = profileData.getString("sponsorCompanyName");
                        MainActivity.setSponsorCompanyName(applicationContext, sponsorCompanyName);
                    }

                    if (profileData.has("sponsorCompanyPlace")) {
                        String sponsorCompanyPlace = profileData.getString("sponsorCompanyPlace");
                        MainActivity.setSponsorCompanyPlace(applicationContext, sponsorCompanyPlace);
                    }

                    if (profileData.has("sponsorCompanyWebsiteCaption")) {
                        String sponsorCompanyWebsiteCaption = profileData.getString("sponsorCompanyWebsiteCaption");
                        MainActivity.setSponsorCompanyWebsiteCaption(applicationContext, sponsorCompanyWebsiteCaption);
                    }

                    if (profileData.has("sponsorCompanyWebsiteUrl")) {
                        String sponsorCompanyWebsiteUrl = profileData.getString("sponsorCompanyWebsiteUrl");
                        MainActivity.setSponsorCompanyWebsiteUrl(applicationContext, sponsorCompanyWebsiteUrl);
                    }

                    if (profileData.has("isDoUnicodeToAsciiInServerEnabled")) {
                        boolean value = profileData.getBoolean("isDoUnicodeToAsciiInServerEnabled");
                        TextLayer.setIsDoUnicodeToAsciiInServerEnabled(applicationContext, value);
                    }
                }

                // Processed even when profileData has no settings keys. latestVersion and keywords
                // are required here, and a missing one throws, which ends the task, while
                // resetCurrentHashtags defaults to false.
                if (result.has("hashtags")) {
                    JSONObject hashTagsJsonObject = result.getJSONObject("hashtags");

                    long latestVersion = hashTagsJsonObject.getLong("latestVersion");
                    String keywords = hashTagsJsonObject.getString("keywords");
                    boolean resetCurrentHashtags = hashTagsJsonObject.optBoolean("resetCurrentHashtags", false);

                    HashtagManager hashtagManager = HashtagManager.getInstance(applicationContext);
                    hashtagManager.saveHashtags(latestVersion, keywords, resetCurrentHashtags);

                }

                if (result.has("taggedImagesToShowInShortcut")) {
                    FbbUtils.saveToSharedPreferences(applicationContext,
                            "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT",
                            result.getString("taggedImagesToShowInShortcut"));
                }

                // An absent or explicit null value clears any update flag set earlier, so the app
                // stops announcing an update once the server no longer sends details.
                if (result.has("latestAppVersionDetails") && !result.isNull("latestAppVersionDetails")) {
                    JSONObject latestAppVersionDetails = result.getJSONObject("latestAppVersionDetails");

                    log("New latestAppVersionDetails Available : " + latestAppVersionDetails);

                    FbbApplication.setNewUpdateAvailableForAppDetails(latestAppVersionDetails);

                } else {
                    log("App already using latest version");
                    FbbApplication.setNewUpdateAvailableForAppDetails(null);
                }

                log("profile data inside async task last line");

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs after doInBackground returns, even if it stopped early on an exception, and
            // starts the connectivity receiver's clean-up with the stored context.
            if (applicationContext != null) {
                ConnectivityChangedBroadcastReceiver.doCleanUpTasksIfNecessary(applicationContext);
            }
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

        }
    }

    /**
     * Builds one TrendingWork per array element, marking it as a favorite when
     * FavoriteWorksManager already holds its numeric id. An element that is not an object, or has
     * no readable id, is printed and skipped, so the result can be shorter than the array. An
     * empty array gives an empty list.
     */
    private ArrayList<TrendingWork> convertJsonArrayOfTrendingWorksToArrayList(JSONArray trendingWorksJsonArray) {

        ArrayList<TrendingWork> trendingWorks = new ArrayList<>();
        FavoriteWorksManager favoriteWorksManager = FavoriteWorksManager.getInstance(applicationContext);

        for (int index = 0; index < trendingWorksJsonArray.length(); index++) {
            try {
                JSONObject work = trendingWorksJsonArray.getJSONObject(index);

                trendingWorks.add(
                        TrendingWork.from(work, favoriteWorksManager.isInFavorites(work.getLong("id")))
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return trendingWorks;
    }

    /**
     * Static so that the nested task and the anonymous callbacks can log under this class's simple
     * name without a reference to the instance.
     */
    public static void log(String message) {
        FbbUtils.log(TrendingWorksManager.class.getSimpleName(), message);
    }

    public void logError(String message) {
        FbbUtils.logError(this.getClass().getSimpleName(), message);
    }

    public void logWarning(String message) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), message);
    }

    /**
     * Returns true while less than 12 hours have passed since the last recorded trim. For example,
     * a timestamp saved 11 hours ago gives 39,600,000 ms, which is within the 43,200,000 ms limit,
     * so the result is true; 13 hours gives false. A stored 0, meaning no trim yet, always gives
     * false.
     */
    public boolean isDiskCacheTrimmingCheckedAlready() {
        long diff = FbbUtils.getLongFromSharedPreferences(applicationContext,
                Constants.TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT, 0);

        if (diff == 0) {
            return false;
        }

        long currentDate = new Date().getTime();

        return (currentDate - diff) <= Constants.DISK_CACHE_CHECK_DURATION;
    }

    /**
     * Deletes files in the trending-works directory last modified more than 12 hours ago, and only
     * when the directory holds more than 10 files. The timestamp is saved whether or not anything
     * was deleted, so the whole check is skipped for the next 12 hours.
     */
    public void removePreviousDaysImagesFromDiskCacheIfRequired() {

        if (isDiskCacheTrimmingCheckedAlready()) {
            log("isDiskCacheTrimmingCheckedAlready: Checked already true");
            return;
        }

        long currentDate = new Date().getTime();

        long dateBefore12hrs = currentDate - Constants.DISK_CACHE_CHECK_DURATION;

        File trendingWorksDirectory = FbbFileSystem.getTrendingWorksDirectory();
        // listFiles returns null when the directory is missing or cannot be read. The null check
        // then skips deletion, but the timestamp below is still written.
        File[] trendingWorkImages = trendingWorksDirectory.listFiles();

        if (trendingWorkImages != null && trendingWorkImages.length > 10) {
            for (File image : trendingWorkImages) {
                if (image.lastModified() < dateBefore12hrs) {
                    log("This file should be deleted : " + image.getName() + " : " + image.lastModified());

                    // The result of delete is not checked, so a file that cannot be removed stays
                    // until a later trim, at least 12 hours away.
                    image.delete();
                }
            }
        }

        FbbUtils.saveToSharedPreferences(applicationContext, Constants.TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT,
                new Date().getTime());
    }
    /**
     * Static cache shared by all callers. Once it has been filled, later changes to the stored
     * preference are not picked up while the process lives.
     */
    public static ImageView.ScaleType scaleTypeToUseInRecyclerViewImages = null;

    /**
     * Reads the stored flag once, defaulting to true, and maps true to FIT_CENTER and false to
     * CENTER_CROP. Later calls return the cached type without reading preferences again.
     */
    public static ImageView.ScaleType getScaleTypeToUseInRecyclerViewImages(Context context) {
        if (scaleTypeToUseInRecyclerViewImages != null) {
            return scaleTypeToUseInRecyclerViewImages;
        }

        boolean shallUseFitCenter = FbbUtils.getBooleanFromSharedPreferences(context,
                "scaleTypeOfRecyclerViewImages_shallUseFitCenter", true);

        if (shallUseFitCenter) {
            scaleTypeToUseInRecyclerViewImages = ImageView.ScaleType.FIT_CENTER;
        } else {
            scaleTypeToUseInRecyclerViewImages = ImageView.ScaleType.CENTER_CROP;
        }

        return scaleTypeToUseInRecyclerViewImages;
    }

    public void setToggleScaleTypeOfRecyclerViewImages(boolean shallUseFitCenter) {
        FbbUtils.saveToSharedPreferences(applicationContext,
                "scaleTypeOfRecyclerViewImages_shallUseFitCenter", shallUseFitCenter);
    }

    /**
     * Null means not loaded yet. The boxed Boolean lets the getter tell an unloaded value apart
     * from a stored false.
     */
    protected Boolean isBitmapRecyclingEnabled;

    public void setIsBitmapRecyclingEnabled(boolean isBitmapRecyclingEnabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, "isBitmapRecyclingEnabled", isBitmapRecyclingEnabled);
        this.isBitmapRecyclingEnabled = isBitmapRecyclingEnabled;
    }

    /**
     * On first use it loads the stored flag, with true as the default when nothing has been saved,
     * and keeps it for later calls.
     */
    public boolean isBitmapRecyclingEnabled() {
        if (isBitmapRecyclingEnabled == null) {
            isBitmapRecyclingEnabled = FbbUtils.getBooleanFromSharedPreferences(applicationContext, "isBitmapRecyclingEnabled", true);
        }

        return isBitmapRecyclingEnabled;
    }


    /**
     * Date-range filter sent as filterDateRange in both page requests. Its toString yields the
     * constant name, which from parses back.
     */
    public enum FilterDateRange {
        TODAY,
        WEEK,
        MONTH,
        ALL_TIME;

        /**
         * Matching ignores case, so "week" and "WEEK" both give WEEK. An unknown string returns
         * null, and a null argument throws NullPointerException from toUpperCase.
         */
        public static FilterDateRange from(String filterDateRange) {
            switch (filterDateRange.toUpperCase()) {
                case "TODAY": {
                    return TODAY;
                }
                case "WEEK": {
                    return WEEK;
                }
                case "MONTH": {
                    return MONTH;
                }
                case "ALL_TIME": {
                    return ALL_TIME;
                }
                default: {
                    return null;
                }
            }
        }

        @Override
        public String toString() {
            return this.name().toUpperCase();
        }

        /**
         * Gives the display label shown to users, while toString gives the value sent to the
         * server.
         */
        public String getFriendlyName() {
            switch (this) {

                case TODAY: {
                    return "Today";
                }
                case WEEK: {
                    return "This Week";
                }
                case MONTH: {
                    return "This Month";
                }
                case ALL_TIME: {
                    return "All Time";
                }
                default: {
                    return "";
                }

            }
        }
    }

    /**
     * Sort order sent as orderByType in both page requests. Like FilterDateRange, its toString and
     * from methods round-trip the constant names.
     */
    public enum OrderByType {
        LATEST_FIRST,
        FAVORITES_FIRST;

        /**
         * Case-insensitive in the same way as FilterDateRange.from. An unknown value returns null,
         * and null input throws NullPointerException.
         */
        public static OrderByType from(String orderByType) {
            switch (orderByType.toUpperCase()) {
                case "LATEST_FIRST": {
                    return LATEST_FIRST;
                }
                case "FAVORITES_FIRST": {
                    return FAVORITES_FIRST;
                }
                default: {
                    return null;
                }
            }
        }

        @Override
        public String toString() {
            return this.name().toUpperCase();
        }

        public String getFriendlyName() {
            switch (this) {
                case LATEST_FIRST: {
                    return "Latest First";
                }
                case FAVORITES_FIRST: {
                    return "Favorites First";
                }
                default: {
                    return "";
                }
            }

        }
    }

    /**
     * Callback for both page requests. A single request reports success or error. An error is
     * reported only when the response could not be parsed or the request itself failed, and on
     * success only the works of the page just received are passed.
     */
    public interface GetAllTrendingWorksListener {
        void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> trendingWorks,
                                             int totalNumberOfRows,
                                             int totalNumberOfPages);

        void onGetAllTrendingWorksError(String error);
    }

    /**
     * Keys and limits for disk-cache trimming. DISK_CACHE_CHECK_DURATION is 12 × 60 × 60 = 43,200
     * seconds, or 43,200,000 ms, and serves both as the gap between trims and as the minimum age
     * of a file before it is deleted.
     */
    private static class Constants {
        public static final String TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT =
                "TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT";
        public static final long DISK_CACHE_CHECK_DURATION =
                TimeUnit.SECONDS.toMillis(12 * 60 * 60);
    }


}
