/*
 * Shows a full-screen dialog with tabs of fonts that can be downloaded: one English tab in
 * English-only builds, otherwise a locale-language tab and an English tab. When it opens, it
 * fetches the font catalog from the server and passes each language's array to the matching child
 * fragment. A tap in a child calls back here with that font's JSON, which is parsed into a
 * CustomFont and downloaded behind a progress dialog. On success the font is registered with
 * CustomFontsManager and the child rebuilds its list from its cached array, so the new font drops
 * out of the list. Back, from the system key or the on-screen button, notifies the parent listener
 * and then dismisses.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseNewFontsFragment extends FbbDialogFragment implements BrowseNewLanguageFontsFragment.BrowseNewLocaleLanguageFontsListener, BrowseNewEnglishFontsFragment.BrowseNewEnglishFontsListener {


    ViewPager mViewPager;
    TabLayout tlMain;
    SelectCustomFontPagerAdapter selectCustomFontPagerAdapter;

    /**
     * The listener is set on the instance and not in arguments, so a fragment rebuilt by the
     * system after process death has a null parentListener, and handleBackPressed then skips
     * the callback.
     */
    public static BrowseNewFontsFragment newInstance(BrowseNewFontsFragmentListener parentListener) {
        BrowseNewFontsFragment browseNewFontsFragment = new BrowseNewFontsFragment();
        browseNewFontsFragment.parentListener = parentListener;
        return browseNewFontsFragment;
    }

    public interface BrowseNewFontsFragmentListener {
        public void onBrowseNewFontsFragmentDone();
    }

    /**
     * Set only by newInstance; handleBackPressed skips the call while it is null.
     */
    BrowseNewFontsFragmentListener parentListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // System back goes through handleBackPressed instead of the dialog's default cancel, so
        // the parent listener hears about it the same way as for the on-screen back button.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        // Window features have to be requested before the dialog gets its content, so this is done
        // while the dialog is still being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With a transparent window background, only the inflated layout's own background shows
        // behind the content.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog can return null, and then the layout change is skipped.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Runs after super.onStart so the window already exists; MATCH_PARENT on both axes
            // makes the dialog fill the screen.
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
        rootView = inflater.inflate(R.layout.fragment_browse_new_fonts, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {

        initializeVariables();
        initializeViewPagers();

        initializeButtons();

        // The server callback writes into the child-fragment fields, so the pager is set up before
        // the fetch starts; a child the pager has not yet created misses the catalog.
        loadLatestFromServerIfRequiredAndShow();
    }

    @Override
    protected void initializeVariables() {

    }

    @Override
    protected void initializeButtons() {

        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handleBackPressed();

            }
        });
    }

    @Override
    public void onNewLocaleLanguageFontStartDownloadClicked(JSONObject object) {
        log("onNewLocaleLanguageFontStartDownloadClicked : " + object);
        // The locale tab is always treated as Malayalam.
        downloadNewCustomFont(CustomFontLanguage.MALAYALAM, object);
    }

    @Override
    public void onNewEnglishFontStartDownloadClicked(JSONObject object) {
        log("onNewEnglishFontStartDownloadClicked : " + object);
        downloadNewCustomFont(CustomFontLanguage.ENGLISH, object);
    }

    /**
     * Each call to downloadNewCustomFont overwrites both fields, and onDownloadAlways dismisses
     * whichever dialog this field points to at that moment.
     */
    ProgressDialog downloadFileProgressDialog = null;
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;

    protected void downloadNewCustomFont(CustomFontLanguage customFontLanguage, JSONObject customFontInfo) {

        downloadFileProgressDialog = new ProgressDialog(getActivity());
        downloadFileProgressDialog.setTitle("Downloading...");
        downloadFileProgressDialog.setMessage("Downloading Font ");
        downloadFileProgressDialog.setIndeterminate(false);
        downloadFileProgressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
        // onDownloadProgress below only logs, so the bar keeps the value set here during the
        // download.
        downloadFileProgressDialog.setProgress(1);
        downloadFileProgressDialog.setMax(100);

        downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);

        downloadFileProgressDialog.show();

        CustomFont newCustomFont;
        try {
            // A parse failure closes the progress dialog and the download does not start.
            newCustomFont = CustomFont.from(customFontInfo, customFontLanguage, true, false);
        } catch (JSONException e) {
            e.printStackTrace();
            downloadFileProgressDialog.dismiss();
            return;
        }
        // Final copy of the parsed font for the download listener to capture.
        final CustomFont finalNewCustomFont = newCustomFont;

        downloadFileAsyncTask = FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {
                log("onBeforeStart");
            }

            @Override
            public String getDownloadUrl() {
                log("onBeforeStart");
                try {
                    // The server sends a relative path, which is appended to ERP_TRIMMED_ROOT; if
                    // the key is missing, null is returned as the URL.
                    String url = FbbApi.ERP_TRIMMED_ROOT + customFontInfo.getString("fileToDownloadUrl");
                    return url;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public String getFilePathToSave() {
                // The file is saved where CustomFont says its download file lives, so the manager
                // can find it later.
                return finalNewCustomFont.getDownloadFontFile().getAbsolutePath();
            }

            @Override
            public int getFileLengthInBytes() {
                // Returns -1 when "sizeInBytes" is absent or cannot be read as an int.
                if (customFontInfo.has("sizeInBytes")) {
                    try {
                        return customFontInfo.getInt("sizeInBytes");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return -1;
                    }
                } else {
                    return -1;
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
                log("onDownloadProgress : " + progress);
            }

            @Override
            public void onDownloadSuccessful() {
                log("onDownloadSuccessful : ");

                try {
                    // The font is registered with the application context before the activity
                    // check, so a download that finishes after the screen closes is still saved.
                    CustomFontsManager.getSharedInstance(FbbApplication.getSharedApplicationContext(), customFontLanguage).saveAndAddNewDownloadedCustomFont(customFontInfo, finalNewCustomFont);
                    if (isActivityFinished()) {
                        return;
                    }

                    FbbUtils.showShortToast(getActivity(), "Font Downloaded Successfully");
                    // The child's cached catalog is filtered again; the manager now knows this
                    // font's id, so the font no longer appears. For example, three cached entries
                    // with this one just installed give two cells.
                    if (customFontLanguage == CustomFontLanguage.ENGLISH) {
                        if (browseNewEnglishFontsFragment != null) {
                            browseNewEnglishFontsFragment.updateListView(browseNewEnglishFontsFragment.customFontsCache);
                        }
                    } else if (customFontLanguage == CustomFontLanguage.MALAYALAM) {
                        if (browseNewLanguageFontsFragment != null) {
                            browseNewLanguageFontsFragment.updateListView(browseNewLanguageFontsFragment.customFontsCache);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDownloadFailed(String reason) {
                log("onDownloadFailed : " + reason);
                if (isActivityFinished()) {
                    return;
                }
                FbbUtils.showShortToast(getActivity(), "Download Failed : " + reason);
            }

            @Override
            public void onDownloadAlways(String videoDownloadedFilePath) {
                log("onDownloadAlways : " + videoDownloadedFilePath);

                // Dismissed before the finished-activity check, so the progress dialog is closed
                // even when the screen is going away.
                downloadFileProgressDialog.dismiss();
                if (isActivityFinished()) {
                    return;
                }

            }
        });
    }

    /**
     * The listener is called before dismiss, and only when it was set.
     */
    private void handleBackPressed() {
        if (parentListener != null) {
            parentListener.onBrowseNewFontsFragmentDone();
        }
        dismiss();
    }

    /**
     * Filled by the adapter's getItem and instantiateItem, and read by the catalog and download
     * callbacks; each stays null until the pager creates that tab.
     */
    BrowseNewLanguageFontsFragment browseNewLanguageFontsFragment = null;
    BrowseNewEnglishFontsFragment browseNewEnglishFontsFragment = null;

    @Override
    protected void initializeViewPagers() {

        tlMain = (TabLayout) rootView.findViewById(R.id.tlMain);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                log(" vp page changed :  " + position);

            }
        });


        selectCustomFontPagerAdapter = new SelectCustomFontPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(selectCustomFontPagerAdapter);

        // A limit of 5 is more than the one or two pages there can be, so every tab stays created
        // and its field stays set to receive the catalog.
        mViewPager.setOffscreenPageLimit(5);


        // Tab labels come from getPageTitle.
        tlMain.setupWithViewPager(mViewPager);

    }

    public class SelectCustomFontPagerAdapter extends FbbFragmentPagerAdapter {


        public SelectCustomFontPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // In English-only builds there is a single page, and it is always titled English.
            if (FbbApplication.isEnglishBasedVersionOnly()) {

                return "English";
            }

            switch (position) {

                case 0:
                    return getString(R.string.localeLanguageName);
                case 1: {
                    return "English";
                }

                default: {
                    // Not reached while getCount returns at most 2.
                    return "To Be Implemented";
                }
            }
        }

        @Override
        public FbbFragment getItem(int position) {

            FbbFragment fragment = null;

            // Created fragments are kept in fields so that the server and download callbacks can
            // reach them. After a configuration change the pager may restore different instances,
            // and instantiateItem points these fields at them.
            if (FbbApplication.isEnglishBasedVersionOnly()) {

                if (browseNewEnglishFontsFragment == null) {
                    browseNewEnglishFontsFragment = BrowseNewEnglishFontsFragment.newInstance(CustomFontLanguage.ENGLISH, BrowseNewFontsFragment.this);
                }
                return browseNewEnglishFontsFragment;
            }

            switch (position) {

                case 0:
                    if (browseNewLanguageFontsFragment == null) {
                        browseNewLanguageFontsFragment = BrowseNewLanguageFontsFragment.newInstance(CustomFontLanguage.MALAYALAM, BrowseNewFontsFragment.this);
                    }
                    return browseNewLanguageFontsFragment;
                case 1: {
                    if (browseNewEnglishFontsFragment == null) {
                        browseNewEnglishFontsFragment = BrowseNewEnglishFontsFragment.newInstance(CustomFontLanguage.ENGLISH, BrowseNewFontsFragment.this);
                    }
                    return browseNewEnglishFontsFragment;
                }
            }

            // Null only for a position outside the one- or two-page range.
            return fragment;

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // Follows the same position-to-type mapping as getItem. The English-only check comes
            // first so that its single page 0 is cast as English rather than as the locale
            // fragment.
            if (FbbApplication.isEnglishBasedVersionOnly() || position == 1) {
                browseNewEnglishFontsFragment = (BrowseNewEnglishFontsFragment) item;
            } else if (position == 0) {
                browseNewLanguageFontsFragment = (BrowseNewLanguageFontsFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            if (FbbApplication.isEnglishBasedVersionOnly()) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * The spinner is shown until either callback hides it; if the activity has finished by then,
     * it is left as is.
     */
    protected void loadLatestFromServerIfRequiredAndShow() {

        // show progress bar
        final View pbLoading = rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.VISIBLE);

        CustomFontsManager.getAllAvailableCustomFontsToDownloadDataFromServer(getActivity(), new CustomFontsManager.GetAllAvailableCustomFontsToDownloadDataListener() {
            @Override
            public void onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(JSONObject allCustomFontsData) {
                if (isActivityFinished()) {
                    return;
                }

                pbLoading.setVisibility(View.GONE);

                try {

                    // The catalog holds arrays under "malayalam" and "english"; if "malayalam" is
                    // missing, getJSONArray throws before the English tab is updated.
                    if (browseNewLanguageFontsFragment != null) {
                        browseNewLanguageFontsFragment.updateListView(allCustomFontsData.getJSONArray("malayalam"));
                    }

                    if (browseNewEnglishFontsFragment != null) {
                        browseNewEnglishFontsFragment.updateListView(allCustomFontsData.getJSONArray("english"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onGetAllAvailableCustomFontsToDownloadDataListenerError(String reason) {
                if (isActivityFinished()) {
                    return;
                }
                pbLoading.setVisibility(View.GONE);
                // The error reason from the manager is shown to the user as it is.
                FbbUtils.showShortToast(getActivity(), reason);
            }
        });
    }


}
