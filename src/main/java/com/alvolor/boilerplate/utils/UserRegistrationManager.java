/*
 * Keeps this device's registration, Facebook link, watermark, ad and billing flags in shared
 * preferences through FbbUtils, and syncs them with a server through FbbApi requests. One shared
 * instance holds the application context, and every getter reads preferences afresh except for a
 * cached count of exported images. Registration must succeed first: it stores the unique id and
 * row id that later requests (app version sync, last seen, watermark removal history, Facebook
 * status) put in their payloads. Each request is built from an anonymous listener that names the
 * endpoint, builds the payload and reacts to the result, and most of them pass the outcome on to a
 * caller's listener.
 */
package com.alvolor.boilerplate.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.login.LoginManager;
import com.alvolor.inappbilling.util.Purchase;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.BuildConfig;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.RemoveDefaultWatermarkType;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods are thin reads or writes of one preference key, so the key constants below are the
 * real contract with other code that reads the same preferences.
 */
public class UserRegistrationManager {
    /**
     * Created lazily by getInstance on first use and never replaced afterwards.
     */
    private static UserRegistrationManager sharedInstance;
    public static final String IS_FACEBOOK_LOGIN_DISABLED_STR = "IS_FACEBOOK_LOGIN_DISABLED_STR";
    public static final String IS_WATCH_VIDEO_TO_REMOVE_WATERMARK_DISABLED_STR = "IS_WATCH_VIDEO_TO_REMOVE_WATERMARK_DISABLED_STR";
    public static final String CURRENT_CONSUME_ITEM_TO_PROCESS = "CURRENT_CONSUME_ITEM_TO_PROCESS";
    static final String LAST_USED_AUTHOR_INFO = "LAST_USED_AUTHOR_INFO__@type@";


    /**
     * Preference key names plus one duration; renaming a key makes stored values unreadable, since
     * reads fall back to their defaults.
     */
    public static class Constants {
        public static final String USER_REGISTRATION_DETAILS = "USER_REGISTRATION_DETAILS";
        public static final String DEVICE_SECRET = "DEVICE_SECRET";
        public static final String DEVICE_UNIQUE_ID = "DEVICE_UNIQUE_ID";
        public static final String USER_ROW_ID = "USER_ROW_ID";

        public static final String IS_WATERMARK_REMOVED_FOR_DEVICE = "IS_WATERMARK_REMOVED_FOR_DEVICE";
        public static final String WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC = "WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC";
        public static final String REMOVED_AT_TIMESTAMP_IN_UTC = "REMOVED_AT_TIMESTAMP_IN_UTC";
        public static final String IS_INTERSTITIAL_REMOVED_FOR_DEVICE = "IS_INTERSTITIAL_REMOVED_FOR_DEVICE";
        public static final String INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC = "INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC";


        public static final String IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE = "IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE";
        public static final String FACEBOOK_USER_DETAILS = "FACEBOOK_USER_DETAILS";
        public static final String IN_APP_BILLING_DATA = "IN_APP_BILLING_DATA";
        public static final String LAST_SEEN_UPDATED_TO_SERVER_AT = "LAST_SEEN_UPDATED_TO_SERVER_AT";
        public static final String SYNCED_CURRENT_APP_VERSION = "SYNCED_CURRENT_APP_VERSION";
        public static final String VISIT_WEBSITE_FOR_RDW_TEXT = "VISIT_WEBSITE_FOR_RDW_TEXT";
        public static final String LATEST_APP_DETAILS_LAST_CHECKED_AT = "LATEST_APP_DETAILS_LAST_CHECKED_AT";
        public static final String LATEST_PROMO_DETAILS_LAST_CHECKED_AT = "LATEST_PROMO_DETAILS_LAST_CHECKED_AT";
        public static final String LAST_SHOWN_PROMO_ID = "LAST_SHOWN_PROMO_ID";
        public static final String PURCHASE_PREMIUM_AREA_LAST_CLOSED_AT = "PURCHASE_PREMIUM_AREA_LAST_CLOSED_AT";
        /**
         * Computed in int arithmetic as 5 × 86,400,000 = 432,000,000 milliseconds, which fits in
         * an int before widening to long.
         */
        public static final long PURCHASE_PREMIUM_AREA_SHOW_AGAIN_DURATION = 5 * 24 * 60 * 60 * 1000; //5 days
    }

