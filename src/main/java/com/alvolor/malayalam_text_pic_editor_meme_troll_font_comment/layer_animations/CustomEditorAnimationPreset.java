package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;

/**
 * Keeps the animation and the order the user chose for each layer.
 */
public class CustomEditorAnimationPreset extends EditorAnimationPreset {
    public CustomEditorAnimationPreset(Editor editor) {
        // The null class makes setAnimationToAllLayers() do nothing, and CUSTOM keeps each layer's
        // own index and timing mode.
        super(editor, "Custom", EditorAnimationOrderType.CUSTOM, null);
    }
}
