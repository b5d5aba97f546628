/*
 * Groups quote items under one category id and display name. The items are parsed from a JSON
 * array at construction, and each item receives this category as its parent. Lookup by remote id
 * is a linear scan.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import com.alvolor.boilerplate.utils.FbbUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteCategory {

    String displayName;
    long id;

    ArrayList<QuoteItem> quoteItems;

    public String getDisplayName() {
        return displayName;
    }

    public int getNumberOfItems() {
        return quoteItems.size();
    }

    public QuoteCategory(long id, String displayName, JSONArray quoteItemsJA) {
        this.id = id;
        this.displayName = displayName;
        // id and displayName are assigned before parsing, because each QuoteItem is handed this as
        // its parent.
        parseQuoteItemsArr(quoteItemsJA);
    }

    public static QuoteCategory from(JSONObject object) throws JSONException {
        return new QuoteCategory(object.getLong("id"), object.getString("name"), object.getJSONArray("quoteItems"));
    }

    /**
     * Starts a fresh list. Entries whose JSON fails are printed and skipped, so getNumberOfItems
     * may be less than the array length.
     */
    public void parseQuoteItemsArr(JSONArray quoteItemsJA) {

        quoteItems = new ArrayList<>();
        for (int i = 0; i < quoteItemsJA.length(); i++) {
            try {

                QuoteItem quoteItem = new QuoteItem(quoteItemsJA.getJSONObject(i), this);
                quoteItems.add(quoteItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    public ArrayList<QuoteItem> getQuoteItems() {
        if(quoteItems == null){
            quoteItems = new ArrayList<>();
        }
        return quoteItems;
    }

    /**
     * Returns the first item whose id matches, or null when none does.
     */
    public QuoteItem getQuoteItem(long remoteId) {
        for (QuoteItem i : quoteItems) {
            if (i.getId() == remoteId) {
                return i;
            }
        }

        return null;
    }

    /**
     * Categories are equal when their ids match. Any other argument, including null, is logged and
     * causes a RuntimeException.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof QuoteCategory) {
            return ((QuoteCategory) o).id == this.id;
        }
        log("QuoteCategory equals, this should not happen");
        throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : " + this + ",, " + o);
    }

    @Override
    public String toString() {
        // For example, id 5, "Love" and 12 items give "5 --- Love ,, 12".
        return id + " --- " + displayName + " ,, " + getNumberOfItems();
    }

    public static void log(String msg) {
        FbbUtils.log("QuoteCategory", msg);
    }

    public long getId() {
        return id;
    }
}
