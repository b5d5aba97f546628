/*
 * Watches an EditText and sends each finished ASCII word before the cursor for transliteration.
 * The result replaces the word in the text, and a LinearLayout fills with up to three alternatives
 * plus the typed word, each of which can be tapped to swap it in. Results come from an in-memory
 * map, preloaded from a bundled asset and from shared preferences, or else from a background HTTP
 * POST whose parsed candidates are added to that map and queued for saving. The single shared
 * instance holds the watched views and listener from startListening until stopListening, and tasks
 * that finish after that skip the UI. doSaveCurrentCachedWordsToSharedPrefs merges the queue into
 * preferences, and uploadCurrentTranliterationCacheToServer sends that saved set once per upload
 * key.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transliterates completed words typed into an EditText and shows a short list
 * of suggestions the user can tap to replace the word.
 */
public class LocaleTransliterator implements FbbLogger {


    /*
        -----------------------------------------
        Singleton
        -----------------------------------------
     */
    private static LocaleTransliterator sharedInstance;


    /*
        -----------------------------------------
        Properties
        -----------------------------------------
     */
    public static String TRANSLITERATOR_WORDS_CACHE_JSON = "TRANSLITERATOR_WORDS_CACHE_JSON";
    /**
     * Preference key under which setTransliterationRequestUrl stores the endpoint and
     * getTransliterationRequestUrl reads it back.
     */
    private static String TRANSLITERATION_URL = "TRANSLITERATION_URL"; //shared prefs key
    /**
     * Memo of the endpoint read from preferences; null means the next getTransliterationRequestUrl
     * call reads preferences again.
     */
    private static String tempCacheRequestUrl;

    /**
     * Always the application context from getSharedInstance, so it can outlive any activity that
     * uses this instance.
     */
    Context context;
    /**
     * The watched field, the suggestion strip and the listener are set together in startListening
     * and cleared together in stopListening, so code that finds one non-null expects the others to
     * be set too.
     */
    EditText editTextToListen;
    LinearLayout llTransliterationSuggestions;
    LocaleTransliteratorListener localeTransliteratorListener;
    /**
     * Created once in the constructor; the same instance is added and removed, so
     * removeTextChangedListener detaches exactly what startListening attached.
     */
    TextWatcher textWatcher;
    /*
        -----------------------------------------
        The currently running tasks for transliterating - used to avoid
        requesting the same word twice
        -----------------------------------------
     */
    LinkedHashMap<String, TransliterateTask> currentTransliterationTasks;
    /**
     * Maps an ASCII word to its candidates joined by commas; the first candidate is the default
     * replacement.
     */
    HashMap<String, String> transliterationCache;

    /* hold the list of words to put in shared prefs
    *  emptied once they have been saved
    *
    * */
    HashMap<String, String> wordsToSaveToSharedPrefs;


    /*
        -----------------------------------------
        Constructors
        -----------------------------------------
     */
    public static LocaleTransliterator getSharedInstance(Context context) {
        // This is lazy and not synchronized, so it is meant to be called from the main thread. The
        // first caller's application context is kept for the whole life of the instance.
        if (sharedInstance == null) {
            sharedInstance = new LocaleTransliterator(context.getApplicationContext());
        }
        return sharedInstance;
    }

    private LocaleTransliterator(Context context) {
        this.context = context;
        initialize();
    }


    /*
        -----------------------------------------
        Initialize
        -----------------------------------------
     */
    private void initialize() {
        initializeVariables();
        initializeTextWatcher();
    }

