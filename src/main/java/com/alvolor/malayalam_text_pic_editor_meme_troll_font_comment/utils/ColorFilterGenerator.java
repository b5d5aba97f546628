package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds the colour filter of an image layer. Every value runs from -50 to 50, and 0 leaves the
 * image unchanged.
 */
public class ColorFilterGenerator {

    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix cm = new ColorMatrix();

        // hue: -50..50 maps to a rotation of -180..180 degrees around the luminance axis
        double angle = Math.toRadians(hue * 180 / 50f);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float lumR = 0.213f, lumG = 0.715f, lumB = 0.072f;
        cm.postConcat(new ColorMatrix(new float[]{
                lumR + cos * (1 - lumR) + sin * (-lumR), lumG + cos * (-lumG) + sin * (-lumG), lumB + cos * (-lumB) + sin * (1 - lumB), 0, 0,
                lumR + cos * (-lumR) + sin * 0.143f, lumG + cos * (1 - lumG) + sin * 0.140f, lumB + cos * (-lumB) + sin * -0.283f, 0, 0,
                lumR + cos * (-lumR) + sin * (-(1 - lumR)), lumG + cos * (-lumG) + sin * lumG, lumB + cos * (1 - lumB) + sin * lumB, 0, 0,
                0, 0, 0, 1, 0}));

        // saturation: 0 grey .. 1 unchanged .. 2 doubled
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(1 + saturation / 50f);
        cm.postConcat(saturationMatrix);

        // contrast scales around mid grey, brightness shifts by up to half the range
        float scale = 1 + contrast / 50f;
        float translate = 128 * (1 - scale) + brightness * 255 / 100f;
        cm.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0}));

        return new ColorMatrixColorFilter(cm);
    }
}
