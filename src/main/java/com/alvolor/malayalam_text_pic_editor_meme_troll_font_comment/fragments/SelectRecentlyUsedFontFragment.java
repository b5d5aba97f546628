/*
 * Shows a grid of the recently used fonts for one language, where each cell draws a sample text in
 * its own font, and passes the tapped font to a listener. newInstance stores the language and the
 * two sample texts both in fields and in the arguments Bundle. onCreateView first restores those
 * values, then inflates the layout and builds the grid, so the adapter always sees them filled in.
 * The nested adapter reads the recent-font list from CustomFontsManager once, when it is built,
 * and keeps one inflated cell per font id.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectRecentlyUsedFontFragment extends FbbFragment {


    /**
     * Not put into the arguments Bundle, unlike the three fields below, so newInstance and
     * restoreFromArguments are its only sources.
     */
    SelectRecentlyUsedFontFragmentListener parentListener;

    GridView gvRecentlyUsedFonts;
    CustomFontLanguage customFontLanguage;
    /**
     * The adapter shows this text for fonts that support Unicode and the ASCII text below for
     * every other font.
     */
    String displayTextInUnicode;
    String displayTextInAscii;

    /**
     * Bundle keys written by newInstance and read back by restoreFromArguments, so both sides must
     * use the same constant.
     */
    private static final String ARG_FONT_LANGUAGE = "font_language";
    private static final String ARG_DISPLAY_TEXT_UNICODE = "display_text_unicode";
    private static final String ARG_DISPLAY_TEXT_ASCII = "display_text_ascii";

    public interface SelectRecentlyUsedFontFragmentListener {
        void onRecentlyUsedFontSelected(CustomFont customFont);
        void onRecentlyUsedFontCancelled();
    }

    public SelectRecentlyUsedFontFragment() {
        // Required empty public constructor
    }

    /**
     * The fields are set directly so the instance works at once, and they are also copied into the
     * Bundle so a fragment re-created through the empty constructor can rebuild them.
     */
    public static SelectRecentlyUsedFontFragment newInstance(
            CustomFontLanguage customFontLanguage,
            String displayTextInUnicode,
            String displayTextInAscii,
            SelectRecentlyUsedFontFragmentListener listener) {
        SelectRecentlyUsedFontFragment fragment = new SelectRecentlyUsedFontFragment();
        fragment.parentListener = listener;
        fragment.customFontLanguage = customFontLanguage;
        fragment.displayTextInUnicode = displayTextInUnicode;
        fragment.displayTextInAscii = displayTextInAscii;

        Bundle args = new Bundle();
        // putSerializable accepts only a Serializable, so CustomFontLanguage must stay
        // Serializable for this line and the cast in restoreFromArguments to work.
        args.putSerializable(ARG_FONT_LANGUAGE, customFontLanguage);
        args.putString(ARG_DISPLAY_TEXT_UNICODE, displayTextInUnicode);
        args.putString(ARG_DISPLAY_TEXT_ASCII, displayTextInAscii);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments the fields keep their current values. The listener is taken from the
     * parent fragment only when it is still null and only when that parent implements the
     * interface; otherwise it stays null.
     */
    private void restoreFromArguments() {
        Bundle args = getArguments();
        if (args != null) {
            customFontLanguage = (CustomFontLanguage) args.getSerializable(ARG_FONT_LANGUAGE);
            displayTextInUnicode = args.getString(ARG_DISPLAY_TEXT_UNICODE);
            displayTextInAscii = args.getString(ARG_DISPLAY_TEXT_ASCII);
        }
        if (parentListener == null) {
            if (getParentFragment() instanceof SelectRecentlyUsedFontFragmentListener) {
                parentListener = (SelectRecentlyUsedFontFragmentListener) getParentFragment();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before initialize, because the adapter built there reads customFontLanguage
        // and both display texts.
        restoreFromArguments();
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_recently_used_font, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        initializeFontsGridView();
    }

    private void initializeFontsGridView() {
        gvRecentlyUsedFonts = (GridView) rootView.findViewById(R.id.gvRecentlyUsedFonts);
        // The adapter loads the recent fonts in its constructor, so the grid shows the list as it
        // stood when this view was created.
        final CustomFontFamiliesAdapter customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(), displayTextInUnicode, displayTextInAscii, customFontLanguage);
        gvRecentlyUsedFonts.setAdapter(customFontFamiliesAdapter);
        gvRecentlyUsedFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                CustomFont customFont = (CustomFont) customFontFamiliesAdapter.getItem(i);
                // parentListener is set through newInstance; a fragment recreated by the system
                // takes it back from the parent fragment in restoreFromArguments.
                parentListener.onRecentlyUsedFontSelected(customFont);
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment; everything it needs comes in through the
     * constructor.
     */
    static class CustomFontFamiliesAdapter extends BaseAdapter {

        Context context;
        LayoutInflater layoutInflater;
        String displayTextInUnicode;
        String displayTextInAscii;
        CustomFontLanguage customFontLanguage;
        ArrayList<CustomFont> customFonts;
        /**
         * Keyed by font id: each font's cell is inflated once and handed back on later calls, and
         * convertView is not used.
         */
        HashMap<String, View> viewsCache;

        public CustomFontFamiliesAdapter(Context context,
                                         String displayTextInUnicode,
                                         String displayTextInAscii,
                                         CustomFontLanguage customFontLanguage) {
            this.context = context;
            this.displayTextInUnicode = displayTextInUnicode;
            this.displayTextInAscii = displayTextInAscii;
            this.customFontLanguage = customFontLanguage;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
            CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(context, customFontLanguage);
            customFonts = customFontsManager.getRecentlyUsedCustomFonts();
        }

        @Override
        public int getCount() {
            return this.customFonts.size();
        }

        @Override
        public Object getItem(int i) {
            return this.customFonts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CustomFont customFont = this.customFonts.get(position);
            // On a cache hit the very same View object is returned, so two list entries with the
            // same id share one cell.
            if (!viewsCache.containsKey(customFont.getId())) {
                View rootView = layoutInflater.inflate(R.layout.item_tv_select_font_family,
                        parent, false);
                TextView tvDisplayText = (TextView) rootView.findViewById(R.id.tvDisplayText);
                TextView tvFontFamilyName = (TextView) rootView.findViewById(R.id.tvFontFamilyName);
                tvFontFamilyName.setText(customFont.getFontFamily());
                // The Unicode logo is only made visible for Malayalam fonts that support Unicode;
                // in every other case it keeps whatever visibility the layout gives it.
                if (customFontLanguage == CustomFontLanguage.MALAYALAM && customFont.isUnicodeSupported()) {
                    rootView.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                }
                if (customFont.isLocal()) {
                    rootView.findViewById(R.id.imgLocalFontIndicator).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.imgLocalFontIndicator).setVisibility(View.GONE);
                }
                // Chooses the sample text. For an upper-case-only Unicode font, a display text of
                // "abc" is shown as "ABC"; fonts without Unicode support always get the ASCII
                // text.
                if (customFont.isUnicodeSupported()) {
                    FbbUtils.log("Setting u value for " + customFont.getFontFamily() + " - " + "(" + displayTextInUnicode + ")");
                    if (customFont.isUpperCaseOnly()) {
                        // A fixed English locale keeps the upper-casing the same whatever the
                        // device locale is.
                        tvDisplayText.setText(displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
                    } else {
                        tvDisplayText.setText(displayTextInUnicode);
                    }
                } else {
                    FbbUtils.log("Setting a value for " + customFont.getFontFamily() + " - " + "(" + displayTextInAscii + ")");
                    tvDisplayText.setText(displayTextInAscii);
                }
                Typeface customFontTypeFace = customFont.getTypeface(context);
                tvDisplayText.setTypeface(customFontTypeFace);
                viewsCache.put(customFont.getId(), rootView);
                return rootView;
            } else {
                return viewsCache.get(customFont.getId());
            }
        }
    }

}
