package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4922;
  public static final String VERSION_NAME = "4.922";
  public static final String CONTENT_PROVIDER_AUTHORITY = "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.stickercontentprovider";
  public static final String TEMPLATE_FILE_EXTENSION = "mtmtem";
  public static final String TEMPLATE_FILE_MIME_TYPE = "application/vnd.mtmtem";
}
