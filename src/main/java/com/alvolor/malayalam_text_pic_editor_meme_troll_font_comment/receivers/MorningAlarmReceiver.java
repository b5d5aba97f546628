/*
 * Handles the morning alarm broadcast. It fetches the latest daily update with the MORNING timing
 * and, on success, runs the same category checks as the evening receiver before making the update
 * current and showing its notification. Template, clip art and quote updates whose category is
 * unknown locally wait for a data sync and are posted from its completion callback. Downloaded
 * template or clip art categories cause an early return with nothing shown. One difference from
 * the evening receiver: here the sync failure message is written to the log.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ErpUpdatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.QuotesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TemplateCategory;

import org.json.JSONObject;

public class MorningAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        log("onReceive  trretret " + intent);
        // Only the timing value differs from the evening request. The response is handed to this
        // class's own onNewErpUpdateReceived rather than the evening one.
        ErpUpdatesManager.getInstance(context).getLatestDailyErpUpdateFromServer(ErpUpdate.TimingMethod.MORNING,new ErpUpdatesManager.GetLatestDailyErpUpdateListener() {
            @Override
            public void onGetLatestDailyErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject erpUpdateJsonObject) {
                log("onGetLatestDailyErpUpdateSuccessful : " + erpUpdate );
                onNewErpUpdateReceived(context, erpUpdate, erpUpdateJsonObject);
            }

            @Override
            public void onGetLatestDailyErpUpdateError(String error) {
                // A failed fetch leaves the current update untouched and shows nothing.
                log("onGetLatestDailyErpUpdateError : " + error );
            }
        });
    }

    /**
     * Expects a non-null update, since getOriginalImageFile is called unconditionally on the first
     * line.
     */
    public static void onNewErpUpdateReceived(final Context context, final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject){
        // This runs before the type checks, so the stored original image is removed even when the
        // early return below skips the notification.
        if(erpUpdate.getOriginalImageFile().exists()){
            erpUpdate.getOriginalImageFile().delete();
        }

        // Captured as final so the sync callbacks can reach it after this method has returned.
        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);
        if(erpUpdate.getType() == ErpUpdate.Type.NEW_TEMPLATE_AVAILABLE){
            TemplateCategory templateCategory = TemplatesManager.getInstance(context).getTemplateCategory(erpUpdate.getTemplateCategoryToDownloadId());
            // For example, a NEW_TEMPLATE_AVAILABLE update naming a category id absent from
            // TemplatesManager lands here. The notification then depends entirely on the sync
            // completing.
            if (templateCategory == null) {
                log("Template Category is null : " + erpUpdate.getId() + "," + erpUpdate.getTemplateCategoryToDownloadId());
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false,new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        // The notification is shown only if setCurrentErpUpdate accepts the update
                        // by returning true.
                        if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate,erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String message) {
                        // Unlike the evening receiver, this includes the failure message in the
                        // log. The update is still dropped.
                        FbbUtils.log("onSyncDataFromErpFailed : " + message);
                    }
                });
            } else if (templateCategory.isDownloaded()) {
                log("Template Category is already downloaded : " + templateCategory);
                return;
            } else {
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate,erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else if(erpUpdate.getType() == ErpUpdate.Type.NEW_CLIP_ART_AVAILABLE){
            ClipArtCategory clipArtCategory = ClipArtsManager.getInstance(context).getClipArtCategory(erpUpdate.getClipArtCategoryToDownloadId());
            // The clip art lookup mirrors the template one, using the clip art category id carried
            // by the update.
            if (clipArtCategory == null) {
                FbbUtils.log("clipArtCategory is null : " + erpUpdate.getId() + "," + erpUpdate.getClipArtCategoryToDownloadId());
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false,new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : clipArtCategory ");
                        if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String message) {
                        FbbUtils.log("onSyncDataFromErpFailed : " + message);
                    }
                });
            } else if (clipArtCategory.isDownloaded()) {
                log("clipArtCategory  is already downloaded : " + clipArtCategory);
                return;
            } else {
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        }else if(erpUpdate.getType() == ErpUpdate.Type.NEW_QUOTE_AVAILABLE){
            // Only the quote category cache is consulted. There is no downloaded state for quotes,
            // so a cache hit goes directly to setCurrentErpUpdate.
            if(QuotesManager.getInstance(context).getQuoteCategoryFromCache(erpUpdate.getQuoteCategoryToShowId()) == null){
                FbbUtils.log( "Quote Category is null : " + erpUpdate.getId() + "," + erpUpdate.getQuoteCategoryToShowId());
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false,new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String message) {
                        FbbUtils.log("onSyncDataFromErpFailed : " + message);
                    }
                });
            }else{
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        }else {
            if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                erpUpdate.getPictureAndShowNotification(context);
            }
        }
        // Printed whenever no early return happened, whether or not a notification was actually
        // posted.
        log("onGetLatestErpUpdateSuccessful showing notification : " + erpUpdate + " ... ");
    }

    public static void log(String message){
        FbbUtils.log(MorningAlarmReceiver.class.getSimpleName(),message);
    }


    /**
     * Returns the constant 12121, which differs from the evening receiver's 34343 so the two
     * alarms are told apart.
     */
    public static int getRequestCode(){
        return 12121;
    }
}
