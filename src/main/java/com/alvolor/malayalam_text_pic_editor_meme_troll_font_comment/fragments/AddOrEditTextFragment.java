/*
 * Drives the screen that adds, edits or deletes one text layer of the editor. The host calls
 * setMode with INSERT or UPDATE, a layer and a listener. resetUi then shows the matching buttons,
 * fills the text box and restores the language. The chosen language sets the text box input type
 * and decides whether the shared LocaleTransliterator listens to it, while optional dialogs supply
 * quote text or a font held in selectedCustomFontToUse until the next save. Insert, update, delete
 * and cancel report to the listener, call onAddOrEditTextFragmentAlways and put mode back to NONE,
 * and insert and update also store the language last used in shared preferences.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.QuotesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TextLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteItem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.LocaleTransliterator;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.UnicodeToAsciiConverter;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;

public class AddOrEditTextFragment extends FbbFragment {

    /**
     * Shared-preference key holding the language's toString() from the last insert or update, read
     * back by setDefaultLanguage.
     */
    private static final String PREVIOUSLY_USED_LANGUAGE_STR = "PREVIOUSLY_USED_LANGUAGE_STR";
    /**
     * Shared-preference key for the switch read by
     * shallUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic; it counts as true until something
     * saves false.
     */
    private static final String SHALL_USE_ENGLISH_FONT_IF_ALL_ASCII = "SHALL_USE_ENGLISH_FONT_IF_ALL_ASCII";

    public static final String DEFAULT_TEXT_CONTENT = "";
    public static final int DEFAULT_TEXT_SIZE = 44;

    /**
     * Current screen state; while NONE, setEtTextContentType does not request focus and the done
     * button does nothing.
     */
    Mode mode;

    private View llInsertButton;
    private View llUpdateButton;
    private View llDeleteButton;
    private View llCancelButton;
    private View imgBackButton;
    private View imgDoneButton;
    private View llChooseTextFromQuotes;
    private View llChooseFontFamily;

    /**
     * Layer being edited; set only in UPDATE mode and nulled when INSERT mode starts, so doUpdate
     * and doDelete depend on setToUpdateMode having run.
     */
    private TextLayer selectedTextLayer;

    TextView tvHeaderDisplayName;

    public EditText etTextContent;

    /**
     * Mirrors the transliteration checkbox, which is also checked at start, so both begin enabled.
     */
    protected boolean isTransliterationEnabled = true;

    LinearLayout llTransliterationSuggestions;

    LocaleTransliterator.LocaleTransliteratorListener localeTransliteratorListener;

    View llTransliterationOptions;
    View llMoveCursorToLeftButton;
    View llMoveCursorToRightButton;
    CheckBox chkEnableTransliteration;


    ArrayAdapter<CustomFontLanguage> customFontLanguageArrayAdapter;
    Spinner spLanguage;

    /**
     * Language currently driving the text box; doInsert can change it before saving and reporting.
     */
    CustomFontLanguage selectedCustomFontLanguage;

    /**
     * Shared-preference key that records that the typing tutorial has already been shown once.
     */
    String IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY = "IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY";

    /**
     * Font picked in the font dialog but not yet applied; insert and update consume it and reset
     * it to null.
     */
    CustomFont selectedCustomFontToUse;

    /**
     * Static, so one open font dialog is shared across instances; while non-null,
     * showChooseFontFamilyDialog opens no second dialog.
     */
    static SelectFontFamilyFragment selectFontFamilyFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflateRootView(inflater, container);

        initialize();

        return rootView;
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_or_edit_text, container, false);
    }


    @Override
    protected void initialize() {

        initializeVariables();

    }


    /**
     * Order matters: setEtTextContentType, reached from initializeLanguageArea, uses views set up
     * by initializeButtons and initializeTextContentArea, so the language area must come last.
     */
    @Override
    protected void initializeVariables() {

        /*^^^^^^^^^ initializing common variables ^^^^^^^^^*/

        mode = Mode.NONE;
        initializeTextViews();
        initializeButtons();
        initializeTextContentArea();
        initializeLanguageArea();


    }

    @Override
    protected void initializeTextViews() {


        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);

    }

    /**
     * Fills the language spinner from CustomFontLanguage.getValuesAsList(); a selection made by
     * the user goes through setSelectedLanguage, which reconfigures the text box.
     */
    protected void initializeLanguageArea() {

        spLanguage = (Spinner) rootView.findViewById(R.id.spLanguage);

        customFontLanguageArrayAdapter
                = new ArrayAdapter<CustomFontLanguage>(getActivity(),
                R.layout.item_custom_font_language,
                R.id.textView,
                CustomFontLanguage.getValuesAsList());
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view,
                                       int position, long id) {

                // The item is read from the adapter by position, so it matches the list order
                // passed to the ArrayAdapter.
                setSelectedLanguage((CustomFontLanguage)
                        spLanguage.getAdapter().getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spLanguage.setAdapter(customFontLanguageArrayAdapter);


        // Applies the remembered or locale language straight away rather than waiting for the
        // spinner's listener.
        setDefaultLanguage();

        // INVISIBLE rather than GONE keeps the space of the spinner's parent in the layout while
        // hiding the language choice.
        if (FbbApplication.isEnglishBasedVersionOnly())
            ((View) spLanguage.getParent()).setVisibility(View.INVISIBLE);

    }

    /**
     * Restores the language saved by the last insert or update, or falls back to the locale
     * language when nothing is stored or the stored string is empty. The same value is both
     * applied to the text box and selected in the spinner, using its index in getValuesAsList().
     */
    private void setDefaultLanguage() {

        String str = FbbUtils.getStringFromSharedPreferences(getActivity(),
                PREVIOUSLY_USED_LANGUAGE_STR,
                null);
        log("setDefaultLanguage : " + str);
        if (!TextUtils.isEmpty(str)) {
            CustomFontLanguage language = CustomFontLanguage.from(str);

            setSelectedLanguage(language);

            spLanguage.setSelection(CustomFontLanguage.getValuesAsList()
                    .indexOf(language));
        } else {
            setSelectedLanguage(CustomFontLanguage.getLocaleLanguage());

            spLanguage.setSelection(CustomFontLanguage.getValuesAsList()
                    .indexOf(CustomFontLanguage.getLocaleLanguage()));
        }

    }

    /**
     * Every language change, whether from the spinner, the defaults or update mode, goes through
     * here so the input type and transliteration follow it.
     */
    private void setSelectedLanguage(CustomFontLanguage customFontLanguage) {
        log("setSelectedLanguage : " + customFontLanguage);
        this.selectedCustomFontLanguage = customFontLanguage;

        setEtTextContentType();

    }


    /**
     * Shows, at most once per install, a showcase pointing at the quotes button. It is skipped in
     * English-only builds, when the flag is already stored, or while one is already on screen.
     */
    private void showTypeLocaleLanguageTutorialIfRequired() {

        if (FbbApplication.isEnglishBasedVersionOnly()) // No Locale Language
            return;

        boolean hasShown = FbbUtils.getBooleanFromSharedPreferences(getActivity(),
                IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY,
                false);
        if (hasShown)
            return;

        if (showcaseViewForTypeLocaleLanguageTutorial != null)
            return;


        // The flag is saved before the showcase is built, so the tutorial is not shown again even
        // if this one never reports being hidden.
        FbbUtils.saveToSharedPreferences(getActivity(),
                IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY,
                true);

        ViewTarget viewTarget = new ViewTarget(R.id.llChooseTextFromQuotes, getActivity());

        showcaseViewForTypeLocaleLanguageTutorial = new ShowcaseView.Builder(getActivity())
                .setTarget(viewTarget)
                .blockAllTouches()
                .setContentTitle(getResources().getString(R.string.typeLocaleLanguageTutorialTitle))
                .setContentText(getResources().getString(R.string.typeLocaleLanguageTutorialDescription))
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        log("onShowcaseViewHide");
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        FbbUtils.saveToSharedPreferences(getActivity(),
                                IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY,
                                true);
                        log("onShowcaseViewDidHide");
                        // Clearing the field lets handleBackPressed stop treating back as closing
                        // the tutorial.
                        showcaseViewForTypeLocaleLanguageTutorial = null;
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        log("onShowcaseViewShow");
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(
                            MotionEvent motionEvent) {
                    }
                })
                .build();
        // Places the showcase button at the bottom right as a 120 by 40 dp box with 20 dp margins
        // on every side, each converted to pixels for the device.
        int WIDTH_IN_DP = 120;
        int HEIGHT_IN_DP = 40;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                FbbUtils.convertDpToPixels(getActivity(), WIDTH_IN_DP), FbbUtils.convertDpToPixels(getActivity(), HEIGHT_IN_DP));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int marginsInDP = 20;
        int marginsInPx = FbbUtils.convertDpToPixels(getActivity(), marginsInDP);
        lp.setMargins(marginsInPx, marginsInPx, marginsInPx, marginsInPx);
        showcaseViewForTypeLocaleLanguageTutorial.setButtonPosition(lp);
        showcaseViewForTypeLocaleLanguageTutorial.forceTextPosition(1);
    }

    private ShowcaseView showcaseViewForTypeLocaleLanguageTutorial;

    /**
     * Returns true only when a tutorial was open and has just been hidden, so back can be consumed
     * by it first.
     */
    private boolean hideShowcaseViewForTypeLocaleLanguageTutorial() {

        if (showcaseViewForTypeLocaleLanguageTutorial != null) {
            showcaseViewForTypeLocaleLanguageTutorial.hide();
            showcaseViewForTypeLocaleLanguageTutorial = null;
            return true;
        }

        return false;
    }


    /**
     * Opens the font picker for the selected language, passing that language's default display
     * text in both its plain and ASCII forms. The picked font is only remembered here and is
     * applied on the next insert or update.
     */
    private void showChooseFontFamilyDialog() {


        if (selectFontFamilyFragment != null) {
            return;
        }

        {

            selectFontFamilyFragment = SelectFontFamilyFragment.newInstance(
                    selectedCustomFontLanguage,
                    selectedCustomFontLanguage.getDefaultDisplayText(),
                    selectedCustomFontLanguage.getDefaultDisplayTextInAscii(),
                    new SelectFontFamilyFragment.SelectFontFamilyFragmentListener() {
                        @Override
                        public void onFontFamilySelected(CustomFont customFont) {


                            selectedCustomFontToUse = customFont;


                            // Clearing the static field on selection or cancel allows the dialog
                            // to be opened again later.
                            selectFontFamilyFragment = null;
                        }

                        @Override
                        public void onGetMoreFontsClicked() {
                            showDownloadedFontsManagerDialog();
                        }

                        @Override
                        public void onFontFamilyCancelled() {

                            selectFontFamilyFragment = null;

                        }
                    });


            selectFontFamilyFragment.show(getActivity().getSupportFragmentManager(),
                    "fragment_select_font_family_direct");
        }
    }


    /**
     * Opens the font browser as a non-cancelable full-screen dialog. When it finishes, an open and
     * visible font picker reloads its downloaded fonts so new ones show up without reopening it.
     */
    protected void showDownloadedFontsManagerDialog() {

        final BrowseNewFontsFragment browseNewFontsFragment =
                BrowseNewFontsFragment.newInstance(new BrowseNewFontsFragment.BrowseNewFontsFragmentListener() {
                    @Override
                    public void onBrowseNewFontsFragmentDone() {
                        if (selectFontFamilyFragment != null && selectFontFamilyFragment.isVisible()) {
                            selectFontFamilyFragment.reloadDownloadedFonts();
                        }
                    }
                });
        browseNewFontsFragment.setCancelable(false);
        browseNewFontsFragment.setStyle(BrowseNewFontsFragment.STYLE_NORMAL, R.style.Theme_FbbApp);

        browseNewFontsFragment.show(getFragmentManager(), "fragment_browse_new_fonts");

    }

    protected void initializeTextContentArea() {

        etTextContent = (EditText) rootView.findViewById(R.id.etTextContent);

        llTransliterationSuggestions =
                (LinearLayout) rootView.findViewById(R.id.llTransliterationSuggestions);

        // Transliteration callbacks here only log; the text itself is written into etTextContent
        // by LocaleTransliterator while it is listening.
        localeTransliteratorListener = new LocaleTransliterator.LocaleTransliteratorListener() {
            @Override
            public void onStartTransliterate(final String txt) {
                log("onStartTransliterate : " + txt);
            }

            @Override
            public void onTransliterateError(final String englishTxt, final String errorMsg) {
                log("onTransliterateError : " + englishTxt + " , " + errorMsg);
            }

            @Override
            public void onTransliterateSuccessful(final String englishTxt, final String localeLanguageTxt, ArrayList<String> resultMatchList) {
                log("onTransliterateSuccessful : " + englishTxt + "," + localeLanguageTxt);

            }
        };


        llTransliterationOptions = rootView.findViewById(R.id.llTransliterationOptions);
        llMoveCursorToLeftButton = rootView.findViewById(R.id.llMoveCursorToLeftButton);
        llMoveCursorToRightButton = rootView.findViewById(R.id.llMoveCursorToRightButton);
        chkEnableTransliteration = (CheckBox) rootView.findViewById(R.id.chkEnableTransliteration);

        chkEnableTransliteration.setChecked(true);


        // Each ACTION_DOWN and each ACTION_MOVE event moves the caret one character, so dragging
        // on the button keeps stepping left. Returning true consumes every event, so the view gets
        // no click.
        llMoveCursorToLeftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        moveEditTextCursorToLeft();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveEditTextCursorToLeft();
                        break;
                }

                return true;
            }
        });

        llMoveCursorToRightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        moveEditTextCursorToRight();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveEditTextCursorToRight();
                        break;
                }
                return true;
            }
        });

        // Toggling the checkbox re-runs setEtTextContentType, which starts or stops the
        // transliterator for Malayalam.
        chkEnableTransliteration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                isTransliterationEnabled = isChecked;
                setEtTextContentType();
            }
        });

    }


    /**
     * Works from the selection start and sets a single caret, so an active selection collapses. At
     * position 0 nothing changes and false is returned.
     */
    protected boolean moveEditTextCursorToLeft() {
        int currentPosition = etTextContent.getSelectionStart();
        if (currentPosition > 0) {
            etTextContent.setSelection(currentPosition - 1);
            return true;
        }

        return false;
    }

    /**
     * Stops at the text length; for example, with "abc" and the caret at 3, nothing moves and
     * false is returned.
     */
    protected boolean moveEditTextCursorToRight() {
        int currentPosition = etTextContent.getSelectionStart();
        if (currentPosition < etTextContent.getText().length()) {
            etTextContent.setSelection(currentPosition + 1);
            return true;
        }

        return false;
    }

    /**
     * Reconfigures the text box for the selected language and keeps the caret where it was.
     * English stops the transliterator and hides the quotes and transliteration controls.
     * Malayalam disables keyboard suggestions, starts or stops the transliterator according to the
     * checkbox, and shows both controls. Any other language leaves the input type and visibility
     * unchanged.
     */
    public void setEtTextContentType() {

        log("setEtTextContentType : " + selectedCustomFontLanguage);
        // Caret position is taken before setInputType and put back afterwards.
        int startPos = etTextContent.getSelectionStart();

        etTextContent.setHint("Type " + selectedCustomFontLanguage.getPlusEnglishCallingName(getActivity()) + " Here");

        switch (selectedCustomFontLanguage) {

            case ENGLISH:

                LocaleTransliterator.getSharedInstance(getActivity()).stopListening();

                etTextContent.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                llChooseTextFromQuotes.setVisibility(ViewGroup.GONE);
                llTransliterationOptions.setVisibility(ViewGroup.GONE);

                break;
            case MALAYALAM:


                // suggestions are turned off so the keyboard doesn't interfere with transliteration
                etTextContent.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                if (isTransliterationEnabled) {
                    LocaleTransliterator
                            .getSharedInstance(getActivity())
                            .startListening(etTextContent,
                                    llTransliterationSuggestions,
                                    localeTransliteratorListener);


                    // Runs a transliteration request straight after listening starts, when the
                    // transliterator judges one is needed, so text already in the box is handled
                    // too.
                    LocaleTransliterator
                            .getSharedInstance(getActivity()).doTransliterateRequestIfRequired();
                } else {
                    LocaleTransliterator
                            .getSharedInstance(getActivity()).stopListening();
                }


                // This also brings back the quotes button that resetUi hid, so in insert mode it
                // reappears whenever the language is Malayalam.
                llChooseTextFromQuotes.setVisibility(ViewGroup.VISIBLE);
                llTransliterationOptions.setVisibility(ViewGroup.VISIBLE);


                break;
            default:
                break;
        }
        // setSelection throws when the saved position is beyond the current text length, so a
        // failure is only logged.
        try {
            etTextContent.setSelection(startPos);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Focus and the keyboard are requested only while adding or editing.
        if (mode != Mode.NONE) {
            requestFocusIfRequired();
        }
    }

    private void setDefaultTextContent() {
        etTextContent.setText(DEFAULT_TEXT_CONTENT);

    }


    @Override
    protected void initializeButtons() {

        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCancel();

            }
        });


        imgDoneButton = rootView.findViewById(R.id.imgDoneButton);
        imgDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Done acts on the current mode; in NONE it does nothing. Emptiness is checked
                // inside doInsert and doUpdate.
                if (mode == Mode.INSERT) {
                    doInsert();

                } else if (mode == Mode.UPDATE) {
                    doUpdate();

                }

            }
        });

        llInsertButton = rootView.findViewById(R.id.llInsertButton);
        llInsertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty text is rejected with a toast before doInsert, which repeats the same
                // check.
                if (TextUtils.isEmpty(etTextContent.getText())) {
                    FbbUtils.showShortToast(getActivity(), "Text can't be empty");
                    return;
                }

                doInsert();
            }
        });

        llUpdateButton = rootView.findViewById(R.id.llUpdateButton);
        llUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUpdate();
            }
        });

        llCancelButton = rootView.findViewById(R.id.llCancelButton);
        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCancel();
            }
        });


        // for deleting
        llDeleteButton = rootView.findViewById(R.id.llDeleteButton);
        llDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDelete();
            }
        });


        // choose text from quotes
        llChooseTextFromQuotes = rootView.findViewById(R.id.llChooseTextFromQuotes);
        llChooseTextFromQuotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseTextFromQuotesDialog();
            }
        });

        // choose font family
        llChooseFontFamily = rootView.findViewById(R.id.llChooseFontFamily);
        llChooseFontFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseFontFamilyDialog();
            }
        });


    }

    /**
     * Creates the quotes manager on first use behind a progress dialog, then calls itself again
     * from the init callback. On that second pass hasSharedInstance() is true, so the picker
     * opens. A picked quote replaces the whole text box with its Unicode text.
     */
    private void showChooseTextFromQuotesDialog() {

        if (!QuotesManager.hasSharedInstance()) {
            log("Loading Quotes Manager instance");
            ((FbbAppCompatActivity) getActivity()).showProgressDialog("Loading Quotes", "Just a moment");
            QuotesManager.initSharedInstanceAsync(getActivity().getApplicationContext(),
                    new QuotesManager.InitSingletonAsyncListener() {
                        @Override
                        public void onInitialized() {
                            log("onInitialized");
                            ((FbbAppCompatActivity) getActivity()).dismissProgressDialog();
                            showChooseTextFromQuotesDialog();
                        }
                    });
            // Returns so the picker opens only from the callback once loading has finished.
            return;
        } else {
            log("showChooseTextFromQuotesDialog already has quotes instance");
        }


        SelectQuoteFragment selectQuoteFragment = SelectQuoteFragment.newInstance(null, new SelectQuoteFragment.SelectQuoteFragmentListener() {
            @Override
            public void onQuoteSelected(QuoteItem quoteItem) {

                try {

                    etTextContent.setText(quoteItem.getTextContentInUnicode());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onQuoteCancelled() {

            }
        });

        selectQuoteFragment.show(getActivity().getSupportFragmentManager(), "fragment_select_quote_in_add_or_edit_text_fragment");

    }


    /**
     * Back first closes an open tutorial. In NONE it returns false so the host handles back; in
     * any other mode it cancels the edit and consumes the event.
     */
    @Override
    public boolean handleBackPressed() {
        boolean result = false;

        if (hideShowcaseViewForTypeLocaleLanguageTutorial())
            return true;

        if (mode == Mode.NONE) {
            // nothing to be done here since already not in edit mode
            result = false;
        } else {

            doCancel();
            result = true;
        }

        return result;
    }

    /**
     * Saves the transliterator's cached words, then tells the listener about the cancel before the
     * shared always callback, and resets mode.
     */
    private void doCancel() {
        log("doCancel");

        LocaleTransliterator.getSharedInstance(getActivity()).doSaveCurrentCachedWordsToSharedPrefs();

        parentListener.onAddOrEditTextFragmentCancelled();
        parentListener.onAddOrEditTextFragmentAlways();
        // set mode to none
        mode = Mode.NONE;

    }

    /**
     * Saves new text: it rejects empty text, trims, may switch language to match the text, records
     * the picked font for its language, stores the language and reports text and language to the
     * listener.
     */
    private void doInsert() {

        String textContent = etTextContent.getText().toString();

        log("doInsert  : " + textContent + " , " + selectedCustomFontLanguage);


        if (TextUtils.isEmpty(textContent)) {
            FbbUtils.showShortToast(getActivity(), "Text can't be empty");
            return;
        }

        // Text of spaces only is kept as typed; otherwise surrounding whitespace is removed, so "
        // hi " becomes "hi".
        if (textContent.trim().length() != 0) {// If that's only Spaces, don't trim these spaces away from user
            textContent = textContent.trim();
            log("Trimming text Content on Insert");
        }

        // With the preference on and the locale language selected, pure ASCII text such as "hello"
        // is saved as ENGLISH.
        if (!FbbApplication.isEnglishBasedVersionOnly()
                && shallUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic(getActivity())
                && selectedCustomFontLanguage == CustomFontLanguage.getLocaleLanguage()
                && FbbUtils.isStringAsciiOnly(textContent)) {
            selectedCustomFontLanguage = CustomFontLanguage.ENGLISH;
        }

        // The reverse case: with ENGLISH selected but text containing the locale language's
        // characters, the language becomes MALAYALAM.
        if (!FbbApplication.isEnglishBasedVersionOnly()
                && selectedCustomFontLanguage == CustomFontLanguage.ENGLISH
                && CustomFontLanguage.getLocaleLanguage().doesTextContainsThisLanguage(textContent)
                ) {
            selectedCustomFontLanguage = CustomFontLanguage.MALAYALAM;
        }

        // The picked font becomes TextLayer's latest font for its own language, Malayalam or
        // otherwise English, rather than for the selected language.
        if (selectedCustomFontToUse != null) {
            if (selectedCustomFontToUse.getLanguage() == CustomFontLanguage.MALAYALAM)
                TextLayer.LATEST_CUSTOM_FONT_MALAYALAM = selectedCustomFontToUse;
            else
                TextLayer.LATEST_CUSTOM_FONT_ENGLISH = selectedCustomFontToUse;

        }

        FbbUtils.saveToSharedPreferences(getActivity(),
                PREVIOUSLY_USED_LANGUAGE_STR,
                selectedCustomFontLanguage.toString());


        // Clearing the picked font stops it carrying over into the next insert or update.
        selectedCustomFontToUse = null;

        LocaleTransliterator.getSharedInstance(getActivity()).doSaveCurrentCachedWordsToSharedPrefs();

        parentListener.onAddOrEditTextFragmentInserted(textContent, selectedCustomFontLanguage);
        parentListener.onAddOrEditTextFragmentAlways();

        // set mode to none
        mode = Mode.NONE;
    }


    /**
     * Applies the edited text to selectedTextLayer. For Malayalam the Unicode text is first
     * converted to ASCII asynchronously and the layer is updated and reported inside the callback.
     * For other languages the same string is stored as both forms and reported at once. In both
     * paths the language is saved to preferences.
     */
    private void doUpdate() {

        log("doUpdate");


        if (TextUtils.isEmpty(etTextContent.getText())) {
            FbbUtils.showShortToast(getActivity(), "Text can't be empty");
            return;
        }

        String textContent = etTextContent.getText().toString();

        if (textContent.trim().length() != 0) {// If that's only Spaces, don't trim these spaces away from user
            textContent = textContent.trim();
            log("Trimming text Content on Update");
        }


        if (selectedCustomFontLanguage == CustomFontLanguage.MALAYALAM) {
            UnicodeToAsciiConverter.getSharedInstance(getActivity()).doConversion(
                    textContent,
                    new UnicodeToAsciiConverter.DoConversionListener() {
                        @Override
                        public void onConverted(String unicodeText, String asciiText) {

                            selectedTextLayer.setTextContent(unicodeText, asciiText);

                            // Font rule: a picked font of the same language wins; otherwise, if
                            // the layer's font is of another language, that language's default
                            // font is used; otherwise the layer keeps its font. For example, an
                            // English-font layer switched to Malayalam with no pick gets the
                            // Malayalam default.
                            if (selectedCustomFontToUse != null && selectedCustomFontToUse.getLanguage() == selectedCustomFontLanguage) {
                                selectedTextLayer.setCustomFont(selectedCustomFontToUse);
                            } else if (selectedTextLayer.getCustomFont().getLanguage() != selectedCustomFontLanguage) {
                                selectedTextLayer.setCustomFont(CustomFontsManager.getSharedInstance(getActivity(), selectedCustomFontLanguage).getDefaultCustomFont());
                            }

                            selectedTextLayer.getAndUpdateAsciiTextFromServerContentIfNeeded(getActivity());


                            selectedCustomFontToUse = null;

                            parentListener.onAddOrEditTextFragmentUpdated(selectedTextLayer);
                            parentListener.onAddOrEditTextFragmentAlways();
                            // set mode to none
                            mode = Mode.NONE;
                        }
                    });
        } else {

            selectedTextLayer.setTextContent(textContent, textContent);

            if (selectedCustomFontToUse != null && selectedCustomFontToUse.getLanguage() == selectedCustomFontLanguage) {
                selectedTextLayer.setCustomFont(selectedCustomFontToUse);
            } else if (selectedTextLayer.getCustomFont().getLanguage() != selectedCustomFontLanguage) {
                selectedTextLayer.setCustomFont(CustomFontsManager.getSharedInstance(getActivity(), selectedCustomFontLanguage).getDefaultCustomFont());
            }


            selectedCustomFontToUse = null;

            LocaleTransliterator.getSharedInstance(getActivity()).doSaveCurrentCachedWordsToSharedPrefs();

            parentListener.onAddOrEditTextFragmentUpdated(selectedTextLayer);
            parentListener.onAddOrEditTextFragmentAlways();
            // set mode to none
            mode = Mode.NONE;
        }


        // This runs as soon as the Malayalam conversion has been started, so the language is
        // stored before the callback updates the layer.
        FbbUtils.saveToSharedPreferences(getActivity(),
                PREVIOUSLY_USED_LANGUAGE_STR,
                selectedCustomFontLanguage.toString());

    }


    /**
     * Reports the current layer for deletion and resets mode; whether a layer is set depends on
     * setToUpdateMode having run.
     */
    private void doDelete() {

        log("doDelete");

        parentListener.onAddOrEditTextFragmentDeleted(selectedTextLayer);
        parentListener.onAddOrEditTextFragmentAlways();


        // set mode to none
        mode = Mode.NONE;

    }

    /**
     * Drops focus and hides the keyboard only when the text box actually holds focus.
     */
    public void clearFocusIfRequired() {
        if (etTextContent != null && etTextContent.hasFocus()) {
            etTextContent.clearFocus();
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etTextContent.getWindowToken(), 0);
        }
    }

    /**
     * Focus is given at once, but the keyboard is shown 100 ms later, and only if the activity has
     * not finished by then.
     */
    public void requestFocusIfRequired() {
        if (etTextContent != null) {
            etTextContent.requestFocus();

            etTextContent.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isActivityFinished()) {
                        return;
                    }
                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etTextContent, 0);
                }

            }, 100);
        }
    }

    /*^^^^^^^^^ public methods ^^^^^^^^^*/


    public void setMode(Mode mode,
                        TextLayer selectedTextLayer,
                        AddOrEditTextFragmentListener listener
    ) {

        // Must be called after the view exists, because resetUi uses the inflated views; the
        // listener is stored first since every later action reports to it.
        this.mode = mode;

        this.parentListener = listener;


        resetUi(selectedTextLayer);


    }


    AddOrEditTextFragmentListener parentListener;

    /**
     * Hides insert, update, delete and the quotes button, then shows only what the mode needs.
     * NONE leaves them all hidden.
     */
    private void resetUi(TextLayer selectedTextLayer) {

        // reset buttons to hide

        llInsertButton.setVisibility(ViewGroup.GONE);
        llUpdateButton.setVisibility(ViewGroup.GONE);
        llDeleteButton.setVisibility(ViewGroup.GONE);

        llChooseTextFromQuotes.setVisibility(ViewGroup.GONE);

        // show only the relevant ones
        switch (mode) {
            case INSERT:
                setToInsertMode();
                break;
            case UPDATE:
                setToUpdateMode(selectedTextLayer);
                break;

            default:
                break;
        }


    }


    /**
     * Clears any edited layer, sets the header, empties the text and restores the remembered
     * language. The tutorial check waits 500 ms and is skipped if the activity has finished by
     * then.
     */
    private void setToInsertMode() {
        selectedTextLayer = null;


        tvHeaderDisplayName.setText("Add New Text");

        llInsertButton.setVisibility(ViewGroup.VISIBLE);

        setDefaultTextContent();
        setDefaultLanguage();


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityFinished()) {
                    return;
                }
                showTypeLocaleLanguageTutorialIfRequired();
            }
        }, 500);

    }

    /**
     * Loads the layer's Unicode text and takes the language from the layer's font. Among insert,
     * update and delete, only the update button is shown.
     */
    private void setToUpdateMode(TextLayer selectedTextLayer) {

        this.selectedTextLayer = selectedTextLayer;

        tvHeaderDisplayName.setText("Update Text");


        llUpdateButton.setVisibility(ViewGroup.VISIBLE);
        llDeleteButton.setVisibility(ViewGroup.GONE);

        etTextContent.setText(selectedTextLayer.getTextContentInUnicode());


        spLanguage.setSelection(CustomFontLanguage.getValuesAsList()
                .indexOf(selectedTextLayer.getCustomFont().getLanguage()));


        // Called directly as well as through the spinner selection so the input type matches the
        // layer's language at once.
        setSelectedLanguage(selectedTextLayer.getCustomFont().getLanguage());

        // Logs the font's index among the language's inbuilt fonts; indexOf gives -1 when the
        // layer's font is not one of them.
        log("setToUpdateMode (" + selectedTextLayer.getCustomFont() + ") : "
                + CustomFontsManager.getSharedInstance(getActivity(), selectedCustomFontLanguage)
                .getInbuiltCustomFonts().indexOf(selectedTextLayer.getCustomFont()));

    }

    public static AddOrEditTextFragment newInstance() {
        AddOrEditTextFragment fragment = new AddOrEditTextFragment();

        return fragment;
    }


    /**
     * NONE means no edit is in progress; resetUi shows no action buttons for it.
     */
    public enum Mode {
        INSERT,
        UPDATE,
        NONE,
    }

    /**
     * Callbacks to the host; each finished action calls its own method and then
     * onAddOrEditTextFragmentAlways.
     */
    public interface AddOrEditTextFragmentListener {

        void onAddOrEditTextFragmentCancelled();

        void onAddOrEditTextFragmentUpdated(TextLayer selectedTextLayer);

        void onAddOrEditTextFragmentInserted(String txt, CustomFontLanguage language);


        void onAddOrEditTextFragmentDeleted(TextLayer selectedTextLayer);

        void onAddOrEditTextFragmentAlways();

    }


    /**
     * Reads the switch used by doInsert to save ASCII-only text in the locale language as English;
     * it is true when nothing has been saved.
     */
    public static Boolean shallUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic(Context context) {
        boolean result = FbbUtils.getBooleanFromSharedPreferences(context,
                SHALL_USE_ENGLISH_FONT_IF_ALL_ASCII, true);
        return result;
    }

    /**
     * Persists the switch read by shallUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic; the next
     * doInsert uses the new value.
     */
    public static void setUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic(Context context,
                                                                            boolean shall) {

        FbbUtils.saveToSharedPreferences(context,
                SHALL_USE_ENGLISH_FONT_IF_ALL_ASCII,
                shall);

    }

}
