/*
 * Shows the fonts downloaded for one language in a grid, with each cell rendering sample text in
 * its font next to the family name and a delete button. The language and the two sample texts
 * travel in the fragment arguments and are restored in onCreateView before the grid is built. The
 * listener comes from newInstance or, failing that, from a parent fragment that implements it.
 * Tapping a cell reports the font to the listener, while the delete button removes the font
 * through the fonts manager and reloads the adapter. The get-more-fonts row appears only when a
 * connection exists at creation.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectDownloadedFontFragment extends FbbFragment {


    public interface SelectDownloadedFontFragmentListener {
        void onDownloadedFontSelected(CustomFont selectedFont);
        void onGetMoreFontsClicked();
    }

    GridView gvFonts;

    SelectDownloadedFontFragmentListener parentListener;

    CustomFontFamiliesAdapter customFontFamiliesAdapter;

    CustomFontLanguage customFontLanguage;
    String displayTextInUnicode;
    String displayTextInAscii;

    private static final String ARG_FONT_LANGUAGE = "font_language";
    private static final String ARG_DISPLAY_TEXT_UNICODE = "display_text_unicode";
    private static final String ARG_DISPLAY_TEXT_ASCII = "display_text_ascii";



    public SelectDownloadedFontFragment() {
    }

    /**
     * Sets the fields directly and also writes them to the arguments, so they come back after the
     * system recreates the fragment; the listener is not in the arguments.
     */
    public static SelectDownloadedFontFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectDownloadedFontFragmentListener parentListener) {
        SelectDownloadedFontFragment fragment = new SelectDownloadedFontFragment();
        fragment.parentListener = parentListener;

        fragment.customFontLanguage = customFontLanguage;
        fragment.displayTextInUnicode = displayTextInUnicode;
        fragment.displayTextInAscii = displayTextInAscii;

        Bundle args = new Bundle();
        args.putSerializable(ARG_FONT_LANGUAGE, customFontLanguage);
        args.putString(ARG_DISPLAY_TEXT_UNICODE, displayTextInUnicode);
        args.putString(ARG_DISPLAY_TEXT_ASCII, displayTextInAscii);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before initialize, because the adapter reads the language and both sample texts
     * when it is built. A listener already set by newInstance takes priority over the parent
     * fragment.
     */
    private void restoreFromArguments() {
        Bundle args = getArguments();
        if (args != null) {
            customFontLanguage = (CustomFontLanguage) args.getSerializable(ARG_FONT_LANGUAGE);
            displayTextInUnicode = args.getString(ARG_DISPLAY_TEXT_UNICODE);
            displayTextInAscii = args.getString(ARG_DISPLAY_TEXT_ASCII);
        }
        if (parentListener == null) {
            if (getParentFragment() instanceof SelectDownloadedFontFragmentListener) {
                parentListener = (SelectDownloadedFontFragmentListener) getParentFragment();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        restoreFromArguments();
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_downloaded_font, container, false);
        return rootView;
    }

    protected void initialize() {
        initializeVariables();
        initializeButtons();
    }

    protected void initializeVariables() {
        initializeFontsGridView();
    }

    protected void initializeButtons() {

        // Connectivity is checked once here; the row stays hidden for this view even if a
        // connection appears later.
        if (BasicNetworkType.isConnectedToInternet(getActivity())) {
            rootView.findViewById(R.id.llGetMoreFonts).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentListener.onGetMoreFontsClicked();
                }
            });
        } else {
            rootView.findViewById(R.id.llGetMoreFonts).setVisibility(View.GONE);
        }

    }


    private void initializeFontsGridView() {
        gvFonts = (GridView) rootView.findViewById(R.id.gvDownloadedFonts);

        // This long-click listener is the adapter's delete channel: the adapter calls it from the
        // delete button's click, with the font stored as the view's tag, not from a real long
        // press.
        customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(), displayTextInUnicode, displayTextInAscii, customFontLanguage, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onDeleteCustomFontClicked((CustomFont)view.getTag());
                return true;
            }
        });
        gvFonts.setAdapter(customFontFamiliesAdapter);
        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CustomFont customFontClicked = (CustomFont) customFontFamiliesAdapter.getItem(position);
                parentListener.onDownloadedFontSelected(customFontClicked);
            }
        });

    }

    /**
     * The grid reloads and the toast appears only when the manager reports the font as removed; on
     * false nothing changes.
     */
    private void onDeleteCustomFontClicked(CustomFont customFontToDelete) {

        final CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage);

        log("font deleting : " + customFontToDelete);

        if (customFontsManager.removeDownloadedCustomFont(customFontToDelete)) {
            customFontFamiliesAdapter.reloadCustomFonts(true);
            FbbUtils.showShortToast(getActivity(), "Font Deleted ");
        }
    }


    /**
     * The adapter exists only after onCreateView; before that this call does nothing.
     */
    public void reloadGridView() {
        if (customFontFamiliesAdapter != null) {
            customFontFamiliesAdapter.reloadCustomFonts(true);
        }
    }


    /**
     * Builds each cell once per font ID and then reuses it from viewsCache, ignoring convertView.
     * A cached cell keeps its text, typeface and delete handler until the adapter is discarded,
     * because reloading replaces only the font list.
     */
    static class CustomFontFamiliesAdapter extends BaseAdapter {

        Context context;
        LayoutInflater layoutInflater;

        ArrayList<CustomFont> customFonts;

        HashMap<String, View> viewsCache;

        String displayTextInUnicode;
        String displayTextInAscii;
        CustomFontLanguage customFontLanguage;

        View.OnLongClickListener onDeleteButtonClickedListener;


        public CustomFontFamiliesAdapter(Context context, String displayTextInUnicode, String displayTextInAscii, CustomFontLanguage customFontLanguage, View.OnLongClickListener onDeleteButtonClickedListener) {
            this.context = context;

            this.displayTextInUnicode = displayTextInUnicode;
            this.displayTextInAscii = displayTextInAscii;
            this.customFontLanguage = customFontLanguage;
            this.onDeleteButtonClickedListener = onDeleteButtonClickedListener;

            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<>();

            this.customFonts = new ArrayList<>();
            // Loads without notifying, since no view is attached to the adapter yet.
            reloadCustomFonts(false);

        }


        /**
         * Replaces the list contents with the manager's current downloaded fonts for this
         * language, keeping the same list object.
         */
        public void reloadCustomFonts(boolean notifyDataSetChanged) {
            customFonts.clear();

            // Adding downloaded custom fonts
            customFonts.addAll(CustomFontsManager.getSharedInstance(context, customFontLanguage).getDownloadedCustomFonts());

            if (notifyDataSetChanged) {
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return customFonts.size();
        }

        @Override
        public Object getItem(int position) {
            return customFonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CustomFont customFont = customFonts.get(position);
            View v;
            if (!viewsCache.containsKey(customFont.getId())) {
                v = layoutInflater.inflate(R.layout.item_tv_select_font_family, parent, false);
                final TextView tvDisplayTextView = (TextView) v.findViewById(R.id.tvDisplayText);

                TextView tvFontFamilyName = ((TextView) v.findViewById(R.id.tvFontFamilyName));
                tvFontFamilyName.setText(customFont.getFontFamily());

                // The Unicode logo is toggled only for Malayalam; for other languages it keeps the
                // visibility set in the layout.
                if (customFontLanguage == CustomFontLanguage.MALAYALAM) {
                    if (customFont.isUnicodeSupported()) {
                        v.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    } else {
                        v.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }
                }

                // Unicode-capable fonts show the Unicode sample, uppercased with the English
                // locale for upper-case-only fonts so "abc" shows as "ABC" whatever the device
                // locale; other fonts show the ASCII sample.
                if (customFont.isUnicodeSupported()) {
                    FbbUtils.log("Setting u value for " + customFont.getFontFamily() + " - (" + displayTextInUnicode + ")");
                    if (customFont.isUpperCaseOnly()) {
                        tvDisplayTextView.setText(displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
                    } else {
                        tvDisplayTextView.setText(displayTextInUnicode);
                    }

                } else {
                    FbbUtils.log("Setting a value for " + customFont.getFontFamily() + " - (" + displayTextInAscii + ")");
                    tvDisplayTextView.setText(displayTextInAscii);
                }
                tvDisplayTextView.setTypeface(customFont.getTypeface(context));

                viewsCache.put(customFont.getId(), v);

                final View viewToReturn = v;

                // The delete button sets the font as the cell's tag at click time, so the
                // fragment's handler can tell which font to remove.
                if (customFont.isDownloaded()) {
                    v.findViewById(R.id.imgDeleteDownloadedFontButton).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.imgDeleteDownloadedFontButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewToReturn.setTag(customFont);
                            onDeleteButtonClickedListener.onLongClick(viewToReturn);
                        }
                    });
                } else {
                    v.findViewById(R.id.imgDeleteDownloadedFontButton).setVisibility(View.GONE);
                }

            } else {
                v = viewsCache.get(customFont.getId());
            }


            return v;
        }

    }


}
