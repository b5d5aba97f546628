/*
 * A full-screen dialog fragment shows a web page for configuring one web layer and reports how
 * that ends to a listener. newInstance stores the layer's type info, its current config and the
 * listener; onCreateView inflates the layout and runs initialize, which sets the title and close
 * button and then loads the page named by the type info's "uniqueName". When an .html page
 * finishes loading, a script from the app's assets is injected. The page talks back through a
 * bridge named "Android": it can read the config and user info, cancel, or return an updated
 * config with a base64 preview image. Saving writes that image to a PNG in the cache directory and
 * hands its path to the listener; each exit path calls the listener first and then dismisses.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.CommunityTemplate;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureWebLayerFragment extends FbbDialogFragment{

    /**
     * Callbacks to the owner: exactly one of them is called each time the dialog is closed by the
     * close button, the back-press confirmation, the page's cancel, or a successful save.
     */
    public static interface ConfigureWebLayerFragmentListener
    {
        public void onSaveAndRenderSuccessful(JSONObject updatedConfig, String previewImagePath);
        public void onWebLayerConfigurationCancelled();
    }

    /**
     * Read for "title", "uniqueName" and "shallUseLayerTypeSoftwareForWebview"; every read uses
     * opt methods, so a missing key falls back to an empty string or false.
     */
    JSONObject webLayerTypeInfo;
    /**
     * May be null, in which case the bridge hands the page an empty string instead of JSON.
     */
    JSONObject webLayerConfig;
    ConfigureWebLayerFragmentListener parentListener;
    WebView wvMain;
    View imgCloseButton;
    TextView tvTitle;


    CommunityTemplate selectedCommunityTemplate;


    /**
     * The three values are kept only in fields of the instance built here, so callers must create
     * the fragment through this method.
     */
    public static ConfigureWebLayerFragment newInstance(JSONObject webLayerTypeInfo, JSONObject webLayerConfig, ConfigureWebLayerFragmentListener parent)
    {
        ConfigureWebLayerFragment instance = new ConfigureWebLayerFragment();
        instance.webLayerTypeInfo = webLayerTypeInfo;
        instance.webLayerConfig = webLayerConfig;
        instance.parentListener = parent;

        return instance;
    }


    @Override
    public void onStart() {
        super.onStart();

        // The dialog window exists by onStart, so the layout is stretched to match the parent in
        // both directions here, making the dialog full screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {

        // Back presses are routed to handleBackPressed, which asks for confirmation instead of
        // closing at once.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        // The title feature has to be removed before the dialog's content is set, which is why it
        // is done while the dialog is being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container)
    {
        this.rootView = inflater.inflate( R.layout.fragment_configure_web_layer, container, false);
        return rootView;
    }

    @Override
    protected void initializeVariables() {

    }

    /**
     * Unlike the back button, the close button cancels and dismisses without asking for
     * confirmation.
     */
    protected void initializeViews() {
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(webLayerTypeInfo.optString("title", ""));

        imgCloseButton = rootView.findViewById(R.id.imgCloseButton);
        imgCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                parentListener.onWebLayerConfigurationCancelled();
                dismiss();
            }
        });

    }

    @Override
    protected void initializeButtons() {

    }


    /**
     * rootView must already be inflated, because each of these steps looks up views in it; the
     * WebView is set up last, so the page loads only after the title and close button are ready.
     */
    @Override
    protected void initialize()
    {
        initializeVariables();
        initializeViews();
        initializeButtons();
        initializeWebView();
    }

    public void onFilterConditionUpdated()
    {
    }

    /**
     * For example, a uniqueName of "frame" on SDK level 30 gives
     * ".../web_layers/frame.html?sdkVersion=30"; with no uniqueName the path becomes
     * "/web_layers/.html".
     */
    public String getWebViewUrl()
    {
        String baseUrl = "https://webeditor.example/web_layers/" + webLayerTypeInfo.optString("uniqueName") +".html";
        baseUrl += "?sdkVersion=" + Build.VERSION.SDK_INT;
        return baseUrl;
    }

    /**
     * The WebView calls these bridge methods off the UI thread, so the methods that dismiss the
     * dialog or call the listener post their work with runOnUiThread, while the getters answer
     * directly.
     */
    private class MyProfileJsInterface {

        MyProfileJsInterface() { }

        @JavascriptInterface
        public void doDismiss() {
            ConfigureWebLayerFragment.this.getActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    parentListener.onWebLayerConfigurationCancelled();
                    ConfigureWebLayerFragment.this.dismiss();
                }
            });
        }

        /**
         * Both strings must parse as JSON objects; if parsing fails the error is only printed and
         * the dialog stays open.
         */
        @JavascriptInterface
        public void doSaveAndRender(final String updatedConfigJson, final String extraData)
        {
            ConfigureWebLayerFragment.this.getActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    try {
                        ConfigureWebLayerFragment.this.doSaveAndRender(new JSONObject(updatedConfigJson), new JSONObject(extraData));
                    }catch (JSONException jex)
                    {
                        jex.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public String getCurrentWebLayerConfig() {
            if( webLayerConfig == null){
                return "";
            }else{
                return webLayerConfig.toString();
            }
        }


        /**
         * Returns the stored registration details serialized as a JSON string for the page to
         * parse.
         */
        @JavascriptInterface
        public String getCurrentUserInfo() {

            JSONObject userInfo = UserRegistrationManager.getInstance(ConfigureWebLayerFragment.this.getActivity()).getUserRegistrationDetails();
            return userInfo.toString();
        }


        @JavascriptInterface
        public String getCurrentLoggedInFacebookUserInfo() {

            JSONObject userInfo = UserRegistrationManager.getInstance(ConfigureWebLayerFragment.this.getActivity()).getCurrentLoggedInFacebookUserInfo();
            return userInfo.toString();
        }




    }

    /**
     * extraData must hold a "base64Image" entry; the decoded bitmap is written to a
     * timestamp-named PNG in the cache directory. The listener is called and the dialog dismissed
     * only after the file is written, and any failure shows a "Failed : " toast and leaves the
     * dialog open.
     */
    private void doSaveAndRender(JSONObject updatedWebLayerConfig, JSONObject extraData)
    {
        try {
            String base64Image = extraData.getString("base64Image");
            Bitmap bmp = FbbUtils.base64ToBitmap(base64Image);

            File previewImagePathFile = new File( FbbFileSystem.getCacheDirectoryForFiles(ConfigureWebLayerFragment.this.getActivity()), FbbUtils.getCurrentTimestamp() +".png");
            FbbUtils.saveBitmapToFile(previewImagePathFile, bmp, Bitmap.CompressFormat.PNG, 100);

            parentListener.onSaveAndRenderSuccessful( updatedWebLayerConfig,  previewImagePathFile.getAbsolutePath());
            dismiss();

        } catch (Exception ex) {
            ex.printStackTrace();
            FbbUtils.showShortToast(ConfigureWebLayerFragment.this.getActivity(), "Failed : "+ ex.getLocalizedMessage());
        }

    }
    public void initializeWebView()
    {
        // JavaScript is needed for the page and the bridge, and DOM storage lets the page use
        // localStorage.
        this.wvMain = (WebView) rootView.findViewById(R.id.wvMain);
        WebSettings webSettings = this.wvMain.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Software rendering is used when either the editor-wide check or this layer type's own
        // flag asks for it.
        if(Editor.shallUseLayerTypeSoftwareForWebview(getActivity()) || this.webLayerTypeInfo.optBoolean("shallUseLayerTypeSoftwareForWebview"))
        {
            this.wvMain.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Pages reach the bridge methods as window.Android.
        this.wvMain.addJavascriptInterface(new MyProfileJsInterface(), "Android");

        this.wvMain.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The bridge is exposed to every page this WebView shows, so only pages of the web
                // layer's host load here; a link to another host opens in the browser.
                if(Uri.parse(getWebViewUrl()).getHost().equalsIgnoreCase(Uri.parse(url).getHost()))
                {
                    return false;
                }
                FbbUtils.openWebsiteInBrowser(getActivity(), url);
                return true;
            }

            // Loads that are not .html pages get no script, and nothing is injected once the
            // activity is finishing, since the asset read below needs the activity.
            public void onPageFinished(WebView view, String url) {
                log("onPageFinished js : "+ url);


                if(!url.toLowerCase().contains(".html"))
                {
                    return;
                }

                if( isActivityFinished() )
                {
                    return;
                }

                // The initiator script is read from the app's assets as plain text and run in the
                // loaded page.
                String jsString = FbbUtils.getJsonFromAssets( ConfigureWebLayerFragment.this.getActivity(), "editor/webLayer/initiator.js");


                // evaluateJavascript runs the script and returns its result to the callback, which
                // only logs it; the javascript: URL path runs the script but gives back no result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    wvMain.evaluateJavascript(jsString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            log("onReceiveValue : "+value);
                        }
                    });
                } else {
                    //Older API version just run your app by calling loadUrl on WebView instance.
                    wvMain.loadUrl("javascript:" + jsString);
                }




            }
        });

        String url = getWebViewUrl();
        this.wvMain.loadUrl(url);

    }



    /**
     * Always returns true to show the back press was handled; the dialog closes only if the user
     * confirms.
     */
    public boolean handleBackPressed()
    {
        showConfirmExitEditorDialog();
        return true;
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();

        log("On Pause Called : " + this.selectedCommunityTemplate);

    }

    @Override
    public void onResume() {
        super.onResume();

        log("On Resume Called : " + this.selectedCommunityTemplate);

    }


    private void setSelectedCommunityTemplate(CommunityTemplate communityTemplate)
    {
        this.selectedCommunityTemplate = communityTemplate;
    }
    /**
     * "Exit" cancels through the listener and dismisses, while "Cancel" only closes the alert and
     * leaves the configuration dialog open.
     */
    protected void showConfirmExitEditorDialog()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Go back without saving layer...");
        alertDialog.setMessage("Confirm exit");

        alertDialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {

                parentListener.onWebLayerConfigurationCancelled();
                dismiss();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }



}