    /**
     * Builds the empty maps first, then fills the cache from the asset and afterwards from
     * preferences.
     */
    private void initializeVariables() {
        currentTransliterationTasks = new LinkedHashMap<>();
        transliterationCache = new HashMap<>();
        wordsToSaveToSharedPrefs = new HashMap<>();

        //Pre populate cache
        try {
            // The asset is always the Malayalam word list; its JSON object maps each word to a
            // comma-joined candidate string.
            JSONObject jsonObject = new JSONObject(FbbUtils.getJsonFromAssets(context, CustomFontLanguage.MALAYALAM.getWordsCacheFilePath()));
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String words = jsonObject.getString(key);
                transliterationCache.put(key, words);
            }

            //Words cache from shared prefs (if any)
            String wordsCacheInSharedPrefs = FbbUtils.getStringFromSharedPreferences(context, TRANSLITERATOR_WORDS_CACHE_JSON, null);
            if (!TextUtils.isEmpty(wordsCacheInSharedPrefs)) {
                JSONObject jsoncache = new JSONObject(wordsCacheInSharedPrefs);
                Iterator<String> cachekeys = jsoncache.keys();
                while (cachekeys.hasNext()) {
                    String key = cachekeys.next();
                    String words = jsoncache.getString(key);
                    transliterationCache.put(key, words);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /*
        -----------------------------------------
        Listener
        -----------------------------------------
     */
    public void stopListening() {
        // Nothing is attached, so there is nothing to detach; this also makes the first
        // startListening call safe.
        if (editTextToListen == null) {
            return;
        }
        // The watcher is removed before the fields are cleared, so later edits to that field no
        // longer reach this instance. Tasks still in flight then find a null listener in
        // onPostExecute and leave the UI alone.
        editTextToListen.removeTextChangedListener(textWatcher);
        editTextToListen = null;
        llTransliterationSuggestions.removeAllViews();
        llTransliterationSuggestions = null;
        localeTransliteratorListener = null;

    }

    /**
     * This will take the current cache to the shared prefs, called externally.
     * can use LocaleTransliterator.getSharedInstance(activity).doSaveCurrentCachedWordsToSharedPrefs(); to call it
     */
    public void doSaveCurrentCachedWordsToSharedPrefs() {
        log("doSaveCurrentCachedWordsToSharedPrefs called : " + wordsToSaveToSharedPrefs);
        // An empty queue starts no background task.
        if (wordsToSaveToSharedPrefs == null) {
            return;
        }
        if (wordsToSaveToSharedPrefs.isEmpty()) {
            return;
        }
        //do save the shared prefs asincronously
        new SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2(context, wordsToSaveToSharedPrefs).executeOnPreferredExecutor();

    }

    public void startListening(EditText editTextToListen, LinearLayout llTransliterationSuggestions, LocaleTransliteratorListener localeTransliteratorListener) {
        // Detaches any previously watched field first, so only one EditText drives this instance
        // at a time.
        stopListening();
        log("startListening : " + editTextToListen);
        this.editTextToListen = editTextToListen;
        this.llTransliterationSuggestions = llTransliterationSuggestions;
        this.localeTransliteratorListener = localeTransliteratorListener;
        editTextToListen.addTextChangedListener(textWatcher);
    }


    /*
        -----------------------------------------
        Text Change Handling
        -----------------------------------------
     */
    private void initializeTextWatcher() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged does work, so every change, including the setText calls
                // made by this class, triggers a full rescan.
                doTransliterateRequestIfRequired();

            }
        };
    }

