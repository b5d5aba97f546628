/*
 * Turns Unicode Malayalam text into an ASCII font encoding by one of three routes: JavaScript in
 * an off-screen WebView page from the assets, a Java matcher driven by a key-to-value table read
 * from an assets JSON file, or a server request. One shared instance is built on first use;
 * building it fills the table first and then starts loading the page. doConversion tries the
 * JavaScript route and falls back to Java only when that call throws right away. On API 25 and
 * above the script result comes to a per-call callback, while below it comes back through a
 * JavaScript bridge and one shared listener field.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UnicodeToAsciiConverter {

  Context context;
  WebView webView;


    private static UnicodeToAsciiConverter sharedInstance;
    /**
     * Builds the instance on the first call only; the context passed then is kept, and contexts
     * passed later are ignored.
     */
    public static UnicodeToAsciiConverter getSharedInstance(Context context) {
        if(sharedInstance == null){
            sharedInstance = new UnicodeToAsciiConverter(context);

        }

        return sharedInstance;
    }

    private UnicodeToAsciiConverter(Context sharedContext){
        this.context = sharedContext;
        initialize();
    }

    private void initialize(){
        // The table is filled before the WebView exists, so the Java fallback does not depend on
        // the page.
        initializeVariables();
        initializeWebView();
    }

    private void initializeWebView(){
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes ConverterInterface to page script under the name "Android", which is how
        // onConversionComplete gets called on older API levels.
        webView.addJavascriptInterface(new ConverterInterface(), "Android");
        // loadUrl returns before the page has finished loading.
        webView.loadUrl("file:///android_asset/unicodeToAsciiMaps/index.html");

    }

   String selectedFont;
    HashMap<String, String> mapTable;


    /**
     * Reads the "font" string and copies every entry of the "map" object into mapTable. On a
     * JSONException the trace is printed and the fields keep whatever was set before the failure,
     * so mapTable can stay null.
     */
    private void initializeVariables(){
        String testJson = "unicodeToAsciiMaps/malayalam.json";
        try {
            JSONObject jsonObject = new JSONObject(FbbUtils.getJsonFromAssets(context,testJson));
            this.selectedFont =  jsonObject.getString("font");
            this.mapTable = new HashMap<String , String>();
            JSONObject mapTableFromJson = jsonObject.getJSONObject("map");
            Iterator<String> keysItr = mapTableFromJson.keys();

            while(keysItr.hasNext()) {
                String key = keysItr.next();
                String value = mapTableFromJson.getString(key);
                this.mapTable.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public  interface  DoConversionListener{
        void onConverted(String originalText, String convertedTextAscii);
    }

    /**
     * Errors raised later inside the script callback do not reach this catch; they are handled in
     * that callback.
     */
    public void doConversion(String userInput, DoConversionListener listener){

        try {
            doConversionInJavaScript(userInput,listener);
        } catch (Exception e) {
            e.printStackTrace();
            String output = doConversionInJava(userInput);
            listener.onConverted(userInput,output);
        }
    }

    /**
     * Posts the text and the locale language to the DO_UNICODE_CONVERSION endpoint. On success the
     * listener gets "textInAscii", or an empty string if that key is absent; on error the listener
     * is not called and the message is only logged.
     */
    public void doConversionInServer(String text , DoConversionListener listener){
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener(){


            @Override
            public void onApiRequestDone(JSONObject jsonObject) {
                log( "doConversionInServer onApiRequestDone : "+jsonObject);
                String textInAscii = jsonObject.optString("textInAscii","");
                listener.onConverted(text,  textInAscii);
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                log("doConversionInServer onApiRequestError : "+errorMessage);

            }

            @Override
            public void onApiRequestAlways(String message) {
                log("doConversionInServer onApiRequestAlways : "+message);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject= new JSONObject();
                jsonObject.put("text",text);
                jsonObject.put("localeLanguage", CustomFontLanguage.getLocaleLanguage());
                return jsonObject;

            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.DO_UNICODE_CONVERSION;
            }
        });

        log("doConversionInServer start : "+text);
    }

    /**
     * Only the pre-API-25 path sets this, and each call overwrites it, so overlapping conversions
     * all report to the last listener set.
     */
    private DoConversionListener currentDoConversionListener;

    public void doConversionInJavaScript( String strText, DoConversionListener listener){

        if (Build.VERSION.SDK_INT >= 25){

            String text="";
            try {
                // quote builds a JavaScript-ready string literal, for example the input a"b
                // becomes "a\"b" with the outer quotes included.
                text = JSONObject.quote(strText);
            } catch (Exception e) {
                log("UnsupportedEncodingException convert "+e.toString());
                   e.printStackTrace();
                text = strText;

            }

            // Execute JS method and get value
            String finalText = strText;

            // The callback gets the script's return value encoded as JSON, so an object return
            // arrives as JSON text whose "result" field is read.
            this.webView.evaluateJavascript("window.convertUnicodeToMalayalamAscii(" + text + ");",  new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            log("onReceiveValue : "+value);



                            try {

                                JSONObject jsonObject = new JSONObject(value);
                                log("onReceiveValue as json : "+jsonObject.getString("result"));
                                listener.onConverted(finalText,  jsonObject.getString("result"));

                            } catch (Exception e) {
                                e.printStackTrace();
                                // When the value is not an object holding "result", it is treated
                                // as a quoted string. Values longer than two characters lose their
                                // first and last characters, and doubled backslashes are
                                // collapsed, so "abc" becomes abc.
                                String trimmedValue = "";
                                if(value.length()>2){
                                    trimmedValue = value.substring(1);
                                    trimmedValue = trimmedValue.substring(0,trimmedValue.length()-1);
                                }else{
                                    trimmedValue = value;
                                }

                                log("onReceiveValue trim : "+trimmedValue+"      ,,        "+trimmedValue.replace("\\\\","\\"));
                                trimmedValue =trimmedValue.replace("\\\\","\\");
                                listener.onConverted(finalText,  trimmedValue);

                            }

                        }
                    });




        }else{

            // Result comes back through ConverterInterface.onConversionComplete
            currentDoConversionListener = listener;
            log("doing conv with call back "+strText);

            try {
                // If quoting fails, the raw text is placed into the script unquoted.
                strText = JSONObject.quote(strText);
            } catch (Exception e) {
                log("UnsupportedEncodingException convert "+e.toString());
                e.printStackTrace();

            }
            // The script runs with no return path here; its result arrives later through
            // onConversionComplete.
            webView.loadUrl("javascript:convertUnicodeToMalayalamAsciiWithCallback(" +strText + ")");
        }

    }

    private class ConverterInterface {

        ConverterInterface(){
            super();

        }

        /**
         * WebView calls bridge methods on its own background thread, so the listener is invoked
         * there and not on the UI thread.
         */
        @JavascriptInterface
        public void onConversionComplete(String originalText, String convertedTextAscii) {
            log("onConversionComplete : "+originalText+",,"+convertedTextAscii);

            // If no listener was ever stored, for example when only the API 25 path has run, the
            // result is dropped.
            if(currentDoConversionListener !=null){
                currentDoConversionListener.onConverted(originalText,  convertedTextAscii);
            }
        }
    }

    /**
     * Greedy longest match: at each position it tries a 3-character key, then 2, then 1, and uses
     * the first one found in mapTable. Vowel-sign keys are moved in front of the characters
     * already written, and flag records that the last step was the key handled with flag 1 below.
     */
    public String doConversionInJava(String str) {
        String mal = "";
        int i = 0;
        int flag = 0;
        while (i < str.length()) {
            // Try the longest key first: 3, then 2, then 1 characters
            for (int j = 3; j > 0; j--) {

                String key = "";
                if (j == 3) {
                    try {
                        // Near the end of the input substring throws, so the key becomes the rest
                        // of the string. At the last character all three tries test that same
                        // single character.
                        key = str.substring(i, i + 3);
                    } catch (Exception e) {
                        key = str.substring(i);
                    }

                } else if (j == 2) {
                    try {
                        key = str.substring(i, i + 2);
                    } catch (Exception e) {
                        key = str.substring(i);
                    }
                } else {
                    try {
                        key = str.substring(i, i + 1);
                    } catch (Exception e) {
                        key = str.substring(i);
                    }
                }

                    if (mapTable.containsKey(key)) {
                        String val = mapTable.get(key);
                        if (mal.isEmpty()) {
                            // Nothing is written yet for a sign to go in front of, so the mapped
                            // value is written as it is.
                            mal = val;
                            flag = 0;
                        } else if (key.equals("ൈ")) {
                            if (flag != 1) {
                                // The mapped sign is placed before the last output character, or
                                // before the last two when flag is 1.
                                mal = mal.substring(0, mal.length() - 1) + val + mal.charAt(mal.length() - 1);
                            } else {
                                mal = mal.substring(0, mal.length() - 2) + val + mal.charAt(mal.length() - 2) + mal.charAt(mal.length() - 1);
                                flag = 0;
                            }
                        } else if (key.equals("ൊ") || key.equals("ൌ") || key.equals("ോ")) {
                            if (flag != 1) {
                                // Two-part signs wrap the last character: output "ab" with value
                                // "XY" becomes "aXbY". This needs val to have at least two
                                // characters.
                                mal = mal.substring(0, mal.length() - 1) + val.charAt(0) + mal.charAt(mal.length() - 1) + val.charAt(1);
                            } else {
                                mal = mal.substring(0, mal.length() - 2) + val.charAt(0) + mal.charAt(mal.length() - 2) + mal.charAt(mal.length() - 1) + val.charAt(1);
                                flag = 0;
                            }

                        } else if (key.equals("്യേ") || key.equals("്യെ")) {
                            mal = mal.substring(0, mal.length() - 1) + val.charAt(0) + mal.charAt(mal.length() - 1) + val.charAt(1);
                            flag = 0;
                        } else if (key.equals("െ") || key.equals("േ") || key.equals("്ര")) {
                            if (flag == 1) {
                                // With flag 1 the first value character goes before the last two
                                // output characters, as in the single-sign case.
                                mal = mal.substring(0, mal.length() - 2) + val.charAt(0) + mal.charAt(mal.length() - 2) + mal.charAt(mal.length() - 1);
                                flag = 0;
                            } else {mal =mal.substring(0, mal.length() - 1) + val.charAt(0) + mal.charAt(mal.length() - 1) ;

                            }
                            if (key.equals("്ര")) {
                                // This marks that the next sign handled with flag 1 should go
                                // before the last two output characters and not just the last one.
                                flag = 1;
                            }

                        } else {
                            // Any other mapped key is appended, and the flag is cleared.
                            mal = mal + val;
                            flag = 0;
                        }
                        // Advances by the tried length even when the key was cut short at the end,
                        // which only moves i past the end and ends the loop; break stops shorter
                        // keys being tried.
                        i = i + j;

                        break;
                    } else if (j == 1) {
                        // A single character with no table entry is copied unchanged.
                        mal += key;
                        i += 1;
                        flag = 0;
                    }
            }
        }
        return mal;


    }

    /**
     * These helpers tag messages with the simple class name.
     */
    public void log(String message ){
        FbbUtils.log(getClass().getSimpleName(),message);
    }
    public void logError(String message ){
        FbbUtils.logError(getClass().getSimpleName(),message);
    }
    public void logWarning(String message ){
        FbbUtils.logWarning(getClass().getSimpleName(),message);
    }
    
}
