/*
 * Shows a remote profile page in a WebView and exposes a JavaScript bridge named "Android" so the
 * page can call back into the app. After each HTML page finishes loading, a script from the assets
 * is injected into it. The WebView stays invisible until it is revealed, which happens only while
 * online. Each bridge method except getJqueryCode first checks that the current page's scheme and
 * host match PROFILE_PAGE_URL. It then moves to the UI thread to start a Facebook login or reload
 * the page, forward an event to parentListener, download a preview image for the share sheet, or
 * parse a selected template and import its zip before handing it to parentListener. currentPageUrl
 * is written by the WebViewClient and read from bridge threads.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cocosw.bottomsheet.BottomSheet;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.CommunityTemplate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileFragment extends FbbFragment {

    /**
     * Loaded with an sdkVersion query appended. Its scheme and host also serve as the reference in
     * isCurrentPageFromProfileHost.
     */
    private static final String PROFILE_PAGE_URL = "https://editor-site.example/community_templates/malayalam/profile.html";

    WebView wvMyProfile;
    /**
     * Volatile because onPageStarted writes it on the UI thread, while JavascriptInterface methods
     * read it on the WebView's own background thread.
     */
    private volatile String currentPageUrl;
    /**
     * Set only in newInstance. The bridge and import callbacks call it without a null check.
     */
    MyProfileFragmentListener parentListener;
    /**
     * Assigned just before the zip download starts. The onImported callback reads it later, and
     * onPause and onResume log it.
     */
    CommunityTemplate selectedCommunityTemplate;

    public static MyProfileFragment newInstance(MyProfileFragmentListener parentListener){

        MyProfileFragment fragment = new MyProfileFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater,container);
        // initialize runs here, after inflation, because initializeWebView looks up the WebView in
        // rootView.
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);
        return rootView;
    }

    /**
     * Static, so every instance shares it. It is not reset after a reload, so each call to
     * doInitIfNecessary reloads again while it stays true.
     */
    public static boolean shallReloadMyProfileWebView;

    /**
     * wvMyProfile is assigned in initializeWebView, so this must not run before initialize.
     */
    public void doInitIfNecessary() {
        if(!shallReloadMyProfileWebView){
            return;
        }

        wvMyProfile.reload();
    }

    @Override
    protected void initialize(){
        initializeVariables();
        initializeViews();
        initializeButtons();
        initializeWebView();
    }

    @Override
    protected void initializeVariables() {
    }

    protected void initializeViews(){

    }

    @Override
    protected void initializeButtons() {
    }

    public void initializeWebView(){
        wvMyProfile = (WebView) rootView.findViewById(R.id.wvMyProfile);
        // The WebView starts fully transparent. onPageFinished makes it opaque only when there is
        // an internet connection.
        wvMyProfile.setAlpha(0f);
        WebSettings webSettings = wvMyProfile.getSettings();
        // JavaScript is needed both for the injected initiator script and for the page's calls
        // into the Android bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Editor decides per activity whether software rendering is used for this WebView.
        if(Editor.shallUseLayerTypeSoftwareForWebview(getActivity())){
            wvMyProfile.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The bridge object is reachable from whatever page is loaded, which is why the acting
        // methods check the current host first.
        wvMyProfile.addJavascriptInterface(new MyProfileJsInterface(), "Android");
        wvMyProfile.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL at navigation start, so the host check follows the page being
                // loaded rather than the previous one.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log("onPageFinished js : " + url );
                // Only HTML pages get the initiator script injected
                if (!url.toLowerCase().contains(".html")){
                    return;
                }

                // getActivity is needed to read the asset, so a finished activity stops the
                // injection.
                if (isActivityFinished()) { return; }
                // The script is read from the assets and injected again on every HTML page finish,
                // including after reload.
                String jsForPage = FbbUtils.getJsonFromAssets(getActivity(), "community_templates/initiator.js");
                // On API 25 and above, evaluateJavascript runs the script and logs its result.
                // Below that, a javascript: URL runs it with no result returned.
                if (android.os.Build.VERSION.SDK_INT >= 25) {
                    wvMyProfile.evaluateJavascript(jsForPage, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            log("onReceiveValue : " + value);
                        }
                    });
                } else {
                    wvMyProfile.loadUrl("javascript:" + jsForPage);
                }

                // When offline, alpha stays at 0, so the page remains hidden.
                if (BasicNetworkType.isConnectedToInternet(getActivity())) {
                    wvMyProfile.post(new Runnable() { // show the web view only once the page has finished loading
                        @Override
                        public void run() {
                            wvMyProfile.setAlpha(1.0f);
                        }
                    });
                }
            }
        });
        // For example, on SDK 30 this loads PROFILE_PAGE_URL followed by "?sdkVersion=30", which
        // contains ".html" and so receives the injected script.
        wvMyProfile.loadUrl(PROFILE_PAGE_URL + "?sdkVersion=" + Build.VERSION.SDK_INT);

    }

    private boolean isCurrentPageFromProfileHost() {
        // Reads the volatile field once, so the null check and the parse see the same value.
        String pageUrl = currentPageUrl;
        if (pageUrl == null) {
            return false;
        }
        Uri pageUri = Uri.parse(pageUrl);
        Uri profileUri = Uri.parse(PROFILE_PAGE_URL);
        return profileUri.getScheme().equalsIgnoreCase(pageUri.getScheme())
                && profileUri.getHost().equalsIgnoreCase(pageUri.getHost());
    }

    //region customization
    private void handleShareCommunityTemplatePreviewClicked(final String communityTemplatePreviewDownloadUrl) {
        getFbbActivity().showProgressDialog("Downloading", "Just a moment..");
        // The file goes in the cache directory and is named "pre_" plus the current timestamp plus
        // ".png", so downloads made at different timestamps do not overwrite each other.
        final File tempBitmapFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getActivity()), "pre_" + FbbUtils.getCurrentTimestamp() + ".png");
        FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public String getDownloadUrl() {
                return communityTemplatePreviewDownloadUrl;
            }

            @Override
            public String getFilePathToSave() {
                return tempBitmapFile.getAbsolutePath();
            }

            @Override
            public void onDownloadSuccessful() {
                log("onDownloadSuccessful");

                // If the activity has finished, the callback returns before touching the dialog or
                // the share sheet.
                if(isActivityFinished()){return;}
                getFbbActivity().dismissProgressDialog();

                // The downloaded file is passed straight to the share sheet.
                onCommunityTemplateShareAsImage(tempBitmapFile);
            }

            @Override
            public void onDownloadFailed(String errorMessage) {
                log("onFailed : " + errorMessage);

                if(isActivityFinished()){return;}
                getFbbActivity().dismissProgressDialog();

                FbbUtils.showShortToast(getActivity(), errorMessage);
            }

            @Override
            public void onDownloadAlways(String errorMessage) {

            }

            @Override
            public int getFileLengthInBytes() {
                return 0;
            }

            @Override
            public void onBeforeStart() {

            }

            @Override
            public void onDownloadProgress(int percentageProgress) {

            }
        });
    }

    private void handleOnCommunityTemplateSelected(CommunityTemplate communityTemplate) {
        // Storing the template immediately starts its download and import.
        setSelectedCommunityTemplate(communityTemplate);
    }

    public void onCommunityTemplateShareAsImage(File rawImage){
        showShareMenuForSharingImage(rawImage);
    }

    private void showShareMenuForSharingImage(final File bitmapFile) {
        // The sheet is built from an empty menu resource, and SimpleShareMenuFactory fills in the
        // share items before it is shown.
        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity()).sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The file is checked when an item is clicked, not when the sheet opens,
                        // since it could be gone by then.
                        if(bitmapFile != null && bitmapFile.exists()) {
                            log("showShareMenuForSharingImage onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + bitmapFile);
                            SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                            if(shareMenuEntry != null) {
                                // When isHandledWithinWhatsTools is false, the entry shares the
                                // image itself. When it is true, handleShareClickForImage takes
                                // over. Both receive the same path and message to append.
                                if (!shareMenuEntry.isHandledWithinWhatsTools) {
                                    shareMenuEntry.shareImage(getActivity(), bitmapFile.getAbsolutePath(), SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext()), true);
                                }else{
                                    shareMenuEntry.handleShareClickForImage(getActivity(), bitmapFile.getAbsolutePath(), SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext()), true);
                                }
                            }
                        }
                        // Returns true even when the item has no matching entry or the file is
                        // missing.
                        return true;
                    }
                })
                .title("Share Image");

        BottomSheet sheet = builder.build();
        // parse empty menu from resources
        Menu menu = sheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(getActivity(), menu);
        sheet.show();
    }

    //endregion

    public void onNoCommunityTemplatesSharedYetClicked(){
        // Reached from the bridge on the UI thread.
        parentListener.onNoCommunityTemplatesSharedYetClicked();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedCommunityTemplate);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedCommunityTemplate);
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    private void setSelectedCommunityTemplate(CommunityTemplate communityTemplate){
        this.selectedCommunityTemplate = communityTemplate;
        downloadAndReturnSelectedTemplate();
    }

    private void downloadAndReturnSelectedTemplate(){
        // Requires selectedCommunityTemplate to be non-null. It is called only from
        // setSelectedCommunityTemplate, right after the field is assigned.
        getFbbActivity().showProgressDialog("Downloading", "Just a moment..");
        selectedCommunityTemplate.downloadZipFileAndImport(getActivity(), new CommunityTemplate.DownloadZipFileAndImportListener() {
            @Override
            public void onDownloaded() {
                log("onDownloaded");
            }

            @Override
            public void onImported() {
                log("onImported");

                if(isActivityFinished()){return;}
                getFbbActivity().dismissProgressDialog();
                // A Handler created without a looper uses the calling thread's looper, so the
                // listener runs on a later pass, after this callback and the dialog dismissal.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        parentListener.onStartNewEditorFromCommunityTemplateSelectedViaMyProfile(selectedCommunityTemplate);
                    }
                });
            }

            @Override
            public void onFailed(String errorMessage) {
                log("onFailed : " + errorMessage);

                if(isActivityFinished()){return;}
                getFbbActivity().dismissProgressDialog();
                FbbUtils.showShortToast(getActivity(), errorMessage);
            }
        });
    }

    public void onFilterConditionUpdated(){

    }

    /**
     * WebView calls these methods on a background thread, so each method that touches views or
     * listeners posts its work through runOnUiThread.
     */
    private class MyProfileJsInterface{

        @JavascriptInterface
        public void onFacebookLoginClicked(){
            if (!isCurrentPageFromProfileHost()) { return; }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If already connected, reloading lets the page read the logged-in user again.
                    // Otherwise the parent handles the login.
                    if (UserRegistrationManager.getInstance(getActivity()).isConnectedWithFacebook()){
                        wvMyProfile.reload();
                    }else{
                        parentListener.onLoginToFacebookClicked();
                    }
                }
            });
        }

        @JavascriptInterface
        public void onNoCommunityTemplatesSharedYetClicked(){
            if (!isCurrentPageFromProfileHost()) { return; }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyProfileFragment.this.onNoCommunityTemplatesSharedYetClicked();
                }
            });
        }

        @JavascriptInterface
        public String getCurrentLoggedInFacebookUserInfo(){
            if (!isCurrentPageFromProfileHost()) { return null; }
            // Returns the toString form of the user info, or null when the host check fails.
            return UserRegistrationManager.getInstance(getActivity()).getCurrentLoggedInFacebookUserInfo().toString();
        }

        @JavascriptInterface
        public void onShareCommunityTemplatePreviewClicked(final String urlOfPreviewFile){

            // getFbbActivity is used below, so a finished activity is rejected before the host
            // check.
            if (isActivityFinished()) { return; }
            if (!isCurrentPageFromProfileHost()) { return; }
            getFbbActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleShareCommunityTemplatePreviewClicked(urlOfPreviewFile);
                }
            });
        }

        @JavascriptInterface
        public String getJqueryCode() {
            // Has no host check. It reads "editor/community_templates/jquery.min.js" from the
            // assets, joined with File.separator.
            return FbbUtils.getTextFromAssets(getActivity(), "editor" + File.separator + "community_templates" + File.separator + "jquery.min.js");
        }

        @JavascriptInterface
        public void onCommunityTemplateSelected(final String data){
            // The raw data is logged before the activity and host checks.
            log("onCommunityTemplateSelected in web view: " + data);

            if (isActivityFinished()) { return; }
            if (!isCurrentPageFromProfileHost()) { return; }
            getFbbActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Malformed JSON only prints a stack trace. No template is stored and no
                        // dialog is shown.
                        JSONObject jsonObject = new JSONObject(data);
                        CommunityTemplate communityTemplate = CommunityTemplate.from(jsonObject);
                        handleOnCommunityTemplateSelected(communityTemplate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Implemented by whoever calls newInstance. The first two methods are called on the UI thread
     * from the bridge, and the third from the handler posted in onImported.
     */
    public interface MyProfileFragmentListener {
        void onLoginToFacebookClicked();
        void onNoCommunityTemplatesSharedYetClicked();
        void onStartNewEditorFromCommunityTemplateSelectedViaMyProfile(CommunityTemplate selectedCommunityTemplate);
    }

}
