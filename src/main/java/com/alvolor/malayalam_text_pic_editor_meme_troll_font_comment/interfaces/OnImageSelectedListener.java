/*
 * Callback that passes one selected image File to its implementer.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.interfaces;

import java.io.File;

public interface OnImageSelectedListener {
    void onImageSelected(File file);
}
