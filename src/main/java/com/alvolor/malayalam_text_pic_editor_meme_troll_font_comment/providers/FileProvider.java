package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.providers;

/**
 * Gives content URIs for the files the app shares with other apps. It is declared in the manifest
 * under the "<package>.provider" authority, with the shared paths in res/xml/file_provider_paths.xml.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
