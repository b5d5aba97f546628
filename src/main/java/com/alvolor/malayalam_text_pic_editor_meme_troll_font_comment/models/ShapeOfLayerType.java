/*
 * Lists the shapes a layer can take. It parses shape names from text and maps each shape to its
 * thumbnail drawable.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

public enum ShapeOfLayerType {
    CIRCLE, ARC, DIAGONAL, POLYGON, STAR;

    @Override
    public String toString() {
        return name().toUpperCase();
    }

    /**
     * The input is upper-cased first, so "star" or "Star" both give STAR. Any other text gives
     * null.
     */
    public static ShapeOfLayerType from(String s){
        switch (s.toUpperCase()){
            case "CIRCLE": return CIRCLE;
            case "ARC": return ARC;
            case "DIAGONAL": return DIAGONAL;
            case "POLYGON": return POLYGON;
            case "STAR": return STAR;
            default:return null;
        }
    }


    /**
     * Each declared shape has its own drawable. The 0 fallback is only the switch default.
     */
    public int getThumbnailResource(){
        switch (this){
            case CIRCLE: return R.drawable.ic_shape_of_layer_circle;
            case ARC: return R.drawable.ic_shape_of_layer_arc;
            case DIAGONAL: return R.drawable.ic_shape_of_layer_diagonal;
            case POLYGON: return R.drawable.ic_shape_of_layer_polygon;
            case STAR: return R.drawable.ic_shape_of_layer_star;
            default:return 0;
        }
    }

}
