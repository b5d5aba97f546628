/*
 * Holds a hashtag name with every '#' removed and a custom flag.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

public class Hashtag {
    private boolean isCustom;
    private String name;



    public static final int MIN_LENGTH = 2;

    public boolean isCustom() {
        return isCustom;
    }

    public Hashtag(String name, boolean isCustom) {
        if (name.contains("#")) {
            name = name.replace("#", "");
        }
        this.name = name;
        this.isCustom = isCustom;
    }

    public Hashtag(String name) {
        if (name.contains("#")) {
            name = name.replace("#", "");
        }
        this.name = name;
        this.isCustom = false;
    }


    public String getName() {
        return name;
    }

    /**
     * Stores the name as given and does not strip '#'.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Compares underscore forms only, ignoring isCustom. "my tag" equals "my_tag", and so does
        // any object whose toString is that text.
        return toString().equals(o.toString());
    }

    @Override
    public String toString() {
        return name.replace(" ", "_");
    }

    /**
     * Uses the raw name, so "my tag" gives "#my tag".
     */
    public String toHashtagString() {
        return "#" + name;
    }

    public static Hashtag from(String s) {
        if (s.contains("#")) {
            s = s.replace("#", "");
        }
        return new Hashtag(s);
    }
}
