/*
 * Lists the editor's canvas presets and maps each one to a display label, an orientation, a
 * preview image from assets and an aspect ratio set on an Editor. from parses a constant from its
 * exact name. The static methods build fresh category and preset lists on every call.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alvolor.boilerplate.utils.Orientation;

import java.util.ArrayList;

public enum EditorLayoutPreset {
    BASIC_IMAGE_SQUARE, BASIC_IMAGE_PORTRAIT, BASIC_IMAGE_LANDSCAPE,
    FACEBOOK_PROFILE_PICTURE, FACEBOOK_COVER_IMAGE, FACEBOOK_POST_SQUARE, FACEBOOK_POST_PORTRAIT, FACEBOOK_POST_LANDSCAPE;

    /**
     * The match is exact and case-sensitive on the constant name, and unknown text returns null; a
     * null argument throws NullPointerException, because switch on a String dereferences it.
     */
    public static EditorLayoutPreset from(String s) {
        switch (s) {
            case "BASIC_IMAGE_SQUARE":
                return BASIC_IMAGE_SQUARE;
            case "BASIC_IMAGE_PORTRAIT":
                return BASIC_IMAGE_PORTRAIT;
            case "BASIC_IMAGE_LANDSCAPE":
                return BASIC_IMAGE_LANDSCAPE;
            case "FACEBOOK_PROFILE_PICTURE":
                return FACEBOOK_PROFILE_PICTURE;
            case "FACEBOOK_COVER_IMAGE":
                return FACEBOOK_COVER_IMAGE;
            case "FACEBOOK_POST_SQUARE":
                return FACEBOOK_POST_SQUARE;
            case "FACEBOOK_POST_PORTRAIT":
                return FACEBOOK_POST_PORTRAIT;
            case "FACEBOOK_POST_LANDSCAPE":
                return FACEBOOK_POST_LANDSCAPE;
            default:
                return null;
        }

    }

    @Override
    public String toString() {
        // Labels drop the platform prefix; for example FACEBOOK_POST_SQUARE gives "Post - Square"
        // and BASIC_IMAGE_SQUARE gives "Square".
        String label = "";
        switch (this) {
            case BASIC_IMAGE_SQUARE:
                label = "Square";
                break;
            case BASIC_IMAGE_PORTRAIT:
                label = "Portrait";
                break;
            case BASIC_IMAGE_LANDSCAPE:
                label = "Landscape";
                break;

            case FACEBOOK_PROFILE_PICTURE:
                label = "Profile Picture";
                break;
            case FACEBOOK_COVER_IMAGE:
                label = "Cover Image";
                break;
            case FACEBOOK_POST_SQUARE:
                label = "Post - Square";
                break;
            case FACEBOOK_POST_PORTRAIT:
                label = "Post - Portrait";
                break;
            case FACEBOOK_POST_LANDSCAPE:
                label = "Post - Landscape";
                break;
        }

        return label;
    }

    public Orientation getOrientation() {
        // Only the two portrait presets return PORTRAIT; every other preset, squares included,
        // reports LANDSCAPE.
        Orientation orientation = Orientation.LANDSCAPE;
        switch (this) {
            case BASIC_IMAGE_PORTRAIT:
            case FACEBOOK_POST_PORTRAIT:
                orientation = Orientation.PORTRAIT;
                break;
        }
        return orientation;
    }

    public Bitmap getPreviewImage(Context context) {
        // For example, BASIC_IMAGE_SQUARE reads editor/layoutPresets/BASIC_IMAGE_SQUARE.jpg from
        // the app assets.
        String filePath = "editor/layoutPresets/" + this.name() + ".jpg";

        try {
            return BitmapFactory.decodeStream(context.getAssets().open(filePath));

        } catch (Exception e) {
            // A missing asset or an open error is printed and returns null, and decodeStream also
            // returns null for data it cannot decode.
            e.printStackTrace();
        }
        return null;
    }


    public static ArrayList<String> getCategories() {
        // A new list is built on each call, always with the same three names in the same order.
        ArrayList<String> categories = new ArrayList<>();
        categories.add("Basic");
        categories.add("Facebook");
        categories.add("WhatsApp");

        return categories;
    }

    public static ArrayList<EditorLayoutPreset> getItemsForCategory(String category) {
        // The category argument is not read; every call returns the three basic presets in the
        // order portrait, landscape, square.
        ArrayList<EditorLayoutPreset> items = new ArrayList<>();
        items.add(BASIC_IMAGE_PORTRAIT);
        items.add(BASIC_IMAGE_LANDSCAPE);
        items.add(BASIC_IMAGE_SQUARE);
        return items;
    }

    public void initEditor(Editor editor) {
        // Ratios are written as width:height strings; for example "3:4" is used for the portrait
        // presets.
        switch (this) {
            case BASIC_IMAGE_SQUARE:
                editor.setSelectedAspectRatio("1:1");
                break;
            case BASIC_IMAGE_PORTRAIT:
                editor.setSelectedAspectRatio("3:4");
                break;
            case BASIC_IMAGE_LANDSCAPE:
                editor.setSelectedAspectRatio("4:3");
                break;

            case FACEBOOK_PROFILE_PICTURE:
                editor.setSelectedAspectRatio("1:1");
                break;
            case FACEBOOK_COVER_IMAGE:
                editor.setSelectedAspectRatio("4:3");
                break;
            case FACEBOOK_POST_PORTRAIT:
                editor.setSelectedAspectRatio("3:4");
                break;
            case FACEBOOK_POST_LANDSCAPE:
                editor.setSelectedAspectRatio("4:3");
                break;
        }
    }
}
