/*
 * Shows a single glyph from a picture font, such as an emoticon, arrow or bubble set, as a text
 * layer whose glyph family is a CharacterLayerType. The type selects a CustomFontLanguage whose
 * default font renders the glyph. The type is set at construction, restored from a template's
 * characterLayerType key and written back by toJsonObject. The view wraps its content and the edge
 * resize handles stay hidden. Scaling goes through doResizeByDelta, which steps the text size by 3
 * dp within 40 to 200 dp. A panel button opens SelectCharacterFragment, and the choice made there
 * replaces the type, font and text together.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectCharacterFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CharacterLayer extends TextLayer {

    /**
     * Scales by text size rather than view bounds, and the larger drag axis decides the direction.
     * From 90 dp, dx=5 and dy=2 give 93, while dx=-4 and dy=1 give 87. A dominant delta between -1
     * and 1 leaves 90 unchanged. When |dx| equals |dy|, dy decides.
     */
    @Override
    protected void doResizeByDelta(int dx, int dy) {
        float newTextSizeInDp = this.textSize;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 1) {
                newTextSizeInDp += 3;
            } else if (dx < -1) {
                newTextSizeInDp -= 3;
            }
        } else {
            if (dy > 1) {
                newTextSizeInDp += 3;
            } else if (dy < -1) {
                newTextSizeInDp -= 3;
            }
        }

        // Clamp to getMinTextSizeInDp and getMaxTextSizeInDp, which are 40 and 200 dp here. For
        // example, 199 + 3 = 202 is cut back to 200.
        if (newTextSizeInDp < getMinTextSizeInDp()) {
            newTextSizeInDp = getMinTextSizeInDp();
        } else if (newTextSizeInDp > getMaxTextSizeInDp()) {
            newTextSizeInDp = getMaxTextSizeInDp();
        }

        // The field keeps an int-truncated copy, while the view receives the unrounded value in
        // dp.
        this.textSize = (int)newTextSizeInDp;
        elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newTextSizeInDp);

        updateSizeReferenceFromElementView();
    }


    /**
     * Picture-font families. Each constant maps to the CustomFontLanguage constant with the same
     * name.
     */
    public enum CharacterLayerType{
        ANIMAL,ANONYMOUS,ARROW,BUBBLE,EMOTICON,GENERAL,HUMAN,MEME,SIGN,SKULL,VALENTINE;

        /**
         * The constants are already upper case, so this returns the same text as name(), which
         * from() accepts.
         */
        public String toString(){
            return name().toUpperCase();
        }

        /**
         * Case-insensitive lookup: "emoticon" and "EMOTICON" both give EMOTICON, and any unknown
         * name returns null.
         */
        public static CharacterLayerType from(String type){
            switch (type.toUpperCase()){
                case "ANIMAL" : return ANIMAL;
                case "ANONYMOUS" : return ANONYMOUS;
                case "ARROW" : return ARROW;
                case "BUBBLE" : return BUBBLE;
                case "EMOTICON" : return EMOTICON;
                case "GENERAL" : return GENERAL;
                case "HUMAN" : return HUMAN;
                case "MEME" : return MEME;
                case "SIGN" : return SIGN;
                case "SKULL" : return SKULL;
                case "VALENTINE" : return VALENTINE;
            }
            return null;
        }
        public CustomFontLanguage getCustomFontLanguage(){
            switch (this){
                case ANIMAL : return CustomFontLanguage.ANIMAL;
                case ANONYMOUS : return CustomFontLanguage.ANONYMOUS;
                case ARROW : return CustomFontLanguage.ARROW;
                case BUBBLE : return CustomFontLanguage.BUBBLE;
                case EMOTICON : return CustomFontLanguage.EMOTICON;
                case GENERAL : return CustomFontLanguage.GENERAL;
                case HUMAN : return CustomFontLanguage.HUMAN;
                case MEME : return CustomFontLanguage.MEME;
                case SIGN : return CustomFontLanguage.SIGN;
                case SKULL : return CustomFontLanguage.SKULL;
                case VALENTINE : return CustomFontLanguage.VALENTINE;
            }
            return null;
        }
    }

    /**
     * Text-size bounds in dp, returned by getMinTextSizeInDp and getMaxTextSizeInDp below.
     */
    public static final int MAX_CHARACTER_TEXT_SIZE_IN_DP = 200;
    public static final int MIN_CHARACTER_TEXT_SIZE_IN_DP = 40;
    public static final int DEFAULT_CHARACTER_TEXT_SIZE_IN_DP = 90;

    /**
     * Button inflated by initializeButtonPanelControls_ChooseCharacterButton; a tap on it opens
     * the character chooser.
     */
    protected View imgButtonPanelChooseCharacterButton;

    /**
     * Glyph family that decides which font language supplies customFont. It is saved under
     * characterLayerType.
     */
    CharacterLayerType characterLayerType;


    @Override
    protected int getMinTextSizeInDp(){
        return MIN_CHARACTER_TEXT_SIZE_IN_DP;
    }

    @Override
    protected int getMaxTextSizeInDp(){
        return MAX_CHARACTER_TEXT_SIZE_IN_DP;
    }

    /**
     * Adds the chooser button and hides the change-text and text-preset buttons, so the glyph is
     * changed through the chooser.
     */
    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        initializeButtonPanelControls_ChooseCharacterButton();
        llButtonPanelChangeTextButton.setVisibility(View.GONE);
        llButtonPanelTextPresetsButton.setVisibility(View.GONE);
    }


    /**
     * Re-enables duplication, whereas background frame layers hide it.
     */
    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    protected void initializeButtonPanelControls_ChooseCharacterButton() {
        // Inflated without a parent, then inserted at index 1 of the panel, directly after its
        // first existing control.
        imgButtonPanelChooseCharacterButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_select_character_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelChooseCharacterButton, 1);

        imgButtonPanelChooseCharacterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCharacterChooserDialog();
            }
        });
    }

    /**
     * Opens the chooser preselected with the current type and the first char of
     * textContentInUnicode. The text must be non-empty, or charAt(0) throws.
     */
    private void showCharacterChooserDialog() {
        SelectCharacterFragment.newInstance(this.characterLayerType, textContentInUnicode.charAt(0), new SelectCharacterFragment.SelectCharacterFragmentListener() {
            @Override
            public void onCharacterSelected(CharacterLayerType selectedType, Character selectedCharacter) {
                // The type is set first because the font is looked up from it. Text content, view
                // text and typeface are then all taken from the same selection.
                CharacterLayer.this.characterLayerType = selectedType;
                CharacterLayer.this.customFont = CustomFontsManager.getSharedInstance(context, selectedType.getCustomFontLanguage()).getDefaultCustomFont();
                setTextContent(selectedCharacter+"", selectedCharacter+"");
                elementView.setText(""+selectedCharacter);
                elementView.setTypeface(CharacterLayer.this.customFont.getTypeface(context));
            }

            // Cancelling keeps the current type, font and glyph.
            @Override
            public void onCharacterCancelled() {

            }
        }).show(editor.parentActivity.getSupportFragmentManager(), "fragment_select_character");
    }

    /**
     * Hides the full width/height option, since the view wraps its glyph instead.
     */
    protected void initializeButtonPanelControls_CommonOptionItems() {
        super.initializeButtonPanelControls_CommonOptionItems();
        llLayerCommonOptionUseFullWidthOrHeight.setVisibility(View.GONE);
        llLayerCommonOptionUseFullWidthOrHeight.setVisibility(View.GONE);
    }

    /**
     * WRAP_CONTENT on both axes lets the view follow the glyph's measured size as the text size
     * changes.
     */
    @Override
    protected void initializeInlineControls() {
        super.initializeInlineControls();

        elementViewLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        elementViewLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        getElementView().setLayoutParams(elementViewLayoutParams);
    }

    /**
     * The four edge resize handles stay hidden whether inline buttons are shown or hidden, so
     * scaling goes through the text size.
     */
    @Override
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
        imgInlineResizeHeightButton_Top.setVisibility(View.GONE);
        imgInlineResizeWidthButton_Left.setVisibility(View.GONE);
    }

    @Override
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
        imgInlineResizeHeightButton_Top.setVisibility(View.GONE);
        imgInlineResizeWidthButton_Left.setVisibility(View.GONE);
    }


    protected void initializeButtonPanelControls_TextOptionItems(){
        super.initializeButtonPanelControls_TextOptionItems();
    }

    protected void initializeButtonPanelControls_AdvancedTextOptionItems() {
        super.initializeButtonPanelControls_AdvancedTextOptionItems();
    }


    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if(!super.parseTemplateConfiguration()){
            return false;
        }
        // A template that has characterLayerType switches to that type's default font. Without the
        // key, the font the parent parsed is kept.
        if(templateConfiguration.has("characterLayerType")){
            this.characterLayerType = CharacterLayerType.from(templateConfiguration.getString("characterLayerType"));
            this.customFont = CustomFontsManager.getSharedInstance(context, this.characterLayerType.getCustomFontLanguage()).getDefaultCustomFont();

        }

        // Layout params are set to WRAP_CONTENT again after the parent's parse, so the final view
        // size follows the glyph.
        elementViewLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        elementViewLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        getElementView().setLayoutParams(elementViewLayoutParams);

        return true;
    }


    @Override
    protected JSONObject toJsonObject() throws JSONException{
        JSONObject layerConfiguration = super.toJsonObject();
        // The enum is stored as is. org.json writes it through toString, which gives the
        // upper-case name that CharacterLayerType.from maps back.
        layerConfiguration.put("characterLayerType", characterLayerType);
        return layerConfiguration;
    }



    /**
     * The font is resolved from characterLayerType before super, and the same string is passed as
     * both text arguments. characterLayerType is assigned only after super returns, so it is null
     * while the parent constructor runs.
     */
    public CharacterLayer(Editor editor, String defaultTextContent, int left, int top, CharacterLayerType characterLayerType, SimpleLayerCallbacks callbacks) {
        super(editor, defaultTextContent, defaultTextContent, left, top, CustomFontsManager.getSharedInstance(editor.context, characterLayerType.getCustomFontLanguage()).getDefaultCustomFont(), callbacks);
        this.characterLayerType = characterLayerType;
    }

    public CharacterLayer(Editor editor, JSONObject layerConfiguration, JSONObject templateConfiguration, SimpleLayerCallbacks callbacks) throws JSONException {
        super(editor, layerConfiguration, templateConfiguration, callbacks);
    }

}
