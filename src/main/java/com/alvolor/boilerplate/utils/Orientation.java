/*
 * Two-value orientation enum with case-insensitive parsing from text and derivation from a Size,
 * defaulting to PORTRAIT.
 */
package com.alvolor.boilerplate.utils;

public enum Orientation {
    PORTRAIT, LANDSCAPE;

    @Override
    public String toString() {
        return String.valueOf(this.name()).toUpperCase();
    }

    /**
     * Null or unknown names give PORTRAIT.
     */
    public static Orientation from(String name) {
        if (name == null)
            return PORTRAIT;

        name = name.toUpperCase();
        switch (name) {
            case "PORTRAIT":
                return PORTRAIT;
            case "LANDSCAPE":
                return LANDSCAPE;
        }
        return PORTRAIT;
    }

    /**
     * Height strictly above width is portrait; a square such as 100 x 100 counts as landscape.
     */
    public static Orientation from(Size size) {
        if (size.getHeight() > size.getWidth())
            return PORTRAIT;
        return LANDSCAPE;
    }
}
