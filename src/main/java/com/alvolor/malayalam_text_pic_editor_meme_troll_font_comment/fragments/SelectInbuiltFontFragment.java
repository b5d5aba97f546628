/*
 * Shows a two-column grid of the in-built fonts for one language and reports the tapped font to a
 * listener. newInstance stores the language and the two sample texts both in fields and in the
 * arguments bundle. onCreateView then restores those values from the bundle, builds the grid and
 * fills it, in that order, so a fragment recreated through the empty constructor still has its
 * data. The listener cannot go in the bundle, so it comes from newInstance or else from a parent
 * fragment that implements the interface.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

/**
 * Lists the fonts that ship with the app for one language, rendering sample text in each font.
 */
public class SelectInbuiltFontFragment extends FbbFragment {

    SelectInbuiltFontFragmentListener parentListener;

    GridView gvInbuiltFonts;
    CustomFontLanguage customFontLanguage;
    String displayTextInUnicode;
    String displayTextInAscii;

    private static final String ARG_FONT_LANGUAGE = "font_language";
    private static final String ARG_DISPLAY_TEXT_UNICODE = "display_text_unicode";
    private static final String ARG_DISPLAY_TEXT_ASCII = "display_text_ascii";

    /**
     * Callbacks to the host; the grid's item click calls onInbuiltFontSelected with the tapped
     * font.
     */
    public interface SelectInbuiltFontFragmentListener {
        void onInbuiltFontSelected(CustomFont customFont);

        void onInbuiltFontCancelled();
    }

    /**
     * The system recreates fragments through this constructor, which is why newInstance also
     * writes each value into the arguments bundle.
     */
    public SelectInbuiltFontFragment() {
        // Required empty public constructor
    }

    public static SelectInbuiltFontFragment newInstance(
            CustomFontLanguage customFontLanguage,
            String displayTextInUnicode,
            String displayTextInAscii,
            SelectInbuiltFontFragmentListener listener) {
        SelectInbuiltFontFragment fragment = new SelectInbuiltFontFragment();
        fragment.parentListener = listener;
        fragment.customFontLanguage = customFontLanguage;
        fragment.displayTextInUnicode = displayTextInUnicode;
        fragment.displayTextInAscii = displayTextInAscii;

        // The language is stored as a Serializable so restoreFromArguments can cast it back; the
        // listener is kept only in the field.
        Bundle args = new Bundle();
        args.putSerializable(ARG_FONT_LANGUAGE, customFontLanguage);
        args.putString(ARG_DISPLAY_TEXT_UNICODE, displayTextInUnicode);
        args.putString(ARG_DISPLAY_TEXT_ASCII, displayTextInAscii);
        fragment.setArguments(args);
        return fragment;
    }

    private void restoreFromArguments() {
        Bundle args = getArguments();
        // With no arguments, the fields keep whatever newInstance set, or stay null.
        if (args != null) {
            customFontLanguage = (CustomFontLanguage) args.getSerializable(ARG_FONT_LANGUAGE);
            displayTextInUnicode = args.getString(ARG_DISPLAY_TEXT_UNICODE);
            displayTextInAscii = args.getString(ARG_DISPLAY_TEXT_ASCII);
        }
        // The parent fragment is used only when no listener was passed in, so a listener given to
        // newInstance takes precedence.
        if (parentListener == null) {
            if (getParentFragment() instanceof SelectInbuiltFontFragmentListener) {
                parentListener = (SelectInbuiltFontFragmentListener) getParentFragment();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before initialize, which reads the language and both sample texts to build the
        // adapter.
        restoreFromArguments();
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        gvInbuiltFonts = new GridView(inflater.getContext());
        // The grid is created in code and is the whole view of this fragment.
        gvInbuiltFonts.setNumColumns(2);
        rootView = gvInbuiltFonts;
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    /**
     * Reuses the font tile adapter of the recent fonts tab, swapping its list for the in-built
     * fonts.
     */
    @Override
    protected void initializeVariables() {
        final SelectRecentlyUsedFontFragment.CustomFontFamiliesAdapter customFontFamiliesAdapter = new SelectRecentlyUsedFontFragment.CustomFontFamiliesAdapter(getActivity(), displayTextInUnicode, displayTextInAscii, customFontLanguage);
        // The list field is assigned before setAdapter, so the grid's first count already reads
        // the in-built fonts of this language.
        customFontFamiliesAdapter.customFonts = CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage).getInbuiltCustomFonts();
        gvInbuiltFonts.setAdapter(customFontFamiliesAdapter);
        gvInbuiltFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Casts the adapter item to CustomFont; parentListener must be set by now, either
                // by newInstance or by a parent fragment.
                parentListener.onInbuiltFontSelected((CustomFont) customFontFamiliesAdapter.getItem(position));
            }
        });
    }
}
