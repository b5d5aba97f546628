package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * One captured animation frame, kept in memory or saved to a cache file until it is encoded.
 */
public class BitmapForGif {
    public Bitmap bitmap;
    File file;
    long timestamp;

    public BitmapForGif(Bitmap bitmap, long timestamp) {
        this.bitmap = bitmap;
        this.timestamp = timestamp;
    }

    public BitmapForGif(File file, long timestamp) {
        this.file = file;
        this.timestamp = timestamp;
    }

    /**
     * Decodes the cache file at most once. The bitmap stays null if there is no file or decoding
     * fails.
     */
    public void loadBitmapFromFileIfNecessary() {
        if (bitmap == null && file != null) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
    }
}
