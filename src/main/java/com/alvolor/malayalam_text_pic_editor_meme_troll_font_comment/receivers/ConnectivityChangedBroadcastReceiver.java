/*
 * Re-arms two daily repeating alarms whenever a connectivity broadcast arrives, and hosts static
 * helpers for disk clean-up, handling an incoming Erp update and a chained server sync. The
 * morning and evening alarm hours come from shared preferences written by the two setters and are
 * read at each reset. onNewErpUpdateReceived filters an update by app version range, already-seen
 * id and expiry. It then records the update through ErpUpdatesManager and shows its notification,
 * first running syncDataFromErpIfRequired when a referenced clip-art or quote category is not
 * cached yet. syncDataFromErpIfRequired fetches background frames, clip arts, templates and
 * patterns one after another and stops at the first error.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvolor.boilerplate.base.FbbBroadcastReceiver;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.BuildConfig;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.MainActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.BackgroundFramesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ErpUpdatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.PatternsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.QuotesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TaggedImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TrendingWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrameCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.PatternCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TemplateCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class ConnectivityChangedBroadcastReceiver extends FbbBroadcastReceiver {

    /**
     * Preference keys shared by the setters and resetDailyNotificationCheckAlarms. Changing one
     * orphans any stored hour.
     */
    private static final String MORNING_DAILY_NOTIFICATION_HOUR_KEY = "morningDailyNotificationHour";
    private static final String EVENING_DAILY_NOTIFICATION_HOUR_KEY = "eveningDailyNotificationHour";
    /**
     * HOUR_OF_DAY values on the 24-hour clock, so 6 is 6 AM and 19 is 7 PM.
     */
    private static final int MORNING_DAILY_NOTIFICATION_HOUR_DEFAULT = 6;
    private static final int EVENING_DAILY_NOTIFICATION_HOUR_DEFAULT = 19;

    public ConnectivityChangedBroadcastReceiver(){
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Alarms are reset on every connectivity change. Offline, the method returns before
        // logging; online, it logs the action first.
        if(!BasicNetworkType.isConnectedToInternet(context)){
            resetDailyNotificationCheckAlarms(context);
            return;
        }
        log("onReceive with internet connection : " + intent.getAction());
        MainActivity.isRunning();
        resetDailyNotificationCheckAlarms(context);
    }

    /**
     * Returns immediately. The clean-up runs on the task's preferred executor, and its results are
     * not reported back.
     */
    public static void doCleanUpTasksIfNecessary(final Context context) {
        FbbUtils.log("Main activity not running, removing old trending images and erp update images , tagged images manager");
        new DoCleanUpTasks(context).executeOnPreferredExecutor(new String[0]);
    }

    /**
     * Background task that prunes older cached images for four managers. It has no parameters,
     * progress or result.
     */
    private static class DoCleanUpTasks extends AsyncTaskV2<String, String, String>{

        Context context;
        public DoCleanUpTasks(Context context){
            this.context = context;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

        }

        @Override
        protected Executor getPreferredExecutor(){
            // Runs on the parallel executor, so it is not queued behind other tasks using a serial
            // one.
            return EXECUTORS.PARALLEL;
        }

        @Override
        protected String doInBackground(String... params) {
            // With no context, no manager can be obtained, so the task ends without doing
            // anything.
            if(this.context == null){
                return null;
            }
            FbbUtils.log("Doing clean up tasks in background if necessary");
            // All four clean-ups share one try block, so an exception in one skips the ones after
            // it; the completion log still prints.
            try {
                final TrendingWorksManager trendingWorksManager = TrendingWorksManager.getInstance(this.context);
                trendingWorksManager.removePreviousDaysImagesFromDiskCacheIfRequired();

                final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(this.context);
                erpUpdatesManager.removePreviousDaysImagesFromDiskCacheIfRequired();

                final TaggedImagesManager taggedImagesManager = TaggedImagesManager.getInstance(this.context);
                taggedImagesManager.removePreviousDaysImagesFromDiskCacheIfRequired();

                final ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(this.context);
                exportedEditorImagesManager.removePreviousDaysImagesFromDiskCacheIfRequired();
            } catch (Exception e) {
                e.printStackTrace();
            }
            FbbUtils.log("Disk clean up tasks done");
            return null;
        }

    }

    /**
     * Only stores the hour. The new value takes effect at the next
     * resetDailyNotificationCheckAlarms call.
     */
    public static void setMorningDailyNotificationHour(final Context context, int morningDailyNotificationHour){
        FbbUtils.saveToSharedPreferences(context, MORNING_DAILY_NOTIFICATION_HOUR_KEY, morningDailyNotificationHour);
    }

    public static void setEveningDailyNotificationHour(final Context context, int eveningDailyNotificationHour){
        FbbUtils.saveToSharedPreferences(context, EVENING_DAILY_NOTIFICATION_HOUR_KEY, eveningDailyNotificationHour);
    }

    public static void resetDailyNotificationCheckAlarms(final Context context){
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Calendar currentTime = Calendar.getInstance();

        // Morning Alarm
        Intent morningAlarmIntent = new Intent(context, MorningAlarmReceiver.class);
        // Cancelling with a PendingIntent built from the same component and request code matches
        // the earlier one, so re-arming replaces the old alarm instead of adding a second.
        PendingIntent morningAlarmPendingIntent = PendingIntent.getBroadcast(context, MorningAlarmReceiver.getRequestCode(), morningAlarmIntent, 0);
        alarmManager.cancel(morningAlarmPendingIntent);

        Calendar morningAlarmStartTime = Calendar.getInstance();
        morningAlarmStartTime.set(Calendar.HOUR_OF_DAY, FbbUtils.getIntFromSharedPreferences(context, MORNING_DAILY_NOTIFICATION_HOUR_KEY, MORNING_DAILY_NOTIFICATION_HOUR_DEFAULT));  // Defaults to 6 AM
        // Math.random() * 30 lies in [0, 30), so adding 1 and truncating gives a minute from 1 to
        // 30; for example 0.5 gives 16.
        morningAlarmStartTime.set(Calendar.MINUTE, (int)((Math.random() * 30)+1));                //  At random minute between 1 to 30
        morningAlarmStartTime.set(Calendar.SECOND, 0);
        // If today's slot has passed, the first run moves to tomorrow. Example: at 07:10 with hour
        // 6 and minute 12, the start is tomorrow at 06:12.
        if(currentTime.after(morningAlarmStartTime) ){
            morningAlarmStartTime.add(Calendar.DATE, 1);
        }
        FbbUtils.log("morningAlarmStartTime set to : " + morningAlarmStartTime);
        // RTC_WAKEUP uses wall-clock time and wakes the device, then repeats every INTERVAL_DAY
        // from the computed start.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                morningAlarmStartTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                morningAlarmPendingIntent);

        // Evening Alarm
        Intent eveningAlarmIntent = new Intent(context, EveningAlarmReceiver.class);
        PendingIntent eveningAlarmPendingIntent = PendingIntent.getBroadcast(context, EveningAlarmReceiver.getRequestCode(), eveningAlarmIntent, 0);
        // Same cancel-then-set sequence as the morning alarm, using EveningAlarmReceiver's own
        // request code so the two alarms stay independent.
        alarmManager.cancel(eveningAlarmPendingIntent);

        Calendar eveningAlarmStartTime = Calendar.getInstance();
        eveningAlarmStartTime.set(Calendar.HOUR_OF_DAY, FbbUtils.getIntFromSharedPreferences(context, EVENING_DAILY_NOTIFICATION_HOUR_KEY, EVENING_DAILY_NOTIFICATION_HOUR_DEFAULT)); // Defaults to 7 PM
        eveningAlarmStartTime.set(Calendar.MINUTE, (int)((Math.random() * 30)+1));                //  At random minute between 1 to 30
        // Seconds are 40 here rather than 0. Otherwise the time is computed as for the morning
        // alarm.
        eveningAlarmStartTime.set(Calendar.SECOND, 40);
        if(currentTime.after(eveningAlarmStartTime) ){
            eveningAlarmStartTime.add(Calendar.DATE, 1);
        }
        FbbUtils.log("eveningAlarmStartTime set to : " + eveningAlarmStartTime);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                eveningAlarmStartTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                eveningAlarmPendingIntent);
    }

    /**
     * Returns false when the update is rejected or its clip-art category is already downloaded. It
     * returns true once the checks pass, even when the notification waits for a sync or
     * setCurrentErpUpdate declines it.
     */
    public static boolean onNewErpUpdateReceived(final Context context, final ErpUpdate newErpUpdate, final JSONObject erpUpdateJsonObject) {
        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);
        // The app's version code is compared with the update's inclusive min/max range.
        int currentVersionCode = BuildConfig.VERSION_CODE;
        // Both bounds are inclusive. Example: with a range of 40 to 60, version code 60 passes and
        // 61 is rejected.
        if(currentVersionCode < newErpUpdate.getMinimumAppVersionCode()
                || currentVersionCode > newErpUpdate.getMaximumAppVersionCode()){

            FbbUtils.log("versionCode is not supported for this erp update notification between min and max : " + currentVersionCode);
            return false;
        }
        FbbUtils.log("versionCode is in between min and max : " + currentVersionCode);

        // Check if old update is being received again to show notification
        if(erpUpdatesManager.getCurrentErpUpdateVersion() >= newErpUpdate.getId()){
            FbbUtils.log("Ignoring Erp Update due to version getCurrentErpUpdateVersion : " + erpUpdatesManager.getCurrentErpUpdateVersion() + " | latestVersion : " + newErpUpdate.getId());
            return false;
        }

        // Skip updates that are past their max date
        long currentDeviceTime = System.currentTimeMillis();
        long maxDeviceTime = newErpUpdate.getMaxDateInUtcMilliseconds();
        FbbUtils.log(" time diff : currentDeviceTime - " + currentDeviceTime + " , maxDeviceTime - " + maxDeviceTime);
        // Expiry compares the device clock in epoch milliseconds against the update's UTC limit,
        // so a wrong device clock shifts this check.
        if(currentDeviceTime > maxDeviceTime){
            FbbUtils.log("Ignoring erp update since it's old");
            return false;
        }
        if(newErpUpdate.getType() == ErpUpdate.Type.NEW_TEMPLATE_AVAILABLE){
            // The notification is shown only when setCurrentErpUpdate returns true.
            if(erpUpdatesManager.setCurrentErpUpdate(newErpUpdate, erpUpdateJsonObject)){
                newErpUpdate.getPictureAndShowNotification(context);
            }
        } else if(newErpUpdate.getType() == ErpUpdate.Type.NEW_CLIP_ART_AVAILABLE){
            final ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(context);
            // A null category means the local clip-art data does not know this id yet, which
            // triggers the sync branch below.
            final ClipArtCategory clipArtCategory = clipArtsManager.getClipArtCategory(newErpUpdate.getClipArtCategoryToDownloadId());
            if(clipArtCategory != null){
                if(clipArtCategory.isDownloaded()){
                    FbbUtils.log("clipArtCategory  is already downloaded : " + clipArtCategory);
                    return false;
                } else{
                    if(erpUpdatesManager.setCurrentErpUpdate(newErpUpdate, erpUpdateJsonObject)){
                        newErpUpdate.getPictureAndShowNotification(context);
                    }
                }
            } else{
                FbbUtils.log("clipArtCategory is null : " +  newErpUpdate.getId() + "," + newErpUpdate.getClipArtCategoryToDownloadId());
                // Syncs without forcing a reload, then records the update and notifies from the
                // completion callback. A failed sync shows nothing.
                syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : clipArtCategory ");
                        if(erpUpdatesManager.setCurrentErpUpdate(newErpUpdate, erpUpdateJsonObject)){
                            newErpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMessage) {

                    }
                });
                // Runs right after the sync call returns and stores id minus one as the current
                // version. This way a repeat of this update is not rejected by the id check; for
                // example, id 12 stores 11, and 11 >= 12 is false.
                ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(newErpUpdate.getId() - 1);
            }
        } else  if(newErpUpdate.getType() == ErpUpdate.Type.NEW_QUOTE_AVAILABLE){
            final QuotesManager quotesManager = QuotesManager.getInstance(context);
            // Same pattern as the clip-art case: an unknown quote category triggers a sync before
            // notifying, and a cached one notifies at once.
            if(quotesManager.getQuoteCategoryFromCache(newErpUpdate.getQuoteCategoryToShowId()) == null){
                FbbUtils.log("Quote Category is null : " +  newErpUpdate.getId() + "," + newErpUpdate.getQuoteCategoryToShowId());
                syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        if(erpUpdatesManager.setCurrentErpUpdate(newErpUpdate, erpUpdateJsonObject)){
                            newErpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMessage) {

                    }
                });
                ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(newErpUpdate.getId() - 1);
            } else{
                if(erpUpdatesManager.setCurrentErpUpdate(newErpUpdate, erpUpdateJsonObject)){
                    newErpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else{
            // Every other update type is recorded and notified directly, with no data check.
            if(erpUpdatesManager.setCurrentErpUpdate(newErpUpdate, erpUpdateJsonObject)){
                newErpUpdate.getPictureAndShowNotification(context);
            }
        }


        FbbUtils.log("onGetLatestErpUpdateSuccessful showing notification : " + newErpUpdate + " ... ");
        return true;
    }

    /**
     * Each step starts only from the previous step's success callback, so the order is frames,
     * clip arts, templates, patterns. The first error reports a message prefixed with the failing
     * step's name. listener may be null. The catch handles exceptions thrown while the calls are
     * being made and reports them as a failure.
     */
    public static void syncDataFromErpIfRequired(final Context context, final boolean forceReload, final SyncDataFromErpListener listener){
        try{
            FbbUtils.log("syncDataFromErpIfRequired starting ");
            BackgroundFramesManager backgroundFramesManager = BackgroundFramesManager.getInstance(context);
            backgroundFramesManager.getLatestBackgroundFrameDataFromServerIfRequired(forceReload, new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {
                @Override
                public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> result) {
                    FbbUtils.log("syncDataFromErp onGetAllBackgroundFramesDataSuccessful");
                    ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(context);
                    clipArtsManager.getLatestClipArtDataFromServerIfRequired(forceReload, new ClipArtsManager.GetAllClipArtsDataListener() {
                        @Override
                        public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> result) {
                            FbbUtils.log("syncDataFromErp onGetAllClipArtsDataSuccessful");
                            TemplatesManager templatesManager = TemplatesManager.getInstance(context);
                            templatesManager.getLatestTemplateDataFromServerIfRequired(forceReload, new TemplatesManager.GetAllTemplatesDataListener() {
                                @Override
                                public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> result) {
                                    FbbUtils.log("syncDataFromErp onGetAllTemplatesDataSuccessful");
                                    PatternsManager patternsManager = PatternsManager.getInstance(context);
                                    patternsManager.getLatestPatternCategoriesFromServerIfRequired(forceReload, new PatternsManager.GetAllPatternCategoriesListener() {
                                        @Override
                                        public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> result) {
                                            FbbUtils.log("syncDataFromErp onGetAllPatternCategoriesSuccessful");
                                            FbbUtils.log("syncDataFromErp onSyncDataFromErpComplete Successful");
                                            if(listener != null){
                                                // Completion is reported only here, after all four
                                                // steps have succeeded.
                                                listener.onSyncDataFromErpComplete();
                                            }
                                        }

                                        @Override
                                        public void onGetAllPatternCategoriesError(String error) {
                                            if(listener != null){
                                                listener.onSyncDataFromErpFailed("onGetAllPatternCategoriesError : " + error);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onGetAllTemplatesDataError(String error) {
                                    if(listener != null){
                                        listener.onSyncDataFromErpFailed("onGetAllTemplatesDataError : " + error);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onGetAllClipArtsDataError(String error) {
                            if(listener != null){
                                listener.onSyncDataFromErpFailed("onGetAllClipArtsDataError : " + error);
                            }
                        }
                    });
                }

                @Override
                public void onGetAllBackgroundFramesDataError(String error) {
                    if(listener != null){
                        listener.onSyncDataFromErpFailed("onGetAllBackgroundFramesDataError : " + error);
                    }
                }
            });
        } catch (Exception ex){
            ex.printStackTrace();
            if(listener != null){
                listener.onSyncDataFromErpFailed("Error : " + ex.toString());
            }
        }
    }

    /**
     * Callbacks for syncDataFromErpIfRequired. The error string begins with the name of the step
     * that failed, or "Error : " for a caught exception.
     */
    public interface SyncDataFromErpListener {
        void onSyncDataFromErpComplete();
        void onSyncDataFromErpFailed(final String error);
    }

}
