/*
 * Keeps an in-memory list of hashtags, sorted case-insensitively, backed by a comma-separated
 * string in shared preferences. When nothing usable is stored, a bundled resource array serves as
 * the fallback. The constructor loads the list once through the singleton. saveHashtags with a
 * version writes the merged CSV and the version, then reloads and re-sorts. The list-based
 * saveHashtags and addHashtagToCache change the list in place without sorting. Static helpers
 * convert between lists, CSV text and the form given by Hashtag.toHashtagString.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HashtagManager implements FbbLogger {

    public static HashtagManager sharedInstance;

    private static final String HASHTAGS_DATA_SHARED_PREFS_KEY_OLD = "HASHTAGS_DATA_SHARED_PREFS_KEY";
    private static final String HASHTAGS_VERSION_SHARED_PREFS_KEY_OLD = "HASHTAGS_VERSION_SHARED_PREFS_KEY";
    /**
     * Current data and version live under the V3 keys; the data key without the suffix is deleted
     * at load time.
     */
    private static final String HASHTAGS_DATA_SHARED_PREFS_KEY = "HASHTAGS_DATA_SHARED_PREFS_KEY_V3";
    private static final String HASHTAGS_VERSION_SHARED_PREFS_KEY = "HASHTAGS_VERSION_SHARED_PREFS_KEY_V3";

    public Context applicationContext;

    /**
     * getAllHashtags returns this same list, so callers see later changes and can change it
     * themselves.
     */
    private ArrayList<Hashtag> hashtags;

    private HashtagManager(Context context) {
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        this.applicationContext = context;
        hashtags = new ArrayList<>();
        initializeHashtagsFromSharedPrefs();
    }

    public static HashtagManager getInstance(Context context) {
        if (sharedInstance != null) {
            return sharedInstance;
        }
        sharedInstance = new HashtagManager(context);
        return sharedInstance;
    }

    public ArrayList<Hashtag> getAllHashtags() {
        return hashtags;
    }

    private void initializeHashtagsFromSharedPrefs() {
        // Clearing first lets this run again after a save without duplicating entries.
        hashtags.clear();

        {
            // Drop hashtags data stored under the old key
            if (FbbUtils.checkContainsInSharedPreferences(applicationContext, HASHTAGS_DATA_SHARED_PREFS_KEY_OLD)) {
                FbbUtils.removeFromSharedPreferences(applicationContext, HASHTAGS_DATA_SHARED_PREFS_KEY_OLD);
            }

        }

        // Stored names shorter than two characters are dropped, and repeats are kept once by
        // Hashtag.equals. For example, "ab,x,ab,cd" loads as ab and cd.
        String hashtagsCSV = FbbUtils.getStringFromSharedPreferences(applicationContext, HASHTAGS_DATA_SHARED_PREFS_KEY, null);
        if (hashtagsCSV != null) {
            String[] hashtagNames = hashtagsCSV.split(",");
            for (String hashtagName : hashtagNames) {
                if (hashtagName.length() >= 2) {
                    Hashtag hashtag = new Hashtag(hashtagName);
                    if (hashtags.contains(hashtag)) {
                        continue;
                    }
                    hashtags.add(hashtag);
                }
            }
        }

        // Resource defaults are used only when nothing valid was stored, and they skip the length
        // and duplicate checks.
        if (hashtags.size() == 0) {
            String[] hashTagsArray = applicationContext.getResources().getStringArray(R.array.hashtags);
            for (String hashtagName : hashTagsArray) {
                hashtags.add(new Hashtag(hashtagName));
            }
        }

        // Comparing ignores case, so "Beta" sorts after "alpha" and before "gamma".
        Collections.sort(hashtags, new Comparator<Hashtag>() {
            @Override
            public int compare(Hashtag lhs, Hashtag rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
    }

    /**
     * Unlike loading from preferences, this keeps every split piece, short ones included, through
     * Hashtag.from. Null or empty input gives an empty list.
     */
    public static ArrayList<Hashtag> fromCsvString(String hashtagsCSV) {
        ArrayList<Hashtag> hashtags = new ArrayList<>();
        if (TextUtils.isEmpty(hashtagsCSV)) {
            return hashtags;
        }

        String[] splits = hashtagsCSV.split(",");
        for (String split : splits) {
            hashtags.add(Hashtag.from(split));
        }

        return hashtags;
    }

    public static String toCsvString(ArrayList<Hashtag> hashtags) {
        // TextUtils.join uses each Hashtag's toString for its text.
        return TextUtils.join(",", hashtags);
    }

    public static String toHashtagString(ArrayList<Hashtag> hashtags) {
        ArrayList<String> list = new ArrayList<>();
        for (Hashtag hashtag : hashtags) {
            list.add(hashtag.toHashtagString());
        }
        return TextUtils.join(",", list);
    }

    public static long getCurrentVersion(Context context) {
        // Returns 1000000 until a version has been saved.
        return FbbUtils.getLongFromSharedPreferences(context, HASHTAGS_VERSION_SHARED_PREFS_KEY, 1000000L);
    }

    /**
     * Appends only hashtags not already present, then persists the whole list. The list is not
     * re-sorted, so new entries stay at the end until the next load.
     */
    public void saveHashtags(ArrayList<Hashtag> hashtagsList) {
        for (Hashtag hashtag : hashtagsList) {
            if (hashtags.contains(hashtag)) {
                continue;
            }
            hashtags.add(hashtag);
        }
        FbbUtils.saveToSharedPreferences(applicationContext, HASHTAGS_DATA_SHARED_PREFS_KEY, toCsvString(hashtags));
    }

    /**
     * Responses under two characters are ignored. With onlyAsNew, the stored set becomes just the
     * response; otherwise the response is merged after the current list. For example, with current
     * [a1, b2] and response "b2,c3", merging stores "a1,b2,c3" and onlyAsNew stores "b2,c3".
     */
    public void saveHashtags(long currentVersion, String hashtagsResponse, boolean onlyAsNew) {
        if (TextUtils.isEmpty(hashtagsResponse)) {
            return;
        }

        if (hashtagsResponse.length() < 2) {
            return;
        }

        ArrayList<Hashtag> hashtagsList = new ArrayList<>();
        if (!onlyAsNew) {
            hashtagsList.addAll(hashtags);
        }

        String[] hashtagNames = hashtagsResponse.split(",");
        for (String hashtagName : hashtagNames) {
            Hashtag hashtag = new Hashtag(hashtagName);
            if (hashtagsList.contains(hashtag)) {
                continue;
            }
            hashtagsList.add(hashtag);
        }

        FbbUtils.saveToSharedPreferences(applicationContext, HASHTAGS_DATA_SHARED_PREFS_KEY, toCsvString(hashtagsList));
        // The version is written together with the data, so getCurrentVersion matches the list
        // just stored.
        FbbUtils.saveToSharedPreferences(applicationContext, HASHTAGS_VERSION_SHARED_PREFS_KEY, currentVersion);

        // Reloading applies the length filter and the sort to what was just written.
        initializeHashtagsFromSharedPrefs();
    }

    @Override
    public void log(String msg) {
        FbbUtils.log(getClass().getSimpleName(), msg);
    }

    @Override
    public void logError(String msg) {
        FbbUtils.logError(getClass().getSimpleName(), msg);
    }

    @Override
    public void logWarning(String msg) {
        FbbUtils.logWarning(getClass().getSimpleName(), msg);
    }

    /**
     * Adds a copy built from the name to the in-memory list only. Nothing is written to
     * preferences, and the list is not re-sorted. Duplicates and names under two characters are
     * ignored.
     */
    public void addHashtagToCache(Hashtag hashtag) {
        int index = hashtags.indexOf(hashtag);
        if (index != -1) {
            return;
        }

        if (hashtag.getName().length() < 2) {
            return;
        }

        hashtags.add(new Hashtag(hashtag.getName()));
    }
}
