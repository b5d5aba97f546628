/*
 * Declares a dialog whose view hook returns null and whose setup hooks do nothing, together with
 * the callback contract through which a host receives either a chosen editor layout preset or an
 * instant template.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Template;

/**
 * Placeholder for the layout and instant template picker; nothing opens it, only its listener is
 * implemented by StartNewEditorFragment.
 */
public class SelectLayoutToInitializeFragment extends FbbDialogFragment {

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup container) {
        return null;
    }

    @Override
    protected void initializeVariables() {
    }

    @Override
    protected void initialize() {
    }

    /**
     * One method reports a layout preset and the other reports an instant template.
     */
    public interface SelectLayoutToInitializeFragmentListener {
        void onLayoutToUseSelected(EditorLayoutPreset editorLayoutPreset);

        void onInstantTemplateItemSelected(Template instantTemplate);
    }
}
