/*
 * Keeps, for each font language, one shared manager that lists the fonts available in three
 * sources and persists changes to them. Built-in fonts come from an asset configuration,
 * downloaded fonts come from a JSON file on disk, and local fonts come from a configuration file
 * that is rebuilt by scanning the unicode and legacy font folders. All three lists are loaded once
 * when the instance is created. Later changes are made through this class, which writes the
 * matching JSON file back. Recently used fonts are stored as an ordered array of ids in shared
 * preferences, and a server listing of downloadable fonts is cached in a static field.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFontsManager {

    private static final String RECENTLY_USED_CUSTOM_FONTS = "RECENTLY_USED_CUSTOM_FONTS_@language@";
    /**
     * Static cache of the server's "customFonts" object, shared by all languages; once it is set,
     * no further server request is made.
     */
    public static JSONObject availableCustomFonts;
    /**
     * Holds one manager per language, created lazily by getSharedInstance.
     */
    static HashMap<CustomFontLanguage, CustomFontsManager> customFontManagersCache;
    CustomFontLanguage language;
    ArrayList<CustomFont> inbuiltCustomFonts;
    ArrayList<CustomFont> downloadedCustomFonts;
    ArrayList<CustomFont> localCustomFonts;
    /**
     * JSON source of localCustomFonts, re-read on every reloadLocalFontsFromDisk call.
     */
    JSONArray localFontsJsonArr;
    /**
     * JSON mirror of downloadedCustomFonts; both are edited together and this one is written back
     * to the download configuration file.
     */
    JSONArray downloadedFontsJsonArr;
    Context context;


    public static CustomFontsManager getSharedInstance(Context context, CustomFontLanguage language) {
        // The application context is stored because the cached instance outlives any activity that
        // asks for it.
        context = context.getApplicationContext();
        if (customFontManagersCache == null)
            customFontManagersCache = new HashMap<>();
        // The first call for a language builds and loads the manager; later calls return the same
        // instance whatever context they pass.
        if (!customFontManagersCache.containsKey(language)) {
            customFontManagersCache.put(language,
                    new CustomFontsManager(context, language));
        }
        return customFontManagersCache.get(language);
    }

    private CustomFontsManager(Context context, CustomFontLanguage language) {
        this.context = context;
        this.language = language;
        initialize();
    }

    private void initialize() {
        this.initializeVariables();
    }

    /**
     * Loads in a fixed order: create folders, read built-in fonts, read downloaded fonts, then
     * read local fonts. Any exception stops at that step and is only printed, so the lists after
     * the failing step stay null.
     */
    private void initializeVariables() {
        if (!FbbFileSystem.getCustomFontsDirectory().exists())
            FbbFileSystem.getCustomFontsDirectory().mkdirs();
        if (!FbbFileSystem.getLocalFontsDirectory().exists())
            FbbFileSystem.getLocalFontsDirectory().mkdirs();

        // The per-language local folders must exist before reloadLocalFontsFromDisk scans them.
        language.createRequiredLocalFontsDirectories();
        try {
            FbbUtils.log("Getting font configuration : " + language.getConfigurationFilePath());
            JSONArray jsonArray =
                    new JSONArray(FbbUtils.getJsonFromAssets(context, language.getConfigurationFilePath()));
            inbuiltCustomFonts = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i = i + 1) {
                JSONObject obj = jsonArray.getJSONObject(i);
                inbuiltCustomFonts.add(CustomFont.from(obj, language, false, false));
            }

            FbbUtils.log("Getting downloaded font configuration : " + language.getDownloadConfigurationFile());
            downloadedFontsJsonArr = new JSONArray();
            // With no download configuration file yet, the list of downloaded fonts starts empty.
            if (language.getDownloadConfigurationFile().exists()) {
                downloadedFontsJsonArr = new JSONArray(FbbUtils.getJsonFromFile(language.getDownloadConfigurationFile()));
            }

            downloadedCustomFonts = new ArrayList<>();
            for (int i = 0; i < downloadedFontsJsonArr.length(); i = i + 1) {
                JSONObject obj = downloadedFontsJsonArr.getJSONObject(i);
                downloadedCustomFonts.add(CustomFont.from(obj, language, true, false));
            }

            // Passing false reuses an existing local configuration file and scans the folders only
            // when that file is missing.
            this.reloadLocalFontsFromDisk(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches ids case-insensitively and checks built-in, then downloaded, then local fonts. An id
     * found in more than one source resolves to the earliest one, and null means no match.
     */
    public CustomFont getCustomFontFromId(String fontId) {
        for (CustomFont customFont : this.inbuiltCustomFonts) {
            if (customFont.getId().equalsIgnoreCase(fontId)) {
                return customFont;
            }
        }
        for (CustomFont customFont : this.downloadedCustomFonts) {
            if (customFont.getId().equalsIgnoreCase(fontId)) {
                return customFont;
            }
        }
        for (CustomFont customFont : this.localCustomFonts) {
            if (customFont.getId().equalsIgnoreCase(fontId)) {
                return customFont;
            }
        }
        return null;
    }

    public ArrayList<CustomFont> getInbuiltCustomFonts() {
        return inbuiltCustomFonts;
    }

    public ArrayList<CustomFont> getDownloadedCustomFonts() {
        return downloadedCustomFonts;
    }

    public boolean removeDownloadedCustomFont(CustomFont customFont) {
        if (customFont == null)
            return false;
        if (!customFont.isDownloaded()) {
            return false;
        }

        // Rebuilds the array without every entry whose "id" equals the font's id exactly, so
        // duplicates are all dropped. An entry that fails to read as an object is also left out.
        JSONArray newArray = new JSONArray();
        int newJSONCounter = 0;
        for (int i = 0; i < downloadedFontsJsonArr.length(); i = i + 1) {
            try {
                JSONObject obj = downloadedFontsJsonArr.getJSONObject(i);
                if (!obj.getString("id").equals(customFont.getId())) {
                    newArray.put(newJSONCounter, obj);
                    newJSONCounter = newJSONCounter + 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        downloadedFontsJsonArr = newArray;
        // Removes only the first element equal to the given font, then rewrites the download
        // configuration file.
        downloadedCustomFonts.remove(customFont);
        FbbUtils.createAndSaveFile(language.getDownloadConfigurationFilePath(),
                downloadedFontsJsonArr.toString());
        return true;
    }

    public ArrayList<CustomFont> getLocalCustomFonts() {
        return localCustomFonts;
    }

    /**
     * Only deletes the file. localCustomFonts and the local configuration file keep the entry
     * until reloadLocalFontsFromDisk(true) rescans the folders.
     */
    public boolean deleteCustomLocalFont(CustomFont customFont) {
        File fontFile = customFont.getLocalFontFile();
        return fontFile.delete();
    }

    public boolean addNewFontToLocalDirectory(File fontFile, String fileNameWithExtn,
                                              boolean unicodeSupported) {
        // A name without an extension takes the source file's extension; for example "MyFont"
        // copied from "x.ttf" becomes "MyFont.ttf".
        if (TextUtils.isEmpty(FbbUtils.getFileExtension(fileNameWithExtn))) {
            fileNameWithExtn = fileNameWithExtn +
                    "." + FbbUtils.getFileExtension(fontFile);
        }
        // Files copied here appear in the list only after a forced reload, and the legacy scan
        // accepts only ".ttf" names.
        File destination = unicodeSupported
                ? new File(language.getLocalFontsUnicodeDirectory(), fileNameWithExtn)
                : new File(language.getLocalFontsLegacyDirectory(), fileNameWithExtn);

        return FbbUtils.copyFile(fontFile, destination);
    }

    /**
     * Builds one JSON entry per font file, with id and family taken from the sanitized file name,
     * and writes them to the local configuration file. The suffix checks are case-sensitive, and
     * if the unicode folder cannot be listed, nothing is scanned or written.
     */
    private void makeListOfLocalFontsFromDisk() {
        JSONArray availableLocalFontsJsonArr = new JSONArray();

        File localUnicodeFontDirectories[] = language.getLocalFontsUnicodeDirectory()
                .listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename != null && filename.endsWith(".ttf"))
                            return true;
                        else if (filename != null && filename.endsWith(".otf"))
                            return true;
                        return false;
                    }
                });
        if (localUnicodeFontDirectories != null) {
            for (File localFontFile : localUnicodeFontDirectories) {
                try {
                    JSONObject newJsonObject = new JSONObject();
                    newJsonObject.put("id", FbbUtils.replaceIllegalCharsInFileName(localFontFile.getName()));
                    newJsonObject.put("fontFamily", FbbUtils.replaceIllegalCharsInFileName(localFontFile.getName()));
                    newJsonObject.put("filename", localFontFile.getName());
                    // Scanned files get fixed defaults: subfamily "Normal" and size 30.
                    newJsonObject.put("fontSubFamily", "Normal");
                    newJsonObject.put("defaultFontSize", 30);
                    newJsonObject.put("isUnicodeSupported", true);
                    availableLocalFontsJsonArr.put(newJsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Legacy fonts are scanned only after the unicode folder was listed, and they are
            // marked as not unicode-supported.
            localUnicodeFontDirectories = language.getLocalFontsLegacyDirectory()
                    .listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename != null && filename.endsWith(".ttf"))
                                return true;
                            return false;
                        }
                    });
            if (localUnicodeFontDirectories != null)
                for (File localFontFile : localUnicodeFontDirectories) {
                    try {
                        JSONObject newJsonObject = new JSONObject();
                        newJsonObject.put("id", FbbUtils.replaceIllegalCharsInFileName(localFontFile.getName()));
                        newJsonObject.put("fontFamily", FbbUtils.replaceIllegalCharsInFileName(localFontFile.getName()));
                        newJsonObject.put("filename", localFontFile.getName());
                        newJsonObject.put("fontSubFamily", "Normal");
                        newJsonObject.put("defaultFontSize", 30);
                        newJsonObject.put("isUnicodeSupported", false);
                        availableLocalFontsJsonArr.put(newJsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            FbbUtils.createAndSaveFile(language.getLocalConfigurationFile().getAbsolutePath(),
                    availableLocalFontsJsonArr.toString());
        }
    }

    public void reloadLocalFontsFromDisk(boolean force) throws JSONException {
        FbbUtils.log("Getting local font configuration : " + language.getLocalConfigurationFile());
        localFontsJsonArr = new JSONArray();

        // Rescans when forced or when no configuration file exists yet; otherwise the saved
        // configuration is trusted as it stands.
        if (force || !language.getLocalConfigurationFile().exists()) {
            makeListOfLocalFontsFromDisk();
        }

        if (language.getLocalConfigurationFile().exists()) {
            localFontsJsonArr = new JSONArray(FbbUtils.getJsonFromFile(
                    language.getLocalConfigurationFile()));
        }

        // The same list instance is cleared and refilled, so a reference obtained earlier from
        // getLocalCustomFonts sees the new contents.
        if (localCustomFonts == null)
            localCustomFonts = new ArrayList<>();
        localCustomFonts.clear();

        for (int i = 0; i < localFontsJsonArr.length(); i = i + 1) {
            JSONObject obj = localFontsJsonArr.getJSONObject(i);
            localCustomFonts.add(CustomFont.from(obj, language, false, true));
        }
    }

    //region recently used fonts
    public ArrayList<CustomFont> getRecentlyUsedCustomFonts() {
        // Resolves the saved ids in order and skips any id that no longer matches a font. When
        // nothing is saved, the result is just the default font.
        ArrayList<CustomFont> customFontArrayList = new ArrayList<>();

        String recentlyUsedCustomFontsSharedPrefKey = RECENTLY_USED_CUSTOM_FONTS
                .replace("@language@", language.toString());

        String savedCustomFontsJson = FbbUtils.getStringFromSharedPreferences(context,
                recentlyUsedCustomFontsSharedPrefKey, null);
        if (TextUtils.isEmpty(savedCustomFontsJson)) {
            customFontArrayList.add(this.getDefaultCustomFont());
            return customFontArrayList;
        }
        try {
            JSONArray savedCustomFontsIDsJsonArr = new JSONArray(savedCustomFontsJson);
            for (int i = 0; i < savedCustomFontsIDsJsonArr.length(); i = i + 1) {
                String id = savedCustomFontsIDsJsonArr.getString(i);
                CustomFont customFont = this.getCustomFontFromId(id);
                if (customFont != null) {
                    customFontArrayList.add(customFont);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return customFontArrayList;
    }

    /**
     * Moves the font to the front of the recent list, or inserts it there, and saves the ids. The
     * list is not capped. For example, saved [A,B,C] plus B gives [B,A,C]. With nothing saved, the
     * default font D is part of the list, so saving X stores [X,D].
     */
    public void saveToRecentlyUsedCustomFonts(CustomFont customFont) {
        ArrayList<CustomFont> recentlyUsedCustomFontList = this.getRecentlyUsedCustomFonts();
        // indexOf and remove compare with CustomFont.equals.
        int index = recentlyUsedCustomFontList.indexOf(customFont);
        if (index != -1) {
            recentlyUsedCustomFontList.remove(customFont);
        }
        recentlyUsedCustomFontList.add(0, customFont);

        int counter = 0;
        JSONArray customFontIDsJsonArray = new JSONArray();
        for (CustomFont customFont1 : recentlyUsedCustomFontList) {
            int indx = counter;
            counter = counter + 1;
            try {
                customFontIDsJsonArray.put(indx, customFont1.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String recentlyUsedCustomFontsSharedPrefKey = RECENTLY_USED_CUSTOM_FONTS
                .replace("@language@", language.toString());
        FbbUtils.saveToSharedPreferences(context, recentlyUsedCustomFontsSharedPrefKey,
                customFontIDsJsonArray.toString());
    }

    /**
     * Appends to both the JSON array and the list and rewrites the file, without checking for an
     * existing id, so saving the same font twice adds two entries.
     */
    public void saveAndAddNewDownloadedCustomFont(JSONObject jsonObject, CustomFont customFont)
            throws JSONException {
        log("saveAndAddNewDownloadedCustomFont : " + customFont);
        downloadedFontsJsonArr.put(downloadedFontsJsonArr.length(), jsonObject);
        downloadedCustomFonts.add(customFont);
        FbbUtils.createAndSaveFile(language.getDownloadConfigurationFilePath(),
                downloadedFontsJsonArr.toString());
        log("saveAndAddNewDownloadedCustomFont json written to : " + language.getDownloadConfigurationFilePath());
    }
    //endregion

    public CustomFont getDefaultCustomFont() {
        // Precondition: at least one built-in or downloaded font exists, otherwise get(0) throws.
        if (inbuiltCustomFonts.size() > 0)
            return inbuiltCustomFonts.get(0);
        return downloadedCustomFonts.get(0);
    }

    /**
     * When the listing is already cached, success is posted after 1500 ms through a Handler on the
     * calling thread's Looper and null is returned, so callers must allow a null task. Otherwise
     * the request is started and its task returned.
     */
    public static FbbApi.ExecuteApiRequestAsyncTask getAllAvailableCustomFontsToDownloadDataFromServer(
            final Context context, final GetAllAvailableCustomFontsToDownloadDataListener listener) {
        if (availableCustomFonts != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener
                            .onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(
                                    availableCustomFonts);
                }
            }, 1500);

            return null;
        }

        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject responseJsonObj) {
                try {
                    // A response without "customFonts" is reported through the listener's
                    // error callback.
                    availableCustomFonts = responseJsonObj.getJSONObject("customFonts");
                    listener.onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(availableCustomFonts);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllAvailableCustomFontsToDownloadDataListenerError(e.getMessage());
                }
            }

            @Override
            public void onApiRequestError(String errorMsg) {
                listener.onGetAllAvailableCustomFontsToDownloadDataListenerError(errorMsg);
            }

            @Override
            public void onApiRequestAlways(String errorMsg) {
                FbbUtils.log("onApiRequestAlways :" + errorMsg);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject requestPayloadJsonObj = new JSONObject();
                // The request body carries only the device's unique id.
                requestPayloadJsonObj.put("deviceUniqueId",
                        UserRegistrationManager
                                .getInstance(context)
                                .getDeviceUniqueId());
                return requestPayloadJsonObj;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_CUSTOM_FONTS_DATA;
            }
        });
    }

    /**
     * Logs to shell.
     */
    public static void log(String str) {
        FbbUtils.log("CustomFontsManager", str);
    }

    /**
     * Exactly one of the two callbacks is called for each request; errors arrive as a message
     * string.
     */
    public interface GetAllAvailableCustomFontsToDownloadDataListener {
        void onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(JSONObject availableCustomFonts);

        void onGetAllAvailableCustomFontsToDownloadDataListenerError(String error);
    }
}