    /**
     * Replaces the source text with the new transliterated text.
     *
     * @param original             The text to replace.
     * @param replacement          The new text to replace with.
     * @param transliterateChoices
     */
    private void updateTransliterationControlValue(String original, String replacement, ArrayList<String> transliterateChoices) {
        // Replace the word with the chosen transliteration

        String editTextString = editTextToListen.getText().toString();
        // Case-insensitive pre-check; if the word is gone from the text, for example deleted while
        // a request ran, neither the text nor the strip changes.
        if (!editTextString.toLowerCase().contains(original.toLowerCase())) {
            return;
        }
        // Without the UNICODE_CHARACTER_CLASS flag, \w means ASCII letters, digits and underscore,
        // so every standalone ASCII occurrence is replaced. For example, with the text hi hi, both
        // occurrences change.
        String newString = editTextString.replaceAll("(?<!\\w)" + Pattern.quote(original) + "(?!\\w)", Matcher.quoteReplacement(replacement));
        // Read before setText, which replaces the content and with it the selection.
        int selectioncursor = editTextToListen.getSelectionStart();
        editTextToListen.setText(newString);
        try {
            // Shifts the old cursor by the length difference of one replacement. For example, with
            // the text amma followed by a space and the cursor at 5, a 3-character replacement for
            // the 4-character word gives 5 - 4 + 3 = 4.
            if (newString.length() >= selectioncursor) {
                editTextToListen.setSelection(selectioncursor - original.length() + replacement.length());
            } else {
                editTextToListen.setSelection(newString.length());
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        ;
        // Update the UI suggestions with the latest transliteration
        updateSuggestionsControl(original, transliterateChoices);

    }

    /**
     * The clicked view's tag is the word to insert, and the strip's tag is the word currently in
     * the text that it replaces.
     */
    protected void suggestionItemClicked(View btnItemTag) {
        log("suggestionItemClicked : " + btnItemTag.getTag() + " ,, " + llTransliterationSuggestions.getTag());
        String tag = "" + btnItemTag.getTag();
        String tabTag = "" + llTransliterationSuggestions.getTag();

        String newString = "";
        String editTextString = editTextToListen.getText().toString();
        if (editTextString.toLowerCase().contains(tabTag.toLowerCase())) {

            // Every whole occurrence of the current word is replaced, not one inside a longer word;
            // Malayalam vowel signs, virama and joiners count as word characters too. The strip's
            // tag is then set to the clicked word, so the next click replaces that word in turn.
            newString = editTextString.replaceAll("(?<![\\p{L}\\p{M}\\p{N}_\\u200C\\u200D])" + Pattern.quote(tabTag) + "(?![\\p{L}\\p{M}\\p{N}_\\u200C\\u200D])", Matcher.quoteReplacement(tag));

            // setText fires the watcher again, so doTransliterateRequestIfRequired runs nested
            // inside this click.
            editTextToListen.setText(newString);
            llTransliterationSuggestions.setTag(tag);
            try {
                // Aims one past the end of the last occurrence of the word. For example, with the
                // text X and the tag X, the position is 0 + 1 + 1 = 2, which is past the end; the
                // call throws, and the catch below keeps the click from failing.
                editTextToListen.setSelection(newString.lastIndexOf(tag) + tag.length() + 1);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            ;
        }
    }

    /**
     * Always clears the strip first, so an empty or null choice list leaves no stale suggestions.
     */
    private void updateSuggestionsControl(String original, ArrayList<String> transliterationChoices) {
        // Repopulate the suggestions view with just the transliterations

        llTransliterationSuggestions.removeAllViews();

        if (transliterationChoices == null) {
            return;
        }
        int choiceCount = transliterationChoices.size();
        if (choiceCount == 0) {
            return;
        }
        // Caps the suggestions shown. For example, 5 choices give 3 suggestion views plus the
        // original word, 4 views in all.
        int maxCount = 3;
        if (choiceCount > maxCount) {
            choiceCount = maxCount; // Just use the first 3
        }

        // Add a suggestion view for each transliteration
        for (int i = 0; i < choiceCount; i++) {
            llTransliterationSuggestions.addView(createSuggestionView(transliterationChoices.get(i)));
        }
        // Add one additional suggestion without a transliteration (original text is default)
        llTransliterationSuggestions.addView(createSuggestionView(original));
        // The first choice is the word updateTransliterationControlValue just wrote into the text,
        // so the strip's tag names what the next suggestion click must replace.
        llTransliterationSuggestions.setTag(transliterationChoices.get(0));

    }

    private View createSuggestionView(String word) {
        // Inflated with no parent, so the view takes its layout params from the strip when addView
        // adds it.
        View suggestionView = LayoutInflater.from(llTransliterationSuggestions.getContext()).inflate(R.layout.partial_ll_tranliteration_suggestion, null, false);
        // The tag holds the exact word that suggestionItemClicked inserts.
        suggestionView.setTag(word);
        ((TextView) suggestionView.findViewById(R.id.textView)).setText(word);
        suggestionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestionItemClicked(v);
            }
        });
        return suggestionView;
    }

