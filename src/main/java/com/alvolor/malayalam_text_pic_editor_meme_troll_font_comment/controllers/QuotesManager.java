/*
 * Keeps an in-memory list of quote categories built from a JSON array stored in a file under the
 * editor assets directory. The file is seeded from a bundled configuration.json and replaced by
 * server data. Before each load, any JSON still left in shared preferences is moved into that
 * file. On write, four specific characters are replaced by placeholder tokens, and they are
 * restored on read. Server refreshes use a 6-hour window: the response is written on a background
 * thread, and the cache is rebuilt on the handler's thread. initSharedInstanceAsync builds the
 * singleton in the background and tells a listener when it is ready.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuotesManager implements FbbLogger {


    public Context applicationContext;
    /**
     * Cleared and refilled in place on each reload. getQuoteCategories and the listener callbacks
     * hand out this same reference.
     */
    ArrayList<QuoteCategory> quoteCategoriesCache = new ArrayList<>();

    private static class Constants {

        public static final String QUOTES_DATA_JSON_SHARED_PREFS = "QUOTES_DATA_JSON_SHARED_PREFS";


        public static final String LATEST_QUOTES_VERSION_LAST_CHECKED_AT = "LATEST_QUOTES_VERSION_LAST_CHECKED_AT";
        /**
         * 21,600,000 ms. It is compared with the time elapsed since the
         * LATEST_QUOTES_VERSION_LAST_CHECKED_AT timestamp.
         */
        public static final long VERSION_CHECK_DURATION = 1000 * 60 * 60 * 6; //6 hours

        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "QUOTES_CURRENT_VERSION_CODE_SHARED_PREFS";
    }


    /**
     * Created by the first getInstance call, and later calls ignore their context.
     * hasSharedInstance reports whether it exists yet.
     */
    public static QuotesManager sharedInstance;

    private QuotesManager(Context context) {
        if (context instanceof Activity)
            applicationContext = context.getApplicationContext();
        else
            applicationContext = context;


        //Master Data for all MasterData
        initQuoteCategoriesFromSharedPrefs();


    }


    public static boolean hasSharedInstance(){
        return (sharedInstance != null);
    }


    public static QuotesManager getInstance(Context context) {
        if (sharedInstance != null)
            return sharedInstance;
        sharedInstance = new QuotesManager(context);
        return sharedInstance;
    }


    /**
     * The existence of this fixed file decides whether initQuoteCategoriesFromSharedPrefs reads it
     * or reseeds it from assets.
     */
    public File getQuotesDiskCacheFile() {
        return new File(FbbFileSystem.getEditorAssetsDirectory(), "q_data.dat");
    }

    public void saveJsonToCacheFile(String json) {
        // Each of the four characters becomes its own token, and
        // initQuoteCategoriesFromSharedPrefs reverses the same four replacements. The round trip
        // gives back the input only when the input does not already contain these tokens.
        json = json.replace(Character.toString((char) 3333), "@AA@");
        json = json.replace(Character.toString((char) 3349), "@KK@");
        json = json.replace(Character.toString((char) 3376), "@RR@");
        json = json.replace(Character.toString((char) 3384), "@SS@");
        File quotesDiskCacheFile = getQuotesDiskCacheFile();
        // Overwrites the whole cache file with the tokenized JSON.
        FbbUtils.createAndSaveFile(quotesDiskCacheFile.getAbsolutePath(), json );
        log ("Saved new quotes data to : "+quotesDiskCacheFile.getAbsolutePath());
    }



    /**
     * Returns true only when non-empty JSON was found in preferences. That JSON is written to the
     * file and the key is removed, so each stored value is migrated at most once.
     */
    public boolean migrateFromSharedPrefsToJsonFileIfRequired() {
        boolean migrated = false;

        String oldVersionJsonFromSharedPrefs = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.QUOTES_DATA_JSON_SHARED_PREFS, null);
        if (!TextUtils.isEmpty(oldVersionJsonFromSharedPrefs)) {
            saveJsonToCacheFile(oldVersionJsonFromSharedPrefs);
            migrated = true;
            FbbUtils.removeFromSharedPreferences(applicationContext, Constants.QUOTES_DATA_JSON_SHARED_PREFS);
            log("Migration quote completed to : "+getQuotesDiskCacheFile().getAbsolutePath());
        }else{
            log("Migration quote not required");
        }
        return migrated;
    }

    public void initQuoteCategoriesFromSharedPrefs() {
        if (quoteCategoriesCache == null)
            quoteCategoriesCache = new ArrayList<>();

        // Migration runs first, so JSON still held in preferences overwrites the file before the
        // file is read.
        migrateFromSharedPrefsToJsonFileIfRequired();

        // Cleared before reading. After a parse failure the list stays empty.
        quoteCategoriesCache.clear();
        String json ;

        // When there is no file, the bundled JSON is loaded and saved as the file. The in-memory
        // copy is the untokenized asset text, so this branch needs no restore step.
        if(!getQuotesDiskCacheFile().exists()){
            json = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "quotes" + File.separator + "configuration.json");
            saveJsonToCacheFile(json);
        }else{
            log("getJsonFromFile Started");
            json = FbbUtils.getJsonFromFile(getQuotesDiskCacheFile());
            log("doDecryption Started");
            // These replacements mirror the ones in saveJsonToCacheFile.
            json = json.replace("@AA@", Character.toString((char) 3333));
            json = json.replace("@KK@", Character.toString((char) 3349));
            json = json.replace("@RR@", Character.toString((char) 3376));
            json = json.replace("@SS@", Character.toString((char) 3384));
            log("doDecryption Finished");
        }


        try {
            JSONArray jsonArray = new JSONArray(json);
            ArrayList<QuoteCategory> patternCategories = convertJsonArrayOfQuoteCategoriesToArrayList(jsonArray);
            quoteCategoriesCache.addAll(patternCategories);
        } catch ( JSONException  e) {
            e.printStackTrace();
        }
    }

    /**
     * Bad entries are skipped one at a time, so a failing element does not drop the others.
     */
    private ArrayList<QuoteCategory> convertJsonArrayOfQuoteCategoriesToArrayList(JSONArray jsonArray) {
        ArrayList<QuoteCategory> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                QuoteCategory quotesCategory = QuoteCategory.from(jsonArray.getJSONObject(i));
                list.add(quotesCategory);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public ArrayList<QuoteCategory> getQuoteCategories() {
        return quoteCategoriesCache;
    }


    /**
     * Linear search by id. The first matching id wins, and null is returned when none matches.
     */
    public QuoteCategory getQuoteCategoryFromCache(long requestedCategoryId) {
        for (QuoteCategory category : quoteCategoriesCache) {
            if (category.getId() == requestedCategoryId)
                return category;
        }
        return null;
    }

    public interface GetAllQuoteCategoriesListener {
        void onGetAllQuoteCategoriesSuccessful(ArrayList<QuoteCategory> categoryList);

        void onGetAllQuoteCategoriesError(String error);
    }

    /**
     * Non-forced shortcut: the cache is used if the server was checked within the last 6 hours.
     */
    public void getLatestQuoteCategoriesFromServerIfRequired(final GetAllQuoteCategoriesListener listener) {
        getLatestQuoteCategoriesFromServerIfRequired(false, listener);
    }

    public void getLatestQuoteCategoriesFromServerIfRequired(boolean forceRefresh, final GetAllQuoteCategoriesListener listener) {
        // Within the window, the listener is called synchronously with the cache. forceRefresh
        // skips this check.
        if (!forceRefresh && isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestQuoteCategoriesFromServerIfRequired : Checked already true");
            listener.onGetAllQuoteCategoriesSuccessful(quoteCategoriesCache);
        } else {
            getAllQuoteCategoriesFromServer(listener);
        }
    }


    /**
     * Example: checked at T and now T + 5 h gives 18,000,000 ms, which is at most 21,600,000, so
     * it returns true; at T + 7 h it returns false. A missing timestamp reads as 0 and is treated
     * as never checked.
     */
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastShownLatestVersionAvailableAt = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_QUOTES_VERSION_LAST_CHECKED_AT, 0);
        if (lastShownLatestVersionAvailableAt == 0)
            return false;
        else {
            long now = new Date().getTime();
            long timeElapsed = now - lastShownLatestVersionAvailableAt;
            return (timeElapsed <= Constants.VERSION_CHECK_DURATION);
        }

    }

    public FbbApi.ExecuteApiRequestAsyncTask getAllQuoteCategoriesFromServer(final GetAllQuoteCategoriesListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(final JSONObject result) {
                try {
                    // A missing or non-array data field throws here and reaches the error listener
                    // before any thread starts.
                    final JSONArray data = result.getJSONArray("data");


                    // new Handler() binds to the Looper of the thread running onApiRequestDone,
                    // and the post below runs on that thread.
                    final Handler handler = new Handler();

                    // File writing runs off the calling thread. The cache is refilled on the
                    // handler's thread, where the picker reads it.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            QuotesManager.this.log("Moved saving/reloading of quotes data to new Thread. starting");
                            if (data.length() > 0) {

                                // Only a non-empty array overwrites the file. An empty one leaves
                                // the previous data in place.
                                saveJsonToCacheFile(data.toString());

                            }

                            // The timestamp and version are saved even when data is empty, so the
                            // 6-hour window restarts either way.
                            FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_QUOTES_VERSION_LAST_CHECKED_AT, new Date().getTime());
                            FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1));

                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The cache is reloaded only when a new file was written. It
                                    // reads that file back through the restore path, so the file
                                    // must be written before this post.
                                    if (data.length() > 0)
                                        initQuoteCategoriesFromSharedPrefs();//Update the in memory cache
                                    listener.onGetAllQuoteCategoriesSuccessful(quoteCategoriesCache);
                                }

                            });

                        }

                    }).start();


                } catch (Exception e) {
                    // Catches failures up to starting the thread. Exceptions thrown inside the
                    // background thread do not reach this block.
                    e.printStackTrace();
                    listener.onGetAllQuoteCategoriesError(e.toString());
                }


            }

            @Override
            public void onApiRequestError(String error) {
                // Failures leave the timestamp unchanged, so the next non-forced call contacts the
                // server again.
                listener.onGetAllQuoteCategoriesError(error);

            }

            @Override
            public void onApiRequestAlways(String error) {
                QuotesManager.this.log("onApiRequestAlways :" + error);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = new JSONObject();
                payload.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // The default of 1 matches the fallback used when the response has no version.
                payload.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                return payload;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_QUOTES_DATA;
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


    public interface InitSingletonAsyncListener {
        void onInitialized();
    }
    /**
     * Builds the singleton off the calling thread, because the constructor migrates data, may read
     * or write the cache file, and parses JSON.
     */
    private static class InitSharedInstance extends AsyncTaskV2<String, String, String> {

        Context context;
        InitSingletonAsyncListener listener;

        public InitSharedInstance(Context context, InitSingletonAsyncListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        protected String doInBackground(String... params) {
            // The return value is discarded. This call exists only to fill sharedInstance before
            // onPostExecute runs.
            QuotesManager.getInstance(context);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            FbbUtils.log("Quotes Manager sharedInstance loaded");
            // getInstance has returned by now, so hasSharedInstance is true when the listener
            // runs.
            listener.onInitialized();
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

        }
    }

    /**
     * If an instance already exists, the listener is called synchronously on the caller's thread.
     * Otherwise it is called from onPostExecute after the background construction finishes.
     */
    public static void initSharedInstanceAsync(Context context, InitSingletonAsyncListener listener){
        if(hasSharedInstance()){
            //sharedInstance is already loaded.
            listener.onInitialized();
        }else{
            new InitSharedInstance(context, listener).executeOnPreferredExecutor();
        }
    }
}
