/*
 * Builds and caches the list of share targets for a share menu, and sends an image or text to a
 * chosen target app with ACTION_SEND intents. getShareMenuEntryList fills a static cache once. It
 * keeps the hard-coded entries whose package is installed and then appends an "Other Apps" entry.
 * populateMenuObject adds those entries to a Menu with each entry's uniqueId as the item id, and
 * getShareMenuEntry maps a selected item id back to its entry. The entry then either opens the
 * native share menu or targets its own package directly. getShareMenuEntry reads the cache without
 * filling it, so getShareMenuEntryList must have run first.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.providers.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class SimpleShareMenuFactory {

    /**
     * Writes message through FbbUtils.log under this class's tag.
     */
    public static void log(String message){
        FbbUtils.log("SimpleShareMenuFactory", message);
    }

    /**
     * Filled on the first getShareMenuEntryList call and returned as-is afterwards. Nothing in
     * this class clears it, so apps installed or removed later do not change the list.
     */
    private static ArrayList<ShareMenuEntry> shareMenuEntryList;

    public static String getShareMessageToAppend(Context context){
        String shareMessageToAppend = FbbUtils.getStringFromSharedPreferences(context, "SHARE_MESSAGE_TO_APPEND", null);
        // TextUtils.isEmpty covers both a missing preference (null) and an empty stored string,
        // and either falls back to the string resource.
        shareMessageToAppend = TextUtils.isEmpty(shareMessageToAppend) ? context.getString(R.string.defaultShareMessageToAppend) : shareMessageToAppend;
        return shareMessageToAppend;
    }

    public static void setShareMessageToAppend(Context context, String shareMessageToAppend){
        // Uses the same key the getter reads. Storing null or an empty string makes the getter
        // return the default message again.
        FbbUtils.saveToSharedPreferences(context, "SHARE_MESSAGE_TO_APPEND", shareMessageToAppend);
    }

    /**
     * One share target. uniqueId doubles as the Menu item id, which is how a selected item is
     * matched back to its entry.
     */
    public static class ShareMenuEntry{
        public String packageName;
        public final int uniqueId;
        public String displayName;
        public final int drawableResId;
        public final int domainTypeToUse;
        /**
         * When true, a click does not target packageName as an app. populateMenuObject also puts
         * such entries in menu group 1 instead of group 0.
         */
        public boolean isHandledWithinWhatsTools;

        public ShareMenuEntry(int uniqueId, String displayName, String packageName, int drawableResId, int domainTypeToUse, boolean isHandledWithinWhatsTools){
            this.uniqueId = uniqueId;
            this.packageName = packageName;
            this.displayName = displayName;
            this.drawableResId = drawableResId;
            this.isHandledWithinWhatsTools = isHandledWithinWhatsTools;
            this.domainTypeToUse = domainTypeToUse;
        }

        /**
         * Same as the six-argument constructor, with isHandledWithinWhatsTools fixed to false.
         */
        public ShareMenuEntry(int uniqueId, String displayName, String packageName, int drawableResId, int domainTypeToUse){
            this.uniqueId = uniqueId;
            this.packageName = packageName;
            this.displayName = displayName;
            this.drawableResId = drawableResId;
            this.isHandledWithinWhatsTools = false;
            this.domainTypeToUse = domainTypeToUse;
        }

        /**
         * Entries flagged isHandledWithinWhatsTools are dispatched on packageName. Only the
         * "com.whatstools.showOtherApps" value has a case, and it opens the native share menu with
         * a fixed "Share Image" title, ignoring title. A flagged entry with any other packageName
         * does nothing. Unflagged entries share straight to their package.
         */
        public void handleShareClickForImage(final Context context, final String filePath, final String title, final boolean fromOnActivityResult){
            if(isHandledWithinWhatsTools){
                switch (this.packageName){
                    case "com.whatstools.showOtherApps" : {
                        FbbUtils.showNativeShareMenuForSharingImage(context, filePath, "Share Image", fromOnActivityResult, false);
                        break;
                    }
                }
            } else{
                shareImage(context, filePath, title, fromOnActivityResult);
            }
        }

        public void shareImage(final Context context, final String filePath, final String title, final boolean fromOnActivityResult){
            openExternalAppForSharingImage(context, this.packageName, filePath, title, fromOnActivityResult);
        }

        public void shareText(final Context context, final String text, final boolean fromOnActivityResult){
            openExternalAppForSharingText(context, this.packageName, text, fromOnActivityResult);
        }

        @Override
        public String toString(){
            return uniqueId + " => " + displayName + " ,, " + packageName;
        }

    }

    /**
     * Every item gets order 0, and the group id separates in-app entries (1) from external-app
     * entries (0) so callers can tell them apart from the MenuItem alone.
     */
    public static void populateMenuObject(final Context context, final Menu menu){
        ArrayList<ShareMenuEntry> shareMenuEntryList = getShareMenuEntryList(context);
        for(ShareMenuEntry shareMenuEntry : shareMenuEntryList){
            int groupId = shareMenuEntry.isHandledWithinWhatsTools ? 1 : 0;
            menu.add(groupId, shareMenuEntry.uniqueId, 0, shareMenuEntry.displayName).setIcon(shareMenuEntry.drawableResId);
        }
    }

    /**
     * Linear search over the cached list. It returns null when no entry has this uniqueId.
     */
    public static ShareMenuEntry getShareMenuEntry(int uniqueId){
        ShareMenuEntry shareMenuEntryToReturn = null;
        for(final ShareMenuEntry shareMenuEntry : shareMenuEntryList){
            if(shareMenuEntry.uniqueId == uniqueId){
                shareMenuEntryToReturn = shareMenuEntry;
                break;
            }
        }
        return shareMenuEntryToReturn;
    }

    public static ArrayList<ShareMenuEntry> getShareMenuEntryList(final Context context){
        // Later calls ignore context and return the cached list, even if installed apps have
        // changed.
        if(shareMenuEntryList != null){
            return shareMenuEntryList;
        }

        ArrayList<ShareMenuEntry> tempShareMenuEntryList = new ArrayList<ShareMenuEntry>();
        // The list order here is the order items appear in the menu, for example entry 1001 before
        // 1002 when both apps are installed.
        tempShareMenuEntryList.add(new ShareMenuEntry(1001, "WhatsApp","com.whatsapp", R.drawable.ic_share_whatsapp, 0));
        tempShareMenuEntryList.add(new ShareMenuEntry(1002, "Messenger","com.facebook.orca", R.drawable.ic_share_facebook, 3));
        tempShareMenuEntryList.add(new ShareMenuEntry(1003, "Hike","com.bsb.hike", R.drawable.ic_share_hike, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(1004, "Gmail","com.google.android.gm", R.drawable.ic_share_gmail, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(1005, "Hangouts","com.google.android.talk", R.drawable.ic_share_hangouts, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(1006, "WeChat","com.tencent.mm", R.drawable.ic_share_wechat, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(1007, "Skype","com.skype.raider", R.drawable.ic_share_skype, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(1009, "Imo","com.imo.android.imoim", R.drawable.ic_share_imo, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10010, "Kik","kik.android", R.drawable.ic_share_kik, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10011, "Soma","com.instanza.baba", R.drawable.ic_share_soma, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10012, "Line","jp.naver.line.android", R.drawable.ic_share_line, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10013, "BBM","com.bbm", R.drawable.ic_share_bbm, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10014, "Viber","com.viber.voip", R.drawable.ic_share_viber, 1));
        tempShareMenuEntryList.add(new ShareMenuEntry(10015, "Facebook","com.facebook.katana", R.drawable.ic_share_facebook, 3));
        tempShareMenuEntryList.add(new ShareMenuEntry(10016, "Facebook Lite","com.facebook.lite", R.drawable.ic_share_facebook, 3));
        tempShareMenuEntryList.add(new ShareMenuEntry(10017, "Twitter","com.twitter.android", R.drawable.ic_twitter, 1));

        shareMenuEntryList = new ArrayList<ShareMenuEntry>();
        for(ShareMenuEntry shareMenuEntry : tempShareMenuEntryList){
            // Only installed apps survive, so an empty device yields a list holding just the entry
            // added below.
            if(FbbUtils.isAppInstalled(context, shareMenuEntry.packageName)){
                shareMenuEntryList.add(shareMenuEntry);
            }
        }
        // Added after the install filter, so this entry is always present and always last,
        // whatever is installed.
        shareMenuEntryList.add(new ShareMenuEntry(4005, "Other Apps","com.whatstools.showOtherApps", R.drawable.ic_google_play, 2, true));
        return shareMenuEntryList;
    }

    public static void openExternalAppForSharingImage(final Context context, final String packageName, final String filePath, final String message, final boolean fromOnActivityResult){
        try{
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The authority string must match the provider declared for this app, or getUriForFile
            // throws and the catch below reports it.
            Uri imageUri = FileProvider.getUriForFile(context, "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.provider", new File(filePath));
            log("New uri : " + imageUri);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // With a null or empty message, no text or subject extras are sent and only the image
            // stream goes out.
            if(!TextUtils.isEmpty(message)) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, message);
            }
            // Any file that FileIconLoader does not report as a GIF is labelled image/jpeg,
            // including other image formats.
            if(FileIconLoader.isGifFile(filePath)){
                shareIntent.setType("image/gif");
            } else{
                shareIntent.setType("image/jpeg");
            }
            // Restricts the intent to one app. If that package cannot handle it, startActivity
            // throws and the error goes to ExceptionManager.
            shareIntent.setPackage(packageName);
            if(fromOnActivityResult){
                // Added only when the caller passes fromOnActivityResult. Android requires
                // FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity context.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try{
                // Grants the target app read access to the content URI. Without it, the receiving
                // app cannot open the shared file.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ex){
                ex.printStackTrace();
            }
            context.startActivity(shareIntent);
        } catch(final Exception ex){
            // The report includes fromOnActivityResult and packageName so a failure can be traced
            // to its target app.
            ExceptionManager.processCaughtException(context, ex, "Error in openExternalAppForSharingImage :- " + fromOnActivityResult + " - " + packageName);
        }

    }

    /**
     * Callback for delivering the ShareMenuEntry a user picked.
     */
    public interface OnShareMenuItemSelectedListener{
        void onShareMenuItemSelected(final SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry);
    }

    /**
     * Same pattern as the image variant but with a text/plain payload and no file URI or read
     * permission. A null message is still put into EXTRA_TEXT.
     */
    public static void openExternalAppForSharingText(final Context context, final String packageName, final String message, final boolean fromOnActivityResult){
        try{
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setType("text/plain");
            shareIntent.setPackage(packageName);
            if(fromOnActivityResult){
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(shareIntent);
        } catch(final Exception ex){
            ExceptionManager.processCaughtException(context, ex, "Error in openExternalAppForSharingText :- " + fromOnActivityResult);
        }
    }
}
