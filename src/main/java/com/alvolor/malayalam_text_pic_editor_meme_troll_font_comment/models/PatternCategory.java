/*
 * Groups pattern items under one category id and display name. The items are parsed from a JSON
 * array when the category is constructed, and each item keeps this category as its parent. Lookup
 * by remote id is a linear scan.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import com.alvolor.boilerplate.utils.FbbUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternCategory {

    String displayName;
    long id;

    ArrayList<PatternItem> patternItems;

    public String getDisplayName() {
        return displayName;
    }

    public int getNumberOfItems() {
        return patternItems.size();
    }

    public PatternCategory(long id, String displayName, JSONArray jsonArray) {
        this.id = id;
        this.displayName = displayName;
        // id and displayName are set before parsing, because each PatternItem receives this as its
        // parent.
        parseQuoteItemsArr(jsonArray);
    }

    public static PatternCategory from(JSONObject object) throws JSONException {
        return new PatternCategory(object.getLong("id"), object.getString("name"), object.getJSONArray("patternItems"));
    }

    /**
     * Replaces the list. Entries that fail to parse are printed and skipped, so getNumberOfItems
     * can be smaller than the array length.
     */
    public void parseQuoteItemsArr(JSONArray jsonArray) {

        patternItems = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {

                PatternItem quoteItem = new PatternItem(jsonArray.getJSONObject(i), this);
                patternItems.add(quoteItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    public ArrayList<PatternItem> getPatternItems() {
        if(patternItems == null){
            patternItems = new ArrayList<>();
        }
        return patternItems;
    }

    /**
     * Returns the first item with a matching id, or null when none matches.
     */
    public PatternItem getPatternItem(long remoteId) {
        for (PatternItem i : patternItems) {
            if (i.getId() == remoteId) {
                return i;
            }
        }

        return null;
    }

    /**
     * Categories are equal when their ids match. Any other argument, including null, is logged and
     * makes this throw a RuntimeException.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PatternCategory) {
            return ((PatternCategory) o).id == this.id;
        }
        log("QuoteCategory equals, this should not happen");
        throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : " + this + ",, " + o);
    }

    @Override
    public String toString() {
        // For example, id 3, "Dots" and 5 items print "3 --- Dots ,, 5".
        return id + " --- " + displayName + " ,, " + getNumberOfItems();
    }

    public static void log(String msg) {
        FbbUtils.log("QuoteCategory", msg);
    }

    public long getId() {
        return id;
    }
}