    public void doTransliterateRequestIfRequired() {
        // Called before startListening or after stopListening, there is no field to read.
        if (editTextToListen == null) {
            log("doTransliterateRequestIfRequired : editText is null");
            return;
        }
        // Only the text before the cursor is scanned, so words after the cursor are left alone.
        String partialText = editTextToListen.getText().toString().substring(0, editTextToListen.getSelectionStart());
        log("doTransliterateRequestIfRequired : " + partialText);

        if (TextUtils.isEmpty(partialText)) {
            return;
        }
        // A word is treated as finished only once a space or newline is typed before the cursor; a
        // single word with no separator sends nothing.
        if (!partialText.contains(" ") && !partialText.contains("\n")) {
            return;
        }
        // ASCII word runs only, so text already transliterated into non-ASCII letters is not
        // matched again.
        Pattern wordPattern = Pattern.compile("\\w+");

        Matcher wordMatcher = wordPattern.matcher(partialText);
        // Make requests to the translation API for any words that don't already
        // have transliteration data

        while (wordMatcher.find()) {
            String matchedWord = wordMatcher.group();

            log("matchedWord : " + matchedWord);

            // Skip the word still being typed at the cursor
            if (partialText.endsWith(matchedWord)) {
                continue;
            }

            // A request already in flight for this word is not repeated.
            if (currentTransliterationTasks.containsKey(matchedWord)) {
                continue;
            }
            doTransliterateRequestForWord(matchedWord);

        }

    }

    private TransliterateTask doTransliterateRequestForWord(String word) {
        // Words with digits or non-ASCII characters are never looked up or sent.
        if (!isWordAscii(word)) {
            return null;
        }
        log("doTransliterateRequestForWord (" + word + ") : ");
        if (currentTransliterationTasks.containsKey(word)) {
            return null;
        }

        // Use cached transliterations if available
        if (transliterationCache.containsKey(word)) {
            String transliterateChoices = transliterationCache.get(word);
            String[] chuncksInChoices = transliterateChoices.split(",");
            ArrayList<String> transliterateChoicesList = new ArrayList<String>();
            String original = chuncksInChoices[0];
            for (int i = 0; i < chuncksInChoices.length; i++) {
                transliterateChoicesList.add("" + chuncksInChoices[i]);
            }
            updateTransliterationControlValue(word, original, transliterateChoicesList);
            localeTransliteratorListener.onTransliterateSuccessful(word, original, transliterateChoicesList);
        } else { // Do the transliteration request for this word.
            TransliterateTask transliterateAsync = new TransliterateTask(word);
            // Registered before execution, so the rescans that this word's own edits trigger see
            // it as in flight and skip it.
            currentTransliterationTasks.put(word, transliterateAsync);
            transliterateAsync.executeOnPreferredExecutor();
            return transliterateAsync;

        }
        // Returns the task only on the network path and null otherwise; the caller here ignores
        // the value.
        return null;
    }

    @Override
    public void log(String message) {
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    @Override
    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    @Override
    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }

