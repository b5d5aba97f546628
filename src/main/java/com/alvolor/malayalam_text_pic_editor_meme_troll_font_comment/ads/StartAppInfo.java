/*
 * Holds two StartApp identifier strings, the app ID and the account ID, as public constants.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads;

public class StartAppInfo {
    // Start App Info
    public final static String APP_ID = "YOUR_STARTAPP_APP_ID";
    public final static String ACCOUNT_ID = "YOUR_STARTAPP_ACCOUNT_ID";
}
