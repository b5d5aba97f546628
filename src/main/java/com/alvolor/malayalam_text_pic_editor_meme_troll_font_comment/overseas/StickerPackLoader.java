package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas;

import android.content.Context;

import java.util.ArrayList;

public class StickerPackLoader {

    /**
     * Returns a copy of the packs the content provider serves, so callers may clear or change
     * their list without touching the provider's.
     */
    public static ArrayList<StickerPack> fetchStickerPacks(Context context) {
        return new ArrayList<>(StickerContentProvider.getSharedInstance().getStickerPackList());
    }
}
