/*
 * Presents a full-screen, untitled dialog whose tabs each hold a child font-picker fragment for
 * one source: recently used, in-built, downloaded and, when custom fonts are enabled, local. The
 * pager adapter creates each child once, passing it the language, the two preview texts and this
 * dialog as its listener. A selection in any child is saved to the recent-fonts list of the
 * manager for the current language, forwarded to the parent, and closes the dialog. The back key
 * reports a cancel instead. The language and texts are kept in arguments so a recreated instance
 * can rebuild its children.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

public class SelectFontFamilyFragment extends FbbDialogFragment
        implements SelectInbuiltFontFragment.SelectInbuiltFontFragmentListener,
        SelectDownloadedFontFragment.SelectDownloadedFontFragmentListener,
        SelectRecentlyUsedFontFragment.SelectRecentlyUsedFontFragmentListener,
        SelectLocalFontFragment.SelectLocalFontFragmentListener {

    SelectFontFamilyFragmentListener parentListener;
    TabLayout tlMain;
    ViewPager mViewPager;
    SelectCustomFontPagerAdapter selectCustomFontPagerAdapter;
    /**
     * Each child fragment is created by the pager adapter the first time its page is requested and
     * kept here; until then the field stays null.
     */
    SelectRecentlyUsedFontFragment selectRecentlyUsedFontFragment = null;
    SelectInbuiltFontFragment selectInbuiltFontFragment = null;
    SelectDownloadedFontFragment selectDownloadedFontFragment = null;
    SelectLocalFontFragment selectLocalFontFragment = null;
    /**
     * Language and the two preview texts passed to every child; set by newInstance and set again
     * from arguments in onCreateView.
     */
    CustomFontLanguage customFontLanguage;
    String displayTextInUnicode;
    String displayTextInAscii;

    /**
     * Argument keys shared by newInstance, which stores the values, and restoreFromArguments,
     * which reads them back.
     */
    private static final String ARG_FONT_LANGUAGE = "font_language";
    private static final String ARG_DISPLAY_TEXT_UNICODE = "display_text_unicode";
    private static final String ARG_DISPLAY_TEXT_ASCII = "display_text_ascii";

    public SelectFontFamilyFragment() {
        // Required empty public constructor
    }

    /**
     * The language and texts are also kept in arguments. The listener is kept only in a field, so
     * it is null if the fragment is recreated, and the parent is then not called.
     */
    public static SelectFontFamilyFragment newInstance(
            CustomFontLanguage aCustomFontLanguage,
            String aDisplayTextInUnicode,
            String aDisplayTextInAscii,
            SelectFontFamilyFragmentListener aParentListener) {
        SelectFontFamilyFragment selectFontFamilyFragment = new SelectFontFamilyFragment();
        selectFontFamilyFragment.parentListener = aParentListener;
        selectFontFamilyFragment.customFontLanguage = aCustomFontLanguage;
        selectFontFamilyFragment.displayTextInUnicode = aDisplayTextInUnicode;
        selectFontFamilyFragment.displayTextInAscii = aDisplayTextInAscii;

        Bundle args = new Bundle();
        args.putSerializable(ARG_FONT_LANGUAGE, aCustomFontLanguage);
        args.putString(ARG_DISPLAY_TEXT_UNICODE, aDisplayTextInUnicode);
        args.putString(ARG_DISPLAY_TEXT_ASCII, aDisplayTextInAscii);
        selectFontFamilyFragment.setArguments(args);
        return selectFontFamilyFragment;
    }

    /**
     * Overwrites the three fields from the arguments when they exist; with no arguments, the
     * values set in newInstance are kept.
     */
    private void restoreFromArguments() {
        Bundle args = getArguments();
        if (args != null) {
            customFontLanguage = (CustomFontLanguage) args.getSerializable(ARG_FONT_LANGUAGE);
            displayTextInUnicode = args.getString(ARG_DISPLAY_TEXT_UNICODE);
            displayTextInAscii = args.getString(ARG_DISPLAY_TEXT_ASCII);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A Dialog subclass is used so the back key goes to handleBackPressed, which notifies the
        // parent of a cancel, instead of the default back handling.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background, so only the layout's own background shows behind the
        // tabs.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, so setting the window size afterwards makes it fill the
        // screen; getDialog is null when the fragment is not shown as a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int dialfogueWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            int dialogueHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(dialfogueWidth, dialogueHeight);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Must run before initialize, because the pager adapter passes these fields to each child
        // it creates.
        restoreFromArguments();
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup containerViewGroup) {
        rootView = layoutInflater.inflate(R.layout.fragment_select_font_family, containerViewGroup, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeViewPagers();
    }

    @Override
    protected void initializeVariables() {
    }

    @Override
    protected void initializeViewPagers() {
        tlMain = (TabLayout) rootView.findViewById(R.id.tlMain);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        // The page listener only logs the selected position.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                log(" vp page changed :  " + position);
            }
        });

        // The child fragment manager nests the tab fragments inside this dialog, so they are
        // removed along with it.
        selectCustomFontPagerAdapter = new SelectCustomFontPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(selectCustomFontPagerAdapter);

        // A limit of 5 pages on each side exceeds the 3 or 4 tabs, so once the pager has
        // populated, ViewPager has created every tab and keeps all of them; this is how
        // reloadDownloadedFonts can reach the downloaded tab while another tab is showing.
        mViewPager.setOffscreenPageLimit(5);
        tlMain.setupWithViewPager(mViewPager);

    }

    /**
     * Selections from every tab follow the same steps: record the font as recently used for the
     * current language, pass it to the parent if one is set, then dismiss.
     */
    @Override
    public void onRecentlyUsedFontSelected(CustomFont customFont) {
        log("onRecentlyUsedFontSelected : " + customFont);
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage);
        customFontsManager.saveToRecentlyUsedCustomFonts(customFont);
        if (parentListener != null) {
            parentListener.onFontFamilySelected(customFont);
        }
        dismiss();
    }

    @Override
    public void onRecentlyUsedFontCancelled() {
        log("onRecentlyUsedFontCancelled : ");
    }

    @Override
    public void onInbuiltFontSelected(CustomFont customFont) {
        log("onInbuiltFontSelected : " + customFont);
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage);
        customFontsManager.saveToRecentlyUsedCustomFonts(customFont);
        if (parentListener != null) {
            parentListener.onFontFamilySelected(customFont);
        }
        dismiss();
    }

    @Override
    public void onInbuiltFontCancelled() {
        log("onInbuiltFontCancelled : ");
    }

    @Override
    public void onDownloadedFontSelected(CustomFont customFont) {
        log("onDownloadedFontSelected : " + customFont);
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage);
        customFontsManager.saveToRecentlyUsedCustomFonts(customFont);
        if (parentListener != null) {
            parentListener.onFontFamilySelected(customFont);
        }
        dismiss();
    }

    @Override
    public void onGetMoreFontsClicked() {
        if (parentListener != null) {
            parentListener.onGetMoreFontsClicked();
        }
    }

    @Override
    public void onLocalFontSelected(CustomFont customFont) {
        log("onLocalFontSelected : " + customFont);
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage);
        customFontsManager.saveToRecentlyUsedCustomFonts(customFont);
        if (parentListener != null) {
            parentListener.onFontFamilySelected(customFont);
        }
        dismiss();
    }

    /**
     * Does nothing if the downloaded tab's fragment has not been created yet.
     */
    public void reloadDownloadedFonts() {
        if (selectDownloadedFontFragment != null) {
            selectDownloadedFontFragment.reloadGridView();
        }
    }

    /**
     * The parent is told of the cancel, if one is set, and the dialog then closes without saving
     * any font.
     */
    private void handleBackPressed() {
        if (parentListener != null) {
            parentListener.onFontFamilyCancelled();
        }
        dismiss();
    }

    /**
     * Implemented by the opener: it receives a chosen font, a cancel from the back key, or a
     * request for more fonts.
     */
    public interface SelectFontFamilyFragmentListener {
        void onFontFamilySelected(CustomFont customFont);

        void onFontFamilyCancelled();

        void onGetMoreFontsClicked();
    }

    public class SelectCustomFontPagerAdapter extends FbbFragmentPagerAdapter {

        public SelectCustomFontPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public FbbFragment getItem(int position) {

            FbbFragment fbbFragment = null;

            switch (position) {
                case 0:
                    if (selectRecentlyUsedFontFragment == null) {
                        selectRecentlyUsedFontFragment = SelectRecentlyUsedFontFragment.newInstance(
                                customFontLanguage,
                                displayTextInUnicode,
                                displayTextInAscii,
                                SelectFontFamilyFragment.this);
                    }
                    fbbFragment = selectRecentlyUsedFontFragment;
                    break;
                case 1:
                    if (selectInbuiltFontFragment == null) {
                        selectInbuiltFontFragment = SelectInbuiltFontFragment.newInstance(
                                customFontLanguage,
                                displayTextInUnicode,
                                displayTextInAscii,
                                SelectFontFamilyFragment.this);
                    }
                    fbbFragment = selectInbuiltFontFragment;
                    break;
                case 2:
                    if (selectDownloadedFontFragment == null) {
                        selectDownloadedFontFragment = SelectDownloadedFontFragment.newInstance(
                                customFontLanguage, displayTextInUnicode,
                                displayTextInAscii,
                                SelectFontFamilyFragment.this);
                    }
                    fbbFragment = selectDownloadedFontFragment;
                    break;
                case 3:
                    if (selectLocalFontFragment == null) {
                        selectLocalFontFragment = SelectLocalFontFragment.newInstance(
                                customFontLanguage, displayTextInUnicode,
                                displayTextInAscii,
                                SelectFontFamilyFragment.this);
                    }
                    fbbFragment = selectLocalFontFragment;
                    break;
                default:
                    break;
            }
            return fbbFragment;
        }

        @Override
        public int getCount() {
            // With custom fonts disabled the count is 3, so position 3 and the local-font tab are
            // never requested.
            return FbbApplication.isCustomFontsEnabled() ? 4 : 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem; the fallback text covers any other
            // position.
            switch (position) {
                case 0:
                    return "Recent";
                case 1:
                    return "In-built";
                case 2:
                    return "Downloaded";
                case 3:
                    return "Custom";
            }

            return "To Be Implemented";
        }
    }

}
