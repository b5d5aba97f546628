// Small working replacement for PhotoFilters' Filter (com.zomato.photofilters.imageprocessors), whose JNI can't load on the JVM: per-pixel adjustments in Java.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

/**
 * A filter made of simple pixel operations, applied in this order: brightness and contrast, a tone
 * curve per channel, saturation, then a colour overlay.
 */
public class Filter {
    private final int[][] lut = new int[3][256];
    private final float saturation;
    private final int overlay;

    /**
     * @param brightness added to each channel (-255..255)
     * @param contrast   percent, 100 = unchanged
     * @param saturation percent, 0 = grey, 100 = unchanged
     * @param overlay    ARGB colour blended over the image; its alpha is the opacity
     * @param curve      outputs at inputs 0, 128, 255: {black, redMid, greenMid, blueMid, white}
     */
    public Filter(int brightness, int contrast, int saturation, int overlay, int[] curve) {
        this.saturation = saturation / 100f;
        this.overlay = overlay;
        for (int c = 0; c < 3; c++) {
            for (int v = 0; v < 256; v++) {
                int x = clamp(Math.round((v - 128) * contrast / 100f + 128 + brightness));
                int y = x < 128
                        ? curve[0] + (curve[1 + c] - curve[0]) * x / 128
                        : curve[1 + c] + (curve[4] - curve[1 + c]) * (x - 128) / 127;
                lut[c][v] = clamp(y);
            }
        }
    }

    /** Filters the bitmap in place (a mutable copy if it is immutable) and returns it. */
    public Bitmap processFilter(Bitmap bitmap) {
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int oa = overlay >>> 24;
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int r = lut[0][(p >> 16) & 0xff];
            int g = lut[1][(p >> 8) & 0xff];
            int b = lut[2][p & 0xff];
            float grey = 0.299f * r + 0.587f * g + 0.114f * b;
            r = clamp(Math.round(grey + (r - grey) * saturation));
            g = clamp(Math.round(grey + (g - grey) * saturation));
            b = clamp(Math.round(grey + (b - grey) * saturation));
            r += (((overlay >> 16) & 0xff) - r) * oa / 255;
            g += (((overlay >> 8) & 0xff) - g) * oa / 255;
            b += ((overlay & 0xff) - b) * oa / 255;
            px[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
