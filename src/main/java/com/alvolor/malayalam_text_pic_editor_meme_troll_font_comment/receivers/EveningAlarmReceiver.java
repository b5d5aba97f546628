/*
 * Handles the evening alarm broadcast. It asks ErpUpdatesManager for the latest daily update with
 * the EVENING timing, then decides whether to make that update current and show its notification.
 * onReceive only starts the request. The decision logic runs in onNewErpUpdateReceived when the
 * listener reports success, and errors are only logged. For template, clip art and quote updates
 * the referenced category is checked first. A missing category starts a data sync that posts the
 * notification from its completion callback. An already downloaded template or clip art category
 * suppresses the notification. Otherwise it is posted straight away.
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

public class EveningAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        log("onReceive  sdkjfdskjf " + intent);
        // The outcome comes back through this listener. Success passes both the parsed update and
        // its raw JSON on, so setCurrentErpUpdate can later receive the same JSON object.
        ErpUpdatesManager.getInstance(context).getLatestDailyErpUpdateFromServer(ErpUpdate.TimingMethod.EVENING,new ErpUpdatesManager.GetLatestDailyErpUpdateListener() {
            @Override
            public void onGetLatestDailyErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject erpUpdateJsonObject) {
                log("onGetLatestDailyErpUpdateSuccessful : " + erpUpdate );
                onNewErpUpdateReceived(context, erpUpdate, erpUpdateJsonObject);
            }

            @Override
            public void onGetLatestDailyErpUpdateError(String error) {
                // On error nothing is stored or shown, and this alarm firing ends here.
                log("onGetLatestDailyErpUpdateError : " + error );
            }
        });
    }

    /**
     * erpUpdate must be non-null, because its image file is read before any other check. The
     * parameters are final so the anonymous sync listeners below can capture them.
     */
    public static void onNewErpUpdateReceived(final Context context, final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject){
        // The existing original image is deleted before any branch runs. This happens even when
        // the category turns out to be already downloaded and no notification follows.
        if(erpUpdate.getOriginalImageFile().exists()){
            erpUpdate.getOriginalImageFile().delete();
        }

        // Held in a final local so each anonymous listener can call setCurrentErpUpdate on the
        // same instance.
        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);
        if(erpUpdate.getType() == ErpUpdate.Type.NEW_TEMPLATE_AVAILABLE){
            TemplateCategory templateCategory = TemplatesManager.getInstance(context).getTemplateCategory(erpUpdate.getTemplateCategoryToDownloadId());
            // A null category is not known locally. The sync is started first, and the
            // notification is only attempted once the sync reports completion.
            if (templateCategory == null) {
                log("Template Category is null : " + erpUpdate.getId() + "," + erpUpdate.getTemplateCategoryToDownloadId());
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false,new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        // A false result from setCurrentErpUpdate means no notification for this
                        // update.
                        if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate,erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String message) {
                        // On a failed sync the update is never made current, and the failure
                        // message is not logged.
                        FbbUtils.log( " onSyncDataFromErpFailed  ");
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
            // The clip art branch follows the same three cases as the template branch: unknown
            // category goes to sync, downloaded is skipped, anything else is posted now.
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
                        FbbUtils.log( " onSyncDataFromErpFailed  ");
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
            // Quotes have no downloaded check. Any category found in the cache leads straight to
            // the notification path.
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
                        FbbUtils.log( " onSyncDataFromErpFailed  ");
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
        // This is logged on every path that does not return early. That includes cases where
        // setCurrentErpUpdate returned false, and cases where posting still waits on the sync
        // callback.
        log("onGetLatestErpUpdateSuccessful showing notification : " + erpUpdate + " ... ");
    }

    public static void log(String message){
        FbbUtils.log(EveningAlarmReceiver.class.getSimpleName(),message);
    }

    /**
     * A fixed code of 34343 keeps this alarm distinct from the morning receiver's 12121.
     */
    public static int getRequestCode(){
        return 34343;
    }
}