    /**
     * Only the context given on the first call is used; later calls return the same instance and
     * ignore their argument.
     */
    public static UserRegistrationManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new UserRegistrationManager(context);
        }
        return sharedInstance;
    }

    Context applicationContext;

    /**
     * An Activity is swapped for its application context, so the long-lived shared instance keeps
     * no reference to a screen that may be destroyed.
     */
    public UserRegistrationManager(Context context) {
        applicationContext = (context instanceof Activity) ? ((Activity) context).getApplicationContext() : context;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public int getDeviceAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getDeviceModelNo() {
        return Build.MODEL;
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    public String getDeviceSecret() {
        return FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.DEVICE_SECRET, null);
    }

    public String getDeviceUniqueId() {
        return FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.DEVICE_UNIQUE_ID, null);
    }

    /**
     * Returns -1 until saveUserDetailsToSharedPrefs has stored the server's row id.
     */
    public long getUserId() {
        return FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.USER_ROW_ID, -1);
    }

    /**
     * Only the stored registration JSON is removed; the row id, secret and unique id keys remain
     * in preferences, but isUserRegistered becomes false, so the next
     * registerUserIfNotYetRegistered registers again and overwrites them.
     */
    public void setUserAsNotRegistered() {
        if (!isUserRegistered()) {
            return;
        }
        FbbUtils.removeFromSharedPreferences(applicationContext,
                Constants.USER_REGISTRATION_DETAILS
        );
    }

    /**
     * Registration is judged solely by the presence of the stored JSON, so an empty stored string
     * still counts as registered.
     */
    public boolean isUserRegistered() {
        return FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.USER_REGISTRATION_DETAILS, null) != null;
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON; each
     * call parses a new object, so edits to it are not saved.
     */
    public JSONObject getUserRegistrationDetails() {
        String jsonObjectStr = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.USER_REGISTRATION_DETAILS, null);
        if (jsonObjectStr == null) {
            return null;
        } else {
            try {
                return new JSONObject(jsonObjectStr);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * -1 marks "not counted yet"; the count is taken once per instance and then reused, so exports
     * made later in the process do not change it.
     */
    int countOfExistingExportedEditorImages = -1;

    /**
     * The watermark is hidden while the device has fewer exports than the editor's minimum; only
     * past that threshold does the stored removal flag decide.
     */
    public boolean isWatermarkHiddenForDevice() {
        if (countOfExistingExportedEditorImages == -1) {
            countOfExistingExportedEditorImages = ExportedEditorImagesManager.getInstance(applicationContext).getAllExportedEditorImages(-1).size();
        }
        // Example: with 2 exported images and a minimum of 5, the method returns true without
        // reading the stored flag; with 5 or more, it returns the flag, which defaults to false.
        if (countOfExistingExportedEditorImages < Editor.getMinExportedImagesToShowWatermark(applicationContext)) {
            return true;
        }
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, Constants.IS_WATERMARK_REMOVED_FOR_DEVICE, false);
    }

    public void setIsWatermarkRemoved(boolean isWatermarkRemoved) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.IS_WATERMARK_REMOVED_FOR_DEVICE, isWatermarkRemoved);
    }

    /**
     * Returns 0 when no restore time has been stored.
     */
    public long getWatermarkRestoreAtTimestampInUtc() {
        return FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC, 0);
    }

    public void setWatermarkRestoreAtTimestampInUtc(long watermarkRestoreAtTimestampInUtc) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC, watermarkRestoreAtTimestampInUtc);
    }

    /**
     * Defaults to true, so a device that never stored this flag counts as having interstitials
     * removed, which also keeps shallShowPurchasePremiumView returning false.
     */
    public boolean isInterstitialRemoved() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, Constants.IS_INTERSTITIAL_REMOVED_FOR_DEVICE, true);
    }

    /**
     * Stores the interstitial restore time under its own key; the parameter name is shared with
     * the watermark setter but the key here is the interstitial one.
     */
    public void setInterstitialRestoreAtTimestampInUtc(long watermarkRestoreAtTimestampInUtc) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC, watermarkRestoreAtTimestampInUtc);
    }

    public void setIsInterstitialRemoved(boolean isRemoved) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.IS_INTERSTITIAL_REMOVED_FOR_DEVICE, isRemoved);
    }

    /**
     * Reads only the stored flag, which can differ from isConnectedWithFacebook since that one
     * checks for stored user details instead.
     */
    public boolean isConnectWithFacebookToRemoveWatermarkDone() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, Constants.IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE, false);
    }

    /**
     * The flag is always set, but details are stored only for a non-null json, so a null call
     * leaves isConnectedWithFacebook false while this flag is true.
     */
    public void setAsConnectWithFacebookToRemoveWatermarkDone(JSONObject json) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE, true);
        if (json != null) {
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS, json.toString());
        }
    }

    /**
     * Clears both the flag and the stored details, so isConnectWithFacebookToRemoveWatermarkDone
     * and isConnectedWithFacebook both turn false.
     */
    public void setAsNotConnectedWithFacebook() {
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE);
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS);
    }

    /**
     * Connected means stored details exist and are non-empty; their content is not parsed here.
     */
    public boolean isConnectedWithFacebook() {
        return !TextUtils.isEmpty(FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS, null));
    }

    /**
     * Unlike getUserRegistrationDetails, an empty stored string is also treated as absent, and
     * parse failures return null without logging.
     */
    public JSONObject getFacebookUserDetails() {
        String jsonObjectStr = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS, null);
        if (TextUtils.isEmpty(jsonObjectStr)) {
            return null;
        } else {
            try {
                return new JSONObject(jsonObjectStr);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Returns null when no details are stored, the text is not valid JSON, or it has no "id"
     * field.
     */
    public String getFacebookUserId() {
        String jsonObjectStr = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS, null);
        if (TextUtils.isEmpty(jsonObjectStr)) {
            return null;
        } else {
            try {
                return new JSONObject(jsonObjectStr).optString("id", null);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Wraps the stored id in two random numbers from FbbUtils.getRandomNumber(11, 99); a missing
     * "id" yields just the two numbers joined.
     */
    public String getFacebookUserIdWithExtras() {
        String jsonObjectStr = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS, null);
        if (TextUtils.isEmpty(jsonObjectStr)) {
            return null;
        } else {
            try {
                // Example: if the random calls give 42 and 17 and the id is "12345", the result is
                // "421234517".
                return FbbUtils.getRandomNumber(11, 99)
                        + new JSONObject(jsonObjectStr).optString("id", "")
                        + FbbUtils.getRandomNumber(11, 99);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public String getFacebookUserDisplayName() {
        String jsonObjectStr = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS, null);
        if (TextUtils.isEmpty(jsonObjectStr)) {
            return null;
        } else {
            try {
                return new JSONObject(jsonObjectStr).optString("name", null);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public String getFacebookUserEmail() {
        String jsonObjectStr = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS, null);
        if (TextUtils.isEmpty(jsonObjectStr)) {
            return null;
        } else {
            try {
                return new JSONObject(jsonObjectStr).optString("email", null);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Builds a string from the part of the stored email before "@" and the given timestamp;
     * without an email, the current locale language replaces that part.
     */
    public String getFacebookUserEmailHashForPassword(long timestamp) {
        String email = getFacebookUserEmail();
        if (TextUtils.isEmpty(email)) {
            return CustomFontLanguage.getLocaleLanguage().toString() + "__" + timestamp;
        }
        // Example: an email whose part before "@" is "abc" with timestamp 1000 gives "abc__1000";
        // an email with no "@" is used whole.
        return email.split("@")[0] + "__" + timestamp;
    }

    /**
     * Both branches add the same three fields (registration row id, app version code and a fixed
     * app id); the connected branch adds them to a fresh parse of the stored details, so stored
     * preferences are not changed.
     */
    public JSONObject getCurrentLoggedInFacebookUserInfo() {
        if (isConnectedWithFacebook()) {
            JSONObject facebookUserDetails = getFacebookUserDetails();
            try {
                facebookUserDetails.put("deviceRegistrationCode", getUserId());
                facebookUserDetails.put("_appVersionCode", BuildConfig.VERSION_CODE);
                facebookUserDetails.put("_appId", "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return facebookUserDetails;
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("deviceRegistrationCode", getUserId());
                json.put("_appVersionCode", BuildConfig.VERSION_CODE);
                json.put("_appId", "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Defaults to true when no billing data is stored or the key is missing, so Google purchases
     * are on unless the server data turns them off.
     */
    public boolean isGoogleInAppPurchasesEnabled() {
        JSONObject inAppBillingData = getInAppBillingData();
        if (inAppBillingData == null) {
            return true;
        } else {
            return inAppBillingData.optBoolean("isGoogleInAppPurchasesEnabled", true);
        }
    }

    /**
     * Defaults to false in both cases, so website purchases stay off until billing data explicitly
     * enables them.
     */
    public boolean isWebsitePurchasesEnabled() {
        JSONObject inAppBillingData = getInAppBillingData();
        if (inAppBillingData == null) {
            return false;
        } else {
            return inAppBillingData.optBoolean("isWebsitePurchasesEnabled", false);
        }
    }

    /**
     * Returns null when nothing is stored or the stored text fails to parse.
     */
    public JSONObject getInAppBillingData() {
        String jsonObjectStr = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.IN_APP_BILLING_DATA, null);
        if (jsonObjectStr != null) {
            try {
                return new JSONObject(jsonObjectStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Requires a non-null object; it is stored as its JSON text and read back by
     * getInAppBillingData.
     */
    public void setInAppBillingData(JSONObject inAppBillingData) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.IN_APP_BILLING_DATA, inAppBillingData.toString());
    }

    /**
     * Receives the outcome of registerUser; exactly one of the two methods is called per request,
     * from onApiRequestDone or onApiRequestError.
     */
    public interface RegisterUserListener {
        void onUserRegistrationSuccessful();

        void onUserRegistrationFailed(String errorMsg);
    }

    /**
     * Returns true when a registration request was started and false when already registered; the
     * request's task is not returned to the caller.
     */
    public boolean registerUserIfNotYetRegistered(final RegisterUserListener listener) {
        if (isUserRegistered()) {
            return false;
        }
        registerUser(listener);
        return true;
    }

    /**
     * Sends device details to the registration endpoint and, on a response, stores the returned
     * identity through saveUserDetailsToSharedPrefs.
     */
    public FbbApi.ExecuteApiRequestAsyncTask registerUser(final RegisterUserListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.REGISTER_DEVICE;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("androidVersionNo", getDeviceAndroidVersion());
                deviceInfo.put("brandName", getDeviceBrand());
                deviceInfo.put("androidId", getAndroidId());
                deviceInfo.put("modelNo", getDeviceModelNo());
                // Failures reading package info or network type are caught here, so the request is
                // still sent with just the four device fields already set.
                try {
                    PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                    String appVersion = pInfo.versionName;
                    deviceInfo.put("appVersionDuringInstall", appVersion);
                    // Both version fields get the same value at registration; later version
                    // changes are reported through updateUserRegistrationCurrentAppVersion.
                    deviceInfo.put("currentAppVersion", appVersion);
                    deviceInfo.put("networkType", BasicNetworkType.getCurrentNetworkType(applicationContext).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                log("Sending config : " + deviceInfo.toString());
                return deviceInfo;
            }

            @Override
            public void onApiRequestError(String errorMsg) {
                log("registerUser onApiRequestError : " + errorMsg);
                listener.onUserRegistrationFailed(errorMsg);
            }

            @Override
            public void onApiRequestDone(JSONObject json) {
                // the response carries the device secret, so it is not logged
                log("registerUser onApiRequestDone");
                try {
                    // A JSONException here is only printed, so a response lacking rowId, secret or
                    // uniqueId leaves the device unregistered.
                    saveUserDetailsToSharedPrefs(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after the save attempt whether or not it threw, so the listener's
                // success callback runs even when nothing was stored.
                listener.onUserRegistrationSuccessful();
            }

            @Override
            public void onApiRequestAlways(String resultStr) {
                log("registerUser onApiRequestAlways ");
            }
        });
    }

    /**
     * Throws JSONException if rowId, secret or uniqueId is missing; all three are read before any
     * write, so a failure stores nothing.
     */
    public void saveUserDetailsToSharedPrefs(JSONObject json) throws JSONException {
        long rowId = json.getLong("rowId");
        String secret = json.getString("secret");
        String uniqueId = json.getString("uniqueId");
        FbbUtils.saveToSharedPreferences(applicationContext, UserRegistrationManager.Constants.USER_ROW_ID, rowId);
        FbbUtils.saveToSharedPreferences(applicationContext, UserRegistrationManager.Constants.DEVICE_SECRET, secret);
        FbbUtils.saveToSharedPreferences(applicationContext, UserRegistrationManager.Constants.DEVICE_UNIQUE_ID, uniqueId);
        // Written after the three identity keys; this is the key isUserRegistered checks, so the
        // device counts as registered only once it is in place.
        FbbUtils.saveToSharedPreferences(applicationContext, UserRegistrationManager.Constants.USER_REGISTRATION_DETAILS, json.toString());
        String appVersion;
        try {
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
            // Recording the installed version as synced means
            // checkAndSyncCurrentAppVersionWithServer does nothing right after registering.
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.SYNCED_CURRENT_APP_VERSION, appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public interface UpdateUserRegistrationCurrentAppVersionListener {
        void onUpdateUserRegistrationCurrentAppVersionSuccessful();

        void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMsg);
    }

    /**
     * Does nothing for unregistered devices or when the installed version name equals the stored
     * synced one, ignoring case; otherwise it sends the update.
     */
    public void checkAndSyncCurrentAppVersionWithServer(final UpdateUserRegistrationCurrentAppVersionListener listener) {
        try {
            if (!isUserRegistered()) {
                log("checkAndSyncCurrentAppVersionWithServer skipping user Not Registered : " + getUserId());
                return;
            }
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            String appVersion = pInfo.versionName;
            // If no synced version was ever stored, "1.0" is used, so an installed version named
            // "1.0" counts as already synced.
            String syncedAppVersion = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.SYNCED_CURRENT_APP_VERSION, "1.0");
            log("checkAndSyncCurrentAppVersionWithServer : " + appVersion + "," + syncedAppVersion);
            if (appVersion.equalsIgnoreCase(syncedAppVersion)) {
                //Already synced..
                return;
            }
            updateUserRegistrationCurrentAppVersion(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the device's unique id and installed version name; on success the same version is
     * stored as synced so the check stops repeating.
     */
    public FbbApi.ExecuteApiRequestAsyncTask updateUserRegistrationCurrentAppVersion(final UpdateUserRegistrationCurrentAppVersionListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.UPDATE_CURRENT_APP_VERSION_IN_ERP;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject config = new JSONObject();
                config.put("deviceUniqueId", getDeviceUniqueId());
                String appVersion = null;
                try {
                    PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                    appVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Concatenating with "" turns a null version into the text "null" rather than
                // leaving the field out of the payload.
                config.put("currentAppVersion", "" + appVersion);
                return config;
            }

            @Override
            public void onApiRequestError(String errorMsg) {
                log("updateUserRegistrationCurrentAppVersion onApiRequestError : " + errorMsg);
                listener.onUpdateUserRegistrationCurrentAppVersionFailed(errorMsg);
            }

            @Override
            public void onApiRequestDone(JSONObject json) {
                log("updateUserRegistrationCurrentAppVersion onApiRequestDone : " + json);
                try {
                    PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                    String appVersion = pInfo.versionName;
                    // The version is read again on success rather than reused from the payload, so
                    // both come from the installed package at their own time.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.SYNCED_CURRENT_APP_VERSION, appVersion);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                listener.onUpdateUserRegistrationCurrentAppVersionSuccessful();
            }

            @Override
            public void onApiRequestAlways(String resultStr) {
                log("updateUserRegistrationCurrentAppVersion onApiRequestAlways ");
            }
        });
    }

    public Boolean isFacebookLoginDisabled() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_FACEBOOK_LOGIN_DISABLED_STR, false);
    }

    public void setIsFacebookLoginDisabled(boolean isFacebookLoginDisabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_FACEBOOK_LOGIN_DISABLED_STR, isFacebookLoginDisabled);
    }

    /**
     * Defaults to true, so the watch-video option stays disabled until a value is stored.
     */
    public Boolean isWatchVideoToRemoveWatermarkDisabled() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_WATCH_VIDEO_TO_REMOVE_WATERMARK_DISABLED_STR, true);
    }
    public void setIsWatchVideoToRemoveWatermarkDisabled(boolean isWatchVideoToRemoveWatermarkDisabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_WATCH_VIDEO_TO_REMOVE_WATERMARK_DISABLED_STR, isWatchVideoToRemoveWatermarkDisabled);
    }


    public interface UpdateLastSeenOfDeviceListener {
        void onUpdateLastSeenOfDeviceSuccessful();

        void onUpdateLastSeenOfDeviceFailed(String errorMsg);
    }

    /**
     * Skips unregistered devices; otherwise it always sends the update and does not consult
     * isUpdateLastSeenOfDeviceToServerDoneTodayAlready.
     */
    public void checkAndUpdateLastSeenOfDeviceInServer(final UpdateLastSeenOfDeviceListener listener) {
        try {
            if (!isUserRegistered()) {
                log("checkAndUpdateLastSeenOfDeviceInServer skipping user Not Registered : " + getUserId());
                return;
            }
            updateLastSeenOfDeviceToServer(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Despite "today", this is a rolling 24 hour window since the last successful update, not a
     * calendar day.
     */
    public boolean isUpdateLastSeenOfDeviceToServerDoneTodayAlready() {
        long lastUpdatedTime = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LAST_SEEN_UPDATED_TO_SERVER_AT, 0);
        if (lastUpdatedTime == 0) {
            return false;
        }
        long currentTime = (new Date()).getTime();
        long difference = currentTime - lastUpdatedTime;
        // Example: 24 × 60 × 60 × 1000 = 86,400,000 ms; last update at T and now T + 90,000,000
        // gives a difference above that, so false. A difference of exactly 86,400,000 still
        // returns true.
        if (difference > (24 * 60 * 60 * 1000)) {
            //already 1 day more than last update
            return false;
        }
        return true;
    }


    public FbbApi.ExecuteApiRequestAsyncTask updateLastSeenOfDeviceToServer(final UpdateLastSeenOfDeviceListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.UPDATE_LAST_SEEN_OF_DEVICE;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject config = new JSONObject();
                config.put("deviceUniqueId", getDeviceUniqueId());
                return config;
            }

            @Override
            public void onApiRequestError(String errorMsg) {
                log("updateLastSeenOfDeviceWithServer onApiRequestError : " + errorMsg);
                listener.onUpdateLastSeenOfDeviceFailed(errorMsg);
            }

            @Override
            public void onApiRequestDone(JSONObject json) {
                log("updateLastSeenOfDeviceWithServer onApiRequestDone : " + json);
                // The timestamp is written only on success, so a failed update leaves the old time
                // and the window check lets the next attempt through.
                FbbUtils.saveToSharedPreferences(applicationContext, Constants.LAST_SEEN_UPDATED_TO_SERVER_AT, (new Date()).getTime());
                listener.onUpdateLastSeenOfDeviceSuccessful();
            }

            @Override
            public void onApiRequestAlways(String resultStr) {
                log("updateLastSeenOfDeviceWithServer onApiRequestAlways ");
            }
        });
    }

    /**
     * Successful carries whether the removal was granted, which is false when the server marks the
     * purchase as fake.
     */
    public interface InsertWatermarkRemovalHistoryListener {
        void onInsertWatermarkRemovalHistoryListenerSuccessful(boolean shouldRemoveWatermark);

        void onInsertWatermarkRemovalHistoryListenerFailed(String errorMsg);
    }

    /**
     * Records a watermark or ad removal on the server, then applies the matching local flag unless
     * the response marks it as a fake purchase.
     */
    public FbbApi.ExecuteApiRequestAsyncTask insertWatermarkRemovalHistory(final RemoveDefaultWatermarkType removeDefaultWatermarkType, final String remarks, final InsertWatermarkRemovalHistoryListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.INSERT_WATERMARK_REMOVAL_HISTORY;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject config = new JSONObject();
                config.put("deviceUniqueId", getDeviceUniqueId());
                config.put("deviceOwner", getUserId());
                config.put("type", removeDefaultWatermarkType.toString());
                // remarks travels as given; for the Facebook share type it is also parsed as the
                // Facebook user details once the server answers.
                config.put("remarks", remarks);
                log("insertWatermarkRemovalHistory" + config);
                return config;
            }

            @Override
            public void onApiRequestError(String errorMsg) {
                log("insertWatermarkRemovalHistory onApiRequestError : " + errorMsg);
                listener.onInsertWatermarkRemovalHistoryListenerFailed(errorMsg);
            }

            @Override
            public void onApiRequestDone(JSONObject json) {
                log("insertWatermarkRemovalHistory onApiRequestDone : " + json);

                // Only this type treats remarks as JSON user details; if they fail to parse, the
                // error is printed and the Facebook link is not stored.
                if (removeDefaultWatermarkType == RemoveDefaultWatermarkType.SHARE_ABOUT_MTM_ON_FACEBOOK) {
                    try {
                        JSONObject facebookUserDetails = new JSONObject(remarks);
                        setAsConnectWithFacebookToRemoveWatermarkDone(facebookUserDetails);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The pending consumed purchase is cleared on every successful response, including
                // ones later judged fake, so it is not processed again.
                UserRegistrationManager.this.removeCurrentConsumedItem();
                boolean isConsideredAsFakePurchase = false;
                // A null response or one without the key leaves the default false, so the removal
                // is granted.
                if (json != null && json.has("isConsideredAsFakePurchase")) {
                    try {
                        isConsideredAsFakePurchase = json.getBoolean("isConsideredAsFakePurchase");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The one-year ads type turns off interstitials; every other type removes the
                // watermark.
                if (!isConsideredAsFakePurchase) {
                    if (removeDefaultWatermarkType == RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR) {
                        setIsInterstitialRemoved(true);
                    } else {
                        setIsWatermarkRemoved(true);
                    }
                }

                // Passes true when the removal was applied locally and false when the server
                // rejected it as fake.
                listener.onInsertWatermarkRemovalHistoryListenerSuccessful(!isConsideredAsFakePurchase);
            }

            @Override
            public void onApiRequestAlways(String resultStr) {
                log("insertWatermarkRemovalHistory onApiRequestAlways ");
            }
        });
    }


    /**
     * Admin status rests only on whether this marker file exists in the app's root directory.
     */
    public boolean isTemplateAdmin() {
        return new File(FbbFileSystem.getRootDirectory(), "templateAdmin.per").exists();
    }

    public boolean isTrendingAdmin() {
        return new File(FbbFileSystem.getRootDirectory(), "trendingAdmin.per").exists();
    }

    public static void log(String msg) {
        FbbUtils.log("UserRegistrationManager", msg);
    }

    /**
     * Stores the purchase's original JSON so it can be read back with
     * getCurrentConsumedItemToProcess until insertWatermarkRemovalHistory clears it.
     */
    public void setCurrentConsumedItemToProcess(Purchase purchase) {
        FbbUtils.saveToSharedPreferences(applicationContext, CURRENT_CONSUME_ITEM_TO_PROCESS, purchase.getOriginalJson());
    }

    /**
     * Returns null when nothing is pending, the stored text is empty, or it fails to parse.
     */
    public JSONObject getCurrentConsumedItemToProcess() {
        String jsonObjectStr = FbbUtils.getStringFromSharedPreferences(applicationContext, CURRENT_CONSUME_ITEM_TO_PROCESS, null);
        if (!TextUtils.isEmpty(jsonObjectStr)) {
            try {
                return new JSONObject(jsonObjectStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void removeCurrentConsumedItem() {
        FbbUtils.removeFromSharedPreferences(applicationContext, CURRENT_CONSUME_ITEM_TO_PROCESS);

    }

    public interface UpdateCurrentFacebookLoginStatusToServerListener {
        void onUpdateCurrentFacebookLoginStatusToServerSuccessful();
    }

    /**
     * Logs out of Facebook and clears the stored link before sending, so the payload built
     * afterwards normally reports isConnectedToFacebook as false with no details attached.
     */
    public void updateCurrentFacebookLoginStatusToServer(final UpdateCurrentFacebookLoginStatusToServerListener updateCurrentFacebookLoginStatusToServerListener) {
        LoginManager.getInstance().logOut();
        setAsNotConnectedWithFacebook();
        final UserRegistrationManager userRegistrationManager = this;
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.UPDATE_FACEBOOK_LOGIN_INFORMATION;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject config = new JSONObject();
                config.put("deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
                config.put("deviceOwner", userRegistrationManager.getUserId());
                // isConnectedWithFacebook is read twice, once for the flag and once to decide
                // whether details go in; both read the same preference.
                config.put("isConnectedToFacebook", userRegistrationManager.isConnectedWithFacebook());
                if (userRegistrationManager.isConnectedWithFacebook()) {
                    config.put("facebookUserDetails", userRegistrationManager.getFacebookUserDetails());
                }
                log("updateCurrentFacebookLoginStatusToServer" + config);
                return config;
            }

            @Override
            public void onApiRequestError(String errorMsg) {
                // Errors are only logged here; the listener is reached through onApiRequestAlways
                // instead.
                log("updateCurrentFacebookLoginStatusToServer onApiRequestError : " + errorMsg);
            }

            @Override
            public void onApiRequestDone(JSONObject json) {
                log("updateCurrentFacebookLoginStatusToServer onApiRequestDone : " + json);

            }

            @Override
            public void onApiRequestAlways(String resultStr) {
                log("updateCurrentFacebookLoginStatusToServer onApiRequestAlways : " + resultStr);
                // The listener's only method is called from here, not from onApiRequestDone or
                // onApiRequestError, so it does not depend on the response body.
                updateCurrentFacebookLoginStatusToServerListener.onUpdateCurrentFacebookLoginStatusToServerSuccessful();

            }
        });

    }

    /**
     * Hidden whenever interstitials count as removed, which is the default; otherwise shown if
     * never closed or closed more than the show-again duration ago.
     */
    public boolean shallShowPurchasePremiumView() {
        if(isInterstitialRemoved()){
            return false;
        }
        long lastClosedAt = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.PURCHASE_PREMIUM_AREA_LAST_CLOSED_AT, 0);
        if (lastClosedAt == 0) {
            return true;
        }
        // Example: closed at T and now T + 500,000,000 ms exceeds 432,000,000, so it shows again;
        // at T + 400,000,000 it stays hidden.
        long difference = (new Date()).getTime() - lastClosedAt;
        if (difference > Constants.PURCHASE_PREMIUM_AREA_SHOW_AGAIN_DURATION) {
            //already duration_again more than last update
            return true;
        }
        return false;
    }

    /**
     * Uses FbbUtils.getCurrentTimestamp while the check above uses Date, so both must be in
     * milliseconds for the comparison to hold.
     */
    public void setAsPurchasePremiumViewClosed() {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.PURCHASE_PREMIUM_AREA_LAST_CLOSED_AT, FbbUtils.getCurrentTimestamp());
    }


    /**
     * Same rolling 86,400,000 ms window as the last-seen check, based on the last successful check
     * time.
     */
    public boolean isLatestAppVersionDetailsCheckedTodayAlready() {
        long lastCheckedTime = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_APP_DETAILS_LAST_CHECKED_AT, 0);
        if (lastCheckedTime == 0) {
            return false;
        }
        long currentTime = (new Date()).getTime();
        long difference = currentTime - lastCheckedTime;
        if (difference > (1 * 24 * 60 * 60 * 1000)) {
            //already 1 day more than last update
            return false;
        }
        return true;
    }

    public interface OnNewVersionAvailableCallBack {
        void onNewVersionAvailable(JSONObject latestAppVersionDetails);
    }

    /**
     * Makes at most one successful check per rolling day; errors are ignored and store no time, so
     * the next call asks again.
     */
    public void getLatestAppVersionDetailsFromServer(final OnNewVersionAvailableCallBack onNewVersionAvailableCallBack) {
        if (isLatestAppVersionDetailsCheckedTodayAlready()) {
            log("getLatestAppVersionDetailsFromServer: Checked already true");
            return;
        }
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_LATEST_APP_VERSION_DETAILS;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                String currentVersionName = "";
                JSONObject config = new JSONObject();
                try {
                    PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                    currentVersionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                config.put("deviceUniqueId", getDeviceUniqueId());
                config.put("currentVersionName", currentVersionName);
                return config;
            }

            @Override
            public void onApiRequestError(String errorMsg) {

            }

            @Override
            public void onApiRequestDone(JSONObject json) {
                try {
                    log("Latest App Details Received : " + json);
                    // The check time is saved before the version key is tested, so a response
                    // without an update still counts as today's check.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_APP_DETAILS_LAST_CHECKED_AT,
                            (new Date()).getTime());
                    // Only the presence of the key matters; its value is not read before the
                    // callback receives the whole response.
                    if (json.has("hasVersionChanged")) {
                        onNewVersionAvailableCallBack.onNewVersionAvailable(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiRequestAlways(String resultStr) {

            }
        });
    }


    /**
     * Same rolling one-day window, kept under a separate key so promo checks and version checks
     * are throttled independently.
     */
    public boolean isLatestPromoDetailsCheckedTodayAlready() {
        long lastCheckedTime = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_PROMO_DETAILS_LAST_CHECKED_AT, 0);
        if (lastCheckedTime == 0) {
            return false;
        }
        long currentTime = (new Date()).getTime();
        long difference = currentTime - lastCheckedTime;
        if (difference > (1 * 24 * 60 * 60 * 1000)) {
            //already 1 day more than last update
            return false;
        }
        return true;
    }

    public interface OnNewPromoAvailableCallBack {
        void onNewPromoAvailable(JSONObject latestAppVersionDetails);
    }

    /**
     * Asks the server for a promo newer than the last one shown, at most once per rolling day
     * after a successful response.
     */
    public void getLatestPromoDetailsFromServer(final OnNewPromoAvailableCallBack onNewPromoAvailableCallBack) {
        if (isLatestPromoDetailsCheckedTodayAlready()) {
            log("getLatestPromoDetailsFromServer: Checked already true");
            return;
        }
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_LATEST_PROMO_DETAILS;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                String currentVersionName = "";
                JSONObject config = new JSONObject();
                // "nothing" is sent when no promo has been shown yet.
                config.put("lastShownPromoId", FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.LAST_SHOWN_PROMO_ID, "nothing"));
                try {
                    PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                    currentVersionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                config.put("versionName", currentVersionName);
                return config;
            }

            @Override
            public void onApiRequestError(String errorMsg) {

            }

            @Override
            public void onApiRequestDone(JSONObject json) {
                try {
                    log("Latest App Details Received : " + json);
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_PROMO_DETAILS_LAST_CHECKED_AT,
                            (new Date()).getTime());
                    if (json.has("isNewPromoAvailable")) {
                        // The promo id is stored before the callback so the next request reports
                        // it as shown; a missing "promoId" throws, is caught below, and skips the
                        // callback after the check time was already saved.
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.LAST_SHOWN_PROMO_ID, json.getString("promoId"));
                        onNewPromoAvailableCallBack.onNewPromoAvailable(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiRequestAlways(String resultStr) {

            }
        });
    }

    /**
     * Returns an empty string when nothing was stored for this author type.
     */
    public String getLastUsedAuthorInfo(String authorType) {
        return FbbUtils.getStringFromSharedPreferences(applicationContext, LAST_USED_AUTHOR_INFO.replace("@type@", authorType), "");
    }

    public void setLastUsedAuthorInfo(String authorType, String authorInfo) {
        FbbUtils.saveToSharedPreferences(applicationContext, LAST_USED_AUTHOR_INFO.replace("@type@", authorType), authorInfo);
    }
}
