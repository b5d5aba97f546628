/*
 * Shows a full-screen dialog for picking a quote. A spinner lists the quote categories held by
 * QuotesManager, and a grid shows the chosen category's quotes in the app's default custom font.
 * initialize builds the views and selects the caller's default category or the first one. It then
 * asks the manager for fresh categories, and the refresh button repeats the request with force
 * set. A spinner choice refills the list the grid adapter shares, and tapping any quote passes it
 * to the listener, when one is set, and dismisses the dialog.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.QuotesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.QuoteItem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import java.util.ArrayList;

public class SelectQuoteFragment extends FbbDialogFragment {

    SelectQuoteFragmentListener parentListener;
    QuotesManager quotesManager;

    Spinner spSelectedQuoteCategory;
    ArrayList<QuoteCategory> quoteCategories;
    ArrayAdapter<QuoteCategory> quoteCategoriesArrayAdapter;
    /**
     * Null until the spinner's first selection callback; it drives the drop-down highlight and is
     * replaced on every selection.
     */
    QuoteCategory selectedQuoteCategory;

    ProgressBar pbLoading;
    View imgRefreshButton;

    GridView gvItems;
    ArrayList<QuoteItem> quoteItems;
    QuoteItemAdapter quoteItemAdapter;
    /**
     * Used only once, in initialize, to choose the starting spinner position; after that,
     * selectedQuoteCategory tracks the live choice.
     */
    QuoteCategory defaultSelectedQuoteCategory;

    /**
     * Values go straight into fields; a null category makes initialize fall back to the first
     * entry.
     */
    public static SelectQuoteFragment newInstance(QuoteCategory defaultSelectedQuoteCategory, SelectQuoteFragmentListener parentListener) {

        SelectQuoteFragment selectQuoteFragment = new SelectQuoteFragment();
        selectQuoteFragment.defaultSelectedQuoteCategory = defaultSelectedQuoteCategory;
        selectQuoteFragment.parentListener = parentListener;
        return selectQuoteFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog d = super.onCreateDialog(savedInstanceState);
        // The title bar is removed straight after creation, while window features can still be
        // requested.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // Without a dialog, when the fragment is not shown as one, there is no window to resize.
        if(dialog == null){
            return;
        }

        Window window = dialog.getWindow();

        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // Both dimensions are set to MATCH_PARENT after super.onStart(), so the dialog covers the
        // whole screen.
        window.setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // initialize finds all of its views inside rootView, so inflation has to come first.
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_quote, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The manager must exist before the spinner reads its categories. The grid's list and
        // adapter must exist before the spinner's selection callback calls
        // setSelectedQuoteCategory.
        initializeVariables();
        initializeQuoteCategoriesSpinner();
        initializeMemeGridView();

        // Matched with QuoteCategory.equals. A missing or null default selects index 0, and an
        // empty list selects nothing.
        int indexOfQuoteCategory = quoteCategories.indexOf(defaultSelectedQuoteCategory);
        if( indexOfQuoteCategory != -1) {
            spSelectedQuoteCategory.setSelection(indexOfQuoteCategory);
        } else if(quoteCategories.size() > 0) {
            spSelectedQuoteCategory.setSelection(0);
        }

        loadQuoteDataFromServerAndShow(false);
    }

    @Override
    protected void initializeVariables() {
        quotesManager = QuotesManager.getInstance(getActivity());

        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setVisibility(View.VISIBLE);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQuoteDataFromServerAndShow(true);
            }
        });
    }

    protected void loadQuoteDataFromServerAndShow(boolean force)
    {
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);
        // Remembered so the success handler can skip the redraw when the count is unchanged.
        final int oldQuoteCategoriesSize = quotesManager.getQuoteCategories().size();
        quotesManager.getLatestQuoteCategoriesFromServerIfRequired(force, new QuotesManager.GetAllQuoteCategoriesListener() {

            @Override
            public void onGetAllQuoteCategoriesSuccessful(final ArrayList<QuoteCategory> quoteCategoriesCache) {
                // Nothing is touched once the activity is finished; otherwise the view updates are
                // posted to the UI thread with runOnUiThread.
                if(isActivityFinished()){
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pbLoading.setVisibility(View.GONE);
                        imgRefreshButton.setVisibility(View.VISIBLE);
                        log("loadQuoteDataFromServerAndShow Successful (" + quoteCategoriesCache + ") : " + quoteCategoriesCache + " : " + quoteCategoriesCache.size());
                        // Equal counts skip the notify, for example 4 before and 4 after. The
                        // adapter is backed by the list from getQuoteCategories(), so the redraw
                        // reflects that list; the callback's list only supplies the size.
                        if(quoteCategoriesCache.size() == oldQuoteCategoriesSize) {
                            return;
                        }

                        quoteCategoriesArrayAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onGetAllQuoteCategoriesError(String msg) {
                // The message is logged before the finished check. Unlike the success path, the
                // views are changed directly here without runOnUiThread.
                log("loadQuoteDataFromServerAndShow Error : " + msg);
                if(isActivityFinished()){
                    return;
                }
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void initializeQuoteCategoriesSpinner() {
        spSelectedQuoteCategory = (Spinner) rootView.findViewById(R.id.spSelectedQuoteCategory);

        quoteCategories = quotesManager.getQuoteCategories();

        // Layout id 0 is never used, since both overrides inflate item_quote_category themselves.
        quoteCategoriesArrayAdapter = new ArrayAdapter<QuoteCategory>(getActivity(), 0, quoteCategories) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                QuoteCategory qc = quoteCategories.get(position);

                View v = getActivity().getLayoutInflater().inflate(R.layout.item_quote_category, parent, false);

                ((TextView) v.findViewById(R.id.textView)).setText(qc.getDisplayName() + " ( " + qc.getNumberOfItems() + " )");

                if(selectedQuoteCategory != null && selectedQuoteCategory.equals(qc)) {
                    v.setBackgroundColor(getActivity().getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                QuoteCategory qc = quoteCategories.get(position);

                View v = getActivity().getLayoutInflater().inflate(R.layout.item_quote_category, parent, false);

                ((TextView) v.findViewById(R.id.textView)).setText(qc.getDisplayName());
                return v;
            }
        };

        spSelectedQuoteCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // This also runs for the initial setSelection made in initialize, which first
                // populates the grid.
                setSelectedQuoteCategory(quoteCategories.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spSelectedQuoteCategory.setAdapter(quoteCategoriesArrayAdapter);
    }

    /**
     * Replaces the contents of the list the grid adapter shares rather than swapping lists, so
     * notifyDataSetChanged is enough. A null category would fail on getQuoteItems().
     */
    public void setSelectedQuoteCategory(QuoteCategory selectedQuoteCategory) {
        this.selectedQuoteCategory = selectedQuoteCategory;
        quoteItems.clear();
        quoteItems.addAll(selectedQuoteCategory.getQuoteItems());
        quoteItemAdapter.notifyDataSetChanged();
    }

    private void initializeMemeGridView() {
        gvItems = (GridView) rootView.findViewById(R.id.gvItems);
        quoteItems = new ArrayList<QuoteItem>();
        quoteItemAdapter = new QuoteItemAdapter(getActivity(), quoteItems);
        gvItems.setAdapter(quoteItemAdapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // No availability check is made: every position in the grid is selectable.
                if(parentListener != null) {
                    parentListener.onQuoteSelected((QuoteItem) quoteItemAdapter.getItem(position));
                }
                // The dialog closes whether or not a listener was given.
                dismiss();
            }
        });
    }


    /**
     * Grid adapter that renders each quote's Unicode text in one default font chosen at
     * construction.
     */
    static class QuoteItemAdapter extends BaseAdapter {

        LayoutInflater layoutInflater;
        ArrayList<QuoteItem> items;
        Context context;
        CustomFont customFont;

        public QuoteItemAdapter(Context context, ArrayList<QuoteItem> items) {

            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);

            // English-only builds use the English font set and all others the Malayalam one. In
            // both cases the manager's default font is used for every cell.
            if(FbbApplication.isEnglishBasedVersionOnly()) {
                CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(context, CustomFontLanguage.ENGLISH);
                this.customFont = customFontsManager.getDefaultCustomFont();
            } else {
                CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(context, CustomFontLanguage.MALAYALAM);
                this.customFont = customFontsManager.getDefaultCustomFont();
            }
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
            // Every quote reports id 0; clicks are resolved by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final QuoteItem quoteItem = (QuoteItem) getItem(position);

            // convertView is ignored, so each call inflates a fresh cell; the shared typeface is
            // applied and then the quote's Unicode text.
            View v = layoutInflater.inflate(R.layout.item_tv_select_quote, parent, false);
            ((TextView) v.findViewById(R.id.textView)).setTypeface(customFont.getTypeface(context));
            ((TextView) v.findViewById(R.id.textView)).setText(quoteItem.getTextContentInUnicode());

            return v;
        }
    }

    /**
     * Implemented by the caller of newInstance; onQuoteSelected receives the tapped quote.
     */
    public interface SelectQuoteFragmentListener {

        void onQuoteSelected(QuoteItem selectedQuote);

        void onQuoteCancelled();
    }

}
