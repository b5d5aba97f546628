/*
 * Holds a two- to five-color gradient description that can be applied to a view and round-tripped
 * through JSON. A null orientation means radial, using the stored radius; any orientation means
 * linear along that direction. from() reads the JSON written by toJsonObject(), and onBackgroundOf
 * turns the stored fields into the drawable's actual settings.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class GradientDrawableV2 extends GradientDrawable {

    public Orientation orientation;
    public int color1;
    public int color2;
    public int color3;
    public int color4;
    public int color5;
    /**
     * Only 3, 4 and 5 select that many colors; any other value uses color1 and color2.
     */
    public int numberOfColors;
    public int radius;

    public GradientDrawableV2(Orientation orientation,
                              int numberColors, int color1,
                              int color2, int color3,
                              int color4, int color5,
                              int gradientRadius) {
        super();
        this.orientation = orientation;
        this.numberOfColors = numberColors;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.color5 = color5;
        this.radius = gradientRadius;
    }

    /**
     * The drawable is configured only here, so changing fields afterwards has no effect until this
     * is called again.
     */
    public void onBackgroundOf(View view) {
        if (orientation == null) {
            this.setGradientType(RADIAL_GRADIENT);
            this.setGradientRadius(this.radius);
        } else {
            this.setGradientType(LINEAR_GRADIENT);
            this.setOrientation(orientation);
        }
        setColors(numberOfColors == 3 ? new int[]{color1, color2, color3}
                : numberOfColors == 4 ? new int[]{color1, color2, color3, color4}
                : numberOfColors == 5 ?
                new int[]{color1, color2, color3, color4, color5} : new int[]{color1, color2});
        view.setBackground(this);
    }

    public static GradientDrawableV2 from(JSONObject gradientDrawableJsonObject) throws JSONException {
        // A missing or empty "orientation" gives a radial gradient. Any other value must exactly
        // match an Orientation constant name, or valueOf throws IllegalArgumentException.
        Orientation orientation = TextUtils.isEmpty(gradientDrawableJsonObject
                .optString("orientation", "")) ? null
                : Orientation
                .valueOf(gradientDrawableJsonObject.optString("orientation", ""));

        return new GradientDrawableV2(orientation,
                gradientDrawableJsonObject.optInt("numberOfColors", 2),
                gradientDrawableJsonObject.getInt("color1"),
                gradientDrawableJsonObject.getInt("color2"),
                gradientDrawableJsonObject.optInt("color3", -1),
                gradientDrawableJsonObject.optInt("color4", -1),
                gradientDrawableJsonObject.optInt("color5", -1),
                gradientDrawableJsonObject.getInt("radius"));
    }

    @Override
    public String toString() {
        try {
            // Pretty-prints with an indent of two spaces, and falls back to orientation and color
            // count if serialization fails.
            return this.toJsonObject().toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "" + orientation + " | " + numberOfColors;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("numberOfColors", numberOfColors);
        jsonObject.put("color1", color1);
        jsonObject.put("color2", color2);
        jsonObject.put("color3", color3);
        jsonObject.put("color4", color4);
        jsonObject.put("color5", color5);
        jsonObject.put("radius", radius);
        // Orientation is left out when null, so from() reads it back as radial.
        if (orientation != null)
            jsonObject.put("orientation", orientation.toString());
        return jsonObject;
    }
}
