/*
 * The four shapes an image can be cut into. toString gives the upper-case constant name. from maps
 * a name back to its constant without regard to case, and returns null for an unknown name.
 * getThumbnailResource gives each shape its drawable resource id.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.shapeimageviews;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

public enum ShapeImageType {
    CIRCLE,
    HEART,
    STAR,
    DIAMOND;

    @Override
    public String toString() {
        // Constant names are already upper case, so this returns the same text as name().
        return name().toUpperCase();
    }

    public ShapeImageType from(String imageType) {
        // Upper-casing first makes the match case-insensitive; for example "Heart" becomes "HEART"
        // and returns HEART.
        switch (imageType.toUpperCase()) {
            case "CIRCLE":
                return CIRCLE;
            case "HEART":
                return HEART;
            case "STAR":
                return STAR;
            case "DIAMOND":
                return DIAMOND;
        }
        return null;
    }

    public int getThumbnailResource() {

        int imgRes = 0;
        switch (this) {
            case CIRCLE:
                imgRes = R.drawable.ic_text_color_black;
                break;
            case HEART:
                imgRes = R.drawable.ic_close_black;
                break;
            case STAR:
                imgRes = R.drawable.ic_delete_black;
                break;
            case DIAMOND:
                imgRes = R.drawable.ic_arrow_bottom_black;
                break;
            // Every constant has its own case, so this branch is never reached and the 0 start
            // value is never returned.
            default:
                break;
        }

        return imgRes;
    }
}
