/*
 * Declares a class with no fields, methods or supertype beyond Object.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

public class ViewTrendingWorkActivity {
}
