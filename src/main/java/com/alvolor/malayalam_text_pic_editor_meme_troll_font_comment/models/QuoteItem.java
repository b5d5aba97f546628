/*
 * Holds one quote parsed from JSON, tied to the category it was loaded under. Its display text
 * also drives toString and equality.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteItem {

    long id;
    private String textContentInUnicode;//The actual text to be displayed
    private String textContentInAscii;//Reference to text only.
    QuoteCategory quoteCategory;



    /**
     * Reads "id", "textContentInUnicode" and "textContentInAscii" from the JSON, so a missing key
     * throws JSONException before the category is set.
     */
    public QuoteItem(JSONObject jsonObject, QuoteCategory quoteCategory)
            throws JSONException {
        this.id = jsonObject.getLong("id");
        textContentInUnicode = jsonObject.getString("textContentInUnicode");
        textContentInAscii = jsonObject.getString("textContentInAscii");
        this.quoteCategory = quoteCategory;
    }


    public long getId() {
        return id;
    }

    public String getTextContentInUnicode() {
        return textContentInUnicode;
    }

    public String getTextContentInAscii() {
        return textContentInAscii;
    }

    /**
     * Two quotes count as equal when their Unicode text matches, even if their ids or categories
     * differ, because this compares the toString results.
     */
    @Override
    public boolean equals(Object obj) {
        return toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return textContentInUnicode;
    }

    public QuoteCategory getQuoteCategory() {
        return quoteCategory;
    }
}
