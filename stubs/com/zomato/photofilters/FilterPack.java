// Small working replacement for PhotoFilters' FilterPack (com.zomato.photofilters), which the registry does not serve: named filters from a parameter table.
package com.zomato.photofilters;

import android.content.Context;

import com.zomato.photofilters.imageprocessors.Filter;

public class FilterPack {
    // brightness, contrast %, saturation %, overlay ARGB, curve black, red mid, green mid, blue mid, white
    private static final int[][] TABLE = {
        {-10, 120, 90, 0x00000000, 10, 120, 125, 140, 245},  // 0 star lit: dark, punchy, blue shadows
        {5, 105, 85, 0x301E5AFF, 0, 118, 128, 150, 255},     // 1 blue mess: blue wash
        {10, 115, 140, 0x20FF6060, 0, 140, 125, 120, 255},   // 2 awe struck vibe: vivid and warm
        {0, 100, 110, 0x2896FF32, 0, 120, 145, 115, 255},    // 3 lime stutter: lime tint
        {-20, 110, 70, 0x28502878, 15, 130, 118, 138, 230},  // 4 night whisper: dim, purple
        {5, 125, 125, 0x1400A0FF, 0, 125, 130, 138, 255},    // 5 clarendon: contrast, cool
        {0, 90, 40, 0x30A07850, 30, 140, 128, 105, 235},     // 6 old man: faded sepia
        {0, 110, 110, 0x28FF5028, 0, 145, 120, 105, 255},    // 7 mars: red-orange
        {15, 95, 105, 0x20FFC878, 20, 138, 132, 120, 255},   // 8 rise: warm glow
        {12, 90, 95, 0x20FFB4C8, 15, 138, 128, 135, 250},    // 9 april: soft pink
        {-5, 115, 120, 0x2000783C, 0, 118, 140, 122, 245},   // 10 amazon: deep green
        {5, 100, 90, 0x1878C8FF, 20, 122, 130, 140, 245},    // 11 haan: cool, faded
        {0, 110, 0, 0x00000000, 0, 128, 128, 128, 255},      // 12 adele: black and white
        {0, 130, 20, 0x14305078, 0, 124, 128, 136, 255},     // 13 cruz: hard, near mono
        {-5, 120, 55, 0x18283C64, 10, 122, 128, 138, 240},   // 14 metropolis: steel blue
        {5, 105, 80, 0x18FF3C3C, 10, 138, 125, 125, 250},    // 15 audrey: soft red
    };

    /**
     * These are fixed table values and the context is never used, whereas the library's pack
     * builds each filter from its own curve and overlay sub-filters.
     */
    private static Filter get(int i) {
        int[] t = TABLE[i];
        return new Filter(t[0], t[1], t[2], t[3], new int[] {t[4], t[5], t[6], t[7], t[8]});
    }

    public static Filter getStarLitFilter(Context context) {
        return get(0);
    }

    public static Filter getBlueMessFilter(Context context) {
        return get(1);
    }

    public static Filter getAweStruckVibeFilter(Context context) {
        return get(2);
    }

    public static Filter getLimeStutterFilter(Context context) {
        return get(3);
    }

    public static Filter getNightWhisperFilter(Context context) {
        return get(4);
    }

    public static Filter getClarendon(Context context) {
        return get(5);
    }

    public static Filter getOldManFilter(Context context) {
        return get(6);
    }

    public static Filter getMarsFilter(Context context) {
        return get(7);
    }

    public static Filter getRiseFilter(Context context) {
        return get(8);
    }

    public static Filter getAprilFilter(Context context) {
        return get(9);
    }

    public static Filter getAmazonFilter(Context context) {
        return get(10);
    }

    public static Filter getHaanFilter(Context context) {
        return get(11);
    }

    public static Filter getAdeleFilter(Context context) {
        return get(12);
    }

    public static Filter getCruzFilter(Context context) {
        return get(13);
    }

    public static Filter getMetropolis(Context context) {
        return get(14);
    }

    public static Filter getAudreyFilter(Context context) {
        return get(15);
    }
}
