/*
 * Application entry point that prepares process-wide state before any screen runs. onCreate stores
 * the application context, installs a crash handler, uploads the exception saved by an earlier
 * crash, probes the device, initializes file, icon and text-conversion helpers, starts user
 * registration and version sync, and finally sets up the Facebook SDK. The probe fills public
 * static fields (RAM in MB, API-level flags, a performance tier, font support) that other code
 * reads. The class also holds fixed feature switches, an in-memory profile-cache flag paired with
 * a sync timestamp in shared preferences, details of an available update, and a helper that
 * restarts the app through a delayed alarm.
 */
package com.alvolor.boilerplate.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.facebook.FacebookSdk;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.MainActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.UnicodeToAsciiConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class FbbApplication extends Application {

    private static final String APP_ID_FOR_MTM = "MalayalamTrollAndGreetingsMaker";
    private static final String APP_ID_FOR_MTIE = "Malayalam_Text_And_Image_Editor";
    private static final String MTM_BASE_64_ENCODED_PUBLIC_KEY = "YOUR_MTM_BASE64_ENCODED_PUBLIC_KEY";
    private static final String MTIE_BASE_64_ENCODED_PUBLIC_KEY = "YOUR_MTIE_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Filled by initializeDeviceDetails, or lazily by getDeviceScreenInfo if it is still null.
     */
    public static DisplayMetrics deviceScreenInfo;
    /**
     * Stays null until onCreate runs; the static helpers that read it depend on that.
     */
    private static Context sharedApplicationContext;
    /**
     * Holds GOOD until initializeDeviceDetails sets a tier from the measured RAM.
     */
    public static PhonePerformanceType currentPhonePerformanceType = PhonePerformanceType.GOOD;
    /**
     * Total RAM in megabytes; the 512 default remains if the probe fails before the measurement.
     */
    public static int amountOfRam = 512;
    /**
     * Set to false on API levels below 19 by initializeDeviceDetails.
     */
    public static boolean isMlTtFontsSupportedByDevice = true;
    public static boolean isAndroidNougat7_0OrGreater = false;
    public static boolean isAndroidJellyBean4_3OrGreater;
    public static boolean isAndroidLollipop5_0OrGreater;
    /**
     * Kept only in memory, so it starts false in every new process, while the matching timestamp
     * persists in shared preferences.
     */
    static boolean isLatestProfileDataInCache = false;
    private static String LATEST_PROFILE_DATA_LAST_SYNCED_AT = "LATEST_PROFILE_DATA_LAST_SYNCED_AT";
    /**
     * Null means no newer version is known; set only through setNewUpdateAvailableForAppDetails.
     */
    static JSONObject newUpdateAvailableAppVersionDetails = null;

    public static boolean isUsingUnicodeFontsOnly() {
        return false;
    }

    public static boolean arePermissionsAlreadyGranted(Context context) {

        // Runtime permissions start at API 23 (M). Below that, install-time grants apply, so the
        // check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            log("permission no need to ask");
            return true;
        } else {
            int permissionToCheckForReading = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionToCheckForWriting = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Both storage permissions must be granted; a grant for only one of them returns
            // false.
            if (permissionToCheckForReading == PackageManager.PERMISSION_GRANTED && permissionToCheckForWriting == PackageManager.PERMISSION_GRANTED) {
                log("permission already greanted before");
                return true;
            } else {
                return false;
            }
        }

    }


    @Override
    protected void attachBaseContext(Context base) {
        // The base context must be attached before MultiDex.install can use it, so super runs
        // first.
        super.attachBaseContext(base);

        // Enable multidex support
        MultiDex.install(this);
    }

    /**
     * Fixed feature switches: each returns a constant, so the branches that depend on them change
     * only when these return values are edited.
     */
    public static boolean showAllLayoutTypes() {
        return true;
    }

    public static boolean isPublicTabEnabled() {
        return true;
    }

    public static boolean isPagesTabEnabled() {
        return true;
    }

    public static boolean isCustomFontsEnabled() {
        return true;
    }

    public static boolean isMtmOld() {
        return false;
    }

    public static boolean isRrmVersion() {
        return false;
    }

    public static boolean isEnglishBasedVersionOnly() {
        return false;
    }


    public static String getAppId() {

        // Since isMtmOld returns false, the MTIE id is the one returned.
        if (isMtmOld()) {
            return APP_ID_FOR_MTM;
        } else {
            return APP_ID_FOR_MTIE;
        }

    }

    public static String getBase64EncodedPublicKey() {
        // Picks the key with the same switch as getAppId, so the id and the key always match.
        if (isMtmOld()) {
            return MTM_BASE_64_ENCODED_PUBLIC_KEY;
        } else {
            return MTIE_BASE_64_ENCODED_PUBLIC_KEY;
        }
    }

    public static PhonePerformanceType getCurrentPhonePerformanceType() {
        return currentPhonePerformanceType;
    }

    public static Context getSharedApplicationContext() {
        return sharedApplicationContext;
    }

    public static DisplayMetrics getDeviceScreenInfo() {

        // Needs sharedApplicationContext to be set; a call before onCreate with no cached metrics
        // throws NullPointerException.
        if (deviceScreenInfo == null) {
            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();
        }
        return deviceScreenInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Stored first because every step below, including the crash handler, reads this static
        // context.
        sharedApplicationContext = getApplicationContext();

        FbbUtils.log("============ " + getAppId() + " Started ====  (" + isRrmVersion() + ")  ============= ");

        // On any uncaught exception, the handler records it, writes a text log, tries to save the
        // editor's draft, then ends the process.
        final Thread.UncaughtExceptionHandler uncaughtExceptionExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread t, final Throwable e) {
                try {

                    log("onUncaughtException in thread : \n" + e + " \n\n :: \n\n" + e.getMessage());
                    ExceptionManager.setLatestUnCaughtExceptionDetails(getApplicationContext(), e, t.getName() + t.getStackTrace());
                    String latestExceptionSharedPreferenceData = FbbUtils.getStringFromSharedPreferences(sharedApplicationContext, "LAST_EXCEPTION_SHARED_PREFS", null);

                    // When the stored exception data is present, it is parsed and pretty-printed
                    // with an indent of 4. A JSONException there skips the text-file entry
                    // altogether.
                    if (!TextUtils.isEmpty((latestExceptionSharedPreferenceData))) {
                        try {
                            FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + e + " |\n\n\n\n\n\n\n\n| " + new JSONObject(latestExceptionSharedPreferenceData).toString(4));
                        } catch (JSONException ex) {
                        }
                    } else {
                        FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + e + " |\n\n\n\n\n\n\n\n| " + t.getStackTrace());
                    }
                    Editor editor = Editor.getSharedInstance();
                    log("editor : " + editor);
                    // A draft is saved only when an editor instance exists and has work in
                    // progress.
                    if (editor != null && editor.isWorkInProgress()) {
                        log("editor saving status : " + editor.saveAsDraft());
                    }


                } catch (Exception e1) {
                    // A failure while recording is only printed and never blocks the exit below.
                    e1.printStackTrace();
                }

                // The previous default handler is not chained, so the process ends here with
                // status 0 instead of going through the platform's own crash handling.
                System.exit(0);
            }
        };

        // Installed before the rest of startup so that failures in the steps below are also
        // captured.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionExceptionHandler);
        try {
            // Sends the exception saved by an earlier crash; a failure here is printed and startup
            // continues.
            ExceptionManager.postLastSavedExceptionToServerAndClear(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // These steps share one try block, so an exception in one skips all later ones and is
        // reported once through ExceptionManager.
        try {
            initializeDeviceDetails();
            FbbFileSystem.initialize(sharedApplicationContext);
            FileIconLoader.initialize(sharedApplicationContext);

            // Called only to create the shared converter; the returned instance is not used here.
            UnicodeToAsciiConverter.getSharedInstance(sharedApplicationContext);

        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.processCaughtException(sharedApplicationContext, ex, "At initialize fbb application");
        }


        UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(sharedApplicationContext);
        // Both listeners only log the outcome; startup does not wait for either result.
        userRegistrationManager.registerUserIfNotYetRegistered(new UserRegistrationManager.RegisterUserListener() {
            @Override
            public void onUserRegistrationSuccessful() {
                log("registerUserIfNotYetRegistered onUserRegistrationSuccessful");
            }

            @Override
            public void onUserRegistrationFailed(String errorMessage) {
                log("registerUserIfNotYetRegistered onUserRegistrationFailed : " + errorMessage);
            }
        });

        UserRegistrationManager.getInstance(sharedApplicationContext).checkAndSyncCurrentAppVersionWithServer(new UserRegistrationManager.UpdateUserRegistrationCurrentAppVersionListener() {
            @Override
            public void onUpdateUserRegistrationCurrentAppVersionSuccessful() {
                log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionSuccessful");
            }

            @Override
            public void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMessage) {
                log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionFailed : " + errorMessage);

            }
        });

        // Runs last, after registration and version sync have been started.
        initializeFacebookSdk();
    }

    private void initializeFacebookSdk() {
        FacebookSdk.sdkInitialize(sharedApplicationContext);
    }

    /**
     * Probes the API level, memory and display, then maps RAM to a tier. For example, a totalMem
     * of 2,000,000,000 bytes gives 1907 MB, which is EXCELLENT. A device with 700 MB is NORMAL
     * below Lollipop and GOOD from Lollipop on.
     */
    protected void initializeDeviceDetails() {

        try {
            isAndroidJellyBean4_3OrGreater = android.os.Build.VERSION.SDK_INT >= 18;

            ActivityManager actManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();

            // The long divisions happen before the Double wrap, so the fraction is already
            // dropped: 1,500,000,000 bytes becomes 1430 MB.
            amountOfRam = new Double((memInfo.totalMem / 1024) / 1024).intValue();
            isAndroidJellyBean4_3OrGreater = android.os.Build.VERSION.SDK_INT >= 18;
            isAndroidLollipop5_0OrGreater = android.os.Build.VERSION.SDK_INT >= 21;
            isAndroidNougat7_0OrGreater = android.os.Build.VERSION.SDK_INT >= 24;

            if (amountOfRam >= 2400) {
                currentPhonePerformanceType = PhonePerformanceType.DOUBLE_EXCELLENT;
            } else if (amountOfRam >= 1800) {
                currentPhonePerformanceType = PhonePerformanceType.EXCELLENT;
            } else if (amountOfRam >= 1300) {
                currentPhonePerformanceType = PhonePerformanceType.VERY_GOOD;
            } else if (!isAndroidLollipop5_0OrGreater && amountOfRam <= 760) {
                currentPhonePerformanceType = PhonePerformanceType.NORMAL;
            } else {
                currentPhonePerformanceType = PhonePerformanceType.GOOD;
            }

            if (Build.VERSION.SDK_INT < 19) {
                isMlTtFontsSupportedByDevice = false;
            } else {
                isMlTtFontsSupportedByDevice = true;
            }


        } catch (Exception ex) {
            ExceptionManager.processCaughtException(sharedApplicationContext, ex, "In app oncreate initi dev details");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Static logger tagged with this class's name, usable before any activity exists.
     */
    public static void log(String message) {
        FbbUtils.log(FbbApplication.class.getSimpleName(), message);
    }

    public static boolean isLatestProfileDataInCache() {
        return isLatestProfileDataInCache;
    }

    /**
     * Sets the in-memory flag and records the current time as the last sync under the preferences
     * key.
     */
    public static void setAsLatestProfileDataCacheAvailable(Context context) {
        isLatestProfileDataInCache = true;
        FbbUtils.saveToSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, FbbUtils.getCurrentTimestamp());
    }

    public static void resetSyncLatestProfileDataTimeout(Context context) {
        // Writes 0 as the last-sync time; the in-memory flag is left as it is.
        FbbUtils.saveToSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0);
    }

    public static long getLatestProfileDataLastSyncedAt(Context context) {
        // Returns 0 when no sync time has been stored.
        return FbbUtils.getLongFromSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0L);
    }

    public static void setAsLatestProfileDataCacheExpired() {
        // Clears only the in-memory flag; the stored timestamp is kept.
        isLatestProfileDataInCache = false;
    }


    public static void setNewUpdateAvailableForAppDetails(JSONObject updateForAppDetails) {

        try {

            // Keeps the details only when hasVersionChanged is true; null or a false value clears
            // them. A value that is not a boolean throws JSONException, which is caught and leaves
            // the earlier details in place.
            if (updateForAppDetails != null && updateForAppDetails.has("hasVersionChanged") && updateForAppDetails.getBoolean("hasVersionChanged") == true) {
                newUpdateAvailableAppVersionDetails = updateForAppDetails;
            } else {
                newUpdateAvailableAppVersionDetails = null;
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    public static JSONObject getNewUpdateAvailableForAppDetails() {

        return newUpdateAvailableAppVersionDetails;
    }

    public static void onAllPermissionGrantedInMainActivity(Context context) {

    }

    /**
     * Schedules MainActivity to launch shortly after the process exits, then exits. A null context
     * or PackageManager, or any exception, only logs a message and leaves the app running.
     */
    public static void doRestart(Context c) {
        try {
            //check if the application has a context
            log("~~~  doRestart ");
            if (c != null) {

                //check if we got the PackageManager
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    //create an intent that starts the main activity
                    Intent mStartActivity = new Intent(c, MainActivity.class);
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    int mPendingIntentId = 223344;
                    // The fixed request code identifies this PendingIntent, so FLAG_CANCEL_CURRENT
                    // replaces any earlier restart intent instead of reusing it.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    //create a pending intent so the application is restarted after System.exit(0) was called.
                    // We use an AlarmManager to call this intent in 800ms

                    //kill the application
                    AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                    // RTC uses wall-clock time and does not wake a sleeping device; the alarm
                    // belongs to the system, so it survives the exit below.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 800, mPendingIntent);
                    System.exit(0);
                } else {
                    log("Was not able to restart application, PM null");
                }
            } else {
                log("Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            log("Was not able to restart application");
        }
    }

    /**
     * Declared in the order of the RAM thresholds in initializeDeviceDetails, so comparing
     * ordinals compares tiers.
     */
    public enum PhonePerformanceType {
        NORMAL,
        GOOD,
        VERY_GOOD,
        EXCELLENT,
        DOUBLE_EXCELLENT;
    }
}
