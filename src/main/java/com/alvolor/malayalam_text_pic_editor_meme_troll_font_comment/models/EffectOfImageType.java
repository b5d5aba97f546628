/*
 * Lists the photo filter effects and maps each one to a photofilters FilterPack filter, a display
 * name and a thumbnail icon. from turns a stored name back into a constant without regard to case,
 * and processFilter builds the matching Filter and applies it to a bitmap.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.zomato.photofilters.FilterPack;
import com.zomato.photofilters.imageprocessors.Filter;

public enum EffectOfImageType {
    STAR_LIT, BLUE_MESS, LIME_STUTTER, AWE_STRUCK_VIBE, NIGHT_WHISPER, CLARENDON, OLD_MAN, MARS, RISE, APRIL,
    AMAZON, HAAN, ADELE, CRUZ, METROPOLIS, AUDREY;

    /**
     * The constant names are already upper case, so this gives the same text as name(), which from
     * accepts.
     */
    @Override
    public String toString() {
        return name().toUpperCase();
    }

    /**
     * Replaces underscores with spaces: AWE_STRUCK_VIBE gives "AWE STRUCK VIBE". from does not
     * accept this form, because the spaces stay.
     */
    public String getFriendlyName() {
        return name().toUpperCase().replace("_", " ");
    }

    /**
     * A new Filter is built through getFilter on every call, then applied to the image.
     */
    public Bitmap processFilter(Context context, Bitmap image) {
        return getFilter(context).processFilter(image);
    }

    /**
     * Every constant has its own case, so the initial null is kept only if a new constant is added
     * without a case.
     */
    public Filter getFilter(Context context) {
        Filter filter = null;
        switch (this) {
            case STAR_LIT:
                filter = FilterPack.getStarLitFilter(context);
                break;
            case BLUE_MESS:
                filter = FilterPack.getBlueMessFilter(context);
                break;
            case AWE_STRUCK_VIBE:
                filter = FilterPack.getAweStruckVibeFilter(context);
                break;
            case LIME_STUTTER:
                filter = FilterPack.getLimeStutterFilter(context);
                break;
            case NIGHT_WHISPER:
                filter = FilterPack.getNightWhisperFilter(context);
                break;
            case CLARENDON:
                filter = FilterPack.getClarendon(context);
                break;
            case OLD_MAN:
                filter = FilterPack.getOldManFilter(context);
                break;
            case MARS:
                filter = FilterPack.getMarsFilter(context);
                break;
            case RISE:
                filter = FilterPack.getRiseFilter(context);
                break;
            case APRIL:
                filter = FilterPack.getAprilFilter(context);
                break;
            case AMAZON:
                filter = FilterPack.getAmazonFilter(context);
                break;
            case HAAN:
                filter = FilterPack.getHaanFilter(context);
                break;
            case ADELE:
                filter = FilterPack.getAdeleFilter(context);
                break;
            case CRUZ:
                filter = FilterPack.getCruzFilter(context);
                break;
            case METROPOLIS:
                filter = FilterPack.getMetropolis(context);
                break;
            case AUDREY:
                filter = FilterPack.getAudreyFilter(context);
                break;
        }
        return filter;
    }

    /**
     * The input is upper-cased first, so "night_whisper" gives NIGHT_WHISPER. An unknown name
     * returns null, and a null argument throws NullPointerException from toUpperCase.
     */
    public static EffectOfImageType from(String fontNameInText) {
        switch (fontNameInText.toUpperCase()) {
            case "STAR_LIT":
                return STAR_LIT;
            case "BLUE_MESS":
                return BLUE_MESS;
            case "AWE_STRUCK_VIBE":
                return AWE_STRUCK_VIBE;
            case "LIME_STUTTER":
                return LIME_STUTTER;
            case "NIGHT_WHISPER":
                return NIGHT_WHISPER;
            case "CLARENDON":
                return CLARENDON;
            case "OLD_MAN":
                return OLD_MAN;
            case "MARS":
                return MARS;
            case "RISE":
                return RISE;
            case "APRIL":
                return APRIL;
            case "AMAZON":
                return AMAZON;
            case "HAAN":
                return HAAN;
            case "ADELE":
                return ADELE;
            case "CRUZ":
                return CRUZ;
            case "METROPOLIS":
                return METROPOLIS;
            case "AUDREY":
                return AUDREY;
        }
        return null;
    }

    /**
     * Only the first five effects listed in the switch have their own icon. Any other effect, such
     * as CLARENDON, keeps the default rotate icon.
     */
    public int getThumbnailResource() {
        int iconResource = R.drawable.ic_rotate_black;
        switch (this) {
            case STAR_LIT:
                iconResource = R.drawable.ic_shape_of_layer_circle;
                break;
            case BLUE_MESS:
                iconResource = R.drawable.ic_shape_of_layer_arc;
                break;
            case AWE_STRUCK_VIBE:
                iconResource = R.drawable.ic_shape_of_layer_diagonal;
                break;
            case LIME_STUTTER:
                iconResource = R.drawable.ic_shape_of_layer_polygon;
                break;
            case NIGHT_WHISPER:
                iconResource = R.drawable.ic_shape_of_layer_star;
                break;
        }
        return iconResource;
    }
}
