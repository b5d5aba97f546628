/*
 * Receives Firebase Cloud Messaging pushes and turns flags in their data payload into background
 * content refreshes and ERP update handling. onMessageReceived logs any notification body,
 * converts the data map into a JSONObject, waits a random 1–9 s, then passes the object to
 * handleDataMessage, which checks each boolean key and calls the matching manager singleton. When
 * the token changes, onNewToken stores it in the private preferences file named by SHARED_PREF. It
 * then announces the token with a local broadcast and subscribes to the ERP topic once, guarded by
 * a saved flag. getTokenFromSharedPrefs reads back the stored token from elsewhere in the app.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.BackgroundFramesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ErpUpdatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.PatternsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TaggedImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.WatermarksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrameCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.PatternCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TemplateCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.WatermarkItem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers.ConnectivityChangedBroadcastReceiver;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Name of the preferences file. storeRegIdInPref writes the "regId" key here and
     * getTokenFromSharedPrefs reads it back, so both must use this same name.
     */
    public static final String SHARED_PREF = "fcm_ah_firebase";
    /**
     * Intent action for the local broadcast sent from onNewToken. Receivers must register for
     * exactly this action, and the new token arrives in the "token" extra.
     */
    public static final String REGISTRATION_COMPLETE = "fcm_registrationComplete";

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        log("onMessageReceived: " + message);
        // Guards the callback; nothing below is touched when no message is given.
        if (message == null) {
            return;
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            log("Notification Body: " + message.getNotification().getBody());
            // handleNotification only logs the body; no notification is built or shown here.
            handleNotification(message.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            log("Data Payload: " + message.getData().toString());
            try {
                // FCM data values are all strings, so flags arrive as text such as "true".
                // Android's JSONObject.optBoolean accepts the strings "true" and "false" in any
                // case, which lets the checks in handleDataMessage read them directly.
                JSONObject json = new JSONObject(message.getData());

                // FCM gives this callback only a short time (10 to 20 s), so the wait stays under 10 s.
                int noOfMillisecondsToWait = FbbUtils.getRandomNumber(1000, 9 * 1000);
                log("noOfMillisecondsToWait : " + noOfMillisecondsToWait);
                try {
                    // Blocks the delivering thread before any flag is read, so every sync below
                    // starts at least 1 s after arrival. If the sleep is interrupted, the trace is
                    // printed and processing still continues.
                    Thread.sleep(noOfMillisecondsToWait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handleDataMessage(json);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    private void handleNotification(String message) {
        log("handleNotification :" + message);
    }

    private void handleDataMessage(JSONObject json) {
        log("handleDataMessage json: " + json.toString());

        final Context context = getApplicationContext();

        try {
            // A true syncAll runs the full ERP sync and returns at once. For
            // {"syncAll":"true","syncClipArts":"true"}, only the full sync runs; the other flags
            // and any erpUpdate in the same payload are skipped. Its listener only logs the
            // outcome.
            boolean syncAll = json.optBoolean("syncAll", false);
            if (syncAll) {
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, true, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {

                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("onSyncDataFromErpComplete : onReceive ");
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String error) {
                        FbbUtils.log("onSyncDataFromErpFailed : onReceive ");
                    }
                });
                return;
            }
            // From here, each flag is independent and several can fire from one message. Every
            // manager call passes true as its first argument, and the listeners only log, so the
            // returned results are dropped here.
            boolean syncBackgroundFrames = json.optBoolean("syncBackgroundFrames", false);
            if (syncBackgroundFrames) {
                BackgroundFramesManager.getInstance(context).getLatestBackgroundFrameDataFromServerIfRequired(true, new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {

                    @Override
                    public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> results) {
                        log("onGetAllBackgroundFramesDataSuccessful from fcm");
                    }

                    @Override
                    public void onGetAllBackgroundFramesDataError(String error) {
                        log("onGetAllBackgroundFramesDataError from fcm : " + error);
                    }
                });
            }
            boolean syncClipArts = json.optBoolean("syncClipArts", false);
            if (syncClipArts) {
                ClipArtsManager.getInstance(context).getLatestClipArtDataFromServerIfRequired(true, new ClipArtsManager.GetAllClipArtsDataListener() {

                    @Override
                    public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> results) {
                        log("onGetAllClipArtsDataSuccessful from fcm");
                    }

                    @Override
                    public void onGetAllClipArtsDataError(String error) {
                        log("onGetAllClipArtsDataError from fcm : " + error);
                    }
                });
            }
            boolean syncTemplates = json.optBoolean("syncTemplates", false);
            if (syncTemplates) {
                TemplatesManager.getInstance(context).getLatestTemplateDataFromServerIfRequired(true, new TemplatesManager.GetAllTemplatesDataListener() {

                    @Override
                    public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> results) {
                        log("onGetAllTemplatesDataSuccessful from fcm");
                    }

                    @Override
                    public void onGetAllTemplatesDataError(String error) {
                        log("onGetAllTemplatesDataError from fcm : " + error);
                    }
                });
            }
            boolean syncPatterns = json.optBoolean("syncPatterns", false);
            if (syncPatterns) {
                PatternsManager.getInstance(context).getLatestPatternCategoriesFromServerIfRequired(true, new PatternsManager.GetAllPatternCategoriesListener() {

                    @Override
                    public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> results) {
                        log("onGetAllPatternCategoriesSuccessful from fcm");
                    }

                    @Override
                    public void onGetAllPatternCategoriesError(String error) {
                        log("onGetAllPatternCategoriesError from fcm : " + error);
                    }
                });
            }
            boolean syncWatermarks = json.optBoolean("syncWatermarks", false);
            if (syncWatermarks) {
                WatermarksManager.getInstance(context).getLatestWatermarkItemsFromServerIfRequired(true, new WatermarksManager.GetAllWatermarkItemsListener() {

                    @Override
                    public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> results) {
                        log("onGetAllWatermarkItemsSuccessful from fcm");
                    }

                    @Override
                    public void onGetAllWatermarkItemsError(String error) {
                        log("onGetAllWatermarkItemsError from fcm : " + error);
                    }
                });
            }
            boolean syncTaggedImages = json.optBoolean("syncTaggedImages", false);
            if (syncTaggedImages) {
                TaggedImagesManager.getInstance(context).getAllTaggedImageTagsFromServerIfRequired(true, new TaggedImagesManager.GetAllTaggedImageTagsListener() {

                    @Override
                    public void onGetAllTaggedImageTagsSuccessful() {
                        log("onGetAllTaggedImageTagsSuccessful from fcm");
                    }

                    @Override
                    public void onGetAllTaggedImageTagsError(String error) {
                        log("onGetAllTaggedImageTagsError from fcm : " + error);
                    }
                });
            }
            // On success, a non-null update is forwarded to the connectivity receiver. A null
            // update is logged and ignored. Errors thrown while forwarding are printed and do not
            // reach the outer catch.
            boolean syncErpUpdates = json.optBoolean("syncErpUpdates", false);
            if (syncErpUpdates) {
                ErpUpdatesManager.getInstance(context).getLatestErpUpdateFromServerIfRequired(true, new ErpUpdatesManager.GetLatestErpUpdateListener() {

                    @Override
                    public void onGetLatestErpUpdateSuccessful(ErpUpdate newErpUpdate, JSONObject erpUpdateJson) {
                        if (newErpUpdate == null) {
                            FbbUtils.log("onGetLatestErpUpdateSuccessful : erpUpdate is null so ignoring");
                            return;
                        }
                        try {
                            ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(context, newErpUpdate, erpUpdateJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onGetLatestErpUpdateError(String error) {
                        FbbUtils.log("onGetLatestErpUpdateError : " + error);
                    }
                });
            }

            // The erpUpdate key may hold a nested object or, because FCM data values are strings,
            // JSON text. optJSONObject returns null for a string value, so the text is parsed as a
            // fallback. Text that is not valid JSON throws JSONException, which is logged by the
            // first catch below.
            JSONObject erpUpdateJson = json.optJSONObject("erpUpdate");
            if (erpUpdateJson == null && json.optString("erpUpdate", null) != null) {
                erpUpdateJson = new JSONObject(json.optString("erpUpdate"));
            }
            // Without an erpUpdate key there is nothing more to do. This check runs even after
            // syncErpUpdates, so one message can forward two updates: one fetched and one
            // embedded.
            if (erpUpdateJson == null) {
                return;
            }
            final ErpUpdate newErpUpdate = ErpUpdate.from(erpUpdateJson);
            // The parsed JSON is passed along with the built model, so the receiver gets both
            // forms of the same update.
            ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(getApplicationContext(), newErpUpdate, erpUpdateJson);
        } catch (JSONException e) {
            log("Json Exception: " + e.getMessage());
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // The steps run in order: the token is stored first, so a listener reacting to the
        // broadcast below can already read it through getTokenFromSharedPrefs.
        super.onNewToken(refreshedToken);

        log("onTokenRefresh: " + refreshedToken);

        // Saving reg id to shared preferences
        storeRegIdInPref(refreshedToken);

        // sendRegistrationToServer currently only logs the token.
        sendRegistrationToServer(refreshedToken);

        // Notify UI that registration has completed
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        registrationComplete.putExtra("token", refreshedToken);
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);


        // Runs on every token refresh, but the saved flag turns repeat calls into a log line.
        subscribeToTopicsIfNecessary(getApplicationContext());
    }

    /**
     * Static so other components can call it with any Context. The preference key is separate from
     * the token file and is handled through FbbUtils.
     */
    public static void subscribeToTopicsIfNecessary(Context context) {
        String key = "is_topics_subscribed-erp_update";
        boolean isTopicsSubscribed = FbbUtils.getBooleanFromSharedPreferences(context, key, false);

        if (isTopicsSubscribed) {
            log("FCM : subscribeToTopicsIfNecessary already subscribed");
            return;
        }

        try {
            log("FCM : subscribeToTopic doing ");
            // The flag is saved right after this call returns; its asynchronous result is not
            // awaited. If the call throws, the flag stays false and the next invocation tries
            // again.
            FirebaseMessaging.getInstance().subscribeToTopic("erp_update_global");
            FbbUtils.saveToSharedPreferences(context, key, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendRegistrationToServer(String token) {
        log("sendRegistrationToServer: " + token);

    }

    /**
     * Returns an empty string when no token has been stored yet. The contains check and the ""
     * default lead to the same result for a missing key.
     */
    public static String getTokenFromSharedPrefs(Context context) {
        String regId = "";
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
        if (pref.contains("regId")) {
            regId = pref.getString("regId", "");
        }
        return regId;
    }

    private void storeRegIdInPref(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        // commit writes synchronously, so the token is persisted before onNewToken sends its
        // broadcast.
        editor.commit();
    }

    public static void log(String log) {
        // Every entry is tagged with this class's simple name, so all log lines from the static
        // and instance paths group together.
        FbbUtils.log(MyFirebaseMessagingService.class.getSimpleName(), log);
    }
}
