/*
 * Shows a full-screen dialog where the user edits a list of hashtags and a caption and picks a
 * caption language, then hands the result back through AddOrEditTrendingInfoFragmentListener.
 * newInstance stores the starting values in fields. onCreateView builds the view and runs
 * initialize, which wires the buttons, the hashtag token field with its suggestion adapter, the
 * caption box and the language spinner in that order. Choosing a language sets the caption's hint
 * and input type, and turns the shared LocaleTransliterator on for MALAYALAM or off for ENGLISH.
 * Pressing OK sends the tokens, caption and language to the listener, and closes the dialog only
 * when at least one tag is present.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.LocaleTransliterator;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.HashtagCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AddOrEditTrendingInfoFragment extends FbbDialogFragment {

    Spinner spLanguage;
    ArrayAdapter<CustomFontLanguage> customFontLanguageArrayAdapter;
    CustomFontLanguage selectedCustomFontLanguage;

    EditText etTextContent;
    LinearLayout llTransliterationSuggestions;
    LocaleTransliterator.LocaleTransliteratorListener localeTransliteratorListener;

    ArrayList<Hashtag> selectedHashtags;
    String caption;

    HashtagCompletionView hashtagCompletionView;
    HashtagFilterAdapter hashtagFilterAdapter;

    HashtagManager hashtagManager;


    View llOkButton, llCancelButton;
    AddOrEditTrendingInfoFragmentListener parentListener;

    /**
     * The given hashtags are copied into a new list, so selectedHashtags must be non-null because
     * addAll is called on it. parentListener is called directly by both buttons, so it must be set
     * here.
     */
    public static AddOrEditTrendingInfoFragment newInstance(ArrayList<Hashtag> selectedHashtags,
                                                            String caption,
                                                            CustomFontLanguage selectedCustomFontLanguage,
                                                            AddOrEditTrendingInfoFragmentListener parentListener) {
        AddOrEditTrendingInfoFragment addOrEditTrendingInfoFragment = new AddOrEditTrendingInfoFragment();
        addOrEditTrendingInfoFragment.parentListener = parentListener;
        addOrEditTrendingInfoFragment.caption = caption;
        addOrEditTrendingInfoFragment.selectedCustomFontLanguage = selectedCustomFontLanguage;
        addOrEditTrendingInfoFragment.selectedHashtags = new ArrayList<>();
        addOrEditTrendingInfoFragment.selectedHashtags.addAll(selectedHashtags);
        return addOrEditTrendingInfoFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, which is why
        // the title bar is dropped here on the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The passed inflater and container are not used; the view is inflated from the activity
        // with no parent, and initialize relies on rootView being set first.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_add_or_edit_trending_info, container, false);
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Dialog windows wrap their content by default, so once the window exists in onStart it is
        // stretched to MATCH_PARENT both ways; getDialog is null when the fragment is shown
        // embedded rather than as a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


    @Override
    protected void initialize() {
        // Order matters: hashtagManager must exist before the hashtag view builds its adapter, and
        // etTextContent must be found before the language area runs, because setting a language
        // changes the caption's hint and input type.
        initializeVariables();
        initializeButtons();
        initializeHashtagCompletionView();
        initializeTextContentArea();
        initializeLanguageArea();
        // initializeLanguageArea has just forced MALAYALAM as the default, so the language passed
        // to newInstance is applied again here. It must be non-null, since setEtTextContentType
        // calls a method on it.
        setSelectedLanguage(selectedCustomFontLanguage);
        // A null caption becomes an empty caption box.
        String text = caption == null ? "" : caption;
        etTextContent.setText(text);
    }

    @Override
    protected void initializeVariables() {
        hashtagManager = HashtagManager.getInstance(getActivity());
    }

    protected void initializeLanguageArea(){
        spLanguage = (Spinner) rootView.findViewById(R.id.spLanguage);
        // The spinner lists every value from CustomFontLanguage.getValuesAsList in the platform's
        // one-line row, showing each value's toString.
        customFontLanguageArrayAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1,
                        CustomFontLanguage.getValuesAsList());
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen value is read back from the adapter by position and applied the same
                // way the default is.
                CustomFontLanguage selectedLanguage =  (CustomFontLanguage) spLanguage.getAdapter().getItem(position);
                setSelectedLanguage(selectedLanguage);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spLanguage.setAdapter(customFontLanguageArrayAdapter);
        setDefaultLanguage();
    }

    private void setDefaultLanguage() {
        setSelectedLanguage(CustomFontLanguage.MALAYALAM);
    }

    /**
     * The language is stored first and the caption box is refreshed from it, so the field and the
     * caption's hint, input type and transliteration state stay in step.
     */
    private void setSelectedLanguage(CustomFontLanguage selectedLanguage){
        log("setSelectedLanguage : " + selectedLanguage);
        this.selectedCustomFontLanguage = selectedLanguage;
        setEtTextContentType();
    }

    protected void initializeTextContentArea(){
        etTextContent = (EditText) rootView.findViewById(R.id.etTextContent);

        llTransliterationSuggestions = (LinearLayout) rootView.findViewById(R.id.llTransliterationSuggestions);
        // These callbacks only write to the log. The suggestion strip llTransliterationSuggestions
        // is handed to LocaleTransliterator separately when MALAYALAM is chosen.
        localeTransliteratorListener = new LocaleTransliterator.LocaleTransliteratorListener() {
            @Override
            public void onStartTransliterate(String text) {
                log("onStartTransliterate : " + text);
            }

            @Override
            public void onTransliterateSuccessful(String text, String transliteratedText, ArrayList<String> suggestions) {
                log("onTransliterateSuccessful : " + text + "," + transliteratedText);
            }

            @Override
            public void onTransliterateError(String text, String error) {
                log("onTransliterateError : " + text + " , " + error);
            }
        };
    }

    private void setEtTextContentType(){
        log("setEtTextContentType : " + selectedCustomFontLanguage);
        // The caret position is taken before the input type is changed and put back at the end, so
        // switching language keeps the cursor where it was.
        int currentPosition = etTextContent.getSelectionStart();
        // For example, the hint reads "Type " plus the name from getPlusEnglishCallingName plus "
        // Here".
        etTextContent.setHint("Type " + selectedCustomFontLanguage.getPlusEnglishCallingName(getActivity()) + " Here");

        switch (selectedCustomFontLanguage){
            case ENGLISH:
                // ENGLISH turns the shared transliterator off; MALAYALAM below uses the same
                // multi-line text type but turns it on.
                LocaleTransliterator.getSharedInstance(getActivity()).stopListening();
                etTextContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
            case MALAYALAM:
                etTextContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // The shared LocaleTransliterator is bound to this caption box, its suggestion
                // strip and the logging listener, and doTransliterateRequestIfRequired is called
                // right after. Any language other than ENGLISH or MALAYALAM matches neither case
                // and leaves the input type and the transliterator as they were.
                LocaleTransliterator.getSharedInstance(getActivity()).startListening(etTextContent, llTransliterationSuggestions, localeTransliteratorListener);
                LocaleTransliterator.getSharedInstance(getActivity()).doTransliterateRequestIfRequired();
                break;

        }
        etTextContent.setSelection(currentPosition);

    }

    private void setDefaultTextContent(){
        etTextContent.setText("");
    }

    protected void initializeHashtagCompletionView(){
        hashtagCompletionView = (HashtagCompletionView) rootView.findViewById(R.id.hashtagCompletionView);
        // Duplicates are refused and suggestions appear after one typed character. Text matching
        // no stored tag can still become a new tag, and a comma, semicolon or space ends the
        // current token. Tapping a token deletes it.
        hashtagCompletionView.allowDuplicates(false);
        hashtagCompletionView.setThreshold(1);
        hashtagCompletionView.setAllowCreateHashtags(true);
        hashtagCompletionView.setSplitChar(new char[]{',', ';', ' '});
        hashtagCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        // Suggestions come from the hashtags HashtagManager holds at the moment the view is built,
        // because the adapter copies that list.
        hashtagFilterAdapter = new HashtagFilterAdapter(hashtagManager.getAllHashtags());
        hashtagCompletionView.setAdapter(hashtagFilterAdapter);
        hashtagCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed: it hides the soft keyboard and returns true.
                // Any other action returns false, so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(hashtagCompletionView.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        // Tags passed to newInstance are shown as tokens up front, so editing starts from the
        // current tags.
        if(selectedHashtags.size() > 0){
            for(Hashtag hashtag : selectedHashtags){
                hashtagCompletionView.addObject(hashtag);
            }
        }
    }


    @Override
    protected void initializeButtons() {
        llOkButton = rootView.findViewById(R.id.llOkButton);
        llCancelButton = rootView.findViewById(R.id.llCancelButton);

        llOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open when returnValueToParent refuses the input, so the user
                // can add a tag and try again.
                boolean result = returnValueToParent();
                if (result) {
                    dismiss();
                }
            }
        });

        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel always tells the listener and closes, and reads nothing from the fields.
                parentListener.onTrendingInfoCancelClicked();
                dismiss();
            }
        });

    }


    /**
     * Suggestion adapter for the token field. items is what is currently shown and changes with
     * each filter pass, while allItemsWithoutFilter keeps the full starting list that every
     * non-empty search runs against.
     */
    class HashtagFilterAdapter extends BaseAdapter implements Filterable {

        ArrayList<Hashtag> items;
        ArrayList<Hashtag> allItemsWithoutFilter;
        HashtagFilter filter;
        LayoutInflater inflater;
        HashMap<String, View> viewsCache;

        public HashtagFilterAdapter(ArrayList<Hashtag> items) {
            this.items = new ArrayList<>();
            this.items.addAll(items);
            this.allItemsWithoutFilter = new ArrayList<>();
            this.allItemsWithoutFilter.addAll(items);
            filter = new HashtagFilter();
            inflater = getActivity().getLayoutInflater();
            this.viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // convertView is ignored and each row is cached under "Hashtag_" plus the item's text.
            // Two items with the same toString therefore share one View, and a row's text is set
            // only when it is first built.
            Object obj = getItem(position);
            View newView;
            if (viewsCache.containsKey(obj.getClass().getSimpleName() + "_" + obj.toString())) {
                newView = viewsCache.get(obj.getClass().getSimpleName() + "_" + obj.toString());
            } else {
                newView = inflater.inflate(R.layout.item_hashtag_filter, parent, false);
                TextView tv = (TextView) newView.findViewById(R.id.tvDisplayName);
                tv.setText(obj.toString());
                viewsCache.put(obj.getClass().getSimpleName() + "_" + obj.toString(), newView);
            }
            return newView;
        }


        @Override
        public Filter getFilter() {
            return filter;
        }

        public class HashtagFilter extends Filter {


            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this off the UI thread and hands the result to publishResults on the
                // UI thread.
                log("performFiltering : " + constraint + " , ");

                FilterResults results = new FilterResults();
                // An empty constraint keeps whatever is currently shown rather than restoring the
                // full list.
                if (TextUtils.isEmpty(constraint)) {
                    // Copy, since publishResults clears items before adding the results
                    results.values = new ArrayList<>(items);
                    results.count = items.size();
                } else {
                    // Only the constraint is lowercased and contains is case-sensitive, so a
                    // stored name "Onam" is found by "nam" but not by "On".
                    CharSequence constraintCaps = constraint.toString().toLowerCase();


                    boolean defaultObjectRequired = false;

                    ArrayList<Hashtag> foundItems = new ArrayList<>();
                    for (Hashtag hashtag : allItemsWithoutFilter) {
                        if (hashtag.getName().contains(constraintCaps)) {
                            foundItems.add(hashtag);
                        }
                    }
                    // A constraint of two or more characters also offers itself as a new tag,
                    // unless a found tag already equals it ignoring case. Example: typing "ab"
                    // with stored tags "abc" and "xab" finds both; neither equals "ab", so a new
                    // Hashtag "ab" made with true is appended and three rows are shown.
                    if (constraintCaps.length() >= 2) {
                        defaultObjectRequired = true;
                        // Separators are stripped from the new tag's name, but the length test
                        // above counts them, so "a " passes the two-character test and yields a
                        // tag named "a".
                        String defaultObject = constraintCaps.toString().replace(",", "").replace(";", "").replace(" ", "");
                        for (Hashtag hashtag : foundItems) {
                            if (hashtag.getName().equalsIgnoreCase(defaultObject)) {
                                defaultObjectRequired = false;
                                break;
                            }
                        }
                        if (defaultObjectRequired) {
                            log(" defaultObject : " + defaultObject);
                            Hashtag defaultHashtag = new Hashtag(defaultObject, true);
                            foundItems.add(defaultHashtag);
                        }
                    }

                    results.values = foundItems;
                    results.count = foundItems.size();
                }
                return results;
            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                log("publishResults : " + constraint + " , " + results);
                // items is replaced in place and stays empty when the result is empty, as with a
                // one-character constraint that matches no tag.
                items.clear();
                if (results.count != 0) {
                    items.addAll((Collection<? extends Hashtag>) results.values);
                }
                notifyDataSetChanged();
            }
        }
    }


    protected boolean returnValueToParent(){
        // The tokens are read at the moment of the click, and the caption is sent as typed, even
        // when it is empty.
        List<Hashtag> currentObjects = hashtagCompletionView.getObjects();
        String textContent = etTextContent.getText().toString();

        // With no tags a short toast is shown, and false keeps the dialog open.
        if(currentObjects.size() == 0){
            FbbUtils.showShortToast(getActivity(), "At least 1 tag is required");
            return false;
        }
        else{
            parentListener.onTrendingInfoOkClicked((ArrayList<Hashtag>) currentObjects, textContent, selectedCustomFontLanguage);
            return true;
        }

    }

    /**
     * Callbacks for the owner: OK delivers the tags, caption and language, and cancel carries no
     * data.
     */
    public interface AddOrEditTrendingInfoFragmentListener{
        void onTrendingInfoOkClicked(ArrayList<Hashtag> hashtags, String textContent, CustomFontLanguage selectedCustomFontLanguage);
        void onTrendingInfoCancelClicked();
    }
}
