/*
 * Holds an id and a name, written to and read from JSON under the same "id" and "name" keys, so
 * the output of toJsonObject can be parsed back with from.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A meme image category; toString gives the name, which the filter views show and search.
 */
public class TaggedImageCategory {
    long id;
    String name;

    public TaggedImageCategory(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Both keys are required; a missing one throws JSONException.
     */
    public static TaggedImageCategory from(JSONObject jsonObject) throws JSONException {
        return new TaggedImageCategory(jsonObject.getLong("id"), jsonObject.getString("name"));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so two categories with the same id but different names are equal.
        return o instanceof TaggedImageCategory && ((TaggedImageCategory) o).id == id;
    }

    @Override
    public String toString() {
        return name;
    }
}
