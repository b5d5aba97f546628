/*
 * Keeps one shared, lazily loaded list of sticker packs and rewrites each pack's JSON entry in the
 * sticker content file. The list comes from StickerPackLoader on first use, and again whenever the
 * list is empty. Lookups scan that cached list. The update methods read a pack's JSON object
 * through StickerContentProvider, change it and write it back. Only the sticker-list rebuild
 * clears and reloads the cache afterwards. Button text and per-pack "clicked" flags live in shared
 * preferences, outside the cache.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import android.app.Activity;
import android.content.Context;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.StickerContentProvider;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.StickerPack;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.StickerPackLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPacksManager {
    public static final String ADD_TO_WHATSAPP_STICKER_MESSAGE = "ADD_TO_WHATSAPP_STICKER_MESSAGE";
    /**
     * Cache of loaded packs; null until the first getStickerPackList call, and an empty list also
     * counts as not loaded.
     */
    ArrayList<StickerPack> stickerPacks;
    public static StickerPacksManager sharedInstance;
    public static final String IS_ADD_TO_WHATSAPP_BUTTON_CLICKED_AT_LEAST_ONCE = "IS_ADD_TO_WHATSAPP_BUTTON_CLICKED_AT_LEAST_ONE_TIME__@STICKER_PACK_ID@";
    public Context applicationContext;

    public Context getApplicationContext() {
        return applicationContext;
    }

    private StickerPacksManager(Context context) {
        // An Activity is swapped for its application context, so the long-lived singleton holds
        // the application-wide context rather than the Activity.
        applicationContext = context instanceof Activity ? context.getApplicationContext() : context;
    }

    public static StickerPacksManager getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (sharedInstance != null) return sharedInstance;

        sharedInstance = new StickerPacksManager(context);
        return sharedInstance;
    }

    public int getNumberOfStickerPacks() {
        return getStickerPackList().size();
    }

    public ArrayList<StickerPack> getStickerPackList() {
        // Because an empty list also triggers a fetch, a loader that finds no packs is called
        // again on every access.
        if (stickerPacks == null || stickerPacks.size() == 0)
            stickerPacks = StickerPackLoader.fetchStickerPacks(applicationContext);
        return stickerPacks;
    }

    public StickerPack getDefaultStickerPack() {
        return getStickerPack(1000);
    }

    public StickerPack getStickerPack(int stickerPackId) {
        // Linear scan returning the first pack with a matching id, or null when none matches.
        for (StickerPack pack : getStickerPackList())
            if (pack.getId() == stickerPackId)
                return pack;
        return null;
    }

    /**
     * Changes only the "publisher" field of the stored JSON; the cached StickerPack list is not
     * reloaded here.
     */
    public void updateContentsJsonFileWithNewPublisherNameOfStickerPack(StickerPack pack) throws JSONException {
        JSONObject stickerPackJson = StickerContentProvider.getSharedInstance().getStickerPackJsonObjectFromContentFile(getApplicationContext(), pack.getId());
        stickerPackJson.put("publisher", pack.getPublisher());
        boolean didUpdateContentsJsonFileHaveSuccess = StickerContentProvider.getSharedInstance().updateStickerPackJsonObjectToContentFile(getApplicationContext(), pack.getId(), stickerPackJson, true);
        log("updateContentsJsonFileBasedOnCurrentData : " + didUpdateContentsJsonFileHaveSuccess);
    }

    public void updateContentsJsonFileWithNewDisplayNameOfStickerPack(StickerPack pack) throws JSONException {
        JSONObject stickerPackJson = StickerContentProvider.getSharedInstance().getStickerPackJsonObjectFromContentFile(getApplicationContext(), pack.getId());
        stickerPackJson.put("name", pack.getName());
        boolean didUpdateContentsJsonFileHaveSuccess = StickerContentProvider.getSharedInstance().updateStickerPackJsonObjectToContentFile(getApplicationContext(), pack.getId(), stickerPackJson, true);
        log("updateContentsJsonFileBasedOnCurrentData : " + didUpdateContentsJsonFileHaveSuccess);
    }

    public void updateContentsJsonFileBasedOnCurrentData(final StickerPack pack) throws JSONException {
        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(applicationContext);
        JSONObject stickerPackJson = StickerContentProvider.getSharedInstance().getStickerPackJsonObjectFromContentFile(getApplicationContext(), pack.getId());

        // Sticker images are read straight from the pack's folder on disk, not from the existing
        // JSON.
        File fullPath = pack.getStickerPackFolder();

        // Read the File List  from the path provided
        File[] list = fullPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s != null && s.endsWith("webp");
            }
        });

        // With no webp files the method returns before writing, so the content file and cache stay
        // as they were.
        if (list == null || list.length == 0)
            return;

        // Sorts by the numeric file name, ascending, so "2.webp" comes before "10.webp". A name
        // that is not a number compares as equal to everything.
        Arrays.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                try {
                    int index1 = Integer.parseInt(FbbUtils.getFileNameWithoutExtension(f1));
                    int index2 = Integer.parseInt(FbbUtils.getFileNameWithoutExtension(f2));
                    return index1 - index2;
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        });

        JSONArray newStickersArray = new JSONArray();
        int stickerCountInJsonArray = 0;
        File singleFile;
        int len = list.length;
        // These three file names are always left out of the rebuilt list.
        final List<String> defaultFileNamesAtTheEnd = Arrays.asList("1997.webp", "1998.webp", "1999.webp");
        // Newest first; only files that still have an exported editor image, at most 30
        for (int i = len - 1; i >= 0; i--) {
            singleFile = list[i];
            // The filter above matched names ending in "webp"; this check also compares the
            // extension without regard to case.
            if (!(FbbUtils.getFileExtension(singleFile)).equalsIgnoreCase("webp")) continue;
            if (defaultFileNamesAtTheEnd.contains(singleFile.getName())) continue;
            try {
                // A non-numeric name throws NumberFormatException, which the catch below handles;
                // that file is skipped.
                int id = Integer.parseInt(FbbUtils.getFileNameWithoutExtension(singleFile.getName()));
                if (exportedEditorImagesManager.getExportedEditorImageFromId(id) != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("image_file", singleFile.getName());
                    newStickersArray.put(jsonObject);
                    ++stickerCountInJsonArray;
                }
                // Checked after each file. For example, with numbered files 1 to 40 that all have
                // exported images, files 40 down to 11 are kept and the loop stops.
                if (stickerCountInJsonArray >= 30)
                    break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Receives the count of stickers kept, so the provider can decide which default entries to
        // append.
        StickerContentProvider.addDefaultStickerEntriesIfNeeded(newStickersArray, stickerCountInJsonArray);
        // Removing and then putting replaces the whole old sticker array instead of merging with
        // it.
        stickerPackJson.remove("stickers");
        stickerPackJson.put("stickers", newStickersArray);
        boolean didUpdateContentsJsonFileHaveSuccess = StickerContentProvider.getSharedInstance().updateStickerPackJsonObjectToContentFile(getApplicationContext(), pack.getId(), stickerPackJson, false);
        log("updateContentsJsonFileBasedOnCurrentData : " + didUpdateContentsJsonFileHaveSuccess);
        if (didUpdateContentsJsonFileHaveSuccess) {
            // Clearing the list makes getStickerPackList see an empty cache and refetch, so the
            // cache reflects the file just written.
            stickerPacks.clear();
            getStickerPackList();
        }
    }

    public static String getAddToWhatsAppButtonText(Context context) {
        // Returns "Add To WhatsApp" when no text has been saved.
        return FbbUtils.getStringFromSharedPreferences(context, ADD_TO_WHATSAPP_STICKER_MESSAGE, "Add To WhatsApp");
    }

    public static void setAddToWhatsAppButtonText(Context context, String text) {
        FbbUtils.saveToSharedPreferences(context, ADD_TO_WHATSAPP_STICKER_MESSAGE, text);
    }

    public boolean isAddToWhatsAppButtonClickedAtLeastOnce(StickerPack pack) {
        // Each pack has its own flag, and it reads false until the setter has run for that pack's
        // id.
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_ADD_TO_WHATSAPP_BUTTON_CLICKED_AT_LEAST_ONCE.replace("@STICKER_PACK_ID@", pack.getId() + ""), false);
    }

    public void setAddToWhatsAppButtonClickedAtLeastOnce(StickerPack pack) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_ADD_TO_WHATSAPP_BUTTON_CLICKED_AT_LEAST_ONCE.replace("@STICKER_PACK_ID@", pack.getId() + ""), true);
    }

    public void log(String message) {
        // Uses the runtime class's simple name as the log tag.
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }

}
