package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

/**
 * A mutable key/value pair, e.g. a folder path and the names of its files.
 */
public class MapEntry<K, V> {
    K key;
    V value;

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
