/*
 * Gathers details of a Throwable into a JSON report, keeps only the latest report in shared
 * preferences, and sends it to the crash-report endpoint. Caught errors and exceptions go through
 * processCaughtException, which skips network failures for exceptions, then save and post at once;
 * uncaught ones are only saved, to be sent by a later call to
 * postLastSavedExceptionToServerAndClear. The saved entry is removed only in the success callback,
 * so a failed post leaves it for the next attempt, and each new report overwrites the previous
 * one.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.os.Build;

import com.alvolor.boilerplate.base.FbbApplication;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionManager {

    public static class Constants {
        /**
         * Shown instead of the exception text when the failure is network-related.
         */
        public static final String E_NETWORK_FAILURE = "Error in Network. Please check your internet connection.";

        /**
         * Preferences key holding the single pending report as a JSON string.
         */
        public static final String LAST_EXCEPTION_SHARED_PREFS = "LAST_EXCEPTION_SHARED_PREFS";
    }

    /**
     * True only for the five listed socket, connect-timeout, SSL and unknown-host types or their
     * subclasses.
     */
    public static boolean isExceptionBasedOnNetworkFailure(Exception e) {
        boolean isNetworkException = false;
        if (e instanceof SocketTimeoutException
                || e instanceof SocketException
                || e instanceof ConnectTimeoutException
                || e instanceof SSLException
                || e instanceof UnknownHostException) {
            isNetworkException = true;
        }
        return isNetworkException;
    }

    /**
     * Returns the raw message, which may be null, unless the exception is a network failure.
     */
    public static String getFriendlyErrorMessageFromException(Exception e) {
        String eMessage = e.getMessage();
        if (isExceptionBasedOnNetworkFailure(e))
            eMessage = Constants.E_NETWORK_FAILURE;
        return eMessage;
    }

    /**
     * Falls back to the application-wide context when none is given and does nothing if that is
     * also null; any failure while building or sending is caught and printed.
     */
    private static void postCaughtExceptionToServer(Context context, Throwable exception, String alternateMessage) {
        try {
            if (context == null)
                context = FbbApplication.getSharedApplicationContext();
            if (context == null)
                return;
            setLatestExceptionDetails(context, exception, true, alternateMessage);
            postLastSavedExceptionToServerAndClear(context);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Saves without posting; isCaught is false, so no text-file log is written.
     */
    public static void setLatestUnCaughtExceptionDetails(Context context, Throwable e, String msg) {
        try {
            setLatestExceptionDetails(context, e, false, msg);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Registration fields stay -1 and empty unless the user is registered; the stack trace is
     * flattened one frame per line, and device time uses a day-first pattern with AM/PM.
     */
    public static void setLatestExceptionDetails(Context context, Throwable exception, boolean isCaughtException, String alternateMessage) throws Exception {
        log("======== Exception Caught ===========");
        exception.printStackTrace();
        log("======== End Of Exception Caught ===========");

        StackTraceElement[] stackTrace = exception.getStackTrace();

        long registrationCode = -1;
        String deviceUniqueId = "";
        if (UserRegistrationManager.getInstance(context).isUserRegistered()) {
            registrationCode = UserRegistrationManager.getInstance(context).getUserId();
            deviceUniqueId = UserRegistrationManager.getInstance(context).getDeviceUniqueId();
        }

        JSONObject jsonObject = new JSONObject();

        SimpleDateFormat s = new SimpleDateFormat("dd-MM-yyyy hh:mm a");

        StringBuilder sBuilder = new StringBuilder();
        for (StackTraceElement e : stackTrace) {
            sBuilder.append(e.toString() + "\n");
        }

        jsonObject.put("isCaught", isCaughtException);
        jsonObject.put("className", exception.getClass().getName());
        jsonObject.put("message", exception.getMessage());
        // String concatenation turns a null alternateMessage into the text "null".
        jsonObject.put("remarks", "" + alternateMessage);
        // The package lookup can throw, which propagates out before anything is saved.
        jsonObject.put("appVersionName", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        jsonObject.put("stackTrace", sBuilder.toString());
        jsonObject.put("deviceRegistrationCode", registrationCode);
        jsonObject.put("deviceUniqueId", deviceUniqueId);
        jsonObject.put("debuggingVersion", true);
        jsonObject.put("androidVersionCode", Build.VERSION.SDK_INT);
        jsonObject.put("debuggingBrand", Build.MODEL + " - " + Build.BRAND);
        jsonObject.put("deviceTimestamp", s.format(new Date().getTime()));

        // Network type is optional; if it cannot be read the key is left out.
        try {
            jsonObject.put("networkType", BasicNetworkType.getCurrentNetworkType(context).toString());
        } catch (Exception e) {
        }

        // Caught reports are also written to the text log, pretty-printed with 4-space
        // indentation.
        if (isCaughtException) {
            FbbUtils.logToTextFile("ExceptionManager", "CaughtException :" + exception + " |\n\n\n| " + jsonObject.toString(4));
        }

        log("Saved Exception to prefs");
        // Overwrites any earlier unsent report under the same key.
        FbbUtils.saveToSharedPreferences(context, Constants.LAST_EXCEPTION_SHARED_PREFS, jsonObject.toString());
    }

    /**
     * Returns at once when nothing is saved; otherwise sends the report through FbbApi and clears
     * it only when the request succeeds.
     */
    public static void postLastSavedExceptionToServerAndClear(Context context) throws Exception {
        final String lastExceptionJsonContent = FbbUtils.getStringFromSharedPreferences(context, Constants.LAST_EXCEPTION_SHARED_PREFS, null);
        log("LAST_EXCEPTION_SHARED_PREFS  exceptionJsonStr : " + lastExceptionJsonContent);
        if (lastExceptionJsonContent == null)
            return;

        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject response) {
                log("postLastSavedExceptionToServerAndClear : onApiRequestDone");
                try {
                    FbbUtils.removeFromSharedPreferences(context, Constants.LAST_EXCEPTION_SHARED_PREFS);
                } catch (Exception e) {
                }
            }

            @Override
            public void onApiRequestError(String message) {
                log("postLastSavedExceptionToServerAndClear : onApiRequestError " + message);
            }

            @Override
            public void onApiRequestAlways(String message) {
                log("postLastSavedExceptionToServerAndClear : onApiRequestAlways");
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.REPORT_APP_CRASH;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                // The payload is parsed again from the saved string each time it is requested.
                return new JSONObject(lastExceptionJsonContent);
            }
        });
    }

    /**
     * Errors are reported whenever non-null, without network filtering.
     */
    public static void processCaughtException(Context context, Error exception, String alternateMessage) {
        if (exception != null)
            postCaughtExceptionToServer(context, exception, alternateMessage);
    }

    public static void processCaughtException(Context context, Exception exception, String alternateMessage) {
        // network exceptions are not reported
        if (!isExceptionBasedOnNetworkFailure(exception)) {
            postCaughtExceptionToServer(context, exception, alternateMessage);
        }
    }

    private static void log(String message) {
        FbbUtils.log("ExceptionManager", message);
    }
}
