package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.content.Context;
import android.content.Intent;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;

/** Test-side access to EditorActivity's package-level entry points, for the tests of the editor package. */
public final class EditorLaunch {
    private EditorLaunch() {
    }

    /** The intent MainActivity builds for a base image (gallery, camera, share). */
    public static Intent withBaseImage(Context context, String imagePath) {
        return EditorActivity.getIntentToStart(context, imagePath);
    }

    /** The intent the Start-New panel builds for a blank layout preset. */
    public static Intent withPreset(Context context, EditorLayoutPreset preset) {
        return EditorActivity.getIntentToStart(context, preset);
    }

    public static Editor editorOf(EditorActivity activity) {
        return activity.editor;
    }
}
