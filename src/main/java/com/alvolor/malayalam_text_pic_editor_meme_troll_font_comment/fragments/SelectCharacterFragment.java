/*
 * Shows a full-screen dialog with no title bar for picking one character from the default custom
 * font of a chosen character layer type. A spinner lists every CharacterLayerType, and picking one
 * loads that type's default font. It then refills the shared supportedCharacters list in place and
 * has the grid adapter, which holds that same list, redraw in the new typeface. Tapping a grid
 * cell reports the current layer type and that character to the parent listener and closes the
 * dialog. newInstance stores the starting type, character and listener in plain fields rather than
 * in fragment arguments.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.CharacterLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCharacterFragment extends FbbDialogFragment {

    SelectCharacterFragmentListener parentListener;
    List<CharacterLayer.CharacterLayerType> characterLayerTypes;
    Spinner spSelectedCharacterLayerType;
    ArrayAdapter<CharacterLayer.CharacterLayerType> characterLayerTypeArrayAdapter;
    CharacterLayer.CharacterLayerType selectedCharacterLayerType;
    /**
     * Character to highlight and scroll to; null means none.
     */
    Character selectedCharacter;
    CustomFont customFont;
    /**
     * Shared by reference with customFontTextAdapter; it is cleared and refilled rather than
     * replaced, so the adapter always reads the current contents.
     */
    List<Character> supportedCharacters;
    GridView gvItems;
    CustomFontTextAdapter customFontTextAdapter;

    public SelectCharacterFragment() {
    }

    public static SelectCharacterFragment newInstance(CharacterLayer.CharacterLayerType selectedCharacterLayerType, Character selectedCharacter, SelectCharacterFragmentListener parentListener) {
        SelectCharacterFragment fragment = new SelectCharacterFragment();
        fragment.parentListener = parentListener;
        fragment.selectedCharacterLayerType = selectedCharacterLayerType;
        fragment.selectedCharacter = selectedCharacter;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_character, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Order matters: supportedCharacters must exist before the grid adapter takes it, and the
        // grid adapter must exist before a spinner selection reaches
        // setSelectedCharacterLayerType, which calls into it.
        initializeVariables();
        initializeCharacterLayerTypesSpinner();
        initializeMemeGridView();

        // Select the incoming type in the spinner, falling back to the third entry of values()
        // when it is null or not found; the spinner reports the selection through onItemSelected,
        // which loads the matching font.
        int selectedCharacterLayerTypeIndex = characterLayerTypes.indexOf(selectedCharacterLayerType);
        if (selectedCharacterLayerTypeIndex != -1) {
            spSelectedCharacterLayerType.setSelection(selectedCharacterLayerTypeIndex);
        }
        else {
            spSelectedCharacterLayerType.setSelection(2);
        }

    }

    @Override
    protected void initializeVariables() {
        supportedCharacters = new ArrayList<>();
    }

    protected void initializeCharacterLayerTypesSpinner() {
        spSelectedCharacterLayerType = rootView.findViewById(R.id.spSelectedCharacterLayerType);

        // Arrays.asList keeps enum declaration order, so spinner positions match the indexes of
        // values().
        characterLayerTypes = Arrays.asList(CharacterLayer.CharacterLayerType.values());
        // Both the drop-down rows and the collapsed spinner view inflate a fresh row showing the
        // constant's name(); convertView is not reused.
        characterLayerTypeArrayAdapter = new ArrayAdapter<CharacterLayer.CharacterLayerType>(getActivity(), 0, characterLayerTypes) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                CharacterLayer.CharacterLayerType characterLayerType = characterLayerTypes.get(position);

                View view = getActivity().getLayoutInflater().inflate(R.layout.item_character_layer_type, parent, false);
                TextView textView = view.findViewById(R.id.textView);
                textView.setText(characterLayerType.name());

                return view;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                CharacterLayer.CharacterLayerType characterLayerType = characterLayerTypes.get(position);

                View view = getActivity().getLayoutInflater().inflate(R.layout.item_character_layer_type, parent, false);
                TextView textView = view.findViewById(R.id.textView);
                textView.setText(characterLayerType.name());

                return view;
            }
        };

        spSelectedCharacterLayerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSelectedCharacterLayerType(characterLayerTypes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spSelectedCharacterLayerType.setAdapter(characterLayerTypeArrayAdapter);
    }

    /**
     * Loads the default font for the type's language, copies its supported characters into
     * supportedCharacters and redraws the grid. It uses customFontTextAdapter and gvItems, so it
     * can only run after initializeMemeGridView.
     */
    public void setSelectedCharacterLayerType(CharacterLayer.CharacterLayerType characterLayerType) {
        selectedCharacterLayerType = characterLayerType;

        customFont = CustomFontsManager.getSharedInstance(getActivity(), selectedCharacterLayerType.getCustomFontLanguage()).getDefaultCustomFont();
        supportedCharacters.clear();
        // Each char is boxed to Character so that indexOf below can compare it with
        // selectedCharacter through equals.
        for (char supportedCharacter : customFont.getSupportedCharacters()) {
            supportedCharacters.add(supportedCharacter);
        }

        customFontTextAdapter.setCustomFont(customFont);
        customFontTextAdapter.notifyDataSetChanged();

        // The selected character may be missing from the new font; indexOf then gives -1 and the
        // grid does not scroll.
        if (selectedCharacter != null) {
            int selectedCharacterIndex = supportedCharacters.indexOf(selectedCharacter);
            if (selectedCharacterIndex != -1) {
                gvItems.smoothScrollToPosition(selectedCharacterIndex);
            }
        }
    }

    private void initializeMemeGridView() {
        gvItems = rootView.findViewById(R.id.gvItems);

        // The adapter holds the same list object that setSelectedCharacterLayerType refills, and
        // it starts with no font, so cells use the default typeface until setCustomFont is called.
        customFontTextAdapter = new CustomFontTextAdapter(getActivity(), supportedCharacters, selectedCharacter);
        gvItems.setAdapter(customFontTextAdapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast is needed because getItem returns Object; the reported type is
                // whichever one the spinner last selected.
                parentListener.onCharacterSelected(selectedCharacterLayerType, (Character) customFontTextAdapter.getItem(position));
                dismiss();
            }
        });

        if (selectedCharacter != null) {
            int selectedCharacterIndex = supportedCharacters.indexOf(selectedCharacter);

            log("smoothScrollToPosition index  : "+selectedCharacterIndex + " , "+selectedCharacter);

            if (selectedCharacterIndex != -1) {
                gvItems.smoothScrollToPosition(selectedCharacterIndex);
            }
        }
    }

    /**
     * Draws each character as its own TextView in the current font, inflating a new view on every
     * call.
     */
    static class CustomFontTextAdapter extends BaseAdapter {

        Context context;
        List<Character> items;
        LayoutInflater layoutInflater;
        CustomFont customFont;
        Character selectedCharacter;

        public CustomFontTextAdapter(Context context, List<Character> items, Character selectedCharacter) {
            this.context = context;
            this.items = items;
            this.customFont = null;
            this.selectedCharacter = selectedCharacter;
            layoutInflater = LayoutInflater.from(context);
        }

        /**
         * Takes effect only on the next redraw, which is why the caller follows it with
         * notifyDataSetChanged.
         */
        public void setCustomFont(CustomFont customFont) {
            this.customFont = customFont;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Character item = (Character) getItem(position);

            TextView textView = (TextView) layoutInflater.inflate(R.layout.item_tv_select_meme, parent, false);
            // Appending an empty string turns the Character into its one-character text.
            textView.setText(item + "");

            // Without a font the cell keeps the layout's typeface, and the null font is logged
            // instead.
            if (customFont != null) {
                Typeface selectedTypeface = customFont.getTypeface(context);
                textView.setTypeface(selectedTypeface);
            }
            else {
                FbbUtils.log("CustomFont is null   -- "+customFont+"  -- "+selectedCharacter);
            }

            // Only cells equal to selectedCharacter get the overlay colour; a null
            // selectedCharacter tints none.
            if ((selectedCharacter != null) && item.equals(selectedCharacter)) {
                textView.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }

            return textView;
        }

    }

    /**
     * Callback to the host; this class calls only onCharacterSelected.
     */
    public static interface SelectCharacterFragmentListener {
        void onCharacterSelected(CharacterLayer.CharacterLayerType characterLayerType, Character selectedCharacter);
        void onCharacterCancelled();
    }
}