    /**
     * Returns true only when every character is below 128 and not a digit. For example, hello
     * gives true, and hello2 and any Malayalam word give false.
     */
    public boolean isWordAscii(String word) { // Only ASCII words without digits should be transliterated
        for (int j = 0; j < word.length(); j++) {
            char c = word.charAt(j);
            if (c >= 128 || (c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the URL to make transliteration requests
     *
     * @param context
     * @param url     The URL to use for POST requests
     */
    public static void setTransliterationRequestUrl(Context context, String url) {
        // Drops the memo so the next getTransliterationRequestUrl call rereads the new value from
        // preferences.
        FbbUtils.saveToSharedPreferences(context, TRANSLITERATION_URL, url);
        tempCacheRequestUrl = null;
    }

    public static String getTransliterationRequestUrl(Context context) {
        if (tempCacheRequestUrl != null) {
            return tempCacheRequestUrl;
        }
        // Falls back to a built-in default endpoint when no URL has been saved; the result is
        // memoised until setTransliterationRequestUrl is called.
        tempCacheRequestUrl = FbbUtils.getStringFromSharedPreferences(context, TRANSLITERATION_URL, "https://inputtools.google.com/request");
        return tempCacheRequestUrl;
    }


    /*
        -----------------------------------------
        Api Request
        -----------------------------------------
     */

    public void uploadCurrentTranliterationCacheToServer(final int uploadKey, final UploadCurrentTranliterationCacheToServerListener updateCurrentFacebookLoginStatusToServerListener) {
        // The done flag is kept per upload key, so a new key uploads again, even if the words are
        // unchanged.
        final String sharedPrefsKeyForUpload = "UPLOAD_CURRENT_TRANSLITERATION_CACHE_TO_SERVER__" + uploadKey;

        /*
            To avoid uploading mostly same stuff
         */
        if (FbbUtils.getBooleanFromSharedPreferences(context, sharedPrefsKeyForUpload, false)) {
            return;
        }
        try {
            final String wordsCacheInSharedPrefs = FbbUtils.getStringFromSharedPreferences(context, TRANSLITERATOR_WORDS_CACHE_JSON, null);
            // Only the words already saved to preferences are sent, not the asset words or the
            // unsaved queue; nothing saved yet sends an empty object.
            final String fbbLoginId = TextUtils.isEmpty(wordsCacheInSharedPrefs) ? "{}" : wordsCacheInSharedPrefs;

            // Malformed saved JSON throws here, falls to the outer catch, and sends no request or
            // listener call.
            JSONObject jsonObject = new JSONObject(fbbLoginId);

            FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

                @Override
                public JSONObject getApiRequestPayloadConfig() throws JSONException {
                    JSONObject payload = new JSONObject();
                    // The request body is an object whose words field holds the saved
                    // word-to-candidates object.
                    payload.put("words", jsonObject);

                    log("uploadCurrentTranliterationCacheToServer" + payload);
                    return payload;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    return FbbApi.ApiEndpoints.UPLOAD_CURRENT_TRANSLITERATION_CACHE_TO_SERVER;
                }

                @Override
                public void onApiRequestDone(JSONObject responseJsonObject) {
                    log("updateCurrentFacebookLoginStatusToServer onApiRequestDone : " + responseJsonObject);

                    //To avoid uploading mostly same stuff
                    FbbUtils.saveToSharedPreferences(context, sharedPrefsKeyForUpload, true);
                }

                @Override
                public void onApiRequestError(String errorMessage) {
                    log("uploadCurrentTranliterationCacheToServer onApiRequestError : " + errorMessage);
                }

                @Override
                public void onApiRequestAlways(String rawResponse) {
                    log("uploadCurrentTranliterationCacheToServer onApiRequestAlways : " + rawResponse);

                    // The listener is called from onApiRequestAlways, not onApiRequestDone, so
                    // this call does not depend on the done flag being written.
                    updateCurrentFacebookLoginStatusToServerListener.onUploadCurrentTranliterationCacheToServerSuccessful();

                }

            });
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }


    /**
     * onStartTransliterate and onTransliterateError come only from the network task;
     * onTransliterateSuccessful comes from both the cache path and the network path.
     */
    public interface LocaleTransliteratorListener {
        void onStartTransliterate(String queryWord);

        void onTransliterateSuccessful(String queryWord, String transliteration, ArrayList<String> transliterateChoices);

        void onTransliterateError(String queryWord, String errorMessage);


    }

    public interface UploadCurrentTranliterationCacheToServerListener {
        void onUploadCurrentTranliterationCacheToServerSuccessful();
    }


    /**
     * One task per word. It posts a form request in the background and on the main thread parses
     * the reply, updates the cache, the queue, the text and the strip, and calls the listener.
     */
    private class TransliterateTask extends AsyncTaskV2<String, String, String> {
        // Setup the parameters for the transliteration request


        final static String charsetName = "UTF-8";
        final static String requestContentType = "application/x-www-form-urlencoded;charset=" + charsetName;

        String queryText;
        URL requestUrl;
        /**
         * Set in doInBackground and nulled in its finally block, so it is non-null only while a
         * request is open.
         */
        HttpURLConnection httpURLConnection = null;

        public TransliterateTask(String queryText) {
            this.queryText = queryText;
        }

        @Override
        protected void onPreExecute() {
            // Runs only for network lookups, and only when something is still listening.
            if (localeTransliteratorListener != null) {
                localeTransliteratorListener.onStartTransliterate(queryText);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays -1 if a failure happens before a response code is read, which is the value the
            // error log then shows.
            int responseCode = -1;
            String responseString = "";
            try {
                // The endpoint is looked up for each request, so a URL set later applies to the
                // next word.
                requestUrl = new URL(getTransliterationRequestUrl(context));

                httpURLConnection = (HttpURLConnection) requestUrl.openConnection();

                httpURLConnection.setRequestProperty("Accept-Charset", charsetName);
                httpURLConnection.setRequestProperty("Content-Type",
                        requestContentType);

                // Connect and read each wait up to 30 seconds before an exception turns into an
                // error result.
                httpURLConnection.setReadTimeout(30 * 1000);
                httpURLConnection.setConnectTimeout(30 * 1000);

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                // Write the query parameters to the request body


                OutputStream output = httpURLConnection.getOutputStream();
                BufferedWriter outputWriter = new BufferedWriter(
                        new OutputStreamWriter(output, "UTF-8"));


                // The language code comes from a string resource, so the target script follows the
                // app's resources.
                String itc = URLEncoder.encode(context.getString(R.string.localeLanguageGoogleInputToolsCode), charsetName);
                String num = URLEncoder.encode("3", charsetName);  // The API can return more, but we'll


                // limit to only 3

                String cp = URLEncoder.encode("0", charsetName);
                String cs = URLEncoder.encode("0", charsetName);
                String ie = URLEncoder.encode("utf-8", charsetName);
                String oe = URLEncoder.encode("utf-8", charsetName);
                String app = URLEncoder.encode("demopage", charsetName);
                String text = URLEncoder.encode(queryText, charsetName);

                // Every value is URL-encoded separately and joined as an x-www-form-urlencoded
                // body that matches the Content-Type header.
                String requestParams =
                        String.format("itc=%s&num=%s&cp=%s&cs=%s&ie=%s&oe=%s&app=%s&text=%s", itc, num, cp, cs, ie, oe, app, text);

                FbbUtils.log("Transliterate Request : " + requestUrl + " ,, " + requestParams);

                outputWriter.write(requestParams);
                outputWriter.flush();
                // The body must be closed before getResponseCode, which sends the request and
                // waits for the reply.
                outputWriter.close();
                output.close();

                responseCode = httpURLConnection.getResponseCode();

                // Only a 200 body is read; its lines are joined without separators, which the JSON
                // parser in onPostExecute accepts.
                if (responseCode == 200) {
                    String responseLine = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader((httpURLConnection.getInputStream())));
                    while ((responseLine = br.readLine()) != null) {
                        responseString = responseString + responseLine;
                    }
                } else {
                    // Any other status becomes a small JSON object with an error field, the shape
                    // onPostExecute checks for; JSONObject.quote keeps the message a valid JSON
                    // string.
                    responseString = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error code : " + responseCode) + " }";
                }

            } catch (Exception exp) {
                FbbUtils.log("Error in ExecuteApiRequest (" + requestUrl + " - " + responseCode + ") " + exp.toString());
                // Exceptions take the same error shape, with a readable message from
                // ExceptionManager.
                responseString = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(exp)) + " }";
            } finally {
                httpURLConnection = null;
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            FbbUtils.log("onPostExecute " + result);
            // Removed before any early return, so after an error, a cancel or a success the word
            // can be requested again.
            currentTransliterationTasks.remove(queryText);

            if (isCancelled()) {
                return;
            }
            String transliterationResult = null;
            // An error is detected by the quoted key error appearing anywhere in the body; the
            // listener then gets the stored message, or null if the body does not parse.
            if (result != null && result.contains("\"error\"")) {
                String errorMessage = null;
                try {
                    JSONObject jsonObjectError = new JSONObject(result);
                    if (jsonObjectError.has("errorMessage")) {
                        errorMessage = jsonObjectError.getString("errorMessage");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (localeTransliteratorListener != null) {
                    localeTransliteratorListener.onTransliterateError(queryText, errorMessage);
                }
                return;

            }
            ArrayList<String> transliterateChoices = new ArrayList<>();
            try {

                // Candidates are read at path [1][0][1] of the reply array; a missing level or a
                // wrong type throws JSONException and leaves transliterationResult null.
                JSONArray jsonArray = new JSONArray(result);

                jsonArray = jsonArray.getJSONArray(1);
                jsonArray = jsonArray.getJSONArray(0);
                jsonArray = jsonArray.getJSONArray(1);

                transliterationResult = jsonArray.getString(0);

                // Every candidate is kept, even past three; updateSuggestionsControl trims the
                // list for display.
                for (int i = 0; i < jsonArray.length(); i++) {
                    transliterateChoices.add("" + jsonArray.get(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Only a parsed result is cached and queued, in the same comma-joined form that the
            // cache path splits.
            if (transliterationResult != null) {
                // Cache the response
                transliterationCache.put(queryText, TextUtils.join(",", transliterateChoices));

                // Queue the word for saving to shared prefs
                wordsToSaveToSharedPrefs.put(queryText, TextUtils.join(",", transliterateChoices));

            }

            // A null listener means stopListening ran, so the text and the strip are not touched,
            // though the result stays cached.
            if (localeTransliteratorListener != null) {
                if (transliterationResult != null) {
                    updateTransliterationControlValue(queryText, transliterationResult, transliterateChoices);
                    localeTransliteratorListener.onTransliterateSuccessful(queryText, transliterationResult, transliterateChoices);
                } else {
                    localeTransliteratorListener.onTransliterateError(queryText, "Error parsing value : " + queryText);
                }
            }
        }

        @Override
        protected Executor getPreferredExecutor() {
            // Runs on the simultaneous executor, so lookups for several words can overlap.
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            if (isCancelled()) {
                return;
            }
            if (httpURLConnection != null) {
                return;
            }
            cancel(true);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    } catch (Exception e) {

                    }
                    FbbUtils.log("============= Done cancel Getting Transliterate =============");
                }
            }).start();
        }
    }

    /**
     * Merges the queued words into the saved preferences JSON in the background; being static, it
     * holds only the context and the map it is given.
     */
    private static class SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2 extends AsyncTaskV2<String, String, String> {
        Context context;
        HashMap<String, String> wordsToSaveToSharedPrefs;

        public SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2(Context context, HashMap<String, String> wordsToSaveToSharedPrefs) {

            this.context = context;
            this.wordsToSaveToSharedPrefs = wordsToSaveToSharedPrefs;
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // Starts from what is already saved, so earlier words are kept, and queued words
                // replace saved entries with the same key.
                String wordsCacheInSharedPrefs = FbbUtils.getStringFromSharedPreferences(context, TRANSLITERATOR_WORDS_CACHE_JSON, null);
                JSONObject jsonObject;
                if (!TextUtils.isEmpty(wordsCacheInSharedPrefs)) {
                    jsonObject = new JSONObject(wordsCacheInSharedPrefs);
                } else {
                    jsonObject = new JSONObject();
                }
                for (String key : wordsToSaveToSharedPrefs.keySet()) {
                    jsonObject.put(key, wordsToSaveToSharedPrefs.get(key));
                }

                FbbUtils.saveToSharedPreferences(context, TRANSLITERATOR_WORDS_CACHE_JSON, jsonObject.toString());
                // Clears the map shared with the transliterator only after the write; an exception
                // before this point leaves the queue for the next save.
                wordsToSaveToSharedPrefs.clear();

                FbbUtils.log("Saving SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2 Finished");
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            return null;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

        }

        @Override
        protected Executor getPreferredExecutor() {
            // Uses the same simultaneous executor as the lookups, so a save does not wait behind
            // them.
            return EXECUTORS.SIMULTANEOUS;
        }
    }
}
