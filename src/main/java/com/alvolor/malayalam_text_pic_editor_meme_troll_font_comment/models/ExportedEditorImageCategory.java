/*
 * Holds an editable category name under a fixed numeric id, and converts it to and from JSON with
 * the same two keys.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user-named tab of My Works / drafts, stored in categories.json as {"id", "displayName"}.
 */
public class ExportedEditorImageCategory {
    public int id;
    public String displayName;

    public ExportedEditorImageCategory(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * Both keys are required; a missing or mistyped one throws JSONException.
     */
    public static ExportedEditorImageCategory from(JSONObject jsonObject) throws JSONException {
        return new ExportedEditorImageCategory(jsonObject.getInt("id"), jsonObject.getString("displayName"));
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Unlike the other models, a JSON error here is only logged, and the object built so far is
     * returned instead of an exception.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("displayName", displayName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Equality is by id only.
     */
    public boolean equals(ExportedEditorImageCategory other) {
        return other != null && other.id == id;
    }
}
