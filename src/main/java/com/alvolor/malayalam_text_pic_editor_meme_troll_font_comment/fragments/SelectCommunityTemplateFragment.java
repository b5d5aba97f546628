/*
 * Shows a web page of community templates in a WebView and connects that page to the native host
 * in both directions. On creation, the once-only setup configures the WebView, installs a
 * JavaScript bridge and a navigation client, and loads a bundled HTML page with initialization
 * code spliced in: the online page when there is a connection, the fallback page otherwise. The
 * page calls back through the bridge, which hops to the UI thread and either forwards events to
 * the listener or downloads a template or preview file first. Native code calls into the page
 * through window.ClientApi functions. Two static fields hold one pending search or key, which is
 * sent once and then cleared, either after the page finishes loading or on a later
 * doInitIfNecessary call.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.CommunityTemplate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectCommunityTemplateFragment extends FbbFragment {
    /**
     * Assigned only by newInstance; every forwarded event below goes to this object, so instances
     * must come from that factory.
     */
    SelectCommunityTemplateFragmentListener parentListener;
    WebView wvCommunityTemplates;
    /**
     * Last template chosen in the page; it is set before its download starts so the import
     * callback and returnSelectedItemToCaller report it.
     */
    CommunityTemplate selectedCommunityTemplate;
    /**
     * Shared-preferences key for the stored initialization code of the online page; the next
     * constant keys the fallback page's code.
     */
    static final String INITIALIZATION_JS_CODE_STR = "INITIALIZATION_JS_CODE_STR";
    static final String INITIALIZATION_FALLBACK_JS_CODE_STR = "INITIALIZATION_FALLBACK_JS_CODE_STR";
    /**
     * Serves as the base URL of the loaded HTML and as the one host allowed to navigate inside the
     * WebView.
     */
    static final String COMMUNITY_TEMPLATES_PAGE_URL = "https://meme-editor.example/community_templates/malayalam/index.html";
    /**
     * Set on the first doInitIfNecessary so setup runs once per instance; later calls only deliver
     * pending requests.
     */
    boolean isInitialized = false;
    /**
     * Static, so shared by all instances and settable before the fragment exists; consumed once
     * and then set back to null.
     */
    public static Hashtag hashtagToSearchOnLoad;
    public static String keyToPassToCommunityTemplateWebView;

    /**
     * Creates the fragment and attaches the receiver for every page event.
     */
    public static SelectCommunityTemplateFragment newInstance(SelectCommunityTemplateFragmentListener parentListener) {
        SelectCommunityTemplateFragment f = new SelectCommunityTemplateFragment();
        f.parentListener = parentListener;
        return f;
    }

    /**
     * Inflation must come first because initialize reads rootView, which inflateRootView sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {

        // attachToRoot is false because the returned view is attached to the container by the
        // fragment system, not here.
        View view = inflater.inflate(R.layout.fragment_select_community_template_in_view_pager, container, false);

        rootView = view;
        return rootView;
    }

    /**
     * @return returns true if initialization was performed
     */
    public boolean doInitIfNecessary() {
        // Once initialized, the page is already loaded, so a pending request is sent at once. The
        // hashtag takes precedence; if both are set, the key waits for a later call.
        if (isInitialized) {
            if (null != hashtagToSearchOnLoad) {
                ArrayList<Hashtag> arrayListOfHashtag = new ArrayList<>();
                arrayListOfHashtag.add(Hashtag.from(hashtagToSearchOnLoad.getName()));
                doSearchInWebView(arrayListOfHashtag, null);
                hashtagToSearchOnLoad = null;
            } else {
                if (null != keyToPassToCommunityTemplateWebView) {
                    doPassKeyToWebView("" + keyToPassToCommunityTemplateWebView);
                    keyToPassToCommunityTemplateWebView = null;
                }
            }
            return false;
        }
        // Set before the setup steps so any later call takes the pending-request branch above
        // instead of repeating setup.
        isInitialized = true;

        // The first three steps are empty here; initializeWebView does the real work and depends
        // on rootView already being inflated.
        initializeVariables();
        initializeViews();
        initializeButtons();
        initializeWebView();
        return true;
    }

    @Override
    protected void initialize() {
        // Routes base-class initialization through the same once-only guard.
        doInitIfNecessary();
    }


    /**
     * Requests focus immediately but posts the keyboard request, so it runs on a later pass of the
     * UI loop after focus has been applied; any failure, such as a detached fragment, is printed
     * and ignored.
     */
    public void showSoftUiKeyboard(final View view) {
        log("showSoftUiKeyboard :" + view);
        if (null != view) {
            final View viewFinal = view;
            view.requestFocus();
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(viewFinal, InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    protected void initializeViews() {
    }

    @Override
    protected void initializeVariables() {

    }

    @Override
    protected void initializeButtons() {


    }

    public void initializeWebView() {
        wvCommunityTemplates = (WebView) rootView.findViewById(R.id.wvCommunityTemplates);
        WebSettings settings = wvCommunityTemplates.getSettings();
        // The page scripts need DOM storage and JavaScript; the cache mode uses a cached resource
        // when one exists, even if stale, and only otherwise goes to the network.
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // The view stays hidden on a white background for 500 ms and is then shown, unless the
        // activity has finished by then.
        wvCommunityTemplates.setVisibility(View.INVISIBLE);
        wvCommunityTemplates.setBackgroundColor(Color.WHITE);
        wvCommunityTemplates.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityFinished()) return;
                wvCommunityTemplates.setVisibility(View.VISIBLE);
            }
        }, 500);

        // On devices where Editor asks for it, the WebView draws in software instead of with
        // hardware acceleration.
        if (Editor.shallUseLayerTypeSoftwareForWebview(this.getActivity())) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            wvCommunityTemplates.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        CommunityTemplateJsInterface communityTemplateJsInterface = new CommunityTemplateJsInterface();

        // Page scripts reach the bridge methods below as window.Android, for example
        // Android.onCommunityTemplateSelected(json).
        wvCommunityTemplates.addJavascriptInterface(communityTemplateJsInterface, "Android");//this is how you set the name of the object for the webview to use in JS.

        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The bridge is exposed to every page this WebView shows, so only pages of the
                // community templates host load here; a link to another host opens in the browser.
                if (Uri.parse(COMMUNITY_TEMPLATES_PAGE_URL).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                    return false;
                }
                FbbUtils.openWebsiteInBrowser(getActivity(), url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log("onPageFinished js : " + url);
                // Only HTML page loads proceed; the base URL, e.g. ".../index.html?sdkVersion=30",
                // contains ".html" once lowercased.
                if (url.toLowerCase().contains(".html") == false) return;
                if (isActivityFinished()) return;
                FbbUtils.logToTextFile("init code from assets", "");

                if (null != hashtagToSearchOnLoad) {
                    // Sends the pending hashtag search one second after the page finishes loading,
                    // then clears it.
                    wvCommunityTemplates.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityFinished()) return;
                            ArrayList<Hashtag> arrayListOfHashtag = new ArrayList<>();
                            arrayListOfHashtag.add(Hashtag.from(hashtagToSearchOnLoad.getName()));
                            doSearchInWebView(arrayListOfHashtag, null);
                            hashtagToSearchOnLoad = null;
                        }
                    }, 1000);
                }

                // The null check is repeated inside the delayed task because doInitIfNecessary may
                // consume the key during the one-second wait.
                if (null != keyToPassToCommunityTemplateWebView) {
                    if (isActivityFinished()) return;
                    wvCommunityTemplates.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityFinished()) return;
                            if (null != keyToPassToCommunityTemplateWebView) {
                                doPassKeyToWebView("" + keyToPassToCommunityTemplateWebView);
                                keyToPassToCommunityTemplateWebView = null;
                            }
                        }
                    }, 1000);
                }
            }

        };

        wvCommunityTemplates.setWebViewClient(client);

        // The API level goes into the page's query string; on API 30 the base URL ends in
        // "?sdkVersion=30".
        String baseUrl = COMMUNITY_TEMPLATES_PAGE_URL + "?sdkVersion=" + Build.VERSION.SDK_INT;
        // Online loads index.html with stored or bundled init code; offline loads
        // index_fallback.html with stored fallback code only. Both use the same base URL, so the
        // page host matches the allowed host in shouldOverrideUrlLoading.
        if (BasicNetworkType.isConnectedToInternet(getActivity())) {
            String code = FbbUtils.getTextFromAssets(getActivity(), "community_templates/index.html");
            String initializeCode = getInitializeCodeForIndexHtml(getActivity());
            // Every occurrence of the placeholder is replaced with the init code.
            code = code.replace("@initialize_code@", initializeCode);
            wvCommunityTemplates.loadDataWithBaseURL(baseUrl, code, "text/html", "utf-8", "");

        } else {
            String code = FbbUtils.getTextFromAssets(getActivity(), "community_templates/index_fallback.html");
            String initializeCode = getInitializeCodeForIndexFallbackHtml(getActivity());
            code = code.replace("@initialize_code@", initializeCode);
            wvCommunityTemplates.loadDataWithBaseURL(baseUrl, code, "text/html", "utf-8", "");

        }
        log("Loading : " + baseUrl);
    }


    /**
     * Stored code wins; when nothing is stored or the stored value is empty, the bundled asset is
     * used instead.
     */
    public static String getInitializeCodeForIndexHtml(final Context context) {
        String initializeCodeStrStored = FbbUtils.getStringFromSharedPreferences(context, INITIALIZATION_JS_CODE_STR, "");
        if (TextUtils.isEmpty(initializeCodeStrStored)) {
            initializeCodeStrStored = FbbUtils.getTextFromAssets(context, "community_templates/initialization_code.html");
        }

        return initializeCodeStrStored;
    }

    /**
     * Saved code takes effect on the next initializeWebView, because the page is assembled only at
     * that point.
     */
    public static void setInitializeCodeForIndexHtml(final Context context, String initializeCodeStr) {
        FbbUtils.saveToSharedPreferences(context, INITIALIZATION_JS_CODE_STR, initializeCodeStr);
    }

    /**
     * Has no bundled default; if nothing was ever saved this returns "" and the placeholder in the
     * fallback page is simply removed.
     */
    public static String getInitializeCodeForIndexFallbackHtml(final Context context) {
        String initializeCodeStrStored = FbbUtils.getStringFromSharedPreferences(context, INITIALIZATION_FALLBACK_JS_CODE_STR, "");
        return initializeCodeStrStored;
    }

    public static void setInitializeCodeForIndexFallbackHtml(final Context context, String initializeCodeStr) {
        FbbUtils.saveToSharedPreferences(context, INITIALIZATION_FALLBACK_JS_CODE_STR, initializeCodeStr);
    }

    private class CommunityTemplateJsInterface {
        @JavascriptInterface
        public void triggerBackButtonPress() {
            if (isActivityFinished()) return;
            getFbbActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parentListener.triggerBackButtonPress();
                }
            });

        }

        @JavascriptInterface
        public void onShareCommunityTemplatePreviewClicked(final String urlOfPreviewFile) {
            if (isActivityFinished()) return;
            getFbbActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleShareCommunityTemplatePreviewClicked(urlOfPreviewFile);
                }
            });
        }

        @JavascriptInterface
        public String getJqueryCode() {
            final String jQueryFilePath = "editor" + File.separator + "community_templates" + File.separator + "jquery.min.js";
            return FbbUtils.getTextFromAssets(getActivity(), jQueryFilePath);
        }

        @JavascriptInterface
        public void onCommunityTemplateSelected(final String json) {
            log("onCommunityTemplateSelected in web view: " + json);
            if (isActivityFinished()) return;
            getFbbActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(json);
                        CommunityTemplate template = CommunityTemplate.from(jsonObj);
                        handleOnCommunityTemplateSelected(template);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void onFacebookLoginClicked() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (UserRegistrationManager.getInstance(getActivity()).isConnectedWithFacebook())
                        return;//if already logged in, dont perform any action
                    parentListener.onLoginToFacebookClicked();
                }
            });
        }

        @JavascriptInterface
        public String getCurrentLoggedInFacebookUserInfo() {
            UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getActivity());
            if (userRegistrationManager.isConnectedWithFacebook()) {
                JSONObject facebookUserDetailsJsonObj = userRegistrationManager.getFacebookUserDetails();
                try {
                    facebookUserDetailsJsonObj.put("deviceRegistrationCode", userRegistrationManager.getUserId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return facebookUserDetailsJsonObj.toString();
            }
            JSONObject deviceRegistrationJsonObj = new JSONObject();
            try {
                deviceRegistrationJsonObj.put("deviceRegistrationCode", userRegistrationManager.getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return deviceRegistrationJsonObj.toString();
        }

        @JavascriptInterface
        public void onBlankLayoutItemSelected(final String json) {
            log("onBlankLayoutItemSelected in web view: " + json);
            if (isActivityFinished()) return;
            getFbbActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(json);
                        handleBlankLayoutItemClicked(jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void onExternalUrlLinkClicked(final String link) {
            log("onExternalUrlLinkClicked in web view: " + link);
            if (isActivityFinished()) return;
            getFbbActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FbbUtils.openWebsiteInBrowser(getActivity(), link);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Does nothing offline. Otherwise it builds {"hashtagsCsv": the terms joined by commas using
     * each Hashtag's toString, "text": text}; a null text becomes the string "null" through
     * concatenation. The whole JSON is passed as a quoted string literal that the page must parse.
     */
    public void doSearchInWebView(final ArrayList<Hashtag> searchTerms, final String text) {
        if (!BasicNetworkType.isConnectedToInternet(getActivity())) return;
        JSONObject jsonObjToPassBackInHome = new JSONObject();
        try {
            jsonObjToPassBackInHome.put("hashtagsCsv", TextUtils.join(",", searchTerms));
            jsonObjToPassBackInHome.put("text", "" + text);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // API 19 and later use evaluateJavascript and log the returned value; older versions run
        // the same call as a javascript: URL, which gives no result back.
        if (Build.VERSION.SDK_INT >= 19) {
            String functionToExecuteJs = "window.ClientApi.doSearch(" + JSONObject.quote(jsonObjToPassBackInHome.toString()) + ");";
            wvCommunityTemplates.evaluateJavascript(functionToExecuteJs, new android.webkit.ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    log("onReceiveValue : " + s);
                }
            });
        } else {
            wvCommunityTemplates.loadUrl("javascript:window.ClientApi.doSearch(" + JSONObject.quote(jsonObjToPassBackInHome.toString()) + ");");
        }
    }

    /**
     * Follows the same path as doSearchInWebView, but sends {"keyToPass": key} to
     * doSearchFromErpUpdate; it is also a no-op offline.
     */
    public void doPassKeyToWebView(final String keyToPass) {
        if (!BasicNetworkType.isConnectedToInternet(getActivity())) return;
        JSONObject jsonObjToPassBackInHome = new JSONObject();
        try {
            jsonObjToPassBackInHome.put("keyToPass", "" + keyToPass);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= 19) {
            String functionToExecuteJs = "window.ClientApi.doSearchFromErpUpdate(" + JSONObject.quote(jsonObjToPassBackInHome.toString()) + ");";
            wvCommunityTemplates.evaluateJavascript(functionToExecuteJs, new android.webkit.ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    log("onReceiveValue : " + s);
                }
            });
        } else {
            wvCommunityTemplates.loadUrl("javascript:window.ClientApi.doSearchFromErpUpdate(" + JSONObject.quote(jsonObjToPassBackInHome.toString()) + ");");
        }
    }

    /**
     * A progress dialog stays up until the download succeeds or fails. The file goes into the
     * cache directory as "pre_" plus the current timestamp plus ".png", and on success that same
     * File object is handed to the listener.
     */
    private void handleShareCommunityTemplatePreviewClicked(final String communityTemplatePreviewDownloadUrl) {
        getFbbActivity().showProgressDialog("Downloading", "Just a moment..");

        final File tempBitmapFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getActivity()), "pre_" + FbbUtils.getCurrentTimestamp() + ".png");

        FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {

            }

            @Override
            public String getDownloadUrl() {
                return communityTemplatePreviewDownloadUrl;
            }

            @Override
            public String getFilePathToSave() {
                return tempBitmapFile.getAbsolutePath();
            }

            @Override
            public int getFileLengthInBytes() {
                return 0;
            }

            @Override
            public void onDownloadProgress(int downloadProgressZeroToHundred) {

            }

            @Override
            public void onDownloadAlways(String downloadedSdcardBasedFilePath) {

            }

            @Override
            public void onDownloadSuccessful() {
                log("onDownloadSuccessful");
                // When the activity has finished, the callback stops here, before dismissing the
                // dialog or notifying the listener.
                if (isActivityFinished()) return;
                getFbbActivity().dismissProgressDialog();
                parentListener.onCommunityTemplateShareAsImage(tempBitmapFile);

            }

            @Override
            public void onDownloadFailed(String downloadFailedMessage) {
                log("onFailed : " + downloadFailedMessage);
                if (isActivityFinished()) return;
                getFbbActivity().dismissProgressDialog();
                FbbUtils.showShortToast(getActivity(), downloadFailedMessage);
            }
        });
    }

    /**
     * Choosing a template in the page starts its download immediately.
     */
    private void handleOnCommunityTemplateSelected(CommunityTemplate template) {
        setSelectedCommunityTemplate(template);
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

    /**
     * An empty or missing aspectRatio is ignored. "choose_from_gallery" and "picture_from_camera"
     * go to their own callbacks. "1:1", "3:4" and "4:3" map to square, portrait and landscape
     * presets. Any other value, such as "16:9", leaves preset null and returns without a callback.
     */
    private void handleBlankLayoutItemClicked(JSONObject jsonObj) {
        log("handleBlankLayoutItemClicked : " + jsonObj);
        String aspectRatio = jsonObj.optString("aspectRatio");
        if (TextUtils.isEmpty(aspectRatio)) return;
        if (aspectRatio.equals("choose_from_gallery")) {
            parentListener.onChooseFromGallerySelected();
            return;
        }
        if (aspectRatio.equals("picture_from_camera")) {
            parentListener.onTakePictureFromCameraSelected();
            return;
        }
        EditorLayoutPreset preset = null;
        switch (aspectRatio) {
            case "1:1":
                preset = EditorLayoutPreset.BASIC_IMAGE_SQUARE;
                break;
            case "3:4":
                preset = EditorLayoutPreset.BASIC_IMAGE_PORTRAIT;
                break;
            case "4:3":
                preset = EditorLayoutPreset.BASIC_IMAGE_LANDSCAPE;
                break;
        }
        if (preset == null) return;
        parentListener.onBlankLayoutSelected(preset);
    }

    /**
     * The field must be assigned before the download, because downloadAndReturnSelectedTemplate
     * and its callbacks read it.
     */
    private void setSelectedCommunityTemplate(CommunityTemplate selectedCommunityTemplate) {
        this.selectedCommunityTemplate = selectedCommunityTemplate;
        downloadAndReturnSelectedTemplate();
    }

    /**
     * The progress dialog stays up through both download and import; onDownloaded only logs, and
     * the listener receives the template only after onImported.
     */
    private void downloadAndReturnSelectedTemplate() {
        getFbbActivity().showProgressDialog("Downloading", "Just a moment..");
        this.selectedCommunityTemplate.downloadZipFileAndImport(this.getActivity(), new CommunityTemplate.DownloadZipFileAndImportListener() {
            @Override
            public void onDownloaded() {
                log("onDownloaded");

            }

            @Override
            public void onImported() {
                log("onImported");
                if (isActivityFinished()) return;
                getFbbActivity().dismissProgressDialog();
                parentListener.onCommunityTemplateImported(selectedCommunityTemplate);
            }

            @Override
            public void onFailed(String message) {
                log("onFailed : " + message);
                if (isActivityFinished()) return;
                getFbbActivity().dismissProgressDialog();
                FbbUtils.showShortToast(getActivity(), message);
            }
        });
    }

    /**
     * Reports the current selection without downloading it; the value is null if no template has
     * been chosen yet.
     */
    public void returnSelectedItemToCaller() {
        log("returnSelectedItemToCaller : " + this.selectedCommunityTemplate);
        this.parentListener.onCommunityTemplateImported(this.selectedCommunityTemplate);
    }

    /**
     * Offline, this returns false so the host handles back itself. Online, the page's
     * handleBackPress is asked to act and this always returns true; the page can send a back press
     * to the host through the bridge's triggerBackButtonPress.
     */
    @Override
    public boolean handleBackPressed() {
        boolean isBackPressHandled = false;
        if (!BasicNetworkType.isConnectedToInternet(getActivity())) return isBackPressHandled;
        if (Build.VERSION.SDK_INT >= 19) {
            String functionToExecuteJs = "window.ClientApi.handleBackPress();";
            wvCommunityTemplates.evaluateJavascript(functionToExecuteJs, new android.webkit.ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    log("onReceiveValue : " + s);
                }
            });
        } else {
            wvCommunityTemplates.loadUrl("javascript:window.ClientApi.handleBackPress();");
        }
        isBackPressHandled = true;
        return isBackPressHandled;
    }

    /**
     * Receives every outcome of this screen: back presses, a shareable preview file, a login
     * request, blank-layout, gallery and camera choices, and an imported template.
     */
    public interface SelectCommunityTemplateFragmentListener {
        public void triggerBackButtonPress();

        public void onCommunityTemplateShareAsImage(File preparedImageFile);

        public void onLoginToFacebookClicked();

        public void onBlankLayoutSelected(EditorLayoutPreset preset);

        public void onChooseFromGallerySelected();

        public void onTakePictureFromCameraSelected();

        public void onCommunityTemplateImported(CommunityTemplate template);
    }
}
