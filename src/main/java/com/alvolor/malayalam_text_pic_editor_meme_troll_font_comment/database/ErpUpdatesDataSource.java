/*
 * Declares an empty class with no fields or methods.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.database;

public class ErpUpdatesDataSource {

}
